-- Cost account 30 is in period 2024-03 (begins 2024-03-01).
insert into t_cal_costaccount (fid, fnumber, fname, fenable) values (30, 'CA30', 'Main cost account', '1');
insert into t_bd_period (fid, fnumber, fperiodyear, fperiodnumber, fbegindate, fenddate) values (40, '2024-01', 2024, 1, '2024-01-01', '2024-01-31');
insert into t_bd_period (fid, fnumber, fperiodyear, fperiodnumber, fbegindate, fenddate) values (42, '2024-03', 2024, 3, '2024-03-01', '2024-03-31');
insert into t_cal_sysctrl (fid, forgid) values (50, 10);
insert into t_cal_sysctrlentry (fentryid, fid, fseq, fcostaccountid, fstartperiodid, fcurrentperiodid) values (501, 50, 1, 30, 40, 42);
-- Payable write-off records: AP finance bill (billid) written off against a purchase inbound bill (entry e_billid).
insert into t_ap_verifyrecord (fid, fbillid, fverifyrelation) values (2001, 3001, 'purap');
insert into t_ap_verifyrecordentry (fentryid, fid, fseq, fe_billid) values (20011, 2001, 1, 4001);
insert into t_ap_verifyrecord (fid, fbillid, fverifyrelation) values (2002, 3002, 'purap');
insert into t_ap_verifyrecordentry (fentryid, fid, fseq, fe_billid) values (20021, 2002, 1, 4002);
insert into t_ap_verifyrecord (fid, fbillid, fverifyrelation) values (2003, 3003, 'purap');
insert into t_ap_verifyrecordentry (fentryid, fid, fseq, fe_billid) values (20031, 2003, 1, 4003);
insert into t_ap_verifyrecord (fid, fbillid, fverifyrelation) values (2004, 3004, 'purap');
insert into t_ap_verifyrecordentry (fentryid, fid, fseq, fe_billid) values (20041, 2004, 1, 4004);
insert into t_ap_verifyrecord (fid, fbillid, fverifyrelation) values (2005, 3005, 'purap');
insert into t_ap_verifyrecordentry (fentryid, fid, fseq, fe_billid) values (20051, 2005, 1, 4005);
-- Cost records split off by the write-offs (entry.writeoffid = write-off record id).
-- 111 (write-off 2001): written off on 2024-03-05, no voucher: may be reversed.
-- 112 (2002): written off on 2024-01-20, before the current period.
-- 113 (2003): has a costing voucher of source A.
-- 114 (2004): a purchase write-off cost adjust bill ADJ311 was made from it, and that bill has a voucher.
insert into t_cal_calcostrecord (fid, fbillno, fbillstatus, fbizbillid, fcostaccountid, fperiodid, fwriteoffstatus, fwriteoffdate) values (111, 'CR111', 'C', 4001, 30, 42, 'A', '2024-03-05');
insert into t_cal_calcostrecord (fid, fbillno, fbillstatus, fbizbillid, fcostaccountid, fperiodid, fwriteoffstatus, fwriteoffdate) values (112, 'CR112', 'C', 4002, 30, 40, 'A', '2024-01-20');
insert into t_cal_calcostrecord (fid, fbillno, fbillstatus, fbizbillid, fcostaccountid, fperiodid, fwriteoffstatus, fwriteoffdate) values (113, 'CR113', 'C', 4003, 30, 42, 'A', '2024-03-06');
insert into t_cal_calcostrecord (fid, fbillno, fbillstatus, fbizbillid, fcostaccountid, fperiodid, fwriteoffstatus, fwriteoffdate) values (114, 'CR114', 'C', 4004, 30, 42, 'A', '2024-03-07');
insert into t_cal_calcostrecordentry (fentryid, fid, fseq, fwriteoffid, fancestorbillid, fancestorentryid) values (1111, 111, 1, 2001, 91, 911);
insert into t_cal_calcostrecordentry (fentryid, fid, fseq, fwriteoffid, fancestorbillid, fancestorentryid) values (1121, 112, 1, 2002, 92, 921);
insert into t_cal_calcostrecordentry (fentryid, fid, fseq, fwriteoffid, fancestorbillid, fancestorentryid) values (1131, 113, 1, 2003, 93, 931);
insert into t_cal_calcostrecordentry (fentryid, fid, fseq, fwriteoffid, fancestorbillid, fancestorentryid) values (1141, 114, 1, 2004, 94, 941);
insert into t_cal_voucher (fid, fcostrecordid, fvouchersource) values (601, 113, 'A');
insert into t_cal_costadjustbill (fid, fbillno, fcostaccountid, fperiodid, fcreatetype, fbillstatus) values (311, 'ADJ311', 30, 42, 'U', 'C');
insert into t_cal_costadjustbillentry (fentryid, fid, fseq, finvbillid, fadjustamt) values (3111, 311, 1, 114, 8.00);
insert into t_ai_daptracker (fid, fsourcebillid, fvoucherid) values (701, 311, 9001);
-- Write-off 2005 found no split record, and the costing service after it is still running (business log success 2),
-- while its AP bill 3005 already has a cost record.
insert into t_cal_businesslog (fid, fbizbillid, fsuccess) values (801, 2005, '2');
insert into t_cal_calcostrecord (fid, fbillno, fbillstatus, fbizbillid, fcostaccountid, fperiodid) values (115, 'CR115', 'C', 3005, 30, 42);
