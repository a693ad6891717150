-- Costing org 10 keeps four cost accounts in its system control record 50 (start period 2024-01):
-- 501 CA30 not yet enabled; 502 CA31 enabled and already in 2024-02; 503 CA33 enabled, still in its start period;
-- 504 CA34 not enabled and still has a submitted opening bill. Old balance model, no duplicate balances.
-- Only CA30 has a parameter setting for the check at the end of initialisation.
insert into t_org_org (fid, fnumber, fname) values (10, 'C10', 'Eastern costing org');
insert into t_cal_costaccount (fid, fnumber, fname, fcalorgid) values (30, 'CA30', 'Main cost account', 10);
insert into t_cal_costaccount (fid, fnumber, fname, fcalorgid) values (31, 'CA31', 'Second cost account', 10);
insert into t_cal_costaccount (fid, fnumber, fname, fcalorgid) values (33, 'CA33', 'Third cost account', 10);
insert into t_cal_costaccount (fid, fnumber, fname, fcalorgid) values (34, 'CA34', 'Fourth cost account', 10);
insert into t_bd_period (fid, fnumber, fperiodyear, fperiodnumber, fbegindate, fenddate) values (40, '2024-01', 2024, 1, '2024-01-01', '2024-01-31');
insert into t_bd_period (fid, fnumber, fperiodyear, fperiodnumber, fbegindate, fenddate) values (41, '2024-02', 2024, 2, '2024-02-01', '2024-02-29');
insert into t_cal_setting (fid, fisnewbalance) values (1, '0');
insert into t_cal_sysctrl (fid, forgid) values (50, 10);
insert into t_cal_sysctrlentry (fentryid, fid, fseq, fcostaccountid, fstartperiodid, fcurrentperiodid, fisenabled) values (501, 50, 1, 30, 40, 0, '0');
insert into t_cal_sysctrlentry (fentryid, fid, fseq, fcostaccountid, fstartperiodid, fcurrentperiodid, fisenabled) values (502, 50, 2, 31, 40, 41, '1');
insert into t_cal_sysctrlentry (fentryid, fid, fseq, fcostaccountid, fstartperiodid, fcurrentperiodid, fisenabled) values (503, 50, 3, 33, 40, 40, '1');
insert into t_cal_sysctrlentry (fentryid, fid, fseq, fcostaccountid, fstartperiodid, fcurrentperiodid, fisenabled) values (504, 50, 4, 34, 40, 0, '0');
insert into t_cal_initbill (fid, fbillno, fbillstatus, fcalorgid, fcostaccountid, fperiodid) values (560, 'INIT-560', 'B', 10, 34, 40);
insert into t_cal_initbill (fid, fbillno, fbillstatus, fcalorgid, fcostaccountid, fperiodid) values (561, 'INIT-561', 'C', 10, 30, 40);
insert into t_cal_accountparamsset (fid, fnumber) values (570, 'P570');
insert into t_cal_accountparamssetentry (fentryid, fid, fseq, fcostaccountid, fendinitcheck) values (5701, 570, 1, 30, 'A');
