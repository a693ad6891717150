/*
 * Drives the filter panel and toolbar of a stock estimate summary report. It fills default filter
 * values, narrows the lookup lists, keeps dependent filter fields consistent, checks the filter
 * before a query, opens a detail report from a clicked row, and prints the loaded rows. The
 * methods share state only through the form's data model. There, a chosen accounting organization
 * leads to a cost account, which in turn supplies the local currency, accounting system, policy
 * and current period. Lookups and change handlers follow the same chain: the organization must be
 * set before the cost account, storage organization and location lists can open, and changing an
 * upper field clears or resets the fields below it. registerListener attaches this plugin to the
 * lookup, hyperlink and toolbar controls, so those handlers depend on it having run.
 */
package kd.fi.cal.report.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.IReportCache;
import kd.bos.entity.report.ReportCacheManager;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.PrintMetadata;
import kd.bos.mvc.report.ReportListModel;
import kd.bos.mvc.report.ReportView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.print.api.PrintTask;
import kd.bos.print.api.PrintWork;
import kd.bos.print.core.service.PrtAttach;
import kd.bos.print.service.BosPrintServiceHelper;
import kd.bos.report.AbstractReportModel;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.PrintServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.print.dataprovider.ReportDataProvider;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.helper.MulSelectBasisHelper;
import kd.fi.cal.common.helper.OrgHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.helper.PermissionHelper;
import kd.fi.cal.common.helper.PrintHelper;
import kd.fi.cal.common.helper.SCMHelper;
import kd.fi.cal.common.util.ReportUtil;

/**
 * Implements BeforeF7SelectListener so one instance can be attached to every lookup field and
 * route each field's lookup through beforeF7Select.
 */
public class StockEstimateGroupRptFormPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener {

    /**
     * Used only by printOperation, to record a failure before the user sees a generic tip.
     */
    private static final Log logger = LogFactory.getLog(StockEstimateGroupRptFormPlugin.class);

    /**
     * Derives the accounting organization from the current user and their organization for this
     * report's form id. A null or zero result leaves the organization and every field that depends
     * on it empty. Otherwise setCostAccountByCalOrg fills the cost account, currency, system,
     * policy and period fields.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        Long userOrgId = RequestContext.get().getOrgId();
        Long calOrgId = OrgHelper.getCalOrgByUserOrg(userId, userOrgId, "cal_stockestimatesumrpt");
        if (calOrgId != null && calOrgId != 0) {
            this.getModel().setValue("calorg", calOrgId);
            setCostAccountByCalOrg(calOrgId);
        }
        // Runs after the organization may have been filled, so the owner fields' visibility
        // follows the defaulted value.
        ReportUtil.setOwnerVisible(this.getModel(), this.getView(), "calorg");
    }

    /**
     * Hides the level field first; groupTypeChanged then makes it visible again when the bound
     * group type is "H", so the final visibility always follows the group type.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        ReportUtil.setOwnerVisible(this.getModel(), this.getView(), "calorg");
        this.getView().setVisible(Boolean.FALSE, new String[]{"level"});
        groupTypeChanged();
    }

    /**
     * Fills the cost account chain for a given organization. A found account sets the currency,
     * system, policy, both period ends and the account itself. When no account is found, only the
     * cost account is cleared and the other fields keep their values.
     */
    private void setCostAccountByCalOrg(Long calOrg) {
        DynamicObject costAccount = OrgHelper.getCostAccountByCalOrg(calOrg);
        if (costAccount != null) {
            //获取本位币
            DynamicObjectCollection coll = QueryServiceHelper.query("cal_bd_calpolicy", "id,currency",
                    new QFilter("id", "=", costAccount.getLong("calpolicy")).toArray());
            getModel().setValue("localcurrency", coll.get(0).get("currency"));

            getModel().setValue("calsystem", costAccount.get("calsystem"));
            getModel().setValue("calpolicy", costAccount.get("calpolicy"));

            // Both ends of the period range are set to the cost account's current period, so the
            // default range covers exactly one period. If there is no current period, the period
            // fields are left as they were.
            DynamicObject period = PeriodHelper.getCurrentPeriod(costAccount.getLong("id"));

            if (period != null) {
                getModel().setValue("startperiod", period.getLong("id"));
                getModel().setValue("endperiod", period.getLong("id"));
            }
            getModel().setValue("costaccount", costAccount.getLong("id"));
        } else {
            getModel().setValue("costaccount", null);
        }
    }

