/*
 * Sends cost-update notices to workflow event subscribers. Each public entry point first checks
 * that its event code is enabled and has at least one enabled subscription. It then reads cost
 * accounts, periods or cost records and publishes one or more JSON payloads through
 * EventServiceHelper. The payloads share the keys org, account, startDate, endDate and
 * entityNumber, and line-level notices add sets of material, bill form, business bill and business
 * bill entry ids. getRecodedList turns a cost-record filter into batched payloads, and
 * getSalOutBillNums supplies the sales-out bill type numbers that decide which lines count.
 */
package kd.fi.cal.common.helper;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.workflow.EventServiceHelper;
import kd.bos.util.JSONUtils;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.enums.AccountTypeEnum;
import kd.fi.cal.common.model.CalculateInParams;
import kd.fi.cal.common.model.InputCalDetailRowInfo;
import kd.fi.cal.common.model.SimpleSettleAccountParam;

/**
 * 自定义事件调用 Helper
 */
public class CalCustomEventCallHelper {
    private static final Log logger = LogFactory.getLog(CalCustomEventCallHelper.class);

    /**
     * 结账事件编码
     */
    private static final String calCheckoutCode = "cal_checkout_notice";
    /**
     * 异常成本更新通知
     */
    private static final String calRecSumExceptionCode = "cal_receisum_exception_notice";
    /**
     * 即时核算成本更新通知
     */
    private static final String calImmediateCode = "cal_immediate_accounting_notice";

    /**
     * API成本更新通知事件编码
     */
    private static final String calApiCostUpdateCode = "cal_api_costupdate_notice";

    /**
     * 销售拆单更新通知事件编码
     */
    public static final String calSalesSplitOrderNotice = "cal_sales_splitorder_notice";

    /**
     * 结账通知事件触发
     */
    public static void calCheckoutEventCall(SimpleSettleAccountParam simpleParam) {
        logger.info("结账通知事件触发。");
        // The activity check comes before any cost data is read, so a disabled or unsubscribed
        // event costs at most two small lookups and publishes nothing.
        boolean evenIsActive = getEvenIsActive(calCheckoutCode);
        if (!evenIsActive) {
            logger.info("结账通知，当前事件已禁用或无活跃的订阅事件。");
            return;
        }
        try {
            // Only a main cost account qualifies. For a non-main or unknown account, queryOne
            // returns null and nothing is published.
            QFilter filter = new QFilter("id", "=", simpleParam.getCostAccountId());
            filter.and("ismainaccount", "=", true);
            DynamicObject costAccountObj = QueryServiceHelper.queryOne("cal_bd_costaccount", "calorg", new QFilter[]{filter});
            if (costAccountObj != null) {
                // The current period id gives the begin and end dates that bound the notice.
                DynamicObject periodObj = QueryServiceHelper.queryOne("bd_period", "begindate,enddate", new QFilter[]{new QFilter("id", "=", simpleParam.getCurrentPeriodId())});
                Map<String, Object> paramMap = new HashMap<>(3);
                paramMap.put("org", costAccountObj.getLong("calorg"));// 组织
                paramMap.put("account", simpleParam.getCostAccountId());// 账簿
                paramMap.put("startDate", periodObj.getDate("begindate"));
                paramMap.put("endDate", periodObj.getDate("enddate"));
                paramMap.put("entityNumber", "cal_costrecord");
                String json = JSONUtils.toString(paramMap);
                // The checkout payload names only the org, account and period range, with no
                // material or bill sets, so it covers the whole period of that account rather than
                // individual lines.
                EventServiceHelper.triggerEventSubscribe(calCheckoutCode, json);
            }
        } catch (Exception e) {
            // 吞掉异常，输出日志，避免影响业务
            logger.info("自定义事件调用失败,事件编码==>{},失败信息==>{}", calCheckoutCode, e);
        }
    }

