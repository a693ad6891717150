/*
 * Decides which business bills must be held back from cost synchronization, using the unfinished
 * stop-sync settings stored in cal_stopsyncbillset. Settings of type "cal" are matched against
 * cost-record rows through a chain of dataset joins (calorg, storage org, book date, account type,
 * warehouse, material), and each matched bill gets error info with code "4". Settings of type
 * "inv" are cached per storage org by init4InvStop. doStop4Inv then filters incoming bills against
 * that cache and writes a fail log for each stopped bill. Both paths append the stopped bill ids
 * to the setting's FFAILBILL_TAG column as a comma-prefixed list.
 */
package kd.fi.cal.common.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Field;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.DateType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.enums.ActionEnum;
import kd.fi.cal.common.model.SynBillErrInfo;
import kd.fi.cal.common.util.CommonUtils;

public class StopSyncBizBillHelper {
    private static final Log logger = LogFactory.getLog(StopSyncBizBillHelper.class);
    /**
     * Storage org id mapped to the id of an inv setting that has no book date; such a setting
     * stops every bill of that org. If one org has several undated settings, the last row read
     * overwrites the earlier ones.
     */
    private Map<Long, Long> invOrg2SettingIds = null;
    /**
     * Storage org id mapped to (setting book date mapped to setting id) for dated inv settings;
     * one org can hold several dated settings.
     */
    private Map<Long, Map<Date, Long>> invOrg2BookDate2SettingIdMaps = null;
    /**
     * Setting id mapped to the failbill_tag value read at load time.
     */
    private Map<Long, String> setting2failbill_tagMap = null;

    /**
     * Leaves the inv caches null; doStop4Inv loads them on its first call.
     */
    public StopSyncBizBillHelper() {
    }

    /**
     * Only "inv" preloads the caches; any other value, null included, leaves them null for lazy
     * loading.
     */
    public StopSyncBizBillHelper(String stopType) {
        if ("inv".equals(stopType)) {
            this.init4InvStop();
        }

    }

    /**
     * Replaces all three caches with fresh maps, so calling it again reloads the current
     * unfinished inv settings (isfinish "0") rather than merging with the old ones.
     */
    private void init4InvStop() {
        this.invOrg2SettingIds = new HashMap<>(16);
        this.invOrg2BookDate2SettingIdMaps = new HashMap<>(16);
        this.setting2failbill_tagMap = new HashMap<>(16);
        QFilter filter = new QFilter("stoptype", "=", "inv");
        filter.and("isfinish", "=", "0");
        DataSet invDS = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_stopsyncbillset", "id,storageorgunit,bookdate,failbill_tag", filter.toArray(), null);
        // Together with the catch and finally below, this behaves like try-with-resources: the
        // dataset is always closed, and a close failure during an earlier error is attached as
        // suppressed instead of hiding it.
        Throwable primaryError = null;

        try {
            for (Row row : invDS) {
                Long settingid = row.getLong("id");
                Long storageorgunitid = row.getLong("storageorgunit");
                Date bookDate = row.getDate("bookdate");
                String failbill_tag = row.getString("failbill_tag");
                // A setting without a book date goes into the undated map; a setting with one is
                // grouped under its org by date.
                if (bookDate == null) {
                    this.invOrg2SettingIds.put(storageorgunitid, settingid);
                } else {
                    this.invOrg2BookDate2SettingIdMaps.computeIfAbsent(storageorgunitid, k -> new HashMap<>(4)).put(bookDate, settingid);
                }

                this.setting2failbill_tagMap.put(settingid, failbill_tag);
            }
        } catch (Throwable error) {
            primaryError = error;
            throw error;
        } finally {
            if (invDS != null) {
                if (primaryError != null) {
                    try {
                        invDS.close();
                    } catch (Throwable closeError) {
                        primaryError.addSuppressed(closeError);
                    }
                } else {
                    invDS.close();
                }
            }

        }

    }

