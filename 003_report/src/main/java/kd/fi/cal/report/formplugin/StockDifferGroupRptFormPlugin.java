/*
 * Drives the form of an inventory-difference summary report whose rows are grouped by the grouping
 * codes the user selects. When the form is created it fills in defaults from the current user: a
 * costing organization, that organization's cost account, the account's currency and its current
 * period. While the user edits the form, it narrows each selection dialog by what is already
 * chosen and clears dependent fields when a parent changes (costing org to cost account to range,
 * currency and periods; storage org to warehouse to location). Before a query runs, it checks that
 * the required fields are filled, that the user has rights on the organization and that the
 * periods are in order. Clicking a material name turns the clicked row into a filter and opens the
 * detail report in a new tab.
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
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.helper.OrgHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.helper.PermissionHelper;
import kd.fi.cal.common.helper.ReportF7Helper;
import kd.fi.cal.common.helper.SCMHelper;
import kd.fi.cal.common.util.ReportUtil;

/**
 * 存货差异分组汇总表，按设置的分组项进行汇总
 */
public class StockDifferGroupRptFormPlugin extends AbstractReportFormPlugin
        implements BeforeF7SelectListener {

    /**
     * 创建事件
     *
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // The base handler runs first, so the defaults below are written over whatever it sets up.
        super.afterCreateNewData(e);
        // 核算组织
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        Long userOrgId = RequestContext.get().getOrgId();
        // The default organization is resolved for the form id "cal_stockdiffersumrpt", the same
        // id used for the permission checks. If it comes back null or 0, no defaults are set and
        // only the owner-visibility update below runs.
        Long calOrgId = OrgHelper.getCalOrgByUserOrg(userId, userOrgId, "cal_stockdiffersumrpt");
        // The null test comes first, so the comparison with 0, which unboxes the Long, is never
        // reached when the value is null.
        if (calOrgId != null && calOrgId != 0) {
            // 取默认核算组织
            this.getModel().setValue("calorg", calOrgId);
            // 取默认成本核算体系
            DynamicObject costAccount = OrgHelper.getCostAccountByCalOrg(calOrgId);
            if (costAccount != null) {
                // The explicit call that follows fills currency and periods and clears the
                // calculation range from the cost account just set, so a new form starts with a
                // consistent set of fields.
                this.getModel().setValue("costaccount", costAccount.getLong("id"));
                // 成本核算体系变化回调
                costAccountChanged();
            }
        }
        // This runs whether or not a default organization was found.
        ReportUtil.setOwnerVisible(getModel(), getView(), "calorg");
    }

    /**
     * 成本核算体系变化回调
     */
    private void costAccountChanged() {
        // Calculation ranges are filtered by cost account (see beforeF7Select4MulCalrange), so any
        // range chosen for the old account is dropped on every change.
        getModel().setValue("mulcalrange", null);
        DynamicObject costAccount = (DynamicObject) this.getModel().getValue("costaccount");
        // With no cost account, every field derived from it is blanked and nothing is queried.
        if (costAccount == null) {
            this.getModel().setValue("localcurrency", null);
            this.getModel().setValue("startperiod", null);
            this.getModel().setValue("endperiod", null);
            return;
        }

        // 财务币别
        DynamicObjectCollection coll = QueryServiceHelper.query("cal_bd_calpolicy", "id,currency",
                new QFilter[]{new QFilter("id", "=", costAccount.getDynamicObject("calpolicy").getPkValue())});
        // The currency is read from the first row returned for the account's costing policy, so a
        // matching policy row must exist.
        this.getModel().setValue("localcurrency", coll.get(0).get("currency"));

        // 会计期间
        DynamicObject period = PeriodHelper.getCurrentPeriod(costAccount.getLong("id"));
        // When there is no current period, the ternary passes null and both period fields are
        // cleared. Otherwise start and end are both set to the same current period.
        this.getModel().setValue("startperiod", period == null ? period : period.getPkValue());
        this.getModel().setValue("endperiod", period == null ? period : period.getPkValue());
    }

    /**
     * F7前页面过滤
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // The handler is chosen by the field name of the selection dialog being opened. Names not
        // listed here open with no extra filter.
        String key = e.getProperty().getName();
        if ("calorg".equals(key)) {
            beforeF7Select4Calorg(e);
        } else if ("costaccount".equals(key)) {
            // 设置成本核算体系过滤条件核算组织
            beforeF7Select4CostAccount(e);
        } else if ("mulcalrange".equals(key)) {
            // 核算范围
            beforeF7Select4MulCalrange(e);
        } else if ("mulstorageorg".equals(key)) {
            // 仓库组织
            beforeF7Select4Storageorg(e);
        } else if ("mulwarehouse".equals(key)) {
            // 仓库
            ReportUtil.beforeF7Select4Warehouse(e, getModel());
        } else if ("mullocation".equals(key)) {
            // 货位
            beforeF7Select4Location(e);
        } else if ("startperiod".equals(key) || "endperiod".equals(key)) {
            // 期间
            beforeF7Select4Period(e);
        } else if ("mulmaterial".equals(key) || "materialto".equals(key)) {
            // 物料
            ReportF7Helper.beforeF7Select4Material(e);
        } else if ("mulowner".equals(key)) {
            // 货主兼容
            ReportUtil.beforeF7Select4Mulcalorgowner(e, getModel());
        } else if ("ownerto".equals(key)) {
            // 货主兼容
            ReportUtil.beforeF7Select4ownerto(e, getModel());
        } else if ("multracknum".equals(key)) {
            // 跟踪号
            ReportUtil.beforeF7Select4MulTrackNum(e, getModel());
        }
    }

    /**
     * 设置货位过滤条件
     *
     * @param e
     */
    private void beforeF7Select4Location(BeforeF7SelectEvent e) {
        DynamicObjectCollection warehouses = (DynamicObjectCollection) getModel().getValue("mulwarehouse");
        // Filtering on id = -1 is the default, and no record matches it, so the location dialog
        // stays empty until at least one warehouse is chosen.
        QFilter q = new QFilter("id", "=", -1L);
        if (warehouses != null && warehouses.size() > 0) {
            Set<Long> set = new HashSet<>();
            for (DynamicObject info : warehouses) {
                // Each entry of the multi-select collection holds the warehouse under fbasedataid.
                // The set removes duplicate ids before the lookup.
                set.add(info.getDynamicObject("fbasedataid").getLong("id"));
            }
            // Locations are limited to the ids SCMHelper returns for the chosen warehouse ids.
            q = new QFilter("id", "in", SCMHelper.getAllLocationIDs(set.toArray()));
        }
        ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(q);

    }

    /**
     * 设置仓库组织过滤条件为核算组织
     */
    private void beforeF7Select4Storageorg(BeforeF7SelectEvent e) {
        DynamicObject calOrg = (DynamicObject) getModel().getValue("calorg");
        // The same id = -1 default applies: storage organizations are listed only once a costing
        // organization is chosen, and then only those OrgHelper links to it.
        QFilter q = new QFilter("id", "=", -1L);
        if (calOrg != null) {
            List<Long> list = OrgHelper.getStorageOrgUnitByCalOrg(calOrg.getLong("id"));
            q = new QFilter("id", "in", list);
        }
        ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(q);
    }

    /**
     * 过滤核算范围
     */
    private void beforeF7Select4MulCalrange(BeforeF7SelectEvent e) {
        DynamicObject costAccount = (DynamicObject) this.getModel().getValue("costaccount");
        QFilter q = new QFilter("id", "=", -1L);
        if (costAccount != null) {
            // Calculation ranges are matched on their own costaccount field against the chosen
            // account.
            q = new QFilter("costaccount", "=", costAccount.getPkValue());
        }
        ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(q);
    }

    /**
     * 设置成本核算体系过滤条件核算组织
     */
    private void beforeF7Select4CostAccount(BeforeF7SelectEvent e) {
        DynamicObject calOrg = (DynamicObject) this.getModel().getValue("calorg");
        QFilter q = new QFilter("id", "=", -1L);
        if (calOrg != null) {
            // Only cost accounts whose calorg matches the chosen organization are offered. With no
            // organization chosen, none are offered.
            q = new QFilter("calorg", "=", calOrg.getPkValue());
        }
        ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(q);
    }

    /**
     * F7过滤核算组织，只显示当前用户有权限的核算组织
     */
    private void beforeF7Select4Calorg(BeforeF7SelectEvent e) {
        // Uses the same form id and permission item as the check in verifyQuery, so an
        // organization picked here also passes that check.
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        // 根据用户主键获得有权限的核算组织列表
        List<Long> list = PermissionHelper.getUserPermOrgs(userId, "cal_stockdiffersumrpt",
                "47150e89000000ac");
        // A null list leaves the dialog without a filter. An empty list filters to "id in ()" and
        // offers nothing.
        if (list != null) {
            QFilter q = new QFilter("id", "in", list);
            ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(q);
        }
    }

    /**
     * 过滤期间
     *
     * @param e
     */
    private void beforeF7Select4Period(BeforeF7SelectEvent e) {
        DynamicObject costAccount = (DynamicObject) this.getModel().getValue("costaccount");
        // PeriodHelper builds the period filter from the current cost account, which may be null
        // here. Both start and end period dialogs use it.
        QFilter q = PeriodHelper.getCostAccountNextPeriodQf(costAccount);
        ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(q);
    }

    /**
     * Registers this plugin as the before-selection listener for the listed fields, and adds the
     * hyperlink handler for the report grid.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // This list decides which fields reach beforeF7Select. A field that is handled there but
        // missing from this list never reaches it.
        addF7Listener(this, "calorg", "costaccount", "mulcalrange", "mulstorageorg", "mulwarehouse", "mullocation",
                "startperiod", "endperiod", "mulmaterial", "materialto", "mulowner", "multracknum");

        // Of the hyperlink clicks on the report grid "reportlistap", only those on the
        // materialname column do anything.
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
     * Attaches the listener to each named control. A name that has no control is skipped. Each
     * control found is cast to BasedataEdit, so a control of another type would throw
     * ClassCastException.
     */
    public void addF7Listener(BeforeF7SelectListener form, String... f7Name) {
        BasedataEdit f7 = null;
        for (int i = 0, len = f7Name.length; i < len; i++) {
            f7 = (BasedataEdit) this.getControl(f7Name[i]);
            if (null != f7) {
                f7.addBeforeF7SelectListener(form);
            }
        }
    }

    /**
     * 点击物料，打开明细表
     *
     * @param evt
     */
    private void hyperLinkMaterialNameClick(HyperLinkClickEvent evt) {
        // The current query filter is cloned, so changes for the detail report leave the summary
        // view's own filter untouched.
        ReportQueryParam queryParam = new ReportQueryParam();
        FilterInfo filter = this.getView().getQueryParam().getFilter().clone();

        // get selected column data from the row data
        DynamicObject row = evt.getRowData();
        // mulgrouptype holds grouping codes in one string, for example ",C,E,". A missing value
        // counts as grouping by "A" only, and each code below adds the clicked row's value for
        // that group to the filter.
        String groupType = filter.getString("mulgrouptype");
        if (groupType == null) {
            groupType = "A";
        }
        if (hasGroup(groupType, "B")) {

        }

        // 设置货主
        if (hasGroup(groupType, "C")) {
            // The row's owner type is also the entity name used to build the owner object. Only
            // bos_org, bd_supplier and bd_customer map to an owner filter item, but ownertypehead
            // is set whatever the type.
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

        if (hasGroup(groupType, "D")) {
            DynamicObject info = new DynamicObject(MetadataServiceHelper.getDataEntityType("bos_org"));
            // The storage organization becomes a one-item collection built from the row's
            // storageorgid, replacing the user's selection.
            info.set("id", row.getString("storageorgid"));
            DynamicObjectCollection coll = new DynamicObjectCollection();
            coll.add(info);
            filter.getFilterItem("mulstorageorg").setValue(coll);
        }

        if (hasGroup(groupType, "J")) {
            String warehsgroupid = row.getString("warehsgroupid");
            // A warehouse-group id of "0" marks rows with no group. These set the
            // onlyqueryemptygroup flag instead of a group filter.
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

        if (hasGroup(groupType, "E")) {
            DynamicObject info = new DynamicObject(MetadataServiceHelper.getDataEntityType("bd_warehouse"));
            info.set("id", row.getString("warehouseid"));
            DynamicObjectCollection coll = new DynamicObjectCollection();
            coll.add(info);
            filter.getFilterItem("mulwarehouse").setValue(coll);
        }

        // Location (F), lot (G) and project (I) are applied only when the row has a non-blank
        // value. Otherwise the user's original selection stays in the filter.
        if (hasGroup(groupType, "F")
                && row.getString("locationid") != null && StringUtils.isNotEmpty(row.getString("locationid").trim())) {
            DynamicObject info = new DynamicObject(MetadataServiceHelper.getDataEntityType("bd_location"));
            info.set("id", row.getString("locationid"));
            DynamicObjectCollection coll = new DynamicObjectCollection();
            coll.add(info);
            filter.getFilterItem("mullocation").setValue(coll);
        }

        if (hasGroup(groupType, "G")
                && row.getString("lot") != null && StringUtils.isNotEmpty(row.getString("lot").trim())) {
            // Lot is passed as plain text in lotnumber, not as a base-data object.
            filter.getFilterItem("lotnumber").setValue(row.getString("lot"));
        }

        if (hasGroup(groupType, "I")
                && row.getString("projectid") != null && StringUtils.isNotEmpty(row.getString("projectid").trim())) {
            DynamicObject info = new DynamicObject(MetadataServiceHelper.getDataEntityType("bd_project"));
            info.set("id", row.getString("projectid"));
            DynamicObjectCollection coll = new DynamicObjectCollection();
            coll.add(info);
            filter.getFilterItem("mulproject").setValue(coll);
        }

        if (hasGroup(groupType, "M")) {
            String trackNumber = row.getString("tracknumber");
            if (null != trackNumber) {
                // The row carries the track number's text, so its id is looked up by number. If no
                // record matches, the track-number filter is left unchanged.
                DynamicObject tracknumber = QueryServiceHelper.queryOne("bd_tracknumber", "id", new QFilter("number", "=", trackNumber).toArray());
                if (null != tracknumber) {
                    DynamicObject info = new DynamicObject(MetadataServiceHelper.getDataEntityType("bd_tracknumber"));
                    info.set("id", tracknumber.getLong("id"));
                    DynamicObjectCollection coll = new DynamicObjectCollection();
                    coll.add(info);
                    filter.getFilterItem("multracknum").setValue(coll);
                }
            }
        }

        // get material id from the data
        DynamicObject info = new DynamicObject(MetadataServiceHelper.getDataEntityType("bd_material"));
        // The material is always set, both as the one-item mulmaterial list and as materialto, so
        // the detail report is limited to this single material.
        info.set("id", row.getDynamicObject("materialid").get("id"));
        DynamicObjectCollection coll = new DynamicObjectCollection();
        coll.add(info);
        filter.getFilterItem("mulmaterial").setValue(coll);
        filter.getFilterItem("materialto").setValue(info);

        // get period name from the data
        boolean groupByPeriod = filter.getFilterItem("groupbyperiod").getBoolean();
        if (groupByPeriod) {
            String periodnumber = row.getString("periodnumber");
            int startYearNumber = Integer.parseInt(periodnumber.split("-")[0]);
            int endYearNumber = Integer.parseInt(periodnumber.split("-")[1]);

            DynamicObject startPeriod = getPeriodByYearMonth(filter.getDynamicObject("costaccount").getLong("id"),
                    null, startYearNumber / 100, (startYearNumber % 100));
            DynamicObject endPeriod = getPeriodByYearMonth(filter.getDynamicObject("costaccount").getLong("id"),
                    null, endYearNumber / 100, (endYearNumber % 100));
            filter.getFilterItem("startperiod").setValue(startPeriod);
            filter.getFilterItem("endperiod").setValue(endPeriod);
        } else {
            // Without period grouping, the row's own year and month give one period, used as both
            // start and end.
            DynamicObject period = getPeriodByYearMonth(filter.getDynamicObject("costaccount").getLong("id"),
                    null, row.getInt("year"), row.getInt("month"));
            filter.getFilterItem("startperiod").setValue(period);
            filter.getFilterItem("endperiod").setValue(period);
        }
        // The detail report opens with both sum-row options turned off.
        filter.getFilterItem("onlyshowsumrow").setValue(Boolean.FALSE);
        filter.getFilterItem("topsumrow").setValue(Boolean.FALSE);

        // 移除分组相关的过滤条件
        filter.getFilterItems().remove(filter.getFilterItem("mulgrouptype"));
        filter.getFilterItems().remove(filter.getFilterItem("groupbyperiod"));

        queryParam.setFilter(filter);

        // 打开明细表报表
        ReportShowParameter showParameter = new ReportShowParameter();
        showParameter.setFormId("cal_stockdifferdetailrpt");
        showParameter.setQueryParam(queryParam);
        // The detail report "cal_stockdifferdetailrpt" opens in a new main tab, carrying the
        // filter built above.
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(showParameter);
    }

    /**
     * 判断是否包含分组项
     *
     * @param groupType 分组项
     * @param value
     * @return
     */
    private boolean hasGroup(String groupType, String value) {
        // A plain substring test. Since codes are single letters, "C" matches anywhere in ",A,C,".
        return groupType.indexOf(value) >= 0;
    }

    /**
     * 获取会计期间
     *
     * @param costAccountID
     * @param selectField
     * @param year
     * @param month
     * @return DynamicObject period
     */
    public DynamicObject getPeriodByYearMonth(long costAccountID, String selectField, int year, int month) {
        // Reads the cost account's policy period type, then loads the bd_period row with the given
        // year, period number and that type. The month argument is compared against periodnumber.
        QFilter filter = new QFilter("id", "=", costAccountID);
        String fields = "calpolicy,calpolicy.periodtype";
        DynamicObject value = QueryServiceHelper.queryOne("cal_bd_costaccount", fields, new QFilter[]{filter});
        // A null selectField falls back to id, name, number, beginDate and enddate.
        if (selectField == null) {
            selectField = "id,name,number,beginDate,enddate";
        }
        QFilter f = new QFilter("periodyear", "=", Integer.valueOf(year));
        QFilter g = new QFilter("periodnumber", "=", Integer.valueOf(month));
        QFilter t = new QFilter("periodtype", "=", value.getLong("calpolicy.periodtype"));
        return BusinessDataServiceHelper.loadSingle("bd_period", selectField, new QFilter[]{f, g, t});
    }

    /**
     * 查询校验
     */
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        DynamicObject calorg = (DynamicObject) this.getModel().getValue("calorg");
        DynamicObject costAccount = (DynamicObject) this.getModel().getValue("costaccount");
        DynamicObject startPeriod = (DynamicObject) this.getModel().getValue("startperiod");
        DynamicObject endPeriod = (DynamicObject) this.getModel().getValue("endperiod");
        // All four fields must be filled before the query runs. If any is missing, a tip is shown
        // and the query is cancelled.
        if (calorg == null || costAccount == null || startPeriod == null || endPeriod == null) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请检查必录项", "StockGatherRptFormPlugin_0", "fi-cal-report", new Object[0]));
            return false;
        }
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        // The chosen organization is checked again here, since a value set as a default or typed
        // in bypasses the filtered selection dialog.
        if (!PermissionHelper.orgPermVerify(userId, "cal_stockdiffersumrpt", "47150e89000000ac",
                calorg.getLong("id"))) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("当前用户无该核算组织权限，请先进行授权或修改核算组织",
                            "StockGatherDetailRptQueryPlugin_9", "fi-cal-report", new Object[0]));
            return false;
        }

        // Periods are compared as year*100 + number. For example, 2023 period 12 gives 202312,
        // which is below 2024 period 1 at 202401. The order holds while period numbers stay under
        // 100.
        int startPeriodNumber = startPeriod.getInt("periodyear") * 100
                + startPeriod.getInt("periodnumber");
        int endPeriodNumber = endPeriod.getInt("periodyear") * 100
                + endPeriod.getInt("periodnumber");
        if (endPeriodNumber < startPeriodNumber) {
            this.getView().showTipNotification(ResManager.loadKDString("结束期间必须大于等于开始期间",
                    "StockGatherRptFormPlugin_1", "fi-cal-report", new Object[0]));
            return false;
        }

        // The base check runs only after every check here has passed.
        return super.verifyQuery(queryParam);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        // The handler is chosen by the name of the changed field. Other fields need no follow-up.
        String key = e.getProperty().getName();
        // 成本核算体系变化
        if ("costaccount".equals(key)) {
            // 成本核算体系变化回调
            costAccountChanged();
        } else if ("mulmaterial".equals(key)) {
            // 物料
            ReportUtil.mulMaterialChanged(this.getModel(), this.getView());
        } else if ("calorg".equals(key)) {
            // 核算组织
            ReportUtil.calOrgChanged(getModel());
        } else if ("mulstorageorg".equals(key)) {
            // 仓库组织
            storageOrgChanged();
        } else if ("mulwarehouse".equals(key)) {
            // 仓库
            warehouseChanged();
        } else if ("startperiod".equals(key)) {
            // 开始期间
            startPeriodChanged();
        } else if ("endperiod".equals(key)) {
            // 结束期间
            endPeriodChanged();
        } else if ("ownertypehead".equals(key)) {
            // 货主类型
            ReportUtil.ownertypeChanged(getModel(), this.getView());
        } else if ("mulwarehsgroup".equals(key)) {
            //仓库分组兼容性处理
            ReportUtil.warehsgroupChanged(getModel());
        } else if ("mulgrouptype".equals(key)) {
            //分组
            changeGrouptype();
        }
    }

    private void changeGrouptype() {
        // An empty grouping is treated as ",A,". If location (F) is chosen without warehouse (E),
        // "E," is appended, for example ",F," becomes ",F,E,".
        String groupFields = this.getModel().getValue("mulgrouptype") == null ? ",A," : (String) this.getModel().getValue("mulgrouptype");
        //如果分组中有货位，则仓库必须分组
        if (groupFields.contains("F") && !groupFields.contains("E")) {
            groupFields = groupFields + "E,";
        }
        // The write is made between beginInit and endInit, which in this framework keeps it from
        // raising propertyChanged, so this handler is not entered again.
        getModel().beginInit();
        this.getModel().setValue("mulgrouptype", groupFields);
        getModel().endInit();
    }

    /**
     * 结束期间早于开始期间时将开始期间与结束期间同步
     */
    private void endPeriodChanged() {
        // If the new end period is before the start, the start is moved to the end. For example,
        // start 202305 with end 202303 sets the start to 202303.
        DynamicObject startPeriod = (DynamicObject) this.getModel().getValue("startperiod");
        DynamicObject endPeriod = (DynamicObject) this.getModel().getValue("endperiod");
        // Either period being empty skips the check, since there is nothing to compare.
        if (startPeriod == null || endPeriod == null) {
            return;
        }

        int startPeriodNumber = startPeriod.getInt("periodyear") * 100
                + startPeriod.getInt("periodnumber");
        int endPeriodNumber = endPeriod.getInt("periodyear") * 100
                + endPeriod.getInt("periodnumber");
        if (startPeriodNumber > endPeriodNumber) {
            this.getModel().setValue("startperiod", endPeriod.getPkValue());
        }
    }

    /**
     * 开始期间晚于结束期间时将结束期间与开始期间同步
     */
    private void startPeriodChanged() {
        DynamicObject startPeriod = (DynamicObject) this.getModel().getValue("startperiod");
        DynamicObject endPeriod = (DynamicObject) this.getModel().getValue("endperiod");
        if (startPeriod == null || endPeriod == null) {
            return;
        }

        int startPeriodNumber = startPeriod.getInt("periodyear") * 100
                + startPeriod.getInt("periodnumber");
        int endPeriodNumber = endPeriod.getInt("periodyear") * 100
                + endPeriod.getInt("periodnumber");
        // The mirror case: a start later than the end pulls the end up to the start.
        if (startPeriodNumber > endPeriodNumber) {
            this.getModel().setValue("endperiod", startPeriod.getPkValue());
        }
    }

    /**
     * 清空货位
     */
    private void warehouseChanged() {
        // Locations are offered by warehouse (see beforeF7Select4Location), so chosen locations
        // are cleared whenever the warehouses change.
        this.getModel().setValue("mullocation", null);
    }

    /**
     * 清空仓库
     */
    private void storageOrgChanged() {
        // Warehouses belong to storage organizations, so the warehouse selection is cleared when
        // the storage organizations change.
        this.getModel().setValue("mulwarehouse", null);
    }
}
