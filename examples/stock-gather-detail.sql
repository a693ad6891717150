-- One costing org (51) with one cost account (61) in January 2024, old balance model.
-- M1 came in 10 for 100 and went out 4 for 40 (cost records), plus an audited difference adjustment of +5 on
-- the in side; the balance table holds in 10 / 100 and out 4 / 40, so M1 differs by 5 in amount.
-- M2 is in the balance table only (in 3 for 30): its cost records are missing, so it differs by -3 / -30.
insert into t_bd_currency (fid, fnumber, fname) values (11, 'CNY', 'Yuan');
insert into t_bd_periodtype (fid, fnumber, fname) values (21, 'PT', 'Natural months');
insert into t_bd_period (fid, fnumber, fname, fperiodyear, fperiodnumber, fbegindate, fenddate, fperiodtypeid, fisadjustperiod) values (31, '2024-01', 'January 2024', 2024, 1, '2024-01-01', '2024-01-31 23:59:59', 21, '0');
insert into t_cal_calpolicy (fid, fnumber, fname, fcurrencyid, fperiodtypeid) values (41, 'P', 'Costing policy', 11, 21);
insert into t_org_org (fid, fnumber, fname, forgfunctions) values (51, 'ORG', 'Eastern costing org', '05,10');
insert into t_cal_costaccount (fid, fnumber, fname, fcalorgid, fcalpolicyid, fenable, fismainaccount) values (61, 'CA', 'Main cost account', 51, 41, '1', '1');
insert into t_cal_sysctrl (fid, forgid) values (65, 51);
insert into t_cal_sysctrlentry (fentryid, fid, fseq, fcostaccountid, fstartperiodid, fcurrentperiodid, fisenabled) values (66, 65, 1, 61, 31, 31, '1');
insert into t_cal_setting (fid, fisnewbalance, fcostrecordextcols) values (71, '0', ' ');
insert into t_bd_material (fid, fnumber, fname) values (81, 'M1', 'Steel plate');
insert into t_bd_material (fid, fnumber, fname) values (82, 'M2', 'Copper wire');
insert into t_bd_measureunits (fid, fnumber, fname) values (91, 'PCS', 'Piece');
insert into t_bd_warehouse (fid, fnumber, fname) values (111, 'W', 'Main warehouse');
-- cost records of January: one in, one out
insert into t_cal_calcostrecord (fid, fbillno, fbillstatus, fcalorgid, fcostaccountid, fperiodid, fbookdate, fcalbilltype, fstorageorgunitid, flocalcurrencyid, fissplitcreate, fisinitbill) values (171, 'CR1', 'C', 51, 61, 31, '2024-01-05', 'IN', 51, 11, '0', '0');
insert into t_cal_calcostrecordentry (fentryid, fid, fseq, fmaterialid, fbaseunitid, fwarehouseid, fownertype, fownerid, faccounttype, fbaseqty, factualcost) values (172, 171, 1, 81, 91, 111, 'bos_org', 51, 'A', 10, 100);
insert into t_cal_calcostrecord (fid, fbillno, fbillstatus, fcalorgid, fcostaccountid, fperiodid, fbookdate, fcalbilltype, fstorageorgunitid, flocalcurrencyid, fissplitcreate, fisinitbill) values (173, 'CR2', 'C', 51, 61, 31, '2024-01-20', 'OUT', 51, 11, '0', '0');
insert into t_cal_calcostrecordentry (fentryid, fid, fseq, fmaterialid, fbaseunitid, fwarehouseid, fownertype, fownerid, faccounttype, fbaseqty, factualcost) values (174, 173, 1, 81, 91, 111, 'bos_org', 51, 'A', 4, 40);
-- an audited cost adjustment (difference type B, in side) that updated the cost
insert into t_cal_costadjustbill (fid, fbillno, fbillstatus, fcalorgid, fcostaccountid, fperiodid, fbiztype, fdifftype, fisupdatecost, fcreatetype, fcurrencyid) values (181, 'AD1', 'C', 51, 61, 31, 'A', 'B', '1', 'A', 11);
insert into t_cal_costadjustbillentry (fentryid, fid, fseq, fstorageorgunitid, fmaterialid, fbaseunitid, fwarehouseid, fownertype, fownerid, faccounttype, fadjustamt) values (182, 181, 1, 51, 81, 91, 111, 'bos_org', 51, 'A', 5);
-- balance rows of January (period = year * 100 + period)
insert into t_cal_balance (fid, fcostaccountid, fcalorgid, fcalpolicyid, fstorageorgunitid, fwarehouseid, fmaterialid, fbaseunitid, fownertype, fownerid, faccounttype, fperiod, fendperiod, fperiodinqty, fperiodinactualcost, fperiodissueqty, fperiodissueactualcost, fperiodendqty, fperiodendactualcost) values (151, 61, 51, 41, 51, 111, 81, 91, 'bos_org', 51, 'A', 202401, 999999, 10, 100, 4, 40, 6, 60);
insert into t_cal_balance (fid, fcostaccountid, fcalorgid, fcalpolicyid, fstorageorgunitid, fwarehouseid, fmaterialid, fbaseunitid, fownertype, fownerid, faccounttype, fperiod, fendperiod, fperiodinqty, fperiodinactualcost, fperiodissueqty, fperiodissueactualcost, fperiodendqty, fperiodendactualcost) values (152, 61, 51, 41, 51, 111, 82, 91, 'bos_org', 51, 'A', 202401, 999999, 3, 30, 0, 0, 3, 30);
