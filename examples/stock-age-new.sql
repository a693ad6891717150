-- The new-style stock age report (N2) on the data of R6 (examples/stock-age.sql) and more: one costing org (51), one
-- cost account (61) from January 2024, old balance model, one calc range (131).
-- M1: 10 pieces worth 100 carried into January, 4 in on 25 January for 48, 6 out on 28 January for 66, a cost
-- adjustment of +8 on 26 January: 8 left worth 90.
-- M2: 5 carried in worth 60 in warehouse W1, 3 in on 5 January for 30 into warehouse W2: 8 worth 90.
-- M3: 2 carried in worth 20, entered by an init bill with stock-in date 10 January.
insert into t_bd_currency (fid, fnumber, fname, famtprecision) values (11, 'CNY', 'Yuan', 2);
insert into t_bd_periodtype (fid, fnumber, fname) values (21, 'PT', 'Natural months');
insert into t_bd_period (fid, fnumber, fname, fperiodyear, fperiodnumber, fbegindate, fenddate, fperiodtypeid, fisadjustperiod) values (31, '2024-01', 'January 2024', 2024, 1, '2024-01-01', '2024-01-31 23:59:59', 21, '0');
insert into t_bd_period (fid, fnumber, fname, fperiodyear, fperiodnumber, fbegindate, fenddate, fperiodtypeid, fisadjustperiod) values (32, '2024-02', 'February 2024', 2024, 2, '2024-02-01', '2024-02-29 23:59:59', 21, '0');
insert into t_cal_calpolicy (fid, fnumber, fname, fcurrencyid, fperiodtypeid) values (41, 'P', 'Costing policy', 11, 21);
insert into t_org_org (fid, fnumber, fname, forgfunctions) values (51, 'ORG', 'Eastern costing org', '05,10');
insert into t_cal_accountingsys (fid, fnumber, fname) values (55, 'AS', 'Accounting system');
insert into t_cal_accountingsysentry (fentryid, fid, fseq, fcalorgid, fownerid) values (56, 55, 1, 51, 51);
insert into t_cal_dividebasis (fid, fnumber, fname, fdividebasis, fenable) values (57, 'DB', 'By storage org', 'storageorgunit', '1');
insert into t_cal_costaccount (fid, fnumber, fname, fcalorgid, fcalpolicyid, fcalsystemid, fdividebasisid, fenable, fismainaccount) values (61, 'CA', 'Main cost account', 51, 41, 55, 57, '1', '1');
insert into t_cal_sysctrl (fid, forgid) values (65, 51);
insert into t_cal_sysctrlentry (fentryid, fid, fseq, fcostaccountid, fstartperiodid, fcurrentperiodid, fisenabled) values (66, 65, 1, 61, 31, 31, '1');
insert into t_cal_setting (fid, fisnewbalance, fcostrecordextcols) values (71, '0', ' ');
insert into t_bd_material (fid, fnumber, fname) values (81, 'M1', 'Steel plate');
insert into t_bd_material (fid, fnumber, fname) values (82, 'M2', 'Copper wire');
insert into t_bd_material (fid, fnumber, fname) values (83, 'M3', 'Brass rod');
insert into t_bd_measureunits (fid, fnumber, fname) values (91, 'PCS', 'Piece');
insert into t_bd_warehousegroup (fid, fnumber, fname, flongnumber) values (101, 'G', 'Main group', 'G');
insert into t_bd_warehouse (fid, fnumber, fname, fgroupid) values (111, 'W1', 'North store', 101);
insert into t_bd_warehouse (fid, fnumber, fname, fgroupid) values (112, 'W2', 'South store', 101);
insert into t_bd_invtype (fid, fnumber, fname, fisforwardamount) values (141, 'NORMAL', 'Normal stock', '1');
insert into t_cal_calrange (fid, fnumber, fname, fcostaccountid, faccounttype, fenable, fstatus) values (131, 'R1', 'Eastern range', 61, 'A', '1', 'C');
insert into t_cal_calrangeentry (fentryid, fid, fseq, fstorageorgunitid) values (132, 131, 1, 51);
-- balances carried into January (valid from period 202312 up to 202401)
insert into t_cal_balance (fid, fcostaccountid, fcalorgid, fcalpolicyid, fstorageorgunitid, fwarehouseid, fmaterialid, fbaseunitid, fownertype, fownerid, faccounttype, fcalrangeid, finvtypeid, fperiod, fendperiod, fperiodendqty, fperiodendactualcost, fcurrencyid) values (151, 61, 51, 41, 51, 111, 81, 91, 'bos_org', 51, 'A', 131, 141, 202312, 202401, 10, 100, 11);
insert into t_cal_balance (fid, fcostaccountid, fcalorgid, fcalpolicyid, fstorageorgunitid, fwarehouseid, fmaterialid, fbaseunitid, fownertype, fownerid, faccounttype, fcalrangeid, finvtypeid, fperiod, fendperiod, fperiodendqty, fperiodendactualcost, fcurrencyid) values (152, 61, 51, 41, 51, 111, 82, 91, 'bos_org', 51, 'A', 131, 141, 202312, 202401, 5, 60, 11);
insert into t_cal_balance (fid, fcostaccountid, fcalorgid, fcalpolicyid, fstorageorgunitid, fwarehouseid, fmaterialid, fbaseunitid, fownertype, fownerid, faccounttype, fcalrangeid, finvtypeid, fperiod, fendperiod, fperiodendqty, fperiodendactualcost, fcurrencyid) values (153, 61, 51, 41, 51, 111, 83, 91, 'bos_org', 51, 'A', 131, 141, 202312, 202401, 2, 20, 11);
-- audited cost records
insert into t_cal_calcostrecord (fid, fbillno, fbillstatus, fcalorgid, fcostaccountid, fperiodid, fbookdate, fbilltypeid, fcalbilltype, fstorageorgunitid, flocalcurrencyid, fissplitcreate, fisinitbill) values (171, 'IN1', 'C', 51, 61, 31, '2024-01-05', 121, 'IN', 51, 11, '0', '0');
insert into t_cal_calcostrecordentry (fentryid, fid, fseq, fmaterialid, fbaseunitid, fwarehouseid, fownertype, fownerid, faccounttype, fcalrangeid, finvtypeid, fbaseqty, factualcost) values (172, 171, 1, 82, 91, 112, 'bos_org', 51, 'A', 131, 141, 3, 30);
insert into t_cal_calcostrecord (fid, fbillno, fbillstatus, fcalorgid, fcostaccountid, fperiodid, fbookdate, fbilltypeid, fcalbilltype, fstorageorgunitid, flocalcurrencyid, fissplitcreate, fisinitbill) values (173, 'IN2', 'C', 51, 61, 31, '2024-01-25', 121, 'IN', 51, 11, '0', '0');
insert into t_cal_calcostrecordentry (fentryid, fid, fseq, fmaterialid, fbaseunitid, fwarehouseid, fownertype, fownerid, faccounttype, fcalrangeid, finvtypeid, fbaseqty, factualcost) values (174, 173, 1, 81, 91, 111, 'bos_org', 51, 'A', 131, 141, 4, 48);
insert into t_cal_calcostrecord (fid, fbillno, fbillstatus, fcalorgid, fcostaccountid, fperiodid, fbookdate, fbilltypeid, fcalbilltype, fstorageorgunitid, flocalcurrencyid, fissplitcreate, fisinitbill) values (175, 'OUT1', 'C', 51, 61, 31, '2024-01-28', 121, 'OUT', 51, 11, '0', '0');
insert into t_cal_calcostrecordentry (fentryid, fid, fseq, fmaterialid, fbaseunitid, fwarehouseid, fownertype, fownerid, faccounttype, fcalrangeid, finvtypeid, fbaseqty, factualcost) values (176, 175, 1, 81, 91, 111, 'bos_org', 51, 'A', 131, 141, 6, 66);
-- audited cost adjustment (price difference, updates the cost) of +8 for M1
insert into t_cal_costadjustbill (fid, fbillno, fbillstatus, fcalorgid, fcostaccountid, fperiodid, fbookdate, fbiztype, fcreatetype, fdifftype, fisupdatecost, fcurrencyid) values (181, 'ADJ1', 'C', 51, 61, 31, '2024-01-26', 'A', 'A', 'B', '1', 11);
insert into t_cal_costadjustbillentry (fentryid, fid, fseq, fstorageorgunitid, fmaterialid, fbaseunitid, fwarehouseid, fownertype, fownerid, faccounttype, fcalrangeid, finvtypeid, fadjustamt) values (182, 181, 1, 51, 81, 91, 111, 'bos_org', 51, 'A', 131, 141, 8);
-- audited init bill of M3, stocked in on 10 January
insert into t_cal_initbill (fid, fbillno, fbillstatus, fcalorgid, fcostaccountid, fperiodid, fbookdate, flocalcurrencyid) values (191, 'INIT1', 'C', 51, 61, 31, '2024-01-01', 11);
insert into t_cal_initbillentry (fentryid, fid, fseq, fstorageorgunitid, fmaterialid, fbaseunitid, fwarehouseid, fownertype, fownerid, faccounttype, fcalrangeid, finvtypeid, fstockindate, fbaseqty, famount) values (192, 191, 1, 51, 83, 91, 111, 'bos_org', 51, 'A', 131, 141, '2024-01-10', 2, 20);