    /**
     * 异常成本更新通知事件触发
     */
    public static void calExceptionCostEventCall(Map<String, Object> paramMap) {
        // paramMap is read by the upper-case keys BILLSTATUS, COSTACCOUNT, YEAR, PERIODNUM and
        // PARAMLIST. Only status C reaches the publishing branch, and any other status ends the
        // method silently.
        logger.info("异常成本更新通知事件触发");
        boolean evenIsActive = getEvenIsActive(calRecSumExceptionCode);
        if (!evenIsActive) {
            logger.info("异常成本更新通知，当前事件已禁用或无活跃的订阅事件。");
            return;
        }
        // 审核状态
        if (paramMap.get("BILLSTATUS").equals("C")) {
            try {
                // COSTACCOUNT is parsed from its string form, so either a number or a numeric
                // string works. A non-numeric value throws NumberFormatException, which the catch
                // below logs.
                long costAccountId = Long.parseLong(paramMap.get("COSTACCOUNT").toString());
                QFilter accountFilter = new QFilter("id", "=", costAccountId);
                accountFilter.and("ismainaccount", "=", Boolean.TRUE);
                DynamicObject accountObj = QueryServiceHelper.queryOne("cal_bd_costaccount",
                        "calorg,calpolicy.periodtype as periodtype", new QFilter[]{accountFilter});
                if (accountObj == null) {
                    return;
                }
                // The period is found by the account's policy period type plus the year and period
                // number, not by a period id. No match ends the call with only a log line.
                QFilter periodFilter = new QFilter("periodtype", "=", accountObj.getLong("periodtype"));
                periodFilter.and("periodyear", "=", paramMap.get("YEAR"));
                periodFilter.and("periodnumber", "=", paramMap.get("PERIODNUM"));
                DynamicObject periodObj = QueryServiceHelper.queryOne("bd_period", "begindate,enddate", new QFilter[]{periodFilter});
                if (periodObj == null) {
                    logger.info("异常成本更新通知事件未获取到对应的会计期间");
                    return;
                }
                // PARAMLIST is a JSON array of row maps. Each kept row is read for billtype,
                // material, bizbillid and bizentryid.
                List<Map<String, Object>> paramList = SerializationUtils.fromJsonString((String) paramMap.get("PARAMLIST"), ArrayList.class);
                List<Map<String, Object>> resultList = new ArrayList<>(200);
                // The sales-out bill type numbers are loaded once and reused across the row loop.
                // If that set is empty, no row survives and nothing is sent.
                Set<String> salOutBillNums = getSalOutBillNums();
                for (Map<String, Object> map : paramList) {
                    Object billType = map.get("billtype");
                    // 只保留销售出库单据类型的数据
                    if (salOutBillNums.contains(billType.toString())) {
                        resultList.add(map);
                    }
                }
                if (!resultList.isEmpty()) {
                    // The batch size comes from a system parameter. Lists.partition cuts
                    // consecutive sublists and requires a positive size. The last sublist may be
                    // shorter: 450 kept rows with size 200 give three events of 200, 200 and 50
                    // rows.
                    Integer patchSize = CalDbParamServiceHelper.getInteger(CalDbParamConstant.COST_UPDATE_NOTICE_BATCHSIZE);
                    logger.info("异常成本更新通知分批数量==>{}", patchSize);
                    List<List<Map<String, Object>>> partition = Lists.partition(resultList, patchSize);
                    for (List<Map<String, Object>> mapList : partition) {
                        Map<String, Object> resultMap = new HashMap<>(mapList.size());
                        Set<Object> materialIds = new HashSet<>(mapList.size());
                        Set<Object> bizObject = new HashSet<>(mapList.size());
                        Set<Object> bizBillId = new HashSet<>(mapList.size());
                        Set<Object> bizBillEntryId = new HashSet<>(mapList.size());
                        resultMap.put("org", accountObj.getLong("calorg"));
                        resultMap.put("account", costAccountId);
                        resultMap.put("startDate", periodObj.getDate("begindate"));
                        resultMap.put("endDate", periodObj.getDate("enddate"));
                        resultMap.put("entityNumber", "cal_costrecord");
                        // bizObject is fixed to the sales-out form id because the rows were
                        // already narrowed to sales-out bill types. The entry id here comes from
                        // the bizentryid key.
                        bizObject.add("im_saloutbill");
                        // The sets drop repeated ids within a batch, so a payload can list fewer
                        // ids than it has rows.
                        for (Map<String, Object> map : mapList) {
                            materialIds.add(map.get("material"));
                            bizBillId.add(map.get("bizbillid"));
                            bizBillEntryId.add(map.get("bizentryid"));
                        }
                        resultMap.put("materialId", materialIds);
                        resultMap.put("bizObject", bizObject);
                        resultMap.put("bizBillId", bizBillId);
                        resultMap.put("bizBillEntryId", bizBillEntryId);
                        EventServiceHelper.triggerEventSubscribe(calRecSumExceptionCode, JSONUtils.toString(resultMap));
                    }
                }
            } catch (Exception e) {
                // 吞掉异常，输出日志，避免影响业务
                logger.info("自定义事件调用失败,事件编码==>{},失败信息==>{}", calRecSumExceptionCode, e);
            }
        }
    }

