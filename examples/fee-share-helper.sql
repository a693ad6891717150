-- L5: cost record 1 (entries 11-13) with a fee share record, cost details and fee estimates; purchase receipts PI4-PI6, sales issues SO7, SO8.
insert into t_org_org (fid, fnumber, fname) values (10, 'I10', 'Inv org 10'), (20, 'I20', 'Inv org 20');
-- cost record 1 (bill 900): entries 11 (business line 901, allocated), 12 (902), 13 (903, allocated)
insert into t_cal_calcostrecord (fid, fbizbillid) values (1, 900);
insert into t_cal_calcostrecordentry (fentryid, fid, fseq, fbizbillentryid, fisallocate) values (11, 1, 1, 901, '1'), (12, 1, 2, 902, '0'), (13, 1, 3, 903, '1');
-- share record: 902 shared as an assistant line, 901 only as the main bill
insert into t_cal_fee_sharerecord (fid) values (2);
insert into t_cal_fee_sharerecordentry (fentryid, fid, fseq, fbizbillentryid, fismianbill) values (21, 2, 1, 902, '0'), (22, 2, 2, 901, '1');
-- details of entry 12: 50 over 7, 20 over 4; entry 13: 9 with no quantity (unit 1.5 kept)
insert into t_cal_costrecord_detail (fdetailid, fentryid, fbaseqty, factualcost, funitactualcost) values (31, 12, 7, 50, 0), (32, 12, 4, 20, 0), (33, 13, 0, 9, 1.5);
-- fee estimate of entry 12 with expense item 71 (share detail), of entry 13 with item 72 (fee share adjust bill)
insert into t_cal_fee_sharedetail (fid, fentryid, fexpenseitemid) values (41, 12, 71);
insert into t_cal_costadjustbill (fid, fbillno, fcreatetype, fbillstatus) values (51, 'ADJ51', 'E', 'C');
insert into t_cal_costadjustbillentry (fentryid, fid, fseq, finvbillentryid, ffeeprojectid, fadjustamt) values (511, 51, 1, 13, 72, 3.00);
insert into t_im_purinbill (fid, fbillno, fbillstatus, forgid, fbiztime, fbookdate) values (4, 'PI4', 'C', 10, '2024-04-02', '2024-04-03'), (5, 'PI5', 'B', 20, '2024-04-05', '2024-04-05'), (6, 'PI6', 'C', 10, '2024-04-06', '2024-04-06');
insert into t_im_purinbillentry (fentryid, fid, fseq, fbaseqty) values (41, 4, 1, 12), (42, 4, 2, 3);
insert into t_im_saloutbill (fid, fbillno, fbillstatus, forgid) values (7, 'SO7', 'C', 10), (8, 'SO8', 'C', 20);
