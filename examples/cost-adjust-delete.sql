-- Estimated payables 500 and 501 were re-estimated: purchase estimate adjustment bills (createtype B) point at them
-- through entryentity.srcbillid. Bill 610 is still queued in the real-time costing buffer pool; bill 620 is a fee
-- share of the same payable; bill 630 belongs to payable 502, which is not asked for.
insert into t_ap_busbill (fid, fbillno, fisadjust) values (500, 'AP-500', '1');
insert into t_ap_busbillentry (fentryid, fid, fseq, fe_srcbillid) values (5001, 500, 1, 900);
insert into t_ap_busbill (fid, fbillno, fisadjust) values (501, 'AP-501', '1');
insert into t_cal_costadjustbill (fid, fbillno, fbillstatus, fcreatetype) values (600, 'ADJ-600', 'C', 'B');
insert into t_cal_costadjustbillentry (fentryid, fid, fseq, fsrcbillid, fadjustamt) values (6001, 600, 1, 500, 12.5);
insert into t_cal_costadjustbillentry (fentryid, fid, fseq, fsrcbillid, fadjustamt) values (6002, 600, 2, 500, 7.5);
insert into t_cal_costadjust_detail (fdetailid, fentryid, fseq, fadjustamt) values (60011, 6001, 1, 12.5);
insert into t_cal_costadjustbill (fid, fbillno, fbillstatus, fcreatetype) values (605, 'ADJ-605', 'C', 'B');
insert into t_cal_costadjustbillentry (fentryid, fid, fseq, fsrcbillid, fadjustamt) values (6051, 605, 1, 501, -3);
insert into t_cal_costadjustbill (fid, fbillno, fbillstatus, fcreatetype) values (610, 'ADJ-610', 'C', 'B');
insert into t_cal_costadjustbillentry (fentryid, fid, fseq, fsrcbillid, fadjustamt) values (6101, 610, 1, 500, 4);
insert into t_cal_intimebufferpool (fid, fbillentity, fbillid) values (700, 'cal_costadjust_subentity', 610);
insert into t_cal_costadjustbill (fid, fbillno, fbillstatus, fcreatetype) values (620, 'ADJ-620', 'C', 'E');
insert into t_cal_costadjustbillentry (fentryid, fid, fseq, fsrcbillid, fadjustamt) values (6201, 620, 1, 500, 9);
insert into t_cal_costadjustbill (fid, fbillno, fbillstatus, fcreatetype) values (630, 'ADJ-630', 'C', 'B');
insert into t_cal_costadjustbillentry (fentryid, fid, fseq, fsrcbillid, fadjustamt) values (6301, 630, 1, 502, 2);
