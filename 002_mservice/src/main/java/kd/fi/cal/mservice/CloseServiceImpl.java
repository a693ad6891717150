/*
 * Runs automatic period closing for cost accounting in one of two modes chosen by the close type
 * of the incoming context. For an account close it loads the organisation's enabled cost accounts
 * of the requested book type and checks that their current period equals the requested one. It
 * then settles a single cost account through the settlement facade while holding a distributed
 * lock named after that account. For a business close it builds one close request per owner
 * organisation whose last close date is earlier than the requested date and hands them all to the
 * close facade. Both modes add problems to one shared message set, and an empty set at the end
 * means success. The remaining helpers check permission, resolve a book type name, collect owner
 * organisations, build a link to data-check results and read close dates.
 */
package kd.fi.cal.mservice;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.gl.autoclose.CloseContext;
import kd.bos.ext.fi.gl.autoclose.CloseResult;
import kd.bos.ext.fi.gl.autoclose.ICloseService;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;
import kd.fi.cal.business.account.CloseAccountFacade;
import kd.fi.cal.business.account.SettleAccountFacade;
import kd.fi.cal.common.helper.AccountingSysHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.model.CloseAccountParam;
import kd.fi.cal.common.model.SimpleSettleAccountParam;

/**
 * <p>自动结账服务</p>
 */
public class CloseServiceImpl implements ICloseService {

    /**
     * Prefix of the distributed lock name; the cost account id is appended to it before locking,
     * so each cost account has its own lock.
     */
    private String DLOCK_KEY = "settleaccount_cal";
    private final static Log LOGGER = LogFactory.getLog(CloseServiceImpl.class);

    //cal_datacheck_task 关账检查
    private final static Long CLOSETASK_ID = 1255063777360084992L;
    //cal_datacheck_task 结账检查
    private final static Long SETTLETASK_ID = 1266490172376219648L;

