/*
 * Ends or reverses the business initialization of cost accounts on a system-control bill
 * ("cal_sysctrlentity"), and runs reconciliation checks before ending it. Each public method takes
 * a JSON array of items, each holding a bill id and the entry ids to act on. getData loads that
 * bill into instance fields, which the validators and checkBizCost then read, so it must run first
 * for every item. doBizService validates each item, then flips isenabled and the period fields on
 * the selected entries and saves. Results come back as a JSON array of success, fail or error
 * objects built by the three static helpers.
 */
package kd.fi.cal.mservice;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.business.account.ReconciliationParam;
import kd.fi.cal.common.helper.BalanceDistinctValidatorHelper;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.mservice.api.CalSystemCtrlBizService;

/**
 * 业务结束初始化
 *
 */
public class CalSystemCtrlBizServiceImpl implements CalSystemCtrlBizService {

    /**
     * Keys of the JSON result objects, plus field names read from the system-control bill and its
     * entries.
     */
    private static final String ISSUCESS = "isSuccess";
    private static final String MESSAGE = "message";
    private static final String STACKTRACE = "stackTrace";
    private static final String ENTRY = "entry";
    private static final String ISENABLED = "isenabled";
    private static final String CURRENTPERIOD = "currentperiod";
    private static final String STARTPERIOD = "startperiod";
    private static final String COSTACCOUNT = "costaccount";
    private static final String ID = "id";
    private static final String DATA = "data";
    private static final String CHECKTYPE = "checkType";
    private static final String ISPASS = "isPass";

    /**
     * Loaded by getData for the current item and overwritten for each new one. Every method that
     * reads these fields depends on getData having run for the same bill.
     */
    private DynamicObject billData = null;
    private DynamicObjectCollection billDataEntry = null;
    private static final Log LOGGER = LogFactory.getLog(CalSystemCtrlBizServiceImpl.class);
    /**
     * Collects the cost account names of the entries changed for the current item. It is reset per
     * item only in doBizService.
     */
    private List<String> costAccount = new ArrayList<>(8);

    /**
     * 业务取消初始化
     * 
     * @param jsonData
     * @return String
     */
    @Override
    public String doUnInitBiz(String jsonData) {
        // With isInit false the duplicate and submitted-bill checks in distinctValidator are
        // skipped; only initBizValidator runs before the entries are changed.
        return doBizService(jsonData, false);
    }

    /**
     * 业务结束初始化
     * 
     * @param jsonData
     * @return String
     */
    @Override
    public String doInitBiz(String jsonData) {
        return doBizService(jsonData, true);
    }

    /**
     * 结束初始化前按成本账簿做对账校验
     */
    public String doCheckCost(String jsonData) {
        // Runs the reconciliation check for each item without changing any data. Each result
        // carries the per-entry map from checkBizCost.
        List<Object> result = new ArrayList<>(16);
        List<Map<String, Object>> billList = SerializationUtils.fromJsonString(jsonData, ArrayList.class);
        for (Map<String, Object> item : billList) {
            // Round-trips the map through JSON so that typed getters like getString are available.
            JSONObject mainObj = SerializationUtils.fromJsonString(SerializationUtils.toJsonString(item),
                    JSONObject.class);
            String id = mainObj.getString(ID);
            getData(Long.parseLong(id));
            // Here the result's "id" key receives the bill id, whereas doBizService puts the
            // organization name there.
            result.add(getSuccess(checkBizCost(mainObj), id));
        }
        return SerializationUtils.toJsonString(result);
    }

