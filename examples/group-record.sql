-- Business group records of two cost accounts: account 30 holds materials 81 and 82, account 31 material 81.
insert into t_cal_costaccount (fid, fnumber, fname) values (30, 'CA30', 'Main cost account');
insert into t_cal_costaccount (fid, fnumber, fname) values (31, 'CA31', 'Second cost account');
insert into t_bd_material (fid, fnumber, fname) values (81, 'M81', 'Steel plate');
insert into t_bd_material (fid, fnumber, fname) values (82, 'M82', 'Copper wire');
insert into t_cal_bizgrouprecord (fid) values (90);
insert into t_cal_bizgrouprecordentry (fentryid, fid, fseq, fcostaccountid, fmaterialid, fcalentryid, fislastentry) values (901, 90, 1, 30, 81, 7001, '0');
insert into t_cal_bizgrouprecordentry (fentryid, fid, fseq, fcostaccountid, fmaterialid, fcalentryid, fislastentry) values (902, 90, 2, 30, 82, 7002, '1');
insert into t_cal_bizgrouprecord (fid) values (91);
insert into t_cal_bizgrouprecordentry (fentryid, fid, fseq, fcostaccountid, fmaterialid, fcalentryid, fislastentry) values (911, 91, 1, 31, 81, 7011, '1');
