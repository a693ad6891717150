/*
 * Runs the filter panel of a stock estimate detail report. It prefills calculation organisation,
 * cost account and period range for the current user, limits each lookup to values that fit the
 * fields already chosen, and clears or recomputes dependent fields when a value changes. Before a
 * query runs, verifyQuery checks the required fields, the period type of the cost accounts and the
 * period order, then stores an EstimateDtlRptParam built from the model in the query's custom
 * parameters. A click on a bill number searches three bill entities in turn and opens the first
 * match read-only. The field dependencies run calculation org to cost account to periods, and
 * storage org to warehouse to location.
 */
package kd.fi.cal.report.newreport.estimatedtlrpt.formplugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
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
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.helper.AccountingSysHelper;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.helper.OrgHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.helper.PermissionHelper;
import kd.fi.cal.common.helper.SCMHelper;
import kd.fi.cal.common.util.ReportUtil;
import kd.fi.cal.report.newreport.estimatedtlrpt.EstimateDtlRptHelper;
import kd.fi.cal.report.newreport.estimatedtlrpt.EstimateDtlRptParam;

/**
 * The form registers itself as the before-lookup listener on every filter field it restricts, so
 * beforeF7Select receives events from all of them and dispatches by property name.
 */
public class StockEstimateDtlRptForm extends AbstractReportFormPlugin implements BeforeF7SelectListener {
    public StockEstimateDtlRptForm() {
    }

    /**
     * Prefills filters for a new panel. The user's current org is mapped to a calculation org for
     * this report; a null or zero result leaves the org, cost account and period fields empty.
     */
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Long userId = RequestContext.get().getCurrUserId();
        Long userOrgId = RequestContext.get().getOrgId();
        Long calOrgId = OrgHelper.getCalOrgByUserOrg(userId, userOrgId, "cal_stockestimate_dtl_rpt");
        if (calOrgId != null && calOrgId != 0L) {
            Long[] ids = new Long[]{calOrgId};
            // Multi-select base data fields take an array of primary keys, so the single org id is
            // wrapped in a one-element array.
            this.getModel().setValue("mulcalorg", ids);
            DynamicObject costAccount = OrgHelper.getCostAccountByCalOrg(calOrgId);
            if (costAccount != null) {
                this.getModel().setValue("mulcostaccount", new Long[]{costAccount.getLong("id")});
                // Called directly so the period range is derived from the cost account that was
                // just set.
                this.costAccountChanged();
            }
        }

