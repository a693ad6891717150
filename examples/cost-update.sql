-- S22 (standard-cost update apply bill): cost account 30 of costing org 10 (policy 35 in CNY, 2 decimals), old balance model.
insert into t_cal_setting (fid, fisnewbalance) values (1, '0');
insert into t_bd_currency (fid, fnumber, famtprecision) values (70, 'CNY', 2);
insert into t_cal_calpolicy (fid, fcurrencyid) values (35, 70);
insert into t_cal_costaccount (fid, fnumber, fcalorgid, fcalpolicyid) values (30, 'CA30', 10, 35);
insert into t_org_org (fid, fname) values (10, 'Costing org');
-- cost type 36 is linked to account 30 / org 10; cost type 39 has no link
insert into t_cal_costtypeorg (fid, fcostaccountid, fcalorgid, fcosttypeid, feffectdate, finvaliddate, fbizstatus) values (37, 30, 10, 36, '2000-01-01', '2100-01-01', '1');
insert into t_bd_invtype (fid, fisforwardamount) values (90, '1');
insert into t_bd_invtype (fid, fisforwardamount) values (91, '0');
-- material 81: 3 pcs (warehouse 501) and 2 pcs (warehouse 502) at standard 10.00 on 751/761
insert into t_cal_balance (fid, fcalorgid, fcostaccountid, fcalpolicyid, fmaterialid, fwarehouseid, finvtypeid, faccounttype, fendperiod, fperiodendqty) values (131, 10, 30, 35, 81, 501, 90, 'D', 999999, 3);
insert into t_cal_balance_detail (fid, fbalid, fcostelementid, fcostsubelementid, fperiodendstandardcost) values (1311, 131, 751, 761, 30.00);
insert into t_cal_balance (fid, fcalorgid, fcostaccountid, fcalpolicyid, fmaterialid, fwarehouseid, finvtypeid, faccounttype, fendperiod, fperiodendqty) values (133, 10, 30, 35, 81, 502, 90, 'D', 999999, 2);
insert into t_cal_balance_detail (fid, fbalid, fcostelementid, fcostsubelementid, fperiodendstandardcost) values (1331, 133, 751, 761, 20.00);
-- material 81 rows that must not be revalued: closed period, zero qty, not standard cost, non-forwarded inventory type
insert into t_cal_balance (fid, fcalorgid, fcostaccountid, fcalpolicyid, fmaterialid, fwarehouseid, finvtypeid, faccounttype, fendperiod, fperiodendqty) values (134, 10, 30, 35, 81, 503, 90, 'D', 202403, 4);
insert into t_cal_balance_detail (fid, fbalid, fcostelementid, fcostsubelementid, fperiodendstandardcost) values (1341, 134, 751, 761, 40.00);
insert into t_cal_balance (fid, fcalorgid, fcostaccountid, fcalpolicyid, fmaterialid, fwarehouseid, finvtypeid, faccounttype, fendperiod, fperiodendqty) values (135, 10, 30, 35, 81, 504, 90, 'D', 999999, 0);
insert into t_cal_balance_detail (fid, fbalid, fcostelementid, fcostsubelementid, fperiodendstandardcost) values (1351, 135, 751, 761, 0);
insert into t_cal_balance (fid, fcalorgid, fcostaccountid, fcalpolicyid, fmaterialid, fwarehouseid, finvtypeid, faccounttype, fendperiod, fperiodendqty) values (136, 10, 30, 35, 81, 505, 90, 'A', 999999, 6);
insert into t_cal_balance_detail (fid, fbalid, fcostelementid, fcostsubelementid, fperiodendstandardcost) values (1361, 136, 751, 761, 60.00);
insert into t_cal_balance (fid, fcalorgid, fcostaccountid, fcalpolicyid, fmaterialid, fwarehouseid, finvtypeid, faccounttype, fendperiod, fperiodendqty) values (137, 10, 30, 35, 81, 506, 91, 'D', 999999, 7);
insert into t_cal_balance_detail (fid, fbalid, fcostelementid, fcostsubelementid, fperiodendstandardcost) values (1371, 137, 751, 761, 70.00);
-- material 82: 5 pcs at 4.00 (price unchanged); material 83: 4 pcs at 2.50 -> 2.499 (rounds to the same 10.00)
insert into t_cal_balance (fid, fcalorgid, fcostaccountid, fcalpolicyid, fmaterialid, fwarehouseid, finvtypeid, faccounttype, fendperiod, fperiodendqty) values (132, 10, 30, 35, 82, 501, 90, 'D', 999999, 5);
insert into t_cal_balance_detail (fid, fbalid, fcostelementid, fcostsubelementid, fperiodendstandardcost) values (1321, 132, 751, 761, 20.00);
insert into t_cal_balance (fid, fcalorgid, fcostaccountid, fcalpolicyid, fmaterialid, fwarehouseid, finvtypeid, faccounttype, fendperiod, fperiodendqty) values (138, 10, 30, 35, 83, 501, 90, 'D', 999999, 4);
insert into t_cal_balance_detail (fid, fbalid, fcostelementid, fcostsubelementid, fperiodendstandardcost) values (1381, 138, 751, 761, 10.00);
insert into t_bd_material (fid, fnumber, fname) values (81, 'M81', 'Steel');
insert into t_bd_material (fid, fnumber, fname) values (82, 'M82', 'Copper');
insert into t_bd_material (fid, fnumber, fname) values (83, 'M83', 'Bolt');
insert into t_bd_warehouse (fid, fnumber, fname) values (501, 'WH501', 'Warehouse 501');
insert into t_bd_warehouse (fid, fnumber, fname) values (502, 'WH502', 'Warehouse 502');
