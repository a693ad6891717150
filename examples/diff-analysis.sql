-- One costing org (51) with one cost account (61) in January 2024; material M1 is kept at standard cost.
-- M1 opens January with 10 pieces: standard 100, difference 5, actual 105.
-- A purchase receipt brings 5 pieces: standard 50, actual 56 (difference 6); a sale sends out 3 pieces at standard 30
-- with its share of difference 2 (actual 32).
insert into t_bd_currency (fid, fnumber, fname) values (11, 'CNY', 'Yuan');
insert into t_bd_periodtype (fid, fnumber, fname) values (21, 'PT', 'Natural months');
insert into t_bd_period (fid, fnumber, fname, fperiodyear, fperiodnumber, fbegindate, fenddate, fperiodtypeid, fisadjustperiod) values (31, '2024-01', 'January 2024', 2024, 1, '2024-01-01', '2024-01-31 23:59:59', 21, '0');
insert into t_cal_calpolicy (fid, fnumber, fname, fcurrencyid, fperiodtypeid) values (41, 'P', 'Costing policy', 11, 21);
insert into t_org_org (fid, fnumber, fname, forgfunctions) values (51, 'ORG', 'Eastern costing org', '05,10');
insert into t_cal_costaccount (fid, fnumber, fname, fcalorgid, fcalpolicyid, fenable, fismainaccount) values (61, 'CA', 'Main cost account', 51, 41, '1', '1');
insert into t_cal_sysctrl (fid, forgid) values (65, 51);
insert into t_cal_sysctrlentry (fentryid, fid, fseq, fcostaccountid, fstartperiodid, fcurrentperiodid, fisenabled) values (66, 65, 1, 61, 31, 31, '1');
insert into t_cal_setting (fid, fisnewbalance, fcostrecordextcols, fisgroupdiff) values (71, '0', '', '0');
insert into t_bd_material (fid, fnumber, fname) values (81, 'M1', 'Steel plate');
insert into t_bd_measureunits (fid, fnumber, fname) values (91, 'PCS', 'Piece');
insert into t_bd_warehouse (fid, fnumber, fname) values (111, 'W', 'Main warehouse');
insert into t_bos_billtype (fid, fnumber, fname, fbillformid) values (121, 'PI', 'Purchase receipt', 'im_purinbill');
insert into t_bos_billtype (fid, fnumber, fname, fbillformid) values (122, 'SO', 'Sales out', 'im_saloutbill');
insert into t_meta_entitydesign (fid, fnumber, fname) values ('im_purinbill', 'im_purinbill', 'Purchase receipt');
insert into t_meta_entitydesign (fid, fnumber, fname) values ('im_saloutbill', 'im_saloutbill', 'Sales out');
-- the opening balance (valid from December 2023 on)
insert into t_cal_balance (fid, fcostaccountid, fcalorgid, fcalpolicyid, fstorageorgunitid, fwarehouseid, fmaterialid, fbaseunitid, fcurrencyid, fownertype, fownerid, faccounttype, fperiod, fendperiod, fperiodendqty, fperiodendstandardcost, fperiodendcostdiff, fperiodendactualcost) values (151, 61, 51, 41, 51, 111, 81, 91, 11, 'bos_org', 51, 'D', 202312, 999999, 10, 100, 5, 105);
-- the purchase receipt and the sale of January (a queue-type 1 sale, as the report reads sales)
insert into t_cal_calcostrecord (fid, fbillno, fbillstatus, fcalorgid, fcostaccountid, fperiodid, fbookdate, fauditdate, fcalbilltype, fbilltypeid, fbizentityobjectid, fstorageorgunitid, flocalcurrencyid, fissplitcreate, fisinitbill) values (171, 'CR-IN', 'C', 51, 61, 31, '2024-01-05', '2024-01-05', 'IN', 121, 'im_purinbill', 51, 11, '0', '0');
insert into t_cal_calcostrecordentry (fentryid, fid, fseq, fmaterialid, fbaseunitid, fwarehouseid, fownertype, fownerid, faccounttype, fbaseqty, funitstandardcost, fstandardcost, funitactualcost, factualcost) values (172, 171, 1, 81, 91, 111, 'bos_org', 51, 'D', 5, 10, 50, 11.2, 56);
insert into t_cal_calcostrecord (fid, fbillno, fbillstatus, fcalorgid, fcostaccountid, fperiodid, fbookdate, fauditdate, fcalbilltype, fbilltypeid, fbizentityobjectid, fstorageorgunitid, flocalcurrencyid, fissplitcreate, fisinitbill) values (173, 'CR-OUT', 'C', 51, 61, 31, '2024-01-20', '2024-01-20', 'OUT', 122, 'im_saloutbill', 51, 11, '0', '0');
insert into t_cal_calcostrecordentry (fentryid, fid, fseq, fmaterialid, fbaseunitid, fwarehouseid, fownertype, fownerid, faccounttype, fqueuetype, fbaseqty, funitstandardcost, fstandardcost, funitactualcost, factualcost) values (174, 173, 1, 81, 91, 111, 'bos_org', 51, 'D', '1', 3, 10, 30, 10.67, 32);
