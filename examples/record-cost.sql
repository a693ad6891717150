-- Cost records of cost account 30 (currency 70) for business bill entries 5011, 5021, 5031.
insert into t_cal_setting (fid, fisnewbalance) values (1, '0');
insert into t_cal_costaccount (fid, fnumber, fname) values (30, 'CA30', 'Main cost account');
insert into t_bd_currency (fid, fnumber, fname, famtprecision) values (70, 'CNY', 'Yuan', 2);
-- 191 and 192 audited; 193 is a split-created child of 191; 194 not audited.
insert into t_cal_calcostrecord (fid, fbillno, fbillstatus, fbizbillid, fcostaccountid, flocalcurrencyid, fissplitcreate) values (191, 'CR191', 'C', 5001, 30, 70, '0');
insert into t_cal_calcostrecord (fid, fbillno, fbillstatus, fbizbillid, fcostaccountid, flocalcurrencyid, fissplitcreate) values (192, 'CR192', 'C', 5002, 30, 70, '0');
insert into t_cal_calcostrecord (fid, fbillno, fbillstatus, fbizbillid, fcostaccountid, flocalcurrencyid, fissplitcreate) values (193, 'CR193', 'C', 5001, 30, 70, '1');
insert into t_cal_calcostrecord (fid, fbillno, fbillstatus, fbizbillid, fcostaccountid, flocalcurrencyid, fissplitcreate) values (194, 'CR194', 'A', 5003, 30, 70, '0');
insert into t_cal_calcostrecordentry (fentryid, fid, fseq, fbizbillentryid, fiscalculated, fbaseqty, funitactualcost, factualcost, funitmaterialcost, fmaterialcost, funitfee, ffee) values (1911, 191, 1, 5011, '1', 4, 12.5, 50.00, 10, 40.00, 2.5, 10.00);
insert into t_cal_calcostrecordentry (fentryid, fid, fseq, fbizbillentryid, fiscalculated, fbaseqty, funitactualcost, factualcost, funitmaterialcost, fmaterialcost, funitfee, ffee) values (1921, 192, 1, 5021, '0', 2, 8, 16.00, 8, 16.00, 0, 0);
insert into t_cal_calcostrecordentry (fentryid, fid, fseq, fbizbillentryid, fiscalculated, fbaseqty, funitactualcost, factualcost, funitmaterialcost, fmaterialcost, funitfee, ffee) values (1931, 193, 1, 5011, '1', 4, 12.5, 50.00, 10, 40.00, 2.5, 10.00);
insert into t_cal_calcostrecordentry (fentryid, fid, fseq, fbizbillentryid, fiscalculated, fbaseqty, funitactualcost, factualcost, funitmaterialcost, fmaterialcost, funitfee, ffee) values (1941, 194, 1, 5031, '0', 1, 9, 9.00, 9, 9.00, 0, 0);
