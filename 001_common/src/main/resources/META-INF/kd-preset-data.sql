-- Preset data of the costing application, put in when the database is created, as the host installs an
-- application's preset rows. Data that wants another value updates the row, e.g.
-- update t_cal_dbparam set fvalue = '1' where fnumber = 'new_feeshare_batchsize';
-- Costing db parameters (cal_dbparam, read with CalDbParamServiceHelper), each value as the code implies it:
-- entries per standard-cost request: "1200 entries with a size of 500 give calls of 500, 500 and 200" (StandardCostHelper)
insert into t_cal_dbparam (fid, fnumber, fvalue) values (900000001, 'common_splitbatchnum', '500');
-- ids per "in" query: the 5000 that the other id splits of CalGroupDiffBillServiceImpl and CommonUtils use
insert into t_cal_dbparam (fid, fnumber, fvalue) values (900000002, 'query_in_spritsize', '5000');
-- records per new fee share batch: "250 records with a size of 100 give chunks of 100, 100 and 50" (CalNewFeeShareServiceImpl)
insert into t_cal_dbparam (fid, fnumber, fvalue) values (900000003, 'new_feeshare_batchsize', '100');
-- lease in seconds of the new fee share's locks: ten minutes, well over the 140 s a second share waits for them
insert into t_cal_dbparam (fid, fnumber, fvalue) values (900000004, 'new_feeshare_redislock_expiretime', '600');
-- rows per cost update notice: "450 rows ... with a batch size of 200" (CalCustomEventCallHelper)
insert into t_cal_dbparam (fid, fnumber, fvalue) values (900000005, 'cost_update_notice_batchsize', '200');
-- above this many sale-out rows one overall notice: one batch, as its log line calls it the batch size (分批数量)
insert into t_cal_dbparam (fid, fnumber, fvalue) values (900000006, 'cost_update_notice_opendetail_count', '200');
-- seconds a cached material category set lives: the hour MaterialCategoryHelper falls back to
insert into t_cal_dbparam (fid, fnumber, fvalue) values (900000007, 'material_category_timeout', '3600');
