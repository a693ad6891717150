-- The new-style transaction detail report (N13, cal_transdtl_newrpt): one costing org (51), cost account 61, January 2024.
-- M1: an audited cost record in (10 for 100) with its voucher V-001 (business voucher entry on the cost record line:
-- debit raw materials 100), a split-created copy of it (left out by the default scheme), an audited cost adjustment (+5),
-- a saved one (left out: not audited) and an audited standard cost change (C1: its 8 shows as standard cost).
insert into t_bd_currency (fid, fnumber, fname) values (11, 'CNY', 'Yuan');
insert into t_bd_periodtype (fid, fnumber, fname) values (21, 'PT', 'Natural months');
insert into t_bd_period (fid, fnumber, fname, fperiodyear, fperiodnumber, fbegindate, fenddate, fperiodtypeid, fisadjustperiod) values (31, '2024-01', 'January 2024', 2024, 1, '2024-01-01', '2024-01-31 23:59:59', 21, '0');
insert into t_cal_calpolicy (fid, fnumber, fname, fcurrencyid, fperiodtypeid) values (41, 'P', 'Costing policy', 11, 21);
insert into t_org_org (fid, fnumber, fname, forgfunctions) values (51, 'ORG', 'Eastern costing org', '05,10');
insert into t_cal_costaccount (fid, fnumber, fname, fcalorgid, fcalpolicyid, fenable, fismainaccount) values (61, 'CA', 'Main cost account', 51, 41, '1', '1');
insert into t_cal_sysctrl (fid, forgid) values (65, 51);
insert into t_cal_sysctrlentry (fentryid, fid, fseq, fcostaccountid, fstartperiodid, fcurrentperiodid, fisenabled) values (66, 65, 1, 61, 31, 31, '1');
insert into t_cal_setting (fid, fisnewbalance, fcostrecordextcols) values (71, '0', '');
-- the business objects the form's default scheme rows and the drill-through name
insert into t_meta_entitydesign (fid, fnumber, fname) values ('cal_costrecord_subentity', 'cal_costrecord_subentity', 'Cost record');
insert into t_meta_entitydesign (fid, fnumber, fname) values ('cal_costadjust_subentity', 'cal_costadjust_subentity', 'Cost adjustment');
insert into t_meta_entitydesign (fid, fnumber, fname) values ('cal_stdcostdiffbill', 'cal_stdcostdiffbill', 'Standard cost difference');
insert into t_meta_entitydesign (fid, fnumber, fname) values ('im_purinbill', 'im_purinbill', 'Purchase receipt');
insert into t_bd_material (fid, fnumber, fname) values (81, 'M1', 'Steel plate');
insert into t_bd_measureunits (fid, fnumber, fname) values (91, 'PCS', 'Piece');
insert into t_bd_warehouse (fid, fnumber, fname) values (111, 'W', 'Main warehouse');
insert into t_cal_calcostrecord (fid, fbillno, fbillstatus, fcalorgid, fcostaccountid, fperiodid, fbookdate, fcalbilltype, fstorageorgunitid, flocalcurrencyid, fissplitcreate, fisinitbill, fbillnumber, fbizbillid, fbizentityobjectid) values (171, 'CR1', 'C', 51, 61, 31, '2024-01-05', 'IN', 51, 11, '0', '0', 'PI-001', 901, 'im_purinbill');
insert into t_cal_calcostrecordentry (fentryid, fid, fseq, fmaterialid, fbaseunitid, fwarehouseid, fownertype, fownerid, faccounttype, fbaseqty, factualcost) values (172, 171, 1, 81, 91, 111, 'bos_org', 51, 'A', 10, 100);
insert into t_cal_calcostrecord (fid, fbillno, fbillstatus, fcalorgid, fcostaccountid, fperiodid, fbookdate, fcalbilltype, fstorageorgunitid, flocalcurrencyid, fissplitcreate, fisinitbill) values (173, 'CR1-S', 'C', 51, 61, 31, '2024-01-05', 'IN', 51, 11, '1', '0');
insert into t_cal_calcostrecordentry (fentryid, fid, fseq, fmaterialid, fbaseunitid, fwarehouseid, fownertype, fownerid, faccounttype, fbaseqty, factualcost) values (174, 173, 1, 81, 91, 111, 'bos_org', 51, 'A', 10, 100);
insert into t_cal_costadjustbill (fid, fbillno, fbillstatus, fcalorgid, fcostaccountid, fperiodid, fbookdate, fbiztype, fcreatetype, fcurrencyid) values (181, 'AD1', 'C', 51, 61, 31, '2024-01-10', 'A', 'A', 11);
insert into t_cal_costadjustbillentry (fentryid, fid, fseq, fstorageorgunitid, fmaterialid, fbaseunitid, fwarehouseid, fownertype, fownerid, faccounttype, fadjustamt) values (182, 181, 1, 51, 81, 91, 111, 'bos_org', 51, 'A', 5);
insert into t_cal_costadjustbill (fid, fbillno, fbillstatus, fcalorgid, fcostaccountid, fperiodid, fbookdate, fbiztype, fcreatetype, fcurrencyid) values (183, 'AD2', 'A', 51, 61, 31, '2024-01-12', 'A', 'A', 11);
insert into t_cal_costadjustbillentry (fentryid, fid, fseq, fstorageorgunitid, fmaterialid, fbaseunitid, fwarehouseid, fownertype, fownerid, faccounttype, fadjustamt) values (184, 183, 1, 51, 81, 91, 111, 'bos_org', 51, 'A', 7);
insert into t_cal_stdcostdiff (fid, fbillno, fbillstatus, fcalorgid, fcostaccountid, fperiodid, fbookdate, fbiztype, fcreatetype, fcurrencyid, fauditdate) values (185, 'SD1', 'C', 51, 61, 31, '2024-01-15', 'A', 'C1', 11, '2024-01-15');
insert into t_cal_stdcostdiffentry (fentryid, fid, fseq, fstorageorgunitid, fmaterialid, fbaseunitid, fwarehouseid, fownertype, fownerid, faccounttype, fadjustamt) values (186, 185, 1, 51, 81, 91, 111, 'bos_org', 51, 'D', 8);
-- CR1's voucher: the general ledger voucher of the bill and the business voucher line on its entry 172
update t_cal_calcostrecord set fisvoucher = '1', fisfivoucher = '1' where fid = 171;
insert into t_bd_accountview (fid, fnumber, fname) values (121, '1403', 'Raw materials');
insert into t_gl_voucher (fid, fbillno, fbillstatus, forgid, fbookeddate, fsourcebill, fispost) values (191, 'V-001', 'C', 51, '2024-01-31', 171, '1');
insert into t_ai_bizvoucher (fid, fglvoucherid) values (192, 191);
insert into t_ai_bizvoucherentry (fentryid, fid, fseq, fsourcebillentryid, faccountid, fdescription, flocaldebit, flocalcredit) values (193, 192, 1, 172, 121, 'Purchase in', 100, 0);
insert into t_cal_costrecord_detail (fdetailid, fentryid, fseq) values (194, 172, 1);