    private String doBizService(String jsonData, Boolean isInit) {
        List<Object> result = new ArrayList<>(16);
        List<Map<String, Object>> billList = SerializationUtils.fromJsonString(jsonData, ArrayList.class);
        for (Map<String, Object> item : billList) {
            // Reset so a failed or successful item reports only its own cost account names.
            costAccount = new ArrayList<>(8);
            String id = "";
            JSONObject mainObj = null;
            String orgName = "";
            try {
                mainObj = SerializationUtils.fromJsonString(SerializationUtils.toJsonString(item), JSONObject.class);
                id = String.valueOf(mainObj.get(ID));
                getData(Long.parseLong(id));
                // A blank orgName in a failure result means the error happened before the bill was
                // loaded.
                orgName = billData.getString("org.name");
                if (Boolean.TRUE.equals(isInit)) {
                    distinctValidator(mainObj);
                }
                initBizValidator(mainObj, isInit);
            } catch (KDBizException kex) {
                LOGGER.info("CalSystemCtrlBizServiceImpl doBizService : ", kex);
                // At this point costAccount is still empty, since names are added only in
                // doInitBizOperate. A KDBizException yields a message-only failure; any other
                // exception also carries the stack trace.
                result.add(getFail(kex.getMessage(), costAccount, orgName));
                continue;
            } catch (Exception ex) {
                LOGGER.error("CalSystemCtrlBizServiceImpl doBizService : ", ex);
                result.add(getError(ex, costAccount, orgName));
                continue;
            }
            // This call is outside the try, so an exception while saving propagates and stops the
            // remaining items from being processed.
            doInitBizOperate(mainObj, isInit);
            // The "id" key of the result holds the organization name, and "data" holds the changed
            // cost account names.
            result.add(getSuccess(costAccount, orgName));
        }
        return SerializationUtils.toJsonString(result);
    }

    private void distinctValidator(JSONObject mainObj) {
        // The entry ids arrive as strings and are compared with each entry's id as a string.
        List<String> entry = (List<String>) mainObj.get(ENTRY);
        int indexLen = entry.size();
        final Set<Long> costAccountIds = new HashSet<>(indexLen);
        final Map<Long, Long> costAcc2Period = new HashMap<>(indexLen);
        String orgName = billData.getString("org.name");
        for (final DynamicObject item : billDataEntry) {
            String billEntryId = item.getString(ID);
            if (entry.contains(billEntryId)) {
                Long costaccountid = item.getLong(COSTACCOUNT + ".id");
                Boolean isenabled = item.getBoolean(ISENABLED);
                Long periodid = item.getLong(STARTPERIOD + ".id");
                // Only entries not yet enabled take part. If two selected entries share a cost
                // account, the later entry's start period replaces the earlier one in the map.
                if (Boolean.FALSE.equals(isenabled)) {
                    costAccountIds.add(costaccountid);
                    costAcc2Period.put(costaccountid, periodid);
                }
            }
        }

        QFilter statusFilter = new QFilter("billstatus", QCP.equals, "B");
        // The always-false base lets each pair be OR-ed on. For example, {101→7, 102→8} becomes
        // false OR (costaccount 101 AND period 7) OR (costaccount 102 AND period 8); with no pairs
        // it matches nothing.
        QFilter cosAccPeriodFilter = QFilter.of("1 <> 1");
        for (Entry<Long, Long> costEntry : costAcc2Period.entrySet()) {
            QFilter filter = new QFilter("costaccount", QCP.equals, costEntry.getKey());
            filter.and("period", QCP.equals, costEntry.getValue());
            cosAccPeriodFilter.or(filter);
        }
        // Any initial accounting bill in status "B" for such an account and start period blocks
        // ending the initialization.
        DynamicObjectCollection initCalColl = QueryServiceHelper.query("cal_initbill", "id,costaccount.name,period",
                new QFilter[] { statusFilter, cosAccPeriodFilter });
        Set<String> verifyFailAcc = new HashSet<>();
        for (DynamicObject initCal : initCalColl) {
            verifyFailAcc.add(initCal.getString("costaccount.name"));
        }
        if (!verifyFailAcc.isEmpty()) {
            final StringBuilder sb = new StringBuilder();
            for (final String costAccName : verifyFailAcc) {
                sb.append(costAccName).append(",");
            }
            String costAcc = sb.toString();
            final String msg = String.format(
                    ResManager.loadKDString("组织【%1$s】，成本账簿【%2$s】在启用期间内还存在已提交状态的初始核算单，不允许结束初始化。",
                            "CalSystemCtrlBizServiceImpl_4", "fi-cal-mservice", new Object[0]), orgName,
                    costAcc.substring(0, costAcc.length() - 1));
            throw new KDBizException(msg);
        }

        boolean isNewBalance = CalBalanceModelHelper.isNewBalance();
        // The duplicate-dimension merge and check run only under the old balance model and only
        // when at least one unenabled entry was selected.
        if (!costAccountIds.isEmpty() && !isNewBalance) {
            BalanceDistinctValidatorHelper helper = new BalanceDistinctValidatorHelper(costAccountIds);
            helper.mergeDuplicateDimensions();
            // 重复校验
            helper.distinctValidator();
        }
    }

