/*
 * Drives the filter form of a stock turnover report. It narrows each F7 selection list to what
 * fits the values already chosen, keeps dependent fields consistent as values change, and on query
 * packs every filter into a StockTurnOverReportParam. Selections form a chain: accounting
 * organisations (mulcalorg) decide the cost accounts and storage organisations, cost accounts
 * decide the period range and the owner choices, storage organisations bound warehouses, and
 * warehouses bound locations. propertyChanged clears or refills the fields further down the chain
 * when a field higher up changes. verifyQuery rejects incomplete or inconsistent input, then
 * stores the built parameter in the query's custom parameters under the parameter class name.
 */
package kd.fi.cal.report.newreport.stockturnoverlrpt.formplugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.helper.AccountingSysHelper;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.OrgHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.helper.PermissionHelper;
import kd.fi.cal.common.helper.ReportF7Helper;
import kd.fi.cal.common.helper.SCMHelper;
import kd.fi.cal.common.util.CommonUtils;
import kd.fi.cal.common.util.ReportUtil;
import kd.fi.cal.report.newreport.stockturnoverlrpt.StockTurnOverReportParam;

public class StockTurnOverReportBplatForm extends AbstractReportFormPlugin implements BeforeF7SelectListener {

    //是否新余额表
    protected boolean isNewBalance = CalBalanceModelHelper.isNewBalance();

    public StockTurnOverReportBplatForm() {
        super();
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // Dispatches on the F7 field key; keys that match no branch open their list without an
        // extra filter.
        String key = e.getProperty().getName();
        if ("mulcalorg".equals(key))
            beforeF7Select4Calorg(e);
        else if ("mulcostaccount".equals(key))
            beforeF7Select4CostAccount(e);
        else if ("mulstorageorg".equals(key))
            beforeF7Select4Storageorg(e);
        else if ("mulwarehouse".equals(key))
            beforeF7Select4Warehouse(e, getModel());
        else if ("mullocation".equals(key))
            beforeF7Select4Location(e);
        else if ("mulmaterial".equals(key) || "materialto".equals(key))
            ReportF7Helper.beforeF7Select4Material(e);
        else if ("mulowner".equals(key))
            beforeF7Select4Mulcalorgowner(e);
        else if ("startperiod".equals(key) || "endperiod".equals(key))
            beforeF7Select4Period(e);
    }

    //选择期间
    private void beforeF7Select4Period(BeforeF7SelectEvent e) {
        // Reads the cost accounts from the data entity, not from getValue; each row wraps the real
        // cost account in its fbasedataid property.
        DynamicObjectCollection costaccountList = getModel().getDataEntity(true).getDynamicObjectCollection("mulcostaccount");
        Set<Long> periodIdSet = new HashSet<>();
        Map<Long, DynamicObject> periodCostAccountMap = new HashMap<>(16);
        if (costaccountList != null && costaccountList.size() != 0) {
            for (DynamicObject costaccount : costaccountList) {
                // Takes the current period of each cost account and remembers which account it
                // came from, so the period picked below can be traced back to its account.
                DynamicObject startPeriod = PeriodHelper.getCurrentPeriod(costaccount.getDynamicObject("fbasedataid").getLong(("id")));
                if (startPeriod != null) {
                    periodIdSet.add(startPeriod.getLong("id"));
                    periodCostAccountMap.put(startPeriod.getLong("id"), costaccount.getDynamicObject("fbasedataid"));
                }
            }
            // Raised when none of the selected cost accounts has a current period.
            if (periodIdSet.size() == 0) {
                String errorMsg = ResManager.loadKDString("成本账簿未启用核算期间", "StockGatherRptFormPlugin_5", "fi-cal-report");
                throw new KDBizException(errorMsg);
            }
            // Chooses the smallest current period id among the accounts, and the list filter is
            // built from the cost account that owns it.
            Long periodId = Collections.min(periodIdSet);
            QFilter q = PeriodHelper.getCostAccountNextPeriodQf(periodCostAccountMap.get(periodId));
            // The helper returns null when that account yields no period filter, and this is
            // treated the same as having no enabled period.
            if (q == null) {
                String errorMsg = ResManager.loadKDString("成本账簿未启用核算期间", "StockGatherRptFormPlugin_5", "fi-cal-report");
                throw new KDBizException(errorMsg);
            }
            ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
            listShowParameter.getListFilterParameter().setFilter(q);
        } else {
            String errorMsg = ResManager.loadKDString("请先选择成本账簿", "StockGatherReportBplatForm_3", "fi-cal-report");
            throw new KDBizException(errorMsg);
        }
    }

