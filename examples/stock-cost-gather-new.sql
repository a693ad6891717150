-- Stock cost summary, new style (N6): the data of R7 (examples/stock-cost-gather.sql). One costing org (51) with one cost account (61) that starts in January 2024, old balance model.
-- Material M1 in warehouse W: 10 pieces worth 100 carried into January; in January 5 pieces come in on the 5th for 60,
-- 4 more on the 15th for 48, and 6 go out on the 20th for 66. Queried from the 10th to the 31st.
insert into t_bd_currency (fid, fnumber, fname) values (11, 'CNY', 'Yuan');
insert into t_bd_periodtype (fid, fnumber, fname) values (21, 'PT', 'Natural months');
insert into t_bd_period (fid, fnumber, fname, fperiodyear, fperiodnumber, fbegindate, fenddate, fperiodtypeid, fisadjustperiod) values (31, '2024-01', 'January 2024', 2024, 1, '2024-01-01', '2024-01-31 23:59:59', 21, '0');
insert into t_bd_period (fid, fnumber, fname, fperiodyear, fperiodnumber, fbegindate, fenddate, fperiodtypeid, fisadjustperiod) values (32, '2024-02', 'February 2024', 2024, 2, '2024-02-01', '2024-02-29 23:59:59', 21, '0');
insert into t_cal_calpolicy (fid, fnumber, fname, fcurrencyid, fperiodtypeid) values (41, 'P', 'Costing policy', 11, 21);
insert into t_org_org (fid, fnumber, fname, forgfunctions) values (51, 'ORG', 'Eastern costing org', '05,10');
insert into t_cal_accountingsys (fid, fnumber, fname) values (55, 'AS', 'Accounting system');
insert into t_cal_accountingsysentry (fentryid, fid, fseq, fcalorgid, fownerid) values (56, 55, 1, 51, 51);
insert into t_cal_costaccount (fid, fnumber, fname, fcalorgid, fcalpolicyid, fcalsystemid, fenable, fismainaccount) values (61, 'CA', 'Main cost account', 51, 41, 55, '1', '1');
insert into t_cal_sysctrl (fid, forgid) values (65, 51);
insert into t_cal_sysctrlentry (fentryid, fid, fseq, fcostaccountid, fstartperiodid, fcurrentperiodid, fisenabled) values (66, 65, 1, 61, 31, 31, '1');
insert into t_cal_setting (fid, fisnewbalance, fcostrecordextcols) values (71, '0', ' ');
insert into t_bd_material (fid, fnumber, fname) values (81, 'M1', 'Steel plate');
insert into t_bd_measureunits (fid, fnumber, fname) values (91, 'PCS', 'Piece');
insert into t_bd_warehousegroup (fid, fnumber, fname, flongnumber) values (101, 'G', 'Main group', 'G');
insert into t_bd_warehouse (fid, fnumber, fname, fgroupid) values (111, 'W', 'Main warehouse', 101);
-- balance carried into January (valid from period 202312 up to 202401)
insert into t_cal_balance (fid, fcostaccountid, fcalorgid, fcalpolicyid, fstorageorgunitid, fwarehouseid, fmaterialid, fbaseunitid, fownertype, fownerid, faccounttype, fperiod, fendperiod, fperiodendqty, fperiodendactualcost, fcurrencyid) values (151, 61, 51, 41, 51, 111, 81, 91, 'bos_org', 51, 'A', 202312, 202401, 10, 100, 11);
-- audited cost records: two in, one out
insert into t_cal_calcostrecord (fid, fbillno, fbillstatus, fcalorgid, fcostaccountid, fperiodid, fbookdate, fbilltypeid, fcalbilltype, fstorageorgunitid, flocalcurrencyid, fissplitcreate, fisinitbill) values (171, 'IN1', 'C', 51, 61, 31, '2024-01-05', 121, 'IN', 51, 11, '0', '0');
insert into t_cal_calcostrecordentry (fentryid, fid, fseq, fmaterialid, fbaseunitid, fwarehouseid, fownertype, fownerid, faccounttype, fbaseqty, factualcost) values (172, 171, 1, 81, 91, 111, 'bos_org', 51, 'A', 5, 60);
insert into t_cal_calcostrecord (fid, fbillno, fbillstatus, fcalorgid, fcostaccountid, fperiodid, fbookdate, fbilltypeid, fcalbilltype, fstorageorgunitid, flocalcurrencyid, fissplitcreate, fisinitbill) values (173, 'IN2', 'C', 51, 61, 31, '2024-01-15', 121, 'IN', 51, 11, '0', '0');
insert into t_cal_calcostrecordentry (fentryid, fid, fseq, fmaterialid, fbaseunitid, fwarehouseid, fownertype, fownerid, faccounttype, fbaseqty, factualcost) values (174, 173, 1, 81, 91, 111, 'bos_org', 51, 'A', 4, 48);
insert into t_cal_calcostrecord (fid, fbillno, fbillstatus, fcalorgid, fcostaccountid, fperiodid, fbookdate, fbilltypeid, fcalbilltype, fstorageorgunitid, flocalcurrencyid, fissplitcreate, fisinitbill) values (175, 'OUT1', 'C', 51, 61, 31, '2024-01-20', 121, 'OUT', 51, 11, '0', '0');
insert into t_cal_calcostrecordentry (fentryid, fid, fseq, fmaterialid, fbaseunitid, fwarehouseid, fownertype, fownerid, faccounttype, fbaseqty, factualcost) values (176, 175, 1, 81, 91, 111, 'bos_org', 51, 'A', 6, 66);
-- an audited receipt cost adjustment of 12 on the 25th (actual cost difference, updates the cost)
insert into t_cal_costadjustbill (fid, fbillno, fbillstatus, fcalorgid, fcostaccountid, fperiodid, fbookdate, fbilltypeid, fbiztype, fcreatetype, fdifftype, fisupdatecost, fcurrencyid) values (181, 'AD1', 'C', 51, 61, 31, '2024-01-25', 121, 'A', 'B', 'B', '1', 11);
insert into t_cal_costadjustbillentry (fentryid, fid, fseq, fstorageorgunitid, fmaterialid, fbaseunitid, fwarehouseid, fownertype, fownerid, faccounttype, fadjustamt) values (182, 181, 1, 51, 81, 91, 111, 'bos_org', 51, 'A', 12);
