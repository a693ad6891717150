-- Costing org 51 (also the storage org and owner) with cost account 61, checked for January 2024 bill by bill.
-- Purchase receipt PI1: M1 30 (costed 30 for 300) and M2 10 (no cost record). Sales issue SO1: M1 20, costed as 15
-- for 150; the production side (material allocation MA1) used 20 for 150. PI1's M1 line was finished output FO1:
-- 30 for 300.
insert into t_bd_currency (fid, fnumber, fname) values (11, 'CNY', 'Yuan');
insert into t_bd_periodtype (fid, fnumber, fname) values (21, 'PT', 'Natural months');
insert into t_bd_period (fid, fnumber, fname, fperiodyear, fperiodnumber, fbegindate, fenddate, fperiodtypeid, fisadjustperiod) values (30, '2023-12', 'December 2023', 2023, 12, '2023-12-01', '2023-12-31 23:59:59', 21, '0');
insert into t_bd_period (fid, fnumber, fname, fperiodyear, fperiodnumber, fbegindate, fenddate, fperiodtypeid, fisadjustperiod) values (31, '2024-01', 'January 2024', 2024, 1, '2024-01-01', '2024-01-31 23:59:59', 21, '0');
insert into t_cal_calpolicy (fid, fnumber, fname, fcurrencyid, fperiodtypeid) values (41, 'P', 'Costing policy', 11, 21);
insert into t_org_org (fid, fnumber, fname, forgfunctions) values (51, 'ORG', 'Eastern org', '05,10');
insert into t_org_bizrelation (fid, ffromorgid, ffromviewtype, ftoorgid, ftoviewtype) values (52, 51, '10', 51, '05');
insert into t_cal_accountingsys (fid, fnumber, fname) values (55, 'AS', 'Accounting system');
insert into t_cal_accountingsysentry (fentryid, fid, fseq, fcalorgid, fownerid) values (56, 55, 1, 51, 51);
insert into t_cal_costaccount (fid, fnumber, fname, fcalorgid, fcalsystemid, fcalpolicyid, fenable, fismainaccount) values (61, 'CA', 'Main cost account', 51, 55, 41, '1', '1');
insert into t_cal_sysctrl (fid, forgid) values (65, 51);
insert into t_cal_sysctrlentry (fentryid, fid, fseq, fcostaccountid, fstartperiodid, fcurrentperiodid, fisenabled) values (66, 65, 1, 61, 31, 31, '1');
insert into t_cal_setting (fid, fisnewbalance, fcostrecordextcols) values (71, '0', ' ');
insert into t_bd_material (fid, fnumber, fname) values (81, 'M1', 'Steel plate');
insert into t_bd_material (fid, fnumber, fname) values (82, 'M2', 'Copper wire');
insert into t_bd_material (fid, fnumber, fname) values (83, 'M3', 'Bolt');
insert into t_bd_measureunits (fid, fnumber, fname) values (91, 'PCS', 'Piece');
insert into t_bd_warehouse (fid, fnumber, fname) values (111, 'W', 'Main warehouse');
-- costing bill rules: purchase receipts make inbound cal bills, sales issues outbound ones
insert into t_meta_entitydesign (fid, fnumber, fname) values ('im_purinbill', 'im_purinbill', 'Purchase receipt');
insert into t_meta_entitydesign (fid, fnumber, fname) values ('im_saloutbill', 'im_saloutbill', 'Sales issue');
insert into t_meta_entitydesign (fid, fnumber, fname) values ('cal_incalbill', 'cal_incalbill', 'Inbound cal bill');
insert into t_meta_entitydesign (fid, fnumber, fname) values ('cal_outcalbill', 'cal_outcalbill', 'Outbound cal bill');
insert into t_cal_calbillrule (fid, fnumber, fname, fsourcebillid, fcalbillid, fenable) values (501, 'R-PI', 'Purchase receipt', 'im_purinbill', 'cal_incalbill', '1');
insert into t_cal_calbillrule (fid, fnumber, fname, fsourcebillid, fcalbillid, fenable) values (502, 'R-SO', 'Sales issue', 'im_saloutbill', 'cal_outcalbill', '1');
insert into t_cal_calbillruleentry (fentryid, fid, fseq, fcalfield, fsourcefield) values
 (511, 501, 1, 'org', 'org'), (512, 501, 2, 'material', 'billentry.material.masterid'), (513, 501, 3, 'baseunit', 'billentry.baseunit'),
 (514, 501, 4, 'warehouse', 'billentry.warehouse'), (515, 501, 5, 'ownertype', 'billentry.ownertype'), (516, 501, 6, 'owner', 'billentry.owner'),
 (517, 501, 7, 'baseqty', 'billentry.baseqty'), (518, 501, 8, 'bookdate', 'bookdate'), (519, 501, 9, 'biztype', 'biztype'),
 (520, 501, 10, 'isinitbill', 'isinitbill'), (521, 501, 11, 'billno', 'billno'), (522, 501, 12, 'invtype', 'billentry.invtype'),
 (523, 501, 13, 'location', 'billentry.location'), (524, 501, 14, 'invscheme', 'invscheme'),
 (531, 502, 1, 'org', 'org'), (532, 502, 2, 'material', 'billentry.material.masterid'), (533, 502, 3, 'baseunit', 'billentry.baseunit'),
 (534, 502, 4, 'warehouse', 'billentry.warehouse'), (535, 502, 5, 'ownertype', 'billentry.ownertype'), (536, 502, 6, 'owner', 'billentry.owner'),
 (537, 502, 7, 'baseqty', 'billentry.baseqty'), (538, 502, 8, 'bookdate', 'bookdate'), (539, 502, 9, 'biztype', 'biztype'),
 (540, 502, 10, 'isinitbill', 'isinitbill'), (541, 502, 11, 'billno', 'billno'), (542, 502, 12, 'invtype', 'billentry.invtype'),
 (543, 502, 13, 'location', 'billentry.location'), (544, 502, 14, 'invscheme', 'invscheme');