    //选择货主，限定为成本账簿核算体系的记账范围
    private void beforeF7Select4Mulcalorgowner(BeforeF7SelectEvent e) {
        DynamicObjectCollection costaccountList = getModel().getDataEntity(true).getDynamicObjectCollection("mulcostaccount");
        // Owners are limited to the accounting scope of the cost accounts, so at least one cost
        // account is required before this list can open.
        if (costaccountList == null || costaccountList.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("请先填写成本账簿。", "ReportUtil_0", "fi-cal-common"));
        }
        Set<Long> ownerIdSet = new HashSet<>();
        for (DynamicObject costaccount : costaccountList) {
            // The owner ids of every selected cost account are merged into one set, so the same
            // owner under two accounts appears only once.
            Long[] ownerIsArray = AccountingSysHelper.getOwners(costaccount.getDynamicObject("fbasedataid").getLong(("id")));
            if (ownerIsArray != null && ownerIsArray.length > 0) {
                for (Long id : ownerIsArray) {
                    ownerIdSet.add(id);
                }
            }
        }
        // Raised when the chosen cost accounts have owners configured nowhere in their accounting
        // systems.
        if (ownerIdSet.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("成本账簿的核算体系中未设置记账范围。", "ReportUtil_1", "fi-cal-common"));
        }
        QFilter q = new QFilter("id", "in", ownerIdSet);
        ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
        listShowParameter.getListFilterParameter().setFilter(q);
    }

    //选择仓库
    private void beforeF7Select4Warehouse(BeforeF7SelectEvent e, IDataModel model) {
        // The storage organisations come from getValue while the accounting organisations come
        // from the data entity; both are handed to ReportF7Helper for each accounting
        // organisation.
        DynamicObjectCollection storageOrgs = (DynamicObjectCollection) model.getValue("mulstorageorg");

        DynamicObjectCollection calOrgList = getModel().getDataEntity(true).getDynamicObjectCollection("mulcalorg");

        // Starts as a filter on id -1 and is kept like that unless the helper returns at least one
        // warehouse id.
        QFilter q = new QFilter("id", "=", -1L);
        Set<Object> warehouseIdSet = new HashSet<>();
        // calOrgList is iterated without a null check, so this branch expects mulcalorg to be a
        // collection, possibly empty.
        for (DynamicObject calOrg : calOrgList) {
            Set<Object> set = ReportF7Helper.beforeF7Warehouse(storageOrgs, calOrg.getDynamicObject("fbasedataid"));
            warehouseIdSet.addAll(set);
        }
        if (warehouseIdSet.size() > 0) {
            q = new QFilter("id", "in", warehouseIdSet);
        }

        // 仓库组
        DynamicObjectCollection mulwarehsgroup = (DynamicObjectCollection) model.getValue("mulwarehsgroup");
        // With no warehouse group chosen, the list is filtered by the warehouse ids alone.
        if (CommonUtils.isNull4List(mulwarehsgroup)) {
            ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
            listShowParameter.getListFilterParameter().setFilter(q);
            return;
        }

        Set<Long> warehsgroupIds = new HashSet<>(16);
        for (DynamicObject warehsgroup : mulwarehsgroup) {
            // The 1!=1 base is OR'ed with a single prefix match, so each query returns only groups
            // whose longnumber begins with the chosen group's longnumber, i.e. the group itself
            // and those below it.
            QFilter warehsGroupF = QFilter.of("1!=1");
            DynamicObject warehsgroupDyn = warehsgroup.getDynamicObject("fbasedataid");
            // The chosen group id is added directly as well, so it stays in the set even if the
            // prefix query returns nothing.
            warehsgroupIds.add(warehsgroupDyn.getLong("id"));
            warehsGroupF.or("longnumber", "like", warehsgroupDyn.getString("longnumber") + '%');
            DynamicObjectCollection warehsGroupColl = QueryServiceHelper.query("bd_warehousegroup",
                    "id",
                    new QFilter[]{warehsGroupF}
            );
            for (DynamicObject warehsGroup : warehsGroupColl) {
                warehsgroupIds.add(warehsGroup.getLong("id"));
            }
        }
        if (!warehsgroupIds.isEmpty()) {
            // Narrows the existing id filter (or the id -1 fallback) with an AND on the warehouse
            // group.
            q.and("group", "in", warehsgroupIds);
        }

        ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
        listShowParameter.getListFilterParameter().setFilter(q);
    }

    //选择仓位
    private void beforeF7Select4Location(BeforeF7SelectEvent e) {
        DynamicObjectCollection warehouses = (DynamicObjectCollection) getModel().getValue("mulwarehouse");
        // Without any warehouse chosen, the location list keeps the id -1 filter.
        QFilter q = new QFilter("id", "=", -1L);
        if (warehouses != null && warehouses.size() > 0) {
            Set<Long> set = new HashSet<>(16);
            for (DynamicObject info : warehouses) {
                set.add(info.getDynamicObject("fbasedataid").getLong("id"));
            }
            // Location ids come from SCMHelper for all chosen warehouses at once.
            q = new QFilter("id", "in", SCMHelper.getAllLocationIDs(set.toArray()));
        }

        ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
        listShowParameter.getListFilterParameter().setFilter(q);
    }

    //选择存储组织
    private void beforeF7Select4Storageorg(BeforeF7SelectEvent e) {
        DynamicObjectCollection calOrgList = getModel().getDataEntity(true).getDynamicObjectCollection("mulcalorg");
        // Storage organisations can only be listed after an accounting organisation is chosen;
        // until then the id -1 filter stays.
        QFilter q = new QFilter("id", "=", -1L);
        if (calOrgList != null && calOrgList.size() > 0) {
            Set<Long> storageOrgSet = new HashSet<>();
            for (DynamicObject calOrg : calOrgList) {
                Long calOrgId = calOrg.getDynamicObject("fbasedataid").getLong("id");
                // Each accounting organisation contributes its storage organisations; the set
                // removes duplicates shared between them.
                List<Long> list = OrgHelper.getStorageOrgUnitByCalOrg(calOrgId);
                storageOrgSet.addAll(list);
            }
            q = new QFilter("id", "in", storageOrgSet);
        }
        ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
        listShowParameter.getListFilterParameter().setFilter(q);
    }

    //成本账簿
    private void beforeF7Select4CostAccount(BeforeF7SelectEvent e) {
        DynamicObjectCollection calOrgList = getModel().getDataEntity(true).getDynamicObjectCollection("mulcalorg");
        // Without an accounting organisation the cost account list keeps the id -1 filter;
        // otherwise it is limited to accounts whose calorg is among the chosen ones.
        QFilter q = new QFilter("id", "=", -1L);
        if (calOrgList != null && calOrgList.size() > 0) {
            Set<Long> calOrgIds = new HashSet<>();
            for (DynamicObject calOrg : calOrgList) {
                calOrgIds.add(calOrg.getDynamicObject("fbasedataid").getLong("id"));
            }
            q = new QFilter("calorg", "in", calOrgIds);
        }
        ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
        listShowParameter.getListFilterParameter().setFilter(q);
    }

    //核算组织权限
    private void beforeF7Select4Calorg(BeforeF7SelectEvent e) {
        // Only organisations the current user holds the given permission on are offered.
        Long userId = UserServiceHelper.getCurrentUserId();
        // The permission check uses the form number cal_turn_over_newrpt, as afterCreateNewData
        // does.
        List<Long> list = PermissionHelper.getUserPermOrgs(userId, "cal_turn_over_newrpt", "47150e89000000ac");
        // When the helper returns null the list is shown without an organisation filter; an empty
        // list yields an id filter over no ids.
        if (list != null) {
            QFilter q = new QFilter("id", "in", list);
            ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
            listShowParameter.getListFilterParameter().setFilter(q);
        }

    }

    /**
     * Registers this plugin as the before-F7 listener for every F7 field that beforeF7Select
     * handles; mulwarehsgroup is not among them, so its list opens unfiltered here.
     */
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addF7Listener(this, "mulcalorg", "mulcostaccount", "mulstorageorg", "mulwarehouse", "mullocation", "startperiod", "endperiod", "mulmaterial", "mulowner", "materialto");
    }

    /**
     * Field keys with no matching control on the view are skipped instead of failing, so the form
     * layout may omit any of them.
     */
    public void addF7Listener(BeforeF7SelectListener form, String... f7Name) {
        BasedataEdit f7 = null;
        for (int i = 0, len = f7Name.length; i < len; i++) {
            f7 = getControl(f7Name[i]);
            if (f7 != null) {
                f7.addBeforeF7SelectListener(form);
            }
        }
    }

    public void propertyChanged(kd.bos.entity.datamodel.events.PropertyChangedArgs e) {
        // Each branch keeps the chain of filters consistent by resetting what depends on the
        // changed field; mulmaterial and mulwarehsgroup changes are delegated to ReportUtil.
        String key = e.getProperty().getName();
        if ("mulcostaccount".equals(key)) {
            costAccountChanged();
        } else if ("mulmaterial".equals(key)) { //物料
            ReportUtil.mulMaterialChanged(this.getModel(), this.getView());
        } else if ("mulcalorg".equals(key))//核算组织
            calOrgChanged();
        else if ("mulstorageorg".equals(key))//存储组织
            storageOrgChanged();
        else if ("mulwarehouse".equals(key))//仓库
            warehouseChanged();
        else if ("startperiod".equals(key))//开始期间
            startPeriodChanged();
        else if ("endperiod".equals(key))//结束期间
            endPeriodChanged();
        else if ("mulwarehsgroup".equals(key)) {
            ReportUtil.warehsgroupChanged(getModel());
        } else if ("showkeycols".equals(key)) {
            changedShowKeyCols(e);
        }
    }

    private void changedShowKeyCols(PropertyChangedArgs e) {
        // Normalises the comma-separated list of display dimensions so the report always has
        // calorg, material and costaccount, and so paired columns appear together; the model is
        // rewritten only when something was added or removed.
        String colsStr = (String) getModel().getValue("showkeycols");
        String hasCostMatCal = null;
        // An empty value becomes the three mandatory columns; hasCostMatCal is set so the default
        // gets written back to the model.
        if (StringUtils.isEmpty(colsStr)) {
            colsStr = "calorg,costaccount,material";
            hasCostMatCal = "material";
        }
        String ownerLessCol = null;
        String[] colsStrs = colsStr.split(",");
        Set<String> colsStrSet = new HashSet<>(16);
        StringBuilder sb = new StringBuilder();
        // Blank items, such as the one after a trailing comma, are dropped while the string is
        // rebuilt with a comma after each item.
        for (String col : colsStrs) {
            if (!StringUtils.isEmpty(col)) {
                colsStrSet.add(col);
                sb.append(col);
                sb.append(",");
            }
        }
        // Any mandatory column not already present is appended at the end. Example: warehouse
        // gives warehouse,calorg,material,costaccount, with hasCostMatCal last set to costaccount.
        if (!colsStrSet.contains("calorg")) {
            sb.append("calorg");
            sb.append(",");
            hasCostMatCal = "calorg";
        }
        if (!colsStrSet.contains("material")) {
            sb.append("material");
            sb.append(",");
            hasCostMatCal = "material";
        }
        if (!colsStrSet.contains("costaccount")) {
            sb.append("costaccount");
            sb.append(",");
            hasCostMatCal = "costaccount";
        }
        colsStr = sb.toString();
        //货主类型不能脱离货主单独显示
        if (colsStrSet.contains("ownertype") && !colsStrSet.contains("owner")) {
            colsStr = colsStr.replace("ownertype", " ");
            ownerLessCol = "ownertype";
            colsStrSet.remove("ownertype");
        }
        // Owner requires ownertype: the pair is inserted next to owner when ownertype is missing.
        String addOwnerType = checkCoupleItem(colsStr, "owner", "ownertype");
        if (addOwnerType != null) {
            colsStr = addOwnerType;
        }
        // A warehouse requires its storage organisation. Continuing the example:
        // warehouse,storageorgunit,calorg,material,costaccount, after this step.
        String storageorgunit = checkCoupleItem(colsStr, "warehouse", "storageorgunit");
        if (storageorgunit != null) {
            colsStr = storageorgunit;
        }
        String storageorgunitT = checkCoupleItem(colsStr, "location", "storageorgunit");
        // A location also requires storageorgunit, but the result is taken only if the string does
        // not already contain it, so an earlier insertion is not repeated.
        if (storageorgunitT != null && !colsStr.contains("storageorgunit")) {
            colsStr = storageorgunitT;
        }
        String warehouse = checkCoupleItem(colsStr, "location", "warehouse");
        // A location requires its warehouse, inserted beside location only when no warehouse text
        // is present yet.
        if (warehouse != null && !colsStr.contains("warehouse")) {
            colsStr = warehouse;
        }
        // Writing back only on change avoids setting the same value again when the input was
        // already complete.
        if (addOwnerType != null || storageorgunit != null || storageorgunitT != null || warehouse != null
                || hasCostMatCal != null || ownerLessCol != null) {
            getModel().setValue("showkeycols", colsStr);
        }
    }

    private String checkCoupleItem(String str, String hasVal, String addVal) {
        // Splits the list, finds hasVal and addVal, and when hasVal exists without addVal inserts
        // addVal right after hasVal; otherwise returns null. Example: calorg,owner,material,
        // becomes calorg,owner,ownertype,material, with a trailing comma. Java's split drops
        // trailing empty items, so the input's trailing comma does not add an empty item.
        String[] items = str.split(",");
        int hasValIdx = -1;
        int addValIdx = -1;
        for (int i = 0; i < items.length; i++) {
            if (items[i].equals(hasVal)) {
                hasValIdx = i;
            } else if (items[i].equals(addVal)) {
                addValIdx = i;
            }
        }
        if (hasValIdx > -1 && addValIdx == -1) {
            items[hasValIdx] = hasVal + ',' + addVal;
            return String.join(",", items) + ',';
        }
        return null;
    }

    //核算组织改变触发存储组织、货主清空并重置成本账簿
    private void calOrgChanged() {
        // Storage organisations and owners are cleared first, because both lists depend on the old
        // accounting organisations.
        getModel().setValue("mulstorageorg", null);
        getModel().setValue("mulowner", null);
        DynamicObjectCollection calOrgList = getModel().getDataEntity(true).getDynamicObjectCollection("mulcalorg");
        if (calOrgList != null && calOrgList.size() != 0) {
            Set<Long> calOrgIds = new HashSet<>();
            for (DynamicObject calOrg : calOrgList) {
                calOrgIds.add(calOrg.getDynamicObject("fbasedataid").getLong("id"));
            }
            // The cost accounts are replaced by all accounts belonging to the new organisations;
            // with no organisation or no matching account the field is emptied.
            Set<Long> costAccountIds = OrgHelper.getCostAccountIdsByCalOrg(calOrgIds);
            if (costAccountIds != null && costAccountIds.size() > 0) {
                getModel().setValue("mulcostaccount", costAccountIds.toArray());
            } else {
                getModel().setValue("mulcostaccount", null);
            }
        } else {
            getModel().setValue("mulcostaccount", null);
        }

    }

    //结束期间不允许小于开始期间
    private void endPeriodChanged() {
        // Periods are compared as year*100 + period number. Example: year 2, period 3 gives 203,
        // and year 1, period 12 gives 112.
        DynamicObject startPeriod = (DynamicObject) getModel().getValue("startperiod");
        DynamicObject endPeriod = (DynamicObject) getModel().getValue("endperiod");
        if (startPeriod != null && endPeriod != null) {
            int startPeriodNumber = startPeriod.getInt("periodyear") * 100 + startPeriod.getInt("periodnumber");
            int endPeriodNumber = endPeriod.getInt("periodyear") * 100 + endPeriod.getInt("periodnumber");
            // When the new end falls before the start, the start is pulled back to the end, so the
            // range becomes that single period.
            if (startPeriodNumber > endPeriodNumber) {
                getModel().setValue("startperiod", endPeriod.getPkValue());
            }
        }
    }

    //开始期间不允许大于结束期间
    private void startPeriodChanged() {
        DynamicObject startPeriod = (DynamicObject) getModel().getValue("startperiod");
        DynamicObject endPeriod = (DynamicObject) getModel().getValue("endperiod");
        if (startPeriod != null && endPeriod != null) {
            int startPeriodNumber = startPeriod.getInt("periodyear") * 100 + startPeriod.getInt("periodnumber");
            int endPeriodNumber = endPeriod.getInt("periodyear") * 100 + endPeriod.getInt("periodnumber");
            // When the new start falls after the end, the end is pushed forward to the start,
            // mirroring endPeriodChanged.
            if (startPeriodNumber > endPeriodNumber) {
                getModel().setValue("endperiod", startPeriod.getPkValue());
            }
        }
    }

    //仓库改变后清空仓位
    private void warehouseChanged() {
        // Locations are bounded by the chosen warehouses, so they are cleared whenever warehouses
        // change.
        getModel().setValue("mullocation", null);
    }

    //存储组织改变触发仓库清空
    private void storageOrgChanged() {
        // Warehouses are bounded by the storage organisations, so they are cleared on every
        // change.
        getModel().setValue("mulwarehouse", null);
    }

    //成本账簿改变触发开始期间和结束期间的改变
    private void costAccountChanged() {
        DynamicObjectCollection costaccounts = getModel().getDataEntity(true).getDynamicObjectCollection("mulcostaccount");
        // Owners are cleared because their list comes from the accounting systems of the cost
        // accounts.
        getModel().setValue("mulowner", null);
        if (costaccounts == null || costaccounts.size() == 0) {
            getModel().setValue("startperiod", null);
            getModel().setValue("endperiod", null);
        } else {
            //计算新的开始和结束期间
            Set<Long> costaccountIdSet = new HashSet<>();
            for (DynamicObject costaccount : costaccounts) {
                costaccountIdSet.add(costaccount.getDynamicObject("fbasedataid").getLong(("id")));
            }
            // Collects the current period of each cost account; accounts without one are left out.
            Map<Long, DynamicObject> periods = PeriodHelper.getCurrentPeriods(costaccountIdSet);
            Set<Long> periodIds = new HashSet<>();
            for (Long costAccountId : costaccountIdSet) {
                DynamicObject period = periods.get(costAccountId);
                if (period != null) {
                    periodIds.add(period.getLong("id"));
                }
            }
            // When no account has a current period, both period fields are emptied.
            if (periodIds.isEmpty()) {
                getModel().setValue("startperiod", null);
                getModel().setValue("endperiod", null);
                return;
            }
            // The start becomes the smallest and the end the largest current-period id, comparing
            // ids and not year and period numbers.
            Long maxid = Collections.max(periodIds);
            Long minid = Collections.min(periodIds);
            getModel().setValue("startperiod", periodIds.size() == 0 ? null : minid);
            getModel().setValue("endperiod", periodIds.size() == 0 ? null : maxid);

        }
    }

    public boolean verifyQuery(ReportQueryParam queryParam) {
        DynamicObject dataEntity = getModel().getDataEntity(true);
        DynamicObjectCollection calOrgList = dataEntity.getDynamicObjectCollection("mulcalorg");
        DynamicObjectCollection costaccountList = dataEntity.getDynamicObjectCollection("mulcostaccount");
        DynamicObject startPeriod = (DynamicObject) getModel().getValue("startperiod");
        DynamicObject endPeriod = (DynamicObject) getModel().getValue("endperiod");
        // Accounting organisations, cost accounts and both periods are mandatory; a tip is shown
        // and the query stops when any is missing.
        if (calOrgList == null || calOrgList.size() == 0 || costaccountList == null
                || costaccountList.size() == 0 || startPeriod == null || endPeriod == null) {
            getView().showTipNotification(ResManager.loadKDString("请检查必录项", "StockGatherRptFormPlugin_0", "fi-cal-report"));
            return false;
        }
        String colsStr = (String) getModel().getValue("showkeycols");
        // A blank dimension list stops the query without a tip; changedShowKeyCols normally
        // refills it with the mandatory columns.
        if (StringUtils.isEmpty(colsStr)) {
            return false;
        }
        Set<Long> costaccountIdSet = new HashSet<>();
        for (DynamicObject costaccount : costaccountList) {
            costaccountIdSet.add(costaccount.getDynamicObject("fbasedataid").getLong(("id")));
        }
        Set<Object> calpolicyPeriodtype = new HashSet<>();
        // The same query result is later passed to the parameter builder, which takes the period
        // type from its first row.
        DynamicObjectCollection costAccountInfoS = QueryServiceHelper.query("cal_bd_costaccount",
                "calpolicy.periodtype,calpolicy.currency,calpolicy.currency.amtprecision",
                new QFilter[]{new QFilter("id", "in", costaccountIdSet)});
        for (DynamicObject calpolicy : costAccountInfoS) {
            calpolicyPeriodtype.add(calpolicy.get("calpolicy.periodtype"));
        }
        // All cost accounts must share one period type, because the period range below is searched
        // within a single type.
        if (calpolicyPeriodtype.size() > 1) {
            getView().showTipNotification(ResManager.loadKDString("所选的期间类型不一致，不允许同时选择", "StockGatherRptFormPlugin_1", "fi-cal-report"));
            return false;
        }
        // Same year*100 + period encoding as in the change handlers; an equal start and end is
        // accepted.
        int startPeriodNumber = startPeriod.getInt("periodyear") * 100 + startPeriod.getInt("periodnumber");
        int endPeriodNumber = endPeriod.getInt("periodyear") * 100 + endPeriod.getInt("periodnumber");
        if (endPeriodNumber < startPeriodNumber) {
            getView().showTipNotification(ResManager.loadKDString("结束期间必须大于等于开始期间", "StockGatherRptFormPlugin_1", "fi-cal-report"));
            return false;
        }
        StockTurnOverReportParam stockTurnOverReportParam = buildStockTurnOverReportParam(dataEntity, costAccountInfoS, queryParam);
        // The parameter is stored in the form's own query parameter before the base class
        // validation runs.
        getQueryParam().getCustomParam().put(StockTurnOverReportParam.class.getName(), stockTurnOverReportParam);
        return super.verifyQuery(queryParam);
    }

    private StockTurnOverReportParam buildStockTurnOverReportParam(DynamicObject dataEntity, DynamicObjectCollection costAccountInfoS, ReportQueryParam queryParam) {
        StockTurnOverReportParam stockTurnOverReportParam = new StockTurnOverReportParam();
        Set<Long> costaccountIdSet = new HashSet<>();
        DynamicObjectCollection costaccounts = dataEntity.getDynamicObjectCollection("mulcostaccount");
        for (DynamicObject costaccount : costaccounts) {
            costaccountIdSet.add(costaccount.getDynamicObject("fbasedataid").getLong(("id")));
        }
        // Each cost account's start period is looked up and stored alongside the set of cost
        // account ids.
        Map<Long, DynamicObject> costAccountStartPeriodMap = PeriodHelper.getStartPeriods(costaccountIdSet);
        stockTurnOverReportParam.setCostAccountStartPeriodMap(costAccountStartPeriodMap);
        stockTurnOverReportParam.setCostaccountIdSet(costaccountIdSet);
        //开始期间
        DynamicObject startperiod = dataEntity.getDynamicObject("startperiod");
        stockTurnOverReportParam.setStartPeriod(startperiod);
        //结束期间
        DynamicObject endperiod = dataEntity.getDynamicObject("endperiod");
        stockTurnOverReportParam.setEndPeriod(endperiod);
        //开始结束时间
        Date filter_endDate = endperiod.getDate("enddate");
        stockTurnOverReportParam.setFilter_endDate(filter_endDate);

        Date filter_startDate = startperiod.getDate("begindate");
        stockTurnOverReportParam.setFilter_startDate(filter_startDate);

        Date filter_endStartDate = endperiod.getDate("begindate");
        stockTurnOverReportParam.setFilter_endStartDate(filter_endStartDate);

        //构建期间范围过滤器
        QFilter q = new QFilter("periodtype", "=", costAccountInfoS.get(0).get("calpolicy.periodtype"));
        // Adjustment periods are excluded and the range is bounded by the ids of the chosen start
        // and end periods.
        q.and(new QFilter("isadjustperiod", "=", false));
        q.and("id", ">=", startperiod.getLong("id"));
        q.and("id", "<=", endperiod.getLong("id"));
        List<Integer> periodNumberList = new ArrayList<>(16);
        DynamicObjectCollection coll = QueryServiceHelper.query("bd_period", "id,periodyear,periodnumber", new QFilter[]{q}, "periodyear asc,periodnumber asc");
        Map<Integer, Long> periodIdMap = new HashMap<>(16);
        // The periods come back sorted by year and number, so periodNumberList is ascending and
        // periodIdMap maps each encoded number, such as 203, back to its period id.
        for (DynamicObject info : coll) {
            int periodNumber = info.getInt("periodyear") * 100 + info.getInt("periodnumber");
            periodNumberList.add(periodNumber);
            Long periodId = info.getLong("id");
            periodIdMap.put(periodNumber, periodId);
        }
        stockTurnOverReportParam.setPeriodNumberList(periodNumberList);
        stockTurnOverReportParam.setPeriodIdMap(periodIdMap);
        //是否按期间分组
        boolean isGroupByPeriod = dataEntity.getBoolean("groupbyperiod");
        int turnOverDays = 0;
        // Turnover days are 30 for each period found when grouping by period, and 30 otherwise.
        // Example: three periods grouped give 90.
        if (isGroupByPeriod) {
            turnOverDays = coll.size() * 30;
        } else {
            turnOverDays = 30;
        }
        stockTurnOverReportParam.setTurnOverDays(turnOverDays);

        stockTurnOverReportParam.setGroupByPeriod(isGroupByPeriod);

        //货主
        DynamicObjectCollection filter_ownerFrom = dataEntity.getDynamicObjectCollection("mulowner");
        stockTurnOverReportParam.setOwnerFrom(filter_ownerFrom);
        //存储组织
        DynamicObjectCollection filter_storageOrg = dataEntity.getDynamicObjectCollection("mulstorageorg");
        stockTurnOverReportParam.setStorageOrg(filter_storageOrg);
        //仓库
        DynamicObjectCollection filter_warehouse = dataEntity.getDynamicObjectCollection("mulwarehouse");
        stockTurnOverReportParam.setWarehouse(filter_warehouse);
        //仓位
        DynamicObjectCollection filter_location = dataEntity.getDynamicObjectCollection("mullocation");
        stockTurnOverReportParam.setLocation(filter_location);
        //物料
        DynamicObjectCollection filter_materialFrom = dataEntity.getDynamicObjectCollection("mulmaterial");
        stockTurnOverReportParam.setMaterialFrom(filter_materialFrom);
        DynamicObject filter_materialTo = dataEntity.getDynamicObject("materialto");
        stockTurnOverReportParam.setMaterialTo(filter_materialTo);
        // 显示维度
        String colsStr = (String) getModel().getValue("showkeycols");
        // Each non-blank dimension is resolved to its property on the cal_turn_over_col_repo
        // entity; findProperty's result is stored even when it is null.
        String[] showKeyCols = colsStr.split(",");
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType("cal_turn_over_col_repo");
        Map<String, IDataEntityProperty> dataEntityPropertyMap = new HashMap<>();
        for (String showKeyCol : showKeyCols) {
            if (!StringUtils.isEmpty(showKeyCol)) {
                IDataEntityProperty property = entityType.findProperty(showKeyCol);
                dataEntityPropertyMap.put(showKeyCol, property);
            }
        }

        stockTurnOverReportParam.setColsStr(colsStr);
        stockTurnOverReportParam.setDataEntityPropertyMap(dataEntityPropertyMap);

        stockTurnOverReportParam.setNewBalanceFlag(isNewBalance);

        // The accounting organisation ids are set only when at least one is chosen, which
        // verifyQuery already requires.
        DynamicObjectCollection calOrgList = getModel().getDataEntity(true).getDynamicObjectCollection("mulcalorg");
        if (calOrgList != null && calOrgList.size() > 0) {
            Set<Long> calOrgIds = new HashSet<>();
            for (DynamicObject calOrg : calOrgList) {
                calOrgIds.add(calOrg.getDynamicObject("fbasedataid").getLong("id"));
            }
            stockTurnOverReportParam.setCalorgIdSet(calOrgIds);
        }
        return stockTurnOverReportParam;

    }

    public DynamicObject getPeriodByYearMonth(long costAccountID, String selectField, int year, int month) {
        // Reads the period type from the cost account's calculation policy, then loads the period
        // with that type, year and period number.
        QFilter filter = new QFilter("id", "=", costAccountID);
        String fields = "calpolicy,calpolicy.periodtype";
        DynamicObject value = QueryServiceHelper.queryOne("cal_bd_costaccount", fields, new QFilter[]{filter});
        // A null selectField falls back to a default field list.
        if (selectField == null) {
            selectField = "id,name,number,beginDate,enddate";
        }
        QFilter f = new QFilter("periodyear", "=", year);
        QFilter g = new QFilter("periodnumber", "=", month);
        QFilter t = new QFilter("periodtype", "=", value.getLong("calpolicy.periodtype"));
        return BusinessDataServiceHelper.loadSingle("bd_period", selectField, new QFilter[]{f, g, t});
    }

    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Picks a default accounting organisation from the current user and the organisation in
        // the request context, checked against the cal_turn_over_newrpt form.
        Long userId = UserServiceHelper.getCurrentUserId();
        Long userOrgId = RequestContext.get().getOrgId();
        Long calOrgId = OrgHelper.getCalOrgByUserOrg(userId, userOrgId, "cal_turn_over_newrpt");
        // A null or zero result leaves the filters empty.
        if (calOrgId != null && calOrgId != 0L) {
            Long[] ids = {calOrgId};
            getModel().setValue("mulcalorg", ids);
            DynamicObject costAccount = OrgHelper.getCostAccountByCalOrg(calOrgId);
            if (costAccount != null) {
                // Only a single cost account is set; costAccountChanged is called directly so the
                // period range and owner field follow from it.
                getModel().setValue("mulcostaccount", new Long[]{costAccount.getLong("id")});
                costAccountChanged();
            }
        }
        // The filter grid is trimmed on every new data, whether or not defaults were found.
        resetFilterGrid();
    }

    //移除自定义过滤栏中不需要的条件
    private void resetFilterGrid() {
        FilterGrid filterGrid = (FilterGrid) getView().getControl("commonfs");
        List<Map<String, Object>> filterColumns = filterGrid.getFilterColumns();
        // Keeps only columns that neither predicate rejects, preserving their order.
        List<Map<String, Object>> cols = new ArrayList<>(filterColumns.size());
        String fieldName = null;
        for (Map<String, Object> info : filterColumns) {
            fieldName = (String) info.get("fieldName");
            if (filterGrid(fieldName) && filterGridForDetail(fieldName)) {
                cols.add(info);
            }
        }
        filterGrid.setFilterColumns(cols);
    }

    //移除物料分组、物料类别等明细字段
    private boolean filterGridForDetail(String fieldName) {
        // Rejects these exact field names; names are matched whole, not by prefix.
        Set<String> set = new HashSet<>();
        set.add("material.isuseauxpty");
        set.add("material.enablelot");
        set.add("material.group.fullname");
        set.add("material.group.longnumber");
        set.add("material.group.name");
        set.add("material.group.number");
        set.add("material.modelnum");
        set.add("materialcategory.number");
        set.add("materialcategory.longnumber");
        set.add("materialcategory.name");
        return !set.contains(fieldName);
    }

    //移除自定义过滤栏中不需要的条件
    private boolean filterGrid(String fieldName) {
        // Only the part before the first dot is compared, so material.group.name is rejected
        // because of material.
        String[] split = fieldName.split("\\.");
        Set<String> removedPros = new HashSet<>(16);
        removedPros.add("costaccount");
        removedPros.add("calorg");
        removedPros.add("material");
        removedPros.add("owner");
        removedPros.add("ownertype");
        removedPros.add("storageorgunit");
        removedPros.add("warehouse");
        removedPros.add("location");

        removedPros.add("year");
        removedPros.add("month");
        removedPros.add("period");
        removedPros.add("endperiod");
        removedPros.add("baseunit");
        removedPros.add("currency");
        removedPros.add("qtyprecision");
        removedPros.add("calrange");
        removedPros.add("accounttype");
        removedPros.add("periodnumber");
        removedPros.add("assist");
        removedPros.add("warehsgroup");
        removedPros.add("materialcategory");

        // This entry contains a dot, while only the first segment of a field name is compared
        // against the set.
        removedPros.add("tracknumber.description");
        removedPros.add("costelement");
        removedPros.add("costsubelement");
        removedPros.add("periodendcostdiff");
        removedPros.add("periodendstandardcost");
        removedPros.add("periodbegincostdiff");
        removedPros.add("beginstandardcost");
        removedPros.add("isstandard");
        removedPros.add("mversion");
        removedPros.add("invstatus");
        removedPros.add("invtype");
        removedPros.add("configuredcode");
        removedPros.add("tracknumber");
        return !removedPros.contains(split[0]);
    }
}
