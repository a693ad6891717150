-- (new-style report N1) One costing org (51) with one cost account (61), January and February 2024, old balance model.
-- M1 opens January with 10 pieces worth 100, takes in 5 for 60 in January and sends out 6 for 66 in February.
-- M2 comes in 2 for 30 in February.
insert into t_bd_currency (fid, fnumber, fname) values (11, 'CNY', 'Yuan');
insert into t_bd_periodtype (fid, fnumber, fname) values (21, 'PT', 'Natural months');
insert into t_bd_period (fid, fnumber, fname, fperiodyear, fperiodnumber, fbegindate, fenddate, fperiodtypeid, fisadjustperiod) values (31, '2024-01', 'January 2024', 2024, 1, '2024-01-01', '2024-01-31 23:59:59', 21, '0');
insert into t_bd_period (fid, fnumber, fname, fperiodyear, fperiodnumber, fbegindate, fenddate, fperiodtypeid, fisadjustperiod) values (32, '2024-02', 'February 2024', 2024, 2, '2024-02-01', '2024-02-29 23:59:59', 21, '0');
insert into t_cal_calpolicy (fid, fnumber, fname, fcurrencyid, fperiodtypeid) values (41, 'P', 'Costing policy', 11, 21);
insert into t_org_org (fid, fnumber, fname, forgfunctions) values (51, 'ORG', 'Eastern costing org', '05,10');
insert into t_cal_costaccount (fid, fnumber, fname, fcalorgid, fcalpolicyid, fenable, fismainaccount) values (61, 'CA', 'Main cost account', 51, 41, '1', '1');
insert into t_cal_sysctrl (fid, forgid) values (65, 51);
insert into t_cal_sysctrlentry (fentryid, fid, fseq, fcostaccountid, fstartperiodid, fcurrentperiodid, fisenabled) values (66, 65, 1, 61, 31, 32, '1');
insert into t_cal_setting (fid, fisnewbalance, fcostrecordextcols) values (71, '0', ' ');
insert into t_bd_material (fid, fnumber, fname) values (81, 'M1', 'Steel plate');
insert into t_bd_material (fid, fnumber, fname) values (82, 'M2', 'Copper wire');
insert into t_bd_measureunits (fid, fnumber, fname, fprecision) values (91, 'PCS', 'Piece', 0);
insert into t_bd_warehouse (fid, fnumber, fname) values (111, 'W', 'Main warehouse');
-- balance rows, each valid from period to endperiod (year * 100 + period) exclusive
insert into t_cal_balance (fid, fcostaccountid, fcalorgid, fcalpolicyid, fstorageorgunitid, fwarehouseid, fmaterialid, fbaseunitid, fownertype, fownerid, faccounttype, fperiod, fendperiod, fperiodendqty, fperiodendactualcost) values (151, 61, 51, 41, 51, 111, 81, 91, 'bos_org', 51, 'A', 202312, 202401, 10, 100);
insert into t_cal_balance (fid, fcostaccountid, fcalorgid, fcalpolicyid, fstorageorgunitid, fwarehouseid, fmaterialid, fbaseunitid, fownertype, fownerid, faccounttype, fperiod, fendperiod, fperiodinqty, fperiodinactualcost, fperiodissueqty, fperiodissueactualcost, fperiodendqty, fperiodendactualcost) values (152, 61, 51, 41, 51, 111, 81, 91, 'bos_org', 51, 'A', 202401, 202402, 5, 60, 0, 0, 15, 160);
insert into t_cal_balance (fid, fcostaccountid, fcalorgid, fcalpolicyid, fstorageorgunitid, fwarehouseid, fmaterialid, fbaseunitid, fownertype, fownerid, faccounttype, fperiod, fendperiod, fperiodinqty, fperiodinactualcost, fperiodissueqty, fperiodissueactualcost, fperiodendqty, fperiodendactualcost) values (153, 61, 51, 41, 51, 111, 81, 91, 'bos_org', 51, 'A', 202402, 999999, 0, 0, 6, 66, 9, 94);
insert into t_cal_balance (fid, fcostaccountid, fcalorgid, fcalpolicyid, fstorageorgunitid, fwarehouseid, fmaterialid, fbaseunitid, fownertype, fownerid, faccounttype, fperiod, fendperiod, fperiodinqty, fperiodinactualcost, fperiodissueqty, fperiodissueactualcost, fperiodendqty, fperiodendactualcost) values (154, 61, 51, 41, 51, 111, 82, 91, 'bos_org', 51, 'A', 202402, 999999, 2, 30, 0, 0, 2, 30);
-- the January receipt behind the balance, which the stock detail report (the drill-through) lists
-- M2's February receipt was a transfer within the organisation (its cost record), which the "not in summary" range can take out
insert into t_cal_calcostrecord (fid, fbillno, fbillstatus, fcalorgid, fcostaccountid, fperiodid, fbookdate, fauditdate, fcalbilltype, fstorageorgunitid, flocalcurrencyid, fissplitcreate, fisinitbill, fbizentityobjectid, ftranstype) values (173, 'CR2', 'C', 51, 61, 32, '2024-02-12', '2024-02-12', 'IN', 51, 11, '0', '0', 'im_transinbill', 'A');
insert into t_cal_calcostrecordentry (fentryid, fid, fseq, fmaterialid, fbaseunitid, fwarehouseid, fownertype, fownerid, faccounttype, fbaseqty, factualcost) values (174, 173, 1, 82, 91, 111, 'bos_org', 51, 'A', 2, 30);