    /**
     * 入库汇总核算成本通知事件触发
     */
    public static void calRecSumEventCall(List<CalculateInParams> paramsList, Map<String, List> detailMap, long costAccount) {
        logger.info("入库汇总核算成本通知事件触发");
        // This method publishes under the same event code as the exception-cost notice, so both
        // share one activity check and one set of subscribers.
        boolean evenIsActive = getEvenIsActive(calRecSumExceptionCode);
        if (!evenIsActive) {
            logger.info("入库汇总核算成本通知，当前事件已禁用或无活跃的订阅事件。");
            return;
        }
        try {
            // Only detailMap entries whose key is the gather id of one of the given params are
            // used. Each such value is a list of JSON strings, one per InputCalDetailRowInfo.
            List<String> keyLists = paramsList.stream().map(CalculateInParams::getGatherID).collect(Collectors.toList());
            QFilter accountFilter = new QFilter("id", "=", costAccount);
            accountFilter.and("ismainaccount", "=", Boolean.TRUE);
            // This lookup only confirms that the account is a main account, and a non-main account
            // ends the call. The org it reads is not used later.
            DynamicObject accountObj = QueryServiceHelper.queryOne("cal_bd_costaccount",
                    "calorg", new QFilter[]{accountFilter});
            if (accountObj == null) {
                return;
            }
            List<String> paramList = new ArrayList<>();
            for (Map.Entry<String, List> entry : detailMap.entrySet()) {
                if (keyLists.contains(entry.getKey())) {
                    paramList.addAll(entry.getValue());
                }
            }
            List<InputCalDetailRowInfo> list = new ArrayList<>();
            Set<String> salOutBillNums = getSalOutBillNums();
            for (String param : paramList) {
                // Each JSON line is cast to InputCalDetailRowInfo and kept only when its bill type
                // number is an enabled sales-out type.
                InputCalDetailRowInfo info = (InputCalDetailRowInfo) JSONUtils.cast(param, InputCalDetailRowInfo.class);
                if (salOutBillNums.contains(info.getBillTypeNum())) {
                    list.add(info);
                }
            }
            if (!list.isEmpty()) {
                // This parameter serves as an upper limit on the row count and is not used to
                // partition. Batching below comes from getRecodedList.
                Integer maxSize = CalDbParamServiceHelper.getInteger(CalDbParamConstant.COST_UPDATE_NOTICE_OPENDETAIL_COUNT);
                logger.info("入库汇总核算成本对象销售出库单条数==>{}，分批数量==>{}", list.size(), maxSize);
                // 当单数大于阈值时，只按组织+账簿+期间发送一次整体通知
                if (list.size() > maxSize) {
                    // Above the limit, one summary event is built from the cost record of the
                    // first kept row, with all four id sets empty. For example, with a limit of
                    // 1000 and 1500 rows, exactly one event is sent. If that record is not under a
                    // main account, nothing is sent, and either way the method returns here.
                    QFilter filter1 = new QFilter("id", "=", list.get(0).getId());
                    filter1.and("costaccount.ismainaccount", "=", Boolean.TRUE);
                    DynamicObject dynamicObject = QueryServiceHelper.queryOne("cal_costrecord", "calorg,costaccount,period.begindate as begindate,period.enddate as enddate", new QFilter[]{filter1});
                    if (dynamicObject != null) {
                        Map<String, Object> resultMap = new HashMap<>(5);
                        resultMap.put("org", dynamicObject.getLong("calorg"));
                        resultMap.put("account", dynamicObject.getLong("costaccount"));
                        resultMap.put("startDate", dynamicObject.getDate("begindate"));
                        resultMap.put("endDate", dynamicObject.getDate("enddate"));
                        resultMap.put("entityNumber", "cal_costrecord");
                        resultMap.put("materialId", Sets.newHashSet());
                        resultMap.put("bizObject", Sets.newHashSet());
                        resultMap.put("bizBillId", Sets.newHashSet());
                        resultMap.put("bizBillEntryId", Sets.newHashSet());
                        EventServiceHelper.triggerEventSubscribe(calRecSumExceptionCode, JSONUtils.toString(resultMap));
                    }
                    return;
                }
                // Distinct cost record ids and materials narrow the follow-up query to the records
                // and materials of the kept lines.
                Set<Long> recordIds = list.stream().map(InputCalDetailRowInfo::getId).collect(Collectors.toSet());
                Set<Long> matIds = list.stream().map(InputCalDetailRowInfo::getMaterial).collect(Collectors.toSet());
                QFilter filter1 = new QFilter("id", "in", recordIds);
                filter1.and("costaccount.ismainaccount", "=", Boolean.TRUE);
                // Only entries with add-average, special, periodic first-out or moving weighted
                // average account types are reported.
                filter1.and("entry.accounttype", "in", new String[]{AccountTypeEnum.ADD_AVERAGE.getValue(),
                        AccountTypeEnum.SPECIAL_ACCT.getValue(), AccountTypeEnum.FIN_FOUT_PERIOD.getValue(),
                        AccountTypeEnum.MOVE_WEIGHTED_AVERAGE.getValue()});
                filter1.and("entry.material", "in", matIds);
                Map<String, Map<String, Object>> recodedList = getRecodedList(filter1);
                if (recodedList.isEmpty()) {
                    logger.info("入库汇总核算成本通知查询核算成本记录为空，过滤条件==>{}", filter1);
                    return;
                }
                // One event goes out per orgId@accountId@batch key that getRecodedList produced.
                for (Map.Entry<String, Map<String, Object>> recodeEntry : recodedList.entrySet()) {
                    String key = recodeEntry.getKey();
                    Map<String, Object> valueParam = recodeEntry.getValue();
                    logger.info("入库汇总核算成本通知根据核算组织+账薄传递参数，参数key==>{}", key);
                    // 发布事件给订阅者
                    EventServiceHelper.triggerEventSubscribe(calRecSumExceptionCode, JSONUtils.toString(valueParam));
                }
            }
        } catch (Exception e) {
            // 吞掉异常，输出日志，避免影响业务
            logger.info("自定义事件调用失败,事件编码==>{},失败信息==>{}", calRecSumExceptionCode, e);
        }
    }

