-- L2: costing orgs 10 and 11, inventory orgs 20 and 21; cost records of business bills 601-604; one started inventory-org setting.
insert into t_bd_material (fid, fnumber, fname) values (80, 'M80', 'Material 80'), (81, 'M81', 'Material 81'), (82, 'M82', 'Material 82');
insert into t_org_org (fid, fnumber, fname) values (10, 'C10', 'Org 10'), (11, 'C11', 'Org 11'), (20, 'I20', 'Inv org 20'), (21, 'I21', 'Inv org 21');
-- cost records of bills 601 (M80, org 10), 602 (M81, org 10), 603 (M82, org 10), 604 (M80, org 11)
insert into t_cal_calcostrecord (fid, fcalorgid, fstorageorgunitid, fbookdate, fbizbillid) values (1, 10, 20, '2024-03-05', 601), (2, 10, 20, '2024-03-06', 602), (3, 10, 20, '2024-03-07', 603), (4, 11, 21, '2024-03-08', 604);
insert into t_cal_calcostrecordentry (fentryid, fid, fseq, fmaterialid, faccounttype, fwarehouseid) values (11, 1, 1, 80, 'A', 0), (21, 2, 1, 81, 'A', 0), (31, 3, 1, 82, 'A', 0), (41, 4, 1, 80, 'A', 0);
-- inventory org 21 has a started setting dated 2024-05-01
insert into t_cal_stopsyncset (fid, fstoptype, fstorageorgunitid, fbookdate, fisfinish) values (40, 'inv', 21, '2024-05-01', '1');