    /**
     * Both datasets are closed before anything is written, so the join result must be fully
     * materialized in the map first. Returns an empty map when no setting matches. An empty
     * calOrgIds reads settings of all cal orgs, because getStopSyncBizBillSetting then adds no
     * calorg filter.
     */
    public Map<Long, SynBillErrInfo> doStop(Set<Long> bizBillIds, Set<Long> calOrgIds) {
        DataSet settingDataSet = null;
        DataSet costRecordDataSet = null;
        Map<Long, Set<Long>> settingIdBizBillIdMap = null;

        try {
            settingDataSet = this.getStopSyncBizBillSetting(calOrgIds);
            costRecordDataSet = this.getCostRecord(bizBillIds);
            settingIdBizBillIdMap = this.joinSettingDatasSet(settingDataSet, costRecordDataSet);
        } finally {
            if (settingDataSet != null) {
                settingDataSet.close();
            }

            if (costRecordDataSet != null) {
                costRecordDataSet.close();
            }

        }

        Map<Long, SynBillErrInfo> stopBizBillMap = new HashMap<>(16);
        if (settingIdBizBillIdMap != null && !settingIdBizBillIdMap.isEmpty()) {
            this.stopSyncBizBill(settingIdBizBillIdMap);
            stopBizBillMap = this.getStopBizBillIdMap(settingIdBizBillIdMap);
        }

        return stopBizBillMap;
    }

    /**
     * Bill ids come from the map keys and cal org ids from each record's "calorg_id". A null or
     * empty map yields null after logging the elapsed milliseconds, whereas doStop returns an
     * empty map when bills exist but nothing matches.
     */
    public Map<Long, SynBillErrInfo> doStopSync(Map<Long, Set<DynamicObject>> costRecordMap) {
        long currtime = System.currentTimeMillis();
        Set<Long> bizBillIds = new HashSet<>(16);
        Set<Long> calOrgIds = new HashSet<>(16);
        if (costRecordMap != null && !costRecordMap.isEmpty()) {
            for (Map.Entry<Long, Set<DynamicObject>> entryMap : costRecordMap.entrySet()) {
                Long bizBillId = entryMap.getKey();
                bizBillIds.add(bizBillId);
                Set<DynamicObject> infos = entryMap.getValue();
                if (infos != null && !infos.isEmpty()) {
                    for (DynamicObject info : infos) {
                        Long orgId = info.getLong("calorg_id");
                        if (orgId != null) {
                            calOrgIds.add(orgId);
                        }
                    }
                }
            }
        }

        if (!bizBillIds.isEmpty()) {
            return this.doStop(bizBillIds, calOrgIds);
        } else {
            logger.info("StopSyncBizBillHelper-doStopSync-停止单据处理：" + (System.currentTimeMillis() - currtime));
            return null;
        }
    }

    /**
     * Builds an in-memory dataset with the same seven columns that getCostRecord yields, one row
     * per entry line. isAudit chooses whether the cal org is read from "calorg" or "calorg_id". A
     * bill with no entry lines adds no rows, but its cal org still narrows the settings read.
     */
    public Map<Long, SynBillErrInfo> getStopSynMap4InitCal(DynamicObject[] billarr, boolean isAudit) {
        RowMeta rowMeta = new RowMeta(new Field[]{new Field("bizbillid", DateType.LongType), new Field("calorg", DateType.LongType), new Field("storageorgunit", DateType.LongType), new Field("bookdate", DateType.TimestampType), new Field("accounttype", DateType.StringType), new Field("warehouse", DateType.LongType), new Field("material", DateType.LongType)});
        DataSetBuilder initCalDataSetBuilder = Algo.create(this.getClass().getName()).createDataSetBuilder(rowMeta);
        Set<Long> calorgSet = new HashSet<>(16);

        for (DynamicObject bill : billarr) {
            long calOrgId;
            if (isAudit) {
                calOrgId = bill.getLong("calorg");
            } else {
                calOrgId = bill.getLong("calorg_id");
            }

            long bizbillid = bill.getLong("bizbillid");
            calorgSet.add(calOrgId);
            Date bookDate = bill.getDate("bookdate");
            DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entryentity");

            for (DynamicObject entry : entrys) {
                long storageorgunit = entry.getLong("storageorgunit_id");
                String accounttype = entry.getString("accounttype");
                long warehouse = entry.getLong("warehouse_id");
                long material = entry.getLong("material_id");
                initCalDataSetBuilder.append(new Object[]{bizbillid, calOrgId, storageorgunit, bookDate, accounttype, warehouse, material});
            }
        }

        // A fresh instance is enough here because the cal path does not use the inv caches.
        StopSyncBizBillHelper stopSyncHelper = new StopSyncBizBillHelper();
        return stopSyncHelper.doStop4InitCal(calorgSet, initCalDataSetBuilder.build());
    }

