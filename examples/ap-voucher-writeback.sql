-- Payable 3001 (not charged off) was written off against purchase inbound bill 4001 by write-off record 2001.
insert into t_org_org (fid, fnumber, fname) values (10, 'C10', 'Eastern costing org');
insert into t_cal_costaccount (fid, fnumber, fname, fcalorgid) values (30, 'CA30', 'Main cost account', 10);
insert into t_bd_period (fid, fnumber, fperiodyear, fperiodnumber, fbegindate, fenddate) values (42, '2024-03', 2024, 3, '2024-03-01', '2024-03-31');
insert into t_ap_finapbill (fid, fiswrittenoff) values (3001, '0');
insert into t_ap_verifyrecord (fid, fbillid, fbilltype) values (2001, 4001, 'im_purinbill');
insert into t_ap_verifyrecordentry (fentryid, fid, fseq, fe_billid, fe_billtype) values (20011, 2001, 1, 3001, 'ap_finapbill');
-- The write-off split cost record 141 (bill-come clear, type A) off bill 4001; cost adjust bill 321 adjusts it.
insert into t_cal_calcostrecord (fid, fbillno, fbillstatus, fbizbillid, fcalorgid, fcostaccountid, fperiodid, fdischargetype, fischargeoff, fisvoucher, fisfivoucher, ffivouchernum, ffivoucherid) values (141, 'CR141', 'C', 4001, 10, 30, 42, 'A', '0', '0', '0', ' ', 0);
insert into t_cal_calcostrecordentry (fentryid, fid, fseq, fwriteoffid) values (1411, 141, 1, 2001);
insert into t_cal_costadjustbill (fid, fbillno, fcostaccountid, fperiodid, fcreatetype, fbillstatus, fisvoucher, fvouchernum, fvoucherid) values (321, 'ADJ321', 30, 42, 'U', 'C', '0', ' ', 0);
insert into t_cal_costadjustbillentry (fentryid, fid, fseq, finvbillid, fadjustamt) values (3211, 321, 1, 141, 5.00);
-- The general ledger's voucher 9001 made from payable 3001.
insert into t_gl_voucher (fid, fbillno, forgid, fperiodid, fcreatetime) values (9001, 'V-0001', 10, 42, '2024-03-20');
