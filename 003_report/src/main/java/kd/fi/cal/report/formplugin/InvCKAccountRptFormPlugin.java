/*
 * Drives the filter panel of the cal_invckaccount inventory report. On a new form it prefills a
 * cost account and its storage orgs from the user's login org. It narrows the storage org, cost
 * account, warehouse and material lookups. It cascades changes from cost account to storage org to
 * warehouse, and it checks the filters and adjusts the end date before a query runs. All handlers
 * share state only through the form model fields named by the constants, so each lookup depends on
 * what the fields above it currently hold.
 */
package kd.fi.cal.report.formplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.cal.common.helper.OrgHelper;
import kd.fi.cal.common.helper.PermissionHelper;
import kd.fi.cal.common.helper.ReportF7Helper;
import kd.fi.cal.common.util.DateUtils;
import kd.fi.cal.common.util.ReportUtil;

/**
 * Acts as its own BeforeF7SelectListener once registerListener attaches it, so all four lookup
 * fields route through beforeF7Select.
 */
public class InvCKAccountRptFormPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener {

    /**
     * Model field keys shared by the lookup, change and validation handlers; storageorg is read as
     * a collection, costaccount as a single object.
     */
    public static final String STORAGEORG = "storageorg";
    public static final String COSTACCOUNT = "costaccount";
    public static final String WAREHOUSE = "warehouse";
    public static final String MATERIAL = "material";
    /**
     * Property path used to read the accounting org id from a cost account object.
     */
    public static final String CALORGID = "calorg.id";
    public static final String ENDDATE = "enddate";

    /**
     * Resource project name passed to ResManager when loading the tip texts.
     */
    public static final String CAL_REPORT = "fi-cal-report";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        Long userOrgId = RequestContext.get().getOrgId();
        // 根据用户和登录组织，获取对应的核算组织
        Long calOrgId = OrgHelper.getCalOrgByUserOrg(userId, userOrgId, "cal_invckaccount");
        // Without an accounting org nothing is prefilled, and the user must pick the cost account
        // manually.
        if (calOrgId == null || calOrgId == 0) {
            return;
        }
        // 获取成本账簿信息
        DynamicObject costAccount = OrgHelper.getCostAccountByCalOrg(calOrgId);
        if (costAccount != null) {
            // 成本账簿不为空则设置
            this.getModel().setValue(COSTACCOUNT, costAccount.getLong("id"));
        }
        // 设置库存组织信息
        setStorageOrg(calOrgId);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ((BasedataEdit) this.getControl(STORAGEORG)).addBeforeF7SelectListener(this);
        ((BasedataEdit) this.getControl(COSTACCOUNT)).addBeforeF7SelectListener(this);
        ((BasedataEdit) this.getControl(WAREHOUSE)).addBeforeF7SelectListener(this);
        ((BasedataEdit) this.getControl(MATERIAL)).addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        if (STORAGEORG.equals(key)) {
            // 库存组织过滤
            beforeF7Select4StorageOrg(e);
        } else if (COSTACCOUNT.equals(key)) {
            // 成本账簿过滤
            beforeF7Select4CostAccount(e);
        } else if (WAREHOUSE.equals(key)) {
            // 仓库过滤
            beforeF7Select4Warehouse(e);
        } else if (MATERIAL.equals(key)) {
            // 物料过滤
            ReportF7Helper.beforeF7Select4Material(e);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        if (COSTACCOUNT.equals(key)) {
            // 成本账簿变更，设置库存组织
            DynamicObject costAccount = (DynamicObject) this.getModel().getValue(COSTACCOUNT);
            if (costAccount != null) {
                // Re-derives storage orgs from the new book's accounting org; if that org has
                // none, setStorageOrg leaves the previous selection as it was.
                setStorageOrg(costAccount.getLong(CALORGID));
            } else {
                // Clearing the book clears the storage orgs, because the storage org lookup
                // refuses to open without a book.
                this.getModel().setValue(STORAGEORG, null);
            }
        } else if (STORAGEORG.equals(key)) {
            // The warehouse lookup is filtered by the chosen storage orgs, so any warehouse
            // already picked is dropped when they change.
            this.getModel().setValue(WAREHOUSE, null);
        }
    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        Date endDate = (Date) this.getModel().getValue(ENDDATE);
        // Replaces the end date with DateUtils.getDayEndTime of itself before the query runs; a
        // null date is written back as null.
        this.getModel().setValue(ENDDATE, endDate == null ? null : DateUtils.getDayEndTime(endDate));
    }

