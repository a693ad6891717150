-- Costing org 10 books owners 11 and 13 in accounting system 20; cost account 30 (book type 60) is in 2024-03.
insert into t_org_org (fid, fnumber, fname) values (10, 'C10', 'Eastern costing org');
insert into t_org_org (fid, fnumber, fname) values (11, 'O11', 'Eastern warehouse owner');
insert into t_org_org (fid, fnumber, fname) values (13, 'O13', 'Western owner');
insert into t_cal_accountingsys (fid, fnumber, fname) values (20, 'S20', 'Group accounting system');
insert into t_cal_accountingsysentry (fentryid, fid, fseq, fcalorgid, fownerid) values (201, 20, 1, 10, 11);
insert into t_cal_accountingsysentry (fentryid, fid, fseq, fcalorgid, fownerid) values (202, 20, 2, 10, 13);
insert into t_cal_costaccounttype (fid, fnumber, fname) values (60, 'BT60', 'Main books');
insert into t_cal_costaccount (fid, fnumber, fname, fcalorgid, fcalsystemid, fbooktypeid, fenable) values (30, 'CA30', 'Main cost account', 10, 20, 60, '1');
insert into t_bd_period (fid, fnumber, fperiodyear, fperiodnumber, fbegindate, fenddate, fperiodtypeid, fisadjustperiod) values (41, '2024-02', 2024, 2, '2024-02-01', '2024-02-29', 1, '0');
insert into t_bd_period (fid, fnumber, fperiodyear, fperiodnumber, fbegindate, fenddate, fperiodtypeid, fisadjustperiod) values (42, '2024-03', 2024, 3, '2024-03-01', '2024-03-31', 1, '0');
insert into t_bd_period (fid, fnumber, fperiodyear, fperiodnumber, fbegindate, fenddate, fperiodtypeid, fisadjustperiod) values (43, '2024-04', 2024, 4, '2024-04-01', '2024-04-30', 1, '0');
insert into t_cal_sysctrl (fid, forgid) values (50, 10);
insert into t_cal_sysctrlentry (fentryid, fid, fseq, fcostaccountid, fstartperiodid, fcurrentperiodid, fisenabled) values (501, 50, 1, 30, 41, 42, '1');
-- Inventory of both owners was last closed on 2024-02-29 (the leaf rows).
insert into t_cal_closeaccount (fid, fcalorgid, fcostaccountid, fownerid, fclosedate, fisleaf) values (61, 10, 30, 11, '2024-02-29', '1');
insert into t_cal_closeaccount (fid, fcalorgid, fcostaccountid, fownerid, fclosedate, fisleaf) values (62, 10, 30, 13, '2024-02-29', '1');
