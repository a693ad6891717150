-- Cost account 30 ("Main cost account") is in period 2024-03; account 32 is disabled.
insert into t_cal_costaccount (fid, fnumber, fname, fenable) values (30, 'CA30', 'Main cost account', '1');
insert into t_cal_costaccount (fid, fnumber, fname, fenable) values (32, 'CA32', 'Closed-down account', '0');
insert into t_bd_period (fid, fnumber, fperiodyear, fperiodnumber, fbegindate, fenddate) values (40, '2024-01', 2024, 1, '2024-01-01', '2024-01-31');
insert into t_bd_period (fid, fnumber, fperiodyear, fperiodnumber, fbegindate, fenddate) values (42, '2024-03', 2024, 3, '2024-03-01', '2024-03-31');
insert into t_cal_sysctrl (fid, forgid) values (50, 10);
insert into t_cal_sysctrlentry (fentryid, fid, fseq, fcostaccountid, fstartperiodid, fcurrentperiodid) values (501, 50, 1, 30, 40, 42);
-- Business bills 1001..1008, one cost record each (record id = bill id - 1000 + 100), all audited.
-- 1001 split; 1002 has a voucher; 1003 booked in 2024-01 (past); 1004 moving-average material;
-- 1005 has a fee-estimate line; 1006 has a purchase re-estimate cost adjust bill; 1007 passes every check;
-- 1008 is only in the disabled account 32 (not checked) but would fail the voucher check.
insert into t_cal_calcostrecord (fid, fbillno, fbillstatus, fbizbillid, fcostaccountid, fperiodid, fissplit, fissplitcreate, fisvoucher) values (101, 'CR101', 'C', 1001, 30, 42, '1', '0', '0');
insert into t_cal_calcostrecord (fid, fbillno, fbillstatus, fbizbillid, fcostaccountid, fperiodid, fissplit, fissplitcreate, fisvoucher) values (102, 'CR102', 'C', 1002, 30, 42, '0', '0', '1');
insert into t_cal_calcostrecord (fid, fbillno, fbillstatus, fbizbillid, fcostaccountid, fperiodid, fissplit, fissplitcreate, fisvoucher) values (103, 'CR103', 'C', 1003, 30, 40, '0', '0', '0');
insert into t_cal_calcostrecord (fid, fbillno, fbillstatus, fbizbillid, fcostaccountid, fperiodid, fissplit, fissplitcreate, fisvoucher) values (104, 'CR104', 'C', 1004, 30, 42, '0', '0', '0');
insert into t_cal_calcostrecord (fid, fbillno, fbillstatus, fbizbillid, fcostaccountid, fperiodid, fissplit, fissplitcreate, fisvoucher) values (105, 'CR105', 'C', 1005, 30, 42, '0', '0', '0');
insert into t_cal_calcostrecord (fid, fbillno, fbillstatus, fbizbillid, fcostaccountid, fperiodid, fissplit, fissplitcreate, fisvoucher) values (106, 'CR106', 'C', 1006, 30, 42, '0', '0', '0');
insert into t_cal_calcostrecord (fid, fbillno, fbillstatus, fbizbillid, fcostaccountid, fperiodid, fissplit, fissplitcreate, fisvoucher) values (107, 'CR107', 'C', 1007, 30, 42, '0', '0', '0');
insert into t_cal_calcostrecord (fid, fbillno, fbillstatus, fbizbillid, fcostaccountid, fperiodid, fissplit, fissplitcreate, fisvoucher) values (108, 'CR108', 'C', 1008, 32, 42, '0', '0', '1');
insert into t_cal_calcostrecordentry (fentryid, fid, fseq, faccounttype) values (1011, 101, 1, 'A');
insert into t_cal_calcostrecordentry (fentryid, fid, fseq, faccounttype) values (1021, 102, 1, 'A');
insert into t_cal_calcostrecordentry (fentryid, fid, fseq, faccounttype) values (1031, 103, 1, 'A');
insert into t_cal_calcostrecordentry (fentryid, fid, fseq, faccounttype) values (1041, 104, 1, 'B');
insert into t_cal_calcostrecordentry (fentryid, fid, fseq, faccounttype) values (1051, 105, 1, 'A');
insert into t_cal_calcostrecordentry (fentryid, fid, fseq, faccounttype) values (1061, 106, 1, 'A');
insert into t_cal_calcostrecordentry (fentryid, fid, fseq, faccounttype) values (1071, 107, 1, 'A');
insert into t_cal_calcostrecordentry (fentryid, fid, fseq, faccounttype) values (1081, 108, 1, 'A');
insert into t_cal_costrecord_feeest (fdetailid, fentryid, fseq, fsharedetailamt) values (10511, 1051, 1, 25.00);
insert into t_cal_costadjustbill (fid, fbillno, fcostaccountid, fcreatetype, fbillstatus) values (301, 'ADJ301', 30, 'B', 'C');
insert into t_cal_costadjustbillentry (fentryid, fid, fseq, finvbillid, fadjustamt) values (3011, 301, 1, 106, 12.50);
