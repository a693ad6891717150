-- Transfer bill 900 (business entries 901, 902) was synchronised into an inbound and an outbound cal bill;
-- transfer bill 910 (entry 911) into an outbound cal bill. The business group record has one entry per cal bill entry.
insert into t_cal_incalbill (fid, fbillno, fbizbillid) values (100, 'IN-100', 900);
insert into t_cal_incalbillentry (fentryid, fid, fseq, fbizbillentryid, fislastentry) values (1001, 100, 1, 901, '0');
insert into t_cal_incalbillentry (fentryid, fid, fseq, fbizbillentryid, fislastentry) values (1002, 100, 2, 902, '0');
insert into t_cal_outcalbill (fid, fbillno, fbizbillid) values (200, 'OUT-200', 900);
insert into t_cal_outcalbillentry (fentryid, fid, fseq, fbizbillentryid, fislastentry) values (2001, 200, 1, 901, '0');
insert into t_cal_outcalbillentry (fentryid, fid, fseq, fbizbillentryid, fislastentry) values (2002, 200, 2, 902, '1');
insert into t_cal_outcalbill (fid, fbillno, fbizbillid) values (210, 'OUT-210', 910);
insert into t_cal_outcalbillentry (fentryid, fid, fseq, fbizbillentryid, fislastentry) values (2101, 210, 1, 911, '0');
insert into t_cal_bizgrouprecord (fid) values (300);
insert into t_cal_bizgrouprecordentry (fentryid, fid, fseq, fcalentryid, fislastentry) values (3001, 300, 1, 1001, '0');
insert into t_cal_bizgrouprecordentry (fentryid, fid, fseq, fcalentryid, fislastentry) values (3002, 300, 2, 1002, '0');
insert into t_cal_bizgrouprecordentry (fentryid, fid, fseq, fcalentryid, fislastentry) values (3003, 300, 3, 2001, '0');
insert into t_cal_bizgrouprecordentry (fentryid, fid, fseq, fcalentryid, fislastentry) values (3004, 300, 4, 2002, '1');
insert into t_cal_bizgrouprecordentry (fentryid, fid, fseq, fcalentryid, fislastentry) values (3005, 300, 5, 2101, '0');