    /**
     * The caller hands over ownership of initCalDataSet: it is closed here whether or not the join
     * succeeds.
     */
    public Map<Long, SynBillErrInfo> doStop4InitCal(Set<Long> calOrgIds, DataSet initCalDataSet) {
        DataSet settingDataSet = null;
        Map<Long, Set<Long>> settingIdBizBillIdMap = null;

        try {
            settingDataSet = this.getStopSyncBizBillSetting(calOrgIds);
            settingIdBizBillIdMap = this.joinSettingDatasSet(settingDataSet, initCalDataSet);
        } finally {
            if (settingDataSet != null) {
                settingDataSet.close();
            }

            if (initCalDataSet != null) {
                initCalDataSet.close();
            }

        }

        Map<Long, SynBillErrInfo> stopBizBillMap = new HashMap<>(16);
        if (settingIdBizBillIdMap != null && !settingIdBizBillIdMap.isEmpty()) {
            this.stopSyncBizBill(settingIdBizBillIdMap);
            stopBizBillMap = this.getStopBizBillIdMap(settingIdBizBillIdMap);
        }

        return stopBizBillMap;
    }

    /**
     * A null or empty array returns null. Otherwise the rows are built from the given records
     * instead of being queried, then run through the same join, tag update and result building as
     * the other doStop.
     */
    public Map<Long, SynBillErrInfo> doStop(DynamicObject[] costRecordSet) {
        if (costRecordSet != null && costRecordSet.length != 0) {
            Set<Long> calOrgSet = this.getAllCalOrgIds(costRecordSet);
            DataSet costRecordDS = null;
            DataSet settingDataSet = null;
            Map<Long, Set<Long>> settingIdBizBillIdMap = null;

            try {
                costRecordDS = this.buildCostRecordDS(costRecordSet);
                settingDataSet = this.getStopSyncBizBillSetting(calOrgSet);
                settingIdBizBillIdMap = this.joinSettingDatasSet(settingDataSet, costRecordDS);
            } finally {
                if (costRecordDS != null) {
                    costRecordDS.close();
                }

                if (settingDataSet != null) {
                    settingDataSet.close();
                }

            }

            Map<Long, SynBillErrInfo> stopBizBillMap = new HashMap<>(16);
            if (settingIdBizBillIdMap != null && !settingIdBizBillIdMap.isEmpty()) {
                this.stopSyncBizBill(settingIdBizBillIdMap);
                stopBizBillMap = this.getStopBizBillIdMap(settingIdBizBillIdMap);
            }

            return stopBizBillMap;
        } else {
            return null;
        }
    }

    /**
     * Header values (bill, cal org, storage org, book date) are repeated on each entry row. The
     * groupBy over all seven columns merges repeated combinations; for example, two entry lines
     * with the same account type, warehouse and material become one row.
     */
    private DataSet buildCostRecordDS(DynamicObject[] costRecordSet) {
        RowMeta rowMeta = new RowMeta(new Field[]{new Field("bizbillid", DateType.LongType), new Field("calorg", DateType.LongType), new Field("storageorgunit", DateType.LongType), new Field("bookdate", DateType.TimestampType), new Field("accounttype", DateType.StringType), new Field("warehouse", DateType.LongType), new Field("material", DateType.LongType)});
        DataSetBuilder costRecordDsBuilder = Algo.create(this.getClass().getName()).createDataSetBuilder(rowMeta);

        for (DynamicObject info : costRecordSet) {
            Long bizbillid = info.getLong("bizbillid");
            Long calOrgId = info.getLong("calorg_id");
            Long storageorgunit = info.getLong("storageorgunit_id");
            Date bookDate = info.getDate("bookdate");
            DynamicObjectCollection entry = info.getDynamicObjectCollection("entry");

            for (DynamicObject dynamicObject : entry) {
                String accounttype = dynamicObject.getString("accounttype");
                Long warehouse = dynamicObject.getLong("warehouse_id");
                Long material = dynamicObject.getLong("material_id");
                costRecordDsBuilder.append(new Object[]{bizbillid, calOrgId, storageorgunit, bookDate, accounttype, warehouse, material});
            }
        }

        DataSet dataSet = costRecordDsBuilder.build().groupBy(new String[]{"bizbillid", "calorg", "storageorgunit", "accounttype", "warehouse", "material", "bookdate"}).finish();
        return dataSet;
    }

    private Set<Long> getAllCalOrgIds(DynamicObject[] costRecordSet) {
        Set<Long> calOrgIds = new HashSet<>(16);

        for (DynamicObject info : costRecordSet) {
            calOrgIds.add(info.getLong("calorg_id"));
        }

        return calOrgIds;
    }

