-- Costing org 10 keeps the books of owner 11 in accounting system 20, cost account 30 (main). Account 30 divides by
-- storage org and owner: storage org 12 with owner 11 is calc range 90 (real-time moving average B), everything
-- else range 91 (monthly weighted average A). Calc dimension 96 adds the warehouse.
-- The costing bill rule R1 turns purchase receipts (im_purinbill) into inbound cal bills.
insert into t_org_org (fid, fnumber, fname) values (10, 'C10', 'Eastern costing org');
insert into t_org_org (fid, fnumber, fname) values (11, 'O11', 'Eastern owner');
insert into t_org_org (fid, fnumber, fname) values (12, 'S12', 'Main warehouse org');
insert into t_org_org (fid, fnumber, fname) values (13, 'S13', 'Branch warehouse org');
insert into t_cal_accountingsys (fid, fnumber, fname) values (20, 'S20', 'Group accounting system');
insert into t_cal_accountingsysentry (fentryid, fid, fseq, fcalorgid, fownerid) values (201, 20, 1, 10, 11);
insert into t_cal_dividebasis (fid, fnumber, fname, fdividebasis, fenable) values (95, 'DB95', 'Storage org and owner', 'storageorgunit,owner', '1');
insert into t_cal_caldimension (fid, fnumber, fname, fcaldimension, fenable) values (96, 'CD96', 'Warehouse', 'warehouse', '1');
insert into t_cal_costaccount (fid, fnumber, fname, fcalorgid, fcalsystemid, fdividebasisid, fismainaccount, fstatus, fenable) values (30, 'CA30', 'Main cost account', 10, 20, 95, '1', 'C', '1');
insert into t_cal_calrange (fid, fnumber, fname, fcostaccountid, faccounttype, fcaldimensionid, fenable, fstatus) values (90, 'R90', 'Main warehouse range', 30, 'B', 96, '1', 'C');
insert into t_cal_calrangeentry (fentryid, fid, fseq, fstorageorgunitid, fownertype, fownerid) values (901, 90, 1, 12, 'bos_org', 11);
insert into t_cal_calrange (fid, fnumber, fname, fcostaccountid, faccounttype, fcaldimensionid, fenable, fstatus) values (91, 'R91', 'Other range', 30, 'A', 96, '1', 'C');
insert into t_meta_entitydesign (fid, fnumber, fname) values ('im_purinbill', 'im_purinbill', 'Purchase receipt');
insert into t_meta_entitydesign (fid, fnumber, fname) values ('cal_incalbill', 'cal_incalbill', 'Inbound cal bill');
insert into t_cal_calbillrule (fid, fnumber, fname, fsourcebillid, fcalbillid, fenable) values (85, 'R1', 'Purchase receipt in', 'im_purinbill', 'cal_incalbill', '1');
insert into t_cal_calbillruleentry (fentryid, fid, fseq, fcalfield, fsourcefield) values (851, 85, 1, 'material', 'billentry.material.masterid');
insert into t_cal_calbillruleentry (fentryid, fid, fseq, fcalfield, fsourcefield) values (852, 85, 2, 'storageorg', 'org');
insert into t_cal_calbillruleentry (fentryid, fid, fseq, fcalfield, fsourcefield) values (853, 85, 3, 'owner', 'billentry.owner');
insert into t_cal_calbillruleentry (fentryid, fid, fseq, fcalfield, fsourcefield) values (854, 85, 4, 'warehouse', 'billentry.warehouse');
insert into t_bd_material (fid, fnumber, fname) values (80, 'M80', 'Steel sheet');
insert into t_bd_material (fid, fnumber, fname) values (81, 'M81', 'Copper wire');
insert into t_bd_warehouse (fid, fnumber, fname) values (60, 'W60', 'Raw materials');
insert into t_bd_warehouse (fid, fnumber, fname) values (61, 'W61', 'Cables');
insert into t_bd_materialinvinfo (fid, fmasteridid) values (180, 80);
insert into t_bd_materialinvinfo (fid, fmasteridid) values (181, 81);
-- Receipt 700 (storage org 12, two lines), receipt 701 (storage org 13); receipt 702 has an owner no book keeps.
insert into t_im_purinbill (fid, fbillno, fbillstatus, forgid) values (700, 'PI-700', 'C', 12);
insert into t_im_purinbillentry (fentryid, fid, fseq, fmaterialid, fownertype, fownerid, fwarehouseid) values (7001, 700, 1, 180, 'bos_org', 11, 60);
insert into t_im_purinbillentry (fentryid, fid, fseq, fmaterialid, fownertype, fownerid, fwarehouseid) values (7002, 700, 2, 181, 'bos_org', 11, 61);
insert into t_im_purinbill (fid, fbillno, fbillstatus, forgid) values (701, 'PI-701', 'A', 13);
insert into t_im_purinbillentry (fentryid, fid, fseq, fmaterialid, fownertype, fownerid, fwarehouseid) values (7011, 701, 1, 180, 'bos_org', 11, 60);
insert into t_im_purinbill (fid, fbillno, fbillstatus, forgid) values (702, 'PI-702', 'C', 12);
insert into t_im_purinbillentry (fentryid, fid, fseq, fmaterialid, fownertype, fownerid, fwarehouseid) values (7021, 702, 1, 180, 'bos_org', 99, 60);
-- What the integration already wrote for receipt 700: a cost record and an inbound cal bill.
insert into t_cal_calcostrecord (fid, fbillno, fbizbillid) values (400, 'CR-400', 700);
insert into t_cal_incalbill (fid, fbillno, fbizbillid) values (100, 'IN-100', 700);
insert into t_cal_incalbill (fid, fbillno, fbizbillid) values (110, 'IN-110', 701);
