-- One costing org (51) with one cost account (61) that starts in January 2024, old balance model; one calc range (131)
-- divided by storage org. Material M1 in warehouse W: 10 pieces worth 100 carried into January; 4 pieces come in on
-- 25 January for 48 and 6 go out on 28 January for 66, leaving 8 worth 82 on 31 January.
insert into t_bd_currency (fid, fnumber, fname) values (11, 'CNY', 'Yuan');
insert into t_bd_periodtype (fid, fnumber, fname) values (21, 'PT', 'Natural months');
insert into t_bd_period (fid, fnumber, fname, fperiodyear, fperiodnumber, fbegindate, fenddate, fperiodtypeid, fisadjustperiod) values (31, '2024-01', 'January 2024', 2024, 1, '2024-01-01', '2024-01-31 23:59:59', 21, '0');
insert into t_bd_period (fid, fnumber, fname, fperiodyear, fperiodnumber, fbegindate, fenddate, fperiodtypeid, fisadjustperiod) values (32, '2024-02', 'February 2024', 2024, 2, '2024-02-01', '2024-02-29 23:59:59', 21, '0');
insert into t_cal_calpolicy (fid, fnumber, fname, fcurrencyid, fperiodtypeid) values (41, 'P', 'Costing policy', 11, 21);
insert into t_org_org (fid, fnumber, fname, forgfunctions) values (51, 'ORG', 'Eastern costing org', '05,10');
insert into t_cal_accountingsys (fid, fnumber, fname) values (55, 'AS', 'Accounting system');
insert into t_cal_accountingsysentry (fentryid, fid, fseq, fcalorgid, fownerid) values (56, 55, 1, 51, 51);
insert into t_cal_dividebasis (fid, fnumber, fname, fdividebasis, fenable) values (57, 'DB', 'By storage org', 'storageorgunit', '1');
insert into t_cal_costaccount (fid, fnumber, fname, fcalorgid, fcalpolicyid, fcalsystemid, fdividebasisid, fenable, fismainaccount) values (61, 'CA', 'Main cost account', 51, 41, 55, 57, '1', '1');
insert into t_cal_sysctrl (fid, forgid) values (65, 51);
insert into t_cal_sysctrlentry (fentryid, fid, fseq, fcostaccountid, fstartperiodid, fcurrentperiodid, fisenabled) values (66, 65, 1, 61, 31, 31, '1');
insert into t_cal_setting (fid, fisnewbalance, fcostrecordextcols) values (71, '0', ' ');
insert into t_bd_material (fid, fnumber, fname) values (81, 'M1', 'Steel plate');
insert into t_bd_measureunits (fid, fnumber, fname) values (91, 'PCS', 'Piece');
insert into t_bd_warehousegroup (fid, fnumber, fname, flongnumber) values (101, 'G', 'Main group', 'G');
insert into t_bd_invtype (fid, fnumber, fname, fisforwardamount) values (141, 'NORMAL', 'Normal stock', '1');
insert into t_cal_calrange (fid, fnumber, fname, fcostaccountid, faccounttype, fenable, fstatus) values (131, 'R1', 'Eastern range', 61, 'A', '1', 'C');
insert into t_cal_calrangeentry (fentryid, fid, fseq, fstorageorgunitid) values (132, 131, 1, 51);
-- balance carried into January (valid from period 202312 up to 202401)
insert into t_cal_balance (fid, fcostaccountid, fcalorgid, fcalpolicyid, fstorageorgunitid, fwarehouseid, fmaterialid, fbaseunitid, fownertype, fownerid, faccounttype, fcalrangeid, finvtypeid, fperiod, fendperiod, fperiodendqty, fperiodendactualcost, fcurrencyid) values (151, 61, 51, 41, 51, 111, 81, 91, 'bos_org', 51, 'A', 131, 141, 202312, 202401, 10, 100, 11);
-- audited cost records: one in, one out
insert into t_cal_calcostrecord (fid, fbillno, fbillstatus, fcalorgid, fcostaccountid, fperiodid, fbookdate, fbilltypeid, fcalbilltype, fstorageorgunitid, flocalcurrencyid, fissplitcreate, fisinitbill) values (173, 'IN2', 'C', 51, 61, 31, '2024-01-25', 121, 'IN', 51, 11, '0', '0');
insert into t_cal_calcostrecordentry (fentryid, fid, fseq, fmaterialid, fbaseunitid, fwarehouseid, fownertype, fownerid, faccounttype, fcalrangeid, finvtypeid, fbaseqty, factualcost) values (174, 173, 1, 81, 91, 111, 'bos_org', 51, 'A', 131, 141, 4, 48);
insert into t_cal_calcostrecord (fid, fbillno, fbillstatus, fcalorgid, fcostaccountid, fperiodid, fbookdate, fbilltypeid, fcalbilltype, fstorageorgunitid, flocalcurrencyid, fissplitcreate, fisinitbill) values (175, 'OUT1', 'C', 51, 61, 31, '2024-01-28', 121, 'OUT', 51, 11, '0', '0');
insert into t_cal_calcostrecordentry (fentryid, fid, fseq, fmaterialid, fbaseunitid, fwarehouseid, fownertype, fownerid, faccounttype, fcalrangeid, finvtypeid, fbaseqty, factualcost) values (176, 175, 1, 81, 91, 111, 'bos_org', 51, 'A', 131, 141, 6, 66);
