/*
 * Drives the filter form of a daily stock receipt, issue and balance detail report. It fills
 * defaults when a new filter is created, keeps dependent filter fields consistent as the user
 * edits them, narrows each base-data picker to records reachable from the chosen accounting
 * organizations and cost accounts, and validates the filter before a query runs. When validation
 * passes, verifyQuery packs the filter into a StockDetailDailyRptParam and stores it in the
 * query's custom parameters under that class's name. A second group of helpers builds conditions
 * on cost records, cost adjustment bills and balance tables to work out which materials have
 * movement or non-zero balances; initParams must run before getCostRecordFilter and
 * getCostAdjustFilter because they read the filter_ fields it fills. Toolbar clicks set queryType
 * and isQueryByFilter, and the bill-number field makes a round trip through a modal dialog whose
 * close callback writes the edited text back.
 */
package kd.fi.cal.report.newreport.stockdetaildailyrpt.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.algo.DataSet;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.helper.AccountingSysHelper;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.helper.OrgHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.helper.PermissionHelper;
import kd.fi.cal.common.helper.ReportF7Helper;
import kd.fi.cal.common.helper.SCMHelper;
import kd.fi.cal.common.util.CommonUtils;
import kd.fi.cal.common.util.DateUtils;
import kd.fi.cal.common.util.ReportUtil;
import kd.fi.cal.report.newreport.stockdetaildailyrpt.StockDetailDailyReportUtils;
import kd.fi.cal.report.newreport.stockdetaildailyrpt.StockDetailDailyRptParam;

/**
 * The plugin is its own before-F7 listener, so every picker wired in registerListener reports to
 * beforeF7Select below.
 */
public class StockDetailDailyRptFormPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener{
    /**
     * Snapshot of the current query filter, filled field by field in initParams and read by
     * getCostRecordFilter and getCostAdjustFilter. A null collection in any of these fields means
     * that condition is not added to the query.
     */
    private FilterInfo filterInfo;
    private DynamicObject filter_costAccount;
    private String filter_ownertype;
    /**
     * Owner range for the selected owner type. It comes from mulowner, mulsupplierownerfrom or
     * mulcustomerownerfrom depending on ownertypehead, and initParams assigns it only for those
     * three types.
     */
    private DynamicObjectCollection filter_ownerFrom;
    private DynamicObjectCollection filter_storageOrg;
    private DynamicObjectCollection filter_warehouse;
    private DynamicObjectCollection filter_location;
    /**
     * Lot numbers from the lotnumber filter, split on semicolons, so "L1;L2" becomes two values
     * for an in-condition on the lot field.
     */
    private String[] filter_lot;
    private DynamicObjectCollection filter_project;
    private DynamicObjectCollection filter_invType;
    private DynamicObjectCollection filter_materialFrom;
    private DynamicObject filter_materialTo;

    private DynamicObjectCollection filter_invStatus;
    private Date filter_startDate;
    private Date filter_endDate;
    private DynamicObjectCollection filter_billtype;
    /**
     * Bill numbers from billnoid, split on single spaces. closedCallBack turns the dialog's line
     * breaks into spaces, so two numbers entered on two lines end up as two elements here.
     */
    private String[] filter_billno;
    /**
     * Warehouse group ids used by the cost record and adjustment filters. initParams replaces this
     * set with the one ReportUtil.getWarehsGroupSet returns, and an empty set adds no
     * warehouse-group condition.
     */
    private Set<Long> warehsGroupSet = new HashSet(8);

    /**
     * Direction of the last paging button press: first, previous, next or last. It stays null
     * until one of those buttons is clicked.
     */
    private String queryType = null;
    /**
     * True when the next query should take its accounting organization data from the filter.
     * beforeItemClick sets it back to true on every toolbar click, then sets it false for the four
     * paging buttons and for refresh.
     */
    private boolean isQueryByFilter = true;
    private final static Log logger = LogFactory.getLog(StockDetailDailyRptFormPlugin.class);
    /**
     * Read once per plugin instance. It selects the cal_bal table and its _in, _out and _bal field
     * names, rather than cal_balance and its period-named fields, in every balance query below.
     */
    private final boolean isNewBalance = CalBalanceModelHelper.isNewBalance();

    /**
     * Field names that resetFilterGrid removes from the common filter grid. Matching is exact
     * against each column's fieldName. The repeated entries do no harm because the array is loaded
     * into a set before use.
     */
    private static String[] engage_fields = {"calorg", "owner",
            "storageorgunit",
            "warehouse",
            "materialgroupname",
            "accounttype",
            "assist",
            "auditdate",
            "audittime",
            "baseunit.name",
            "baseunit.number",
            "baseunitname",
            "billid",
            "billstatus",
            "billtype.name",
            "billtype.number",
            "billtypename",
            "bizdate",
            "bizentityobject",
            "calbilltype",
            "calorg.name",
            "calorg.number",
            "calorgname",
            "configuredcode.desc",
            "configuredcode.number",
            "costaccount.name",
            "costaccount.number",
            "costaccountname",
            "costelement.name",
            "costelement.number",
            "costsubelement.name",
            "costsubelement.number",
            "createtype",
            "cur_index_adjust",
            "currency.amtprecision",
            "currency.isshowsign",
            "currency.name",
            "currency.number",
            "currency.priceprecision",
            "currency.sign",
            "difftype",
            "endperiod",
            "entryid",
            "isinitbill",
            "issplitcreate",
            "location.name",
            "location.number",
            "locationcode",
            "locationname",
            "material.name",
            "material.number",
            "materialgroup.longnumber",
            "materialgroup.name",
            "materialgroup.number",
            "materialgroupname",
            "materialgroupstandard.ispreset",
            "materialgroupstandard.name",
            "materialgroupstandard.number",
            "materialmodelnum",
            "materialname",
            "materialnumber",
            "month",
            "mversion.name",
            "mversion.number",
            "owner.name",
            "owner.number",
            "ownercode",
            "ownername",
            "ownertype",
            "period",
            "periodinamountbak",
            "periodinqtybak",
            "priorityorder",
            "priorityorder_first",
            "srcobject",
            "startperiod",
            "storageorgunit.name",
            "storageorgunit.number",
            "storageorgunitcode",
            "storageorgunitname",
            "warehouse.group.name",
            "warehouse.group.number",
            "warehouse.isopenlocation",
            "warehouse.name",
            "warehouse.number",
            "warehousecode",
            "warehousename",
            "warehsgroup.longnumber",
            "warehsgroup.name",
            "warehsgroup.number",
            "warehsgroupcode",
            "warehsgroupname",
            "year",
            "yearshow",
            "isvoucher",
            "comment",
            "billno",
            "bookdate",
            "projectname",
            "materialcategory.name",
            "materialcategory.number",
            "costrecordid",
            "materialcategory.longnumber",
            "materialgroup.fullname",
            "materialmodelnum",
            "warehouse.group.fullname",
            "warehouse.group.longnumber",
            "warehsgroup.fullname",
            "tracknumber.name",
            "tracknumber.description"};



    /**
     * Wires the billnoid text field to click, which opens the bill-number dialog, and the toolbar
     * to beforeItemClick. addF7Listener skips any listed key that has no control on the form.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(new String[]{"billnoid"});
        addItemClickListeners(new String[]{"toolbarap"});
        ReportList report = (ReportList) this.getControl("reportlistap");
        addF7Listener(this,"mulcalorg","mulcostaccount","mulcalrange","mulowner","mulstorageorg","mulwarehouse","mullocation","mulmaterial","mulowner","materialgroupstandard","mulmaterialgroup","materialto");


        // Only clicks on the billno column open a bill; hyperlinks in any other column are ignored
        // here.
        report.addHyperClickListener(evt -> {
            String key = evt.getFieldName();
            if ("billno".equals(key)) {
                hyperLinkBillNoClick(evt);
            }
        });
    }

    /**
     * Reacts only to clicks on text fields, and of those only to billnoid, whose current text is
     * handed to the dialog that showStoragebillnos opens.
     */
    @Override
    public void click(EventObject evt){
        super.click(evt);
        Object source = evt.getSource();
        if(source instanceof TextEdit) {
            TextEdit textEdit = (TextEdit) source;
            String key = textEdit.getKey();

            if ("billnoid".equals(key)) {
                // 展示单据号快照内容
                showStoragebillnos(key);
            }
        }
    }