    /**
     * Returns early with a failed result when the book type, the close period or the close date is
     * missing, or when the lock is held elsewhere. Otherwise both branches fall through to the
     * shared tail, which derives success from the message set. Any throwable raised during
     * settlement is rethrown as KDBizException instead of being returned.
     */
    @Override
    public CloseResult closePeriod(CloseContext closeContext) {
        //组织id
        Long orgID = closeContext.getOrgID();
        //结账类型
        CloseContext.CloseType closeType = closeContext.getCloseType();
        CloseResult result = new CloseResult();
        // A HashSet collapses identical messages, and the order of messages in the result is not
        // fixed.
        Set<String> errorMsg = new HashSet<String>();
        // Stays null unless an account settlement produced an error log with linked check results,
        // so it is always null for a business close.
        FormShowParameter errorFormShowParameter = null;
        // Caches the book type name, so later messages reuse it and getBookTypeFromCacheOrDB
        // queries at most once while the name is non-empty.
        String bookTypeName = null;
        switch (closeType){
            case ACCOUNT_CLOSE: {
                Long closePeriodID = closeContext.getClosePeriodID();
                Long bookTypeID = closeContext.getBookTypeID();
                // A period id of 0 is treated like null and reaches the failure branch that
                // reports closePeriodId as null.
                if(closePeriodID != null && closePeriodID != 0){
                    if(bookTypeID == null){
                        errorMsg.add("bookTypeId : null");
                        result.setSuccess(Boolean.FALSE);
                        result.setErrorMessages(new ArrayList(errorMsg));
                        return result;
                    }
                    LOGGER.info("CloseServiceImpl结账期间id : " + closePeriodID + " 账簿类别id : " + bookTypeID + " 组织id : " + orgID);
                    // A missing permission only adds a message here; the break below then skips
                    // all loading and settlement and goes to the shared tail with a failed result.
                    if (!doValidate(orgID)) {
                        String s = ResManager
                            .loadKDString("无“结账”的“结账”权限，请联系管理员。", "SettleAccountPlugin_22", "fi-cal-formplugin",
                                new Object[0]);
                        errorMsg.add(s);
                    }
                    if(!errorMsg.isEmpty()){
                        break;
                    }
                    // The requested period's year and number are read only later, when they are
                    // compared with each cost account's current period.
                    DynamicObject closePeriodDynamic = QueryServiceHelper.queryOne("bd_period","id,number,periodyear,periodnumber",new QFilter[]{new QFilter("id","=",closePeriodID)});
                    //检查任务
                    DynamicObjectCollection checkItems = QueryServiceHelper.query("cal_datacheck_task", "purpose,entryentity.checkitem,entryentity.entryenable,entryentity.level",
                            new QFilter("id", "in", new Long[]{CLOSETASK_ID, SETTLETASK_ID}).toArray(), "purpose asc,entryentity.checkitem.number asc");
                    //检查项  key 报表类型 value 检测项id 检查项等级
                    Map<String,Map<Long,String>> allCheckItemMap = new HashMap<>(16);
                    // Groups the enabled check entries of both the closing task and the settlement
                    // task by purpose, so the map can hold up to two purposes. For example, rows
                    // (purpose A, item 1) and (purpose A, item 2) give {A: {1: level, 2: level}}.
                    // A repeated item id under the same purpose keeps the level of the later row.
                    if(checkItems != null && !checkItems.isEmpty()){
                        for(DynamicObject checkItem : checkItems){
                            Boolean ischeck = checkItem.getBoolean("entryentity.entryenable");
                            if(!ischeck){
                                continue;
                            }
                            Long checkItemId = checkItem.getLong("entryentity.checkitem");
                            if(checkItemId == null){
                                continue;
                            }
                            Long itemId = checkItemId;
                            String level = checkItem.getString("entryentity.level");
                            String purpose = checkItem.getString("purpose");
                            // Gets or creates the inner map for this purpose. Putting it back on
                            // every row is harmless because it is the same map instance.
                            Map<Long,String> checkItemMap = allCheckItemMap.get(purpose);
                            if(checkItemMap == null){
                                checkItemMap = new HashMap<>(16);
                            }
                            checkItemMap.put(itemId,level);
                            allCheckItemMap.put(purpose,checkItemMap);
                        }
                    }
                    //key 成本账簿id value 当前期间
                    Map<Long, DynamicObject> costAccountAndCurrentPeriod = new HashMap<>();
                    //成本账簿id和成本账簿
                    Map<Long, DynamicObject> costAccountAndDynamic = new HashMap<>();
                    // Only ever holds the single key orgID, which is filled from the first loaded
                    // setting.
                    Map<Long, DynamicObject> orgIdAndDynamic = new HashMap<>();
                    // Only control settings whose current period is set are loaded, so cost
                    // accounts that were never initialised do not take part.
                    DynamicObject[] costAccountSettings = BusinessDataServiceHelper.load("cal_sysctrlentity", "org,entry.costaccount,entry.startperiod,entry.currentperiod",
                        new QFilter[]{new QFilter("org", "=", orgID), new QFilter("entry.currentperiod", "!=", null)}, null);
                    // Processing continues after this message, but the maps stay empty, so no
                    // settlement runs and the result fails.
                    if(costAccountSettings == null || costAccountSettings.length == 0){
                        String s = ResManager
                            .loadKDString("当前核算组织下没有启用中的成本账簿，或成本账簿未初始化", "CloseServiceImpl_1", "fi-cal-mservice",
                                new Object[0]);
                        errorMsg.add(s);
                    }
                    if(costAccountSettings != null && costAccountSettings.length != 0){
                        // Every loaded setting was filtered on the same org, so the first one
                        // gives its org object.
                        DynamicObject orgDynamic = costAccountSettings[0].getDynamicObject("org");
                        orgIdAndDynamic.put(orgID, orgDynamic);
                        Set<Long> costAccountIds = new HashSet<>();
                        for(DynamicObject costAccountSetting : costAccountSettings){
                            DynamicObjectCollection entrys = costAccountSetting.getDynamicObjectCollection("entry");
                            for(DynamicObject entry : entrys){
                                //成本账簿id
                                long costAccountId = entry.getDynamicObject("costaccount").getLong("id");
                                costAccountIds.add(costAccountId);
                            }
                        }
                        if(!costAccountIds.isEmpty()){
                            // Only enabled cost accounts come back; the book type filter is
                            // applied in the loop below.
                            DynamicObjectCollection costAccountDynamics = QueryServiceHelper.query("cal_bd_costaccount", "id,name,number,booktype,enable",
                                    new QFilter[]{new QFilter("id", "in", costAccountIds), new QFilter("enable", "=", "1")}, null);
                            if(costAccountDynamics != null && !costAccountDynamics.isEmpty()){
                                for(DynamicObject costAccountDynamic : costAccountDynamics){
                                    Long bookTypeId = costAccountDynamic.getLong("booktype");
                                    // Keeps just the cost accounts whose book type equals the
                                    // requested one; this map drives the settlement loop.
                                    if(bookTypeId != null && bookTypeID.equals(bookTypeId)){
                                        costAccountAndDynamic.put(costAccountDynamic.getLong("id"), costAccountDynamic);
                                    }
                                }
                            }else{
                                // All cost accounts are disabled. The type-mismatch check below
                                // then also fires, because nothing matched, so both messages are
                                // reported.
                                String orgName = orgDynamic.getString("name");
                                bookTypeName = getBookTypeFromCacheOrDB(bookTypeID, null);
                                String msg = String.format(ResManager.loadKDString("核算组织：%1$s，类型：%2$s，结账失败。原因：成本账簿已禁用，不允许结账。", "CloseServiceImpl_3", "fi-cal-mservice", new Object[0]), orgName, bookTypeName);
                                errorMsg.add(msg);
                            }
                        }
                        // Second pass over the entries that pairs each kept cost account with its
                        // current period. Entries whose account was dropped above get a null book
                        // type here and are skipped.
                        for(DynamicObject costAccountSetting : costAccountSettings){
                            DynamicObjectCollection entrys = costAccountSetting.getDynamicObjectCollection("entry");
                            for(DynamicObject entry : entrys){
                                //成本账簿id
                                long costAccountId = entry.getDynamicObject("costaccount").getLong("id");
                                Long bookTypeId = costAccountAndDynamic.get(costAccountId)==null ? null : costAccountAndDynamic.get(costAccountId).getLong("booktype");
                                if(bookTypeId != null && bookTypeID.equals(bookTypeId)){
                                    DynamicObject currentPeriod = entry.getDynamicObject("currentperiod");
                                    costAccountAndCurrentPeriod.put(costAccountId, currentPeriod);
                                }
                            }
                        }
                    }
                    // Runs only when settings were loaded but no enabled cost account matched the
                    // book type.
                    if(costAccountAndCurrentPeriod.isEmpty() && orgIdAndDynamic.get(orgID) != null){
                        String orgName = orgIdAndDynamic.get(orgID).getString("name");
                        bookTypeName = getBookTypeFromCacheOrDB(bookTypeID, bookTypeName);
                        String s = String.format(ResManager.loadKDString("核算组织：%1$s，类型：%2$s，结账失败。原因：类型不存在；建议：请确认成本账簿的账簿类别与类型是否一致。", "CloseServiceImpl_2", "fi-cal-mservice", new Object[0]), orgName, bookTypeName);
                        errorMsg.add(s);
                    }
                    List<SimpleSettleAccountParam> settleAccountParams = new ArrayList<>();
                    // Because of the break at the end of the body, at most one cost account is
                    // settled. Which one is processed depends on HashMap iteration order, not on
                    // the order in the data.
                    for(Map.Entry<Long, DynamicObject> entry : costAccountAndDynamic.entrySet()){
                        long costAccountId = entry.getKey();
                        DynamicObject costAccountDynamic = entry.getValue();
                        if(costAccountDynamic == null){
                            break;
                        }
                        DynamicObject currentPeriod = costAccountAndCurrentPeriod.get(costAccountId);
                        int currentPeriodInt = currentPeriod.getInt("periodnumber");
                        int currentYearInt = currentPeriod.getInt("periodyear");
                        int closePeriodInt = closePeriodDynamic.getInt("periodnumber");
                        int closeYearInt = closePeriodDynamic.getInt("periodyear");
                        // Combines year and period into one comparable number. For example, period
                        // year 7 and period 3 give 703, while a current period of year 7, period 4
                        // gives 704. These differ, so the mismatch is reported and the break skips
                        // settlement.
                        if(closeYearInt * 100 + closePeriodInt != currentYearInt * 100 + currentPeriodInt){
                            LOGGER.info("CloseServiceImpl结账 期望结账期间 : " + (closeYearInt * 100 + closePeriodInt) + "不等于货核算的当前期间 : " + (currentYearInt * 100 + currentPeriodInt));
                            DynamicObject orgDynamic = orgIdAndDynamic.get(orgID);
                            String orgName = orgDynamic.getString("name");
                            bookTypeName = getBookTypeFromCacheOrDB(bookTypeID, bookTypeName);
                            String format = String.format(ResManager.loadKDString("核算组织：%1$s，类型：%2$s，结账失败。原因：当前期间不一致；建议：请重新刷新页面再操作。", "CloseServiceImpl_0", "fi-cal-mservice", new Object[0]), orgName, bookTypeName);
                            errorMsg.add(format);
                            break;
                        }
                        String costAccountName = costAccountDynamic.getString("name");
                        //成本账簿编码
                        String costAccountNumber = costAccountDynamic.getString("number");
                        // Builds the settlement request for this cost account from its name,
                        // number and current, previous and next periods.
                        SimpleSettleAccountParam param = new SimpleSettleAccountParam();
                        //检查项，包含两种报表类型的校验项，结账/关账
                        param.setCheckItems(allCheckItemMap);
                        //是否是更新暂存单据，固定不更新
                        param.setUpdateSaveBill(Boolean.FALSE);
                        //是否是更新提交单据，固定不更新
                        param.setUpdateSubmitBill(Boolean.FALSE);
                        //成本账簿id
                        param.setCostAccountId(costAccountId);
                        //成本账簿名称
                        param.setCostAccountName(costAccountName);
                        //成本账簿编码
                        param.setCostAccountNum(costAccountNumber);
                        //当前期间
                        param.setCurrentPeriodId(currentPeriod.getLong("id"));
                        param.setCurrentPeriodNum(currentPeriod.getString("number"));
                        //上一期间
                        DynamicObject prePeriod = PeriodHelper.getPreviousPeriod(currentPeriod.getLong("id"));
                        //下一期间
                        DynamicObject nextPeriod = PeriodHelper.getNextPeriod(currentPeriod.getLong("id"));
                        //设置下一期间
                        if (nextPeriod != null){
                            param.setNextPeriodId(nextPeriod.getLong("id"));
                            param.setNextPeriodNum(nextPeriod.getString("number"));
                        }
                        //设置上一期间
                        if(prePeriod != null){
                            param.setPreviousPeriodId(prePeriod.getLong("id"));
                            param.setPreviousPeriodNum(prePeriod.getString("number"));
                        }
                        // A query scheme id of 0 is passed for automatic closing.
                        param.setQuerSchemeId(0L);
                        // The list ends up with one entry, because the loop stops after the first
                        // cost account.
                        settleAccountParams.add(param);
                        String key = DLOCK_KEY + costAccountId;
                        // The try-with-resources statement releases the lock on every exit path,
                        // including the early return when locking fails and any exception.
                        try(DLock lock = DLock.create(key,"fi-cal-settleaccount-dlock")){
                            // When tryLock reports false, another settle or unsettle holds this
                            // account's lock, and the method returns a failed result at once.
                            boolean isLocked = lock.tryLock();
                            if(!isLocked){
                                String msg = String.format(ResManager.loadKDString("%1$s正在结账或反结账，请稍后再试", "SettleAccountTask_5", "fi-cal-formplugin", new Object[0]), costAccountName);
                                errorMsg.add(msg);
                                result.setSuccess(Boolean.FALSE);
                                result.setErrorMessages(new ArrayList(errorMsg));
                                return result;
                            }
                            SettleAccountFacade settleAccountFacade = new SettleAccountFacade();
                            //是否后台调用
                            settleAccountFacade.setBackgroundInvoke(false);
                            //是否是自动关账触发
                            settleAccountFacade.setAutoCloseValidateParam(true);
                            settleAccountFacade.doSettleAccount(settleAccountParams.toArray(new SimpleSettleAccountParam[0]));
                            //结账失败信息
                            List<String> settleAccountErrorMsgs = settleAccountFacade.settleAccountErrorMsgs;
                            Set<Object> errorLogIds = settleAccountFacade.errorLogIds;
                            if(settleAccountErrorMsgs != null && !settleAccountErrorMsgs.isEmpty()){
                                errorMsg.addAll(settleAccountErrorMsgs);
                            }
                            // Without error log ids the break leaves the loop, createLink is never
                            // called and no detail form is attached.
                            if(errorLogIds == null || errorLogIds.isEmpty()){
                                break;
                            }
                            // Because i is incremented before the test, the loop always stops
                            // after the first id. Only one log is linked, and which one depends on
                            // the set's iteration order.
                            int i=0;
                            for(Object errorLogId : errorLogIds){
                                // Each error log id is cast to Long, so the facade must store Long
                                // values in this set.
                                errorFormShowParameter = createLink((Long)errorLogId);
                                i++;
                                //错误日志只展示一个
                                if(i>=1){
                                    break;
                                }
                            }
                        }catch (Throwable e){
                            LOGGER.error("CloseServiceImpl结账失败 : ", e);
                            String exceptionMsg = ExceptionUtils.getExceptionStackTraceMessage(new Exception(e));
                            errorMsg.add(exceptionMsg);
                            throw new KDBizException(exceptionMsg);
                        }
                        //只处理第一个成本账簿
                        break;
                    }
                } else{
                    errorMsg.add("closePeriodId : null");
                    result.setSuccess(Boolean.FALSE);
                    result.setErrorMessages(new ArrayList(errorMsg));
                    return result;
                }
                break;
            }
            // The business close is driven by a date, not a period, and is applied to every owner
            // organisation of the accounting org.
            case BIZ_CLOSE: {
                //关账日期
                Date bizCloseDate = closeContext.getBizCloseDate();
                // Without a close date nothing can be compared, so the method returns a failed
                // result right away.
                if(bizCloseDate == null){
                    errorMsg.add("bizCloseDate : null");
                    result.setSuccess(Boolean.FALSE);
                    result.setErrorMessages(new ArrayList(errorMsg));
                    return result;
                }
                LOGGER.info("CloseServiceImpl结账组织id : " + orgID + " 关账日期 : " + bizCloseDate);
                List<CloseAccountParam> params = new ArrayList<>(16);
                //检查任务
                DynamicObjectCollection checkItems = QueryServiceHelper.query("cal_datacheck_task", "purpose,entryentity.checkitem,entryentity.entryenable,entryentity.level",
                        new QFilter("id", "in", CLOSETASK_ID).toArray(), "purpose asc,entryentity.checkitem.number asc");
                //检查项  key 报表类型 value 检测项id 检查项等级
                Map<String,Map<Long,String>> allCheckItemMap = new HashMap<>(16);
                // Only the closing task is queried in this branch, so the map holds just that
                // task's purposes.
                if (checkItems != null && !checkItems.isEmpty()) {
                    for (DynamicObject checkItem : checkItems) {
                        Boolean ischeck = checkItem.getBoolean("entryentity.entryenable");
                        if (!ischeck) {
                            continue;
                        }
                        Long checkItemId = checkItem.getLong("entryentity.checkitem");
                        if (checkItemId == null) {
                            continue;
                        }
                        Long itemId = checkItemId;
                        String level = checkItem.getString("entryentity.level");
                        String purpose = checkItem.getString("purpose");
                        Map<Long, String> checkItemMap = allCheckItemMap.get(purpose);
                        if (checkItemMap == null) {
                            checkItemMap = new HashMap<>(16);
                        }
                        checkItemMap.put(itemId, level);
                        allCheckItemMap.put(purpose, checkItemMap);
                    }
                }
                //核算组织下，成本账簿的所属组织
                Set<Long> ownerIds = getOwnerByOrg(orgID);
                // Owner ids are loaded as full bos_org objects so they can be passed to the close
                // request.
                MainEntityType orgType = EntityMetadataCache.getDataEntityType("bos_org");
                DynamicObject[] owners = BusinessDataServiceHelper.load(ownerIds.toArray(), orgType);
                // Maps each owner to its leaf close-account record, which holds the last close
                // date.
                Map<Long, DynamicObject> ownerIdLastCloseAcctDycMap = getOwnerIdLastCloseAcctDycMap(ownerIds);
                for(DynamicObject owner : owners){
                    CloseAccountParam closeAccountParam = new CloseAccountParam();
                    closeAccountParam.setOwner(owner);
                    closeAccountParam.setCloseDate(bizCloseDate);
                    // Owners without a record get a null date and are skipped by the check below.
                    DynamicObject closeAcctDyc = ownerIdLastCloseAcctDycMap.get(owner.getLong("id"));
                    //上一关账日期，为空表示未初始化
                    Date lastCloseDate = closeAcctDyc==null ? null : closeAcctDyc.getDate("closedate");
                    if(lastCloseDate == null || !bizCloseDate.after(lastCloseDate)){
                        // An owner whose last close date is missing, or not before the
                        // requested date, is skipped. Owners after it are still processed.
                        continue;
                    }
                    closeAccountParam.setLastCloseDate(lastCloseDate);
                    //不同报表类型的校验项
                    closeAccountParam.setCheckItems(allCheckItemMap);
                    //是否是更新暂存单据，固定不更新
                    closeAccountParam.setUpdateSaveBill(Boolean.FALSE);
                    //是否是更新提交单据，固定不更新
                    closeAccountParam.setUpdateSubmitBill(Boolean.FALSE);
                    closeAccountParam.setQuerySchemeId(0L);
                    params.add(closeAccountParam);
                }
                // The facade may receive an empty array when every owner was skipped. Only the
                // failure messages are kept; the map keys are dropped.
                Map<Long, String> failMap = new CloseAccountFacade().doCloseAccount(params.toArray(new CloseAccountParam[0]));
                if(failMap != null && !failMap.isEmpty()){
                    errorMsg.addAll(failMap.values());
                }
                break;
            }
        }
        // Success depends only on the message set, so any message from validation, settlement or
        // closing makes the result fail.
        if(!errorMsg.isEmpty()){
            result.setSuccess(Boolean.FALSE);
        }else {
            result.setSuccess(Boolean.TRUE);
        }
        // Copies the set into a list for the result; the order comes from HashSet iteration.
        List<String> errorMsgs = new ArrayList(errorMsg);
        result.setErrorMessages(errorMsgs);
        result.setDetailFormShowParam(errorFormShowParameter);
        LOGGER.info("CloseServiceImpl errorMsg : " + printArray(errorMsgs));
        LOGGER.info("CloseServiceImpl showFormShowParameter : " + errorFormShowParameter);
        // The page and form ids are logged only when a detail link exists, which avoids calling
        // them on null.
        if(errorFormShowParameter != null){
            LOGGER.info("CloseServiceImpl showFormShowParameter pageId : " + errorFormShowParameter.getPageId());
            LOGGER.info("CloseServiceImpl showFormShowParameter formId : " + errorFormShowParameter.getFormId());
        }
        return result;
    }