    /**
     * Collects every missing required field into one message before refusing the query. It then
     * checks the user's permission on the organization, then the period order, and only then
     * defers to the base class.
     */
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {

        IDataModel model = this.getModel();

        DynamicObject calOrg = (DynamicObject) model.getValue("calorg");
        DynamicObject costAccount = (DynamicObject) model.getValue("costaccount");
        DynamicObject startPeriod = (DynamicObject) model.getValue("startperiod");
        DynamicObject endPeriod = (DynamicObject) model.getValue("endperiod");
        // The message starts with the required-field prompt, and each missing field appends its
        // name followed by a comma and a space.
        StringBuilder errMsg = new StringBuilder(ResManager.loadKDString("请检查必录项：", "StockEstimateGroupRptFormPlugin_0", "fi-cal-report", new Object[0]));
        boolean isLack = false;
        if (calOrg == null) {
            errMsg.append(ResManager.loadKDString("核算组织, ", "StockEstimateGroupRptFormPlugin_1", "fi-cal-report", new Object[0]));
            isLack = true;
        }
        if (costAccount == null) {
            errMsg.append(ResManager.loadKDString("成本账簿, ", "StockEstimateGroupRptFormPlugin_2", "fi-cal-report", new Object[0]));
            isLack = true;
        }
        if (startPeriod == null) {
            errMsg.append(ResManager.loadKDString("开始期间, ", "StockEstimateGroupRptFormPlugin_3", "fi-cal-report", new Object[0]));
            isLack = true;
        }
        if (endPeriod == null) {
            errMsg.append(ResManager.loadKDString("结束期间, ", "StockEstimateGroupRptFormPlugin_4", "fi-cal-report", new Object[0]));
            isLack = true;
        }
        if (isLack) {
            // Drops the trailing ", " left by the last appended name. For example, with the
            // organization and start period missing, the text ends "org, start period, " and is
            // cut to end at "start period".
            this.getView().showTipNotification(errMsg.substring(0, errMsg.length() - 2));
            return false;
        }

        Long userId = Long.valueOf(RequestContext.get().getUserId());
        // Checks the user against the chosen organization's id for this report's form id and the
        // permission item code passed. A false result blocks the query with a tip.
        if (!PermissionHelper.orgPermVerify(userId, "cal_stockestimatesumrpt", "47150e89000000ac", calOrg.getLong("id"))) {
            getView().showTipNotification(
                    ResManager.loadKDString(
                            "当前用户无该核算组织权限，请先进行授权或修改核算组织",
                            "StockGatherDetailRptQueryPlugin_9", "fi-cal-report", new Object[0]));
            return false;
        }

        // Year times 100 plus the period number gives a sortable integer. For example, 2023 period
        // 12 gives 202312 and 2024 period 1 gives 202401, so the comparison orders by year and
        // then by period while period numbers stay below 100. Equal periods pass.
        int startPeriodNumber = startPeriod.getInt("periodyear") * 100 + startPeriod.getInt("periodnumber");
        int endPeriodNumber = endPeriod.getInt("periodyear") * 100 + endPeriod.getInt("periodnumber");
        if (startPeriodNumber > endPeriodNumber) {
            this.getView().showTipNotification(ResManager.loadKDString("结束期间必须大于等于开始期间", "StockEstimateGroupRptFormPlugin_5", "fi-cal-report", new Object[0]));
            return false;
        }
        return super.verifyQuery(queryParam);
    }