        // Owner visibility is adjusted before the common filter grid is trimmed, and both run
        // whether or not a default org was found.
        ReportUtil.setOwnerVisible(this.getModel(), this.getView(), "mulcalorg");
        this.resetFilterGrid();
    }

    /**
     * Gatekeeper run before each query. It returns false after showing a tip when a check fails,
     * and only on success stores the built parameter and delegates to the base check.
     */
    public boolean verifyQuery(ReportQueryParam queryParam) {
        IDataModel model = this.getModel();
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection calOrgList = dataEntity.getDynamicObjectCollection("mulcalorg");
        DynamicObjectCollection costaccountList = dataEntity.getDynamicObjectCollection("mulcostaccount");
        DynamicObject startPeriod = (DynamicObject)this.getModel().getValue("startperiod");
        DynamicObject endPeriod = (DynamicObject)this.getModel().getValue("endperiod");
        // Requires at least one calculation org, at least one cost account and both periods; any
        // missing value ends in the generic required-fields tip.
        if (calOrgList != null && calOrgList.size() != 0 && costaccountList != null && costaccountList.size() != 0 && startPeriod != null && endPeriod != null) {
            Set<Long> costaccountIdSet = new HashSet(10);
            Iterator costaccountIterator = costaccountList.iterator();

            while(costaccountIterator.hasNext()) {
                DynamicObject costaccount = (DynamicObject)costaccountIterator.next();
                // Rows of a multi-select base data collection hold the referenced record under
                // fbasedataid, so the id is read one level down.
                costaccountIdSet.add(costaccount.getDynamicObject("fbasedataid").getLong("id"));
            }

            Set<Object> calpolicyPeriodtype = new HashSet(10);
            // One query fetches the period type of each selected cost account's calculation
            // policy; the set collapses duplicates so only distinct types remain.
            DynamicObjectCollection costAccountInfoS = QueryServiceHelper.query("cal_bd_costaccount", "calpolicy.periodtype", new QFilter[]{new QFilter("id", "in", costaccountIdSet)});
            Iterator calpolicyIterator = costAccountInfoS.iterator();

            while(calpolicyIterator.hasNext()) {
                DynamicObject calpolicy = (DynamicObject)calpolicyIterator.next();
                calpolicyPeriodtype.add(calpolicy.get("calpolicy.periodtype"));
            }

            // Two or more distinct period types are rejected, because one start and end period
            // cannot describe accounts on different calendars. A single account, or several
            // sharing a type, always yields a set of size one.
            if (calpolicyPeriodtype.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("所选账簿的期间类型不一致，不允许同时选择", "StockGatherRptFormPlugin_1", "fi-cal-report"));
                return false;
            } else {
                // Period key is year times 100 plus period number. For example year 5 period 12
                // gives 512 and year 6 period 1 gives 601, so a later year sorts higher as long as
                // period numbers stay below 100.
                int startPeriodNumber = startPeriod.getInt("periodyear") * 100 + startPeriod.getInt("periodnumber");
                int endPeriodNumber = endPeriod.getInt("periodyear") * 100 + endPeriod.getInt("periodnumber");
                if (startPeriodNumber > endPeriodNumber) {
                    this.getView().showTipNotification(ResManager.loadKDString("结束期间必须大于等于开始期间", "SalesEstimateGroupRptFormPlugin_5", "fi-cal-report"));
                    return false;
                } else {
                    // The report parameter is built from the model, and the warehouse group set is
                    // read from the common filter of the form's query parameter. It is stored
                    // under the parameter class name, which is the key a consumer must look up.
                    EstimateDtlRptParam rptParam = EstimateDtlRptHelper.buildRptParam(model);
                    rptParam.setWarehsGroupSet(ReportUtil.getWarehsGroupSet(this.getQueryParam().getFilter()));
                    this.getQueryParam().getCustomParam().put(EstimateDtlRptParam.class.getName(), rptParam);
                    return super.verifyQuery(queryParam);
                }
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请检查必录项", "StockGatherRptFormPlugin_0", "fi-cal-report"));
            return false;
        }
    }

    /**
     * Hooks up toolbar clicks, the lookup filters for the listed fields and the bill number
     * hyperlink on the report grid.
     */
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(new String[]{"toolbarap"});
        // Fields in this list that are not present as base data controls are skipped by
        // addF7Listener. mulcustomer, customerto and mulbilltype are listed, but beforeF7Select
        // has no branch for mulcustomer or customerto, so those two open without an added filter.
        this.addF7Listener(this, new String[]{"mulsupplier", "mulcalorg", "mulcostaccount", "startperiod", "endperiod", "mulstorageorg", "mulwarehouse", "mullocation", "mulmaterial", "materialto", "materialgroupstandard", "mulmaterialgroup", "mulcustomer", "customerto", "mulbilltype", "mulowner"});
        ReportList report = (ReportList)this.getControl("reportlistap");
        report.addHyperClickListener(new HyperLinkClickListener() {
            public void hyperLinkClick(HyperLinkClickEvent evt) {
                String key = evt.getFieldName();
                // Only the billno column reacts to hyperlink clicks; other linked columns do
                // nothing here.
                if ("billno".equals(key)) {
                    StockEstimateDtlRptForm.this.hyperLinkBillNoClick(evt);
                }

            }
        });
    }

    /**
     * Opens the bill behind a report row. The row's bill number and cost account are used to
     * search cost records first, then cost adjustments, then standard cost difference bills. The
     * first entity that returns a row is opened.
     */
    protected void hyperLinkBillNoClick(HyperLinkClickEvent evt) {
        DynamicObject row = evt.getRowData();
        String billnumber = row.getString("billno");
        DynamicObject costAccount = row.getDynamicObject("costaccount");
        Object costAccountId = costAccount.getPkValue();
        // Every search shares the row's cost account and an audited status of C.
        QFilter qFilter = new QFilter("costaccount", "=", costAccountId);
        qFilter.and("billstatus", "=", "C");
        // and() adds conditions to the filter it is called on, as the previous line relies on, so
        // each branch starts from a copy to keep its conditions apart.
        QFilter recordQ = qFilter.copy();
        recordQ.and("billnumber", "=", billnumber);
        // Cost records must match the bill number, must not be split-created and must have the IN
        // calculation bill type.
        recordQ.and("issplitcreate", "=", Character.valueOf('0'));
        recordQ.and("calbilltype", "=", "IN");
        QFilter adjustQ = qFilter.copy();
        // The adjustment filter matches on billno instead of billnumber and requires business type
        // A with a creation type of B or H; it is reused unchanged for the standard cost
        // difference search.
        adjustQ.and("biztype", "=", "A");
        adjustQ.and("createtype", "in", new String[]{"B", "H"});
        adjustQ.and("billno", "=", billnumber);
        DynamicObject billRow = null;
        // billEntityNum is overwritten before each fallback query, so after the chain it names the
        // entity that produced billRow and doubles as the form id to open.
        String billEntityNum = "cal_costrecord_subentity";
        billRow = QueryServiceHelper.queryOne(billEntityNum, "id", recordQ.toArray());
        if (billRow == null) {
            billEntityNum = "cal_costadjust_subentity";
            billRow = QueryServiceHelper.queryOne(billEntityNum, "id", adjustQ.toArray());
            if (billRow == null) {
                billEntityNum = "cal_stdcostdiffbill";
                billRow = QueryServiceHelper.queryOne(billEntityNum, "id", adjustQ.toArray());
            }
        }

        // Nothing opens when no entity matched or the id read back as "0".
        if (billRow != null && !"0".equals(billRow.getString("id"))) {
            String billid = billRow.getString("id");
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setPkId(billid);
            showParameter.setFormId(billEntityNum);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setStatus(OperationStatus.VIEW);
            this.getView().showForm(showParameter);
        }
    }

    /**
     * Attaches the listener to each named control that exists; names whose control is missing, or
     * whose lookup returns null, are skipped.
     */
    private void addF7Listener(BeforeF7SelectListener form, String... f7Names) {
        BasedataEdit f7 = null;
        String[] names = f7Names;
        int count = f7Names.length;

        for(int i = 0; i < count; ++i) {
            String f7Name = names[i];
            f7 = (BasedataEdit)this.getControl(f7Name);
            if (f7 != null) {
                f7.addBeforeF7SelectListener(form);
            }
        }

    }

    /**
     * Routes each lookup to its filter builder. startperiod and endperiod share one handler,
     * mulmaterial and materialto share another, and a field without a branch keeps the default
     * list.
     */
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        if ("mulcalorg".equals(key)) {
            this.beforeF7Select4CalOrg(e);
        } else if ("mulcostaccount".equals(key)) {
            this.beforeF7Select4CostAccount(e);
        } else if (!"startperiod".equals(key) && !"endperiod".equals(key)) {
            if ("mulstorageorg".equals(key)) {
                this.beforeF7Select4StorageOrg(e);
            } else if ("mulwarehouse".equals(key)) {
                ReportUtil.beforeF7Select4Warehouse(e, this.getModel(), new String[]{"mulcalorg"});
            } else if ("mullocation".equals(key)) {
                this.beforeF7Select4Location(e);
            } else if ("mulbilltype".equals(key)) {
                this.beforeF7Select4BillType(e);
            } else if (!"mulmaterial".equals(key) && !"materialto".equals(key)) {
                if ("mulowner".equals(key)) {
                    this.beforeF7Select4Mulcalorgowner(e);
                } else if ("materialgroupstandard".equals(key)) {
                    this.beforeMaterialgroupstandard(e);
                } else if ("mulmaterialgroup".equals(key)) {
                    this.beforeF7SelectMaterialGroup(e);
                } else if ("mulsupplier".equals(key)) {
                    ReportUtil.beforeF7SelectMulSupplier(e, this.getModel());
                }
            } else {
                ReportUtil.beforeF7Select4Mulmaterial(this.getModel(), e);
            }
        } else {
            this.beforeF7Select4Period(e);
        }

    }

    /**
     * Restricts bill types to the entries whose number is among the primary keys in the purchase
     * and outsourcing business type collections of the common setting.
     */
    private void beforeF7Select4BillType(BeforeF7SelectEvent e) {
        DynamicObject setting = CommonSettingHelper.getSettingObj();
        DynamicObjectCollection bizobjects = setting.getDynamicObjectCollection("purbiztype");
        DynamicObjectCollection ominBizobjects = setting.getDynamicObjectCollection("ominbiztype");
        // The outsourcing entries are appended onto the purchase collection read from the setting,
        // so one loop covers both.
        bizobjects.addAll(ominBizobjects);
        Set<Object> set = new HashSet(16);
        Iterator bizobjectIterator = bizobjects.iterator();

        while(bizobjectIterator.hasNext()) {
            DynamicObject bizobject = (DynamicObject)bizobjectIterator.next();
            set.add(bizobject.getDynamicObject("fbasedataid").getPkValue());
        }

        // setFilter replaces any list filter already on the lookup, unlike the material group
        // handler, which appends.
        QFilter q = new QFilter("number", "in", set);
        ((ListShowParameter)e.getFormShowParameter()).getListFilterParameter().setFilter(q);
    }

    /**
     * Offers only owners allowed by the accounting systems of the selected cost accounts. Owner
     * ids from all accounts are merged, and duplicates collapse in the set.
     */
    private void beforeF7Select4Mulcalorgowner(BeforeF7SelectEvent e) {
        DynamicObjectCollection costaccountList = this.getModel().getDataEntity(true).getDynamicObjectCollection("mulcostaccount");
        if (costaccountList != null && costaccountList.size() != 0) {
            Set<Long> ownerIdSet = new HashSet(10);
            Iterator costaccountIterator = costaccountList.iterator();

            while(costaccountIterator.hasNext()) {
                DynamicObject costaccount = (DynamicObject)costaccountIterator.next();
                Long[] ownerIsArray = AccountingSysHelper.getOwners(costaccount.getDynamicObject("fbasedataid").getLong("id"));
                if (ownerIsArray != null && ownerIsArray.length > 0) {
                    Long[] ownerIds = ownerIsArray;
                    int ownerCount = ownerIsArray.length;

                    for(int i = 0; i < ownerCount; ++i) {
                        Long id = ownerIds[i];
                        ownerIdSet.add(id);
                    }
                }
            }

            // Throws when cost accounts are present but none of them yields an owner, so the
            // lookup is blocked instead of showing an empty list.
            if (ownerIdSet.size() == 0) {
                throw new KDBizException(ResManager.loadKDString("成本账簿的核算体系中未设置记账范围。", "ReportUtil_1", "fi-cal-common"));
            } else {
                QFilter q = new QFilter("id", "in", ownerIdSet);
                ((ListShowParameter)e.getFormShowParameter()).getListFilterParameter().setFilter(q);
            }
        } else {
            // Throws when no cost account is selected, because there is no source for the owner
            // list.
            throw new KDBizException(ResManager.loadKDString("请先填写成本账簿。", "ReportUtil_0", "fi-cal-common"));
        }
    }

    /**
     * Limits material group standards to those the bd service returns for each selected
     * calculation org on bd_material, merged across orgs. With no org selected the lookup keeps
     * its default list.
     */
    private void beforeMaterialgroupstandard(BeforeF7SelectEvent e) {
        DynamicObjectCollection calOrgList = (DynamicObjectCollection)this.getModel().getValue("mulcalorg");
        if (calOrgList != null && !calOrgList.isEmpty()) {
            Set<Long> materialIdSet = new HashSet(16);
            Iterator calOrgIterator = calOrgList.iterator();

            while(calOrgIterator.hasNext()) {
                DynamicObject calOrg = (DynamicObject)calOrgIterator.next();
                Set<Long> ids = (Set)DispatchServiceHelper.invokeBizService("bd", "bd", "IMasterDataStandardService", "getGroupStandard", new Object[]{"bd_material", calOrg.getDynamicObject("fbasedataid").getPkValue(), Boolean.TRUE});
                materialIdSet.addAll(ids);
            }

            ((ListShowParameter)e.getFormShowParameter()).getListFilterParameter().setFilter(new QFilter("id", "in", materialIdSet));
        }
    }

    /**
     * Limits material groups to status C combined with the filter returned by the bd service for
     * the selected orgs and the chosen group standard.
     */
    private void beforeF7SelectMaterialGroup(BeforeF7SelectEvent e) {
        QFilter qFilter = new QFilter("status", "=", "C");
        DynamicObject materialgroupstandard = (DynamicObject)this.getModel().getValue("materialgroupstandard");
        // Fallback group standard id used when materialgroupstandard is empty; the chosen
        // standard's id replaces it otherwise.
        long matgroupstandardId = 730148448254487552L;
        if (materialgroupstandard != null) {
            matgroupstandardId = materialgroupstandard.getLong("id");
        }

        DynamicObjectCollection calOrgList = (DynamicObjectCollection)this.getModel().getValue("mulcalorg");
        List<Long> orgIds = new ArrayList(1);
        Iterator calOrgIterator = calOrgList.iterator();

        while(calOrgIterator.hasNext()) {
            DynamicObject calOrg = (DynamicObject)calOrgIterator.next();
            orgIds.add(calOrg.getDynamicObject("fbasedataid").getLong("id"));
        }

        QFilter serviceResponse = (QFilter)DispatchServiceHelper.invokeBizService("bd", "bd", "IMasterDataStandardService", "getGroupByOrgs", new Object[]{"bd_material", orgIds, matgroupstandardId, Boolean.FALSE});
        ((ListShowParameter)e.getFormShowParameter()).getListFilterParameter().getQFilters().add(qFilter.and(serviceResponse));
    }

    /**
     * Offers only locations under the selected warehouses. With no warehouse chosen, the id = -1
     * filter is kept so the list comes up empty, not unrestricted.
     */
    private void beforeF7Select4Location(BeforeF7SelectEvent e) {
        DynamicObjectCollection warehouses = (DynamicObjectCollection)this.getModel().getValue("mulwarehouse");
        QFilter q = new QFilter("id", "=", -1L);
        if (warehouses != null && warehouses.size() > 0) {
            Set<Long> set = new HashSet(16);
            Iterator warehouseIterator = warehouses.iterator();

            while(warehouseIterator.hasNext()) {
                DynamicObject info = (DynamicObject)warehouseIterator.next();
                set.add(info.getDynamicObject("fbasedataid").getLong("id"));
            }

            // SCMHelper resolves the full location id list from the warehouse ids collected above.
            q = new QFilter("id", "in", SCMHelper.getAllLocationIDs(set.toArray()));
        }

        ((ListShowParameter)e.getFormShowParameter()).getListFilterParameter().setFilter(q);
    }

    /**
     * Offers only storage orgs linked to the selected calculation orgs; each org's list is merged
     * into one set. With no org chosen, the -1 filter yields an empty list.
     */
    private void beforeF7Select4StorageOrg(BeforeF7SelectEvent e) {
        DynamicObjectCollection calOrgList = this.getModel().getDataEntity(true).getDynamicObjectCollection("mulcalorg");
        QFilter q = new QFilter("id", "=", -1L);
        if (calOrgList != null && calOrgList.size() > 0) {
            Set<Long> storageOrgSet = new HashSet(10);
            Iterator calOrgIterator = calOrgList.iterator();

            while(calOrgIterator.hasNext()) {
                DynamicObject calOrg = (DynamicObject)calOrgIterator.next();
                Long calOrgId = calOrg.getDynamicObject("fbasedataid").getLong("id");
                List<Long> list = OrgHelper.getStorageOrgUnitByCalOrg(calOrgId);
                storageOrgSet.addAll(list);
            }

            q = new QFilter("id", "in", storageOrgSet);
        }

        ((ListShowParameter)e.getFormShowParameter()).getListFilterParameter().setFilter(q);
    }

    /**
     * Both period lookups use the filter ReportUtil builds from the selected cost accounts. It
     * throws when no cost account is chosen, or when that helper returns null, which this code
     * treats as no enabled accounting period.
     */
    private void beforeF7Select4Period(BeforeF7SelectEvent e) {
        DynamicObjectCollection costaccountList = this.getModel().getDataEntity(true).getDynamicObjectCollection("mulcostaccount");
        if (costaccountList != null && costaccountList.size() != 0) {
            QFilter q = ReportUtil.getCostAccountNextPeriodOf(costaccountList);
            if (q == null) {
                String errorMsg = ResManager.loadKDString("该成本账簿未启用核算期间", "StockGatherRptFormPlugin_5", "fi-cal-report");
                throw new KDBizException(errorMsg);
            } else {
                ((ListShowParameter)e.getFormShowParameter()).getListFilterParameter().setFilter(q);
            }
        } else {
            String errorMsg = ResManager.loadKDString("请先选择成本账簿", "StockGatherReportBplatForm_3", "fi-cal-report");
            throw new KDBizException(errorMsg);
        }
    }

    /**
     * Offers only cost accounts whose calorg is among the selected calculation orgs; with no org
     * selected the -1 filter yields an empty list.
     */
    private void beforeF7Select4CostAccount(BeforeF7SelectEvent e) {
        DynamicObjectCollection calOrgList = this.getModel().getDataEntity(true).getDynamicObjectCollection("mulcalorg");
        QFilter q = new QFilter("id", "=", -1L);
        if (calOrgList != null && calOrgList.size() > 0) {
            Set<Long> calOrgIds = new HashSet();

            DynamicObject calOrg;
            // The loop's update clause adds the id of the row just assigned in the body, so every
            // row's id is collected.
            for(Iterator calOrgIterator = calOrgList.iterator(); calOrgIterator.hasNext(); calOrgIds.add(calOrg.getDynamicObject("fbasedataid").getLong("id"))) {
                calOrg = (DynamicObject)calOrgIterator.next();
            }

            q = new QFilter("calorg", "in", calOrgIds);
        }

        ((ListShowParameter)e.getFormShowParameter()).getListFilterParameter().setFilter(q);
    }

    /**
     * Offers only the calculation orgs the user holds the given permission on for this report.
     * When the helper returns null, no filter is set and the default list is shown.
     */
    private void beforeF7Select4CalOrg(BeforeF7SelectEvent e) {
        Long userId = RequestContext.get().getCurrUserId();
        List<Long> list = PermissionHelper.getUserPermOrgs(userId, "cal_stockestimate_dtl_rpt", "47150e89000000ac");
        if (list != null) {
            QFilter q = new QFilter("id", "in", list);
            ((ListShowParameter)e.getFormShowParameter()).getListFilterParameter().setFilter(q);
        }
    }

    /**
     * Keeps dependent fields consistent after an edit. Local handlers cover the org, cost account,
     * storage, warehouse and period cascades, and ReportUtil handles the material, owner type,
     * warehouse group and material group cases.
     */
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        if ("mulcalorg".equals(key)) {
            this.calOrgChanged();
        } else if ("mulcostaccount".equals(key)) {
            this.costAccountChanged();
        } else if ("mulmaterial".equals(key)) {
            ReportUtil.mulMaterialChanged(this.getModel(), this.getView());
        } else if ("mulstorageorg".equals(key)) {
            this.mulStorageOrgChanged();
        } else if ("mulwarehouse".equals(key)) {
            this.mulWarehouseChanged();
        } else if ("startperiod".equals(key)) {
            this.startPeriodChanged();
        } else if ("endperiod".equals(key)) {
            this.endPeriodChanged();
        } else if ("ownertypehead".equals(key)) {
            ReportUtil.ownertypeChanged(this.getModel(), this.getView());
        } else if ("mulwarehsgroup".equals(key)) {
            ReportUtil.warehsgroupChanged(this.getModel());
        } else if ("materialgroupstandard".equals(key)) {
            ReportUtil.materialGroupStdChanged(this.getModel());
        } else if ("mulmaterialgroup".equals(key)) {
            ReportUtil.materialGroupChanged(this.getModel());
        }

    }

    /**
     * When the new end period falls before the start period, the start is moved to the end so the
     * range stays valid. For example start 603 and end 512 sets the start to the end's primary
     * key.
     */
    private void endPeriodChanged() {
        DynamicObject startPeriod = (DynamicObject)this.getModel().getValue("startperiod");
        DynamicObject endPeriod = (DynamicObject)this.getModel().getValue("endperiod");
        if (startPeriod != null && endPeriod != null) {
            int startPeriodNumber = startPeriod.getInt("periodyear") * 100 + startPeriod.getInt("periodnumber");
            int endPeriodNumber = endPeriod.getInt("periodyear") * 100 + endPeriod.getInt("periodnumber");
            if (startPeriodNumber > endPeriodNumber) {
                this.getModel().setValue("startperiod", endPeriod.getPkValue());
            }

        }
    }

    /**
     * Mirror of endPeriodChanged: a start later than the end drags the end forward to the start's
     * primary key, using the same year*100+number key.
     */
    private void startPeriodChanged() {
        DynamicObject startPeriod = (DynamicObject)this.getModel().getValue("startperiod");
        DynamicObject endPeriod = (DynamicObject)this.getModel().getValue("endperiod");
        if (startPeriod != null && endPeriod != null) {
            int startPeriodNumber = startPeriod.getInt("periodyear") * 100 + startPeriod.getInt("periodnumber");
            int endPeriodNumber = endPeriod.getInt("periodyear") * 100 + endPeriod.getInt("periodnumber");
            if (startPeriodNumber > endPeriodNumber) {
                this.getModel().setValue("endperiod", startPeriod.getPkValue());
            }

        }
    }

    /**
     * Locations depend on the chosen warehouses, so changing warehouses clears them.
     */
    private void mulWarehouseChanged() {
        this.getModel().setValue("mullocation", (Object)null);
    }

    /**
     * Warehouses depend on the storage org, so changing storage orgs clears them.
     */
    private void mulStorageOrgChanged() {
        this.getModel().setValue("mulwarehouse", (Object)null);
    }

    /**
     * Derives the period range from the current period of each selected cost account. Accounts
     * without a current period are skipped, and if none has one, or no account is selected, both
     * period fields are cleared.
     */
    private void costAccountChanged() {
        DynamicObjectCollection costaccounts = this.getModel().getDataEntity(true).getDynamicObjectCollection("mulcostaccount");
        if (costaccounts != null && costaccounts.size() != 0) {
            Set<Long> costaccountIdSet = new HashSet(10);
            Iterator costaccountIterator = costaccounts.iterator();

            while(costaccountIterator.hasNext()) {
                DynamicObject costaccount = (DynamicObject)costaccountIterator.next();
                costaccountIdSet.add(costaccount.getDynamicObject("fbasedataid").getLong("id"));
            }

            Map<Long, DynamicObject> periods = PeriodHelper.getCurrentPeriods(costaccountIdSet);
            Set<Long> periodIds = new HashSet(10);
            Iterator costAccountIdIterator = costaccountIdSet.iterator();

            while(costAccountIdIterator.hasNext()) {
                Long costAccountId = (Long)costAccountIdIterator.next();
                DynamicObject period = periods.get(costAccountId);
                if (period != null) {
                    periodIds.add(period.getLong("id"));
                }
            }

            if (periodIds.isEmpty()) {
                this.getModel().setValue("startperiod", (Object)null);
                this.getModel().setValue("endperiod", (Object)null);
            } else {
                // Start takes the smallest current period id and end the largest. For example,
                // current period ids 7 and 11 give start 7 and end 11; a single account gives the
                // same id for both.
                Long maxid = Collections.max(periodIds);
                Long minid = Collections.min(periodIds);
                this.getModel().setValue("startperiod", periodIds.size() == 0 ? null : minid);
                this.getModel().setValue("endperiod", periodIds.size() == 0 ? null : maxid);
            }
        } else {
            this.getModel().setValue("startperiod", (Object)null);
            this.getModel().setValue("endperiod", (Object)null);
        }

    }

    /**
     * Resets fields tied to the calculation orgs. Storage org and owner are cleared first, then
     * cost accounts are reloaded for the selected orgs or cleared when none is found.
     */
    private void calOrgChanged() {
        IDataModel model = this.getModel();
        model.setValue("mulstorageorg", (Object)null);
        model.setValue("mulowner", (Object)null);
        DynamicObjectCollection calOrgList = this.getModel().getDataEntity(true).getDynamicObjectCollection("mulcalorg");
        if (calOrgList != null && calOrgList.size() != 0) {
            Set<Long> calOrgIds = new HashSet();

            DynamicObject calOrg;
            for(Iterator calOrgIterator = calOrgList.iterator(); calOrgIterator.hasNext(); calOrgIds.add(calOrg.getDynamicObject("fbasedataid").getLong("id"))) {
                calOrg = (DynamicObject)calOrgIterator.next();
            }

            Set<Long> costAccountIds = OrgHelper.getCostAccountIdsByCalOrg(calOrgIds);
            if (costAccountIds != null && costAccountIds.size() > 0) {
                // The ids are passed as an Object array, the form a multi-select base data field
                // accepts.
                this.getModel().setValue("mulcostaccount", costAccountIds.toArray());
            } else {
                this.getModel().setValue("mulcostaccount", (Object)null);
            }

            // The owner type header is set to bos_org only when at least one org remains selected.
            model.setValue("ownertypehead", "bos_org");
        } else {
            // With no calculation org left, the cost account selection is cleared too.
            model.setValue("mulcostaccount", (Object)null);
        }

    }

    /**
     * Restores a common filter condition passed as a JSON string in the open parameter commonfs,
     * then removes the columns this panel does not offer from the common filter grid.
     */
    private void resetFilterGrid() {
        FilterGrid filterGrid = (FilterGrid)this.getView().getControl("commonfs");
        FormShowParameter fsp = this.getView().getFormShowParameter();
        String openParamStr = (String)fsp.getCustomParam("commonfs");
        // Null or empty parameters skip deserialisation, and a null parse result leaves the grid's
        // value as it was.
        if (openParamStr != null && !StringUtils.isEmpty(openParamStr)) {
            FilterCondition filterCondition = SerializationUtils.fromJsonString(openParamStr, FilterCondition.class);
            if (filterCondition != null) {
                filterGrid.SetValue(filterCondition);
            }
        }

        List<Map<String, Object>> filterColumns = filterGrid.getFilterColumns();
        List<Map<String, Object>> cols = new ArrayList(filterColumns.size());
        String fieldName = null;
        Iterator columnIterator = filterColumns.iterator();

        while(columnIterator.hasNext()) {
            Map<String, Object> info = (Map)columnIterator.next();
            fieldName = (String)info.get("fieldName");
            // configuredcode.desc is dropped explicitly on top of the root-property rule applied
            // by filterGrid.
            if (!"configuredcode.desc".equals(fieldName) && this.filterGrid(fieldName)) {
                cols.add(info);
            }
        }

        filterGrid.setFilterColumns(cols);
    }

    // Returns false for fields whose root property is not offered in the common filter grid.
    private boolean filterGrid(String fieldName) {
        // Only the root property of the field name is checked. For example material.number splits
        // to material and is hidden, while a name with no dot is checked whole.
        String[] split = fieldName.split("\\.");
        Set<String> removedPros = new HashSet(16);
        removedPros.add("costaccount");
        removedPros.add("calorg");
        removedPros.add("ownertype");
        removedPros.add("owner");
        removedPros.add("ownernum");
        removedPros.add("supplier");
        removedPros.add("suppliernum");
        removedPros.add("customer");
        removedPros.add("customernum");
        removedPros.add("material");
        removedPros.add("materialnum");
        removedPros.add("storageorgunit");
        removedPros.add("storageorgunitnum");
        removedPros.add("warehousenum");
        removedPros.add("warehouse");
        removedPros.add("warehousegroup");
        removedPros.add("warehousegroupnum");
        removedPros.add("location");
        removedPros.add("locationnum");
        removedPros.add("periodtype");
        removedPros.add("period");
        removedPros.add("blockflag");
        removedPros.add("writeoffstatus");
        removedPros.add("writeoffperiod");
        removedPros.add("baseunit");
        removedPros.add("currency");
        removedPros.add("bookdate");
        removedPros.add("bizdate");
        removedPros.add("billtype");
        removedPros.add("writeoffendperiod");
        removedPros.add("auditdate");
        removedPros.add("billno");
        removedPros.add("subentryid");
        removedPros.add("entryid");
        removedPros.add("matmodel");
        removedPros.add("group");
        removedPros.add("assist");
        removedPros.add("beforeperiodwfqty");
        removedPros.add("beforeperiodwfamount");
        removedPros.add("materialcategory");
        return !removedPros.contains(split[0]);
    }
}