    /**
     * 即时核算成本更新通知事件触发
     */
    public static void calImmediateAccountingEventCall(Set<Long> idSet) {
        logger.info("即时核算成本更新通知事件触发");
        boolean evenIsActive = getEvenIsActive(calImmediateCode);
        if (!evenIsActive) {
            logger.info("即时核算成本更新通知，当前事件已禁用或无活跃的订阅事件。");
            return;
        }
        try {
            // idSet holds business bill ids, matched against the cost record's bizbillid rather
            // than the record id.
            QFilter filter = new QFilter("bizbillid", "in", idSet);
            // The filter excludes initial bills and split-created records. It keeps moving
            // add-average and first-out entries whose inventory scheme and inventory type both
            // forward amounts, skips business types listed by CommonSettingHelper, and keeps only
            // sales-out records under a main account.
            filter.and("isinitbill", "=", Boolean.FALSE);
            filter.and("issplitcreate", "=", Boolean.FALSE);
            filter.and("entry.accounttype", "in", new String[]{AccountTypeEnum.MOVE_ADD_AVERAGE.getValue(), AccountTypeEnum.FIN_FOUT.getValue()});
            filter.and("invscheme.isforwardamount", "=", Boolean.TRUE);
            filter.and("entry.invtype.isforwardamount", "=", Boolean.TRUE);
            filter.and("biztype", "not in", CommonSettingHelper.getNotUpdBalBizType());
            filter.and("billtype.billformid", "=", "im_saloutbill");
            filter.and("costaccount.ismainaccount", "=", true);
            Map<String, Map<String, Object>> recodedList = getRecodedList(filter);
            if (recodedList.isEmpty()) {
                logger.info("即时核算成本更新通知查询核算成本记录为空，过滤条件==>{}",filter);
                return;
            }
            for (Map.Entry<String, Map<String, Object>> recodeEntry : recodedList.entrySet()) {
                String key = recodeEntry.getKey();
                Map<String, Object> valueParam = recodeEntry.getValue();
                logger.info("即时核算成本更新通知根据核算组织+账薄传递参数，参数key==>{}", key);
                // 发布事件给订阅者
                EventServiceHelper.triggerEventSubscribe(calImmediateCode, JSONUtils.toString(valueParam));
            }
        } catch (Exception e) {
            // 吞掉异常，输出日志，避免影响业务
            logger.info("自定义事件调用失败,事件编码==>{},失败信息==>{}", calImmediateCode, e);
        }
    }

