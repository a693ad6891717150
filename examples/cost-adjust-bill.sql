-- Two audited inbound cost records of cost account 30 (costing org 10, period 2024-02); a fee of the purchase
-- (expense item 70) is shared onto their entries, a not yet invoiced one is estimated.
insert into t_org_org (fid, fnumber, fname) values (10, 'C10', 'Eastern costing org');
insert into t_cal_costaccount (fid, fnumber, fname, fcalorgid) values (30, 'CA30', 'Main cost account', 10);
insert into t_bd_period (fid, fnumber, fperiodyear, fperiodnumber, fbegindate, fenddate) values (41, '2024-02', 2024, 2, '2024-02-01', '2024-02-29');
insert into t_bd_material (fid, fnumber, fname) values (80, 'M80', 'Steel sheet');
insert into t_bd_material (fid, fnumber, fname) values (81, 'M81', 'Copper wire');
insert into t_cal_calcostrecord (fid, fbillno, fbillstatus, fcalorgid, fcostaccountid, fperiodid, fbookdate, fbizdate, fstorageorgunitid, flocalcurrencyid)
  values (400, 'CR-400', 'C', 10, 30, 41, '2024-02-10', '2024-02-09', 10, 1);
insert into t_cal_calcostrecordentry (fentryid, fid, fseq, fmaterialid, fcalrangeid, faccounttype, fbaseqty, factualcost) values (4001, 400, 1, 80, 90, 'A', 10, 1000);
insert into t_cal_calcostrecordentry (fentryid, fid, fseq, fmaterialid, fcalrangeid, faccounttype, fbaseqty, factualcost) values (4002, 400, 2, 81, 90, 'A', 5, 250);
insert into t_cal_calcostrecord (fid, fbillno, fbillstatus, fcalorgid, fcostaccountid, fperiodid, fbookdate, fbizdate, fstorageorgunitid, flocalcurrencyid)
  values (410, 'CR-410', 'C', 10, 30, 41, '2024-02-20', '2024-02-20', 10, 1);
insert into t_cal_calcostrecordentry (fentryid, fid, fseq, fmaterialid, fcalrangeid, faccounttype, fbaseqty, factualcost) values (4101, 410, 1, 80, 90, 'A', 4, 400);