    /**
     * Every bill id under any setting gets code "4" and the localized stop message. A bill matched
     * by several settings appears only once, because the map key is the bill id.
     */
    private Map<Long, SynBillErrInfo> getStopBizBillIdMap(Map<Long, Set<Long>> settingIdBizBillIdMap) {
        Map<Long, SynBillErrInfo> stopBizBillMap = new HashMap<>(16);
        String msg = ResManager.loadKDString("同步单据服务停止", "StopSyncBizBillHelper_0", "fi-cal-common", new Object[0]);

        for (Set<Long> bizBillIds : settingIdBizBillIdMap.values()) {
            for (Long bizBillId : bizBillIds) {
                stopBizBillMap.put(bizBillId, new SynBillErrInfo("4", msg));
            }
        }

        return stopBizBillMap;
    }

    /**
     * requiresNew runs the tag update in its own transaction, separate from the caller's. Each
     * setting's tag is built as ",id1,id2" and then either set (when the column is null) or
     * appended. For example, an existing ",5" plus bills 7 and 9 becomes ",5,7,9" or ",5,9,7",
     * depending on HashSet order.
     */
    private void stopSyncBizBill(Map<Long, Set<Long>> settingIdBizBillIdMap) {
        if (!settingIdBizBillIdMap.isEmpty()) {
            TXHandle h = TX.requiresNew();
            Throwable primaryError = null;

            try {
                List<Object[]> updateList = new ArrayList<>(16);

                for (Map.Entry<Long, Set<Long>> longSetEntry : settingIdBizBillIdMap.entrySet()) {
                    Long settingid = longSetEntry.getKey();
                    Set<Long> failBillIds = longSetEntry.getValue();
                    StringBuilder failtag = new StringBuilder();

                    for (Long failBillId : failBillIds) {
                        failtag.append(",");
                        failtag.append(failBillId);
                    }

                    updateList.add(new Object[]{failtag.toString(), failtag.toString(), settingid});
                }

                DB.executeBatch(CommonUtils.getCalDBRouteKey(), "UPDATE T_CAL_STOPSYNCSET SET FFAILBILL_TAG = CASE WHEN FFAILBILL_TAG IS NULL THEN ? ELSE CONCAT(FFAILBILL_TAG,?) END WHERE FID = ?", updateList);
            } catch (Throwable error) {
                primaryError = error;
                throw error;
            } finally {
                if (h != null) {
                    if (primaryError != null) {
                        try {
                            h.close();
                        } catch (Throwable closeError) {
                            primaryError.addSuppressed(closeError);
                        }
                    } else {
                        h.close();
                    }
                }

            }

        }
    }

