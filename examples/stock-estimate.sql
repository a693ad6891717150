-- One costing org (51) with one cost account (61), periods December 2023 to February 2024, old balance model.
-- Purchase receipts (business object im_purinbill) of material M1 from supplier S1, costed at the estimated (暂估) price as
-- inbound cost records:
--   IN1 booked December 2023: 20 pieces, material cost 200, written off (invoiced) in January 2024;
--   IN2 booked January 2024:   8 pieces, material cost 96, not written off yet;
--   IN3 booked January 2024:   5 pieces, material cost 50, written off in February 2024.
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
-- the common setting: purchase receipts are the bills costed at an estimated price until their invoice comes
insert into t_meta_entitydesign (fid, fnumber, fname) values ('im_purinbill', 'im_purinbill', 'Purchase receipt');
insert into t_cal_setting (fid, fisnewbalance, fcostrecordextcols) values (71, '0', ' ');
insert into t_cal_setting_purbiztype (fpkid, fid, fbasedataid) values (73, 71, 'im_purinbill');
insert into t_bd_measureunits (fid, fnumber, fname, fprecision) values (91, 'PCS', 'Piece', 2);
insert into t_bd_material (fid, fnumber, fname, fbaseunitid) values (81, 'M1', 'Steel plate', 91);
insert into t_bd_supplier (fid, fnumber, fname, fmasteridid) values (96, 'S1', 'Northern Steel', 96);
insert into t_bd_warehouse (fid, fnumber, fname) values (111, 'W', 'Main warehouse');
insert into t_bos_billtype (fid, fnumber, fname, fbillformid) values (122, 'PI', 'Purchase receipt', 'im_purinbill');
insert into t_cal_calcostrecord (fid, fbillno, fbillnumber, fbillstatus, fcalorgid, fcostaccountid, fperiodid, fbookdate, fbizdate, fauditdate, fbilltypeid, fbizentityobjectid, fcalbilltype, fstorageorgunitid, fsupplierid, flocalcurrencyid, fissplitcreate, fisinitbill, fwriteoffstatus, fwriteoffperiodid) values (181, 'IN1', 'CGRK-01', 'C', 51, 61, 30, '2023-12-18', '2023-12-18', '2023-12-18', 122, 'im_purinbill', 'IN', 51, 96, 11, '0', '0', 'A', 31);
insert into t_cal_calcostrecordentry (fentryid, fid, fseq, fmaterialid, fbaseunitid, fwarehouseid, fownertype, fownerid, fbaseqty, fmaterialcost, factualcost) values (182, 181, 1, 81, 91, 111, 'bos_org', 51, 20, 200, 200);
insert into t_cal_calcostrecord (fid, fbillno, fbillnumber, fbillstatus, fcalorgid, fcostaccountid, fperiodid, fbookdate, fbizdate, fauditdate, fbilltypeid, fbizentityobjectid, fcalbilltype, fstorageorgunitid, fsupplierid, flocalcurrencyid, fissplitcreate, fisinitbill, fwriteoffstatus, fwriteoffperiodid) values (183, 'IN2', 'CGRK-02', 'C', 51, 61, 31, '2024-01-12', '2024-01-12', '2024-01-12', 122, 'im_purinbill', 'IN', 51, 96, 11, '0', '0', 'B', null);
insert into t_cal_calcostrecordentry (fentryid, fid, fseq, fmaterialid, fbaseunitid, fwarehouseid, fownertype, fownerid, fbaseqty, fmaterialcost, factualcost) values (184, 183, 1, 81, 91, 111, 'bos_org', 51, 8, 96, 96);
insert into t_cal_calcostrecord (fid, fbillno, fbillnumber, fbillstatus, fcalorgid, fcostaccountid, fperiodid, fbookdate, fbizdate, fauditdate, fbilltypeid, fbizentityobjectid, fcalbilltype, fstorageorgunitid, fsupplierid, flocalcurrencyid, fissplitcreate, fisinitbill, fwriteoffstatus, fwriteoffperiodid) values (185, 'IN3', 'CGRK-03', 'C', 51, 61, 31, '2024-01-22', '2024-01-22', '2024-01-22', 122, 'im_purinbill', 'IN', 51, 96, 11, '0', '0', 'A', 32);
insert into t_cal_calcostrecordentry (fentryid, fid, fseq, fmaterialid, fbaseunitid, fwarehouseid, fownertype, fownerid, fbaseqty, fmaterialcost, factualcost) values (186, 185, 1, 81, 91, 111, 'bos_org', 51, 5, 50, 50);
insert into t_bas_formprinttpl (fid, fformid, fprinttplid, fisdefault) values (191, 'cal_stockestimatesumrpt', 'cal_stockestimatesumrpt_tpl', '1');