    /**
     * 打印错误信息数组
     * @param errorMsgs
     * @return
     */
    private String printArray(List<String> errorMsgs){
        // Joins the messages with a trailing comma, so ["a", "b"] becomes "a,b,". A null or empty
        // list gives an empty string.
        StringBuilder sb = new StringBuilder();
        if(errorMsgs != null && errorMsgs.size()!=0){
            for(String errorMsg : errorMsgs){
                sb.append(errorMsg).append(",");
            }
        }
        return sb.toString();
    }

    /**
     * Finds the settlement log by id, then the check results of its plan and task. The task
     * depends on the log's settle type: "C" selects the closing task and any other value selects
     * the settlement task. One result opens as a bill in view mode, several open as a filtered
     * list, and none gives null.
     */
    private FormShowParameter createLink(Long logId) {
        QFilter q = new QFilter("id","=",logId);
        DynamicObject log = QueryServiceHelper.queryOne("cal_settleaccountlog","id,taskid,settletype",q.toArray());
        // A taskid of 0 gives null, so no detail link is attached to the result.
        if(log.getLong("taskid") == 0){
            return null;
        }
        // 校验结果
        QFilter checkQ = new QFilter("checkplan","=",log.getLong("taskid"));
        if("C".equals(log.getString("settletype"))){
            checkQ.and("checktask","in",CLOSETASK_ID);
        }else{
            checkQ.and("checktask","in",SETTLETASK_ID);
        }

        DynamicObjectCollection checkResult = QueryServiceHelper.query("cal_datacheck_result", "id", checkQ.toArray());
        if (checkResult != null && !checkResult.isEmpty()) {
            // Collecting the ids in a set removes duplicates before the count decides between the
            // single-bill view and the list view.
            Set<Long> rstIdSet = new HashSet<>(checkResult.size());
            for(DynamicObject rst : checkResult){
                rstIdSet.add(rst.getLong("id"));
            }
            // 如果是1条记录，那么做成链接到具体的数据页面
            if(1 == Integer.valueOf(rstIdSet.size())) {
                BillShowParameter showParameter = new BillShowParameter();
                showParameter.setPkId(rstIdSet.iterator().next());
                showParameter.setFormId("cal_datacheck_result");
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showParameter.setStatus(OperationStatus.VIEW);
                return showParameter;
            }
            else {
                // The list opens in a new main tab and is filtered to exactly the collected result
                // ids.
                ListShowParameter listParameter = new ListShowParameter();
                listParameter.setBillFormId("cal_datacheck_result");
                listParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                QFilter listQ = new QFilter("id","in",rstIdSet);
                listParameter.getListFilterParameter().setFilter(listQ);
                return listParameter;
            }
        }
        return null;
    }