    /**
     * Cascades edits to dependent fields. A new storage organization clears the warehouses, a new
     * warehouse clears the locations, and a new cost account clears calculation range and owners
     * and resets currency and default dates. Keys not listed here change nothing else.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        if ("mulcostaccount".equals(key)) {
            costAccountChanged();
        }else if ("mulmaterial".equals(key)) {
            ReportUtil.mulMaterialChanged(getModel(),getView());
        }else if ("mulcalorg".equals(key)) {
            StockDetailDailyReportUtils.calOrgChanged(getModel());
        }else if ("mulstorageorg".equals(key)) {
            storageOrgChanged();
        } else if ("mulwarehouse".equals(key)) {
            warehouseChanged();
        }else if ("ownertypehead".equals(key)) {
            ReportUtil.ownertypeChanged(this.getModel(),this.getView());
        }else if("mulwarehsgroup".equals(key)) { // 仓库分组
            ReportUtil.warehsgroupChanged(this.getModel());
        }else if ("materialgroupstandard".equals(key)) {
            ReportUtil.materialGroupStdChanged(getModel());
        } else if("mulmaterialgroup".equals(key)) {
            ReportUtil.materialGroupChanged(getModel());
        }

    }

    /**
     * Routes each picker to the method that narrows its list. mulmaterial and materialto share one
     * restriction, so both ends of a material range offer the same materials.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        if ("mulcalorg".equals(key)) {
            beforeF7Select4Calorg(e);
        }else if ("mulcostaccount".equals(key)) {
            beforeF7Select4CostAccount(e);
        }else if ("mulcalrange".equals(key)) {
            beforeF7Select4MulCalrange(e);
        }else if ("mulstorageorg".equals(key)) {
            beforeF7Select4Storageorg(e);
        }else if ("mulwarehouse".equals(key)) {
            beforeF7Select4Warehouse(e,getModel());
        }else if ("mullocation".equals(key)) {
            beforeF7Select4Location(e);
        }else if ("mulmaterial".equals(key) || "materialto".equals(key)) {
            ReportUtil.beforeF7Select4Mulmaterial(getModel(),e);
        }else if ("mulowner".equals(key)) {
            beforeF7Select4Mulcalorgowner(e);
        }else if ("ownerto".equals(key)) {
            ReportUtil.beforeF7Select4ownerto(e, this.getModel());
        }else if ("materialgroupstandard".equals(key)){
            beforeMaterialgroupstandard(e);
        }else if ("mulmaterialgroup".equals(key)){
            beforeF7SelectMaterialGroup(e);
        }
    }



    /**
     * Each paging button stores its direction in queryType, turns off filter-based organization
     * lookup and reruns the report through the refresh operation. A plain refresh click only turns
     * that lookup off and keeps queryType as it was. bar_viewbill calls viewBill, and any other
     * item leaves the flag true.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // Reset first, so any toolbar item not matched below leaves queries taking organization
        // data from the filter.
        isQueryByFilter = true;
        if ("bar_first".equals(key)) {
            queryType = "first";
            // 点击逐页查询，则不从过滤条件取成本核算组织的数据
            isQueryByFilter = false;
            this.getView().invokeOperation("refresh");
        } else if ("bar_previous".equals(key)) {
            queryType = "previous";
            // 点击逐页查询，则不从过滤条件取成本核算组织的数据
            isQueryByFilter = false;
            this.getView().invokeOperation("refresh");
        } else if ("bar_next".equals(key)) {
            queryType = "next";
            // 点击逐页查询，则不从过滤条件取成本核算组织的数据
            isQueryByFilter = false;
            this.getView().invokeOperation("refresh");
        } else if ("bar_last".equals(key)) {
            queryType = "last";
            // 点击逐页查询，则不从过滤条件取成本核算组织的数据
            isQueryByFilter = false;
            this.getView().invokeOperation("refresh");
        } else if ("bar_viewbill".equals(key)) {
            viewBill();
        } else if ("refresh".equals(key)) {
            // 点击刷新按钮，不需要从过滤条件取数
            isQueryByFilter = false;
        }
    }

    /**
     * Runs its checks in a fixed order and stops at the first failure with a tip and false:
     * required fields, organization permission, date order, a period containing the start date for
     * each cost account, a start period for the books, a start date not before the earliest start
     * period, and one shared period type. Only after all of them pass are the dates normalized and
     * the parameter object built and stored.
     */
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        DynamicObjectCollection calorgs =(DynamicObjectCollection) this.getModel().getValue("mulcalorg");
        DynamicObjectCollection costAccount = (DynamicObjectCollection)this.getModel().getValue("mulcostaccount");
        Date startdate = (Date) this.getModel().getValue("startdate");
        Date enddate = (Date) this.getModel().getValue("enddate");
        // Only null is tested. An empty cost account selection gets past here and is rejected
        // further down, because no start period date is collected for it.
        if (calorgs == null || costAccount == null || startdate == null || enddate == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请检查必录项",
                    "StockCostDetailRptFormPlugin_1", "fi-cal-report"));
            return false;
        }
        // 判断用户是否有核算组织权限
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        // Every selected accounting organization must pass; a single one without permission
        // rejects the whole query.
        boolean hasPerm = hasPermission(userId,calorgs);
        if (!hasPerm) {
            this.getView().showTipNotification(ResManager.loadKDString("当前用户无该核算组织权限，请先进行授权或修改核算组织",
                    "StockCostDetailRptFormPlugin_2", "fi-cal-report"));
            return false;
        }
        // before is strict, so a start and an end on the same day pass.
        if (enddate.before(startdate)){
            this.getView().showTipNotification(ResManager.loadKDString("结束日期必须大于等于开始日期",
                    "StockCostDetailRptFormPlugin_6", "fi-cal-report"));
            return false;
        }
        // Begin dates of each selected account's start period. Accounts that share a start period
        // add only one entry.
        Set<Date> beginDateSet= new HashSet<>(costAccount.size());//账簿启用期间集合
        Set<Long> costaccountIdSet = new HashSet<>(costAccount.size());
        for (DynamicObject costaccount : costAccount){
            // Each row of a multi-select base-data field wraps the chosen record under
            // fbasedataid, so the id is read from that inner object.
            long costAccountId = ((DynamicObject) costaccount.get("fbasedataid")).getLong("id");
            costaccountIdSet.add(costAccountId);
        }
        QFilter filter = new QFilter("id", "in", costaccountIdSet);

        DynamicObjectCollection calAcctDyc = QueryServiceHelper.query("cal_bd_costaccount","id,calpolicy,calpolicy.periodtype",new QFilter[]{
                filter
        } );

        // 判断查询开始日期对应的期间是否正确
        for (DynamicObject costAcct : calAcctDyc) {
            // Looks for a non-adjustment period of the account's period type whose begin and end
            // dates enclose the start date. Any account without such a period rejects the query.
            DynamicObject periodDyc = getYearPeriodByDate(costAcct.getLong("id"), startdate);
            if (periodDyc == null) {
                this.getView().showTipNotification(ResManager.loadKDString("开始日期对应的期间不存在",
                        "StockCostDetailRptFormPlugin_3", "fi-cal-report"));
                return false;
            }
            if (costAcct ==  null)
                continue;
            // The account's system control entity carries its start period. An account without
            // that entity adds nothing to beginDateSet.
            DynamicObject startPeriodDynamic = PeriodHelper.getSysCtrlEntity(costAcct.getLong("id"));

            if (startPeriodDynamic != null) {
                Long startPeriodId = startPeriodDynamic.getLong("startperiod.id");
                DynamicObject period = BusinessDataServiceHelper.loadSingle("bd_period", "periodyear,periodnumber,begindate,enddate", new QFilter("id", "=", startPeriodId).toArray());
                // If the start period record cannot be loaded, the account is skipped. If it loads
                // without a begin date, the query is rejected.
                if(period!=null){
                    Date accountStartPeriod = period.getDate("begindate");
                    beginDateSet.add(accountStartPeriod);
                    if(accountStartPeriod == null){
                        this.getView().showTipNotification(ResManager.loadKDString("账簿没有设置启用期间",
                                "StockCostDetailRptFormPlugin_5", "fi-cal-report"));
                        return false;
                    }
                }
            }
        }
        // Reached when no selected account gave a start period begin date, which also covers an
        // empty selection.
        if (beginDateSet.isEmpty()){
            this.getView().showTipNotification(ResManager.loadKDString("账簿没有设置启用期间",
                    "StockCostDetailRptFormPlugin_5", "fi-cal-report"));
            return false;
        }
        // 若是开始日期对应的期间要在账簿启用期间后(取账簿中启用期间最小的进行判断)
        Date min = Collections.min(beginDateSet);
        if (startdate.compareTo(min)<0){
            this.getView().showTipNotification(ResManager.loadKDString("开始日期对应的期间必须在账簿的启用期间之后",
                    "StockCostDetailRptFormPlugin_4", "fi-cal-report"));
            return false;
        }
        for (DynamicObject costaccount : costAccount) {
            costaccountIdSet.add(((DynamicObject) costaccount.get("fbasedataid")).getLong("id"));
        }
        //判断是否同一种期间类型
        Set<Object> calpolicyPeriodtype = new HashSet<>();
        DynamicObjectCollection costAccountInfoS = QueryServiceHelper.query("cal_bd_costaccount","calpolicy.periodtype",new QFilter[]{
                new QFilter("id","in",costaccountIdSet)
        });
        for (DynamicObject calpolicy : costAccountInfoS){
            calpolicyPeriodtype.add(calpolicy.get("calpolicy.periodtype"));
        }
        // More than one distinct period type among the selected accounts rejects the selection. A
        // missing period type counts as a value of its own in the set.
        if (calpolicyPeriodtype.size() > 1) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("所选的期间类型不一致，不允许同时选择", "StockGatherRptFormPlugin_1",
                            "fi-cal-report"));
            return false;
        }
        // Widens the range to whole days, so the range covers the start day from its first moment
        // and the end day up to its last.
        this.getModel().setValue("startdate", DateUtils.getDayStartTime(startdate));
        this.getModel().setValue("enddate", DateUtils.getDayEndTime(enddate));
        // createParam reads its dates from the query filter; the two setters below overwrite them
        // with the day-normalized values.
        StockDetailDailyRptParam param = createParam(queryParam);
        param.setBeginDate(DateUtils.getDayStartTime(startdate));
        param.setEndDate(DateUtils.getDayEndTime(enddate));
        // Stored under the parameter class's fully qualified name, the same key resetFilterGrid
        // reads from the form's open parameters.
        getQueryParam().getCustomParam().put(StockDetailDailyRptParam.class.getName(), param);
        return super.verifyQuery(queryParam);
    }

    /**
     * Checks each selected accounting organization against the report's permission item. The loop
     * stops at the first organization without permission, and an empty selection returns true.
     */
    private boolean hasPermission(Long userId,DynamicObjectCollection calorgs) {
        boolean flag = true;
        for (DynamicObject baseDate : calorgs) {
            DynamicObject calOrg=(DynamicObject) baseDate.get("fbasedataid");
            if(!PermissionHelper.orgPermVerify(userId, "cal_stockdetaildaily_rpt",
                    "47150e89000000ac", calOrg.getLong("id"))){
                flag = false;
                break;
            }
        }
        return flag;
    }

    /**
     * Copies every filter value the report needs into a fresh parameter object. Cost account ids
     * here are read from each element's own id, unlike the model-based methods that go through
     * fbasedataid. Receiver types and special bills come from the form's data entity and the
     * showspecialbill text, and the material category helper is set up last with the owner type
     * and owner range chosen above.
     */
    private StockDetailDailyRptParam createParam(ReportQueryParam queryParam) {
        StockDetailDailyRptParam param = new StockDetailDailyRptParam();
        FilterInfo filter = queryParam.getFilter();
        // Most values come from the query's filter snapshot rather than the live model; the
        // account start periods and receivers are the exceptions.
        DynamicObjectCollection costAccountObject = filter.getDynamicObjectCollection("mulcostaccount");
        Date startPeriod = filter.getDate("startdate");
        Date endPeriod = filter.getDate("enddate");
        Map<Long,Boolean> costAccountIdAndElement = new HashMap<>();
        Set<Long> costAccountIds = new HashSet<>();
        for (DynamicObject costAccount : costAccountObject) {
            long costAccountId = costAccount.getLong("id");
            costAccountIds.add(costAccountId);
        }
        // Start period record per cost account id, passed on to the parameter unchanged.
        Map<Long, DynamicObject> costAccountIdAndStartPeriod = PeriodHelper.getStartPeriods(costAccountIds);
        String ownerType = (String) filter.getValue("ownertypehead");
        DynamicObjectCollection ownerFrom = null;
        // The owner range depends on the owner type: bos_org reads mulowner, bd_supplier reads
        // mulsupplierownerfrom, and bd_customer reads mulcustomerownerfrom. Any other or blank
        // type leaves ownerFrom null.
        if(!StringUtils.isEmpty(ownerType)){
            switch (ownerType){
                case "bos_org":
                    ownerFrom = filter.getDynamicObjectCollection("mulowner");
                    break;
                case "bd_supplier":
                    ownerFrom = filter.getDynamicObjectCollection("mulsupplierownerfrom");
                    break;
                case "bd_customer":
                    ownerFrom = filter.getDynamicObjectCollection("mulcustomerownerfrom");
                    break;
                default:
                    break;
            }
        }
        DynamicObjectCollection calRange = filter.getDynamicObjectCollection("mulcalrange");
        DynamicObjectCollection storageOrgs = filter.getDynamicObjectCollection("mulstorageorg");
        Set<Long> warehouseGroupIds = ReportUtil.getWarehsGroupSet(filter);
        DynamicObjectCollection warehouses = filter.getDynamicObjectCollection("mulwarehouse");
        DynamicObjectCollection locations = filter.getDynamicObjectCollection("mullocation");
        // Stays null when the lot text is blank; otherwise the text is split on semicolons, so
        // "A;B;C" gives three lot values.
        String [] lotIds =null;
        if(StringUtils.isNotEmpty(filter.getString("lotnumber"))){
            lotIds = filter.getString("lotnumber").split(";");
        }
        DynamicObjectCollection tracknumbers = filter.getDynamicObjectCollection("multracknum");
        DynamicObjectCollection projects = filter.getDynamicObjectCollection("mulproject");
        DynamicObjectCollection invTypes = filter.getDynamicObjectCollection("mulinvtype");
        DynamicObjectCollection invStatuss = filter.getDynamicObjectCollection("mulinvstatus");
        String qtyShowCondition = filter.getString("qtyshowcondition");
        String amountShowCondition = filter.getString("amountshowcondition");
        boolean onlyqueryemptygroup = filter.getBoolean("onlyqueryemptygroup");
        boolean onlyShowSumRow = filter.getBoolean("onlyshowsumrow");
        boolean topSumRow = filter.getBoolean("topsumrow");

        boolean noshowzeroinout = filter.getBoolean("noshowzeroinout");
        // Requires localcurrency to be set, which costAccountChanged does from the cost account's
        // calculation policy. A null value here would throw.
        Long currencyId =  filter.getDynamicObject("localcurrency").getLong("id");
        DynamicObjectCollection filter_materialFrom = filter.getDynamicObjectCollection("mulmaterial");
        DynamicObject filter_materialTo =  filter.getDynamicObject("materialto");
        DynamicObject materialgroupstandard =  filter.getDynamicObject("materialgroupstandard");
        DynamicObjectCollection materialgroup =  filter.getDynamicObjectCollection("mulmaterialgroup");
        // Read from the form model rather than the query filter, as account#year#number strings
        // built by getCostAccountAndStartPeriod.
        List<String> accountAndYearStartPeriod = getCostAccountAndStartPeriod();
        DynamicObjectCollection mulMatCategory = filter.getDynamicObjectCollection("mulmatcategory");
        String billnoid = filter.getString("billnoid");
        DynamicObjectCollection mulbilltype = filter.getDynamicObjectCollection("mulbilltype");
        // A missing value becomes the empty string, which initRecAndSeds treats as no special
        // bills.
        String showspecialbill = Optional.ofNullable(filter.getString("showspecialbill")).orElse("");


        param.setCostAccountIds(costAccountIds);
        param.setBeginDate(startPeriod);
        param.setEndDate(endPeriod);
        param.setOwnerFrom(ownerFrom);
        param.setOwnerType(ownerType);
        param.setCalRange(calRange);
        param.setStorageOrgs(storageOrgs);
        param.setWarehouseGroupIds(warehouseGroupIds);
        param.setWarehouses(warehouses);
        param.setLocations(locations);
        param.setLotIds(lotIds);
        param.setProjects(projects);
        param.setTracknumbers(tracknumbers);
        param.setInvTypes(invTypes);
        param.setInvStatuss(invStatuss);
        param.setCurrencyId(currencyId);
        param.setOnlyqueryemptygroup(onlyqueryemptygroup);
        param.setNewBalance(isNewBalance);
        param.setOnlyshowsumrow(onlyShowSumRow);
        param.setTopsumrow(topSumRow);
        param.setQtyShowCondition(qtyShowCondition);
        param.setAmountShowCondition(amountShowCondition);
        param.setNoshowzeroinout(noshowzeroinout);
        param.setMaterialFrom(filter_materialFrom);
        param.setMaterialTo(filter_materialTo);
        param.setMaterialgroupstandard(materialgroupstandard);
        param.setMulmaterialgroup(materialgroup);
        param.setAccountAndYearAndPeriod(accountAndYearStartPeriod);
        param.setMatcategory(mulMatCategory);
        param.setBillno(billnoid);
        param.setBilltypes(mulbilltype);
        param.setCostAccountIdAndElement(costAccountIdAndElement);
        param.setCostAccountIdAndStartPeriod(costAccountIdAndStartPeriod);
        // Receivers are read from the live data entity, not from the filter snapshot.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        initRecAndSeds(dataEntity,param,showspecialbill);
        param.initMaterialCategoryHelper(mulMatCategory,"owner,materialcategory",costAccountObject,ownerType,ownerFrom);
        return param;
    }

    /**
     * Fills three sets on the parameter. Receiver ids come from the showreceiver multi-select. The
     * comma-separated showspecialbill text is mapped token by token to entity numbers in a
     * receiving or a sending set. The eight named tokens map to fixed bill entities, and any other
     * token ending in rec, sed or send loses that text. For example, "transrec,costadjustbillsed"
     * gives rec={im_adjustbill} and sed={cal_costadjustbill}.
     */
    private static void initRecAndSeds(DynamicObject dataEntity, StockDetailDailyRptParam rptParam,String showspecialbill) {
        Set<Long> recSedTypes = new HashSet<Long>(16);
        DynamicObjectCollection receivers = dataEntity.getDynamicObjectCollection("showreceiver");
        if(receivers!=null && receivers.size()!=0) {
            for (DynamicObject receiver : receivers) {
                DynamicObject dynamicObject = receiver.getDynamicObject("fbasedataid");
                recSedTypes.add(dynamicObject.getLong("id"));
            }
        }
        Set<String> sedSpBills = new HashSet<String>(16);
        Set<String> recSpBills = new HashSet<String>(16);
        // Only the whole string is trimmed, not each token, and blank or null text leaves both
        // bill sets empty.
        if(showspecialbill!=null && !showspecialbill.trim().equals("")) {
            String[] specialbills = showspecialbill.trim().split(",");
            for (String specialbill : specialbills) {
                switch (specialbill) {
                    case "transrec":
                        recSpBills.add("im_adjustbill");
                        break;
                    case "transsend":
                        sedSpBills.add("im_adjustbill");
                        break;
                    case "assembbillrec":
                        recSpBills.add("im_assembbill");
                        break;
                    case "assembbillsend":
                        sedSpBills.add("im_assembbill");
                        break;
                    case "locationtransferbillrec":
                        recSpBills.add("im_locationtransfer");
                        break;
                    case "locationtransferbillsend":
                        sedSpBills.add("im_locationtransfer");
                        break;
                    case "costadjustbillrec":
                        recSpBills.add("cal_costadjustbill");
                        break;
                    case "costadjustbillsed":
                        sedSpBills.add("cal_costadjustbill");
                        break;
                    default:
                        // replace removes every occurrence of the text, not only the suffix, so
                        // "abcrec" becomes "abc". A token with none of the three endings is
                        // dropped.
                        if (specialbill.endsWith("rec")) {
                            recSpBills.add(specialbill.replace("rec", ""));
                        } else if (specialbill.endsWith("sed") || specialbill.endsWith("send")) {
                            // "sed" is removed before "send". Because "send" does not contain
                            // "sed", "xsend" still reduces to "x" and "xsed" to "x".
                            sedSpBills.add(specialbill.replace("sed", "").replace("send", ""));
                        }
                        break;
                }
            }
        }
        rptParam.setRecSpBills(recSpBills);
        rptParam.setSedSpBills(sedSpBills);
        rptParam.setRecSedTypes(recSedTypes);
    }


    /**
     * 取得成本账簿及其启用期间，格式：账簿id#期间年#期间号
     */
    private List<String> getCostAccountAndStartPeriod() {
        List<String> accountAndStartPeriodYearMonth = new ArrayList<>(16);
        DynamicObjectCollection calOrgList = this.getModel().getDataEntity(true).getDynamicObjectCollection("mulcostaccount");
        if (calOrgList != null && calOrgList.size() > 0) {
            Set<Long> calOrgIds = new HashSet<>(16);
            for (DynamicObject calOrg : calOrgList) {
                calOrgIds.add(((DynamicObject) calOrg.get("fbasedataid")).getLong("id"));
            }
            // Accounts are read from the form model. An account whose start period record is
            // missing is written with year and number 0, for example "101#0#0", and entries follow
            // the iteration order of the map PeriodHelper returns.
            Map<Long, DynamicObject> startPeriods = PeriodHelper.getStartPeriods(calOrgIds);
            for (Map.Entry<Long, DynamicObject> entry : startPeriods.entrySet()) {
                Long costAccountId = entry.getKey();
                DynamicObject startPeriod = entry.getValue();
                int periodyear = 0;
                int periodnumber = 0;
                if (startPeriod != null) {
                    periodyear = startPeriod.getInt("periodyear");
                    periodnumber = startPeriod.getInt("periodnumber");
                }
                // An account with id 101 whose start period has year Y and number 3 gives
                // "101#Y#3".
                accountAndStartPeriodYearMonth.add(costAccountId + "#" + periodyear + "#" + periodnumber);
            }
        }
        return accountAndStartPeriodYearMonth;
    }
    /**
     * 取得期间，集合内存放期间年*100+期间号的值
     */
    private Set<Integer> getPeriodNumber(int startPeriodValue, int endPeriodValue, DynamicObjectCollection costAccountObject){
        // Works in three steps. It collects the cost account ids, turning a missing id into 0,
        // looks up their calculation policies' period types, and then collects every
        // non-adjustment period of those types whose year*100+number lies between the two bounds,
        // both inclusive. For example, year Y period 7 is keyed Y*100+7, so bounds Y*100+3 and
        // Y*100+5 keep periods 3, 4 and 5 of year Y.
        Set<Integer> periodKey = new HashSet<Integer>(16);
        Set<Long> costAccountIds = new HashSet<Long>(16);
        // 拼接成本账簿的查询条件
        for(DynamicObject costAccountInfo : costAccountObject){
            Long id = costAccountInfo.get("id") == null?0L:costAccountInfo.getLong("id");
            costAccountIds.add(id);
        }
        DynamicObjectCollection costAccountInfos = QueryServiceHelper.query("cal_bd_costaccount","calpolicy.periodtype",new QFilter[]{
                new QFilter("id", "in",costAccountIds)
        } );
        Set<Long> periodTypeIds = new HashSet<Long>(16);
        for(DynamicObject costAccountInfo : costAccountInfos){
            // A missing period type is recorded as 0; otherwise the value is parsed from its
            // string form.
            Long id = costAccountInfo.get("calpolicy.periodtype") == null?0L:Long.parseLong(costAccountInfo.get("calpolicy.periodtype").toString());
            periodTypeIds.add(id);
        }
        // 查询期间
        QFilter qBegin = new QFilter("periodyear*100+periodnumber", ">=", startPeriodValue);
        qBegin.and("periodyear*100+periodnumber", "<=", endPeriodValue);
        qBegin.and("periodtype", "in", periodTypeIds);
        qBegin.and("isadjustperiod", "=", Boolean.FALSE);
        // Sorted by year and number. The set then keeps one key when several period types share
        // the same year and number.
        DynamicObjectCollection coll = QueryServiceHelper.query("bd_period", "id,periodyear,periodnumber", new QFilter[]{qBegin},"periodyear asc,periodnumber asc");
        // 去重
        for(DynamicObject info : coll){
            if (!periodKey.contains(info.getInt("periodyear") * 100 + info.getInt("periodnumber"))) {
                periodKey.add(info.getInt("periodyear") * 100 + info.getInt("periodnumber"));
            }
        }

        return periodKey;
    }

    /**
     * 查询数据前
     */
    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
        this.getPageCache().get("firstQuery");
        // Sets the page-cache entry materialIds to null before each query runs.
        this.getPageCache().put("materialIds", null);
    }
    /**
     * 查询数据后
     */
    @Override
    public void afterQuery(ReportQueryParam queryParam) {
        super.afterQuery(queryParam);
    }
    // 仓库 F7过滤
    private void beforeF7Select4Warehouse(BeforeF7SelectEvent e,IDataModel model) {
        // Starts from an id=-1 condition, so the list is empty unless some warehouse is found. The
        // warehouses are the union, over every selected accounting organization, of what
        // ReportF7Helper returns for that organization and the selected storage organizations.
        // When warehouse groups are chosen, each group and every group whose longnumber starts
        // with its longnumber are collected, and warehouses must also belong to one of them.
        DynamicObjectCollection storageOrgs=(DynamicObjectCollection) model.getValue("mulstorageorg");
        DynamicObjectCollection calOrgList = this.getModel().getDataEntity(true).getDynamicObjectCollection("mulcalorg");
        QFilter q = new QFilter("id", "=", -1L);
        Set<Object> warehouseIdSet = new HashSet<>();
        for(DynamicObject calOrg: calOrgList) {
            Set<Object> set = ReportF7Helper.beforeF7Warehouse(storageOrgs, (DynamicObject) calOrg.get("fbasedataid"));
            warehouseIdSet.addAll(set);
        }
        if (warehouseIdSet.size()>0){
            q = new QFilter("id", "in", warehouseIdSet);
        }
        // 根据仓库分组限制仓库过滤
        DynamicObjectCollection mulwarehsgroup = (DynamicObjectCollection) model.getValue("mulwarehsgroup");
        // With no warehouse group chosen, the organization-based condition is used alone.
        if(CommonUtils.isNull4List(mulwarehsgroup)) {
            ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(q);
            return;
        }
        Set<Long> warehsgroupIds=new HashSet<Long>(16);
        for (DynamicObject warehsgroup : mulwarehsgroup) {
            // Starting from a false condition and or-ing in the prefix match leaves only the
            // prefix match. A group with longnumber 01 pulls in 01.02 and every other group whose
            // longnumber begins with 01.
            QFilter warehsGroupF = QFilter.of("1!=1");
            DynamicObject warehsgroupDyn = (DynamicObject) warehsgroup.get("fbasedataid");
            warehsgroupIds.add(warehsgroupDyn.getLong("id"));
            warehsGroupF.or("longnumber", "like", warehsgroupDyn.getString("longnumber") + "%");
            DynamicObjectCollection warehsGroupColl = QueryServiceHelper.query("bd_warehousegroup", "id", new QFilter[] {warehsGroupF});
            for(DynamicObject warehsGroup : warehsGroupColl) {
                warehsgroupIds.add(warehsGroup.getLong("id"));
            }
        }
        if(!warehsgroupIds.isEmpty()) {
            q.and("group", "in", warehsgroupIds);
        }
        ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(q);
    }
    //货位 F7过滤
    private void beforeF7Select4Location(BeforeF7SelectEvent e) {
        // Without selected warehouses, the id=-1 condition leaves the list empty. Otherwise the
        // list offers every location SCMHelper returns for those warehouses.
        DynamicObjectCollection  warehouses= (DynamicObjectCollection) this.getModel().getValue("mulwarehouse");
        QFilter q = new QFilter("id", "=", -1L);
        if (warehouses != null && warehouses.size() > 0) {
            Set set = new HashSet();
            for (DynamicObject info : warehouses) {
                set.add(((DynamicObject) info.get("fbasedataid")).getLong("id"));
            }
            q = new QFilter("id", "in", SCMHelper.getAllLocationIDs(set.toArray()));
        }
        ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(q);
    }
    //货主 F7 过滤
    private void beforeF7Select4Mulcalorgowner(BeforeF7SelectEvent e) {
        // Offers the owners of each selected cost account's accounting system, merged into one
        // set. It throws a business exception instead of filtering when no cost account is chosen,
        // or when the chosen accounts give no owner at all.
        DynamicObjectCollection costaccountList=  this.getModel().getDataEntity(true).getDynamicObjectCollection("mulcostaccount");
        if (costaccountList !=null && costaccountList.size()!=0){
            Set<Long> ownerIdSet = new HashSet<>();
            for (DynamicObject costaccount : costaccountList){
                Long costAccountId = ((DynamicObject) costaccount.get("fbasedataid")).getLong("id");
                Long[] ownerIsArray = AccountingSysHelper.getOwners(costAccountId);
                if (ownerIsArray != null && ownerIsArray.length > 0) {
                    for (Long id : ownerIsArray) {
                        ownerIdSet.add(id);
                    }
                }
            }
            if(ownerIdSet.size() != 0){
                QFilter q = new QFilter("id", "in", ownerIdSet);
                ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(q);
            } else {
                throw new KDBizException(ResManager.loadKDString("成本账簿的核算体系中未设置记账范围。","ReportUtil_1", "fi-cal-common")
                );
            }
        } else  {
            throw new KDBizException(ResManager.loadKDString("请先填写成本账簿。","ReportUtil_0", "fi-cal-common")
            );
        }
    }



    /**
     * With no accounting organization chosen, the picker is left unrestricted. Otherwise it asks
     * the master-data standard service, once per organization, which material group standards
     * apply, and offers their union.
     */
    private void beforeMaterialgroupstandard(BeforeF7SelectEvent e){
        DynamicObjectCollection calOrgList = this.getModel().getDataEntity(true).getDynamicObjectCollection("mulcalorg");
        if(calOrgList == null || calOrgList.size() == 0){
            return;
        }
        Set<Long> materialIdSet = new HashSet<>();
        for(DynamicObject calOrg : calOrgList){
            Set<Long> ids = (Set) DispatchServiceHelper.invokeBizService("bd", "bd", "IMasterDataStandardService", "getGroupStandard", new Object[]{"bd_material", calOrg.getDynamicObject("fbasedataid").getPkValue(), true});
            materialIdSet.addAll(ids);
        }
        ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(new QFilter("id", "in", materialIdSet));
    }

    /**
     * Offers only material groups with status C that the master-data standard service allows for
     * the selected organizations, under the chosen standard or, when none is chosen, the fixed
     * default standard id. Unlike the other pickers, the condition is added to the list's existing
     * filters instead of replacing them.
     */
    private void beforeF7SelectMaterialGroup(BeforeF7SelectEvent e) {
        QFilter qFilter = new QFilter("status", "=", "C");
        // 未选物料分组标准时使用默认分组标准
        DynamicObject materialgroupstandard = (DynamicObject)this.getModel().getValue("materialgroupstandard");
        long matgroupstandardId =  730148448254487552L;
        if(materialgroupstandard != null) {
            matgroupstandardId =  materialgroupstandard.getLong("id");
        }
        DynamicObjectCollection calOrgList = this.getModel().getDataEntity(true).getDynamicObjectCollection("mulcalorg");
        List<Long> orgIds = new ArrayList(1);
        for(DynamicObject calOrg : calOrgList){
            orgIds.add(calOrg.getDynamicObject("fbasedataid").getLong("id"));
        }
        QFilter serviceResponse = (QFilter)DispatchServiceHelper.invokeBizService("bd", "bd", "IMasterDataStandardService", "getGroupByOrgs", new Object[]{"bd_material", orgIds, matgroupstandardId, false});
        // 过滤满足当前组织的物料分组
        ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().getQFilters().add(qFilter.and(serviceResponse));
    }
    // 库存组织 F7过滤
    private void beforeF7Select4Storageorg(BeforeF7SelectEvent e) {
        // Offers the storage organizations OrgHelper maps to each selected accounting
        // organization; with none selected, the id=-1 condition leaves the list empty.
        DynamicObjectCollection calOrgList=this.getModel().getDataEntity(true).getDynamicObjectCollection("mulcalorg");
        QFilter q = new QFilter("id", "=", -1L);
        if(calOrgList !=null && calOrgList.size() >0){
            Set<Long> storageOrgSet = new HashSet<Long>();
            for (DynamicObject calOrg : calOrgList) {
                Long calOrgId = ((DynamicObject) calOrg.get("fbasedataid")).getLong("id");
                List<Long> list =  OrgHelper.getStorageOrgUnitByCalOrg(calOrgId);
                storageOrgSet.addAll(list);

            }
            q = new QFilter("id", "in", storageOrgSet);
        }
        ((ListShowParameter)e.getFormShowParameter()).getListFilterParameter().setFilter(q);
    }
    // 货主 F7过滤
    private void beforeF7Select4Owner(BeforeF7SelectEvent e) {
        // Reads the single costaccount field, not the multi-select. With no account the list is
        // empty; otherwise it is limited to that account's owners.
        DynamicObject costAccount = (DynamicObject) this.getModel().getValue("costaccount");
        QFilter q = new QFilter("id", "=", -1L);
        if (costAccount != null ) {
            long costAccountId = costAccount.getLong("id");
            q = new QFilter("id", "in", AccountingSysHelper.getOwners(costAccountId));
        }
        ((ListShowParameter)e.getFormShowParameter()).getListFilterParameter().setFilter(q);
    }
    // 计价范围 F7过滤
    private void beforeF7Select4MulCalrange(BeforeF7SelectEvent e) {
        // Limits calculation ranges to those of the selected cost accounts; with none selected,
        // the list is empty.
        DynamicObjectCollection costaccounts = this.getModel().getDataEntity(true).getDynamicObjectCollection("mulcostaccount");
        QFilter q = new QFilter("id", "=", -1L);
        if (costaccounts != null && costaccounts.size() > 0) {
            Set<Long> costaccountIdSet = new HashSet<Long>();
            for (DynamicObject costaccount : costaccounts){
                costaccountIdSet.add(((DynamicObject)costaccount.get("fbasedataid")).getLong("id"));
            }
            q = new QFilter("costaccount","in",costaccountIdSet);
        }
        ((ListShowParameter)e.getFormShowParameter()).getListFilterParameter().setFilter(q);
    }

    /**
     * Limits cost accounts to those whose calorg is one of the selected accounting organizations;
     * with none selected, the list is empty.
     */
    private void beforeF7Select4CostAccount(BeforeF7SelectEvent e) {
        DynamicObjectCollection calOrgList = this.getModel().getDataEntity(true).getDynamicObjectCollection("mulcalorg");
        QFilter q = new QFilter("id", "=", -1L);
        if (calOrgList !=null && calOrgList.size()>0) {
            Set<Long> calOrgIds = new HashSet<>();

            for(DynamicObject calOrg:calOrgList) {
                calOrgIds.add(((DynamicObject) calOrg.get("fbasedataid")).getLong("id"));
            }
            q = new QFilter("calorg","in",calOrgIds);
        }
        ((ListShowParameter)e.getFormShowParameter()).getListFilterParameter().setFilter(q);
    }

    // 核算组织 F7过滤
    private void beforeF7Select4Calorg(BeforeF7SelectEvent e) {
        // Offers only organizations on which the current user holds the report permission, using
        // the same entity and permission item as hasPermission. A null list from PermissionHelper
        // leaves the picker unrestricted and is only logged.
        Long userId = Long.valueOf(RequestContext.get().getUserId());

        // 根据权限实体中的数据过滤
        List<Long> list = PermissionHelper.getUserPermOrgs(userId,"cal_stockdetaildaily_rpt",
                "47150e89000000ac");

        if(list != null) {
            logger.info("List 不为null,存货收发存明细表(按日期)-核算组织List: " + list + " size: " + list.size());
            QFilter q = new QFilter("id", "in", list);
            ((ListShowParameter)e.getFormShowParameter()).getListFilterParameter().setFilter(q);
        } else {
            logger.info("List为null,存货收发存明细表(按日期)-核算组织");
        }
    }





    /**
     * Builds a balance-table condition from the filter: the single costaccount first, then one
     * in-condition for each owner, storage organization, warehouse, location, project, inventory
     * type and inventory status collection that is not null, plus lot and warehouse group when
     * present. Materials are handled as a range. With several selected, the ids must match; with
     * one selected, its number is the lower bound; materialto's number is the upper bound. For
     * example, M010 to M050 keeps numbers from M010 through M050 by string comparison.
     */
    private QFilter getBalFilter(ReportQueryParam queryParam) {
        FilterInfo filterInfo = queryParam.getFilter();
        DynamicObject costAccount = filterInfo.getDynamicObject("costaccount");
        DynamicObjectCollection filter_owner = filterInfo.getDynamicObjectCollection("mulowner");
        DynamicObjectCollection filter_storageOrg = filterInfo.getDynamicObjectCollection("mulstorageorg"); //库存组织
        DynamicObjectCollection filter_warehouse = filterInfo.getDynamicObjectCollection("mulwarehouse");
        DynamicObjectCollection filter_location = filterInfo.getDynamicObjectCollection("mullocation");
        DynamicObjectCollection filter_materialFrom = filterInfo.getDynamicObjectCollection("mulmaterial");
        DynamicObject filter_materialTo = filterInfo.getDynamicObject("materialto");
        String[] filter_lot = null;
        String lotnumber = filterInfo.getString("lotnumber");
        Set<Long> warehsGroupSet = ReportUtil.getWarehsGroupSet(filterInfo);
        if(StringUtils.isNotEmpty(lotnumber)){
            filter_lot = lotnumber.split(";");
        }
        DynamicObjectCollection filter_project = queryParam.getFilter().getDynamicObjectCollection("mulproject");
        DynamicObjectCollection filter_invType = queryParam.getFilter().getDynamicObjectCollection("mulinvtype");
        DynamicObjectCollection filter_invStatus = queryParam.getFilter().getDynamicObjectCollection("mulinvstatus");

        // costaccount must be set, since its primary key anchors every other condition.
        QFilter q = new QFilter("costaccount", "=", costAccount.getPkValue());
        if (filter_owner != null){
            Set set = new HashSet();
            for (DynamicObject info : filter_owner) {
                set.add(info.getPkValue());
            }
            q.and("owner", "in", set);
        }
        if (filter_storageOrg != null){
            Set set = new HashSet();
            for (DynamicObject info : filter_storageOrg) {
                set.add(info.getPkValue());
            }
            q.and("storageorgunit", "in", set);
        }
        if(!warehsGroupSet.isEmpty()) {
            q.and("warehouse.group", "in", warehsGroupSet);
        }
        if (filter_warehouse != null){
            Set set = new HashSet();
            for (DynamicObject info : filter_warehouse) {
                set.add(info.getPkValue());
            }
            q.and("warehouse","in",set);
        }
        if (filter_location != null){
            Set set = new HashSet();
            for (DynamicObject info : filter_location){
                set.add(info.getPkValue());
            }
            q.and("location","in",set);
        }
        if(filter_lot != null){
            q.and("lot","in",filter_lot);
        }
        if (filter_project != null){
            Set set = new HashSet();
            for (DynamicObject info : filter_project){
                set.add(info.getPkValue());
            }
            q.and("project","in",set);
        }
        if (filter_invType != null){
            Set set = new HashSet();
            for (DynamicObject info : filter_invType){
                set.add(info.getPkValue());
            }
            q.and("invtype","in",set);
        }
        if (filter_invStatus != null){
            Set set = new HashSet();
            for (DynamicObject info : filter_invStatus){
                set.add(info.getPkValue());
            }
            q.and("invstatus","in",set);
        }
        if (filter_materialFrom != null){
            if (filter_materialFrom.size() > 1){
                Set set = new HashSet();
                for (DynamicObject info : filter_materialFrom){
                    set.add(info.getPkValue());
                }
                q.and("material","in",set);
            }else {
                q.and("material.number",">=",filter_materialFrom.get(0).getString("number"));
            }
        }
        if (filter_materialTo != null){
            q.and("material.number","<=",filter_materialTo.getString("number"));
        }
        return q;
    }



    /**
     * Opens the source bill of a report row in a new main tab, read-only. The form to open comes
     * from the row's bizentityobject and the record from billid; a billid of "0" opens nothing.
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

    private void viewBill() {
    }

    // 成本账簿变化时联动本位币和日期
    private void costAccountChanged() {
        // The calculation range and all three owner fields are cleared first, because their
        // pickers are filtered by the selected cost accounts. With no account left, currency and
        // dates are cleared as well.
        DynamicObjectCollection costaccounts  = this.getModel().getDataEntity(true).getDynamicObjectCollection("mulcostaccount");
        this.getModel().setValue("mulcalrange",null);
        this.getModel().setValue("mulowner",null);
        this.getModel().setValue("mulsupplierownerfrom",null);
        this.getModel().setValue("mulcustomerownerfrom",null);
        if (costaccounts == null || costaccounts.size() == 0) {
            this.getModel().setValue("localcurrency",null);
            this.getModel().setValue("startdate",null);
            this.getModel().setValue("enddate",null);
            return;
        }
        Set<Object> calpolicyIdSet = new HashSet<>();
        Set<Long> costaccountIdSet = new HashSet<>();
        for (DynamicObject costaccount : costaccounts) {
            calpolicyIdSet.add(((DynamicObject) ((DynamicObject) costaccount
                    .get("fbasedataid")).get("calpolicy")).getPkValue());
            costaccountIdSet.add(((DynamicObject) costaccount.get("fbasedataid")).getLong("id"));
        }
        DynamicObjectCollection coll = QueryServiceHelper.query("cal_bd_calpolicy","id,currency",new QFilter[]{
                new QFilter("id", "in", calpolicyIdSet)
        });
        // Currency comes from the first calculation policy row returned. When the accounts use
        // different policies, whichever row comes first decides.
        this.getModel().setValue("localcurrency", coll.get(0).get("currency"));
        // 设置默认日期
        Map<Long, DynamicObject> periods = PeriodHelper.getCurrentPeriods(costaccountIdSet);
        Set<Date> beginDate = new TreeSet<>();
        Set<Date> endDate = new HashSet<>();
        for (Long costAccountId : costaccountIdSet) {
            // 获取当前期间
            DynamicObject period = periods.get(costAccountId);
            if (period != null) {
                beginDate.add(period.getDate("begindate"));
                endDate.add(period.getDate("enddate"));
            }
        }
        // Both sets are filled in the same loop, so they are empty together, which happens when no
        // account has a current period.
        if(beginDate.isEmpty()&& endDate.isEmpty()){
            this.getModel().setValue("startdate",null);
            this.getModel().setValue("enddate",null);
            return;
        }
        Date max = Collections.max(endDate);
        Date min = Collections.min(beginDate);
        this.getModel().setValue("startdate", beginDate.size() == 0 ? null : min);
        this.getModel().setValue("enddate",endDate.size() == 0 ? null : max);

    }
    /**
     * 当仓库改变时，同时清除货位
     */
    private void warehouseChanged() {
        this.getModel().setValue("mullocation",null);
    }
    /**
     * 当库存组织改变时，同时清除仓库
     */
    private void storageOrgChanged() {
        this.getModel().setValue("mulwarehouse",null);
    }

    /**
     * 为基础资料控件增加过滤监听器
     */
    public void addF7Listener(BeforeF7SelectListener form, String... f7Name) {
        // Attaches the given listener to each named base-data control. Names with no control are
        // skipped, so a key that is absent from the form causes no error.
        BasedataEdit f7 = null;
        for(int i = 0, len = f7Name.length; i < len; i++) {
            f7 = this.getControl(f7Name[i]);
            if(f7 != null) {
                f7.addBeforeF7SelectListener(form);
            }
        }
    }

    /**
     * Seeds a new filter. The user's current organization is mapped to an accounting organization;
     * if one is found, it becomes the selected organization, and its cost account, when it has
     * one, is selected too. costAccountChanged is called directly so currency and default dates
     * are set at once. Owner visibility and the filter grid are adjusted in every case.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        Long userOrgId = RequestContext.get().getOrgId();
        Long calOrgId = OrgHelper.getCalOrgByUserOrg(userId, userOrgId,"cal_stockdetailrpt_newrpt");
        // A null or zero id means no accounting organization was found, and the organization and
        // account fields stay empty.
        if (calOrgId != null && calOrgId != 0L) {
            //加默认核算组织
            Long[] ids = {calOrgId};
            // Multi-select base-data fields accept an array of ids as their value.
            this.getModel().setValue("mulcalorg", ids);
            // 默认取默认核算组织的成本账簿
            DynamicObject costAccount = OrgHelper.getCostAccountByCalOrg(calOrgId);
            if (costAccount != null) {
                this.getModel().setValue("mulcostaccount",new Long[]{costAccount.getLong("id")});
                this.costAccountChanged();
            }
        }
        ReportUtil.setOwnerVisible(getModel(), getView(),"mulcalorg");

        resetFilterGrid();
    }

    /**
     * If the form was opened with a serialized report parameter under the parameter class name,
     * its saved condition is loaded into the common filter grid. Then every column whose fieldName
     * is in engage_fields is dropped from the grid's column list, and the rest are set back in
     * their original order.
     */
    private void resetFilterGrid() {
        FilterGrid filterGrid = (FilterGrid)this.getView().getControl("commonfs");
        FormShowParameter fsp = this.getView().getFormShowParameter();
        String openParamStr = (String)fsp.getCustomParam(StockDetailDailyRptParam.class.getName());
        if (!StringUtils.isEmpty(openParamStr)) {
            StockDetailDailyRptParam stockDetailDailyRptParam = SerializationUtils.fromJsonString(openParamStr, StockDetailDailyRptParam.class);
            if (stockDetailDailyRptParam != null && stockDetailDailyRptParam.getCondition() != null) {
                filterGrid.SetValue(stockDetailDailyRptParam.getCondition());
            }
        }

        List<Map<String, Object>> filterColumns = filterGrid.getFilterColumns();
        List<Map<String, Object>> cols = new ArrayList(filterColumns.size());
        Set<String> set = new HashSet(Arrays.asList(engage_fields));

        // 过滤掉不参与通用过滤的字段
        for (Map<String, Object> info : filterColumns) {
            String fieldName = (String)info.get("fieldName");
            if (!set.contains(fieldName)) {
                cols.add(info);
            }
        }

        filterGrid.setFilterColumns(cols);
    }

    /**
     * Works out which materials to show and returns their summed balances. It needs the single
     * costaccount field and a period containing the start date. initParams runs before the cost
     * record and adjustment filters are built, because those filters read the fields it sets.
     * Materials with non-zero movement in the date range are gathered first; unless
     * noshowzeroinout is set, materials with a non-zero opening or closing position at the start
     * period are added to them.
     */
    private DynamicObjectCollection getBalMaterialDycs(ReportQueryParam queryParam) {
        DynamicObject costAccount = queryParam.getFilter().getDynamicObject("costaccount");
        Long costAccountId = costAccount.getLong("id");
        Date startDate = queryParam.getFilter().getDate("startdate");
        DynamicObject startPeriod = PeriodHelper.getPeriodByDate(startDate, costAccountId);
        // Period year Y number 6 gives key Y*100+6, which is compared below with the period and
        // endperiod columns of balance rows.
        int startPeriodNumber = startPeriod.getInt("periodyear") * 100 + startPeriod.getInt("periodnumber");
        initParams(queryParam);

        // 有实际收发的非零的物料
        QFilter costRecordQ = QFilter.of("entry.baseqty <> 0 or entry.standardcost <> 0 or entry.actualcost <> 0");
        // Movement means a non-zero base quantity, standard cost or actual cost on a cost record
        // entry, or a non-zero adjustment amount on an adjustment bill entry.
        DynamicObjectCollection costRecordMaterials = QueryServiceHelper.query("cal_costrecord","entry.material.id", new QFilter[] {getCostRecordFilter(), costRecordQ});
        QFilter costAdjustQ = QFilter.of("entryentity.adjustamt <> 0");
        DynamicObjectCollection costAdjustMaterials = QueryServiceHelper.query("cal_costadjustbill","entryentity.material.id", new QFilter[] {getCostAdjustFilter(), costAdjustQ});
        Set<Long> inOutMaterialIds = new HashSet(costRecordMaterials.size() + costAdjustMaterials.size());

        for (DynamicObject inOutMaterial : costRecordMaterials) {
            Long materialId = inOutMaterial.getLong("entry.material.id");
            inOutMaterialIds.add(materialId);
        }

        for (DynamicObject inOutMaterial : costAdjustMaterials) {
            Long materialId = inOutMaterial.getLong("entryentity.material.id");
            inOutMaterialIds.add(materialId);
        }

        QFilter q = new QFilter("material.id", "in", inOutMaterialIds);
        QFilter[] qFilters = new QFilter[]{q};
        // With noshowzeroinout, only materials with movement are kept, so a material that merely
        // carries a balance is not added.
        if (queryParam.getFilter().getBoolean("noshowzeroinout")) {
            return filterQtyAndAmount(qFilters, queryParam);
        } else {
            DynamicObjectCollection materials;
            if (this.isNewBalance) {
                // Every balance row matching the filter contributes a candidate material.
                materials = QueryServiceHelper.query("cal_bal", "material.id", new QFilter[]{this.getBalFilter(queryParam)});
            } else {
                materials = QueryServiceHelper.query("cal_balance", "material.id", new QFilter[]{this.getBalFilter(queryParam)});
            }

            Set<Long> materialIds = new HashSet(materials.size());

            for (DynamicObject material : materials) {
                Long materialId = material.getLong("material.id");
                materialIds.add(materialId);
            }

            // 无出入库，查是否有非零期初期末的物料
            Set<Long> noInOutMaterials = new HashSet(materialIds);
            // Materials that have a balance row but no movement are checked for a non-zero closing
            // balance on a row whose span covers the start period. With start key S, a row
            // qualifies when period < S <= endperiod, so period Y*100+5 with endperiod Y*100+9
            // counts for S = Y*100+7 but not for S = Y*100+5.
            noInOutMaterials.removeAll(inOutMaterialIds);
            QFilter q1 = new QFilter("material.id", "in", noInOutMaterials);
            q1.and("period", "<", startPeriodNumber);
            q1.and("endperiod", ">=", startPeriodNumber);
            DynamicObjectCollection hasEndMaterials;
            if (this.isNewBalance) {
                QFilter newBalanceQ1 = q1.copy();
                newBalanceQ1.and(QFilter.of("baseqty_bal <> 0 or actualcost_bal <> 0"));
                hasEndMaterials = QueryServiceHelper.query("cal_bal", "material.id", new QFilter[]{newBalanceQ1, this.getBalFilter(queryParam)});
            } else {
                q1.and(QFilter.of("periodendqty <> 0 or periodendactualcost <> 0"));
                hasEndMaterials = QueryServiceHelper.query("cal_balance", "material.id", new QFilter[]{q1, this.getBalFilter(queryParam)});
            }

            Set<Long> hasBeginEndMaterialIds = new HashSet(inOutMaterialIds.size());

            for (DynamicObject hasBeginMaterial : hasEndMaterials) {
                Long materialId = hasBeginMaterial.getLong("material.id");
                hasBeginEndMaterialIds.add(materialId);
            }

            DynamicObjectCollection hasBeginMaterials;
            if (this.isNewBalance) {
                // Opening balances count from rows at or before the start period, and from
                // period-0 rows whatever the start period, provided quantity or actual cost is
                // non-zero. The balance filter is passed as a separate condition, so it applies to
                // both branches.
                QFilter newBalanceQ2 = QFilter.of("period != 0").and("period", "<=", startPeriodNumber).and(QFilter.of("baseqty <> 0 or actualcost <> 0 "));
                newBalanceQ2.or(QFilter.of("period = 0").and(QFilter.of("baseqty <> 0 or actualcost <> 0 ")));
                hasBeginMaterials = QueryServiceHelper.query("cal_bal", "material.id", new QFilter[]{newBalanceQ2, this.getBalFilter(queryParam)});
            } else {
                QFilter q2 = QFilter.of("period != 0").and("period", "<=", startPeriodNumber).and(QFilter.of("periodbeginqty <> 0 or periodbeginactualcost <> 0 "));
                q2.or(QFilter.of("period = 0").and(QFilter.of("periodbeginqty <> 0 or periodbeginactualcost <> 0 ")));
                hasBeginMaterials = QueryServiceHelper.query("cal_balance", "material.id", new QFilter[]{q2, this.getBalFilter(queryParam)});
            }

            for (DynamicObject hasBeginMaterial : hasBeginMaterials) {
                Long materialId = hasBeginMaterial.getLong("material.id");
                hasBeginEndMaterialIds.add(materialId);
            }

            // The final set is the materials with movement plus those with a qualifying opening or
            // closing balance. It is passed on with a condition on the cost account alone.
            hasBeginEndMaterialIds.addAll(inOutMaterialIds);
            QFilter q3 = new QFilter("material.id", "in", hasBeginEndMaterialIds);
            QFilter q4 = new QFilter("costaccount", "=", costAccountId);
            QFilter[] qFilters2 = new QFilter[]{q3, q4};
            return this.filterQtyAndAmount(qFilters2, queryParam);
        }
    }

    /**
     * Returns one row per material with summed in, issue and closing quantities and actual costs,
     * ordered by material number. For the newer balance table, the raw rows are first grouped by
     * the model's dimension fields and material, taking the maximum of each quantity and the sum
     * of each cost, and the columns are given the older table's field names so both paths feed the
     * same later steps. The rows are then limited to the selected material groups when any apply,
     * and summed again per material.
     */
    private DynamicObjectCollection filterQtyAndAmount(QFilter[] qFilters, ReportQueryParam queryParam) {
        String selectFields = "material.id,material.number,periodinqty,periodinactualcost,periodissueqty,periodissueactualcost,periodendqty,periodendactualcost";
        DataSet balDs;
        if (this.isNewBalance) {
            String moreFields = ",material.id,material.number,baseqty_in as periodinqty,actualcost_in as periodinactualcost,baseqty_out as periodissueqty,actualcost_out as periodissueactualcost,baseqty_bal as periodendqty,actualcost_bal as periodendactualcost";
            String select = CalBalanceModelHelper.getDimFields(true) + moreFields;
            String[] groupSelect = (CalBalanceModelHelper.getDimFields(false) + ",material.id,material.number").split(",");
            balDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_bal", select, qFilters, (String)null);
            // Grouping uses the dimension field list without aliases, while the select uses the
            // aliased list from getDimFields(true), so the group keys match the selected columns.
            balDs = balDs.groupBy(groupSelect).max("periodinqty").sum("periodinactualcost").max("periodissueqty").sum("periodissueactualcost").max("periodendqty").sum("periodendactualcost").finish();
            balDs = balDs.select(selectFields).orderBy(new String[]{"material.number"});
        } else {
            balDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_balance", selectFields, qFilters, "material.number");
        }

        // 组装物料分组维度字段
        FilterInfo filterInfo = queryParam.getFilter();
        DynamicObject materialgroupstandard = filterInfo.getDynamicObject("materialgroupstandard");
        DynamicObjectCollection filter_materialgroupfrom = filterInfo.getDynamicObjectCollection("mulmaterialgroup");
        // Group columns are left out only when neither a group standard nor any material group is
        // chosen.
        boolean notShowMaterialGroup = materialgroupstandard == null && (filter_materialgroupfrom == null || filter_materialgroupfrom.size() < 1);
        // ReportUtil supplies the material-to-group rows that filterByMaterialGroup joins on; a
        // null or empty result leaves the balance rows unfiltered.
        DataSet materialGroupDs = ReportUtil.getClassifiedMaterialDataSet(filterInfo,notShowMaterialGroup,materialgroupstandard);
        // 根据维度字段做筛选
        balDs = filterByMaterialGroup(balDs,materialGroupDs);
        // 组装查询结果
        DataSet balFilterQtyAmountDs = balDs.groupBy(new String[]{"material.id", "material.number"}).sum("periodinqty").sum("periodinactualcost").sum("periodissueqty").sum("periodissueactualcost").sum("periodendqty").sum("periodendactualcost").finish();
        balFilterQtyAmountDs = balFilterQtyAmountDs.orderBy(new String[]{"material.number"});
        return ORM.create().toPlainDynamicObjectCollection(balFilterQtyAmountDs);
    }

    /**
     * 维度字段和物料分组粘合dataSet做过滤，没有分组，则返回原始的Ds
     *
     */
    private DataSet filterByMaterialGroup(DataSet balDs, DataSet materialGroupDs) {
        // Whether balDs is empty is tested on a copy, which leaves balDs itself for the join. The
        // inner join keeps only balance rows whose material.id matches a material in
        // materialGroupDs and adds its group column, so materials outside every listed group drop
        // out.
        return balDs.copy().isEmpty() || materialGroupDs == null || materialGroupDs.isEmpty() ? balDs :
                balDs.join(materialGroupDs).on("material.id", "material").select(balDs.getRowMeta().getFieldNames(), new String[]{"group"}).finish();
    }

    /**
     * Returns the non-adjustment period of the account's period type that contains date. It
     * returns null when the account is not found or no such period exists, and verifyQuery treats
     * null as a start date with no period.
     */
    private DynamicObject getYearPeriodByDate(Object costAccountId, Date date) {
        DynamicObject periodDyc = null;
        QFilter filter = new QFilter("id", "=", costAccountId);
        DynamicObject calAcctDyc = QueryServiceHelper.queryOne("cal_bd_costaccount","calpolicy,calpolicy.periodtype",new QFilter[]{
                filter
        });
        if (calAcctDyc != null) {
            QFilter beginDate = new QFilter("begindate", "<=", date);
            QFilter endDatef = new QFilter("enddate", ">=", date);
            QFilter periodTypef = new QFilter("periodtype", "=", calAcctDyc.getLong("calpolicy.periodtype"));
            QFilter notAdjPeriodf = new QFilter("isadjustperiod", "=", Boolean.FALSE);
            periodDyc = BusinessDataServiceHelper.loadSingle("bd_period", "periodyear,periodnumber,begindate,enddate", new QFilter[]{beginDate, endDatef, periodTypef, notAdjPeriodf});
        }
        return periodDyc;
    }

    /**
     * Returns the account's start period as year*100+number, so year Y period 4 gives Y*100+4. It
     * returns 0 when the account is null or has no system control entity.
     */
    private static int getBeginPeriod(DynamicObject costAccount) {
        if (costAccount == null)
            return 0;
        DynamicObject startPeriod = PeriodHelper.getSysCtrlEntity(costAccount.getLong("id"));
        int peridNumber = 0;
        if (startPeriod != null) {
            Long startPeriodId = startPeriod.getLong("startperiod.id");
            DynamicObject peirod = BusinessDataServiceHelper.loadSingle("bd_period", "periodyear,periodnumber,begindate,enddate", new QFilter("id", "=", startPeriodId).toArray());
            peridNumber = peirod.getInt("periodyear") * 100 + peirod.getInt("periodnumber");
        }
        return peridNumber;
    }

    /**
     * Copies the filter into the filter_ fields in one pass. The owner collection, lots and bill
     * numbers are assigned only when their owner type or source text is present; a blank value
     * leaves that field as it was.
     */
    private void initParams(ReportQueryParam param) {
        this.filterInfo = param.getFilter();

        this.filter_costAccount = this.filterInfo.getDynamicObject("costaccount");
        this.filter_startDate = this.filterInfo.getDate("startdate");
        this.filter_endDate = this.filterInfo.getDate("enddate");
        this.filter_materialFrom = this.filterInfo.getDynamicObjectCollection("mulmaterial");
        this.filter_materialTo = this.filterInfo.getDynamicObject("materialto");

        this.filter_ownertype = (String) this.filterInfo.getValue("ownertypehead"); // 货主类型：公司、供应商等
        if(StringUtils.isNotEmpty(this.filter_ownertype)) {
            if("bos_org".equals(this.filter_ownertype)) {
                this.filter_ownerFrom = this.filterInfo.getDynamicObjectCollection("mulowner");
            }else if("bd_supplier".equals(this.filter_ownertype)) {
                this.filter_ownerFrom = this.filterInfo.getDynamicObjectCollection("mulsupplierownerfrom");
            }else if("bd_customer".equals(this.filter_ownertype)) {
                this.filter_ownerFrom = this.filterInfo.getDynamicObjectCollection("mulcustomerownerfrom");
            }
        }
        this.filter_storageOrg = this.filterInfo.getDynamicObjectCollection("mulstorageorg"); //库存组织
        // 仓库分组
        warehsGroupSet = ReportUtil.getWarehsGroupSet(filterInfo);
        this.filter_warehouse = this.filterInfo.getDynamicObjectCollection("mulwarehouse");
        this.filter_location = this.filterInfo.getDynamicObjectCollection("mullocation");
        if(StringUtils.isNotEmpty(this.filterInfo.getString("lotnumber"))) {
            this.filter_lot = this.filterInfo.getString("lotnumber").split(";");
        }
        this.filter_project = this.filterInfo.getDynamicObjectCollection("mulproject");
        this.filter_invType = this.filterInfo.getDynamicObjectCollection("mulinvtype");
        this.filter_invStatus = this.filterInfo.getDynamicObjectCollection("mulinvstatus");
        this.filter_billtype = this.filterInfo.getDynamicObjectCollection("mulbilltype");
        // billnoid is split on single spaces, matching the form that closedCallBack writes after
        // replacing line breaks.
        if (!"".equals(this.filterInfo.getString("billnoid").trim())) {
            this.filter_billno = this.filterInfo.getString("billnoid").split(" ");
        }
    }

    /**
     * Builds a condition on cost records for the selected account whose bookdate falls in the
     * inclusive start-to-end range. It excludes split-created and initial bills, and the business
     * types that CommonSettingHelper lists as not updating balances. Bill type, bill number and
     * storage organization are matched on header fields; warehouse, location, lot, project,
     * inventory type, inventory status and material are matched on entry fields. The material
     * range follows the same one-versus-many rule as getBalFilter.
     */
    private QFilter getCostRecordFilter() {
        QFilter q = new QFilter("costaccount", "=", this.filter_costAccount.getPkValue());
        q.and("bookdate", ">=", this.filter_startDate);
        q.and("bookdate", "<=", this.filter_endDate);
        q.and("issplitcreate", "=", Boolean.FALSE);
        q.and("isinitbill", "=", Boolean.FALSE);
        ReportUtil.getOwnerFilter(q,this.filter_ownertype, this.filter_ownerFrom,"cal_costrecord"); //获取货主类型过滤
        if (this.filter_billtype != null) {
            Set set = new HashSet();
            for (DynamicObject info : this.filter_billtype){
                set.add(info.getPkValue());
            }
            q.and("billtype","in",set);
        }
        if (this.filter_billno != null){
            q.and("billno","in",this.filter_billno);
        }
        if (this.filter_storageOrg != null){
            Set<Object> set = new HashSet<>();
            for (DynamicObject info : this.filter_storageOrg) {
                set.add(info.getPkValue());
            }
            q.and("storageorgunit","in",set);
        }
        if(!warehsGroupSet.isEmpty()) {
            q.and("entry.warehouse.group", "in", warehsGroupSet);
        }
        if (this.filter_warehouse != null){
            Set<Object> set = new HashSet<>();
            for (DynamicObject info : this.filter_warehouse){
                set.add(info.getPkValue());
            }
            q.and("entry.warehouse","in",set);
        }
        if (this.filter_location != null){
            Set<Object> set = new HashSet<>();
            for (DynamicObject info : this.filter_location){
                set.add(info.getPkValue());
            }
            q.and("entry.location","in",set);
        }
        if(this.filter_lot != null){
            q.and("entry.lot","in",this.filter_lot);
        }
        if (this.filter_project != null){
            Set<Object> set = new HashSet<>();
            for (DynamicObject info : this.filter_project){
                set.add(info.getPkValue());
            }
            q.and("entry.project","in",set);
        }
        if (this.filter_invType != null){
            Set<Object> set = new HashSet<>();
            for (DynamicObject info : this.filter_invType){
                set.add(info.getPkValue());
            }
            q.and("entry.invtype","in",set);
        }
        if (this.filter_invStatus != null){
            Set<Object> set = new HashSet<>();
            for (DynamicObject info : this.filter_invStatus){
                set.add(info.getPkValue());
            }
            q.and("entry.invstatus","in",set);
        }
        if (this.filter_materialFrom != null){
            if (this.filter_materialFrom.size() > 1){
                Set set = new HashSet();
                for (DynamicObject info : this.filter_materialFrom){
                    set.add(info.getPkValue());
                }
                q.and("entry.material","in",set);
            }else {
                q.and("entry.material.number",">=",this.filter_materialFrom.get(0).getString("number"));
            }

        }
        if (this.filter_materialTo != null){
            q.and("entry.material.number","<=",this.filter_materialTo.getString("number"));
        }
        // The business-type exclusion is added last, after all the optional conditions.
        q.and("biztype", "not in", CommonSettingHelper.getNotUpdBalBizType());
        return q;
    }

    /**
     * Same pattern for cost adjustment bills in the date range with billstatus C. Here storage
     * organization is matched on the entry rather than the header, and no split, initial-bill or
     * business-type exclusions apply.
     */
    private QFilter getCostAdjustFilter() {
        QFilter q = new QFilter("costaccount", "=", this.filter_costAccount.getPkValue());
        q.and("bookdate", ">=", this.filter_startDate);
        q.and("bookdate", "<=", this.filter_endDate);
        q.and("billstatus","=","C");
        ReportUtil.getOwnerFilter(q,this.filter_ownertype, this.filter_ownerFrom,"cal_costadjustbill"); //获取货主类型过滤
        if (this.filter_billtype != null) {
            Set set = new HashSet();
            for (DynamicObject info : this.filter_billtype){
                set.add(info.getPkValue());
            }
            q.and("billtype","in",set);
        }
        if (this.filter_billno != null){
            q.and("billno","in",this.filter_billno);
        }
        if (this.filter_storageOrg != null){
            Set<Object> set = new HashSet<>();
            for (DynamicObject info : this.filter_storageOrg) {
                set.add(info.getPkValue());
            }
            q.and("entryentity.storageorgunit","in",set);
        }
        if(!warehsGroupSet.isEmpty()) {
            q.and("entryentity.warehouse.group", "in", warehsGroupSet);
        }
        if (this.filter_warehouse != null){
            Set<Object> set = new HashSet<>();
            for (DynamicObject info : this.filter_warehouse){
                set.add(info.getPkValue());
            }
            q.and("entryentity.warehouse","in",set);
        }
        if (this.filter_location != null){
            Set<Object> set = new HashSet<>();
            for (DynamicObject info : this.filter_location){
                set.add(info.getPkValue());
            }
            q.and("entryentity.location","in",set);
        }
        if(this.filter_lot != null){
            q.and("entryentity.lot","in",this.filter_lot);
        }
        if (this.filter_project != null){
            Set<Object> set = new HashSet<>();
            for (DynamicObject info : this.filter_project){
                set.add(info.getPkValue());
            }
            q.and("entryentity.project","in",set);
        }
        if (this.filter_invType != null){
            Set<Object> set = new HashSet<>();
            for (DynamicObject info : this.filter_invType){
                set.add(info.getPkValue());
            }
            q.and("entryentity.invtype","in",set);
        }
        if (this.filter_invStatus != null){
            Set<Object> set = new HashSet<>();
            for (DynamicObject info : this.filter_invStatus){
                set.add(info.getPkValue());
            }
            q.and("entryentity.invstatus","in",set);
        }
        if (this.filter_materialFrom != null){
            if (this.filter_materialFrom.size() > 1){
                Set set = new HashSet();
                for (DynamicObject info : this.filter_materialFrom){
                    set.add(info.getPkValue());
                }
                q.and("entryentity.material","in",set);
            }else {
                q.and("entryentity.material.number",">=",this.filter_materialFrom.get(0).getString("number"));
            }

        }
        if (this.filter_materialTo != null){
            q.and("entryentity.material.number","<=",this.filter_materialTo.getString("number"));
        }
        return q;
    }

    /**
     * Opens the cal_billnos form as a modal dialog in edit mode, passing the field's current value
     * as params. The field key serves as both the target key and the callback action id, so
     * closedCallBack knows which field to write back.
     */
    private void showStoragebillnos(String actionId) {
        IFormView view = this.getView();
        Object value = this.getModel().getValue(actionId);

        FormShowParameter parameter = new FormShowParameter();
        // 作为标识
        parameter.getOpenStyle().setTargetKey(actionId);
        // 作为返回的页面标识
        parameter.setParentFormId(view.getFormShowParameter().getParentFormId());
        parameter.setStatus(OperationStatus.EDIT);
        // 进行参数传递
        parameter.setCustomParam("params", value);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("cal_billnos");
        // 设置回调方法
        parameter.setCloseCallBack(new CloseCallBack(this, actionId));
        this.getView().showForm(parameter);
    }

    /**
     * Writes the dialog text back only when the dialog returns a map whose operateType is btnok;
     * closing the dialog any other way leaves the field unchanged. The action id chosen in
     * showStoragebillnos names the field to update.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnDataObj = closedCallBackEvent.getReturnData();
        if (returnDataObj instanceof Map) {
            Map<String, Object> returnData = (Map<String, Object>) returnDataObj;
            String value = String.valueOf(returnData.get("content"));
            String operateType = String.valueOf(returnData.get("operateType"));
            if ("btnok".equals(operateType)) {
                // Line breaks become spaces, so initParams, which splits billnoid on spaces, sees
                // one bill number per entered line: "A001\nA002" is stored as "A001 A002".
                value = value.replaceAll("\n"," ");
                this.getModel().setValue(actionId, value);
            }
        }
    }


}
