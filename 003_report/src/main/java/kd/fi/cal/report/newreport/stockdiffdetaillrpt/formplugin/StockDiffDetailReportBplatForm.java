/*
 * Drives the filter panel and query setup of a report that lists stock cost differences per bill
 * over a range of accounting periods. Each lookup on the filter panel is narrowed by the values
 * already chosen, in the chain calculation org → cost account → calculation range, owner and
 * periods, and calculation org → storage org → warehouse → location. Changing a parent field
 * clears or refills the fields that depend on it. When a query is started, verifyQuery checks the
 * required fields and builds a StockDiffDetailReportParam. That param holds the chosen filters,
 * the list of periods and a material id set taken from the balance tables, and it is stored in the
 * query's custom params under the param class name. Auxiliary-property entry handling goes to
 * CalAuxptyFilterHelper, and a click on a bill number opens that bill read-only.
 */
package kd.fi.cal.report.newreport.stockdiffdetaillrpt.formplugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.helper.AccountingSysHelper;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.MaterialCategoryHelper;
import kd.fi.cal.common.helper.OrgHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.helper.PermissionHelper;
import kd.fi.cal.common.helper.ReportF7Helper;
import kd.fi.cal.common.helper.SCMHelper;
import kd.fi.cal.common.util.CommonUtils;
import kd.fi.cal.common.util.ReportUtil;
import kd.fi.cal.report.newreport.base.CalAuxptyFilterHelper;
import kd.fi.cal.report.newreport.stockdiffdetaillrpt.StockDiffDetailReportParam;

/**
 * 存货差异明细账
 */
