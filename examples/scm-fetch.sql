-- L3: owner 11 in inventory org 10; inventory balances, an initial bill and March bills of materials M70 and M72; two inventory switches.
insert into t_bd_material (fid, fnumber, fname) values (70, 'M70', 'Material 70'), (72, 'M72', 'Material 72');
insert into t_bd_materialinvinfo (fid, fmasteridid) values (71, 70), (73, 72);
insert into t_bd_invtype (fid, fnumber, fisforwardamount) values (90, 'T90', '1');
insert into t_im_invscheme (fid, fnumber, fisinupdate, fisoutupdate, fisforwardamount) values (91, 'S91', '1', '1', '1');
-- balances of owner 11 in org 10: M70 January closed (end 40, in 50, out 10), February open (end 65, in 30, out 5);
-- M72 only February (end 12, in 12, out 0)
insert into t_im_invbalance (fid, forgid, fmaterialid, finvtypeid, fownertype, fownerid, fperiod, fendperiod, fbalancetype, fendbaseqty, finbaseqty, foutbaseqty) values
 (1, 10, 70, 90, 'bos_org', 11, 202401, 202401, '2', 40, 50, 10),
 (2, 10, 70, 90, 'bos_org', 11, 202402, 999912, '2', 65, 30, 5),
 (3, 10, 72, 90, 'bos_org', 11, 202402, 999912, '2', 12, 12, 0);
insert into t_im_initbill (fid, fbillno, fbillstatus, forgid, fbiztime) values (3, 'IB3', 'C', 10, '2024-01-03');
insert into t_im_initbillentry (fentryid, fid, fseq, fmaterialid, finvtypeid, fownertype, fownerid, fyreceivebaseqty, fysendbaseqty) values (31, 3, 1, 71, 90, 'bos_org', 11, 8, 3);
-- March: M70 received 25 (03-04) and issued 7 (03-12); M72 received 4 (03-02); after the end date M70 received 500
insert into t_im_purinbill (fid, fbillno, fbillstatus, forgid, finvschemeid, fbiztime, fisinitbill) values (4, 'PI4', 'C', 10, 91, '2024-03-04', '0'), (6, 'PI6', 'C', 10, 91, '2024-03-22', '0'), (8, 'PI8', 'C', 10, 91, '2024-03-02', '0');
insert into t_im_purinbillentry (fentryid, fid, fseq, fmaterialid, fownertype, fownerid, finvtypeid, fbaseqty, flogisticsbill) values (41, 4, 1, 71, 'bos_org', 11, 90, 25, '0'), (61, 6, 1, 71, 'bos_org', 11, 90, 500, '0'), (81, 8, 1, 73, 'bos_org', 11, 90, 4, '0');
insert into t_im_saloutbill (fid, fbillno, fbillstatus, forgid, finvschemeid, fbiztime, fisinitbill) values (5, 'SO5', 'C', 10, 91, '2024-03-12', '0');
insert into t_im_saloutbillentry (fentryid, fid, fseq, fmaterialid, foutownertype, foutownerid, foutinvtypeid, fbaseqty, flogisticsbill) values (51, 5, 1, 71, 'bos_org', 11, 90, 7, '0');
insert into t_sbs_scmcapplevelparam (fid, fnumber, fenable) values (7, 'INV0005', '0'), (8, 'INV0004', '1');