    /**
     * Routes each lookup to the filter for its field name. "supplierto" is registered in
     * registerListener but has no branch here, so its list opens without an added filter.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        if ("calorg".equals(key)) {
            beforeF7Select4CalOrg(e);
        } else if ("costaccount".equals(key)) {
            beforeF7Select4CostAccount(e);
        } else if ("startperiod".equals(key) || "endperiod".equals(key)) {
            // Start and end periods share the same filter, so both lists offer the same periods.
            beforeF7Select4Period(e);
        } else if ("mulstorageorg".equals(key)) {
            beforeF7Select4StorageOrg(e);
        } else if ("mulwarehouse".equals(key)) {
            ReportUtil.beforeF7Select4Warehouse(e, this.getModel());
        } else if ("mullocation".equals(key)) {
            beforeF7Select4Location(e);
        } else if ("mulmaterial".equals(key) || "materialto".equals(key)) {
            ReportUtil.beforeF7Select4Mulmaterial(this.getModel(), e);
        } else if ("mulowner".equals(key)) {
            ReportUtil.beforeF7Select4Mulcalorgowner(e, this.getModel());
        } else if ("ownerto".equals(key)) {
            ReportUtil.beforeF7Select4ownerto(e, this.getModel());
        } else if ("mulmaterialgroup".equals(key)) {
            ReportUtil.beforeF7SelectMaterialGroup(e, this.getModel());
        } else if ("mulsupplier".equals(key)) {
            ReportUtil.beforeF7SelectMulSupplier(e, this.getModel());
        } else if ("multracknum".equals(key)) {
            ReportUtil.beforeF7Select4MulTrackNum(e, this.getModel());
        }
    }


    private void beforeF7Select4Mulmaterial(BeforeF7SelectEvent e) {
        ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(MulSelectBasisHelper.auditFilter());
    }

    /**
     * Narrows the location list by the most specific choice present: warehouses first, then
     * storage organizations, then the accounting organization. With none of these set, opening the
     * list is refused with a message.
     */
    private void beforeF7Select4Location(BeforeF7SelectEvent e) {
        DynamicObjectCollection warehouses = (DynamicObjectCollection) this.getModel().getValue("mulwarehouse");
        DynamicObjectCollection storageOrgs = (DynamicObjectCollection) this.getModel().getValue("mulstorageorg");
        DynamicObject calOrg = (DynamicObject) this.getModel().getValue("calorg");
        QFilter q = new QFilter("id", "=", -1L);
        if (warehouses != null && warehouses.size() > 0) {
            Set<Object> set = new HashSet<>();
            // Each multi-select entry holds its chosen record under fbasedataid. The set drops
            // duplicate warehouse ids before their locations are looked up.
            for (DynamicObject info : warehouses) {
                set.add(info.getDynamicObject("fbasedataid").getLong("id"));
            }
            q = new QFilter("id", "in", SCMHelper.getAllLocationIDs(set.toArray()));
        } else if (storageOrgs != null && storageOrgs.size() > 0) {
            Set<Long> set = new HashSet<>();
            // Warehouse ids are looked up by each storage organization's number. They are
            // collected only when a location lookup for them returns non-null, and the final
            // filter takes the locations of all collected warehouses.
            for (DynamicObject info : storageOrgs) {
                Long[] warehouseIds = SCMHelper.getAllWarehouseIDs(info.getDynamicObject("fbasedataid").getString("number"));
                Long[] locationIds = SCMHelper.getAllLocationIDs(warehouseIds);
                if (locationIds != null) {
                    for (Long id : warehouseIds) {
                        set.add(id);
                    }
                }
            }
            q = new QFilter("id", "in", SCMHelper.getAllLocationIDs(set.toArray()));
        } else if (calOrg != null) {
            // With only the organization chosen, the storage organizations reached from it through
            // getAllToOrg with the codes shown are expanded to their warehouses, and then to those
            // warehouses' locations.
            List<Long> storageOrgIds = OrgServiceHelper.getAllToOrg("10", "05", calOrg.getLong("id"), 0L);
            Long[] warehouseIds = SCMHelper.getAllWarehouseIDs(storageOrgIds.toArray(new Long[0]));
            Long[] locationIds = SCMHelper.getAllLocationIDs(warehouseIds);
            q = new QFilter("id", "in", locationIds);
        } else {
            throw new KDBizException(
                    ResManager.loadKDString("请先选择核算组织",
                            "StockEstimateGroupRptFormPlugin_6", "fi-cal-report", new Object[0]));
        }
        ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(q);

    }

    /**
     * Limits storage organizations to those reached from the chosen accounting organization, using
     * the same getAllToOrg call as the location lookup. Without an organization, the lookup is
     * refused with a message.
     */
    private void beforeF7Select4StorageOrg(BeforeF7SelectEvent e) {
        DynamicObject calOrg = (DynamicObject) this.getModel().getValue("calorg");
        if (calOrg != null) {
            List<Long> list = OrgServiceHelper.getAllToOrg("10", "05", calOrg.getLong("id"), 0L);
            QFilter q = new QFilter("id", "in", list);
            ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(q);
        } else {
            throw new KDBizException(
                    ResManager.loadKDString("请先输入核算组织",
                            "StockEstimateGroupRptFormPlugin_7", "fi-cal-report", new Object[0]));
        }
    }

    /**
     * PeriodHelper builds the period filter from the currently selected cost account.
     */
    private void beforeF7Select4Period(BeforeF7SelectEvent e) {
        DynamicObject costAccount = (DynamicObject) this.getModel().getValue("costaccount");
        QFilter q = PeriodHelper.getCostAccountNextPeriodQf(costAccount);
        ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(q);
    }