    private void doInitBizOperate(JSONObject mainObj, Boolean isInit) {
        String id = mainObj.getString(ID);
        List<String> entry = (List<String>) mainObj.get(ENTRY);
        // The bill is reloaded fresh instead of reusing billData, so the save works on an instance
        // holding only the entry fields it changes.
        DynamicObject data = BusinessDataServiceHelper.loadSingle(id, "cal_sysctrlentity",
                "entry.isenabled,entry.startperiod,entry.currentperiod,entry.costaccount");
        DynamicObjectCollection dataEntry = data.getDynamicObjectCollection(ENTRY);
        for (final DynamicObject item : dataEntry) {
            String billEntryId = item.getString(ID);
            if (entry.contains(billEntryId)) {
                costAccount.add(item.getString(COSTACCOUNT + ".name"));
                if (Boolean.TRUE.equals(isInit)) {
                    Long startperiod = item.getLong(STARTPERIOD + ".id");
                    // Ending initialization sets the current period to the start period and
                    // rewrites the start period with its own id.
                    item.set(CURRENTPERIOD, startperiod);
                    item.set(STARTPERIOD, startperiod);
                } else {
                    // Reversal clears the current period and keeps the start period.
                    item.set(CURRENTPERIOD, null);
                }
                item.set(ISENABLED, isInit);
            }
        }
        // All selected entries are saved in one call.
        SaveServiceHelper.save(new DynamicObject[] { data });
    }

    private void initBizValidator(JSONObject mainObj, Boolean isInit) {
        List<String> entry = (List<String>) mainObj.get(ENTRY);
        String orgName = billData.getString("org.name");
        for (DynamicObject item : billDataEntry) {
            String billEntryId = item.getString(ID);
            if (entry.contains(billEntryId)) {
                String costAccountName = item.getString(COSTACCOUNT + ".name");
                Boolean isenabled = item.getBoolean(ISENABLED);
                String errorMsg;
                // The first failing entry throws and ends the loop, so only one error per item is
                // reported.
                if (isInit) {
                    if (isenabled) {
                        errorMsg = String.format(
                                ResManager.loadKDString("组织【%1$s】，成本账簿【%2$s】记录已经启用,不允许结束初始化",
                                        "CalSystemCtrlBizServiceImpl_5", "fi-cal-mservice", new Object[0]),
                                orgName, costAccountName);
                        throw new KDBizException(errorMsg);
                    }
                } else {
                    if (Boolean.FALSE.equals(isenabled)) {
                        errorMsg = String.format(
                                ResManager.loadKDString("组织【%1$s】，成本账簿【%2$s】记录未启用,不允许反结束初始化",
                                        "CalSystemCtrlBizServiceImpl_6", "fi-cal-mservice", new Object[0]),
                                orgName, costAccountName);
                        throw new KDBizException(errorMsg);
                    }
                    Long startperiod = item.getLong(STARTPERIOD + ".id");
                    Long currentperiod = item.getLong(CURRENTPERIOD + ".id");
                    // A current period of 0 is treated as unset and passes. For example, start 5
                    // with current 5 or 0 passes, while start 5 with current 6 is rejected.
                    if (currentperiod != 0 && !startperiod.equals(currentperiod)) {
                        errorMsg = String.format(
                                ResManager.loadKDString("组织【%1$s】，成本账簿【%2$s】记录当前期间不是启用期间,不允许反结束初始化",
                                        "CalSystemCtrlBizServiceImpl_7", "fi-cal-mservice", new Object[0]),
                                orgName, costAccountName);
                        throw new KDBizException(errorMsg);
                    }
                }
            }
        }

    }

    private void getData(Long id) {
        // Loads org plus the entry fields the validators and checkBizCost read, and caches the
        // entry collection in billDataEntry.
        billData = BusinessDataServiceHelper.loadSingle(id, "cal_sysctrlentity",
                "org,entry.seq,entry.isenabled,entry.startperiod,entry.currentperiod,entry.costaccount");
        billDataEntry = billData.getDynamicObjectCollection(ENTRY);
    }

