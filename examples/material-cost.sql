-- Old balance model. Cost account 30 of costing org 10 calculates by cost element and is in period 2024-03.
insert into t_cal_setting (fid, fisnewbalance) values (1, '0');
insert into t_org_org (fid, fnumber, fname) values (10, 'C10', 'Eastern costing org');
insert into t_bd_currency (fid, fnumber, fname, famtprecision, fpriceprecision) values (70, 'CNY', 'Yuan', 2, 4);
insert into t_cal_calpolicy (fid, fnumber, fname, fcalbycostelement) values (35, 'P35', 'By element', '1');
insert into t_cal_costaccount (fid, fnumber, fname, fcalorgid, fcalpolicyid, fenable) values (30, 'CA30', 'Main cost account', 10, 35, '1');
insert into t_bd_period (fid, fnumber, fperiodyear, fperiodnumber, fbegindate, fenddate) values (42, '2024-03', 2024, 3, '2024-03-01', '2024-03-31');
insert into t_cal_sysctrl (fid, forgid) values (50, 10);
insert into t_cal_sysctrlentry (fentryid, fid, fseq, fcostaccountid, fstartperiodid, fcurrentperiodid) values (501, 50, 1, 30, 42, 42);
-- Material 81 takes its material cost on sub-element 761 (element 751).
insert into t_bd_material (fid, fnumber, fname) values (81, 'M81', 'Steel plate');
insert into t_cad_elementdetail (fid, felementid, fsubelementid) values (752, 751, 761);
insert into t_cad_subelementandmat (fid, forgid, fmaterialid, fsubelementid, feffectdate, fexpdate) values (762, 10, 81, 761, '2000-01-01', '2100-01-01');
-- Two audited inbound cost records of material 81 in 2024-03 (4 and 6 pieces); record 122 was split, its child 123 holds all 6.
insert into t_cal_calcostrecord (fid, fbillno, fbillstatus, fcalbilltype, fcalorgid, fcostaccountid, fperiodid, flocalcurrencyid, fissplit, fissplitcreate, fisvoucher) values (121, 'CR121', 'C', 'IN', 10, 30, 42, 70, '0', '0', '0');
insert into t_cal_calcostrecord (fid, fbillno, fbillstatus, fcalbilltype, fcalorgid, fcostaccountid, fperiodid, flocalcurrencyid, fissplit, fissplitcreate, fisvoucher) values (122, 'CR122', 'C', 'IN', 10, 30, 42, 70, '1', '0', '0');
insert into t_cal_calcostrecord (fid, fbillno, fbillstatus, fcalbilltype, fcalorgid, fcostaccountid, fperiodid, flocalcurrencyid, fissplit, fissplitcreate, fisvoucher) values (123, 'CR123', 'C', 'IN', 10, 30, 42, 70, '0', '1', '0');
insert into t_cal_calcostrecordentry (fentryid, fid, fseq, fmaterialid, faccounttype, fbaseqty, fmaterialcost, ffee, factualcost, funitmaterialcost, funitactualcost, fancestorentryid) values (1211, 121, 1, 81, 'A', 4, 40.00, 0, 40.00, 10, 10, 0);
insert into t_cal_calcostrecordentry (fentryid, fid, fseq, fmaterialid, faccounttype, fbaseqty, fmaterialcost, ffee, factualcost, funitmaterialcost, funitactualcost, fancestorentryid) values (1221, 122, 1, 81, 'A', 6, 54.00, 6.00, 60.00, 9, 10, 0);
insert into t_cal_calcostrecordentry (fentryid, fid, fseq, fmaterialid, faccounttype, fbaseqty, fmaterialcost, ffee, factualcost, funitmaterialcost, funitactualcost, fancestorentryid) values (1231, 123, 1, 81, 'A', 6, 54.00, 6.00, 60.00, 9, 10, 1221);
insert into t_cal_costrecord_detail (fdetailid, fentryid, fseq, fmaterialid, fcostelementid, fcostsubelementid, fbaseqty, factualcost, funitactualcost) values (12111, 1211, 1, 81, 751, 761, 4, 40.00, 10);
insert into t_cal_costrecord_detail (fdetailid, fentryid, fseq, fmaterialid, fcostelementid, fcostsubelementid, fbaseqty, factualcost, funitactualcost) values (12211, 1221, 1, 81, 751, 761, 6, 54.00, 9);
insert into t_cal_costrecord_detail (fdetailid, fentryid, fseq, fmaterialid, fcostelementid, fcostsubelementid, fbaseqty, factualcost, funitactualcost) values (12311, 1231, 1, 81, 751, 761, 6, 54.00, 9);
-- The balance of material 81 in account 30 for 2024-03: 100.00 received.
insert into t_cal_balance (fid, fcostaccountid, fmaterialid, fperiod, fendperiod, fperiodbeginactualcost, fperiodinactualcost, fperiodissueactualcost, fperiodendactualcost) values (131, 30, 81, 202403, 999912, 0, 100.00, 0, 100.00);
