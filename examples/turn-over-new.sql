-- Stock turnover, new style (N3): the same data as R16 (examples/stock-turnover.sql). One costing org (51) with one cost account (61) in January 2024, old balance model.
-- Material M1 opens January at 100 and closes it at 60; it was sold for a cost of 40 plus a cost adjustment of 5.
insert into t_bd_currency (fid, fnumber, fname) values (11, 'CNY', 'Yuan');
insert into t_bd_periodtype (fid, fnumber, fname) values (21, 'PT', 'Natural months');
insert into t_bd_period (fid, fnumber, fname, fperiodyear, fperiodnumber, fbegindate, fenddate, fperiodtypeid, fisadjustperiod) values (31, '2024-01', 'January 2024', 2024, 1, '2024-01-01', '2024-01-31 23:59:59', 21, '0');
insert into t_bd_period (fid, fnumber, fname, fperiodyear, fperiodnumber, fbegindate, fenddate, fperiodtypeid, fisadjustperiod) values (32, '2024-02', 'February 2024', 2024, 2, '2024-02-01', '2024-02-29 23:59:59', 21, '0');
insert into t_cal_calpolicy (fid, fnumber, fname, fcurrencyid, fperiodtypeid) values (41, 'P', 'Costing policy', 11, 21);
insert into t_org_org (fid, fnumber, fname, forgfunctions) values (51, 'ORG', 'Eastern costing org', '05,10');
insert into t_cal_costaccount (fid, fnumber, fname, fcalorgid, fcalpolicyid, fenable, fismainaccount) values (61, 'CA', 'Main cost account', 51, 41, '1', '1');
insert into t_cal_sysctrl (fid, forgid) values (65, 51);
insert into t_cal_sysctrlentry (fentryid, fid, fseq, fcostaccountid, fstartperiodid, fcurrentperiodid, fisenabled) values (66, 65, 1, 61, 31, 31, '1');
insert into t_cal_setting (fid, fisnewbalance, fcostrecordextcols) values (71, '0', ' ');
insert into t_bd_material (fid, fnumber, fname) values (81, 'M1', 'Steel plate');
insert into t_bd_measureunits (fid, fnumber, fname) values (91, 'PCS', 'Piece');
insert into t_bd_warehousegroup (fid, fnumber, fname, flongnumber) values (101, 'G', 'Main group', 'G');
insert into t_bd_warehouse (fid, fnumber, fname, fgroupid) values (111, 'W', 'Main warehouse', 101);
insert into t_bos_billtype (fid, fnumber, fname, fbillformid) values (121, 'SO', 'Sales out', 'im_saloutbill');
-- balance rows: valid from period to endperiod (year * 100 + period)
insert into t_cal_balance (fid, fcostaccountid, fcalorgid, fcalpolicyid, fstorageorgunitid, fwarehouseid, fmaterialid, fbaseunitid, fownertype, fownerid, faccounttype, fperiod, fendperiod, fperiodendactualcost) values (151, 61, 51, 41, 51, 111, 81, 91, 'bos_org', 51, 'A', 202312, 202401, 100);
insert into t_cal_balance (fid, fcostaccountid, fcalorgid, fcalpolicyid, fstorageorgunitid, fwarehouseid, fmaterialid, fbaseunitid, fownertype, fownerid, faccounttype, fperiod, fendperiod, fperiodendactualcost) values (152, 61, 51, 41, 51, 111, 81, 91, 'bos_org', 51, 'A', 202401, 999999, 60);
-- the sale: an audited cost record and a cost adjustment of the same period
insert into t_cal_calcostrecord (fid, fbillno, fbillstatus, fcalorgid, fcostaccountid, fperiodid, fbookdate, fbilltypeid, fstorageorgunitid, flocalcurrencyid, fissplitcreate) values (171, 'CR1', 'C', 51, 61, 31, '2024-01-15', 121, 51, 11, '0');
insert into t_cal_calcostrecordentry (fentryid, fid, fseq, fmaterialid, fbaseunitid, fwarehouseid, fownertype, fownerid, faccounttype, factualcost) values (172, 171, 1, 81, 91, 111, 'bos_org', 51, 'A', 40);
insert into t_cal_costadjustbill (fid, fbillno, fbillstatus, fcalorgid, fcostaccountid, fperiodid, fbilltypeid, fcreatetype, fcurrencyid) values (181, 'AD1', 'C', 51, 61, 31, 121, 'A', 11);
insert into t_cal_costadjustbillentry (fentryid, fid, fseq, fstorageorgunitid, fmaterialid, fbaseunitid, fwarehouseid, fownertype, fownerid, faccounttype, fadjustamt) values (182, 181, 1, 51, 81, 91, 111, 'bos_org', 51, 'A', 5);
-- M1 in the material group "Metals" of the basic grouping standard (the id the report looks up)
insert into t_bd_materialgroupstandard (fid, fnumber, fname) values (730148448254487552, 'JBFLBZ', 'Basic standard');
insert into t_bd_materialgroup (fid, fnumber, fname, flongnumber, fstandardid) values (141, 'G01', 'Metals', 'G01', 730148448254487552);
insert into t_bd_materialgroupdetail (fid, fstandardid, fgroupid, fmaterialid) values (142, 730148448254487552, 141, 81);
