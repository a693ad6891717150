-- Costing org C10; materials M81 and M82 in group G01 of the basic standard JBFLBZ.
insert into t_org_org (fid, fnumber, fname) values (10, 'C10', 'Eastern costing org');
insert into t_bd_material (fid, fnumber, fname) values (81, 'M81', 'Steel plate');
insert into t_bd_material (fid, fnumber, fname) values (82, 'M82', 'Copper wire');
insert into t_bd_materialgroupstandard (fid, fnumber, fname) values (70, 'JBFLBZ', 'Basic standard');
insert into t_bd_materialgroup (fid, fnumber, fname, flongnumber, fstandardid) values (71, 'G01', 'Metals', 'G01', 70);
insert into t_bd_materialgroupdetail (fid, fstandardid, fgroupid, fmaterialid) values (711, 70, 71, 81);
insert into t_bd_materialgroupdetail (fid, fstandardid, fgroupid, fmaterialid) values (712, 70, 71, 82);
-- Audited cost records: March 2024 M81 4 pcs / 40.00, M82 6 pcs / 66.00; April M81 1 pc / 10.00; one unaudited in March.
insert into t_cal_calcostrecord (fid, fbillno, fbillstatus, fcalorgid, fbookdate, fisinitbill, fissplitcreate) values (151, 'CR151', 'C', 10, '2024-03-05', '0', '0');
insert into t_cal_calcostrecord (fid, fbillno, fbillstatus, fcalorgid, fbookdate, fisinitbill, fissplitcreate) values (152, 'CR152', 'C', 10, '2024-03-20', '0', '0');
insert into t_cal_calcostrecord (fid, fbillno, fbillstatus, fcalorgid, fbookdate, fisinitbill, fissplitcreate) values (153, 'CR153', 'C', 10, '2024-04-02', '0', '0');
insert into t_cal_calcostrecord (fid, fbillno, fbillstatus, fcalorgid, fbookdate, fisinitbill, fissplitcreate) values (154, 'CR154', 'A', 10, '2024-03-25', '0', '0');
insert into t_cal_calcostrecordentry (fentryid, fid, fseq, fmaterialid, fbaseqty, factualcost) values (1511, 151, 1, 81, 4, 40.00);
insert into t_cal_calcostrecordentry (fentryid, fid, fseq, fmaterialid, fbaseqty, factualcost) values (1521, 152, 1, 82, 6, 66.00);
insert into t_cal_calcostrecordentry (fentryid, fid, fseq, fmaterialid, fbaseqty, factualcost) values (1531, 153, 1, 81, 1, 10.00);
insert into t_cal_calcostrecordentry (fentryid, fid, fseq, fmaterialid, fbaseqty, factualcost) values (1541, 154, 1, 81, 9, 99.00);
-- Old balance model: M81 holds 4 pcs / 40.00 from 2024-03 on; M82 held 7 pcs / 77.00 in 2024-01..2024-02.
insert into t_cal_setting (fid, fisnewbalance) values (1, '0');
insert into t_cal_balance (fid, fcalorgid, fmaterialid, fperiod, fendperiod, fperiodendqty, fperiodendactualcost) values (161, 10, 81, 202403, 999999, 4, 40.00);
insert into t_cal_balance (fid, fcalorgid, fmaterialid, fperiod, fendperiod, fperiodendqty, fperiodendactualcost) values (162, 10, 82, 202401, 202403, 7, 77.00);
