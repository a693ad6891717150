-- Outbound costing of cost accounts 30 (org 10) and 32 (org 14) asks for a data check before it runs; the check
-- task 800 lists items 810 (negative balance, forbid) and 811 (uncosted inbound, warning); item 812 is not asked.
insert into t_org_org (fid, fnumber, fname) values (10, 'C10', 'Eastern costing org');
insert into t_org_org (fid, fnumber, fname) values (14, 'C14', 'Western costing org');
insert into t_cal_costaccount (fid, fnumber, fname, fcalorgid) values (30, 'CA30', 'Main cost account', 10);
insert into t_cal_costaccount (fid, fnumber, fname, fcalorgid) values (32, 'CA32', 'West cost account', 14);
insert into t_cal_datacheck_item (fid, fnumber, fname, fplugin, ftips) values (810, 'DC01', 'Negative balance', 'kd.fi.cal.business.datacheck.item.NegativeBalanceCheck', 'Stock must not go below zero');
insert into t_cal_datacheck_item (fid, fnumber, fname, fplugin, ftips) values (811, 'DC02', 'Uncosted inbound', 'kd.fi.cal.business.datacheck.item.NoCostInCheck', 'Inbound entries need a cost');
insert into t_cal_datacheck_item (fid, fnumber, fname, fplugin, ftips) values (812, 'DC03', 'Unused item', 'kd.fi.cal.business.datacheck.item.Unused', 'not asked');
insert into t_cal_datacheck_task (fid, fpurpose) values (800, 'D');
