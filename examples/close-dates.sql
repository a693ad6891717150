-- Two owners booked by accounting org 10 in accounting system 20; owner 12 has no cost account at all.
insert into t_org_org (fid, fnumber, fname) values (10, 'C10', 'Eastern costing org');
insert into t_org_org (fid, fnumber, fname) values (11, 'O11', 'Eastern warehouse owner');
insert into t_org_org (fid, fnumber, fname) values (12, 'O12', 'Owner without books');
insert into t_org_org (fid, fnumber, fname) values (13, 'O13', 'Western owner');
insert into t_cal_accountingsys (fid, fnumber, fname) values (20, 'S20', 'Group accounting system');
insert into t_cal_accountingsysentry (fentryid, fid, fseq, fcalorgid, fownerid) values (201, 20, 1, 10, 11);
insert into t_cal_accountingsysentry (fentryid, fid, fseq, fcalorgid, fownerid) values (202, 20, 2, 10, 13);
insert into t_cal_costaccount (fid, fnumber, fname, fcalorgid, fcalsystemid) values (30, 'CA30', 'Main cost account', 10, 20);
insert into t_cal_costaccount (fid, fnumber, fname, fcalorgid, fcalsystemid) values (31, 'CA31', 'Second cost account', 10, 20);
insert into t_bd_period (fid, fnumber, fperiodyear, fperiodnumber, fbegindate, fenddate) values (40, '2024-01', 2024, 1, '2024-01-01', '2024-01-31');
insert into t_bd_period (fid, fnumber, fperiodyear, fperiodnumber, fbegindate, fenddate) values (41, '2024-02', 2024, 2, '2024-02-01', '2024-02-29');
insert into t_bd_period (fid, fnumber, fperiodyear, fperiodnumber, fbegindate, fenddate) values (42, '2024-03', 2024, 3, '2024-03-01', '2024-03-31');
insert into t_cal_sysctrl (fid, forgid) values (50, 10);
insert into t_cal_sysctrlentry (fentryid, fid, fseq, fcostaccountid, fstartperiodid, fcurrentperiodid) values (501, 50, 1, 30, 40, 42);
insert into t_cal_sysctrlentry (fentryid, fid, fseq, fcostaccountid, fstartperiodid, fcurrentperiodid) values (502, 50, 2, 31, 41, 0);
insert into t_cal_closeaccount (fid, fcalorgid, fcostaccountid, fownerid, fclosedate, fisleaf) values (60, 10, 30, 11, '2024-01-31', '0');
insert into t_cal_closeaccount (fid, fcalorgid, fcostaccountid, fownerid, fclosedate, fisleaf) values (61, 10, 30, 11, '2024-02-29', '1');
