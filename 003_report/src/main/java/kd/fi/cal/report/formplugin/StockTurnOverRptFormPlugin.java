/*
 * Drives the filter form of a stock turnover report: a new form defaults the accounting org and
 * cost account from the current user and org, then fills currency and periods from that cost
 * account. Field changes cascade downward: the accounting org resets storage orgs and the cost
 * account, the cost account resets owners, currency and periods, storage orgs reset warehouses,
 * and warehouses reset locations. The start and end periods are kept in order. Before each lookup
 * opens, its list is narrowed to what the current upper-level values allow, or to an id of -1 when
 * the parent value is empty. Query verification checks required fields, org permission and period
 * order before the base class runs.
 */
package kd.fi.cal.report.formplugin;

import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.helper.AccountingSysHelper;
import kd.fi.cal.common.helper.OrgHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.helper.PermissionHelper;
import kd.fi.cal.common.helper.ReportF7Helper;
import kd.fi.cal.common.helper.SCMHelper;
import kd.fi.cal.common.util.ReportUtil;

public class StockTurnOverRptFormPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener {
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        Long userOrgId = RequestContext.get().getOrgId();
        // Resolves which accounting org the user's current org maps to for this report; it may be
        // null or 0 when there is none.
        Long calOrgId = OrgHelper.getCalOrgByUserOrg(userId, userOrgId, "cal_stockturnoverrpt");
        // Both null and 0 mean no org was found, so the form is left blank and the user picks one.
        if (calOrgId != null && calOrgId != 0) {
            getModel().setValue("calorg", calOrgId);
            DynamicObject costAccount = OrgHelper.getCostAccountByCalOrg(calOrgId);
            if (costAccount != null) {
                getModel().setValue("costaccount", Long.valueOf(costAccount.getLong("id")));
                // Called directly so that currency, owners and periods are filled in from the cost
                // account that was just defaulted.
                costAccountChanged();
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners(new String[]{"toolbarap"});
        // Lookups not listed here keep their default list, because beforeF7Select is only attached
        // to these controls.
        addF7Listener(this, new String[]{"calorg", "costaccount", "startperiod", "endperiod", "mulowner",
                "mulstorageorg", "mulwarehouse", "mullocation", "mulmaterial", "materialto"});
    }

    /**
     * Attaches the listener to each named lookup control and silently skips names that have no
     * control on this form.
     */
    public void addF7Listener(BeforeF7SelectListener form, String... f7Name) {
        BasedataEdit f7 = null;
        for (int i = 0, len = f7Name.length; i < len; i++) {
            f7 = (BasedataEdit) this.getControl(f7Name[i]);
            if (f7 != null) {
                f7.addBeforeF7SelectListener(form);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Each branch clears or adjusts fields that depend on the changed one, so stale child
        // selections never outlive their parent.
        String key = e.getProperty().getName();
        if ("costaccount".equals(key)) {
            costAccountChanged();
        } else if ("calorg".equals(key)) {
            calOrgChanged();
        } else if ("mulstorageorg".equals(key)) {
            storageOrgChanged();
        } else if ("mulwarehsgroup".equals(key)) {
            ReportUtil.warehsgroupChanged(getModel());
        } else if ("mulwarehouse".equals(key)) {
            warehouseChanged();
        } else if ("mulmaterial".equals(key)) {
            ReportUtil.mulMaterialChanged(getModel(), getView());
        } else if ("startperiod".equals(key)) {
            startPeriodChanged();
        } else if ("endperiod".equals(key)) {
            endPeriodChanged();
        }
    }

    private void calOrgChanged() {
        // Storage orgs belong to the old accounting org, so they are cleared before the new org is
        // read.
        getModel().setValue("mulstorageorg", null);
        DynamicObject calOrg = (DynamicObject) getModel().getValue("calorg");
        if (calOrg == null) {
            getModel().setValue("costaccount", null);
        } else {
            // The cost account follows the org: it is set to that org's cost account, or cleared
            // when the org has none or is empty.
            DynamicObject costAccount = OrgHelper.getCostAccountByCalOrg(calOrg.getLong("id"));
            if (costAccount != null) {
                getModel().setValue("costaccount", Long.valueOf(costAccount.getLong("id")));
            } else {
                getModel().setValue("costaccount", null);
            }
        }
    }

    private void costAccountChanged() {
        DynamicObject costAccount = (DynamicObject) getModel().getValue("costaccount");
        // Owners come from the cost account's accounting system, so they are cleared on every
        // change, including when it is set to empty.
        getModel().setValue("mulowner", null);
        if (costAccount == null) {
            getModel().setValue("localcurrency", null);
            getModel().setValue("startperiod", null);
            getModel().setValue("endperiod", null);
            return;
        }
        // Reads the local currency from the accounting policy linked to the cost account; get(0)
        // expects that policy row to exist.
        DynamicObjectCollection coll = QueryServiceHelper.query("cal_bd_calpolicy", "id,currency", new QFilter[]{new QFilter("id", "=", costAccount
                .getDynamicObject("calpolicy")
                .getPkValue())});
        getModel().setValue("localcurrency", coll.get(0).get("currency"));
        DynamicObject period = PeriodHelper.getCurrentPeriod(costAccount.getLong("id"));
        // Start and end are both set to the current period, so the default range is that single
        // period; with no current period, both are cleared.
        getModel().setValue("startperiod", (period == null) ? period : period.getPkValue());
        getModel().setValue("endperiod", (period == null) ? period : period.getPkValue());
    }

    private void storageOrgChanged() {
        getModel().setValue("mulwarehouse", null);
    }

    private void warehouseChanged() {
        getModel().setValue("mullocation", null);
    }

    private void startPeriodChanged() {
        DynamicObject startPeriod = (DynamicObject) getModel().getValue("startperiod");
        DynamicObject endPeriod = (DynamicObject) getModel().getValue("endperiod");
        if (startPeriod != null && endPeriod != null) {
            // Combines year and period into one sortable number, for example year 3 period 12
            // gives 312 and year 4 period 1 gives 401, so 312 < 401. This relies on period numbers
            // staying below 100.
            int startPeriodNumber = startPeriod.getInt("periodyear") * 100 + startPeriod.getInt("periodnumber");
            int endPeriodNumber = endPeriod.getInt("periodyear") * 100 + endPeriod.getInt("periodnumber");
            if (startPeriodNumber > endPeriodNumber) {
                // A start after the end pulls the end up to the new start, so the field the user
                // just edited wins.
                getModel().setValue("endperiod", startPeriod.getPkValue());
            }
        }
    }

    private void endPeriodChanged() {
        DynamicObject startPeriod = (DynamicObject) getModel().getValue("startperiod");
        DynamicObject endPeriod = (DynamicObject) getModel().getValue("endperiod");
        if (startPeriod != null && endPeriod != null) {
            int startPeriodNumber = startPeriod.getInt("periodyear") * 100 + startPeriod.getInt("periodnumber");
            int endPeriodNumber = endPeriod.getInt("periodyear") * 100 + endPeriod.getInt("periodnumber");
            if (startPeriodNumber > endPeriodNumber) {
                // The mirror of the start-period rule: an end before the start pulls the start
                // down to the new end.
                getModel().setValue("startperiod", endPeriod.getPkValue());
            }
        }
    }

    /**
     * Sets a list filter on the lookup about to open, keyed by the field's name; the start and end
     * periods share one filter, as do both material fields.
     */
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        if ("calorg".equals(key)) {
            beforeF7Select4Calorg(e);
        } else if ("costaccount".equals(key)) {
            beforeF7Select4CostAccount(e);
        } else if ("startperiod".equals(key) || "endperiod".equals(key)) {
            beforeF7Select4Period(e);
        } else if ("mulstorageorg".equals(key)) {
            beforeF7Select4Storageorg(e);
        } else if ("mulowner".equals(key)) {
            beforeF7Select4Owner(e);
        } else if ("mulwarehouse".equals(key)) {
            beforeF7Select4Warehouse(e);
        } else if ("mullocation".equals(key)) {
            beforeF7Select4Location(e);
        } else if ("mulmaterial".equals(key) || "materialto".equals(key)) {
            ReportF7Helper.beforeF7Select4Material(e);
        }
    }

    private void beforeF7Select4Calorg(BeforeF7SelectEvent e) {
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        // Gets the orgs the user holds this permission item on for this report; a null list leaves
        // the lookup unfiltered.
        List<Long> list = PermissionHelper.getUserPermOrgs(userId, "cal_stockturnoverrpt", "47150e89000000ac");
        if (list != null) {
            QFilter q = new QFilter("id", "in", list);
            ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(q);
        }
    }

    private void beforeF7Select4CostAccount(BeforeF7SelectEvent e) {
        DynamicObject calOrg = (DynamicObject) getModel().getValue("calorg");
        // With no accounting org chosen, this id filter leaves the list empty instead of showing
        // every cost account.
        QFilter q = new QFilter("id", "=", -1L);
        if (calOrg != null) {
            q = new QFilter("calorg", "=", calOrg.getPkValue());
        }
        ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(q);
    }

    private void beforeF7Select4Period(BeforeF7SelectEvent e) {
        DynamicObject costAccount = (DynamicObject) getModel().getValue("costaccount");
        // The period filter is built entirely by the helper from the cost account, which may be
        // null here.
        QFilter q = PeriodHelper.getCostAccountNextPeriodQf(costAccount);
        ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(q);
    }

    private void beforeF7Select4Storageorg(BeforeF7SelectEvent e) {
        DynamicObject calOrg = (DynamicObject) getModel().getValue("calorg");
        QFilter q = new QFilter("id", "=", -1L);
        if (calOrg != null) {
            // Only storage orgs that belong to the chosen accounting org are offered.
            List<Long> list = OrgHelper.getStorageOrgUnitByCalOrg(calOrg.getLong("id"));
            q = new QFilter("id", "in", list);
        }
        ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(q);
    }

    private void beforeF7Select4Owner(BeforeF7SelectEvent e) {
        DynamicObject costAccount = (DynamicObject) getModel().getValue("costaccount");
        QFilter q = new QFilter("id", "=", -1L);
        if (costAccount != null) {
            // Owners are limited to those the helper returns for the chosen cost account.
            q = new QFilter("id", "in",
                    AccountingSysHelper.getOwners(costAccount.getLong("id")));
        }
        ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(q);
        // The lookup window title is replaced with a localized owner caption.
        e.getFormShowParameter()
                .setCaption(ResManager.loadKDString("货主", "StockTurnOverRptFormPlugin_0", "fi-cal-report"));
    }

    private void beforeF7Select4Warehouse(BeforeF7SelectEvent e) {
        ReportUtil.beforeF7Select4Warehouse(e, getModel());
    }

    private void beforeF7Select4Location(BeforeF7SelectEvent e) {
        // The multi-select warehouse value is a collection whose rows each hold the selected
        // warehouse under fbasedataid.
        DynamicObjectCollection warehouses = (DynamicObjectCollection) getModel()
                .getValue("mulwarehouse");
        // Without a selected warehouse, the location list stays empty.
        QFilter q = new QFilter("id", "=", -1L);
        if (warehouses != null && warehouses.size() > 0) {
            // The set drops duplicate warehouse ids before the locations of all selected
            // warehouses are looked up.
            Set<Object> set = new HashSet<>();
            for (DynamicObject info : warehouses) {
                set.add(Long.valueOf(info.getDynamicObject("fbasedataid").getLong("id")));
            }
            q = new QFilter("id", "in", SCMHelper.getAllLocationIDs(set.toArray()));
        }
        ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(q);
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        DynamicObject calorg = (DynamicObject) getModel().getValue("calorg");
        DynamicObject costAccount = (DynamicObject) getModel().getValue("costaccount");
        DynamicObject startPeriod = (DynamicObject) getModel().getValue("startperiod");
        DynamicObject endPeriod = (DynamicObject) getModel().getValue("endperiod");
        // Each check shows a tip and returns false to stop the query; the checks run in order, so
        // only the first failure is reported.
        if (calorg == null || costAccount == null || startPeriod == null || endPeriod == null) {
            getView()
                    .showTipNotification(ResManager.loadKDString("请检查必录项", "StockTurnOverRptFormPlugin_1", "fi-cal-report"));
            return false;
        }
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        // Permission is checked again at query time, because the org can reach the form through
        // the default set in afterCreateNewData as well as through the filtered lookup.
        if (!PermissionHelper.orgPermVerify(userId, "cal_stockturnoverrpt", "47150e89000000ac",
                calorg.getLong("id"))) {
            getView()
                    .showTipNotification(
                            ResManager.loadKDString("当前用户无该核算组织权限，请先进行授权或修改核算组织", "StockTurnOverRptFormPlugin_2", "fi-cal-report"));
            return false;
        }
        // Uses the same year*100+period ordering as the change handlers, which guards against a
        // range those handlers did not catch.
        int startPeriodNumber = startPeriod.getInt("periodyear") * 100 + startPeriod.getInt("periodnumber");
        int endPeriodNumber = endPeriod.getInt("periodyear") * 100 + endPeriod.getInt("periodnumber");
        if (endPeriodNumber < startPeriodNumber) {
            getView().showTipNotification(
                    ResManager.loadKDString("结束期间必须大于等于开始期间", "StockTurnOverRptFormPlugin_3", "fi-cal-report"));
            return false;
        }
        // The base class verification runs only after all of this form's own checks have passed.
        return super.verifyQuery(queryParam);
    }
}
