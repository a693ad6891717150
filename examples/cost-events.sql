-- L4: costing events and their subscriptions; cost accounts 30 (main, org 10), 31 (not main, org 10), 32 (main, org 12); cost records 60-68 of March 2024.
insert into t_evt_event (fid, fnumberview, fstatus) values (1, 'cal_checkout_notice', '1'), (2, 'cal_immediate_accounting_notice', '1'), (3, 'cal_api_costupdate_notice', '1'), (4, 'cal_sales_splitorder_notice', '1'), (5, 'cal_receisum_exception_notice', '1');
-- every event has an active subscription except the sales split notice (subscription disabled)
insert into t_evt_subscription (fid, feventid, fstatus) values (11, 1, '1'), (12, 2, '1'), (13, 3, '1'), (14, 4, '0'), (15, 5, '1');
insert into t_cal_dbparam (fid, fnumber, fvalue) values (7, 'cost_update_notice_batchsize', '2');
insert into t_cal_setting (fid) values (8);
insert into t_bd_period (fid, fnumber, fperiodyear, fperiodnumber, fbegindate, fenddate, fperiodtypeid) values (40, '2024-03', 2024, 3, '2024-03-01', '2024-03-31', 1);
insert into t_cal_calpolicy (fid, fnumber, fperiodtypeid) values (35, 'P35', 1);
-- accounts: 30 main of org 10, 31 not main of org 10, 32 main of org 12
insert into t_cal_costaccount (fid, fnumber, fcalorgid, fismainaccount, fcalpolicyid) values (30, 'CA30', 10, '1', 35), (31, 'CA31', 10, '0', 35), (32, 'CA32', 12, '1', 35);
insert into t_bos_billtype (fid, fnumber, fbillformid) values (50, 'im_saloutbill_BT_S', 'im_saloutbill'), (51, 'im_purinbill_BT_S', 'im_purinbill');
insert into t_im_invscheme (fid, fnumber, fisforwardamount) values (91, 'S91', '1');
insert into t_bd_invtype (fid, fnumber, fisforwardamount) values (90, 'T90', '1');
-- sales issues 600 (acct 30, B), 601 (30, C), 602 (30, A), 603 (32, B), 604 (31, B), purchase receipt 605 (30, B);
-- sales issues 606, 607 (30, A) and 608 (30, F) for the API cost update
insert into t_cal_calcostrecord (fid, fcalorgid, fcostaccountid, fperiodid, fbilltypeid, finvschemeid, fbizbillid, fisinitbill, fissplitcreate) values
 (60, 10, 30, 40, 50, 91, 600, '0', '0'), (61, 10, 30, 40, 50, 91, 601, '0', '0'), (62, 10, 30, 40, 50, 91, 602, '0', '0'),
 (63, 12, 32, 40, 50, 91, 603, '0', '0'), (64, 10, 31, 40, 50, 91, 604, '0', '0'), (65, 10, 30, 40, 51, 91, 605, '0', '0'),
 (66, 10, 30, 40, 50, 91, 606, '0', '0'), (67, 10, 30, 40, 50, 91, 607, '0', '0'), (68, 10, 30, 40, 50, 91, 608, '0', '0');
insert into t_cal_calcostrecordentry (fentryid, fid, fseq, fmaterialid, faccounttype, finvtypeid, fbizbillentryid) values
 (601, 60, 1, 70, 'B', 90, 6001), (611, 61, 1, 71, 'C', 90, 6011), (621, 62, 1, 70, 'A', 90, 6021), (631, 63, 1, 72, 'B', 90, 6031),
 (641, 64, 1, 70, 'B', 90, 6041), (651, 65, 1, 70, 'B', 90, 6051), (661, 66, 1, 73, 'A', 90, 6061), (671, 67, 1, 74, 'A', 90, 6071), (681, 68, 1, 75, 'F', 90, 6081);
