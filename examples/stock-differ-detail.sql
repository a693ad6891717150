-- One costing org (51) with one cost account (61) in January 2024, old balance model; material M1 is costed at
-- standard cost (account type D) in a forward-amount inventory type.
-- M1 opens January with 10 pieces at a standard cost of 100 and a difference of 5 (balance row of period 0),
-- receives 5 for a standard cost of 50, gets a receipt difference of 4 and issues 3 for a standard cost of 30.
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
insert into t_bd_warehouse (fid, fnumber, fname, fgroupid) values (111, 'W', 'Main warehouse', 101);
insert into t_bd_invtype (fid, fnumber, fname, fisforwardamount) values (131, 'NORMAL', 'Normal stock', '1');
insert into t_bd_material (fid, fnumber, fname, fbaseunitid) values (81, 'M1', 'Steel plate', 91);
insert into t_bos_billtype (fid, fnumber, fname, fbillformid) values (121, 'PI', 'Purchase in', 'im_purinbill');
insert into t_bos_billtype (fid, fnumber, fname, fbillformid) values (122, 'SO', 'Sales out', 'im_saloutbill');
-- the opening of January (period 0, year and month) and the January balance (valid from period to endperiod)
insert into t_cal_balance (fid, fcostaccountid, fcalorgid, fcalpolicyid, fstorageorgunitid, fwarehouseid, fmaterialid, fbaseunitid, finvtypeid, fownertype, fownerid, faccounttype, fperiod, fendperiod, fyear, fmonth, fperiodbeginqty, fbeginstandardcost, fperiodbegincostdiff, fperiodbeginactualcost, fyearinqty, fyearinstandradcost, fyearincostdiff, fyearinactualcost, fyearissueqty, fyearissuestandradcost, fyearissuecostdiff, fyearissueactualcost) values (151, 61, 51, 41, 51, 111, 81, 91, 131, 'bos_org', 51, 'D', 0, 0, 2024, 1, 10, 100, 5, 105, 0, 0, 0, 0, 0, 0, 0, 0);
insert into t_cal_balance (fid, fcostaccountid, fcalorgid, fcalpolicyid, fstorageorgunitid, fwarehouseid, fmaterialid, fbaseunitid, finvtypeid, fownertype, fownerid, faccounttype, fperiod, fendperiod, fyear, fmonth, fperiodbeginqty, fbeginstandardcost, fperiodbegincostdiff, fperiodbeginactualcost, fperiodinqty, fperiodinstandardcost, fperiodincostdiff, fperiodissueqty, fperiodissuestandardcost, fperiodissuecostdiff, fperiodendqty, fperiodendstandardcost, fperiodendcostdiff) values (152, 61, 51, 41, 51, 111, 81, 91, 131, 'bos_org', 51, 'D', 202401, 999999, 2024, 1, 10, 100, 5, 105, 5, 50, 4, 3, 30, 0, 12, 120, 9);
-- January: a receipt and an issue at standard cost, and a standard-cost difference on the receipt
insert into t_cal_calcostrecord (fid, fbillno, fbillstatus, fcalorgid, fcostaccountid, fperiodid, fbookdate, fbizdate, fauditdate, fbilltypeid, fcalbilltype, fstorageorgunitid, flocalcurrencyid, fissplitcreate, fisinitbill, fisvoucher) values (171, 'CR1', 'C', 51, 61, 31, '2024-01-10', '2024-01-10', '2024-01-10', 121, 'IN', 51, 11, '0', '0', '0');
insert into t_cal_calcostrecordentry (fentryid, fid, fseq, fmaterialid, fbaseunitid, fwarehouseid, finvtypeid, fownertype, fownerid, faccounttype, fbaseqty, funitstandardcost, fstandardcost) values (172, 171, 1, 81, 91, 111, 131, 'bos_org', 51, 'D', 5, 10, 50);
insert into t_cal_calcostrecord (fid, fbillno, fbillstatus, fcalorgid, fcostaccountid, fperiodid, fbookdate, fbizdate, fauditdate, fbilltypeid, fcalbilltype, fstorageorgunitid, flocalcurrencyid, fissplitcreate, fisinitbill, fisvoucher) values (173, 'CR2', 'C', 51, 61, 31, '2024-01-20', '2024-01-20', '2024-01-20', 122, 'OUT', 51, 11, '0', '0', '0');
insert into t_cal_calcostrecordentry (fentryid, fid, fseq, fmaterialid, fbaseunitid, fwarehouseid, finvtypeid, fownertype, fownerid, faccounttype, fbaseqty, funitstandardcost, fstandardcost) values (174, 173, 1, 81, 91, 111, 131, 'bos_org', 51, 'D', 3, 10, 30);
insert into t_cal_stdcostdiff (fid, fbillno, fbillstatus, fcalorgid, fcostaccountid, fperiodid, fbookdate, fbizdate, fauditdate, fbiztype, fcreatetype, fisupdatecost, fisvoucher) values (181, 'SD1', 'C', 51, 61, 31, '2024-01-12', '2024-01-12', '2024-01-12', 'A', 'A', '1', '0');
insert into t_cal_stdcostdiffentry (fentryid, fid, fseq, fstorageorgunitid, fmaterialid, fbaseunitid, fwarehouseid, finvtypeid, fownertype, fownerid, faccounttype, fadjustamt, fdiff_m) values (182, 181, 1, 51, 81, 91, 111, 131, 'bos_org', 51, 'D', 4, 0);
