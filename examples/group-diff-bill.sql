-- Merge setting: purchase inbound receipts (business type A) are merged by storage org (plus the default dimensions
-- calorg, costaccount, period, currency, material).
insert into t_cal_diffgroupsetting (fid, fenable, fbizentityobject, fbiztype, fgroupdims) values (5, '1', 'im_purinbill', 'A', 'storageorgunit');
insert into t_org_org (fid, fnumber, fname) values (10, 'C10', 'Eastern costing org');
insert into t_org_org (fid, fnumber, fname) values (12, 'W12', 'Eastern warehouse');
insert into t_cal_costaccount (fid, fnumber, fname, fcalorgid) values (30, 'CA30', 'Main cost account', 10);
insert into t_bd_period (fid, fnumber, fperiodyear, fperiodnumber) values (42, '2024-03', 2024, 3);
insert into t_bd_currency (fid, fnumber, fname, famtprecision) values (70, 'CNY', 'Yuan', 2);
insert into t_bd_material (fid, fnumber, fname) values (81, 'M81', 'Steel plate');
insert into t_bos_billtype (fid, fnumber, fname, fbillformid) values (91, 'BT91', 'Purchase inbound', 'im_purinbill');
insert into t_bos_billtype (fid, fnumber, fname, fbillformid) values (92, 'BT92', 'Other inbound', 'im_otherinbill');
-- Standard cost difference bills of material 81 in 2024-03: 171 and 172 (outsourced cost trace, type W) from purchase
-- inbound bills, 173 from another inbound bill (no setting matches it).
insert into t_cal_stdcostdiff (fid, fbillno, fbillstatus, fcalorgid, fcostaccountid, fperiodid, fcurrencyid, fbilltypeid, fbiztype, fcreatetype) values (171, 'DIFF171', 'C', 10, 30, 42, 70, 91, 'A', 'W');
insert into t_cal_stdcostdiff (fid, fbillno, fbillstatus, fcalorgid, fcostaccountid, fperiodid, fcurrencyid, fbilltypeid, fbiztype, fcreatetype) values (172, 'DIFF172', 'C', 10, 30, 42, 70, 91, 'A', 'W');
insert into t_cal_stdcostdiff (fid, fbillno, fbillstatus, fcalorgid, fcostaccountid, fperiodid, fcurrencyid, fbilltypeid, fbiztype, fcreatetype) values (173, 'DIFF173', 'C', 10, 30, 42, 70, 92, 'A', 'W');
insert into t_cal_stdcostdiffentry (fentryid, fid, fseq, fstorageorgunitid, fmaterialid, fadjustamt, fdiff_m, fgroupdiffbillid, fgroupdiffbillnum) values (1711, 171, 1, 12, 81, 10.00, 10.00, 0, ' ');
insert into t_cal_stdcostdiffentry (fentryid, fid, fseq, fstorageorgunitid, fmaterialid, fadjustamt, fdiff_m, fgroupdiffbillid, fgroupdiffbillnum) values (1721, 172, 1, 12, 81, 2.50, 2.50, 0, ' ');
insert into t_cal_stdcostdiffentry (fentryid, fid, fseq, fstorageorgunitid, fmaterialid, fadjustamt, fdiff_m, fgroupdiffbillid, fgroupdiffbillnum) values (1731, 173, 1, 12, 81, 4.00, 4.00, 0, ' ');
-- An earlier merge bill 180 (audited, with a voucher) holds difference bill 174.
insert into t_cal_diffgroupbill (fid, fbillno, fbillstatus, fmaterialid, fadjustamt, fisvoucher) values (180, 'HBCYD-180', 'C', 81, 7.00, '1');
insert into t_cal_stdcostdiff (fid, fbillno, fbillstatus, fcalorgid, fcostaccountid, fperiodid, fcurrencyid, fbilltypeid, fbiztype, fcreatetype) values (174, 'DIFF174', 'C', 10, 30, 42, 70, 91, 'A', 'W');
insert into t_cal_stdcostdiffentry (fentryid, fid, fseq, fstorageorgunitid, fmaterialid, fadjustamt, fdiff_m, fgroupdiffbillid, fgroupdiffbillnum) values (1741, 174, 1, 12, 81, 7.00, 7.00, 180, 'HBCYD-180');
