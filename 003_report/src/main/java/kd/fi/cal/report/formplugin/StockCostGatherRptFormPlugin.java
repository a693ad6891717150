/*
 * Drives the filter form of a stock cost summary report. Each base-data picker is narrowed to
 * values that fit the fields already chosen, and changing a parent field clears or refills the
 * fields that depend on it: cost accounting org, then cost account, then currency and dates;
 * storage org, then warehouse, then location. verifyQuery checks required fields, org permission,
 * date order, a span of at most one year, and a start period no earlier than the account's begin
 * period, then widens the dates to whole days. Clicking a material cell opens the cost detail
 * report in a new tab, with the filter narrowed to that row. Excel export is cancelled when the
 * estimated column count exceeds 256.
 */
package kd.fi.cal.report.formplugin;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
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
import kd.fi.cal.common.helper.AccountingSysHelper;
import kd.fi.cal.common.helper.OrgHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.helper.PermissionHelper;
import kd.fi.cal.common.helper.ReportF7Helper;
import kd.fi.cal.common.helper.SCMHelper;
import kd.fi.cal.common.util.DateUtils;
import kd.fi.cal.common.util.ReportUtil;

/**
 * Description 供应链账簿模块 同一类型单据或同一行的成本调整单的数量要上下合并，所以先都要输出到页面，然后再导成excel<br>
 * 所以涉及到实际列数已经控制的，如增加了成本调整单列，要相应地调整指示列数常量EXCEL_BASECOLUMN_NUM、EXCEL_BASEITEM_NUM<br>
 */
public class StockCostGatherRptFormPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener {

