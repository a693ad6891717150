-- Old balance model; purchase receipts (im_purinbill) count as purchase bills.
insert into t_cal_setting (fid, fisnewbalance) values (1, '0');
insert into t_cal_setting_purbiztype (fpkid, fid, fbasedataid) values (2, 1, 'im_purinbill');
insert into t_org_org (fid, fnumber, fname) values (10, 'C10', 'Eastern costing org');
insert into t_bd_currency (fid, fnumber, fname, famtprecision, fpriceprecision) values (70, 'CNY', 'Yuan', 2, 4);
-- Cost account 30 calculates by cost element in yuan and is in period 2024-03 (42).
insert into t_cal_calpolicy (fid, fnumber, fname, fcurrencyid, fcalbycostelement, fsupporttaxamt) values (35, 'P35', 'By element', 70, '1', '0');
insert into t_cal_costaccount (fid, fnumber, fname, fcalorgid, fcalpolicyid) values (30, 'CA30', 'Main cost account', 10, 35);
insert into t_bd_period (fid, fnumber, fperiodyear, fperiodnumber, fbegindate, fenddate) values (41, '2024-02', 2024, 2, '2024-02-01', '2024-02-29');
insert into t_bd_period (fid, fnumber, fperiodyear, fperiodnumber, fbegindate, fenddate) values (42, '2024-03', 2024, 3, '2024-03-01', '2024-03-31');
insert into t_cal_sysctrl (fid, forgid) values (50, 10);
insert into t_cal_sysctrlentry (fentryid, fid, fseq, fcostaccountid, fstartperiodid, fcurrentperiodid) values (501, 50, 1, 30, 41, 42);
insert into t_bd_material (fid, fnumber, fname) values (81, 'M81', 'Steel plate');
insert into t_bd_material (fid, fnumber, fname) values (82, 'M82', 'Copper wire');
insert into t_bd_material (fid, fnumber, fname) values (83, 'M83', 'Bolt');
insert into t_bd_material (fid, fnumber, fname) values (84, 'M84', 'Nut');
-- Synchronised sub-elements: 761 material (element 751), 762 default fee (element 752), and the default material one.
insert into t_cad_subelement (fid, fnumber, fname, ftype, fdefaultvalue, fsyncflag) values (761, 'SE761', 'Raw material', '001', '0', '1');
insert into t_cad_subelement (fid, fnumber, fname, ftype, fdefaultvalue, fsyncflag) values (762, 'SE762', 'Freight', '002', '1', '1');
insert into t_cad_subelement (fid, fnumber, fname, ftype, fdefaultvalue, fsyncflag) values (773175233367685120, 'SE-MAT', 'Material', '001', '1', '1');
insert into t_cad_elementdetail (fid, felementid, fsubelementid) values (771, 751, 761);
insert into t_cad_elementdetail (fid, felementid, fsubelementid) values (772, 752, 762);
insert into t_cad_elementdetail (fid, felementid, fsubelementid) values (773, 773126985240072192, 773175233367685120);
-- Business entry 5011: receipt record 121 (4 pieces of material 81, 40.00) was split into children 122 (1 piece) and 123 (3).
insert into t_cal_calcostrecord (fid, fbillno, fbillstatus, fcalbilltype, fcalorgid, fcostaccountid, fperiodid, flocalcurrencyid, fbizbillid, fissplit, fissplitcreate, fisvoucher, fissubbillinvoiceverify) values (121, 'CR121', 'C', 'IN', 10, 30, 42, 70, 5001, '1', '0', '0', '0');
insert into t_cal_calcostrecord (fid, fbillno, fbillstatus, fcalbilltype, fcalorgid, fcostaccountid, fperiodid, flocalcurrencyid, fbizbillid, fissplit, fissplitcreate, fisvoucher, fissubbillinvoiceverify) values (122, 'CR122', 'C', 'IN', 10, 30, 42, 70, 5001, '0', '1', '0', '0');
insert into t_cal_calcostrecord (fid, fbillno, fbillstatus, fcalbilltype, fcalorgid, fcostaccountid, fperiodid, flocalcurrencyid, fbizbillid, fissplit, fissplitcreate, fisvoucher, fissubbillinvoiceverify) values (123, 'CR123', 'C', 'IN', 10, 30, 42, 70, 5001, '0', '1', '0', '0');
insert into t_cal_calcostrecordentry (fentryid, fid, fseq, fbizbillentryid, fmaterialid, fbaseunitid, faccounttype, fbaseqty, fmaterialcost, factualcost, funitmaterialcost, funitactualcost, fancestorentryid) values (1211, 121, 1, 5011, 81, 88, 'A', 4, 40.00, 40.00, 10, 10, 0);
insert into t_cal_calcostrecordentry (fentryid, fid, fseq, fbizbillentryid, fmaterialid, fbaseunitid, faccounttype, fbaseqty, fmaterialcost, factualcost, funitmaterialcost, funitactualcost, fancestorentryid) values (1221, 122, 1, 5011, 81, 88, 'A', 1, 10.00, 10.00, 10, 10, 1211);
insert into t_cal_calcostrecordentry (fentryid, fid, fseq, fbizbillentryid, fmaterialid, fbaseunitid, faccounttype, fbaseqty, fmaterialcost, factualcost, funitmaterialcost, funitactualcost, fancestorentryid) values (1231, 123, 1, 5011, 81, 88, 'A', 3, 30.00, 30.00, 10, 10, 1211);
insert into t_cal_costrecord_detail (fdetailid, fentryid, fseq, fmaterialid, fcostelementid, fcostsubelementid, fbaseqty, factualcost, funitactualcost) values (12111, 1211, 1, 81, 751, 761, 4, 40.00, 10);
-- Business entry 5041: record 141 of the closed period 2024-02; entry 5051: record 151 already has a voucher.
insert into t_cal_calcostrecord (fid, fbillno, fbillstatus, fcalbilltype, fcostaccountid, fperiodid, flocalcurrencyid, fbizbillid, fissplit, fissplitcreate, fisvoucher, fissubbillinvoiceverify) values (141, 'CR141', 'C', 'IN', 30, 41, 70, 5004, '0', '0', '0', '0');
insert into t_cal_calcostrecord (fid, fbillno, fbillstatus, fcalbilltype, fcostaccountid, fperiodid, flocalcurrencyid, fbizbillid, fissplit, fissplitcreate, fisvoucher, fissubbillinvoiceverify) values (151, 'CR151', 'C', 'IN', 30, 42, 70, 5005, '0', '0', '1', '0');
insert into t_cal_calcostrecordentry (fentryid, fid, fseq, fbizbillentryid, fmaterialid, faccounttype, fbaseqty, fmaterialcost, factualcost) values (1411, 141, 1, 5041, 82, 'A', 2, 20.00, 20.00);
insert into t_cal_calcostrecordentry (fentryid, fid, fseq, fbizbillentryid, fmaterialid, faccounttype, fbaseqty, fmaterialcost, factualcost) values (1511, 151, 1, 5051, 82, 'A', 2, 20.00, 20.00);
-- The 2024-03 balance of material 81: 40.00 received.
insert into t_cal_balance (fid, fcostaccountid, fmaterialid, fperiod, fendperiod, fperiodbeginactualcost, fperiodinactualcost, fperiodissueactualcost, fperiodendactualcost) values (131, 30, 81, 202403, 999912, 0, 40.00, 0, 40.00);
-- Purchase receipt 6001 (line 6011) synchronised by rule 95 into inbound cal bill 601 and cost record 161; the rule maps
-- the receipt field billentry.amount onto the cal bill's material cost.
insert into t_meta_entitydesign (fid, fnumber, fname) values ('im_purinbill', 'im_purinbill', 'Purchase receipt');
insert into t_meta_entitydesign (fid, fnumber, fname) values ('cal_incalbill', 'cal_incalbill', 'Inbound cal bill');
insert into t_im_purinbill (fid, fbillno, fbillstatus) values (6001, 'PI6001', 'C');
insert into t_im_purinbillentry (fentryid, fid, fseq, fbaseqty) values (6011, 6001, 1, 4);
insert into t_cal_calbillrule (fid, fnumber, fname, fsourcebillid, fcalbillid, fenable) values (95, 'R95', 'Purchase receipt', 'im_purinbill', 'cal_incalbill', '1');
insert into t_cal_calbillruleentry (fentryid, fid, fseq, fcalfield, fsourcefield) values (951, 95, 1, 'materialcost', 'billentry.amount');
insert into t_cal_incalbill (fid, fbillno, fbillstatus, fbizbillid, fbizentityobjectid, flocalcurrencyid) values (601, 'IC601', 'C', 6001, 'im_purinbill', 70);
insert into t_cal_incalbillentry (fentryid, fid, fseq, fbizbillentryid, fbaseqty, fmaterialcost, funitmaterialcost, ffee, funitfee, fprocesscost, funitprocesscost, fintercostamt) values (6011, 601, 1, 6011, 4, 40.00, 10, 4.00, 1, 0, 0, 0);
insert into t_cal_calcostrecord (fid, fbillno, fbillstatus, fcalbilltype, fcalorgid, fcostaccountid, fperiodid, flocalcurrencyid, fbizbillid, fissplit, fissplitcreate, fisvoucher, fissubbillinvoiceverify) values (161, 'CR161', 'C', 'IN', 10, 30, 42, 70, 6001, '0', '0', '0', '0');
insert into t_cal_calcostrecordentry (fentryid, fid, fseq, fbizbillentryid, fmaterialid, faccounttype, fbaseqty, fmaterialcost, ffee, factualcost, funitmaterialcost, funitfee, funitactualcost) values (1611, 161, 1, 6011, 83, 'A', 4, 40.00, 4.00, 44.00, 10, 1, 11);
insert into t_cal_costrecord_detail (fdetailid, fentryid, fseq, fmaterialid, fcostelementid, fcostsubelementid, fbaseqty, factualcost, funitactualcost) values (16111, 1611, 1, 83, 773126985240072192, 773175233367685120, 4, 40.00, 10);
insert into t_cal_costrecord_detail (fdetailid, fentryid, fseq, fmaterialid, fcostelementid, fcostsubelementid, fbaseqty, factualcost, funitactualcost) values (16112, 1611, 2, 83, 752, 762, 4, 4.00, 1);
-- Purchase receipt 6002 (line 6021) is booked at standard cost (record 171): its cost may not be updated.
insert into t_im_purinbill (fid, fbillno, fbillstatus) values (6002, 'PI6002', 'C');
insert into t_cal_calcostrecord (fid, fbillno, fbillstatus, fcalbilltype, fcostaccountid, fperiodid, flocalcurrencyid, fbizbillid, fissplit, fissplitcreate, fisvoucher, fissubbillinvoiceverify) values (171, 'CR171', 'C', 'IN', 30, 42, 70, 6002, '0', '0', '0', '0');
insert into t_cal_calcostrecordentry (fentryid, fid, fseq, fbizbillentryid, fmaterialid, faccounttype, fbaseqty, fstandardcost, factualcost) values (1711, 171, 1, 6021, 84, 'D', 1, 9.00, 9.00);
