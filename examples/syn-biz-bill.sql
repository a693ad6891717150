-- L1: costing org 10 with cost accounts 40-42; initial inventory bills IB1-IB3 of inventory org 20; cost types by org; cost records 70-73.
insert into t_org_org (fid, fnumber, fname) values (10, 'C10', 'Org 10'), (12, 'O12', 'Owner 12'), (20, 'I20', 'Inv org 20'), (22, 'I22', 'Inv org 22');
insert into t_bd_period (fid, fnumber, fperiodyear, fperiodnumber, fbegindate, fenddate) values (41, '2024-02', 2024, 2, '2024-02-01', '2024-02-29'), (42, '2024-03', 2024, 3, '2024-03-01', '2024-03-31');
-- account 40 starts 2024-03, not initialised; 41 starts 2024-02, not initialised; 42 ended initialisation
insert into t_cal_costaccount (fid, fnumber, fname, fcalorgid) values (40, 'CA40', 'Account 40', 10), (41, 'CA41', 'Account 41', 10), (42, 'CA42', 'Account 42', 10);
insert into t_cal_sysctrl (fid, forgid) values (50, 10);
insert into t_cal_sysctrlentry (fentryid, fid, fseq, fcostaccountid, fstartperiodid, fcurrentperiodid) values (501, 50, 1, 40, 42, 0), (502, 50, 2, 41, 41, 0), (503, 50, 3, 42, 41, 42);
insert into t_im_initbill (fid, fbillno, fbillstatus, forgid, fbiztime) values (1, 'IB1', 'C', 20, '2024-01-20'), (2, 'IB2', 'C', 20, '2024-02-15'), (3, 'IB3', 'C', 20, '2024-03-01');
-- cost types: account 40 in inv org 22 -> 85; in the rest of org 10 -> 86 (2024); 87 disabled
insert into t_cad_costtype (fid, fnumber, fname) values (85, 'CT85', 'Type 85'), (86, 'CT86', 'Type 86'), (87, 'CT87', 'Type 87');
insert into t_cal_costtypeorg (fid, fcostaccountid, fcalorgid, fstorageorgunitid, fcosttypeid, feffectdate, finvaliddate, fbizstatus) values
 (60, 40, 10, 22, 85, '2024-01-01', '2024-12-31', '1'), (61, 40, 10, 0, 86, '2024-01-01', '2024-12-31', '1'), (62, 40, 10, 20, 87, '2024-01-01', '2024-12-31', '0');
insert into t_cal_calcostrecord (fid, fcalorgid, fcostaccountid, fstorageorgunitid, fbookdate, fbizbillid) values
 (70, 10, 40, 22, '2024-06-05', 700), (71, 10, 40, 20, '2024-06-05', 701), (72, 10, 40, 22, '2023-12-31', 702), (73, 10, 40, 20, '2024-06-05', 703);
insert into t_cal_calcostrecordentry (fentryid, fid, fseq, faccounttype) values (701, 70, 1, 'D'), (711, 71, 1, 'D'), (721, 72, 1, 'D'), (731, 73, 1, 'B');
