-- One costing org (51) with cost account 61, queried for February and March 2024.
-- Material M1: 100 provided in December 2023, 30 of it reversed in January, 20 more provided in February and
-- 10 reversed in March. Material M2: 50 provided in March. A saved (not audited) bill of 999 must not count.
insert into t_bd_currency (fid, fnumber, fname) values (11, 'CNY', 'Yuan');
insert into t_bd_periodtype (fid, fnumber, fname) values (21, 'PT', 'Natural months');
insert into t_bd_period (fid, fnumber, fname, fperiodyear, fperiodnumber, fbegindate, fenddate, fperiodtypeid, fisadjustperiod) values (30, '2023-12', 'December 2023', 2023, 12, '2023-12-01', '2023-12-31 23:59:59', 21, '0');
insert into t_bd_period (fid, fnumber, fname, fperiodyear, fperiodnumber, fbegindate, fenddate, fperiodtypeid, fisadjustperiod) values (31, '2024-01', 'January 2024', 2024, 1, '2024-01-01', '2024-01-31 23:59:59', 21, '0');
insert into t_bd_period (fid, fnumber, fname, fperiodyear, fperiodnumber, fbegindate, fenddate, fperiodtypeid, fisadjustperiod) values (32, '2024-02', 'February 2024', 2024, 2, '2024-02-01', '2024-02-29 23:59:59', 21, '0');
insert into t_bd_period (fid, fnumber, fname, fperiodyear, fperiodnumber, fbegindate, fenddate, fperiodtypeid, fisadjustperiod) values (33, '2024-03', 'March 2024', 2024, 3, '2024-03-01', '2024-03-31 23:59:59', 21, '0');
insert into t_cal_calpolicy (fid, fnumber, fname, fcurrencyid, fperiodtypeid) values (41, 'P', 'Costing policy', 11, 21);
insert into t_org_org (fid, fnumber, fname, forgfunctions) values (51, 'ORG', 'Eastern costing org', '05,10');
insert into t_cal_accountingsys (fid, fnumber, fname) values (55, 'AS', 'Accounting system');
insert into t_cal_accountingsysentry (fentryid, fid, fseq, fcalorgid, fownerid) values (56, 55, 1, 51, 51);
insert into t_cal_costaccount (fid, fnumber, fname, fcalorgid, fcalsystemid, fcalpolicyid, fenable, fismainaccount) values (61, 'CA', 'Main cost account', 51, 55, 41, '1', '1');
insert into t_cal_sysctrl (fid, forgid) values (65, 51);
insert into t_cal_sysctrlentry (fentryid, fid, fseq, fcostaccountid, fstartperiodid, fcurrentperiodid, fisenabled) values (66, 65, 1, 61, 30, 32, '1');
insert into t_bd_material (fid, fnumber, fname) values (81, 'M1', 'Steel plate');
insert into t_bd_material (fid, fnumber, fname) values (82, 'M2', 'Copper wire');
insert into t_bd_measureunits (fid, fnumber, fname) values (91, 'PCS', 'Piece');
insert into t_bd_warehouse (fid, fnumber, fname) values (111, 'W', 'Main warehouse');
insert into t_bd_materialcategory (fid, fnumber, fname) values (131, 'RAW', 'Raw material');
insert into t_bd_materialcategorydetail (fid, forgid, fmaterialid, fcategoryid) values (132, 51, 81, 131);
insert into t_bd_materialcategorydetail (fid, forgid, fmaterialid, fcategoryid) values (133, 51, 82, 131);
-- provisions (period = year * 100 + period number)
insert into t_cal_price_provbill (fid, fbillstatus, fcalorgid, fcostaccountid, fperiod, fisinitbill) values (201, 'C', 51, 61, 202312, '0');
insert into t_cal_price_provbillentry (fentryid, fid, fseq, fownertype, fownerid, fstorageorgunitid, fwarehouseid, flot, fassistid, fmaterialid, fbaseunitid, finvagefrom, finvageto, fexpirydatefrom, fexpirydateto, freplenishamount, frequireamount) values (202, 201, 1, 'bos_org', 51, 51, 111, 'B1', 0, 81, 91, 0, 30, 0, 0, 100, 100);
insert into t_cal_price_provbill (fid, fbillstatus, fcalorgid, fcostaccountid, fperiod, fisinitbill) values (211, 'C', 51, 61, 202402, '0');
insert into t_cal_price_provbillentry (fentryid, fid, fseq, fownertype, fownerid, fstorageorgunitid, fwarehouseid, flot, fassistid, fmaterialid, fbaseunitid, finvagefrom, finvageto, fexpirydatefrom, fexpirydateto, freplenishamount, frequireamount) values (212, 211, 1, 'bos_org', 51, 51, 111, 'B1', 0, 81, 91, 0, 30, 0, 0, 20, 90);
insert into t_cal_price_provbill (fid, fbillstatus, fcalorgid, fcostaccountid, fperiod, fisinitbill) values (221, 'C', 51, 61, 202403, '0');
insert into t_cal_price_provbillentry (fentryid, fid, fseq, fownertype, fownerid, fstorageorgunitid, fwarehouseid, flot, fassistid, fmaterialid, fbaseunitid, finvagefrom, finvageto, fexpirydatefrom, fexpirydateto, freplenishamount, frequireamount) values (222, 221, 1, 'bos_org', 51, 51, 111, 'B2', 0, 82, 91, 0, 30, 0, 0, 50, 50);
insert into t_cal_price_provbill (fid, fbillstatus, fcalorgid, fcostaccountid, fperiod, fisinitbill) values (231, 'A', 51, 61, 202403, '0');
insert into t_cal_price_provbillentry (fentryid, fid, fseq, fownertype, fownerid, fstorageorgunitid, fwarehouseid, flot, fassistid, fmaterialid, fbaseunitid, finvagefrom, finvageto, fexpirydatefrom, fexpirydateto, freplenishamount, frequireamount) values (232, 231, 1, 'bos_org', 51, 51, 111, 'B2', 0, 82, 91, 0, 30, 0, 0, 999, 999);
-- reversals
insert into t_cal_price_revbill (fid, fbillstatus, fcalorgid, fcostaccountid, fperiod, fisinitbill) values (301, 'C', 51, 61, 202401, '0');
insert into t_cal_price_revbillentry (fentryid, fid, fseq, fownertype, fownerid, fstorageorgunitid, fwarehouseid, flot, fassistid, fmaterialid, fbaseunitid, finvagefrom, finvageto, fexpirydatefrom, fexpirydateto, fcurperiodrushamount) values (302, 301, 1, 'bos_org', 51, 51, 111, 'B1', 0, 81, 91, 0, 30, 0, 0, 30);
insert into t_cal_price_revbill (fid, fbillstatus, fcalorgid, fcostaccountid, fperiod, fisinitbill) values (311, 'C', 51, 61, 202403, '0');
insert into t_cal_price_revbillentry (fentryid, fid, fseq, fownertype, fownerid, fstorageorgunitid, fwarehouseid, flot, fassistid, fmaterialid, fbaseunitid, finvagefrom, finvageto, fexpirydatefrom, fexpirydateto, fcurperiodrushamount) values (312, 311, 1, 'bos_org', 51, 51, 111, 'B1', 0, 81, 91, 0, 30, 0, 0, 10);