    /**
     * Offers only cost accounts whose calorg matches the chosen organization's primary key.
     * Without an organization, opening the list is refused.
     */
    private void beforeF7Select4CostAccount(BeforeF7SelectEvent e) {
        DynamicObject calOrg = (DynamicObject) this.getModel().getValue("calorg");
        QFilter q = new QFilter("id", "=", -1L);
        if (calOrg != null) {
            q = new QFilter("calorg", "=", calOrg.getPkValue());
            ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(q);
        } else {
            throw new KDBizException(
                    ResManager.loadKDString("请先选择核算组织",
                            "StockEstimateGroupRptFormPlugin_6", "fi-cal-report", new Object[0]));
        }
    }

    /**
     * Limits the organization list to those the user holds the permission item on for this report.
     * A null list from the helper leaves the lookup unfiltered.
     */
    private void beforeF7Select4CalOrg(BeforeF7SelectEvent e) {
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        List<Long> list = PermissionHelper.getUserPermOrgs(userId, "cal_stockestimatesumrpt", "47150e89000000ac");
        if (list != null) {
            QFilter q = new QFilter("id", "in", list);
            ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(q);
        }
    }

    /**
     * Hooks the toolbar clicks, the lookup filter on each named field, and a hyperlink handler on
     * the report list. Only clicks in the materialname column are acted on.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("toolbarap");
        addF7Listener(this, "calorg", "costaccount", "startperiod", "endperiod", "mulstorageorg",
                "mulwarehouse", "mullocation", "mulmaterial", "materialto", "mulsupplier",
                "supplierto", "mulowner", "multracknum");
        // The same "reportlistap" control is requeried by getExportAllView when printing.
        ReportList report = (ReportList) this.getControl("reportlistap");

        report.addHyperClickListener(new HyperLinkClickListener() {
            @Override
            public void hyperLinkClick(HyperLinkClickEvent evt) {

                String key = evt.getFieldName();
                if ("materialname".equals(key)) {
                    hyperLinkMaterialNameClick(evt);
                }
            }
        });
    }

    /**
     * Beyond the base behaviour, only the "print" toolbar item is handled here.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if ("print".equals(key)) {
            printOperation();
        }
    }

    /**
     * Names with no matching control on the form are skipped. Each control found is cast to
     * BasedataEdit before the listener is attached.
     */
    private void addF7Listener(BeforeF7SelectListener form, String... f7Names) {
        BasedataEdit f7 = null;
        for (String f7Name : f7Names) {
            f7 = (BasedataEdit) this.getControl(f7Name);
            if (f7 != null) {
                f7.addBeforeF7SelectListener(form);
            }
        }
    }