insert into t_bd_materialinvinfo (fid, fmasteridid) values (181, 81);
insert into t_bd_materialinvinfo (fid, fmasteridid) values (182, 82);
insert into t_im_purinbill (fid, fbillno, fbillstatus, forgid, fbookdate, fisinitbill) values (411, 'PI1', 'C', 51, '2024-01-10', '0');
insert into t_im_purinbillentry (fentryid, fid, fseq, fmaterialid, fmaterialmasterid, fbaseunitid, fwarehouseid, fownertype, fownerid, fbaseqty) values (412, 411, 1, 181, 81, 91, 111, 'bos_org', 51, 30);
insert into t_im_purinbillentry (fentryid, fid, fseq, fmaterialid, fmaterialmasterid, fbaseunitid, fwarehouseid, fownertype, fownerid, fbaseqty) values (413, 411, 2, 182, 82, 91, 111, 'bos_org', 51, 10);
insert into t_im_saloutbill (fid, fbillno, fbillstatus, forgid, fbookdate, fisinitbill) values (431, 'SO1', 'C', 51, '2024-01-15', '0');
insert into t_im_saloutbillentry (fentryid, fid, fseq, fmaterialid, fmaterialmasterid, fbaseunitid, fwarehouseid, fownertype, fownerid, fbaseqty) values (432, 431, 1, 181, 81, 91, 111, 'bos_org', 51, 20);
-- the cost records of the two bills (entry.bizbillentryid points at the bill line)
insert into t_cal_calcostrecord (fid, fbillno, fbillnumber, fbizentityobjectid, fbillstatus, fcalorgid, fcostaccountid, fstorageorgunitid, fcalbilltype, fbookdate, fissplitcreate, fisinitbill) values (701, 'CR1', 'PI1', 'im_purinbill', 'C', 51, 61, 51, 'IN', '2024-01-10', '0', '0');
insert into t_cal_calcostrecordentry (fentryid, fid, fseq, fbizbillentryid, fmaterialid, fbaseunitid, fwarehouseid, fownertype, fownerid, faccounttype, fbaseqty, funitactualcost, factualcost) values (702, 701, 1, 412, 81, 91, 111, 'bos_org', 51, 'A', 30, 10, 300);
insert into t_cal_calcostrecord (fid, fbillno, fbillnumber, fbizentityobjectid, fbillstatus, fcalorgid, fcostaccountid, fstorageorgunitid, fcalbilltype, fbookdate, fissplitcreate, fisinitbill) values (711, 'CR2', 'SO1', 'im_saloutbill', 'C', 51, 61, 51, 'OUT', '2024-01-15', '0', '0');
insert into t_cal_calcostrecordentry (fentryid, fid, fseq, fbizbillentryid, fmaterialid, fbaseunitid, fwarehouseid, fownertype, fownerid, faccounttype, fbaseqty, funitactualcost, factualcost) values (712, 711, 1, 432, 81, 91, 111, 'bos_org', 51, 'A', 15, 10, 150);
-- production cost side: finished output of PI1's M1 line, material allocation of SO1's line
insert into t_cad_costobject (fid, fnumber, fname, fsrcbillnumber) values (901, 'CO-1', 'Steel plate lot', 'MO-1');
insert into t_cad_factnedoutputbill (fid, fbillno, fbillstatus, fsourcebillentry, fcompleteqty) values (801, 'FO1', 'C', 412, 30);
insert into t_cad_factnedoutputentry (fentryid, fid, fseq, fcostobjectid) values (802, 801, 1, 901);
insert into t_cad_factnedoutputcost (fentryid, fid, fseq, fcostaccountid, fstdprice, famount) values (803, 801, 1, 61, 10, 300);
insert into t_sca_matalloc (fid, fbillno, fcostaccountid, fmatusesrcbillentryid, fuseqty, fuseamount) values (811, 'MA1', 61, 432, 20, 150);
insert into t_sca_matallocentry (fentryid, fid, fseq, fcostobejctentryid, fprice) values (812, 811, 1, 901, 7.5);
