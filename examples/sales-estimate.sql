-- One costing org (51) with one cost account (61), periods December 2023 to February 2024, old balance model.
-- Sales out bills (business object im_saloutbill) of material M1 to customer C1, costed as outbound cost records:
--   CR1 booked December 2023: 10 pieces, cost 100, written off (invoiced) in January 2024;
--   CR2 booked January 2024:  5 pieces, cost 60, not written off yet;
--   CR3 booked January 2024:  4 pieces, cost 40, written off in February 2024.
insert into t_bd_currency (fid, fnumber, fname) values (11, 'CNY', 'Yuan');
insert into t_bd_periodtype (fid, fnumber, fname) values (21, 'PT', 'Natural months');
insert into t_bd_period (fid, fnumber, fname, fperiodyear, fperiodnumber, fbegindate, fenddate, fperiodtypeid, fisadjustperiod) values (30, '2023-12', 'December 2023', 2023, 12, '2023-12-01', '2023-12-31 23:59:59', 21, '0');
insert into t_bd_period (fid, fnumber, fname, fperiodyear, fperiodnumber, fbegindate, fenddate, fperiodtypeid, fisadjustperiod) values (31, '2024-01', 'January 2024', 2024, 1, '2024-01-01', '2024-01-31 23:59:59', 21, '0');
insert into t_bd_period (fid, fnumber, fname, fperiodyear, fperiodnumber, fbegindate, fenddate, fperiodtypeid, fisadjustperiod) values (32, '2024-02', 'February 2024', 2024, 2, '2024-02-01', '2024-02-29 23:59:59', 21, '0');
insert into t_cal_calpolicy (fid, fnumber, fname, fcurrencyid, fperiodtypeid) values (41, 'P', 'Costing policy', 11, 21);
insert into t_org_org (fid, fnumber, fname, forgfunctions) values (51, 'ORG', 'Eastern costing org', '05,10');
insert into t_cal_costaccount (fid, fnumber, fname, fcalorgid, fcalpolicyid, fenable, fismainaccount) values (61, 'CA', 'Main cost account', 51, 41, '1', '1');
insert into t_cal_sysctrl (fid, forgid) values (65, 51);
insert into t_cal_sysctrlentry (fentryid, fid, fseq, fcostaccountid, fstartperiodid, fcurrentperiodid, fisenabled) values (66, 65, 1, 61, 30, 31, '1');
-- the common setting: sales out bills are the ones whose outbound cost waits for its invoice
insert into t_meta_entitydesign (fid, fnumber, fname) values ('im_saloutbill', 'im_saloutbill', 'Sales out bill');
insert into t_cal_setting (fid, fisnewbalance, fcostrecordextcols) values (71, '0', ' ');
insert into t_cal_setting_outsplitebiztype (fpkid, fid, fbasedataid) values (72, 71, 'im_saloutbill');
insert into t_bd_measureunits (fid, fnumber, fname, fprecision) values (91, 'PCS', 'Piece', 2);
insert into t_bd_material (fid, fnumber, fname, fbaseunitid) values (81, 'M1', 'Steel plate', 91);
insert into t_bd_customer (fid, fnumber, fname) values (95, 'C1', 'Harbour Trading');
insert into t_bd_warehouse (fid, fnumber, fname) values (111, 'W', 'Main warehouse');
insert into t_bos_billtype (fid, fnumber, fname, fbillformid) values (121, 'SO', 'Sales out', 'im_saloutbill');
insert into t_cal_calcostrecord (fid, fbillno, fbillnumber, fbillstatus, fcalorgid, fcostaccountid, fperiodid, fbookdate, fbizdate, fauditdate, fbilltypeid, fbizentityobjectid, fcalbilltype, fstorageorgunitid, fcustomerid, flocalcurrencyid, fissplitcreate, fisinitbill, fwriteoffstatus, fwriteoffperiodid) values (171, 'CR1', 'XSCK-01', 'C', 51, 61, 30, '2023-12-20', '2023-12-20', '2023-12-20', 121, 'im_saloutbill', 'OUT', 51, 95, 11, '0', '0', 'A', 31);
insert into t_cal_calcostrecordentry (fentryid, fid, fseq, fmaterialid, fbaseunitid, fwarehouseid, fownertype, fownerid, fbaseqty, factualcost) values (172, 171, 1, 81, 91, 111, 'bos_org', 51, 10, 100);
insert into t_cal_calcostrecord (fid, fbillno, fbillnumber, fbillstatus, fcalorgid, fcostaccountid, fperiodid, fbookdate, fbizdate, fauditdate, fbilltypeid, fbizentityobjectid, fcalbilltype, fstorageorgunitid, fcustomerid, flocalcurrencyid, fissplitcreate, fisinitbill, fwriteoffstatus) values (173, 'CR2', 'XSCK-02', 'C', 51, 61, 31, '2024-01-10', '2024-01-10', '2024-01-10', 121, 'im_saloutbill', 'OUT', 51, 95, 11, '0', '0', 'B');
insert into t_cal_calcostrecordentry (fentryid, fid, fseq, fmaterialid, fbaseunitid, fwarehouseid, fownertype, fownerid, fbaseqty, factualcost) values (174, 173, 1, 81, 91, 111, 'bos_org', 51, 5, 60);
insert into t_cal_calcostrecord (fid, fbillno, fbillnumber, fbillstatus, fcalorgid, fcostaccountid, fperiodid, fbookdate, fbizdate, fauditdate, fbilltypeid, fbizentityobjectid, fcalbilltype, fstorageorgunitid, fcustomerid, flocalcurrencyid, fissplitcreate, fisinitbill, fwriteoffstatus, fwriteoffperiodid) values (175, 'CR3', 'XSCK-03', 'C', 51, 61, 31, '2024-01-25', '2024-01-25', '2024-01-25', 121, 'im_saloutbill', 'OUT', 51, 95, 11, '0', '0', 'A', 32);
insert into t_cal_calcostrecordentry (fentryid, fid, fseq, fmaterialid, fbaseunitid, fwarehouseid, fownertype, fownerid, fbaseqty, factualcost) values (176, 175, 1, 81, 91, 111, 'bos_org', 51, 4, 40);
