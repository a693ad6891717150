-- The customer extension form of the price revision bill is installed: without it the trace does nothing.
insert into t_meta_formdesign (fid, fnumber) values (1, 'ynzy_cal_price_revbil_ext');
insert into t_org_org (fid, fnumber, fname) values (10, 'C10', 'Eastern costing org');
insert into t_bd_currency (fid, fnumber, fname, famtprecision, fpriceprecision) values (70, 'CNY', 'Yuan', 2, 4);
-- Cost account 30 issues material 81 to the outsourcer; cost account 31 receives the processed goods.
insert into t_cal_costaccount (fid, fnumber, fname, fcalorgid) values (30, 'CA30', 'Issuing cost account', 10);
insert into t_cal_costaccount (fid, fnumber, fname, fcalorgid) values (31, 'CA31', 'Receiving cost account', 10);
insert into t_bd_period (fid, fnumber, fperiodyear, fperiodnumber, fbegindate, fenddate) values (42, '2024-03', 2024, 3, '2024-03-01', '2024-03-31');
insert into t_bos_billtype (fid, fnumber) values (988376671919052800, 'OMPRO1');
insert into t_bos_billtype (fid, fnumber) values (77, 'OTHER');
insert into t_bos_billtype (fid, fnumber) values (78, 'IN78');
-- Element details: the default material sub-element and one processing sub-element 765 (element 751).
insert into t_cad_elementdetail (fid, felementid, fsubelementid) values (752, 773126985240072192, 773175233367685120);
insert into t_cad_elementdetail (fid, felementid, fsubelementid) values (753, 751, 765);
-- Audited price revision 901 of account 30 in 2024-03: material 81 revised on outsourcing order 5001 lines 5011 (120.00),
-- 5012 (30.00) and 5013 (80.00, another bill type); material 82 (not asked for) on line 5014.
insert into t_cal_price_revbill (fid, fbillstatus, fcostaccountid, fperiodidid) values (901, 'C', 30, 42);
insert into t_cal_price_revbillentry (fentryid, fid, fseq, fmaterialid) values (9011, 901, 1, 81);
insert into t_cal_price_revbillentry (fentryid, fid, fseq, fmaterialid) values (9012, 901, 2, 82);
insert into t_cal_price_revbill_issue (fdetailid, fentryid, fseq, fynzy_issueamount, fynzy_bizbillentryid, fynzy_bizbillid, fynzy_bizbilltypeid) values (90111, 9011, 1, 120.00, 5011, 5001, 988376671919052800);
insert into t_cal_price_revbill_issue (fdetailid, fentryid, fseq, fynzy_issueamount, fynzy_bizbillentryid, fynzy_bizbillid, fynzy_bizbilltypeid) values (90112, 9011, 2, 30.00, 5012, 5001, 988376671919052800);
insert into t_cal_price_revbill_issue (fdetailid, fentryid, fseq, fynzy_issueamount, fynzy_bizbillentryid, fynzy_bizbillid, fynzy_bizbilltypeid) values (90113, 9011, 3, 80.00, 5013, 5001, 77);
insert into t_cal_price_revbill_issue (fdetailid, fentryid, fseq, fynzy_issueamount, fynzy_bizbillentryid, fynzy_bizbillid, fynzy_bizbilltypeid) values (90121, 9012, 1, 50.00, 5014, 5001, 988376671919052800);
-- Issue cost record 211 of order 5001 in account 30, one entry per order line.
insert into t_cal_calcostrecord (fid, fbillno, fbillstatus, fcostaccountid, fbizbillid, fbizdate) values (211, 'CR211', 'C', 30, 5001, '2024-03-05');
insert into t_cal_calcostrecordentry (fentryid, fid, fseq, fmaterialid, fbizbillentryid) values (2111, 211, 1, 81, 5011);
insert into t_cal_calcostrecordentry (fentryid, fid, fseq, fmaterialid, fbizbillentryid) values (2112, 211, 2, 81, 5012);
insert into t_cal_calcostrecordentry (fentryid, fid, fseq, fmaterialid, fbizbillentryid) values (2113, 211, 3, 81, 5013);
insert into t_cal_calcostrecordentry (fentryid, fid, fseq, fmaterialid, fbizbillentryid) values (2114, 211, 4, 82, 5014);
-- Receipt cost records in account 31: 221 (monthly average, two entries) and 231 (standard cost).
insert into t_cal_calcostrecord (fid, fbillno, fbillstatus, fcalorgid, fcostaccountid, fperiodid, fbizdate, flocalcurrencyid, fbilltypeid, ftranstype) values (221, 'CR221', 'C', 10, 31, 42, '2024-03-20', 70, 78, 'A');
insert into t_cal_calcostrecord (fid, fbillno, fbillstatus, fcalorgid, fcostaccountid, fperiodid, fbizdate, flocalcurrencyid, fbilltypeid) values (231, 'CR231', 'C', 10, 31, 42, '2024-03-25', 70, 78);
insert into t_cal_calcostrecordentry (fentryid, fid, fseq, fmaterialid, faccounttype, fbaseqty) values (2211, 221, 1, 91, 'A', 10);
insert into t_cal_calcostrecordentry (fentryid, fid, fseq, fmaterialid, faccounttype, fbaseqty) values (2212, 221, 2, 91, 'A', 5);
insert into t_cal_calcostrecordentry (fentryid, fid, fseq, fmaterialid, faccounttype, fbaseqty) values (2311, 231, 1, 92, 'D', 3);
-- Group records linking the issue entries (type 0) to the receipts they went into (type 1).
insert into t_cal_account_grouprecord (fid) values (301);
insert into t_cal_account_grouprecordentry (fentryid, fid, fseq, ftype, fcostrecordentryid, fcostaccountid, fperiodid) values (3011, 301, 1, '0', 2111, 30, 42);
insert into t_cal_account_grouprecordentry (fentryid, fid, fseq, ftype, fcostrecordentryid, fcostaccountid, fperiodid) values (3012, 301, 2, '1', 2211, 31, 42);
insert into t_cal_account_grouprecord (fid) values (302);
insert into t_cal_account_grouprecordentry (fentryid, fid, fseq, ftype, fcostrecordentryid, fcostaccountid, fperiodid) values (3021, 302, 1, '0', 2112, 30, 42);
insert into t_cal_account_grouprecordentry (fentryid, fid, fseq, ftype, fcostrecordentryid, fcostaccountid, fperiodid) values (3022, 302, 2, '1', 2311, 31, 42);
insert into t_cal_account_grouprecord (fid) values (303);
insert into t_cal_account_grouprecordentry (fentryid, fid, fseq, ftype, fcostrecordentryid, fcostaccountid, fperiodid) values (3031, 303, 1, '0', 2113, 30, 42);
insert into t_cal_account_grouprecordentry (fentryid, fid, fseq, ftype, fcostrecordentryid, fcostaccountid, fperiodid) values (3032, 303, 2, '1', 2212, 31, 42);
