-- Cost account 30 (costing org 10, policy 25 in currency 1 with 2 decimals), period 2024-02, new balance model.
-- Cost type 35 is valid for the account. In February new standard costs took effect (cost info 36 and 37):
-- steel sheet 80 now costs 110 (material, sub-element 6) + 20 (processing, sub-element 7) a unit; paint 82
-- keeps 50. Standard-cost balances of storage org 12, warehouse 60: steel sheet 10 units still at the old
-- 100 + 20 (1000 and 200), paint 4 units at 50 (200). Copper wire 81 has a balance but no new cost.
insert into t_org_org (fid, fnumber, fname) values (10, 'C10', 'Eastern costing org');
insert into t_org_org (fid, fnumber, fname) values (12, 'S12', 'Main warehouse org');
insert into t_bd_currency (fid, fnumber, fname, famtprecision) values (1, 'CNY', 'Yuan', 2);
insert into t_cal_calpolicy (fid, fnumber, fname, fcurrencyid, fcalbycostelement) values (25, 'P25', 'By cost element', 1, '1');
insert into t_cal_costaccount (fid, fnumber, fname, fcalorgid, fcalpolicyid, fenable) values (30, 'CA30', 'Main cost account', 10, 25, '1');
insert into t_bd_period (fid, fnumber, fperiodyear, fperiodnumber, fbegindate, fenddate) values (41, '2024-02', 2024, 2, '2024-02-01', '2024-02-29');
insert into t_bd_material (fid, fnumber, fname) values (80, 'M80', 'Steel sheet');
insert into t_bd_material (fid, fnumber, fname) values (81, 'M81', 'Copper wire');
insert into t_bd_material (fid, fnumber, fname) values (82, 'M82', 'Paint');
insert into t_cal_setting (fid, fisnewbalance) values (1, '1');
-- Calc dimension 96 keeps material versions apart; the three materials have a price-affecting auxiliary property.
insert into t_cal_caldimension (fid, fnumber, fname, fcaldimension, fenable) values (96, 'CD96', 'Version and warehouse', 'mversion,warehouse', '1');
insert into t_bd_materialauxpty (fentryid, fid, fseq, fisaffectprice) values (801, 80, 1, '1');
insert into t_bd_materialauxpty (fentryid, fid, fseq, fisaffectprice) values (811, 81, 1, '1');
insert into t_bd_materialauxpty (fentryid, fid, fseq, fisaffectprice) values (821, 82, 1, '1');
insert into t_cad_elementdetail (fid, felementid, fsubelementid) values (1, 5, 6);
insert into t_cad_elementdetail (fid, felementid, fsubelementid) values (2, 5, 7);
insert into t_cal_costtypeorg (fid, fcostaccountid, fcalorgid, fcosttypeid, feffectdate, finvaliddate, fbizstatus) values (1, 30, 10, 35, '2024-01-01', '2099-12-31', '1');
insert into t_cad_matcostinfo (fid, fcosttypeid, fmaterialid, feffectdate, fexpdate, fstatus, fenable) values (36, 35, 80, '2024-02-15', '2099-12-31', 'C', '1');
insert into t_cad_matcostinfoentry (fentryid, fid, fseq, felementid, fsubelementid, fstandardcost) values (361, 36, 1, 5, 6, 110);
insert into t_cad_matcostinfoentry (fentryid, fid, fseq, felementid, fsubelementid, fstandardcost) values (362, 36, 2, 5, 7, 20);
insert into t_cad_matcostinfo (fid, fcosttypeid, fmaterialid, feffectdate, fexpdate, fstatus, fenable) values (37, 35, 82, '2024-02-15', '2099-12-31', 'C', '1');
insert into t_cad_matcostinfoentry (fentryid, fid, fseq, felementid, fsubelementid, fstandardcost) values (371, 37, 1, 5, 6, 50);
insert into t_cal_bal (fid, fcalorgid, fcostaccountid, fperiod, fendperiod, fstorageorgunitid, fmaterialid, fwarehouseid, faccounttype, fcostelementid, fcostsubelementid, fbaseqty_bal, fstandardcost_bal, fcaldimensionid)
  values (901, 10, 30, 202401, 999999, 12, 80, 60, 'D', 5, 6, 10, 1000, 96);
insert into t_cal_bal (fid, fcalorgid, fcostaccountid, fperiod, fendperiod, fstorageorgunitid, fmaterialid, fwarehouseid, faccounttype, fcostelementid, fcostsubelementid, fbaseqty_bal, fstandardcost_bal, fcaldimensionid)
  values (902, 10, 30, 202401, 999999, 12, 80, 60, 'D', 5, 7, 10, 200, 96);
insert into t_cal_bal (fid, fcalorgid, fcostaccountid, fperiod, fendperiod, fstorageorgunitid, fmaterialid, fwarehouseid, faccounttype, fcostelementid, fcostsubelementid, fbaseqty_bal, fstandardcost_bal, fcaldimensionid)
  values (903, 10, 30, 202401, 999999, 12, 81, 60, 'D', 5, 6, 3, 90, 96);
insert into t_cal_bal (fid, fcalorgid, fcostaccountid, fperiod, fendperiod, fstorageorgunitid, fmaterialid, fwarehouseid, faccounttype, fcostelementid, fcostsubelementid, fbaseqty_bal, fstandardcost_bal, fcaldimensionid)
  values (904, 10, 30, 202401, 999999, 12, 82, 60, 'D', 5, 6, 4, 200, 96);
