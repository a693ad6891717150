-- One costing org (51) with one cost account (61) in January 2024, old balance model.
-- Material M1 opens January with 10 pieces worth 100, receives 5 for 60 and issues 3 for 30: it closes at 12 / 130.
-- Material M2 only carries its opening 4 pieces worth 20 through the month.
insert into t_bd_currency (fid, fnumber, fname) values (11, 'CNY', 'Yuan');
insert into t_bd_periodtype (fid, fnumber, fname) values (21, 'PT', 'Natural months');
insert into t_bd_period (fid, fnumber, fname, fperiodyear, fperiodnumber, fbegindate, fenddate, fperiodtypeid, fisadjustperiod) values (31, '2024-01', 'January 2024', 2024, 1, '2024-01-01', '2024-01-31 23:59:59', 21, '0');
insert into t_bd_period (fid, fnumber, fname, fperiodyear, fperiodnumber, fbegindate, fenddate, fperiodtypeid, fisadjustperiod) values (32, '2024-02', 'February 2024', 2024, 2, '2024-02-01', '2024-02-29 23:59:59', 21, '0');
insert into t_cal_calpolicy (fid, fnumber, fname, fcurrencyid, fperiodtypeid, fcalbycostelement) values (41, 'P', 'Costing policy', 11, 21, '0');
insert into t_org_org (fid, fnumber, fname, forgfunctions) values (51, 'ORG', 'Eastern costing org', '05,10');
insert into t_cal_costaccount (fid, fnumber, fname, fcalorgid, fcalpolicyid, fenable, fismainaccount) values (61, 'CA', 'Main cost account', 51, 41, '1', '1');
insert into t_cal_sysctrl (fid, forgid) values (65, 51);
insert into t_cal_sysctrlentry (fentryid, fid, fseq, fcostaccountid, fstartperiodid, fcurrentperiodid, fisenabled) values (66, 65, 1, 61, 31, 31, '1');
insert into t_cal_setting (fid, fisnewbalance, fcostrecordextcols) values (71, '0', ' ');
insert into t_bd_measureunits (fid, fnumber, fname, fprecision) values (91, 'PCS', 'Piece', 2);
insert into t_bd_material (fid, fnumber, fname, fbaseunitid) values (81, 'M1', 'Steel plate', 91);
insert into t_bd_material (fid, fnumber, fname, fbaseunitid) values (82, 'M2', 'Copper bar', 91);
insert into t_bd_warehousegroup (fid, fnumber, fname, flongnumber) values (101, 'G', 'Main group', 'G');
insert into t_bd_warehouse (fid, fnumber, fname, fgroupid) values (111, 'W', 'Main warehouse', 101);
insert into t_bos_billtype (fid, fnumber, fname, fbillformid) values (121, 'PI', 'Purchase in', 'im_purinbill');
insert into t_bos_billtype (fid, fnumber, fname, fbillformid) values (122, 'SO', 'Sales out', 'im_saloutbill');
-- balance rows: valid from period to endperiod (year * 100 + period)
insert into t_cal_balance (fid, fcostaccountid, fcalorgid, fcalpolicyid, fstorageorgunitid, fwarehouseid, fmaterialid, fbaseunitid, fownertype, fownerid, faccounttype, fperiod, fendperiod, fperiodendqty, fperiodendactualcost, fyearinqty, fyearinactualcost, fyearissueqty, fyearissueactualcost) values (151, 61, 51, 41, 51, 111, 81, 91, 'bos_org', 51, 'A', 202312, 202401, 10, 100, 0, 0, 0, 0);
insert into t_cal_balance (fid, fcostaccountid, fcalorgid, fcalpolicyid, fstorageorgunitid, fwarehouseid, fmaterialid, fbaseunitid, fownertype, fownerid, faccounttype, fperiod, fendperiod, fperiodinqty, fperiodinactualcost, fperiodissueqty, fperiodissueactualcost, fperiodendqty, fperiodendactualcost, fyearinqty, fyearinactualcost, fyearissueqty, fyearissueactualcost) values (152, 61, 51, 41, 51, 111, 81, 91, 'bos_org', 51, 'A', 202401, 999999, 5, 60, 3, 30, 12, 130, 5, 60, 3, 30);
insert into t_cal_balance (fid, fcostaccountid, fcalorgid, fcalpolicyid, fstorageorgunitid, fwarehouseid, fmaterialid, fbaseunitid, fownertype, fownerid, faccounttype, fperiod, fendperiod, fperiodendqty, fperiodendactualcost, fyearinqty, fyearinactualcost, fyearissueqty, fyearissueactualcost) values (153, 61, 51, 41, 51, 111, 82, 91, 'bos_org', 51, 'A', 202312, 999999, 4, 20, 0, 0, 0, 0);
-- January: an audited receipt and an audited issue of M1
insert into t_cal_calcostrecord (fid, fbillno, fbillstatus, fcalorgid, fcostaccountid, fperiodid, fbookdate, fbizdate, fauditdate, fbilltypeid, fcalbilltype, fstorageorgunitid, flocalcurrencyid, fissplitcreate, fisinitbill, fisvoucher) values (171, 'CR1', 'C', 51, 61, 31, '2024-01-10', '2024-01-10', '2024-01-10', 121, 'IN', 51, 11, '0', '0', '0');
insert into t_cal_calcostrecordentry (fentryid, fid, fseq, fmaterialid, fbaseunitid, fwarehouseid, fownertype, fownerid, faccounttype, fbaseqty, funitactualcost, factualcost) values (172, 171, 1, 81, 91, 111, 'bos_org', 51, 'A', 5, 12, 60);
insert into t_cal_calcostrecord (fid, fbillno, fbillstatus, fcalorgid, fcostaccountid, fperiodid, fbookdate, fbizdate, fauditdate, fbilltypeid, fcalbilltype, fstorageorgunitid, flocalcurrencyid, fissplitcreate, fisinitbill, fisvoucher) values (173, 'CR2', 'C', 51, 61, 31, '2024-01-20', '2024-01-20', '2024-01-20', 122, 'OUT', 51, 11, '0', '0', '0');
insert into t_cal_calcostrecordentry (fentryid, fid, fseq, fmaterialid, fbaseunitid, fwarehouseid, fownertype, fownerid, faccounttype, fbaseqty, funitactualcost, factualcost) values (174, 173, 1, 81, 91, 111, 'bos_org', 51, 'A', 3, 10, 30);
insert into t_bas_formprinttpl (fid, fformid, fprinttplid, fisdefault) values (191, 'cal_stockdetailrpt', 'cal_stockdetailrpt_tpl', '1');