    /**
     * 获取账簿类型名称
     * @param bookTypeID
     * @param pre
     * @return
     */
    private String getBookTypeFromCacheOrDB(Long bookTypeID, String pre) {
        //账簿类型缓存为空，就先去拿一次
        String bookTypeName = pre;
        // A non-empty cached name is returned without a query. Otherwise the cost-account-type
        // record is read by id. A missing record gives null, which String.format prints as "null"
        // in the caller's message.
        if(StringUtils.isEmpty(bookTypeName)){
            DynamicObject costAccountTypeDynamic = QueryServiceHelper.queryOne("cal_bd_costaccounttype", "number,name", new QFilter[]{new QFilter("id","=",bookTypeID)});
            bookTypeName = costAccountTypeDynamic==null ? null : costAccountTypeDynamic.getString("name");
        }
        return bookTypeName;
    }

    /**
     * 获取核算组织下成本账簿的所属组织
     *
     * @param orgID
     * @return
     */
    private Set<Long> getOwnerByOrg(Long orgID) {
        // Uses the same org and non-null current period filters as the account close. Each
        // returned row carries one entry's cost account id.
        DynamicObjectCollection costAccountSettings = QueryServiceHelper.query("cal_sysctrlentity", "org,entry.costaccount",
                new QFilter[]{new QFilter("org", "=", orgID), new QFilter("entry.currentperiod", "!=", null)}, null);
        Set<Long> ownerIds = new HashSet<>();
        for (DynamicObject costAccountSetting : costAccountSettings) {
            long costAccountId = costAccountSetting.getLong("entry.costaccount");
            // Owners of every cost account are merged into the set, so an owner shared by several
            // accounts appears once.
            Long[] owners = (new AccountingSysHelper()).getOwners(costAccountId);
            if (owners != null && owners.length != 0) {
                for (Long owner : owners) {
                    ownerIds.add(owner);
                }
            }
        }
        return ownerIds;
    }