    /**
     * API成本更新通知事件触发
     */
    public static void calApiCostUpdateEventCall(List<Long> idList) {
        logger.info("API成本更新通知事件触发");
        boolean evenIsActive = getEvenIsActive(calApiCostUpdateCode);
        if (!evenIsActive) {
            logger.info("API成本更新通知，当前事件已禁用或无活跃的订阅事件。");
            return;
        }
        // Querying and publishing run inside a new transaction handle. On any exception that
        // transaction is marked for rollback and the error is logged rather than thrown. The early
        // return below still closes the handle through try-with-resources.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                // idList holds cost record ids here. The account-type filter is the same as in
                // calRecSumEventCall.
                QFilter filter = new QFilter("id", "in", idList);
                filter.and("entry.accounttype", "in", new String[]{AccountTypeEnum.ADD_AVERAGE.getValue(),
                        AccountTypeEnum.SPECIAL_ACCT.getValue(), AccountTypeEnum.FIN_FOUT_PERIOD.getValue(),
                        AccountTypeEnum.MOVE_WEIGHTED_AVERAGE.getValue()});
                filter.and("billtype.billformid", "=", "im_saloutbill");
                filter.and("costaccount.ismainaccount", "=", Boolean.TRUE);
                Map<String, Map<String, Object>> recodedList = getRecodedList(filter);
                if (recodedList.isEmpty()) {
                    logger.info("API成本更新通知查询核算成本记录为空，过滤条件==>{}", filter);
                    return;
                }
                for (Map.Entry<String, Map<String, Object>> recodeEntry : recodedList.entrySet()) {
                    String key = recodeEntry.getKey();
                    Map<String, Object> valueParam = recodeEntry.getValue();
                    logger.info("即API成本更新通知根据核算组织+账薄传递参数，参数key==>{}", key);
                    // 发布事件给订阅者
                    EventServiceHelper.triggerEventSubscribe(calApiCostUpdateCode, JSONUtils.toString(valueParam));
                }
            } catch (Exception e) {
                tx.markRollback();
                // 吞掉异常，输出日志，避免影响业务
                logger.info("自定义事件调用失败,事件编码==>{},失败信息==>{}", calApiCostUpdateCode, e);
            }
        }
    }


    /**
     * 销售拆单通知事件触发
     */
    public static void calSalesSplitOrderEventCall(List<Long> recordIds) {
        logger.info("销售拆单通知事件触发");
        boolean evenIsActive = getEvenIsActive(calSalesSplitOrderNotice);
        if (!evenIsActive) {
            logger.info("销售拆单通知，当前事件已禁用或无活跃的订阅事件。");
            return;
        }

        // 获取拆单添加的销售出库单记录
        QFilter filter = new QFilter("id", "in", recordIds);
        filter.and("billtype.billformid", "=", "im_saloutbill");
        filter.and("costaccount.ismainaccount", "=", Boolean.TRUE);
        // This query runs outside any try block, so a failure here reaches the caller instead of
        // being logged. No account-type filter is applied, so every entry of the matching
        // sales-out records is included.
        Map<String, Map<String, Object>> recodedList = getRecodedList(filter);
        if (recodedList.isEmpty()) {
            logger.info("销售拆单获取核算成本记录为空，过滤条件==>{}", filter);
            return;
        }

        for (Map.Entry<String, Map<String, Object>> recodeEntry : recodedList.entrySet()) {
            String key = recodeEntry.getKey();
            Map<String, Object> valueParam = recodeEntry.getValue();
            logger.info("销售拆单获取根据核算组织+账薄传递参数，参数key==>{}", key);
            // 发布事件给订阅者
            try (TXHandle tx = TX.requiresNew()) {
                try {
                    EventServiceHelper.triggerEventSubscribe(calSalesSplitOrderNotice, JSONUtils.toString(valueParam));
                } catch (Exception e) {
                    // 吞掉异常，输出日志，避免影响业务
                    logger.info("销售拆单通知事件失败,事件编码==>{},失败信息==>{}", calSalesSplitOrderNotice, e);
                    tx.markRollback();
                }
            }
        }
    }

    /**
     * Runs the filter against cost records and groups the returned rows by org and account. Each
     * group is split into batches by the notice batch-size parameter, and each batch becomes one
     * payload. Keys take the form orgId@accountId@batchIndex. For example, org 10 and account 20
     * with 250 rows and a batch size of 100 give keys 10@20@0, 10@20@1 and 10@20@2. With no
     * matching rows, the result is an empty map.
     */
    private static Map<String, Map<String, Object>> getRecodedList(QFilter filter) {
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("cal_costrecord",
                "calorg,costaccount,period.begindate as begindate,period.enddate as enddate," +
                        "billtype.billformid as billtype,bizbillid,entry.material as material,entry.bizbillentryid as bizbillentryid", new QFilter[]{filter});
        Map<String, Map<String, Object>> resultMap = new HashMap<>(16);
        Map<String, List<DynamicObject>> dynamicMap = new HashMap<>(16);
        for (DynamicObject dynamicObject : dynamicObjects) {
            // The group key joins the org and account ids as strings with @, so rows from
            // different periods of the same pair fall into one group.
            String key = dynamicObject.getString("calorg") + "@" + dynamicObject.getString("costaccount");
            // 根据组织+账簿 做分组
            dynamicMap.computeIfAbsent(key, s -> new ArrayList<>()).add(dynamicObject);
        }
        // The batch size is read once per call and applies to every group. Batch size counts query
        // rows, not distinct records.
        Integer patchSize = CalDbParamServiceHelper.getInteger(CalDbParamConstant.COST_UPDATE_NOTICE_BATCHSIZE);
        for (Map.Entry<String, List<DynamicObject>> entry : dynamicMap.entrySet()) {
            List<DynamicObject> value = entry.getValue();
            // 根据参数设置对数据分批
            List<List<DynamicObject>> patchList = Lists.partition(value, patchSize);
            for (int i = 0; i < patchList.size(); i++) {
                Map<String, Object> param = new HashMap<>();
                List<DynamicObject> list = patchList.get(i);
                // The org, account and period dates of the payload come from the first row of the
                // batch. Each batch has at least one row because partition never yields empty
                // sublists.
                DynamicObject dynamicObject = list.get(0);
                param.put("org", dynamicObject.getLong("calorg"));
                param.put("account", dynamicObject.getLong("costaccount"));
                param.put("startDate", dynamicObject.getDate("begindate"));
                param.put("endDate", dynamicObject.getDate("enddate"));
                param.put("entityNumber", "cal_costrecord");
                Set<Object> materialIds = new HashSet<>(list.size());
                Set<Object> bizObject = new HashSet<>(list.size());
                Set<Object> bizBillId = new HashSet<>(list.size());
                Set<Object> bizBillEntryId = new HashSet<>(list.size());
                for (DynamicObject object : list) {
                    materialIds.add(object.getLong("material"));
                    // bizObject gathers the bill form ids of the batch rows, so it can hold
                    // several forms when the caller's filter does not pin the form.
                    bizObject.add(object.getString("billtype"));
                    bizBillId.add(object.getLong("bizbillid"));
                    bizBillEntryId.add(object.getLong("bizbillentryid"));
                }
                param.put("materialId", materialIds);
                param.put("bizObject", bizObject);
                param.put("bizBillId", bizBillId);
                param.put("bizBillEntryId", bizBillEntryId);
                // Appending the batch index keeps keys unique within a pair, so no batch
                // overwrites another in resultMap.
                resultMap.put(entry.getKey() + "@" + i, param);
            }
        }
        return resultMap;
    }

    /**
     * 判断当前指定的事件对应订阅是否启用。
     *
     * @param eventCode 事件编码
     */
    private static boolean getEvenIsActive(String eventCode) {
        // The event is matched by numberview and must itself have status true. A missing or
        // disabled event returns false without checking subscriptions.
        QFilter filter = new QFilter("numberview", "=", eventCode);
        filter.and("status", "=", true);
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("evt_event",
                "id", new QFilter[]{filter});
        if (dynamicObject == null) {
            return false;
        }
        QFilter subFilter = new QFilter("event", "=", dynamicObject.getLong("id"));
        subFilter.and("status", "=", true);
        // The method returns true only if at least one enabled subscription points at that event
        // id.
        return QueryServiceHelper.exists("evt_subscription", new QFilter[]{subFilter});
    }

    /**
     * 获取销售出库单所有已启用的单据类型编码
     */
    private static Set<String> getSalOutBillNums() {
        // The bill types must be enabled, have status C and belong to the sales-out form. Their
        // numbers are compared with the billtype values of incoming rows.
        QFilter filter = new QFilter("enable", "=", true);
        filter.and("status", "=", "C");
        filter.and("billformid", "=", "im_saloutbill");
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bos_billtype", "number", new QFilter[]{filter});
        return dynamicObjects.stream().map(r -> r.getString("number")).collect(Collectors.toSet());
    }
}