    /**
     * Dispatches each field change to the handler that keeps the fields below it consistent.
     * Fields without a branch only get the base class behaviour.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        if ("calorg".equals(key)) {
            ReportUtil.calOrgChanged(this.getModel());
        } else if ("costaccount".equals(key)) {
            costAccountChanged();
        } else if ("mulmaterial".equals(key)) {
            ReportUtil.mulMaterialChanged(this.getModel(), this.getView());
        } else if ("mulsupplier".equals(key)) {
            mulSupplierChanged();
        } else if ("mulstorageorg".equals(key)) {
            mulStorageOrgChanged();
        } else if ("mulwarehouse".equals(key)) {
            mulWarehouseChanged();
        } else if ("startperiod".equals(key)) {
            startPeriodChanged();
        } else if ("endperiod".equals(key)) {
            endPeriodChanged();
        } else if ("ownertypehead".equals(key)) {
            ReportUtil.ownertypeChanged(this.getModel(), this.getView());
        } else if ("mulwarehsgroup".equals(key)) {
            ReportUtil.warehsgroupChanged(this.getModel());
        } else if ("grouptype".equals(key)) {
            groupTypeChanged();
        } else if ("mulmaterialgroup".equals(key)) {
            ReportUtil.materialGroupChanged(this.getModel());
        }
    }

    /**
     * A group type of exactly "H" shows the level field. Any other value resets level to 1 before
     * hiding it, so a hidden level never carries a stale value into the query.
     */
    private void groupTypeChanged() {
        String groupType = (String) this.getModel().getValue("grouptype");
        if ("H".equals(groupType)) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"level"});
        } else {
            this.getModel().setValue("level", 1);
            this.getView().setVisible(Boolean.FALSE, new String[]{"level"});
        }
    }

    /**
     * If the new start period falls after the end, the end is pulled up to the start. For example,
     * start 202405 with end 202403 makes the end 202405, so edits never leave an inverted range.
     */
    private void startPeriodChanged() {
        DynamicObject startPeriod = (DynamicObject) this.getModel().getValue("startperiod");
        DynamicObject endPeriod = (DynamicObject) this.getModel().getValue("endperiod");
        if (startPeriod != null && endPeriod != null) {
            int startPeriodNumber = startPeriod.getInt("periodyear") * 100 + startPeriod.getInt("periodnumber");
            int endPeriodNumber = endPeriod.getInt("periodyear") * 100 + endPeriod.getInt("periodnumber");
            if (startPeriodNumber > endPeriodNumber) {
                this.getModel().setValue("endperiod", startPeriod.getPkValue());
            }
        }
    }

    /**
     * Mirrors startPeriodChanged: an end period set before the start moves the start back to the
     * end.
     */
    private void endPeriodChanged() {
        DynamicObject startPeriod = (DynamicObject) this.getModel().getValue("startperiod");
        DynamicObject endPeriod = (DynamicObject) this.getModel().getValue("endperiod");
        if (startPeriod != null && endPeriod != null) {
            int startPeriodNumber = startPeriod.getInt("periodyear") * 100 + startPeriod.getInt("periodnumber");
            int endPeriodNumber = endPeriod.getInt("periodyear") * 100 + endPeriod.getInt("periodnumber");
            if (startPeriodNumber > endPeriodNumber) {
                this.getModel().setValue("startperiod", endPeriod.getPkValue());
            }
        }
    }

    /**
     * Locations are chosen within warehouses, so a warehouse change empties the location
     * selection.
     */
    private void mulWarehouseChanged() {
        this.getModel().setValue("mullocation", null);
    }

    /**
     * Warehouses are chosen within storage organizations, so a storage organization change empties
     * the warehouse selection.
     */
    private void mulStorageOrgChanged() {
        this.getModel().setValue("mulwarehouse", null);
    }

    /**
     * Zero or one selected supplier keeps the "supplierto" range end enabled. A null collection or
     * two or more suppliers clears that field and disables it, because a range end only makes
     * sense against a single start.
     */
    private void mulSupplierChanged() {
        DynamicObjectCollection coll = (DynamicObjectCollection) this.getModel().getValue("mulsupplier");
        if (coll != null && coll.size() <= 1) {
            this.getView().setEnable(Boolean.TRUE, new String[]{"supplierto"});
        } else {
            this.getModel().setValue("supplierto", null);
            this.getView().setEnable(Boolean.FALSE, new String[]{"supplierto"});
        }
    }

    /**
     * With no cost account, clears the currency, both periods, system and policy, then stops.
     * Otherwise it copies the system and policy, reads the currency through the policy's primary
     * key, and sets both period ends to the current period. A missing current period leaves the
     * earlier period values in place.
     */
    private void costAccountChanged() {
        DynamicObject costAccount = (DynamicObject) this.getModel().getValue("costaccount");
        if (costAccount == null) {
            getModel().setValue("localcurrency", null);
            getModel().setValue("startperiod", null);
            getModel().setValue("endperiod", null);
            getModel().setValue("calsystem", null);
            getModel().setValue("calpolicy", null);
            return;
        } else {
            getModel().setValue("calsystem", costAccount.get("calsystem"));
            getModel().setValue("calpolicy", costAccount.get("calpolicy"));
        }

        //获取本位币
        DynamicObjectCollection coll = QueryServiceHelper.query("cal_bd_calpolicy", "id,currency",
                new QFilter("id", "=", costAccount.getDynamicObject("calpolicy").getPkValue()).toArray());
        if (coll == null) {
            return;
        }

        getModel().setValue("localcurrency", coll.get(0).get("currency"));

        //获取期间
        DynamicObject period = PeriodHelper.getCurrentPeriod(costAccount.getLong("id"));
        if (period == null) {
            return;
        }
        getModel().setValue("startperiod", period.getLong("id"));
        getModel().setValue("endperiod", period.getLong("id"));
    }


    //是否选择了某个纬度
    private boolean hasGroup(String groupType, String value) {
        return groupType.indexOf(value) >= 0;
    }

    //物料名称点击事件
    private void hyperLinkMaterialNameClick(HyperLinkClickEvent evt) {
        ReportQueryParam queryParam = new ReportQueryParam();
        FilterInfo filter = (FilterInfo) this.getView().getQueryParam().getFilter().clone();
        DynamicObject row = evt.getRowData();
        String groupType = filter.getString("grouptype");
        // The row's ownertype names the owner entity, and it also decides which filter item
        // receives the owner id: organization, supplier or customer owner. ownertypehead is set to
        // the same type.
        if (hasGroup(groupType, "E")) {
            String ownerType = row.getString("ownertype");
            DynamicObject info = new DynamicObject(MetadataServiceHelper.getDataEntityType(ownerType));
            info.set("id", row.getLong("owner_id"));
            DynamicObjectCollection coll = new DynamicObjectCollection();
            coll.add(info);
            if ("bos_org".equals(ownerType)) {
                filter.getFilterItem("mulowner").setValue(coll);
            } else if ("bd_supplier".equals(ownerType)) {
                filter.getFilterItem("mulsupplierownerfrom").setValue(coll);
            } else if ("bd_customer".equals(ownerType)) {
                filter.getFilterItem("mulcustomerownerfrom").setValue(coll);
            }
            filter.getFilterItem("ownertypehead").setValue(ownerType);
        }
        //存货组织
        if (hasGroup(groupType, "B")) {
            // The storage organization filter becomes a one-element collection holding the row's
            // storage organization id.
            DynamicObject info = new DynamicObject(MetadataServiceHelper.getDataEntityType("bos_org"));
            info.set("id", row.getString("storageorgid"));
            DynamicObjectCollection coll = new DynamicObjectCollection();
            coll.add(info);
            filter.getFilterItem("mulstorageorg").setValue(coll);
        }
        //仓库组
        if (hasGroup(groupType, "G")) {
            String warehsgroupid = row.getString("warehsgroupid");
            // A row with warehouse group id "0" is treated as having no group, so the
            // onlyqueryemptygroup flag is added instead of a group selection.
            if ("0".equals(warehsgroupid)) {
                filter.addFilterItem("onlyqueryemptygroup", true);
            } else {
                DynamicObject info = new DynamicObject(MetadataServiceHelper.getDataEntityType("bd_warehousegroup"));
                info.set("id", warehsgroupid);
                DynamicObjectCollection coll = new DynamicObjectCollection();
                coll.add(info);
                filter.getFilterItem("mulwarehsgroup").setValue(coll);
            }
        }
        //仓库
        if (hasGroup(groupType, "C")) {
            // The warehouse filter is narrowed to the row's warehouse id in the same one-element
            // collection form.
            DynamicObject info = new DynamicObject(MetadataServiceHelper.getDataEntityType("bd_warehouse"));
            info.set("id", row.getString("warehouseid"));
            DynamicObjectCollection coll = new DynamicObjectCollection();
            coll.add(info);
            filter.getFilterItem("mulwarehouse").setValue(coll);
        }
        //供应商
        if (hasGroup(groupType, "D")) {
            DynamicObject info = new DynamicObject(MetadataServiceHelper.getDataEntityType("bd_supplier"));
            DynamicObject supplier = row.getDynamicObject("supplierid");
            // Rows without a supplier add no supplier filter. Otherwise the list and the range end
            // both hold the same supplier, so the range covers exactly that one.
            if (supplier != null) {
                info.set("id", supplier.getPkValue());
                DynamicObjectCollection coll = new DynamicObjectCollection();
                coll.add(info);
                filter.addFilterItem("mulsupplier", coll);
                filter.addFilterItem("supplierto", info);
            }
        }
        //批号
        if (hasGroup(groupType, "F")) {
            // A lot is applied only when it is non-null and not blank after trimming.
            if (row.getString("lot") != null && !StringUtils.isEmpty(row.getString("lot").trim())) {
                filter.addFilterItem("mullot", row.getString("lot"));
            }
        }
        //跟踪号
        if (hasGroup(groupType, "I")) {
            String trackNumber = row.getString("tracknumber");
            if (trackNumber != null) {
                // The row carries the track number text, which is resolved to its record id by
                // number. If no record matches, the track number filter is left as it was.
                DynamicObject tracknumber = QueryServiceHelper.queryOne("bd_tracknumber", "id", new QFilter("number", "=", trackNumber).toArray());
                if (tracknumber != null) {
                    DynamicObject info = new DynamicObject(MetadataServiceHelper.getDataEntityType("bd_tracknumber"));
                    info.set("id", tracknumber.getLong("id"));
                    DynamicObjectCollection coll = new DynamicObjectCollection();
                    coll.add(info);
                    filter.getFilterItem("multracknum").setValue(coll);
                }
            }
        }
        //期间、物料
        DynamicObject info = new DynamicObject(MetadataServiceHelper.getDataEntityType("bd_material"));
        info.set("id", row.getDynamicObject("materialid").get("id"));
        DynamicObjectCollection coll = new DynamicObjectCollection();
        coll.add(info);
        filter.getFilterItem("mulmaterial").setValue(coll);
        filter.getFilterItem("materialto").setValue(info);
        long periodid = row.getLong("periodid");
        filter.getFilterItem("startperiod").setValue(periodid);
        filter.getFilterItem("endperiod").setValue(periodid);

        //分组类型、按期间逐行合计
        filter.getFilterItems().remove(filter.getFilterItem("grouptype"));
        filter.getFilterItems().remove(filter.getFilterItem("groupbyperiod"));
        queryParam.setFilter(filter);
        ReportShowParameter showParameter = new ReportShowParameter();
        showParameter.setFormId("cal_stockestimatedetairpt");
        showParameter.setQueryParam(queryParam);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(showParameter);
    }

    /**
     * Prints only when the print permission check passes. That happens when the user holds all
     * organizations, when the permitted list is null, or when the list contains the organization's
     * masterid, which is 0 when no organization is chosen. It then requeries, requires at least
     * one row, and resolves a template. Any exception is logged and shown as a timeout tip, so
     * printing never throws to the caller.
     */
    private void printOperation() {
        try {
            Long userId = Long.valueOf(RequestContext.get().getUserId());
            // The permission query uses the internal id of the "cal" application and this view's
            // entity id.
            String appInnerId = AppMetadataCache.getAppInfo("cal").getId();
            HasPermOrgResult rs = PermissionServiceHelper.getAllPermOrgs(userId, appInnerId,
                    this.getView().getEntityId(), "4730fc9e000000ac");
            boolean hasAll = rs.hasAllOrgPerm();
            List<Long> hasPermOrgs = rs.getHasPermOrgs();

            Object calOrg = this.getModel().getValue("calorg") == null ? null : this.getModel().getValue("calorg");
            Long id = (calOrg == null) ? 0L : ((DynamicObject) calOrg).getLong("masterid");
            if (hasAll || hasPermOrgs == null || hasPermOrgs.contains(id)) {
                // getExportAllView submits the current query to the report list before returning
                // its view, so printing uses freshly queried rows.
                ReportView rptFormView = (ReportView) this.getExportAllView();
                if (rptFormView == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("没有需要打印的数据",
                            "StockDetailRptFormPlugin_3", "fi-cal-report", new Object[0]));
                    return;
                } else {
                    ReportListModel listModel = (ReportListModel) rptFormView.getReportList()
                            .getReportModel();
                    // The list model is put into the thread cache under this key before the row
                    // count is checked.
                    ThreadCache.put("stockEstimateGroupRptPrinter", listModel);

                    int rowCount = listModel.getRowCount();
                    if (rowCount <= 0) {
                        this.getView().showTipNotification(
                                ResManager.loadKDString("没有需要打印的数据",
                                        "StockDetailRptFormPlugin_3", "fi-cal-report", new Object[0]));
                        return;
                    } else {
                        String formId = "cal_stockestimatesumrpt";
                        // The default template is looked up for the summary report form. An empty
                        // result stops printing with a tip.
                        Object defaultTemplateId = PrintHelper.getDefaultTemplateId(formId);
                        if (ObjectUtils.isEmpty(defaultTemplateId)) {
                            this.getView().showTipNotification(ResManager.loadKDString("请设置打印默认模板",
                                    "StockDetailRptFormPlugin_7", "fi-cal-report", new Object[0]));
                            return;
                        } else {
                            // The user's saved print setting is stored as JSON under the form id
                            // plus "_printsetting".
                            String printName = formId + "_printsetting";
                            String curPrintPattern = UserConfigServiceHelper
                                    .getSetting(RequestContext.get().getCurrUserId(), printName);
                            Map<String, String> printSetting = null;
                            if (!StringUtils.isEmpty(curPrintPattern)) {
                                printSetting = (Map<String, String>) SerializationUtils
                                        .fromJsonString(curPrintPattern, Map.class);
                            }
                            if (defaultTemplateId == null && (printSetting == null || printSetting.isEmpty())) {
                                this.getView().showTipNotification(ResManager.loadKDString("请设置打印模板",
                                        "StockDetailRptFormPlugin_4", "fi-cal-report", new Object[0]));
                                return;
                            } else {
                                // A non-empty templateid in the saved setting wins over the
                                // default. For example, a setting holding templateid "abc" prints
                                // with "abc", while a missing or empty one falls back to the
                                // default template's string form.
                                String templeteId = printSetting != null && !StringUtils.isEmpty(printSetting.get("templateid"))
                                        ? printSetting.get("templateid") : (defaultTemplateId == null ? null : defaultTemplateId.toString());
                                if (StringUtils.isEmpty(templeteId)) {
                                    this.getView().showTipNotification(ResManager.loadKDString("请设置打印模板",
                                            "StockDetailRptFormPlugin_4", "fi-cal-report", new Object[0]));
                                    return;
                                } else {
                                    // Reading the template id as form metadata picks the print
                                    // path: a null result uses a print work and a download link,
                                    // and a non-null result uses a PDF data provider.
                                    PrintMetadata pMeta = (PrintMetadata) MetadataDao.readMeta(templeteId, MetaCategory.Form);
                                    PrintWork work;
                                    if (pMeta == null) {
                                        // Builds a single-task report print using the list model's
                                        // page id, the user's language and the form's page
                                        // numbering. It then opens a download URL built from the
                                        // returned task id and the first attachment's id.
                                        work = new PrintWork();
                                        String pageId = listModel.getPageId();
                                        work.setPageId(pageId);
                                        work.setPrintLang(RequestContext.get().getLang().getLangTag());
                                        PrintTask task = new PrintTask();
                                        task.setTplId(templeteId);
                                        task.setPageId(pageId);
                                        task.setFormId("cal_stockestimatesumrpt");
                                        task.setPrintType("report");
                                        List<PrintTask> tasks = new ArrayList<>(16);
                                        tasks.add(task);
                                        work.setTaskList(tasks);
                                        work.setPageNumType(PrintHelper.getPageNumType(formId));
                                        PrtAttach prtAttach = BosPrintServiceHelper.execPrint(work);
                                        String url = UrlService.getDomainContextUrl()
                                                + "/api/print/download.do?taskId=%s&attachId=%s";
                                        url = String.format(url, prtAttach.getTaskId(),
                                                prtAttach.getAttachDetail().get(0).getAttachId());
                                        this.getView().openUrl(url);
                                    } else {
                                        // The provider receives the report view's own query
                                        // parameters, so the PDF reflects the filter the rows were
                                        // loaded with. A blank URL opens nothing.
                                        String pageId = rptFormView.getPageId();
                                        ReportDataProvider provider = PrintHelper.createReportDataProvider(pageId, formId, pMeta);
                                        provider.setQueryParam(rptFormView.getQueryParam());
                                        String pdfUrl = PrintServiceHelper.createPdfUrl(pageId, "cal_stockestimatesumrpt",
                                                pMeta.getKey(), null, provider);
                                        if (!kd.bos.dataentity.utils.StringUtils.isBlank(pdfUrl)) {
                                            IFormView mainView = getView().getMainView();
                                            // Without a main view, the PDF URL is opened directly.
                                            // Otherwise a viewer form is shown in the parent view,
                                            // and the pending actions are sent to that parent so
                                            // it displays the viewer.
                                            if (mainView == null) {
                                                getView().openUrl(pdfUrl);
                                            } else {
                                                FormShowParameter parm = PrintHelper.buildParameter(pdfUrl);
                                                getView().getParentView().showForm(parm);
                                                getView().sendFormAction(getView().getParentView());
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                // Reached when the permission check fails.
                this.getView().showTipNotification(
                        ResManager.loadKDString("请分配打印权限",
                                "StockDetailRptFormPlugin_2", "fi-cal-report", new Object[0]));
            }
        } catch (Exception e) {
            // Any failure, including a missing attachment or metadata, ends here instead of
            // propagating.
            logger.error("StockEstimateGroupRptFormPlugin printOperation", e);
            this.getView().showTipNotification(
                    ResManager.loadKDString("界面可能超时了，请试着点下刷新按钮",
                            "StockDetailRptFormPlugin_6", "fi-cal-report", new Object[0]));
        }
    }

    /**
     * Requeries with the current query parameters into the report list and returns that list's
     * view, which printOperation checks for null.
     */
    public IFormView getExportAllView() {
        ReportQueryParam queryParam = this.getQueryParam();
        ReportList reportList = (ReportList) this.getControl("reportlistap");
        this.asyncQuery(queryParam, reportList);
        return reportList.getView();
    }

    /**
     * The query parameters are cached under this page id before the model is bound to the same
     * page id and the task is submitted. This lets the asynchronous query find the parameters for
     * its page.
     */
    private void asyncQuery(ReportQueryParam queryParam, ReportList reportList) {
        IReportCache reportCache = ReportCacheManager.getInstance().getCache();
        reportCache.setReportQueryParam(this.getView().getPageId(), queryParam);
        AbstractReportModel reportModel = (AbstractReportModel) reportList.getReportModel();
        reportModel.setPageId(this.getView().getPageId());
        reportList.setAsynQuery(true);
        reportList.submitTask(queryParam, (List) null);
    }
}