    /**
     * 判断是否有结账权限
     *
     * @param calorgId
     * @return
     */
    private boolean doValidate(Long calorgId) {
        // The permission is checked for the user of the current request context.
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        int result = getCalOrgPermission(calorgId, userId, "4730fc9f000001ae");
        // Only a positive result from the permission check counts as granted; zero or a negative
        // value denies.
        if (result <= 0) {
            return false;
        }
        return true;
    }

    /**
     * 判断权限是否存在
     * @param orgId
     * @param userId
     * @param flag
     * @return
     */
    private int getCalOrgPermission(Long orgId, Long userId, String flag) {
        // Checks the permission for the given org in the org dimension on the settle-account form,
        // and returns the helper's integer result unchanged.
        int result = PermissionServiceHelper.checkPermission(userId, "DIM_ORG", orgId, "/KIUHEXROK3D", "cal_settleaccount", flag);
        return result;
    }

    /**
     *
     * @param ownerIds 所属组织ID
     * @return
     */
    public Map<Long, DynamicObject> getOwnerIdLastCloseAcctDycMap( Set<Long> ownerIds) {
        // Loads only leaf close-account rows for the given owners.
        QFilter ownerFilter = new QFilter("owner", "in", ownerIds);
        ownerFilter.and("isleaf", "=", Boolean.TRUE);
        DynamicObject[] lastCloseAccountDycs = BusinessDataServiceHelper.load("cal_closeaccounttable",
                "id,calorg,costaccount,owner,isleaf,closedate", new QFilter[]{ownerFilter});

        Map<Long, DynamicObject> ownerIdLastCloseAccountDycMap = new HashMap(32);

        for (DynamicObject lastCloseAccountDyc : lastCloseAccountDycs) {
            // Keyed by the owner's primary key. If an owner has several leaf rows, the last one
            // loaded replaces earlier ones.
            ownerIdLastCloseAccountDycMap.put((Long)lastCloseAccountDyc.getDynamicObject("owner").getPkValue(), lastCloseAccountDyc);
        }

        return ownerIdLastCloseAccountDycMap;
    }