    // Narrows the bills step by step against each setting dimension; a zero or empty setting value matches any bill.
    private Map<Long, Set<Long>> joinSettingDatasSet(DataSet settingDataSet, DataSet costRecordDataSet) {
        DataSet dataSet = null;
        Map<Long, Set<Long>> settingIdBizBillIdMap = new HashMap<>(16);

        try {
            // Pairs each cost-record row with every setting of the same cal org and carries the
            // setting id forward. Rows whose cal org has no setting drop out here.
            dataSet = costRecordDataSet.join(settingDataSet, JoinType.INNER).on("calorg", "calorg").select(new String[]{"bizbillid", "storageorgunit", "accounttype", "warehouse", "material", "bookdate"}, new String[]{"settingid"}).finish();
            // Storage org step: a non-zero setting value must equal the bill's storage org, while
            // a zero setting keeps all rows paired with it. The two branches split the settings by
            // value, so each row comes from only one side.
            dataSet = dataSet.join(settingDataSet.where("storageorgunit<>0"), JoinType.INNER).on("settingid", "settingid").on("storageorgunit", "storageorgunit").select(new String[]{"bizbillid", "settingid", "accounttype", "warehouse", "material", "bookdate"}, null).finish().union(dataSet.join(settingDataSet.where("storageorgunit==0"), JoinType.INNER).on("settingid", "settingid").select(new String[]{"bizbillid", "settingid", "accounttype", "warehouse", "material", "bookdate"}, null).finish());
            // The bill date is renamed billbizdate so it can sit beside the setting's bookdate. A
            // row is kept when billbizdate is on or after bookdate; for example, a setting date D
            // keeps a bill dated D plus three days and drops one dated D minus one day. Settings
            // with a null bookdate keep all their rows.
            dataSet = dataSet.join(settingDataSet.where("bookdate<>null"), JoinType.INNER).on("settingid", "settingid").select(new String[]{"bizbillid", "settingid", "accounttype", "warehouse", "material", "bookdate as billbizdate"}, new String[]{"bookdate"}).finish().where("billbizdate >= bookdate").select("bizbillid,settingid,accounttype,warehouse,material").union(dataSet.join(settingDataSet.where("bookdate==null"), JoinType.INNER).on("settingid", "settingid").select(new String[]{"bizbillid", "settingid", "accounttype", "warehouse", "material"}, null).finish());
            // An empty or single-space account type in the setting acts as a wildcard; any other
            // value must match the row's account type exactly.
            dataSet = dataSet.join(settingDataSet.where("accounttype<>'' and accounttype<>' '"), JoinType.INNER).on("settingid", "settingid").on("accounttype", "accounttype").select(new String[]{"bizbillid", "settingid", "warehouse", "material"}, null).finish().union(dataSet.join(settingDataSet.where("accounttype=='' or accounttype==' '"), JoinType.INNER).on("settingid", "settingid").select(new String[]{"bizbillid", "settingid", "warehouse", "material"}, null).finish());
            // Warehouse step: zero in the setting matches any warehouse.
            dataSet = dataSet.join(settingDataSet.where("warehouse<>0"), JoinType.INNER).on("settingid", "settingid").on("warehouse", "warehouse").select(new String[]{"bizbillid", "settingid", "material"}, null).finish().union(dataSet.join(settingDataSet.where("warehouse==0"), JoinType.INNER).on("settingid", "settingid").select(new String[]{"bizbillid", "settingid", "material"}, null).finish());
            // Material step: zero in the setting matches any material. After this step only the
            // bill and setting ids remain.
            dataSet = dataSet.join(settingDataSet.where("material<>0"), JoinType.INNER).on("settingid", "settingid").on("material", "material").select(new String[]{"bizbillid", "settingid"}, null).finish().union(dataSet.join(settingDataSet.where("material==0"), JoinType.INNER).on("settingid", "settingid").select(new String[]{"bizbillid", "settingid"}, null).finish());
            // Several entry rows of one bill can survive for the same setting, so the grouping
            // reduces them to a single bill–setting pair.
            dataSet = dataSet.groupBy(new String[]{"bizbillid", "settingid"}).finish();

            for (Row row : dataSet) {
                Long bizbillid = row.getLong("bizbillid");
                Long settingid = row.getLong("settingid");
                Set<Long> bizbillIds = settingIdBizBillIdMap.get(settingid);
                if (bizbillIds == null) {
                    bizbillIds = new HashSet<>(16);
                    settingIdBizBillIdMap.put(settingid, bizbillIds);
                }

                bizbillIds.add(bizbillid);
            }
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }

        }