    /**
     * 查询前校验过滤条件
     *
     * @param queryParam
     * @return boolean
     */
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        DynamicObjectCollection storageOrg = (DynamicObjectCollection) this.getModel().getValue(STORAGEORG);
        DynamicObject costAccount = (DynamicObject) this.getModel().getValue(COSTACCOUNT);
        Date endDate = (Date) this.getModel().getValue(ENDDATE);
        Boolean isInit = (Boolean) this.getModel().getValue("isinit");
        // The checks run in order, and the first one that fails shows its tip and blocks the
        // query.
        if (storageOrg == null || storageOrg.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("库存组织不能为空",
                    "InvCKAccountRptFormPlugin_0", CAL_REPORT));
            return false;
        }
        if (costAccount == null) {
            this.getView().showTipNotification(ResManager.loadKDString("成本账簿不能为空",
                    "InvCKAccountRptFormPlugin_1", CAL_REPORT));
            return false;
        }

        if (!isInit && endDate == null) {
            this.getView().showTipNotification(ResManager.loadKDString("截止日期不能为空",
                    "InvCKAccountRptFormPlugin_3", CAL_REPORT));
            return false;
        }
        // Finds the period in the book's calendar that contains the end date; null means the date
        // falls outside every defined period.
        DynamicObject periodDyc = ReportUtil.getYearPeriodByDate(costAccount.getPkValue(), endDate);
        if (periodDyc == null) {
            this.getView().showTipNotification(ResManager.loadKDString("截止日期对应的期间不存在",
                    "InvCKAccountRptFormPlugin_4", CAL_REPORT));
            return false;
        }

        // 截止日期的期间不能小于启用期间
        int periodDycNum = periodDyc.getInt("periodyear") * 100 + periodDyc.getInt("periodnumber");
        int periodNum = ReportUtil.getBeginPeriod(costAccount);
        // The begin period from getBeginPeriod is compared in the same packed form, so an end date
        // in a period before it fails.
        if (periodNum > periodDycNum) {
            this.getView().showTipNotification(ResManager.loadKDString("截止日期对应的期间必须在账簿的启用期间之后",
                    "InvCKAccountRptFormPlugin_5", CAL_REPORT));
            return false;
        }
        return super.verifyQuery(queryParam);
    }

    /**
     * 库存组织过滤：库存组织的过滤
     *
     * @param e
     */
    private void beforeF7Select4StorageOrg(BeforeF7SelectEvent e) {
        DynamicObject costAccount = (DynamicObject) this.getModel().getValue(COSTACCOUNT);
        // The storage org lookup needs a book; without one, the exception stops the list from
        // opening and shows the message.
        if (costAccount != null) {
            List<Long> storageOrgUnitByCalOrg = OrgHelper.getStorageOrgUnitByCalOrg(costAccount.getLong(CALORGID));
            // A null or empty org list leaves the lookup unfiltered.
            if (storageOrgUnitByCalOrg != null && !storageOrgUnitByCalOrg.isEmpty()) {
                QFilter filter = new QFilter("id", "in", storageOrgUnitByCalOrg.toArray());
                ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(filter);
            }
        } else {
            throw new KDBizException(ResManager.loadKDString("请先选择成本账簿", "InvCKAccountRptFormPlugin_2", "fi-cal-report"));
        }
    }

    /**
     * 按用户有权限的核算组织过滤成本账簿
     *
     * @param e
     */
    private void beforeF7Select4CostAccount(BeforeF7SelectEvent e) {
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        List<Long> pemOrgs = PermissionHelper.getUserPermOrgs(userId, "cal_invckaccount", "47150e89000000ac");
        // When the permission helper returns null, no filter is set and the cost account list
        // opens without restriction.
        if (pemOrgs == null){
            return;
        }
        QFilter filter = new QFilter("calorg", "in", pemOrgs.toArray());
        ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(filter);
    }

    /**
     * 仓库的过滤
     *
     * @param e
     */
    protected void beforeF7Select4Warehouse(BeforeF7SelectEvent e) {
        QFilter filter = null;
        DynamicObjectCollection storageOrgDyc = (DynamicObjectCollection) this.getModel().getValue(STORAGEORG);
        if (storageOrgDyc != null && !storageOrgDyc.isEmpty()) {
            List<Object> orgIds = new ArrayList<>(storageOrgDyc.size());
            // Each entry of the multi-select field carries the picked org id under fbasedataid_id.
            storageOrgDyc.forEach(item -> orgIds.add(item.get("fbasedataid_id")));
            // 获取所选库存组织下已启用的仓库
            List<Long> startWarehouseIds = (List<Long>) DispatchServiceHelper.invokeBizService("scmc", "im", "InvService", "getAllSetupWarehouseIDs", new Object[]{orgIds});
            // Offers only the warehouses that the scmc im InvService reports as set up for the
            // chosen storage orgs.
            filter = new QFilter("id", "in", startWarehouseIds);
        } else {
            // With no storage org chosen, 1!=1 matches no rows, so the warehouse list opens empty.
            filter = QFilter.of("1!=1");
        }
        ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(filter);
    }

    /**
     * 设置库存组织
     *
     * @param calOrgId
     */
    private void setStorageOrg(Long calOrgId) {
        // Zero is treated like null, matching the guard in afterCreateNewData.
        if (calOrgId == null || calOrgId == 0) {
            return;
        }
        List<Long> storageOrgUnitByCalOrg = OrgHelper.getStorageOrgUnitByCalOrg(calOrgId);
        if (storageOrgUnitByCalOrg != null && !storageOrgUnitByCalOrg.isEmpty()) {
            // Writes all storage orgs of the accounting org as the multi-select value; an empty
            // result leaves the field unchanged.
            this.getModel().setValue(STORAGEORG, storageOrgUnitByCalOrg.toArray());
            return;
        }
    }
}