public class StockDiffDetailReportBplatForm extends AbstractReportFormPlugin implements BeforeF7SelectListener {
    /**
     * Read once when the plugin instance is created; it picks between the cal_bal and cal_balance
     * tables and their column names in getBalMaterialDycs, and it is copied into the report param.
     */
    protected boolean isNewBalance = CalBalanceModelHelper.isNewBalance();
    /**
     * Created on the first call to getMaterialCategoryToMaterialIds and kept for the life of this
     * plugin instance, so later calls reuse the costs accounts, owners and categories it was first
     * built with.
     */
    private MaterialCategoryHelper materialCategoryHelper = null;

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // Routes by filter field name; a field not listed here opens its lookup with no filter
        // added. The materialto field shares the material handler with mulmaterial, and the two
        // auxiliary fields get their list filters from CalAuxptyFilterHelper.
        String key = e.getProperty().getName();
        if ("mulcalorg".equals(key))
            beforeF7Select4Calorg(e);
        else if ("mulcostaccount".equals(key))
            beforeF7Select4CostAccount(e);
        else if ("mulcalrange".equals(key))
            beforeF7Select4MulCalrange(e);
        else if ("mulstorageorg".equals(key))
            beforeF7Select4Storageorg(e);
        else if ("mulwarehouse".equals(key))
            beforeF7Select4Warehouse(e, getModel());
        else if ("mullocation".equals(key))
            beforeF7Select4Location(e);
        else if ("mulmaterial".equals(key) || "materialto".equals(key))
            ReportF7Helper.beforeF7Select4Material(e);
        else if ("mulowner".equals(key)) {
            beforeF7Select4Mulcalorgowner(e);
        } else if ("startperiod".equals(key) || "endperiod".equals(key)) {
            beforeF7Select4Period(e);
        } else if ("auxproperty".equals(key)) {
            ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
            CalAuxptyFilterHelper.beforeAuxProperty(showParameter);
        } else if ("auxdetailbd".equals(key)) {
            ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
            CalAuxptyFilterHelper.beforeAuxpropertydetail(showParameter, getView());
        }
    }

    /**
     * Limits the start and end period lookups to the periods allowed after the current period of
     * one chosen cost account. That account is the one whose current period has the smallest id.
     * For example, current period ids 101 and 95 select the account owning period 95. If two
     * accounts share a current period id, the map keeps the account put last.
     */
    private void beforeF7Select4Period(BeforeF7SelectEvent e) {
        DynamicObjectCollection costaccountList = getModel().getDataEntity(true).getDynamicObjectCollection("mulcostaccount");
        Set<Long> periodIdSet = new HashSet<>();
        Map<Long, DynamicObject> periodCostAccountMap = new HashMap<>(16);
        // Throwing the business exception stops the lookup from opening and shows the message,
        // here that a cost account must be chosen first.
        if (costaccountList == null || costaccountList.size() == 0) {
            String errorMsg = ResManager.loadKDString("请先选择成本账簿", "StockGatherReportBplatForm_3", "fi-cal-report");
            throw new KDBizException(errorMsg);
        }
        for (DynamicObject costaccount : costaccountList) {
            DynamicObject startPeriod = PeriodHelper.getCurrentPeriod(costaccount.getDynamicObject("fbasedataid").getLong("id"));
            if (startPeriod != null) {
                periodIdSet.add(startPeriod.getLong("id"));
                periodCostAccountMap.put(startPeriod.getLong("id"), costaccount.getDynamicObject("fbasedataid"));
            }
        }
        // Raised when none of the chosen cost accounts has a current period.
        if (periodIdSet.size() == 0) {
            String errorMsg = ResManager.loadKDString("成本账簿未启用核算期间", "StockGatherRptFormPlugin_5", "fi-cal-report");
            throw new KDBizException(errorMsg);
        }
        Long periodId = Collections.min(periodIdSet);
        QFilter q = PeriodHelper.getCostAccountNextPeriodQf(periodCostAccountMap.get(periodId));
        // The same "no period enabled" message is used when the helper returns no next-period
        // filter for the chosen account.
        if (q == null) {
            String errorMsg = ResManager.loadKDString("成本账簿未启用核算期间", "StockGatherRptFormPlugin_5", "fi-cal-report");
            throw new KDBizException(errorMsg);
        }
        ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(q);
    }

    /**
     * Offers as owners only the union of owner ids set up in the accounting systems of all chosen
     * cost accounts. It throws if no cost account is chosen, or if none of them defines any owner.
     */
    private void beforeF7Select4Mulcalorgowner(BeforeF7SelectEvent e) {
        DynamicObjectCollection costaccountList = getModel().getDataEntity(true).getDynamicObjectCollection("mulcostaccount");
        if (costaccountList == null || costaccountList.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("请先填写成本账簿。", "ReportUtil_0", "fi-cal-common"));
        }
        Set<Long> ownerIdSet = new HashSet<>();
        for (DynamicObject costaccount : costaccountList) {
            Long[] ownerIsArray = AccountingSysHelper.getOwners(costaccount.getDynamicObject("fbasedataid").getLong("id"));
            // A null or empty owner array from one account is skipped, so only the combined set
            // being empty raises the error.
            if (ownerIsArray != null && ownerIsArray.length > 0) {
                for (Long id : ownerIsArray) {
                    ownerIdSet.add(id);
                }
            }
        }
        if (ownerIdSet.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("成本账簿的核算体系中未设置记账范围。", "ReportUtil_1", "fi-cal-common"));
        }
        QFilter q = new QFilter("id", "in", ownerIdSet);
        ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(q);
    }

    /**
     * Builds the warehouse lookup filter from two sources. The first is the union, over every
     * chosen calculation org, of the warehouses ReportF7Helper allows for the chosen storage orgs.
     * The second is an optional restriction to the chosen warehouse groups and their subgroups.
     */
    private void beforeF7Select4Warehouse(BeforeF7SelectEvent e, IDataModel model) {
        DynamicObjectCollection storageOrgs = (DynamicObjectCollection) model.getValue("mulstorageorg");
        DynamicObjectCollection calOrgList = getModel().getDataEntity(true).getDynamicObjectCollection("mulcalorg");
        // Starts from id = -1 and keeps it when no warehouse ids are found, so the lookup is not
        // left without a filter.
        QFilter q = new QFilter("id", "=", -1L);
        Set<Object> warehouseIdSet = new HashSet<>();
        for (DynamicObject calOrg : calOrgList) {
            Set<Object> set = ReportF7Helper.beforeF7Warehouse(storageOrgs, calOrg.getDynamicObject("fbasedataid"));
            warehouseIdSet.addAll(set);
        }
        if (warehouseIdSet.size() > 0)
            q = new QFilter("id", "in", warehouseIdSet);

        // With no warehouse group chosen, only the id filter is applied and the method returns
        // early.
        DynamicObjectCollection mulwarehsgroup = (DynamicObjectCollection) model.getValue("mulwarehsgroup");
        if (CommonUtils.isNull4List(mulwarehsgroup)) {
            ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(q);
            return;
        } else {
            // Collects each chosen group's id plus every bd_warehousegroup row whose longnumber
            // begins with that group's longnumber. For example, a group with longnumber 01 also
            // brings in 01.02.
            Set<Long> warehsgroupIds = new HashSet<>(16);
            for (DynamicObject warehsgroup : mulwarehsgroup) {
                // Starts from an always-false condition so that the OR that follows leaves only
                // the longnumber prefix test.
                QFilter warehsGroupF = QFilter.of("1!=1");
                DynamicObject warehsgroupDyn = warehsgroup.getDynamicObject("fbasedataid");
                warehsgroupIds.add(warehsgroupDyn.getLong("id"));
                warehsGroupF.or("longnumber", "like", warehsgroupDyn.getString("longnumber") + "%");
                DynamicObjectCollection warehsGroupColl = QueryServiceHelper.query("bd_warehousegroup", "id", new QFilter[]{warehsGroupF});
                for (DynamicObject warehsGroup : warehsGroupColl)
                    warehsgroupIds.add(warehsGroup.getLong("id"));
            }
            if (!warehsgroupIds.isEmpty()) {
                // ANDs the group test onto q in place; if no warehouse id was found, q is still
                // the id = -1 filter and stays restricted.
                q.and("group", "in", warehsgroupIds);
            }
            ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(q);
        }
    }

    /**
     * Offers only the locations that SCMHelper returns for all selected warehouses; with no
     * warehouse chosen, the id = -1 filter remains.
     */
    private void beforeF7Select4Location(BeforeF7SelectEvent e) {
        DynamicObjectCollection warehouses = (DynamicObjectCollection) getModel().getValue("mulwarehouse");
        QFilter q = new QFilter("id", "=", -1L);
        if (warehouses != null && warehouses.size() > 0) {
            Set<Long> set = new HashSet<Long>(16);
            for (DynamicObject info : warehouses) {
                set.add(info.getDynamicObject("fbasedataid").getLong("id"));
            }
            q = new QFilter("id", "in", SCMHelper.getAllLocationIDs(set.toArray()));
        }
        ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(q);
    }

    /**
     * Offers the union of the storage orgs linked to each chosen calculation org; with no
     * calculation org chosen, the id = -1 filter remains.
     */
    private void beforeF7Select4Storageorg(BeforeF7SelectEvent e) {
        DynamicObjectCollection calOrgList = getModel().getDataEntity(true).getDynamicObjectCollection("mulcalorg");
        QFilter q = new QFilter("id", "=", -1L);
        if (calOrgList != null && calOrgList.size() > 0) {
            Set<Long> storageOrgSet = new HashSet<>();
            for (DynamicObject calOrg : calOrgList) {
                Long calOrgId = calOrg.getDynamicObject("fbasedataid").getLong("id");
                List<Long> list = OrgHelper.getStorageOrgUnitByCalOrg(calOrgId);
                storageOrgSet.addAll(list);
            }
            q = new QFilter("id", "in", storageOrgSet);
        }
        ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(q);
    }

    /**
     * Offers only calculation ranges whose costaccount is one of the chosen cost accounts; with
     * none chosen, the id = -1 filter remains.
     */
    private void beforeF7Select4MulCalrange(BeforeF7SelectEvent e) {
        DynamicObjectCollection costaccounts = getModel().getDataEntity(true).getDynamicObjectCollection("mulcostaccount");
        QFilter q = new QFilter("id", "=", -1L);
        if (costaccounts != null && costaccounts.size() > 0) {
            Set<Long> costaccountIdSet = new HashSet<>();
            for (DynamicObject costaccount : costaccounts) {
                costaccountIdSet.add(costaccount.getDynamicObject("fbasedataid").getLong("id"));
            }
            q = new QFilter("costaccount", "in", costaccountIdSet);
        }
        ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(q);
    }

    /**
     * Offers only cost accounts whose calorg is one of the chosen calculation orgs; with none
     * chosen, the id = -1 filter remains.
     */
    private void beforeF7Select4CostAccount(BeforeF7SelectEvent e) {
        DynamicObjectCollection calOrgList = getModel().getDataEntity(true).getDynamicObjectCollection("mulcalorg");
        QFilter q = new QFilter("id", "=", -1L);
        if (calOrgList != null && calOrgList.size() > 0) {
            Set<Long> calOrgIds = new HashSet<>();
            for (DynamicObject calOrg : calOrgList) {
                calOrgIds.add(calOrg.getDynamicObject("fbasedataid").getLong("id"));
            }
            q = new QFilter("calorg", "in", calOrgIds);
        }
        ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(q);
    }

    /**
     * Narrows the calculation org lookup to the orgs the current user holds the given permission
     * item for on this report form. A null result from PermissionHelper adds no filter at all,
     * while an empty list gives an empty "in" filter.
     */
    private void beforeF7Select4Calorg(BeforeF7SelectEvent e) {
        long userId = UserServiceHelper.getCurrentUserId();
        List<java.lang.Long> list = PermissionHelper.getUserPermOrgs(userId, "cal_stockdif_det_newrpt", "47150e89000000ac");
        if (list != null) {
            QFilter q = new QFilter("id", "in", list);
            ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(q);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        // The base registration runs first, then this plugin attaches its F7 listeners, the
        // auxiliary-entry registration and the report grid's hyperlink handler.
        super.registerListener(e);
        ReportList report = this.getControl("reportlistap");
        // Registers this plugin as the before-F7 listener for every lookup that beforeF7Select
        // routes; a name with no matching control on the form is skipped by addF7Listener.
        this.addF7Listener(this, "mulcalorg", "mulcostaccount", "mulcalrange", "mulstorageorg", "mulwarehouse", "mullocation", "startperiod", "endperiod", "mulmaterial", "mulowner", "materialto",
                "auxproperty", "auxdetailbd");
        CalAuxptyFilterHelper.addAuxdetailbasebdRegister(this);
        // Only clicks on the billno column are handled; hyperlinks in any other column do nothing
        // here.
        report.addHyperClickListener(new HyperLinkClickListener() {
            @Override
            public void hyperLinkClick(HyperLinkClickEvent evt) {
                String key = evt.getFieldName();
                if ("billno".equals(key)) {
                    hyperLinkBillNoClick(evt);
                }
            }
        });
    }

    /**
     * Looks up each named control as a BasedataEdit and attaches the listener; names that resolve
     * to no control are skipped silently.
     */
    public void addF7Listener(BeforeF7SelectListener form, String... f7Name) {
        BasedataEdit f7 = null;
        for (int i = 0, len = f7Name.length; i < len; i++) {
            f7 = this.getControl(f7Name[i]);
            if (f7 != null) {
                f7.addBeforeF7SelectListener(form);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Reacts to filter-field edits by clearing or refilling the fields that depend on them, so
        // stale child selections are not kept.
        String key = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        // Only the first entry of the change set is read; its new value and row index are used
        // only by the two auxiliary-property handlers.
        Object newValue = valueSet[0].getNewValue();
        int rowIndex = valueSet[0].getRowIndex();
        if ("mulcostaccount".equals(key)) {
            costAccountChanged();
        } else if ("mulmaterial".equals(key)) {
            ReportUtil.mulMaterialChanged(getModel(), getView());
        } else if ("mulcalorg".equals(key)) {
            calOrgChanged();
        } else if ("mulstorageorg".equals(key)) {
            storageOrgChanged();
        } else if ("mulwarehouse".equals(key)) {
            warehouseChanged();
        } else if ("startperiod".equals(key)) {
            startPeriodChanged();
        } else if ("endperiod".equals(key)) {
            endPeriodChanged();
        } else if ("ownertypehead".equals(key)) {
            ReportUtil.ownertypeChanged(getModel(), getView());
        } else if ("mulwarehsgroup".equals(key)) {
            ReportUtil.warehsgroupChanged(getModel());
        } else if ("auxproperty".equals(key)) {
            CalAuxptyFilterHelper.handleAuxpropertyChangeEvent(newValue, rowIndex, getView());
        } else if ("auxdetailbasebd".equals(key)) {
            CalAuxptyFilterHelper.handleAuxdetailBdChagneEvent(newValue, rowIndex, getView().getModel());
        }
    }

    /**
     * Clears storage orgs and owners, then refills the cost accounts with every account of the
     * chosen calculation orgs, or clears them when no org is chosen or no account is found. The
     * owner type is reset to bos_org only when at least one calculation org remains.
     */
    private void calOrgChanged() {
        getModel().setValue("mulstorageorg", null);
        getModel().setValue("mulowner", null);
        DynamicObjectCollection calOrgList = getModel().getDataEntity(true).getDynamicObjectCollection("mulcalorg");
        if (calOrgList == null || calOrgList.size() == 0) {
            getModel().setValue("mulcostaccount", null);
            return;
        } else {
            Set<Long> calOrgIds = new HashSet<>();
            for (DynamicObject calOrg : calOrgList) {
                calOrgIds.add(calOrg.getDynamicObject("fbasedataid").getLong("id"));
            }
            Set<Long> costAccountIds = OrgHelper.getCostAccountIdsByCalOrg(calOrgIds);
            if (costAccountIds != null && costAccountIds.size() > 0) {
                getModel().setValue("mulcostaccount", costAccountIds.toArray());
            } else {
                getModel().setValue("mulcostaccount", null);
            }
            getModel().setValue("ownertypehead", "bos_org");
        }
    }

    /**
     * Keeps the period range ordered after the end period changes, comparing periods as
     * periodyear*100+periodnumber. For example, a start of year 7 period 5 (705) against an end of
     * year 7 period 3 (703) moves the start to the end period.
     */
    private void endPeriodChanged() {
        DynamicObject startPeriod = (DynamicObject) getModel().getValue("startperiod");
        DynamicObject endPeriod = (DynamicObject) getModel().getValue("endperiod");
        if (startPeriod != null && endPeriod != null) {
            int startPeriodNumber = startPeriod.getInt("periodyear") * 100 + startPeriod.getInt("periodnumber");
            int endPeriodNumber = endPeriod.getInt("periodyear") * 100 + endPeriod.getInt("periodnumber");
            if (startPeriodNumber > endPeriodNumber) {
                getModel().setValue("startperiod", endPeriod.getPkValue());
            }
        }
    }

    /**
     * Mirror of endPeriodChanged: if the new start period is later than the end period, the end
     * period is moved up to the start period.
     */
    private void startPeriodChanged() {
        DynamicObject startPeriod = (DynamicObject) getModel().getValue("startperiod");
        DynamicObject endPeriod = (DynamicObject) getModel().getValue("endperiod");
        if (startPeriod != null && endPeriod != null) {
            int startPeriodNumber = startPeriod.getInt("periodyear") * 100 + startPeriod.getInt("periodnumber");
            int endPeriodNumber = endPeriod.getInt("periodyear") * 100 + endPeriod.getInt("periodnumber");
            if (startPeriodNumber > endPeriodNumber) {
                getModel().setValue("endperiod", startPeriod.getPkValue());
            }
        }
    }

    private void warehouseChanged() {
        // A location only belongs to a warehouse, so changing warehouses drops every selected
        // location.
        getModel().setValue("mullocation", null);
    }

    private void storageOrgChanged() {
        // Changing storage orgs drops the selected warehouses, because the warehouse lookup
        // depends on them.
        getModel().setValue("mulwarehouse", null);
    }

    /**
     * Resets everything derived from cost accounts. Calculation range and all three owner lists
     * are cleared. Then the local currency is taken from the accounts' calculation policies, and
     * the period range is set from the accounts' current periods. With no cost account, currency
     * and both periods are cleared.
     */
    private void costAccountChanged() {
        DynamicObjectCollection costaccounts = getModel().getDataEntity(true).getDynamicObjectCollection("mulcostaccount");
        getModel().setValue("mulcalrange", null);
        getModel().setValue("mulowner", null);
        getModel().setValue("mulsupplierownerfrom", null);
        getModel().setValue("mulcustomerownerfrom", null);
        if (costaccounts != null && costaccounts.size() != 0) {
            Set<Object> calpolicyIdSet = new HashSet<>();
            Set<Long> costaccountIdSet = new HashSet<>();
            for (DynamicObject costaccount : costaccounts) {
                calpolicyIdSet.add(costaccount.getDynamicObject("fbasedataid").getDynamicObject("calpolicy").getPkValue());
                costaccountIdSet.add(costaccount.getDynamicObject("fbasedataid").getLong("id"));
            }
            // Only the currency of the first returned policy row is used, even when the chosen
            // accounts have several policies.
            DynamicObjectCollection coll = QueryServiceHelper.query("cal_bd_calpolicy", "id,currency", new QFilter[]{new QFilter("id", "in", calpolicyIdSet)});
            getModel().setValue("localcurrency", coll.get(0).get("currency"));
            Map<Long, DynamicObject> periods = PeriodHelper.getCurrentPeriods(costaccountIdSet);
            Set<Long> periodIds = new HashSet<>();
            for (Long costAccountId : costaccountIdSet) {
                DynamicObject period = periods.get(costAccountId);
                if (period != null) {
                    periodIds.add(period.getLong("id"));
                }
            }
            // When no chosen account has a current period, both period fields are emptied and the
            // method stops before Collections.max, which throws on an empty set.
            if (periodIds.isEmpty()) {
                getModel().setValue("startperiod", null);
                getModel().setValue("endperiod", null);
                return;
            }
            // The default range runs from the smallest to the largest current-period id among the
            // accounts, compared by id, not by year and period number.
            Long maxid = Collections.max(periodIds);
            Long minid = Collections.min(periodIds);
            getModel().setValue("startperiod", periodIds.size() == 0 ? null : minid);
            getModel().setValue("endperiod", periodIds.size() == 0 ? null : maxid);
        } else {
            getModel().setValue("localcurrency", null);
            getModel().setValue("startperiod", null);
            getModel().setValue("endperiod", null);
        }
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        // Returns false with a tip, which blocks the query, when a check fails. The checks are:
        // calculation org, cost account and both periods must be filled; all cost accounts must
        // share one period type; and the end period must not come before the start period.
        DynamicObject dataEntity = getModel().getDataEntity(true);
        DynamicObjectCollection calOrgList = dataEntity.getDynamicObjectCollection("mulcalorg");
        DynamicObjectCollection costaccountList = dataEntity.getDynamicObjectCollection("mulcostaccount");
        DynamicObject startPeriod = (DynamicObject) getModel().getValue("startperiod");
        DynamicObject endPeriod = (DynamicObject) getModel().getValue("endperiod");
        if (calOrgList == null || calOrgList.size() == 0 || costaccountList == null || costaccountList.size() == 0 || startPeriod == null || endPeriod == null) {
            getView().showTipNotification(ResManager.loadKDString("请检查必录项", "StockGatherRptFormPlugin_0", "fi-cal-report"));
            return false;
        }
        Set<Long> costaccountIdSet = new HashSet<>();
        for (DynamicObject costaccount : costaccountList) {
            costaccountIdSet.add(costaccount.getDynamicObject("fbasedataid").getLong("id"));
        }
        Set<Object> calpolicyPeriodtype = new HashSet<>();
        DynamicObjectCollection costAccountInfoS = QueryServiceHelper.query("cal_bd_costaccount",
                "calpolicy.periodtype,calpolicy.currency,calpolicy.currency.amtprecision",
                new QFilter[]{new QFilter("id", "in", costaccountIdSet)});
        // 默认本位币取成本核算体系中本位币最大精度对应的币别值
        Long defaultCurrency = 0L;
        // Maps each amount precision to a currency so the currency with the highest precision
        // becomes the default. For example, precision 2 on currency 1 and precision 4 on currency
        // 7 give default currency 7. When two accounts share a precision, the row read last wins.
        Map<Integer, Long> currencyAmtprecisionMap = new HashMap<Integer, Long>(16);
        Set<Integer> amtprecisionSet = new HashSet<Integer>(16);
        for (DynamicObject calpolicy : costAccountInfoS) {
            calpolicyPeriodtype.add(calpolicy.get("calpolicy.periodtype"));
            Long currencyId = calpolicy.getLong("calpolicy.currency");
            int amtprecision = calpolicy.getInt("calpolicy.currency.amtprecision");
            amtprecisionSet.add(amtprecision);
            currencyAmtprecisionMap.put(amtprecision, currencyId);
        }
        if (!amtprecisionSet.isEmpty()) {
            defaultCurrency = currencyAmtprecisionMap.get(Collections.max(amtprecisionSet));
        }
        // Mixed period types are rejected because the period list in the param is built from one
        // shared period numbering.
        if (calpolicyPeriodtype.size() > 1) {
            getView().showTipNotification(ResManager.loadKDString("所选的期间类型不一致，不允许同时选择", "StockGatherRptFormPlugin_1", "fi-cal-report"));
            return false;
        }
        // Periods are compared as periodyear*100+periodnumber, for example year 7 period 12
        // becomes 712.
        int startPeriodNumber = startPeriod.getInt("periodyear") * 100 + startPeriod.getInt("periodnumber");
        int endPeriodNumber = endPeriod.getInt("periodyear") * 100 + endPeriod.getInt("periodnumber");
        if (endPeriodNumber < startPeriodNumber) {
            getView().showTipNotification(ResManager.loadKDString("结束期间必须大于等于开始期间", "StockGatherRptFormPlugin_1", "fi-cal-report"));
            return false;
        }

        boolean onlyshowsumrow = dataEntity.getBoolean("onlyshowsumrow");
        boolean topsumrow = dataEntity.getBoolean("topsumrow");
        StockDiffDetailReportParam stockGatherSumReportParam = buildStockDiffDetailReportParam(dataEntity, costAccountInfoS, queryParam);
        stockGatherSumReportParam.setDefaultCurrency(defaultCurrency);
        stockGatherSumReportParam.setOnlyShowSumRow(onlyshowsumrow);
        stockGatherSumReportParam.setTopSumRow(topsumrow);
        // The param is placed in the query's custom params under the fully qualified class name of
        // StockDiffDetailReportParam before the base check runs.
        getQueryParam().getCustomParam().put(StockDiffDetailReportParam.class.getName(), stockGatherSumReportParam);
        return super.verifyQuery(queryParam);
    }

    /**
     * 构建存货差异明细账报表参数
     */
    private StockDiffDetailReportParam buildStockDiffDetailReportParam(DynamicObject dataEntity, DynamicObjectCollection costAccountInfoS, ReportQueryParam queryParam) {
        // Copies the filter panel into a new param. It adds the derived values: period numbers and
        // list, start and end dates, calculation org ids and the material id set from
        // getBalMaterialDycs. Some collections are read from the query's FilterInfo instead of the
        // data entity.
        StockDiffDetailReportParam stockDiffDetailReportParam = new StockDiffDetailReportParam();
        Set<Long> costaccountIdSet = new HashSet<>();
        DynamicObjectCollection costaccounts = dataEntity.getDynamicObjectCollection("mulcostaccount");
        for (DynamicObject costaccount : costaccounts) {
            costaccountIdSet.add(costaccount.getDynamicObject("fbasedataid").getLong("id"));
        }
        stockDiffDetailReportParam.setCostaccountIdSet(costaccountIdSet);
        // The period the user chose is stored as StartPeriod, but this variable is then replaced
        // with the earliest start period among the cost accounts. That earliest period, not the
        // chosen one, drives the start period number, the period list and the start date.
        DynamicObject startperiod = dataEntity.getDynamicObject("startperiod");
        stockDiffDetailReportParam.setStartPeriod(startperiod);
        // 取各成本账簿启用期间中最小的一个
        Set<Long> startPeriodIds = new HashSet<>(16);
        Map<Long, DynamicObject> startPeriodIdMap = new HashMap<>(16);
        for (Long costaccountId : costaccountIdSet) {
            DynamicObject startPeriod = PeriodHelper.getStartPeriod(costaccountId);
            if (startPeriod != null) {
                Long startPeriodId = startPeriod.getLong("id");
                startPeriodIdMap.put(startPeriodId, startPeriod);
                startPeriodIds.add(startPeriodId);
            }
        }
        // Takes the start period with the smallest id. If no account returns a start period,
        // Collections.min throws NoSuchElementException on the empty set.
        startperiod = startPeriodIdMap.get(Collections.min(startPeriodIds));
        DynamicObject endperiod = dataEntity.getDynamicObject("endperiod");
        stockDiffDetailReportParam.setEndPeriod(endperiod);
        // Encodes the start period as year*100+number, for example year 7 period 1 gives 701, and
        // the end period the same way, so plain integer comparison orders periods.
        int filter_startPeriodNumber = startperiod.getInt("periodyear") * 100 + startperiod.getInt("periodnumber");
        stockDiffDetailReportParam.setFilter_startPeriodNumber(filter_startPeriodNumber);
        int filter_endPeriodNumber = endperiod.getInt("periodyear") * 100 + endperiod.getInt("periodnumber");
        stockDiffDetailReportParam.setFilter_endPeriodNumber(filter_endPeriodNumber);
        //获取查询的期间列表
        List<Integer> periodNumberList = new ArrayList<>(16);
        DynamicObjectCollection costAccountInfos = QueryServiceHelper.query("cal_bd_costaccount", "calpolicy.periodtype", new QFilter[]{new QFilter("id", "in", costaccountIdSet)});
        Set<Object> periodtypeSet = new HashSet<>(16);
        for (DynamicObject costAccount : costAccountInfos) {
            periodtypeSet.add(costAccount.get("calpolicy.periodtype"));
        }
        // Lists every non-adjustment period of the accounts' period types whose year*100+number
        // falls between the two bounds, sorted by year and then number. For example, bounds 701
        // and 703 give 701, 702 and 703.
        QFilter q = new QFilter("periodtype", "in", periodtypeSet);
        q.and(new QFilter("isadjustperiod", "=", false));
        q.and("periodyear*100+periodnumber", ">=", filter_startPeriodNumber);
        q.and("periodyear*100+periodnumber", "<=", filter_endPeriodNumber);
        DynamicObjectCollection coll = QueryServiceHelper.query("bd_period", "id,periodyear,periodnumber", new QFilter[]{q}, "periodyear asc,periodnumber asc");
        for (DynamicObject info : coll) {
            int periodNumber = info.getInt("periodyear") * 100 + info.getInt("periodnumber");
            periodNumberList.add(periodNumber);
        }
        stockDiffDetailReportParam.setPeriodNumberList(periodNumberList);

        //取开始期间的开始日期
        Date filter_startDate = startperiod.getDate("begindate");
        //取结束期间的结束日期
        Date filter_endDate = endperiod.getDate("enddate");
        // The date range runs from the begin date of the earliest account start period to the end
        // date of the chosen end period.
        stockDiffDetailReportParam.setFilter_endDate(filter_endDate);
        stockDiffDetailReportParam.setFilter_startDate(filter_startDate);

        String billno = dataEntity.getString("fbillno");
        stockDiffDetailReportParam.setBillno(billno);

        boolean noShowZeroInOut = dataEntity.getBoolean("noshowzeroinout");
        stockDiffDetailReportParam.setNoShowZeroInOut(noShowZeroInOut);

        boolean onlyshowsumrow = dataEntity.getBoolean("onlyshowsumrow");
        stockDiffDetailReportParam.setOnlyShowSumRow(onlyshowsumrow);

        boolean topsumrow = dataEntity.getBoolean("topsumrow");
        stockDiffDetailReportParam.setTopSumRow(topsumrow);

        boolean showdetail = dataEntity.getBoolean("showdetail");
        stockDiffDetailReportParam.setShowdetail(showdetail);

        // Requires localcurrency to be filled, since the id is read from it directly;
        // costAccountChanged fills it whenever cost accounts are chosen.
        Long currencyId = dataEntity.getDynamicObject("localcurrency").getLong("id");
        stockDiffDetailReportParam.setCurrencyId(currencyId);

        // The owner collection sent to the report depends on the owner type. bos_org uses
        // mulowner, bd_supplier uses the supplier owners and bd_customer uses the customer owners.
        // Any other or empty type leaves the owners null.
        DynamicObjectCollection filter_ownerFrom = null;
        String filter_ownertype = dataEntity.getString("ownertypehead");
        stockDiffDetailReportParam.setOwnertype(filter_ownertype);
        if (StringUtils.isNotEmpty(filter_ownertype)) {
            if ("bos_org".equals(filter_ownertype)) {
                filter_ownerFrom = dataEntity.getDynamicObjectCollection("mulowner");
            } else if ("bd_supplier".equals(filter_ownertype)) {
                filter_ownerFrom = dataEntity.getDynamicObjectCollection("mulsupplierownerfrom");
            } else if ("bd_customer".equals(filter_ownertype)) {
                filter_ownerFrom = dataEntity.getDynamicObjectCollection("mulcustomerownerfrom");
            }
        }
        stockDiffDetailReportParam.setOwnerFrom(filter_ownerFrom);

        DynamicObjectCollection filter_mulcalrange = dataEntity.getDynamicObjectCollection("mulcalrange");
        stockDiffDetailReportParam.setMulcalrange(filter_mulcalrange);

        DynamicObjectCollection filter_storageOrg = dataEntity.getDynamicObjectCollection("mulstorageorg");
        stockDiffDetailReportParam.setStorageOrg(filter_storageOrg);

        DynamicObjectCollection filter_warehouse = dataEntity.getDynamicObjectCollection("mulwarehouse");
        stockDiffDetailReportParam.setWarehouse(filter_warehouse);

        DynamicObjectCollection filter_location = dataEntity.getDynamicObjectCollection("mullocation");
        stockDiffDetailReportParam.setLocation(filter_location);

        DynamicObjectCollection filter_materialFrom = dataEntity.getDynamicObjectCollection("mulmaterial");
        stockDiffDetailReportParam.setMaterialFrom(filter_materialFrom);

        DynamicObject filter_materialTo = dataEntity.getDynamicObject("materialto");
        stockDiffDetailReportParam.setMaterialTo(filter_materialTo);

        DynamicObjectCollection mulwarehsgroup = dataEntity.getDynamicObjectCollection("mulwarehsgroup");
        stockDiffDetailReportParam.setMulwarehsgroup(mulwarehsgroup);

        DynamicObjectCollection mulmatcategory = dataEntity.getDynamicObjectCollection("mulmatcategory");
        stockDiffDetailReportParam.setMatcategory(mulmatcategory);

        stockDiffDetailReportParam.setNewBalanceFlag(isNewBalance);
        //核算组织集合
        DynamicObjectCollection calOrgList = getModel().getDataEntity(true).getDynamicObjectCollection("mulcalorg");
        if (calOrgList != null && calOrgList.size() > 0) {
            Set<Long> calOrgIds = new HashSet<>();
            for (DynamicObject calOrg : calOrgList) {
                calOrgIds.add(calOrg.getDynamicObject("fbasedataid").getLong("id"));
            }
            stockDiffDetailReportParam.setCalorgIdSet(calOrgIds);
        }

        // Categories, cost accounts and owners below come from the query's FilterInfo rather than
        // the data entity.
        FilterInfo filterInfo = queryParam.getFilter();
        DynamicObjectCollection categorys = filterInfo.getDynamicObjectCollection("mulmatcategory");
        stockDiffDetailReportParam.setCategorys(categorys);

        DynamicObjectCollection costaccountCol = filterInfo.getDynamicObjectCollection("mulcostaccount");
        stockDiffDetailReportParam.setCostaccountCol(costaccountCol);

        DynamicObjectCollection owner = filterInfo.getDynamicObjectCollection("mulowner");
        stockDiffDetailReportParam.setOwner(owner);

        DynamicObjectCollection filter_invType = dataEntity.getDynamicObjectCollection("mulinvtype");
        stockDiffDetailReportParam.setFilter_invType(filter_invType);

        DynamicObjectCollection filter_invStatus = dataEntity.getDynamicObjectCollection("mulinvstatus");
        stockDiffDetailReportParam.setFilter_invStatus(filter_invStatus);

        // Ids of the materials that the report should cover, taken from the balance tables; see
        // getBalMaterialDycs.
        Set<Long> materialIdSet = getBalMaterialDycs(queryParam);
        stockDiffDetailReportParam.setMaterialIdSet(materialIdSet);

        Set<Long> warehsGroupSet = ReportUtil.getWarehsGroupSet(filterInfo);
        stockDiffDetailReportParam.setWarehsGroupSet(warehsGroupSet);

        DynamicObjectCollection filter_billType = dataEntity.getDynamicObjectCollection("mulbilltype");
        stockDiffDetailReportParam.setFilter_billType(filter_billType);

        List<Object> auxptyIds = CalAuxptyFilterHelper.getAuxptyIds(getView().getModel());
        stockDiffDetailReportParam.setAuxptyIds(auxptyIds);
        return stockDiffDetailReportParam;
    }

    /**
     * 根据成本账簿ID获取期间
     *
     * @return 期间信息
     */
    public DynamicObject getPeriodByYearMonth(long costAccountID, String selectField, int year, int month) {
        QFilter filter = new QFilter("id", "=", costAccountID);
        String fields = "calpolicy,calpolicy.periodtype";
        // Reads the cost account's calculation policy period type. Then it loads the bd_period row
        // with the given year, period number and that type, using a default field list when
        // selectField is null.
        DynamicObject value = QueryServiceHelper.queryOne("cal_bd_costaccount", fields, new QFilter[]{filter});
        if (selectField == null)
            selectField = "id,name,number,beginDate,enddate";
        QFilter f = new QFilter("periodyear", "=", year);
        QFilter g = new QFilter("periodnumber", "=", month);
        QFilter t = new QFilter("periodtype", "=", value.getLong("calpolicy.periodtype"));
        return BusinessDataServiceHelper.loadSingle("bd_period", selectField, new QFilter[]{f, g, t});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Fills default filters for a new report. The calculation org comes from the current user
        // and org, and one cost account of that org is chosen. costAccountChanged is then called
        // directly so that currency and periods are set too.
        super.afterCreateNewData(e);
        //设置默认核算组织
        long userId = UserServiceHelper.getCurrentUserId();
        Long userOrgId = RequestContext.get().getOrgId();
        Long calOrgId = OrgHelper.getCalOrgByUserOrg(userId, userOrgId, "cal_stockdif_det_newrpt");
        // A missing or zero org id leaves the org and cost account empty.
        if (calOrgId != null && calOrgId != 0L) {
            Long[] ids = {calOrgId};
            getModel().setValue("mulcalorg", ids);
            //设置成本账簿
            DynamicObject costAccount = OrgHelper.getCostAccountByCalOrg(calOrgId);
            if (costAccount != null) {
                getModel().setValue("mulcostaccount", new Long[]{costAccount.getLong("id")});
                costAccountChanged();
            }
        }
        // Owner visibility, the restored filter grid and the auxiliary entry state are set whether
        // or not a default org was found.
        ReportUtil.setOwnerVisible(getModel(), getView(), "mulcalorg");
        resetFilterGrid();
        CalAuxptyFilterHelper.setAuxEntryEnable(getView().getModel(), getView());
    }

    /**
     * Restores the common filter grid's condition and auxiliary entry when the form was opened
     * with a JSON-serialized StockDiffDetailReportParam under the param class name. In every case
     * it then keeps only the filter columns that filterGrid accepts.
     */
    private void resetFilterGrid() {
        FilterGrid filterGrid = (FilterGrid) getView().getControl("commonfs");
        FormShowParameter fsp = getView().getFormShowParameter();
        String openParamStr = (String) fsp.getCustomParam(StockDiffDetailReportParam.class.getName());
        if (!StringUtils.isEmpty(openParamStr)) {
            StockDiffDetailReportParam stockDiffDetailReportParam = SerializationUtils.fromJsonString(openParamStr, StockDiffDetailReportParam.class);
            if (stockDiffDetailReportParam != null && stockDiffDetailReportParam.getCondition() != null) {
                filterGrid.SetValue(stockDiffDetailReportParam.getCondition());
            }
            // This branch is reached only when a param string exists but does not deserialize to a
            // param; then the auxiliary entry just has its enable state reset.
            if (null == stockDiffDetailReportParam) {
                CalAuxptyFilterHelper.setAuxEntryEnable(getView().getModel(), getView());
            } else {
                CalAuxptyFilterHelper.buildDiffDetailAuxptyEntry(stockDiffDetailReportParam, getModel(), getView());
            }
        }
        // Builds a new column list rather than removing columns from the grid's list while
        // iterating over it.
        List<Map<String, Object>> filterColumns = filterGrid.getFilterColumns();
        List<Map<String, Object>> cols = new ArrayList<Map<String, Object>>(filterColumns.size());
        String fieldName = null;
        for (Map<String, Object> info : filterColumns) {
            fieldName = (String) info.get("fieldName");
            if (filterGrid(fieldName))
                cols.add(info);
        }
        filterGrid.setFilterColumns(cols);
    }

    /**
     * 去除无效的过滤字段
     */
    private boolean filterGrid(String fieldName) {
        // Only the part before the first dot is checked against the set, so material.number and
        // material.name are both hidden by material. The two tracknumber columns are matched by
        // full name. A field such as lot has no entry and stays visible. The set is rebuilt on
        // every call.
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
        removedPros.add("calrange");

        removedPros.add("accounttype");
        removedPros.add("assist");
        removedPros.add("warehsgroup");
        removedPros.add("materialcategory");
        removedPros.add("bizdate");
        removedPros.add("mversion");
        removedPros.add("costelementname");
        removedPros.add("costelementnumber");
        removedPros.add("costsubelementnumer");
        removedPros.add("costsubelementname");
        removedPros.add("bookdate");
        removedPros.add("audittime");
        removedPros.add("isvoucher");
        removedPros.add("billno");
        removedPros.add("calbilltype");
        removedPros.add("billtype");
        removedPros.add("baseqty");
        removedPros.add("entryid");
        removedPros.add("srcobject");
        removedPros.add("difftype");
        removedPros.add("createtype");
        removedPros.add("billsrctype");
        removedPros.add("adjustamt");
        removedPros.add("biztype");
        removedPros.add("diff_m");
        removedPros.add("enablestandardcost");
        removedPros.add("standardcost");
        removedPros.add("unitstandardcost");
        removedPros.add("unitactualcost");
        removedPros.add("unitprice");
        removedPros.add("billid");
        removedPros.add("bizentityobject");
        return !removedPros.contains(split[0])
                && !"tracknumber.name".equals(fieldName)
                && !"tracknumber.description".equals(fieldName);
    }

    /**
     * 获取报表查询出来的物料信息
     */
    private Set<Long> getBalMaterialDycs(ReportQueryParam queryParam) {

        // Returns the material ids that the report should show. With noshowzeroinout, these are
        // only materials with a nonzero in or out amount or quantity in the period range.
        // Otherwise, materials with no such movement are kept only if they carry a nonzero balance
        // into the start period. All queries use getBalFilter and detail rows (accounttype D).
        Set<Long> materialIdSet = new HashSet<>(16);
        DynamicObject startPeriod = queryParam.getFilter().getDynamicObject("startperiod");
        DynamicObject endPeriod = queryParam.getFilter().getDynamicObject("endperiod");
        int startPeriodNumber = startPeriod.getInt("periodyear") * 100 + startPeriod.getInt("periodnumber");
        int endPeriodNumber = endPeriod.getInt("periodyear") * 100 + endPeriod.getInt("periodnumber");
        // 期间内收发
        QFilter inOutFilter = QFilter.of("1 = 1");
        if (queryParam.getFilter().getBoolean("noshowzeroinout")) {
            inOutFilter.and("period", ">=", startPeriodNumber);
            inOutFilter.and("period", "<=", endPeriodNumber);
            inOutFilter.and(QFilter.of("accounttype = 'D'"));
            DynamicObjectCollection inOutMaterials;
            // The two balance models store the same in and out figures under different column
            // names, so each branch tests its own six columns.
            if (isNewBalance) {
                inOutFilter.and(QFilter.of("baseqty_in <> 0 or standardcost_in <> 0 or costdiff_in <> 0 or baseqty_out <> 0 or standardcost_out <> 0 or costdiff_out <> 0"));
                inOutMaterials = QueryServiceHelper.query("cal_bal", "material.id,material.number", new QFilter[]{getBalFilter(queryParam), inOutFilter}, "material.number");
            } else {
                inOutFilter.and(QFilter.of("periodinqty <> 0 or periodinstandardcost <> 0 or periodincostdiff <> 0 or periodissueqty <> 0 or periodissuestandardcost <> 0 or periodissuecostdiff <> 0"));
                inOutMaterials = QueryServiceHelper.query("cal_balance", "material.id,material.number", new QFilter[]{getBalFilter(queryParam), inOutFilter}, "material.number");
            }
            for (DynamicObject material : inOutMaterials) {
                Long materialId = material.getLong("material.id");
                materialIdSet.add(materialId);
            }
            return materialIdSet;
        }


        // Every material that matches the panel filters in the balance table, whether or not it
        // moved in the range.
        DynamicObjectCollection materials;
        if (isNewBalance) {
            materials = QueryServiceHelper.query("cal_bal", "material.id", new QFilter[]{getBalFilter(queryParam)});
        } else {
            materials = QueryServiceHelper.query("cal_balance", "material.id", new QFilter[]{getBalFilter(queryParam)});
        }

        Set<Long> materialIds = new HashSet<>(materials.size());
        for (DynamicObject material : materials) {
            Long materialId = material.getLong("material.id");
            materialIds.add(materialId);
        }


        // The same movement test as in the noshowzeroinout branch, reused here to find the
        // materials that did move.
        inOutFilter.and("period", ">=", startPeriodNumber);
        inOutFilter.and("period", "<=", endPeriodNumber);
        inOutFilter.and(QFilter.of("accounttype = 'D'"));
        if (isNewBalance) {
            inOutFilter.and(QFilter.of("baseqty_in <> 0 or standardcost_in <> 0 or costdiff_in <> 0 or baseqty_out <> 0 or standardcost_out <> 0 or costdiff_out <> 0"));
        } else {
            inOutFilter.and(QFilter.of("periodinqty <> 0 or periodissueqty <> 0 or periodinstandardcost <> 0 or periodincostdiff <> 0 or periodissuestandardcost <> 0 or periodissuecostdiff <> 0"));
        }
        DynamicObjectCollection inOutMaterials;
        if (isNewBalance) {
            inOutMaterials = QueryServiceHelper.query("cal_bal", "material.id,material.number", new QFilter[]{getBalFilter(queryParam), inOutFilter}, "material.number");
        } else {
            inOutMaterials = QueryServiceHelper.query("cal_balance", "material.id,material.number", new QFilter[]{getBalFilter(queryParam), inOutFilter}, "material.number");
        }

        Set<Long> inOutMaterialIds = new HashSet<>(inOutMaterials.size());
        for (DynamicObject inOutMaterial : inOutMaterials) {
            Long materialId = inOutMaterial.getLong("material.id");
            inOutMaterialIds.add(materialId);
        }


        // Materials without movement in the range. For example, base {1, 2, 3} with moving {2}
        // leaves {1, 3} to be tested for an opening balance.
        Set<Long> noInOutMaterials = new HashSet<Long>(materialIds);
        noInOutMaterials.removeAll(inOutMaterialIds);

        // Keeps rows for those materials whose record starts before the start period and whose
        // endperiod reaches it, with a nonzero ending quantity, standard cost or cost difference.
        // Such a row means a balance is carried into the start period.
        QFilter q1 = new QFilter("material.id", "in", noInOutMaterials);
        q1.and("period", "<", startPeriodNumber);
        q1.and("endperiod", ">=", startPeriodNumber);
        q1.and(QFilter.of("accounttype = 'D'"));
        if (isNewBalance) {
            q1.and(QFilter.of("baseqty_bal <> 0 or standardcost_bal <> 0 or costdiff_bal <> 0"));
        } else {
            q1.and(QFilter.of("periodendqty <> 0 or periodendstandardcost <> 0 or periodendcostdiff <> 0"));
        }
        // A second condition, passed with q1 and the base filter: detail rows whose period is
        // nonzero and at or before the start period, or rows whose period is 0.
        QFilter q2 = QFilter.of("period != 0").and("period", "<=", startPeriodNumber).and(QFilter.of("accounttype = 'D'"));
        q2.or(QFilter.of("period = 0").and(QFilter.of("accounttype = 'D'")));

        DynamicObjectCollection hasBeginMaterials;
        if (isNewBalance) {
            hasBeginMaterials = QueryServiceHelper.query("cal_bal", "material.id", new QFilter[]{q1, q2, getBalFilter(queryParam)});
        } else {
            hasBeginMaterials = QueryServiceHelper.query("cal_balance", "material.id", new QFilter[]{q1, q2, getBalFilter(queryParam)});
        }

        Set<Long> hasBeginMaterialIds = new HashSet<Long>();
        for (DynamicObject hasBeginMaterial : hasBeginMaterials) {
            Long materialId = hasBeginMaterial.getLong("material.id");
            hasBeginMaterialIds.add(materialId);
        }
        // Result candidates are the materials with an opening balance plus the materials that
        // moved in the range.
        hasBeginMaterialIds.addAll(inOutMaterialIds);

        // This last lookup filters only by material id, and its ids fill the returned set.
        DynamicObjectCollection resultMaterials;
        if (isNewBalance) {
            resultMaterials = QueryServiceHelper.query("cal_bal", "material.id", new QFilter[]{new QFilter("material.id", "in", hasBeginMaterialIds)});
        } else {
            resultMaterials = QueryServiceHelper.query("cal_balance", "material.id", new QFilter[]{new QFilter("material.id", "in", hasBeginMaterialIds)});
        }

        for (DynamicObject material : resultMaterials) {
            Long materialId = material.getLong("material.id");
            materialIdSet.add(materialId);
        }
        return materialIdSet;
    }

    /**
     * Turns the query's filter values into one balance-table filter. For each multi-select, a
     * non-null collection adds an "in" test on its primary keys.
     */
    private QFilter getBalFilter(ReportQueryParam queryParam) {
        DynamicObjectCollection costAccounts = queryParam.getFilter().getDynamicObjectCollection("mulcostaccount");

        String filter_ownertype = queryParam.getFilter().getString("ownertypehead");
        DynamicObjectCollection filter_owner = null;
        if (StringUtils.isNotEmpty(filter_ownertype)) {
            if ("bos_org".equals(filter_ownertype)) {
                filter_owner = queryParam.getFilter().getDynamicObjectCollection("mulowner");
            } else if ("bd_supplier".equals(filter_ownertype)) {
                filter_owner = queryParam.getFilter().getDynamicObjectCollection("mulsupplierownerfrom");
            } else if ("bd_customer".equals(filter_ownertype)) {
                filter_owner = queryParam.getFilter().getDynamicObjectCollection("mulcustomerownerfrom");
            }
        }
        DynamicObjectCollection filter_calrange = queryParam.getFilter().getDynamicObjectCollection("mulcalrange");
        DynamicObjectCollection filter_storageOrg = queryParam.getFilter().getDynamicObjectCollection("mulstorageorg");
        DynamicObjectCollection filter_warehouse = queryParam.getFilter().getDynamicObjectCollection("mulwarehouse");
        DynamicObjectCollection filter_location = queryParam.getFilter().getDynamicObjectCollection("mullocation");
        DynamicObjectCollection filter_materialFrom = queryParam.getFilter().getDynamicObjectCollection("mulmaterial");
        DynamicObject filter_materialTo = queryParam.getFilter().getDynamicObject("materialto");
        DynamicObjectCollection filter_mulMaterialCategory = queryParam.getFilter().getDynamicObjectCollection("mulmatcategory");
        String[] filter_lot = null;
        // Lot numbers are entered separated by semicolons, for example L1;L2 becomes an "in" test
        // on L1 and L2.
        String lotnumber = queryParam.getFilter().getString("lotnumber");
        if (StringUtils.isNotEmpty(lotnumber))
            filter_lot = lotnumber.split(";");
        DynamicObjectCollection filter_project = queryParam.getFilter().getDynamicObjectCollection("mulproject");
        DynamicObjectCollection filter_invType = queryParam.getFilter().getDynamicObjectCollection("mulinvtype");
        DynamicObjectCollection filter_invStatus = queryParam.getFilter().getDynamicObjectCollection("mulinvstatus");

        Set<Object> costAccountIdSet = new HashSet<>(16);
        for (DynamicObject costAccount : costAccounts) {
            costAccountIdSet.add(costAccount.getPkValue());
        }
        QFilter q = new QFilter("costaccount", "in", costAccountIdSet);
        ReportUtil.getOwnerFilter(q, filter_ownertype, filter_owner, "cal_balance");
        if (filter_calrange != null) {
            Set<Object> set = new HashSet<Object>();
            for (DynamicObject info : filter_calrange) {
                set.add(info.getPkValue());
            }
            q.and("calrange", "in", set);
        }

        if (filter_storageOrg != null) {
            Set<Object> set = new HashSet<Object>();
            for (DynamicObject info : filter_storageOrg) {
                set.add(info.getPkValue());
            }
            q.and("storageorgunit", "in", set);
        }
        if (filter_warehouse != null) {
            Set<Object> set = new HashSet<>();
            for (DynamicObject info : filter_warehouse) {
                set.add(info.getPkValue());
            }
            q.and("warehouse", "in", set);
        }
        if (filter_location != null) {
            Set<Object> set = new HashSet<>();
            for (DynamicObject info : filter_location) {
                set.add(info.getPkValue());
            }
            q.and("location", "in", set);
        }
        if (filter_lot != null) {
            q.and("lot", "in", filter_lot);
        }
        if (filter_project != null) {
            Set<Object> set = new HashSet<>();
            for (DynamicObject info : filter_project) {
                set.add(info.getPkValue());
            }
            q.and("project", "in", set);
        }
        if (filter_invType != null) {
            Set<Object> set = new HashSet<>();
            for (DynamicObject info : filter_invType) {
                set.add(info.getPkValue());
            }
            q.and("invtype", "in", set);
        }
        if (filter_invStatus != null) {
            Set<Object> set = new HashSet<>();
            for (DynamicObject info : filter_invStatus) {
                set.add(info.getPkValue());
            }
            q.and("invstatus", "in", set);
        }
        // With several materials chosen they form an "in" list. With exactly one, its number is
        // only a lower bound, and together with materialto it gives a number range. For example,
        // M100 to M200 keeps numbers from M100 through M200.
        if (filter_materialFrom != null) {
            if (filter_materialFrom.size() > 1) {
                Set<Object> set = new HashSet<>();
                for (DynamicObject info : filter_materialFrom) {
                    set.add(info.getPkValue());
                }
                q.and("material", "in", set);
            } else {
                q.and("material.number", ">=", filter_materialFrom.get(0).getString("number"));
            }
        }
        if (filter_materialTo != null)
            q.and("material.number", "<=", filter_materialTo.getString("number"));
        // 物料分类的处理
        if (filter_mulMaterialCategory != null && filter_mulMaterialCategory.size() > 0) {
            Set<Long> materialIds = getMaterialCategoryToMaterialIds(costAccounts, filter_owner, filter_mulMaterialCategory);
            q.and("material", "in", materialIds);
        }

        // Every balance query is limited to inventory types whose isforwardamount flag is true.
        q.and("invtype.isforwardamount", "=", true);
        return q;
    }

    /**
     * 获取物料分类对应的物料ID
     */
    private Set<Long> getMaterialCategoryToMaterialIds(
            DynamicObjectCollection costacconts, DynamicObjectCollection filter_owner, DynamicObjectCollection filter_mulMaterialCategory) {
        // The helper is built on the first call only; later calls return ids from that first
        // instance, whatever arguments they pass.
        if (materialCategoryHelper == null) {
            materialCategoryHelper = new MaterialCategoryHelper(costacconts, filter_owner, filter_mulMaterialCategory);
        }
        return materialCategoryHelper.getMaterialIds();
    }

    /**
     * A billid of "0" means the row has no source bill, so nothing opens. Otherwise the bill opens
     * in view status in a new main tab, with the form id taken from the row's bizentityobject
     * column.
     */
    private void hyperLinkBillNoClick(HyperLinkClickEvent evt) {
        DynamicObject row = evt.getRowData();
        String billId = row.getString("billid");
        if ("0".equals(billId)) {
            return;
        }
        BillShowParameter showParameter = new BillShowParameter();
        String bizEntityObject = row.getString("bizentityobject");
        showParameter.setPkId(billId);
        showParameter.setFormId(bizEntityObject);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setStatus(OperationStatus.VIEW);
        this.getView().showForm(showParameter);
    }

    /**
     * 辅助属性分录添加行后，重置辅助属性分录的可用状态
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        // After the base handling, the enable state of the auxiliary-property entry is
        // recalculated for the new row.
        super.afterAddRow(e);
        CalAuxptyFilterHelper.setAuxEntryEnable(getModel(), getView());
    }

    @Override
    public void click(EventObject evt) {
        // All button and control clicks are passed on to the auxiliary-property helper.
        CalAuxptyFilterHelper.click(evt, this, getView());
    }

    /**
     * 辅助属性辅助资料关闭时，需要处理值返回
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        // Passes returned values from closed auxiliary-data lookups to the helper, which writes
        // them back.
        CalAuxptyFilterHelper.closedCallBack(evt, getView());
    }

    /**
     * 具体实现都在CalAuxptyFilterHelper
     */
    @Override
    public void loadOtherEntryFilter(DynamicObject scheme) {
        // Runs the base scheme loading first, then restores the auxiliary entry rows from the
        // scheme.
        super.loadOtherEntryFilter(scheme);
        CalAuxptyFilterHelper.loadOtherEntryFilter(scheme, getView().getModel(), getView());
    }

    @Override
    public void setOtherEntryFilter(FilterInfo filterInfo) {
        // Overridden without calling the base method; only the auxentry rows are saved into the
        // filter scheme.
        CalAuxptyFilterHelper.saveEntryFilter(getView(), "auxentry");
    }
}
