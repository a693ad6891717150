-- Cost account 30 (costing org 10, period 2024-02): cost record 400 (entries 4001, 4002) and 410 (entry 4101).
-- Fee share records: 850 shares freight (expense item 70) of its main bill entry onto 4001 (80) and 4002 (20);
-- 860 shares insurance (expense item 71) onto 4001 (15) and 4101 (5); entry 8604 shares nothing (0).
-- The new fee share handles one record per batch (db parameter new_feeshare_batchsize).
insert into t_org_org (fid, fnumber, fname) values (10, 'C10', 'Eastern costing org');
insert into t_cal_costaccount (fid, fnumber, fname, fcalorgid) values (30, 'CA30', 'Main cost account', 10);
insert into t_bd_period (fid, fnumber, fperiodyear, fperiodnumber, fbegindate, fenddate) values (41, '2024-02', 2024, 2, '2024-02-01', '2024-02-29');
insert into t_bd_expenseitem (fid) values (70);
insert into t_bd_expenseitem (fid) values (71);
insert into t_cal_calcostrecord (fid, fbillno, fbillstatus, fcalorgid, fcostaccountid, fperiodid, fbookdate, flocalcurrencyid)
  values (400, 'CR-400', 'C', 10, 30, 41, '2024-02-10', 1);
insert into t_cal_calcostrecordentry (fentryid, fid, fseq, fmaterialid, faccounttype, fbaseqty) values (4001, 400, 1, 80, 'A', 10);
insert into t_cal_calcostrecordentry (fentryid, fid, fseq, fmaterialid, faccounttype, fbaseqty) values (4002, 400, 2, 81, 'A', 5);
insert into t_cal_calcostrecord (fid, fbillno, fbillstatus, fcalorgid, fcostaccountid, fperiodid, fbookdate, flocalcurrencyid)
  values (410, 'CR-410', 'C', 10, 30, 41, '2024-02-20', 1);
insert into t_cal_calcostrecordentry (fentryid, fid, fseq, fmaterialid, faccounttype, fbaseqty) values (4101, 410, 1, 80, 'A', 4);
insert into t_cal_feeshare_newrecord (fid) values (850);
insert into t_cal_feeshare_newrecordentry (fentryid, fid, fseq, fismianbill, fbillentryid, fexpenseitemid, fshareamt) values (8500, 850, 1, '1', 9100, 70, -100);
insert into t_cal_feeshare_newrecordentry (fentryid, fid, fseq, fismianbill, fbillentryid, fexpenseitemid, fshareamt) values (8501, 850, 2, '0', 4001, 70, 80);
insert into t_cal_feeshare_newrecordentry (fentryid, fid, fseq, fismianbill, fbillentryid, fexpenseitemid, fshareamt) values (8502, 850, 3, '0', 4002, 70, 20);
insert into t_cal_feeshare_newrecord (fid) values (860);
insert into t_cal_feeshare_newrecordentry (fentryid, fid, fseq, fismianbill, fbillentryid, fexpenseitemid, fshareamt) values (8601, 860, 1, '0', 4001, 71, 15);
insert into t_cal_feeshare_newrecordentry (fentryid, fid, fseq, fismianbill, fbillentryid, fexpenseitemid, fshareamt) values (8602, 860, 2, '0', 4101, 71, 5);
insert into t_cal_feeshare_newrecordentry (fentryid, fid, fseq, fismianbill, fbillentryid, fexpenseitemid, fshareamt) values (8604, 860, 3, '0', 4002, 71, 0);
update t_cal_dbparam set fvalue = '1' where fnumber = 'new_feeshare_batchsize';