    /**
     * verifyColumnNum adds this fixed column count once. EXCEL_BASEITEM_NUM counts the base items
     * that, like each special bill and receiver column, are multiplied by 3, or by 5 when the
     * second quantity is shown.
     */
    private static int EXCEL_BASECOLUMN_NUM = 6;
    private static int EXCEL_BASEITEM_NUM = 4;
    /**
     * These keys are matched as substrings of the showspecialbill value. Each key found adds one
     * column and removes one from the special bill count.
     */
    private static String COSTADJUST_REC = "costadjustbillrec";
    private static String COSTADJUST_SED = "costadjustbillsed";

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // Dispatches on the field name. A registered field with no branch here, such as
        // mulcalrange, keeps the picker's default list.
        String key = e.getProperty().getName();
        if ("calorg".equals(key)) {
            beforeF7Select4Calorg(e);
        } else if ("costaccount".equals(key)) {
            beforeF7Select4CostAccount(e);
        } else if ("mulowner".equals(key)) {
            beforeF7Select4Owner(e);
        } else if ("mulstorageorg".equals(key)) {
            beforeF7Select4Storageorg(e);
        } else if ("mulwarehouse".equals(key)) {
            ReportUtil.beforeF7Select4Warehouse(e, this.getModel());
        } else if ("mullocation".equals(key)) {
            beforeF7Select4Location(e);
        } else if ("mulmaterial".equals(key)) {
            ReportUtil.beforeF7Select4Mulmaterial(this.getModel(), e);
        } else if ("materialto".equals(key)) {
            beforeF7SelectToValidate(e);
        } else if ("materialgroupstandard".equals(key)) {
            ReportUtil.beforeMaterialgroupstandard(e, this.getModel());
        } else if ("mulmaterialgroup".equals(key)) {
            ReportUtil.beforeF7SelectMaterialGroup(e, this.getModel());
        } else if ("multracknum".equals(key)) {
            ReportUtil.beforeF7Select4MulTrackNum(e, this.getModel());
        }
    }

    /**
     * Starts from an id = -1 filter and keeps it when no warehouse is chosen, so the location list
     * is not left open. Otherwise the list is limited to the locations that SCMHelper returns for
     * the chosen warehouses.
     */
    private void beforeF7Select4Location(BeforeF7SelectEvent e) {
        DynamicObjectCollection warehouses = (DynamicObjectCollection)this.getModel().getValue("mulwarehouse");
        QFilter q = new QFilter("id", "=", -1L);
        if (warehouses != null && warehouses.size() > 0) {
            Set<Object> set = new HashSet();
            Iterator iterator = warehouses.iterator();

            while(iterator.hasNext()) {
                DynamicObject info = (DynamicObject)iterator.next();
                // Each row of a multi-select field wraps the real record in fbasedataid. The
                // HashSet drops duplicate ids.
                set.add(info.getDynamicObject("fbasedataid").getLong("id"));
            }

            q = new QFilter("id", "in", SCMHelper.getAllLocationIDs(set.toArray()));
        }

        ((ListShowParameter)e.getFormShowParameter()).getListFilterParameter().setFilter(q);
    }

    /**
     * Builds a warehouse filter from the ids that ReportF7Helper derives from the chosen storage
     * orgs and cost accounting org, falling back to id = -1 when that set is empty. It then ANDs a
     * group condition when warehouse groups are selected.
     */
    private void beforeF7Select4Warehouse(BeforeF7SelectEvent e) {
        DynamicObjectCollection storageOrgs = (DynamicObjectCollection)this.getModel().getValue("mulstorageorg");
        DynamicObject calOrg = (DynamicObject)this.getModel().getValue("calorg");
        QFilter q = new QFilter("id", "=", -1L);
        Set<Object> set = ReportF7Helper.beforeF7Warehouse(storageOrgs, calOrg);
        if (set.size() > 0) {
            q = new QFilter("id", "in", set);
        }

        DynamicObjectCollection mulwarehsgroup = (DynamicObjectCollection)this.getModel().getValue("mulwarehsgroup");
        Set<Long> warehsgroupIds = new HashSet(8);

        // The id is added in the loop's update clause, so the empty body is expected. Each
        // selected warehouse group contributes its fbasedataid id.
        for(Iterator iterator = mulwarehsgroup.iterator(); iterator.hasNext(); warehsgroupIds.add(((DynamicObject)iterator.next()).getDynamicObject("fbasedataid").getLong("id"))) {
        }

        if (!warehsgroupIds.isEmpty()) {
            // The group condition is ANDed even onto the id = -1 fallback, so it only ever narrows
            // the list further.
            q.and("group", "in", warehsgroupIds);
        }

        ((ListShowParameter)e.getFormShowParameter()).getListFilterParameter().setFilter(q);
    }

    /**
     * Without a cost accounting org the list is limited to id -1. With one, it is limited to the
     * storage orgs that OrgHelper maps to it.
     */
    private void beforeF7Select4Storageorg(BeforeF7SelectEvent e) {
        DynamicObject calOrg = (DynamicObject)this.getModel().getValue("calorg");
        QFilter q = new QFilter("id", "=", -1L);
        if (calOrg != null) {
            List<Long> list = OrgHelper.getStorageOrgUnitByCalOrg(calOrg.getLong("id"));
            q = new QFilter("id", "in", list);
        }

        ((ListShowParameter)e.getFormShowParameter()).getListFilterParameter().setFilter(q);
    }

    /**
     * Owners come from the accounting system of the chosen cost account. The picker caption is
     * also replaced with the localized owner title.
     */
    private void beforeF7Select4Owner(BeforeF7SelectEvent e) {
        DynamicObject costAccount = (DynamicObject)this.getModel().getValue("costaccount");
        QFilter q = new QFilter("id", "=", -1L);
        if (costAccount != null) {
            q = new QFilter("id", "in", AccountingSysHelper.getOwners(costAccount.getLong("id")));
        }

        ((ListShowParameter)e.getFormShowParameter()).getListFilterParameter().setFilter(q);
        e.getFormShowParameter().setCaption(ResManager.loadKDString("货主", "StockGatherRptQueryPlugin_38", "fi-cal-report", new Object[0]));
    }

    /**
     * Only cost accounts whose calorg equals the chosen org's primary key are listed.
     */
    private void beforeF7Select4CostAccount(BeforeF7SelectEvent e) {
        DynamicObject calOrg = (DynamicObject)this.getModel().getValue("calorg");
        QFilter q = new QFilter("id", "=", -1L);
        if (calOrg != null) {
            q = new QFilter("calorg", "=", calOrg.getPkValue());
        }

        ((ListShowParameter)e.getFormShowParameter()).getListFilterParameter().setFilter(q);
    }

    /**
     * Limits the org picker to the orgs the user holds for this report and permission item. A null
     * list sets no filter, so the default list is shown.
     */
    private void beforeF7Select4Calorg(BeforeF7SelectEvent e) {
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        List<Long> list = PermissionHelper.getUserPermOrgs(userId, "cal_stockcostgatherrpt", "47150e89000000ac");
        if (list != null) {
            QFilter q = new QFilter("id", "in", list);
            ((ListShowParameter)e.getFormShowParameter()).getListFilterParameter().setFilter(q);
        }

    }

    @Override
    public void registerListener(EventObject e) {
        // Registers this class for every named F7 field, for toolbar clicks (which reach
        // beforeItemClick) and for hyperlinks in the report grid. Only the material column acts on
        // a hyperlink click.
        super.registerListener(e);
        this.addF7Listener(this, "calorg", "costaccount", "mulcalrange", "mulowner", "mulstorageorg", "mulwarehouse", "mullocation", "mulmaterial", "materialto", "materialgroupstandard", "mulmaterialgroup","multracknum");
        this.addItemClickListeners(new String[]{"toolbarap"});
        ReportList report = (ReportList)this.getControl("reportlistap");
        report.addHyperClickListener(new HyperLinkClickListener() {
            public void hyperLinkClick(HyperLinkClickEvent evt) {
                String key = evt.getFieldName();
                if ("material".equals(key)) {
                    StockCostGatherRptFormPlugin.this.hyperLinkMaterialNameClick(evt);
                }

            }
        });
    }

    /**
     * 物料编码点击事件
     */
    private void hyperLinkMaterialNameClick(HyperLinkClickEvent evt) {
        // Works on the clone() of the current query filter, so the grouping values of the clicked
        // row can be written into it and passed to the detail report.
        ReportQueryParam queryParam = new ReportQueryParam();
        FilterInfo filter = this.getView().getQueryParam().getFilter().clone();

        DynamicObject row = evt.getRowData();
        // mulgrouptype holds letter codes. When it is absent it defaults to "A", which matches
        // none of the branches below, so only the material and date items are changed.
        String groupType = filter.getString("mulgrouptype");
        if (groupType == null) {
            groupType = "A";
        }

        if (this.hasGroup(groupType, "B")) {
        }

        DynamicObject info;
        DynamicObjectCollection coll;
        String warehsgroupid;
        // Each grouping dimension writes the row's value back as a one-element collection holding
        // a new object with only its id set. For example, grouping "A,D,E" pins both the storage
        // org and the warehouse of the row.
        if (this.hasGroup(groupType, "D")) {
            info = new DynamicObject(MetadataServiceHelper.getDataEntityType("bos_org"));
            info.set("id", row.getString("storageorg.id"));
            coll = new DynamicObjectCollection();
            coll.add(info);
            filter.getFilterItem("mulstorageorg").setValue(coll);
        }

        if (this.hasGroup(groupType, "J")) {
            warehsgroupid = row.getString("warehsgroup.id");
            // A warehouse group id of "0" means the row has no group. Instead of pinning a group,
            // this sets the onlyqueryemptygroup flag.
            if ("0".equals(warehsgroupid)) {
                filter.addFilterItem("onlyqueryemptygroup", Boolean.valueOf(true));
            } else {
                info = new DynamicObject(MetadataServiceHelper.getDataEntityType("bd_warehousegroup"));
                info.set("id", warehsgroupid);
                coll = new DynamicObjectCollection();
                coll.add(info);
                filter.getFilterItem("mulwarehsgroup").setValue(coll);
            }
        }

        if (this.hasGroup(groupType, "E")) {
            info = new DynamicObject(MetadataServiceHelper.getDataEntityType("bd_warehouse"));
            info.set("id", row.getString("warehs.id"));
            coll = new DynamicObjectCollection();
            coll.add(info);
            filter.getFilterItem("mulwarehouse").setValue(coll);
        }

        // Location, lot, project and track number are applied only when the row value is non-null
        // and not blank after trimming. Otherwise the original filter item stays as it was.
        if (this.hasGroup(groupType, "F") && row.getString("location.id") != null && StringUtils.isNotEmpty(row.getString("location.id").trim())) {
            info = new DynamicObject(MetadataServiceHelper.getDataEntityType("bd_location"));
            info.set("id", row.getString("location.id"));
            coll = new DynamicObjectCollection();
            coll.add(info);
            filter.getFilterItem("mullocation").setValue(coll);
        }

        if (this.hasGroup(groupType, "G") && row.getString("lot") != null && StringUtils.isNotEmpty(row.getString("lot").trim())) {
            filter.getFilterItem("lotnumber").setValue(row.getString("lot"));
        }

        if (this.hasGroup(groupType, "I") && row.getString("project.id") != null && StringUtils.isNotEmpty(row.getString("project.id").trim())) {
            info = new DynamicObject(MetadataServiceHelper.getDataEntityType("bd_project"));
            info.set("id", row.getString("project.id"));
            coll = new DynamicObjectCollection();
            coll.add(info);
            filter.getFilterItem("mulproject").setValue(coll);
        }
        if (this.hasGroup(groupType, "M") && row.getString("tracknumber") != null && StringUtils.isNotEmpty(row.getString("tracknumber").trim())) {
            // Unlike the other dimensions, the track number is passed as the row's object itself,
            // not wrapped in a collection.
            filter.getFilterItem("multracknum").setValue(row.getDynamicObject("tracknumber"));
        }

        // The material is always pinned. Setting the same object as both mulmaterial and
        // materialto gives the detail report a one-material range.
        info = new DynamicObject(MetadataServiceHelper.getDataEntityType("bd_material"));
        info.set("id", row.getDynamicObject("material").get("id"));
        coll = new DynamicObjectCollection();
        coll.add(info);
        filter.getFilterItem("mulmaterial").setValue(coll);
        filter.getFilterItem("materialto").setValue(info);
        Date startDate = (Date)this.getModel().getValue("startdate");
        Date endDate = (Date)this.getModel().getValue("enddate");
        // Passes an end time 999 ms before the form's end date. For example, an end of
        // 23:59:59.999 becomes 23:59:59.000.
        Date finalendDate = new Date(endDate.getTime() - 999L);
        filter.getFilterItem("startdate").setValue(startDate);
        filter.getFilterItem("enddate").setValue(finalendDate);
        // Switches off zero-row hiding and the sum-row options, then removes the grouping and
        // period-grouping items before the filter is handed over.
        filter.getFilterItem("noshowzeroinout").setValue(Boolean.FALSE);
        filter.getFilterItem("onlyshowsumrow").setValue(Boolean.FALSE);
        filter.getFilterItem("topsumrow").setValue(Boolean.FALSE);
        filter.getFilterItems().remove(filter.getFilterItem("mulgrouptype"));
        filter.getFilterItems().remove(filter.getFilterItem("groupbyperiod"));
        queryParam.setFilter(filter);
        ReportShowParameter showParameter = new ReportShowParameter();
        // Opens the cost detail report with the adjusted filter in a new main tab. The current
        // report is left open.
        showParameter.setFormId("cal_stockcostdetailrpt");
        showParameter.setQueryParam(queryParam);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(showParameter);
    }

    /**
     * A plain substring test: "A,D".indexOf("D") is 1, so D counts as present. Codes must
     * therefore stay single, distinct characters.
     */
    private boolean hasGroup(String groupType, String value) {
        return groupType.indexOf(value) >= 0;
    }

    /**
     * Only the exportexcel item is checked. Cancelling the event inside verifyColumnNum stops the
     * export.
     */
    public void beforeItemClick(BeforeItemClickEvent evt) {
        if ("exportexcel".equals(evt.getItemKey())) {
            /* 实际导出有上下合并的表格，替换为计算后的列数 */
            verifyColumnNum(evt);
        }
    }

    /**
     * 如果导出数据大于256列就报错
     * @param evt
     */
    private void verifyColumnNum(BeforeItemClickEvent evt) {
        // 显示辅助数量
        boolean displayqty2nd = (Boolean) this.getModel().getValue("displayqty2nd");
        // 收发类型
        DynamicObjectCollection receivers = (DynamicObjectCollection) this.getModel().getValue("showreceiver");
        // Counts columns as extra + EXCEL_BASECOLUMN_NUM + (EXCEL_BASEITEM_NUM + special bills +
        // receivers) * 3 (or * 5) + grouping columns. With both cost-adjust keys, one other
        // special bill, 4 receiver columns, grouping 2 and no second quantity, the count is 2 + 6
        // + (4+1+4)*3 + 2 = 37.
        int columnNum = 0;
        String specialBillStr = (String) this.getModel().getValue("showspecialbill");
        // A null value becomes ",". Splitting it yields no elements because trailing empty strings
        // are dropped, so the special bill block is skipped.
        if (specialBillStr == null) {
            specialBillStr = ",";
        }
        // The value starts with a comma, so element 0 is empty. For
        // ",costadjustbillrec,costadjustbillsed,other," the split gives 4 elements, then 3, and
        // after both keys are found columnNum is 2 and specialBillSize is 1.
        String[] specialBillCol = specialBillStr.split(",");
        // 其他特殊单据列数量
        int specialBillSize = specialBillCol.length;
        if (specialBillSize > 0) {
            // 再减去逗号（第一个元素是空值)
            specialBillSize = specialBillSize - 1;
            if (specialBillStr.contains(COSTADJUST_REC)) {
                // 成本调整单（收），实际单据列减一
                columnNum++;
                specialBillSize--;
            }
            if (specialBillStr.contains(COSTADJUST_SED)) {
                // 成本调整单（发），实际单据列减一
                columnNum++;
                specialBillSize--;
            }
            // 特殊单据计算列数可能是负数，如果为【负】的情况，设置为0
            specialBillSize = (specialBillSize < 0) ? 0 : specialBillSize;
        }
        // 收发标识为"2"的收发类型多占一列
        int receiverSize = receivers.size();
        // Every selected receiver counts one column, plus one more when its transceiver flag is
        // "2". Three receivers with one such flag give 4.
        for (DynamicObject receiver : receivers) {
            if ("2".equals(receiver.getDynamicObject("fbasedataid").getString("transceiver"))) {
                receiverSize++;
            }
        }
        // An empty grouping counts as one column. Otherwise the leading empty element is dropped
        // and "A" is not counted: ",A,D,E," splits into 4 elements, giving 3, then 2.
        String groupType = (String) this.getModel().getValue("mulgrouptype");
        int groupTypeSize = 0;
        if (StringUtils.isEmpty(groupType)) {
            groupTypeSize = 1;
        } else {
            String[] groupTypeCol = groupType.split(",");
            groupTypeSize = groupTypeCol.length - 1;
            // 如果包含A，减一
            if (groupType.contains("A")) {
                groupTypeSize = groupTypeSize - 1;
            }
        }
        if (displayqty2nd) {
            columnNum = columnNum + EXCEL_BASECOLUMN_NUM + (EXCEL_BASEITEM_NUM + specialBillSize + receiverSize) * 5 + groupTypeSize;
        } else {
            columnNum = columnNum + EXCEL_BASECOLUMN_NUM + (EXCEL_BASEITEM_NUM + specialBillSize + receiverSize) * 3 + groupTypeSize;
        }
        // Above 256 the user is notified and the export item click is cancelled.
        if (columnNum > 256) {
            this.getView().showErrorNotification(ResManager.loadKDString("要引出的列数超过256列，无法引出，请减少显示收发类型的勾选项或重新设置其他查询条件", "StockCostGatherRptFormPlugin_1", "fi-cal-report",
                new Object[0]));
            evt.setCancel(true);
        }
    }

    /**
     * Looks up each named control as a BasedataEdit. Names with no control on the form are
     * skipped, so the field list may include fields the layout lacks.
     */
    public void addF7Listener(BeforeF7SelectListener form, String... f7Name) {
        BasedataEdit f7 = null;
        int len = f7Name.length;

        for(int i = 0; i < len; ++i) {
            f7 = (BasedataEdit)this.getControl(f7Name[i]);
            if (f7 != null) {
                f7.addBeforeF7SelectListener(form);
            }
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Each parent field clears or refills the fields beneath it, so earlier picker filters are
        // not left inconsistent. Material and group fields are handed to ReportUtil with the
        // model.
        String key = e.getProperty().getName();
        if ("costaccount".equals(key)) {
            this.costAccountChanged();
        } else if ("mulmaterial".equals(key)) {
            ReportUtil.mulMaterialChanged(this.getModel(), this.getView());
        } else if ("calorg".equals(key)) {
            this.calOrgChanged();
        } else if ("mulstorageorg".equals(key)) {
            this.storageOrgChanged();
        } else if ("mulwarehouse".equals(key)) {
            this.warehouseChanged();
        } else if ("materialgroupstandard".equals(key)) {
            ReportUtil.materialGroupStdChanged(this.getModel());
        } else if ("mulmaterialgroup".equals(key)) {
            ReportUtil.materialGroupChanged(this.getModel());
        } else if ("mulwarehsgroup".equals(key)) {
            ReportUtil.warehsgroupChanged(this.getModel());
        }

    }

    private void warehouseChanged() {
        // The chosen locations depend on the warehouse, so they are cleared. storageOrgChanged
        // clears warehouses in the same way.
        this.getModel().setValue("mullocation", (Object)null);
    }

    private void storageOrgChanged() {
        this.getModel().setValue("mulwarehouse", (Object)null);
    }

    private void calOrgChanged() {
        // Clears the storage orgs, then sets the org's default cost account, or null when there is
        // no org or no account, so the account always matches the org.
        this.getModel().setValue("mulstorageorg", (Object)null);
        DynamicObject calOrg = (DynamicObject)this.getModel().getValue("calorg");
        if (calOrg == null) {
            this.getModel().setValue("costaccount", (Object)null);
        } else {
            DynamicObject costAccount = OrgHelper.getCostAccountByCalOrg(calOrg.getLong("id"));
            if (costAccount != null) {
                this.getModel().setValue("costaccount", costAccount.getLong("id"));
            } else {
                this.getModel().setValue("costaccount", (Object)null);
            }
        }

    }

    private void costAccountChanged() {
        // Clears the owners because they belong to the account. Without an account, currency and
        // both dates are emptied.
        DynamicObject costAccount = (DynamicObject)this.getModel().getValue("costaccount");
        this.getModel().setValue("mulowner", (Object)null);
        if (costAccount == null) {
            this.getModel().setValue("localcurrency", (Object)null);
            this.getModel().setValue("startdate", (Object)null);
            this.getModel().setValue("enddate", (Object)null);
        } else {
            // Reads the currency of the account's cost policy and takes the first row as the local
            // currency.
            DynamicObjectCollection coll = QueryServiceHelper.query("cal_bd_calpolicy", "id,currency", new QFilter[]{new QFilter("id", "=", costAccount.getDynamicObject("calpolicy").getPkValue())});
            this.getModel().setValue("localcurrency", coll.get(0).get("currency"));
            // Fills the dates with the account's current period. When no period is found, the
            // existing dates stay as they are.
            DynamicObject period = PeriodHelper.getCurrentPeriod(costAccount.getLong("id"));
            if (period != null) {
                this.getModel().setValue("startdate", period.getDate("begindate"));
                this.getModel().setValue("enddate", period.getDate("enddate"));
            }

        }
    }

    /**
     * Description: 校验<br>
     *
     * @param queryParam
     */
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        // Checks run in a fixed order, and the first failure shows a tip and returns false. The
        // order is: required fields, a period for the start date, permission on the org, end not
        // before start, a span of at most one year, and a start period not before the begin
        // period.
        DynamicObject calorg = (DynamicObject)this.getModel().getValue("calorg");
        DynamicObject costAccount = (DynamicObject)this.getModel().getValue("costaccount");
        Date startdate = (Date)this.getModel().getValue("startdate");
        Date enddate = (Date)this.getModel().getValue("enddate");
        if (calorg != null && costAccount != null && startdate != null && enddate != null) {
            DynamicObject periodDyc = getYearPeriodByDate(costAccount.getPkValue(), startdate);
            if (periodDyc == null) {
                this.getView().showTipNotification(ResManager.loadKDString("开始日期对应的期间不存在。", "StockGatherDetailRptQueryPlugin_10", "fi-cal-report", new Object[0]));
                return false;
            } else {
                Long userId = Long.valueOf(RequestContext.get().getUserId());
                if (!PermissionHelper.orgPermVerify(userId, "cal_stockcostgatherrpt", "47150e89000000ac", calorg.getLong("id"))) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前用户无该核算组织权限，请先进行授权或修改核算组织", "StockGatherDetailRptQueryPlugin_9", "fi-cal-report", new Object[0]));
                    return false;
                } else if (enddate.before(startdate)) {
                    this.getView().showTipNotification(ResManager.loadKDString("结束日期必须大于等于开始日期", "StockGatherRptFormPlugin_2", "fi-cal-report", new Object[0]));
                    return false;
                } else {
                    LocalDateTime startDateTime = startdate.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
                    LocalDateTime endDateTime = enddate.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
                    // A span of exactly one year passes; one year and one day is rejected. Both
                    // dates are converted in the system time zone first.
                    if (startDateTime.plusYears(1L).isBefore(endDateTime)) {
                        this.getView().showTipNotification(ResManager.loadKDString("结束日期与开始日期间隔超过一年，请修改后再查询", "StockGatherRptFormPlugin_3", "fi-cal-report", new Object[0]));
                        return false;
                    } else {
                        // year*100 + period orders periods as plain ints. Period 12 of one year
                        // stays below period 1 of the next.
                        int periodDycNum = periodDyc.getInt("periodyear") * 100 + periodDyc.getInt("periodnumber");
                        int periodNum = getBeginPeriod(costAccount);
                        if (periodNum > periodDycNum) {
                            this.getView().showTipNotification(ResManager.loadKDString("开始日期对应的期间必须在账簿的启用期间之后", "StockCostDetailRptFormPlugin_4", "fi-cal-report", new Object[0]));
                            return false;
                        } else {
                            // Widens the dates to the start and end of their days before the base
                            // check. The hyperlink handler later reads these widened values.
                            this.getModel().setValue("startdate", DateUtils.getDayStartTime(startdate));
                            this.getModel().setValue("enddate", DateUtils.getDayEndTime(enddate));
                            return super.verifyQuery(queryParam);
                        }
                    }
                }
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请检查必录项", "StockGatherRptFormPlugin_0", "fi-cal-report", new Object[0]));
            return false;
        }
    }

    /**
     * Reads the period type of the account's cost policy, then loads the single bd_period with
     * that type, year and period number. A null selectField falls back to a default field list.
     */
    public DynamicObject getPeriodByYearMonth(long costAccountID, String selectField, int year, int month) {
        QFilter f = null;
        QFilter g = null;
        QFilter t = null;
        QFilter filter = new QFilter("id", "=", costAccountID);
        String fields = "calpolicy,calpolicy.periodtype";
        DynamicObject value = QueryServiceHelper.queryOne("cal_bd_costaccount", fields, new QFilter[]{filter});
        if (selectField == null) {
            selectField = "id,name,number,beginDate,enddate";
        }

        f = new QFilter("periodyear", "=", year);
        g = new QFilter("periodnumber", "=", month);
        t = new QFilter("periodtype", "=", value.getLong("calpolicy.periodtype"));
        return BusinessDataServiceHelper.loadSingle("bd_period", selectField, new QFilter[]{f, g, t});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Defaults the cost accounting org from the user's current org. A null or 0 id is treated
        // as none.
        super.afterCreateNewData(e);
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        Long userOrgId = RequestContext.get().getOrgId();
        Long calOrgId = OrgHelper.getCalOrgByUserOrg(userId, userOrgId, "cal_stockcostgatherrpt");
        if (calOrgId != null && calOrgId != 0L) {
            this.getModel().setValue("calorg", calOrgId);
            DynamicObject costAccount = OrgHelper.getCostAccountByCalOrg(calOrgId);
            if (costAccount != null) {
                this.getModel().setValue("costaccount", costAccount.getLong("id"));
                // Called directly after setting the account, so currency and dates are filled for
                // the defaulted account.
                this.costAccountChanged();
            }
        }

    }

    /**
     * The upper material picker only lists numbers at or above the first selected material. That
     * number is read from property index 1 of the first row. The shared material filter is then
     * applied as well.
     */
    private void beforeF7SelectToValidate(BeforeF7SelectEvent e) {
        if (((DynamicObjectCollection)this.getModel().getValue("mulmaterial")).size() != 0) {
            Object selectedNumberValue = ((DynamicObjectCollection)this.getModel().getValue("mulmaterial")).get(0).getDynamicObject(1).get("number");
            ((ListShowParameter)e.getFormShowParameter()).getListFilterParameter().getQFilters().add(new QFilter("number", ">=", selectedNumberValue));
        }

        ReportUtil.beforeF7Select4Mulmaterial(this.getModel(), e);
    }

    /**
     * 根据查询条件过滤出期间
     * @param costAccountId 账簿
     * @param date 日期
     * @return 符合条件的期间
     */
    private DynamicObject getYearPeriodByDate(Object costAccountId, Date date) {
        // Returns the non-adjustment period of the account's period type whose begin and end dates
        // include the date. The result is null when the account is not found or no period matches.
        QFilter filter = null;
        QFilter beginDate = null;
        QFilter endDatef = null;
        QFilter periodTypef = null;
        QFilter notAdjPeriodf = null;
        DynamicObject periodDyc = null;
        filter = new QFilter("id", "=", costAccountId);
        DynamicObject calAcctDyc = QueryServiceHelper.queryOne("cal_bd_costaccount", "calpolicy,calpolicy.periodtype", new QFilter[]{filter});
        if (calAcctDyc != null) {
            beginDate = new QFilter("begindate", "<=", date);
            endDatef = new QFilter("enddate", ">=", date);
            periodTypef = new QFilter("periodtype", "=", calAcctDyc.getLong("calpolicy.periodtype"));
            notAdjPeriodf = new QFilter("isadjustperiod", "=", Boolean.FALSE);
            periodDyc = BusinessDataServiceHelper.loadSingle("bd_period", "periodyear,periodnumber,begindate,enddate",
                    new QFilter[]{beginDate, endDatef, periodTypef, notAdjPeriodf});
        }
        return periodDyc;
    }

    /**
     * 获取开始期间
     * @param costAccount 账簿
     * @return 启用期间的年份*100+期间号
     */
    private static int getBeginPeriod(DynamicObject costAccount) {
        // Returns 0 when there is no account or no system control entity. Since no period number
        // is below 0, verifyQuery's begin-period check then passes. Otherwise it encodes the start
        // period as year*100 + period number.
        if (costAccount == null) {
            return 0;
        }
        DynamicObject startPeriod = PeriodHelper.getSysCtrlEntity(costAccount.getLong("id"));
        int peridNumber = 0;
        if (startPeriod != null) {
            // 账簿起始期间
            Long startPeriodId = startPeriod.getLong("startperiod.id");
            DynamicObject peirod = BusinessDataServiceHelper.loadSingle("bd_period", "periodyear,periodnumber,begindate,enddate",
                    new QFilter("id", "=", startPeriodId).toArray());
            peridNumber = peirod.getInt("periodyear") * 100 + peirod.getInt("periodnumber");
        }
        return peridNumber;
    }

}