    /**
     * 获取成本核算组织下，所有启用的成本账簿 当前期间的结束日期的最大值
     *
     * @param calOrgIds 核算组织ID集合
     * @return
     */
    public Map<Long, Date> getCalOrgCurPeriodMaxEndDateMap(Set<Long> calOrgIds) {
        // Reads the current-period end date of every enabled control entry for the given
        // accounting orgs.
        QFilter orgFilter = new QFilter("org", "in", calOrgIds);
        QFilter enableFilter = new QFilter("entry.isenabled", "=", '1');
        DataSet calPeriodDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_sysctrlentity",
                "org,entry.currentperiod.enddate", new QFilter[]{enableFilter, orgFilter}, null);
        // Groups the rows by org and keeps the latest end date. For example, an org whose entries
        // end on day 30 and day 31 of a month is mapped to day 31.
        calPeriodDs = calPeriodDs.groupBy(new String[]{"org"}).max("entry.currentperiod.enddate").finish();
        Map<Long, Date> calOrgIdCurPeriodMaxEndateMap = new HashMap(16);

        // Each grouped row becomes one map entry from org id to its latest current-period end
        // date; orgs without enabled entries are absent from the map.
        for (Iterator iterator = calPeriodDs.iterator(); iterator.hasNext(); ) {
            Row row = (Row) iterator.next();
            calOrgIdCurPeriodMaxEndateMap.put(row.getLong("org"), row.getDate("entry.currentperiod.enddate"));
        }

        return calOrgIdCurPeriodMaxEndateMap;
    }

}