    private Map<String, Map<String, Object>> checkBizCost(JSONObject mainObj) {
        Map<String, Map<String, Object>> checkResult = new HashMap<>(16);
        List<String> entry = (List<String>) mainObj.get(ENTRY);
        Long orgid = billData.getLong("org.id");
        String orgNumber = billData.getString("org.number");
        String orgName = billData.getString("org.name");

        for (DynamicObject item : billDataEntry) {
            String billEntryId = item.getString(ID);
            if (entry.contains(billEntryId)) {
                Map<String, Object> rowResult = new HashMap<>();
                Long costaccountid = item.getLong(COSTACCOUNT + ".id");
                String costaccountName = item.getString(COSTACCOUNT + ".name");
                Long periodid = item.getLong(STARTPERIOD + ".id");
                rowResult.put("orgName", orgName);
                rowResult.put("orgNumber", orgNumber);
                rowResult.put(ID, billEntryId);
                rowResult.put(COSTACCOUNT, costaccountName);

                ReconciliationParam param = new ReconciliationParam();
                param.setPeriodId(periodid);
                param.setAppNumber("cal");
                param.setBizBookId(costaccountid);
                param.setOrgId(orgid);
                param.setInit(true);

                QFilter filter = new QFilter("entry.costaccount", QCP.equals, costaccountid);
                // Looks for any parameter setting that has an entry for this cost account, and
                // reads its end-initialization check type.
                DynamicObject dy = QueryServiceHelper.queryOne("cal_accountparamssetting", "entry.endinitcheck",
                        new QFilter[] { filter });
                // Without a setting the entry is reported with check type "N" and as not passed,
                // and reconciliation is not called.
                if (dy == null) {
                    rowResult.put(CHECKTYPE, "N");
                    rowResult.put(ISPASS, false);
                    checkResult.put(billEntryId, rowResult);
                    continue;
                }
                String checkType = dy.getString("entry.endinitcheck");
                rowResult.put(CHECKTYPE, checkType);
                try {
                    DispatchServiceHelper.invokeBizService("fi", "frm", "ReconciliationService", "execute",
                            new Object[] { SerializationUtils.toJsonString(param) });
                    rowResult.put(ISPASS, true);
                } catch (KDBizException e) {
                    ErrorCode ec = e.getErrorCode();
                    String code = ec.getCode();
                    // Only error code "2" marks the entry as failed; a KDBizException with any
                    // other code still counts as passed. Exceptions other than KDBizException
                    // propagate out of doCheckCost.
                    if ("2".equals(code)) {
                        rowResult.put(ISPASS, false);
                    } else {
                        rowResult.put(ISPASS, true);
                    }
                }

                checkResult.put(billEntryId, rowResult);
            }
        }
        return checkResult;
    }

    /**
     * A business failure: the message is kept and the stack trace is null.
     */
    private static JSONObject getFail(String message, Object data, String id) {
        JSONObject obj = new JSONObject();
        obj.put(ISSUCESS, false);
        obj.put(MESSAGE, message);
        obj.put(DATA, data);
        obj.put(STACKTRACE, null);
        obj.put(ID, id);
        return obj;
    }

    /**
     * An unexpected exception: the message and the stack trace array are both included.
     */
    private static JSONObject getError(Exception ex, Object data, String id) {
        JSONObject obj = new JSONObject();
        obj.put(ISSUCESS, false);
        obj.put(MESSAGE, ex.getMessage());
        obj.put(DATA, data);
        obj.put(STACKTRACE, ex.getStackTrace());
        obj.put(ID, id);
        return obj;
    }

    /**
     * A success object: message and stack trace are null, and "data" carries the caller's payload.
     */
    private static JSONObject getSuccess(Object data, String id) {
        JSONObject obj = new JSONObject();
        obj.put(ISSUCESS, true);
        obj.put(MESSAGE, null);
        obj.put(DATA, data);
        obj.put(STACKTRACE, null);
        obj.put(ID, id);
        return obj;
    }

}