        return settingIdBizBillIdMap;
    }

    /**
     * Selecting entry fields flattens each cost record into one row per entry line. The groupBy
     * then removes repeated combinations, as buildCostRecordDS does.
     */
    private DataSet getCostRecord(Set<Long> bizBillIds) {
        QFilter q = new QFilter("bizbillid", "in", bizBillIds);
        DataSet costRecordDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord", "bizbillid,calorg,storageorgunit,bookdate,entry.accounttype as accounttype,entry.warehouse as warehouse,entry.material as material", q.toArray(), null);
        costRecordDataSet = costRecordDataSet.groupBy(new String[]{"bizbillid", "calorg", "storageorgunit", "accounttype", "warehouse", "material", "bookdate"}).finish();
        return costRecordDataSet;
    }

    /**
     * Reads only unfinished settings of type "cal". settingid is aliased because the join chain
     * keys on that name.
     */
    private DataSet getStopSyncBizBillSetting(Set<Long> calOrgIds) {
        QFilter q = new QFilter("isfinish", "=", "0");
        q.and("stoptype", "=", "cal");
        if (calOrgIds != null && !calOrgIds.isEmpty()) {
            q.and("calorg", "in", calOrgIds);
        }

        return QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_stopsyncbillset", "id as settingid,calorg,storageorgunit,accounttype,warehouse,material,bookdate", q.toArray(), null);
    }

    /**
     * Only the audit, unaudit, submit and unsubmit actions are checked. Other actions, null or
     * empty input, and the case of no inv settings all return infos unchanged. Otherwise the
     * result holds only the bills allowed to proceed.
     */
    public DynamicObject[] doStop4Inv(String actionName, Map params, DynamicObject[] infos, String serviceType) {
        if (infos != null && infos.length != 0) {
            if (!ActionEnum.AUDIT.getValue().equals(actionName) && !ActionEnum.UN_AUDIT.getValue().equals(actionName) && !ActionEnum.SUBMIT.getValue().equals(actionName) && !ActionEnum.UN_SUBMIT.getValue().equals(actionName)) {
                return infos;
            } else {
                // Covers instances built without "inv"; after this call both caches are non-null.
                if (this.invOrg2SettingIds == null || this.invOrg2BookDate2SettingIdMaps == null) {
                    this.init4InvStop();
                }

                return this.invOrg2SettingIds.isEmpty() && this.invOrg2BookDate2SettingIdMaps.isEmpty() ? infos : this.getValidateBizBill4Inv(params, infos, serviceType, actionName);
            }
        } else {
            return infos;
        }
    }

    /**
     * Uses the entity type of infos[0] for all bills. Each bill found is checked against the
     * undated and dated settings of its storage org. Stopped bills get a fail log (an existing one
     * is updated, otherwise a new one is created) and are appended to the settings' tags. The
     * bills left over are returned.
     */
    private DynamicObject[] getValidateBizBill4Inv(Map params, DynamicObject[] infos, String serviceType, String actionName) {
        // The parameters are serialized once and written into every log created or updated in this
        // call.
        String paramMap = SerializationUtils.toJsonString(params);
        Map<Long, DynamicObject> id2BizbillMap = new HashMap<>(infos.length);
        Set<Long> bizbillids = new HashSet<>(infos.length);
        String bizentityobject = infos[0].getDataEntityType().getName();
        Map<Long, Set<String>> settingid2Bizbillids = new HashMap<>(16);

        for (DynamicObject info : infos) {
            Long bizBillid = info.getLong("id");
            bizbillids.add(bizBillid);
            id2BizbillMap.put(bizBillid, info);
        }

        // Normally one row per bill, but for unaudit the rows can come from cost records, where
        // one bill may have several rows.
        DynamicObjectCollection records = this.getBillInfos(bizbillids, bizentityobject, actionName);
        Set<DynamicObject> newServiceLogs = new HashSet<>(16);
        Set<DynamicObject> saveServiceLogs = new HashSet<>(16);
        Set<Long> existLogBizbillids = new HashSet<>(16);

        for (DynamicObject record : records) {
            existLogBizbillids.add(record.getLong("bizbillid"));
        }

        QFilter f = new QFilter("bizbillid", "in", existLogBizbillids);
        f.and("actionname", "=", actionName);
        String selectProperties = "id,actionname,parammap_tag,parammap,success,exetime,bizentityobject,bizbillid,bizbillnumber,org,log,log_tag,servicetype,isclose,closereason";
        DynamicObject[] logs = null;
        // Audit and unaudit use cal_businesslog; submit and unsubmit use cal_syncbizbillrecord.
        // createFailServiceLog picks its entity the same way.
        if (!ActionEnum.AUDIT.getValue().equals(actionName) && !ActionEnum.UN_AUDIT.getValue().equals(actionName)) {
            logs = BusinessDataServiceHelper.load("cal_syncbizbillrecord", selectProperties, new QFilter[]{f});
        } else {
            logs = BusinessDataServiceHelper.load("cal_businesslog", selectProperties, new QFilter[]{f});
        }

        // Keyed by bill id, so when one bill has several logs for this action, the last one loaded
        // is the one updated.
        Map<Long, DynamicObject> logMap = new HashMap<>(logs.length);
        if (logs != null && logs.length > 0) {
            for (DynamicObject log : logs) {
                logMap.put(log.getLong("bizbillid"), log);
            }
        }

        existLogBizbillids.clear();

        for (DynamicObject record : records) {
            boolean isFail = false;
            Long bizbillid = record.getLong("bizbillid");
            Date bookDate = record.getDate("bookdate");
            Long invorg = record.getLong("storageorgunit");
            // An undated setting for the org stops the bill whatever its book date.
            Long settingId = this.invOrg2SettingIds.get(invorg);
            if (settingId != null) {
                isFail = true;
                // Removing the bill from id2BizbillMap is what keeps it out of the returned array.
                id2BizbillMap.remove(bizbillid);
                Set<String> failbillids = settingid2Bizbillids.get(settingId);
                if (failbillids == null) {
                    failbillids = new HashSet<>(16);
                    settingid2Bizbillids.put(settingId, failbillids);
                }

                failbillids.add(bizbillid.toString());
            }

            Map<Date, Long> map = this.invOrg2BookDate2SettingIdMaps.get(invorg);
            if (map != null) {
                for (Map.Entry<Date, Long> dateLongEntry : map.entrySet()) {
                    Date date = dateLongEntry.getKey();
                    settingId = dateLongEntry.getValue();
                    // A dated setting stops bills whose book date is on or after the setting date.
                    // Every dated setting for the org is checked, so one bill can be tagged under
                    // several settings. A bill with no book date matches no dated setting.
                    if (bookDate != null && date.compareTo(bookDate) <= 0) {
                        isFail = true;
                        id2BizbillMap.remove(bizbillid);
                        Set<String> failbillids = settingid2Bizbillids.get(settingId);
                        if (failbillids == null) {
                            failbillids = new HashSet<>(16);
                            settingid2Bizbillids.put(settingId, failbillids);
                        }

                        failbillids.add(bizbillid.toString());
                    }
                }
            }

            // add returns false for a bill already logged, so a bill with several record rows gets
            // exactly one log.
            if (isFail && existLogBizbillids.add(bizbillid)) {
                DynamicObject logInfo = logMap.get(bizbillid);
                if (logInfo != null) {
                    saveServiceLogs.add(this.updateFailServiceLog(paramMap, actionName, serviceType, bizentityobject, record, logInfo));
                } else {
                    newServiceLogs.add(this.createFailServiceLog(paramMap, actionName, serviceType, bizentityobject, record));
                }
            }
        }

        // New logs join the caller's transaction (required). An Exception while saving them is
        // logged and not rethrown, so the tag update below still runs.
        if (!newServiceLogs.isEmpty()) {
            try {
                TXHandle h = TX.required();
                Throwable primaryError = null;

                try {
                    SaveServiceHelper.save(newServiceLogs.toArray(new DynamicObject[0]));
                } catch (Throwable error) {
                    primaryError = error;
                    throw error;
                } finally {
                    if (h != null) {
                        if (primaryError != null) {
                            try {
                                h.close();
                            } catch (Throwable closeError) {
                                primaryError.addSuppressed(closeError);
                            }
                        } else {
                            h.close();
                        }
                    }

                }
            } catch (Exception e) {
                logger.error("StopSyncBizBillHelper getValidateBizBill4Inv", e);
            }
        }

        // Unlike the new logs, a failure while saving updated logs propagates to the caller.
        if (!saveServiceLogs.isEmpty()) {
            TXHandle h = TX.required();
            Throwable primaryError = null;

            try {
                SaveServiceHelper.save(saveServiceLogs.toArray(new DynamicObject[0]));
            } catch (Throwable error) {
                primaryError = error;
                throw error;
            } finally {
                if (h != null) {
                    if (primaryError != null) {
                        try {
                            h.close();
                        } catch (Throwable closeError) {
                            primaryError.addSuppressed(closeError);
                        }
                    } else {
                        h.close();
                    }
                }

            }
        }

        // Unlike stopSyncBizBill, no new transaction is opened here, so this update commits or
        // rolls back with the caller. Ids are already strings, so the tag is built with
        // String.join, for example ",12,15".
        if (!settingid2Bizbillids.isEmpty()) {
            List<Object[]> updateList = new ArrayList<>(16);

            for (Map.Entry<Long, Set<String>> longSetEntry : settingid2Bizbillids.entrySet()) {
                Long settingid = longSetEntry.getKey();
                Set<String> failBillIds = longSetEntry.getValue();
                String failtag = "," + String.join(",", failBillIds);
                updateList.add(new Object[]{failtag, failtag, settingid});
            }

            DB.executeBatch(CommonUtils.getCalDBRouteKey(), "UPDATE T_CAL_STOPSYNCSET SET FFAILBILL_TAG = CASE WHEN FFAILBILL_TAG IS NULL THEN ? ELSE CONCAT(FFAILBILL_TAG,?) END WHERE FID = ?", updateList);
        }

        // Returns the unstopped bills in HashMap order, which is not necessarily the input order.
        return id2BizbillMap.values().toArray(new DynamicObject[0]);
    }

    /**
     * Reuses an existing log row for this bill and action and sets success "4". It also resets
     * isclose to '0' and clears closereason, so a previously closed log becomes open again. Unlike
     * createFailServiceLog, it leaves bookdate unchanged.
     */
    private DynamicObject updateFailServiceLog(String paramMap, String actionName, String serviceType, String bizentityobject, DynamicObject record, DynamicObject log) {
        log.set("servicetype", serviceType);
        log.set("actionname", actionName);
        log.set("parammap_tag", paramMap);
        log.set("parammap", paramMap);
        log.set("success", "4");
        log.set("exetime", new Date());
        log.set("bizentityobject", bizentityobject);
        log.set("bizbillid", record.get("bizbillid"));
        log.set("bizbillnumber", record.get("billnumber"));
        log.set("org", record.get("storageorgunit"));
        String msg = ResManager.loadKDString("同步单据服务停止", "StopSyncBizBillHelper_0", "fi-cal-common", new Object[0]);
        log.set("log", msg);
        log.set("log_tag", msg);
        log.set("isclose", '0');
        log.set("closereason", null);
        return log;
    }

    /**
     * For unaudit, it first looks for cost records of these bills and entity type and uses them
     * when any exist. Otherwise it queries the bill itself: the org field is the entity's main
     * org, or "org" when none is set. The book-date field is the source field mapped to "bookdate"
     * by an enabled cal_calbillrule, or else the entity's own "bookdate" property.
     */
    private DynamicObjectCollection getBillInfos(Set<Long> bizbillids, String bizentityobject, String actionName) {
        if (ActionEnum.UN_AUDIT.getValue().equals(actionName)) {
            QFilter filter = new QFilter("bizbillid", "in", bizbillids);
            filter.and("bizentityobject", "=", bizentityobject);
            DynamicObjectCollection coll = QueryServiceHelper.query("cal_costrecord", "bizbillid,bookdate,billnumber,storageorgunit", filter.toArray(), null);
            if (coll != null && !coll.isEmpty()) {
                return coll;
            }
        }

        MainEntityType type = MetadataServiceHelper.getDataEntityType(bizentityobject);
        String mainOrgName = type.getMainOrg();
        if (StringUtils.isEmpty(mainOrgName)) {
            mainOrgName = "org";
        }

        String bookDateField = null;
        QFilter filter = new QFilter("sourcebill", "=", bizentityobject);
        filter.and("enable", "=", Boolean.TRUE);
        filter.and("fieldmap.calfield", "=", "bookdate");
        DynamicObject calBillSyncSetting = QueryServiceHelper.queryOne("cal_calbillrule", "fieldmap.sourcefield", filter.toArray());
        if (calBillSyncSetting != null) {
            bookDateField = calBillSyncSetting.getString("fieldmap.sourcefield");
        }

        if (StringUtils.isEmpty(bookDateField)) {
            IDataEntityProperty bookDate = type.findProperty("bookdate");
            if (bookDate != null) {
                bookDateField = "bookdate";
            }
        }

        // The aliases give both sources the same column names (bizbillid, billnumber,
        // storageorgunit, bookdate), which getValidateBizBill4Inv reads.
        String selectFields = "id as bizbillid,billno  as billnumber," + mainOrgName + " as storageorgunit," + bookDateField + " as bookdate";
        QFilter billFilter = new QFilter("id", "in", bizbillids);
        return QueryServiceHelper.query(bizentityobject, selectFields, billFilter.toArray(), null);
    }

    /**
     * Builds an unsaved log with success "4" and the localized stop message;
     * getValidateBizBill4Inv saves all new logs together. Unlike updateFailServiceLog, it also
     * copies the bill's book date.
     */
    private DynamicObject createFailServiceLog(String paramMap, String actionName, String serviceType, String bizentityobject, DynamicObject record) {
        DynamicObject log = null;
        if (!ActionEnum.AUDIT.getValue().equals(actionName) && !ActionEnum.UN_AUDIT.getValue().equals(actionName)) {
            log = BusinessDataServiceHelper.newDynamicObject("cal_syncbizbillrecord");
        } else {
            log = BusinessDataServiceHelper.newDynamicObject("cal_businesslog");
        }

        log.set("servicetype", serviceType);
        log.set("actionname", actionName);
        log.set("parammap_tag", paramMap);
        log.set("parammap", paramMap);
        log.set("success", "4");
        log.set("exetime", new Date());
        log.set("bookdate", record.get("bookdate"));
        log.set("bizentityobject", bizentityobject);
        log.set("bizbillid", record.get("bizbillid"));
        log.set("bizbillnumber", record.get("billnumber"));
        log.set("org", record.get("storageorgunit"));
        String msg = ResManager.loadKDString("同步单据服务停止", "StopSyncBizBillHelper_0", "fi-cal-common", new Object[0]);
        log.set("log", msg);
        log.set("log_tag", msg);
        return log;
    }
}
