-- Cost account 30 (costing org 10, policy 25 that calculates by cost element), period 2024-02. The difference
-- allocation (sca) asks costing for standard cost difference bills and for cost adjust bills, and deletes them again.
-- Bill 650 is an earlier saved (not audited) difference bill of material 80; bill 655 one of material 82.
insert into t_org_org (fid, fnumber, fname) values (10, 'C10', 'Eastern costing org');
insert into t_cal_calpolicy (fid, fnumber, fname, fcalbycostelement) values (25, 'P25', 'By cost element', '1');
insert into t_cal_costaccount (fid, fnumber, fname, fcalorgid, fcalpolicyid, fenable) values (30, 'CA30', 'Main cost account', 10, 25, '1');
insert into t_bd_period (fid, fnumber, fperiodyear, fperiodnumber, fbegindate, fenddate) values (41, '2024-02', 2024, 2, '2024-02-01', '2024-02-29');
insert into t_bd_material (fid, fnumber, fname) values (80, 'M80', 'Steel sheet');
insert into t_bd_material (fid, fnumber, fname) values (81, 'M81', 'Copper wire');
insert into t_bd_material (fid, fnumber, fname) values (82, 'M82', 'Paint');
insert into t_cal_setting (fid, fisnewbalance) values (1, '1');
insert into t_cal_stdcostdiff (fid, fbillno, fbillstatus, fcostaccountid, fperiodid, fbiztype, fbillsrctype) values (650, 'OLD-650', 'A', 30, 41, 'A', 'D');
insert into t_cal_stdcostdiffentry (fentryid, fid, fseq, fmaterialid, fadjustamt) values (6501, 650, 1, 80, 3);
insert into t_cal_stdcostdiff (fid, fbillno, fbillstatus, fcostaccountid, fperiodid, fbiztype, fbillsrctype) values (655, 'OLD-655', 'C', 30, 41, 'A', 'D');
insert into t_cal_stdcostdiffentry (fentryid, fid, fseq, fmaterialid, fadjustamt) values (6551, 655, 1, 82, 4);
