/*
 * Drives the query form of a transaction detail report: a new form gets a default calculation org,
 * cost book, local currency, period dates and three preset entry rows, and changing a field clears
 * or refills the fields that depend on it. Each F7 lookup is narrowed to values tied to the
 * current selections. Entry rows pair a business object with a condition JSON, edited through a
 * modal cal_condition form whose close callback writes back the JSON and its text. beforeQuery
 * joins those rows into one "entry" filter item, after verifyQuery has checked required fields,
 * permission, period and date span.
 */
package kd.fi.cal.report.formplugin;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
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
import kd.fi.cal.common.helper.BillTreeBuildParameter;
import kd.fi.cal.common.helper.CostRecordQFilterHelper;
import kd.fi.cal.common.helper.EntityParseHelper;
import kd.fi.cal.common.helper.MulSelectBasisHelper;
import kd.fi.cal.common.helper.OrgHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.helper.PermissionHelper;
import kd.fi.cal.common.helper.ReportF7Helper;
import kd.fi.cal.common.helper.SCMHelper;
import kd.fi.cal.common.util.DateUtils;
import kd.fi.cal.common.util.ReportUtil;

/**
 * Report form plugin that also registers itself as the before-F7 listener for the lookup fields
 * named in registerListener.
 */
public class TransactionDetailRptFormPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener{

    /**
     * Optional filter fields read by getIsAllEmpty; a query needs at least one of these, or one
     * entry row description, to hold a value.
     */
    private static final String[] otherFields = {"mulaccount", "mulbiztype", "mulbilltype", "mulinvscheme", "billnoid", "billnumberid"
            , "mulstorageorg", "mulwarehsgroup", "mulwarehouse", "mullocation","mulmaterial", "materialto", "mulproject"};

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The user id from the request context is parsed to Long because the cal-org helper takes
        // both user and org ids as Long.
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        Long userOrgId = RequestContext.get().getOrgId();

        // A null or zero result means no calculation org was found for this user and org, and then
        // calorg, costaccount and the dates stay unset.
        Long calOrgId = OrgHelper.getCalOrgByUserOrg(userId, userOrgId, "cal_transactiondetailrpt");
        if (calOrgId != null && calOrgId != 0) {
            getModel().setValue("calorg", calOrgId);
            DynamicObject costAccount = OrgHelper.getCostAccountByCalOrg(calOrgId);
            if (costAccount != null) {
                getModel().setValue("costaccount", costAccount.getLong("id"));
                // Called directly after setting costaccount so local currency and the current
                // period dates are filled on the new form.
                costAccountChanged();
            }
        }
        // The preset condition rows are written whether or not a default org was found.
        setQueryScheme();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Clicks on billfilterdesc reach click(), which opens the condition editor for the current
        // entry row.
        this.addClickListeners("billfilterdesc");
        this.addF7Listener(this, "calorg", "costaccount", "mulstorageorg", "mulwarehouse", "mullocation"
                , "mulmaterial","materialto", "mulbilltype", "mulproject","mulbiztype","mulinvscheme", "mulaccount");
        ReportList report = this.getControl("reportlistap");
        // Each hyperlink column maps to a pair: the row field holding the target record id, and
        // the row field whose base data number is the form to open.
        report.addHyperClickListener(new HyperLinkClickListener() {
            @Override
            public void hyperLinkClick(HyperLinkClickEvent evt) {
                String key = evt.getFieldName();
                if ("billno".equals(key)) {
                    hyperLinkNumberClick(evt, "id", "billentitytype");
                } else if ("billnumber".equals(key)) {
                    hyperLinkNumberClick(evt, "bizbillid", "bizentityobject");
                } else if ("fivouchernum".equals(key)) {
                    hyperLinkNumberClick(evt, "glvoucherid", "vouchertype");
                } else if ("carryovervouchernum".equals(key)){
                    hyperLinkNumberClick(evt, "carryovervoucherid", "vouchertype");
                } else if ("tempvouchernum".equals(key)){
                    hyperLinkNumberClick(evt, "tempvoucherid", "vouchertype");
                } else if ("dischargevouchernum".equals(key)){
                    hyperLinkNumberClick(evt, "dischargevoucherid", "vouchertype");
                } else if ("feevouchernum".equals(key)){
                    hyperLinkNumberClick(evt, "feevoucherid", "vouchertype");
                }
            }
        });
    }

    /**
     * Controls not found on the form are skipped, so listing a key with no control causes no
     * error.
     */
    public void addF7Listener(BeforeF7SelectListener form, String... f7Name) {
        BasedataEdit f7 = null;
        int len = f7Name.length;
        for (int i = 0; i < len; i++) {
            f7 = this.getControl(f7Name[i]);
            if (f7 != null)
                f7.addBeforeF7SelectListener(form);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        // Only the first change in the set is read; rowIndex matters only for the billfilterdesc
        // entry field.
        Object newValue = valueSet[0].getNewValue();
        int rowIndex = valueSet[0].getRowIndex();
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
        } else if("billfilterdesc".equals(key)){
            // A cleared description also clears the stored condition JSON of that row, so
            // beforeQuery no longer sends it.
            billFilterdescChange(rowIndex,newValue);
        }
    }

    /**
     * Any selected storage orgs are cleared first, because the storage org list offered by the F7
     * depends on the calculation org.
     */
    private void calOrgChanged() {
        getModel().setValue("mulstorageorg", null);
        DynamicObject calOrg = (DynamicObject) getModel().getValue("calorg");
        if (calOrg == null) {
            getModel().setValue("costaccount", null);
        } else {
            // The cost book is looked up from the new org; when the org has none, costaccount is
            // emptied rather than left pointing at a book of another org.
            DynamicObject costAccount = OrgHelper.getCostAccountByCalOrg(calOrg.getLong("id"));
            if (costAccount != null) {
                getModel().setValue("costaccount", costAccount.getLong("id"));
            } else {
                getModel().setValue("costaccount", null);
            }
        }
    }

    /**
     * 成本账簿 切换后
     */
    private void costAccountChanged() {
        // With no cost book, currency and both dates are cleared and the method returns before any
        // query runs.
        DynamicObject costAccount = (DynamicObject) getModel().getValue("costaccount");
        if (costAccount == null) {
            getModel().setValue("localcurrency", null);
            getModel().setValue("startdate", null);
            getModel().setValue("enddate", null);
            return;
        }
        // 本位币
        DynamicObjectCollection coll = QueryServiceHelper.query("cal_bd_calpolicy", "id,currency",
                new QFilter[]{ new QFilter("id", "=", costAccount.getDynamicObject("calpolicy").getPkValue())});
        // The currency comes from the first row of the query on the book's calculation policy.
        getModel().setValue("localcurrency", coll.get(0).get("currency"));
        // 成本期间
        DynamicObject period = PeriodHelper.getCurrentPeriod(costAccount.getLong("id"));
        // When no current period is found, startdate and enddate keep whatever values they had.
        if (period != null) {
            getModel().setValue("startdate", period.getDate("begindate"));
            getModel().setValue("enddate", period.getDate("enddate"));
        }
    }

    /**
     * 仓库组织切换后，清空仓库
     */
    private void storageOrgChanged() {
        // Clearing mulwarehouse here also leaves the location F7 with no warehouses to filter on
        // until a warehouse is chosen again.
        getModel().setValue("mulwarehouse", null);
    }

    /**
     * 仓库清空仓位
     */
    private void warehouseChanged() {
        // The location F7 is built from the selected warehouses, so locations are cleared whenever
        // the warehouse choice changes.
        getModel().setValue("mullocation", null);
    }

    private void billFilterdescChange(int rowindex,Object newValue){
        // Only an empty string triggers the clear; a null new value leaves the stored JSON
        // untouched.
        if("".equals(newValue)) {
                this.getModel().setValue("billfilter_tag",null,rowindex);
        }
    }


    //////////////////////////////////////////F7监听
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // Routes each lookup to its own filter builder; mulmaterial and materialto share one
        // helper, and mulbiztype and mulinvscheme get no filter here.
        String key = e.getProperty().getName();
        if ("calorg".equals(key)) {
            beforeF7Select4Calorg(e);
        } else if ("costaccount".equals(key)) {
            beforeF7Select4CostAccount(e);
        } else if ("mulstorageorg".equals(key)) {
            beforeF7Select4Storageorg(e);
        } else if ("mulwarehouse".equals(key)) {
            beforeF7Select4Warehouse(e);
        } else if ("mullocation".equals(key)) {
            beforeF7Select4Location(e);
        } else if ("mulmaterial".equals(key) || "materialto".equals(key)) {
            ReportF7Helper.beforeF7Select4Material(e);
        } else if ("mulbilltype".equals(key)) {
            beforeF7Select4BillType(e);
        } else if ("mulproject".equals(key)) {
            beforeF7Select4MulProject(e);
        } else if("mulaccount".equals(key)){
            beforeF7Select4Account(e);
        }

    }

    private void beforeF7Select4Account(BeforeF7SelectEvent e){
        DynamicObject costAccount = (DynamicObject) getModel().getValue("costaccount");
        // The filter id = -1 starts as a match-nothing default, so without a cost book the account
        // list shows no rows.
        QFilter q = new QFilter("id", "=", -1L);
        if (costAccount != null) {
            // Chains cost book to calculation policy to account table, then collects the ids of
            // enabled bd_accountview rows of that table into the list filter.
            DynamicObject policy = QueryServiceHelper.queryOne("cal_bd_calpolicy", "id,accounttable",new QFilter[]{
                    new QFilter("id", "=", costAccount.getDynamicObject("calpolicy").getPkValue())});
            DynamicObject accountTable = QueryServiceHelper.queryOne("bd_accounttable", "id",new QFilter[]{
                    new QFilter("id", "=", policy.getLong("accounttable"))});
            QFilter accountQ = new QFilter("enable", "=", "1");
            accountQ.and("accounttable", "=",accountTable.get("id"));
            DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getName(),"bd_accountview","id",accountQ.toArray(),null);
            Set<Long> ids = new HashSet<>();
            // Column 0 is the only selected field, id, so each row adds one account id to the set.
            for (Row row : dataSet) {
                ids.add(row.getLong(0));
            }
            q = new QFilter("id", "in", ids);
        }
        ((ListShowParameter)e.getFormShowParameter()).getListFilterParameter().setFilter(q);
    }

    private void beforeF7Select4Calorg(BeforeF7SelectEvent e) {
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        // The list holds the org ids this user may use for the report under the given permission
        // item.
        List<Long> list = PermissionHelper.getUserPermOrgs(userId, "cal_transactiondetailrpt", "47150e89000000ac");
        // When the helper returns null, no filter is set here and the org list is not narrowed by
        // this plugin.
        if (list != null) {
            QFilter q = new QFilter("id", "in", list);
            ((ListShowParameter)e.getFormShowParameter()).getListFilterParameter().setFilter(q);
        }
    }

    private void beforeF7Select4CostAccount(BeforeF7SelectEvent e) {
        DynamicObject calOrg = (DynamicObject) getModel().getValue("calorg");
        // Match-nothing default: with no calculation org chosen, no cost book can be picked.
        QFilter q = new QFilter("id", "=", -1L);
        if (calOrg != null) {
            // Only cost books whose calorg equals the selected org are offered.
            q = new QFilter("calorg", "=",calOrg.getPkValue());
        }
        ((ListShowParameter)e.getFormShowParameter()).getListFilterParameter().setFilter(q);
    }

    private void beforeF7Select4Storageorg(BeforeF7SelectEvent e) {
        DynamicObject calOrg = (DynamicObject) getModel().getValue("calorg");
        QFilter q = new QFilter("id", "=", -1L);
        if (calOrg != null) {
            // Storage orgs offered are the ones returned for the selected calculation org; without
            // an org the -1 filter leaves the list empty.
            List<Long> list = OrgHelper.getStorageOrgUnitByCalOrg(calOrg.getLong("id"));
            q = new QFilter("id", "in", list);
        }
        ((ListShowParameter)e.getFormShowParameter()).getListFilterParameter().setFilter(q);
    }

    private void beforeF7Select4Warehouse(BeforeF7SelectEvent e) {
        // Warehouse filtering is delegated to ReportUtil, which reads the current model values.
        ReportUtil.beforeF7Select4Warehouse(e, this.getModel());
    }

    private void beforeF7Select4Location(BeforeF7SelectEvent e) {
        DynamicObjectCollection warehouses = (DynamicObjectCollection)getModel().getValue("mulwarehouse");
        QFilter q = new QFilter("id", "=", -1L);
        // Locations are offered only when at least one warehouse is chosen; otherwise the -1
        // filter shows nothing.
        if (warehouses != null && warehouses.size() > 0) {
            Set<Object> set = new HashSet<Object>(16);
            for (DynamicObject info : warehouses) {
                // Each element of the multi-select collection wraps the chosen warehouse under
                // fbasedataid, so its id is read from there.
                set.add(info.getDynamicObject("fbasedataid").getLong("id"));
            }
            // All location ids under the collected warehouse ids become the allowed set.
            q = new QFilter("id", "in", SCMHelper.getAllLocationIDs(set.toArray()));
        }
       ((ListShowParameter)e.getFormShowParameter()).getListFilterParameter().setFilter(q);
    }

    private void beforeF7Select4BillType(BeforeF7SelectEvent e) {
        // Bill types are limited to the ids the helper returns for the billtypematch key.
        List<Long> numList = CostRecordQFilterHelper.getMatchBilltype("billtypematch");
        QFilter qf = new QFilter("id", "in", numList);
        ((ListShowParameter)e.getFormShowParameter()).getListFilterParameter().setFilter(qf);

    }

    private void beforeF7Select4MulProject(BeforeF7SelectEvent e){
        ((ListShowParameter)e.getFormShowParameter()).getListFilterParameter().setFilter(MulSelectBasisHelper.auditFilter());
    }

    /**
     * Blocks a delete that would remove every row of the entry grid at once, so the grid always
     * keeps at least one row; deleting fewer rows is allowed.
     */
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e){
        if("entry".equals(e.getEntryProp().getName())){
          DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entry");
          int selectedRows = e.getRowIndexs().length;
          // Example: with 3 rows, deleting rows 0 to 2 gives 3 selected and throws; deleting 2 of
          // them passes.
          if(entryEntity.size() == selectedRows){
              throw new KDBizException(ResManager.loadKDString("第一行为保留行，不能删除","TransactionDetailRptFormPlugin_6","fi-cal-report",new Object[0]));
          }
        }
    }

    ///////////////////////////////////////分录表单F7送单据过滤页面/////////////////////////////////////////////
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        if ("billfilterdesc".equals(key)) {
            // Only the billfilterdesc control opens the condition editor; other clicks just run
            // the base handler.
            doBillFilterClick(evt);
        }
    }

    private void doBillFilterClick(EventObject evt){
        // The target row is the entry grid's current row, and the same current row is read again
        // in closedCallBack when the editor closes.
        int rowIndex = this.getModel().getEntryCurrentRowIndex("entry");
        MainEntityType mainEntityType = null;
        DynamicObject entityObject = (DynamicObject)this.getModel().getValue("entityobject",rowIndex);
        if(entityObject != null) {
            String entityObjectId = (String)entityObject.getPkValue();
            // The business object's primary key is used as the entity number to load its metadata
            // and build a field tree that includes the PK field.
            mainEntityType = EntityMetadataCache.getDataEntityType(entityObjectId);
            BillTreeBuildParameter parameter = new BillTreeBuildParameter(mainEntityType);
            parameter.setIncludePKField(true);
            TreeNode nodes = EntityParseHelper.buildBillTreeNodes(new BillTreeBuildParameter[] { parameter});
            String nodesJson = SerializationUtils.toJsonString(nodes);
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("cal_condition");
            // The editor receives the field tree as JSON, the entity number, the row's existing
            // condition JSON as formula, and the row index.
            showParameter.getCustomParams().put("treenodes", nodesJson);
            showParameter.getCustomParams().put("entityNumber",entityObjectId);
            String conditionJson = (String) this.getModel().getValue("billfilter_tag",rowIndex);
            showParameter.getCustomParams().put("formula", conditionJson);
            showParameter.getCustomParams().put("rowIndex",rowIndex);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            // The action id billfilterdesc is what closedCallBack matches to take the returned
            // condition.
            showParameter.setCloseCallBack(new CloseCallBack(this, "billfilterdesc"));
            this.getView().showForm(showParameter);
        }else{
            // A row without a business object cannot build a field tree, so the user is asked to
            // pick one first.
            throw new KDBizException(ResManager.loadKDString("请先选择业务对象","TransactionDetailRptFormPlugin_7","fi-cal-report",new Object[0]));
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String key = closedCallBackEvent.getActionId();
        // A null return, such as the editor being closed without confirming, leaves the row
        // unchanged.
        String returnData = (String)closedCallBackEvent.getReturnData();
        if (returnData != null && "billfilterdesc".equals(key)){
            int rowIndex = this.getModel().getEntryCurrentRowIndex("entry");
            // A blank return clears both the JSON and its text on the current row.
            if(StringUtils.isBlank(returnData)){
                this.getModel().setValue("billfilter_tag","",rowIndex);
                this.getModel().setValue("billfilterdesc","",rowIndex);
            }else{
                // Otherwise the JSON is kept as returned in billfilter_tag, and the readable text
                // shown is the condition's exprTran.
                CRCondition condition = SerializationUtils.fromJsonString(returnData, CRCondition.class);
                this.getModel().setValue("billfilter_tag",returnData,rowIndex);
                this.getModel().setValue("billfilterdesc",condition.getExprTran(),rowIndex);
            }
        }

    }


    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        DynamicObject calorg = (DynamicObject) this.getModel().getValue("calorg");
        DynamicObject costAccount = (DynamicObject) this.getModel().getValue("costaccount");
        Date startdate = (Date) this.getModel().getValue("startdate");
        Date enddate = (Date) this.getModel().getValue("enddate");
        if (calorg == null || costAccount == null || startdate == null || enddate == null) {
            getView().showTipNotification(ResManager.loadKDString("请检查必录项","TransactionDetailRptFormPlugin_0","fi-cal-report",new Object[0]));
            return false;
        }
        // Uses the cost book's period type to find a non-adjustment period that contains the start
        // date; none means the date lies outside the calendar.
        DynamicObject periodDyc = getYearPeriodByDate(costAccount.getPkValue(),startdate);
        if(periodDyc ==null){
            getView().showTipNotification(ResManager.loadKDString("开始日期对应的期间不存在。","TransactionDetailRptFormPlugin_1","fi-cal-report",new Object[0]));
            return false;
        }
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        if (!PermissionHelper.orgPermVerify(userId, "cal_transactiondetailrpt", "47150e89000000ac", calorg.getLong("id"))) {
            getView().showTipNotification(ResManager.loadKDString("当前用户无该核算组织权限，请先进行授权或修改核算组织","TransactionDetailRptFormPlugin_2","fi-cal-report",new Object[0]));
            return false;
        }
        // Equal start and end dates pass, since before() is false for equal instants.
        if(enddate.before(startdate)){
            getView().showTipNotification(ResManager.loadKDString("结束日期必须大于等于开始日期","TransactionDetailRptFormPlugin_3","fi-cal-report",new Object[0]));
            return false;
        }
        // Both dates are turned into local date-times in the server's default zone so a calendar
        // year can be added.
        LocalDateTime startDateTime = startdate.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
        LocalDateTime endDateTime = enddate.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
        // Example: with start at day D, an end exactly one year after D passes because
        // plusYears(1) equals it and isBefore is false; an end one day later fails.
        if(startDateTime.plusYears(1).isBefore(endDateTime)){
            getView().showTipNotification(ResManager.loadKDString("结束日期与开始日期间隔超过一年，请修改后再查询","TransactionDetailRptFormPlugin_4","fi-cal-report",new Object[0]));
            return false;
        }

        // Dates are widened to the whole first and last day and written back to the model; this
        // already happens when the all-empty check below then fails.
        getModel().setValue("startdate", DateUtils.getDayStartTime(startdate));
        getModel().setValue("enddate", DateUtils.getDayEndTime(enddate));

        if(getIsAllEmpty()){
            getView().showTipNotification(ResManager.loadKDString("非必录字段不能全部为空","TransactionDetailRptFormPlugin_5","fi-cal-report",new Object[0]));
            return false;
        }
        return super.verifyQuery(queryParam);
    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
        // An empty or missing entry grid adds no entry filter item.
        DynamicObjectCollection entry = getModel().getEntryEntity("entry");
        if(entry == null || entry.isEmpty()){
            return;
        }
        int size = entry.size();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < size; i++) {
            DynamicObject entityobject =(DynamicObject) entry.get(i).get("entityobject");
            String billfilter = (String) entry.get(i).get("billfilter_tag");
            StringBuilder queryScheme = new StringBuilder();
            // A row is sent only when it has both a business object and a non-empty condition
            // JSON; other rows are skipped silently.
            if (entityobject != null && billfilter != null && !billfilter.isEmpty() && !"".equals(billfilter)) {
                String entityobjectId = String.valueOf(entityobject.getPkValue());
                queryScheme.append(entityobjectId);
                queryScheme.append("::");
                queryScheme.append(billfilter);
                // Each kept row becomes entityId::conditionJson, followed by the separator ",,".
                sb.append(queryScheme);
                sb.append(",,");
            }
        }
        String string = sb.toString();
        if (string.isEmpty()) {
            return;
        }
        // The string always ends with ",,", so lastIndexOf(',') minus 1 cuts both commas:
        // "a::x,,b::y,," becomes "a::x,,b::y".
        queryParam.getFilter().addFilterItem("entry", string.substring(0, string.lastIndexOf(',')-1));
    }

    /**
     * 根据日期找到当前期间
     */
    private DynamicObject getYearPeriodByDate(Object costAccountId,Date date) {
        // Returns null when the cost book is not found or no period matches.
        DynamicObject periodDyc = null;
        QFilter filter = new QFilter("id", "=", costAccountId);
        // Only the policy and its period type are needed; the period type picks which period
        // calendar to search.
        DynamicObject calAcctDyc = QueryServiceHelper.queryOne("cal_bd_costaccount", "calpolicy,calpolicy.periodtype", new QFilter[] { filter });
        if (calAcctDyc != null) {
            QFilter beginDate = new QFilter("begindate", "<=",date);
            QFilter endDatef = new QFilter("enddate", ">=",date);
            QFilter periodTypef = new QFilter("periodtype", "=",calAcctDyc.getLong("calpolicy.periodtype"));
            // Adjustment periods are excluded so the date maps to an ordinary period of that
            // calendar.
            QFilter notAdjPeriodf = new QFilter("isadjustperiod", "=",false);
            periodDyc = BusinessDataServiceHelper.loadSingle("bd_period","periodyear,periodnumber,begindate,enddate",new QFilter[]{beginDate,endDatef,periodTypef,notAdjPeriodf});
        }
        return periodDyc;
    }


    /**
     * 除了输入账簿、核算组织、期间，其他字段输入为空时，查询时给出提示。
     */
    private boolean getIsAllEmpty() {
        // Starts as true and flips to false at the first optional field or entry description
        // holding a value.
        boolean isAllEmpty = true;

        for (int i = 0; i < otherFields.length; i++) {
            Object fieldObject = getModel().getValue(otherFields[i]);
            // Multi-select fields hold collections and count as empty when their text form is
            // "[]".
            if (fieldObject instanceof DynamicObjectCollection) {
                DynamicObjectCollection dynamicObjectCollection = (DynamicObjectCollection) fieldObject;
                if (dynamicObjectCollection == null || "[]".equals(dynamicObjectCollection.toString())) {
                    continue;
                } else {
                    isAllEmpty = false;
                    break;
                }
            } else {
                // Other values count as empty when null, equal to "[]", or blank after trimming
                // their string form; for example, a billnoid of "  " is skipped.
                if (fieldObject == null || "[]".equals(fieldObject) || "".equals(String.valueOf(fieldObject).trim())) {
                    continue;
                } else {
                    isAllEmpty = false;
                    break;
                }
            }
        }

        // Entry rows count as filled only through billfilterdesc; a row with just a business
        // object and no description does not.
        int rows = getModel().getEntryEntity("entry").getRowCount();
        for (int i = 0; i < rows; i++) {
            String s = (String) getModel().getValue("billfilterdesc", i);
            // Because the form is created with described preset rows, this check passes unless the
            // user has cleared every description and every optional field.
            if(s != null && !"".equals(s)) {
                isAllEmpty = false;
                break;
            }
        }
        return isAllEmpty;
    }


    /**
     * Presets three entry rows, each with a business object, a readable description and a matching
     * condition JSON.
     */
    private void setQueryScheme(){
        IDataModel model = this.getModel();
        // Row 0 is written without addNew, so the grid is expected to hold one row already when
        // this runs.
        model.setValue("entityobject","cal_costrecord_subentity",0);
        model.setValue("billfilterdesc",ResManager.loadKDString("是否拆单生成 等于 否","TransactionDetailRptFormPlugin_8","fi-cal-report",new Object[0]),0);
        // The JSON holds a single condition row on field issplitcreate, and its exprTran matches
        // the description set just above.
        model.setValue("billfilter_tag","{\"expression\":\"\",\"exprTran\":\"是否拆单生成 等于 否\",\"description\":{\"zh_CN\":\"\"},\"filterCondition\":{\"filterRow\":[{\"id\":\"1=A0IEE8M1CF\",\"leftBracket\":\"\",\"compareType\":\"105\",\"fieldName\":\"issplitcreate\",\"rightBracket\":\"\",\"logic\":\"0\",\"value\":[{\"id\":\"1=A0IEEB6DS6\",\"value\":\"0\"}],\"baseDataIds\":[]}],\"forList\":false},\"filterString\":\"{\\\"filterRow\\\":[{\\\"id\\\":\\\"1=A0IEE8M1CF\\\",\\\"leftBracket\\\":\\\"\\\",\\\"compareType\\\":\\\"105\\\",\\\"fieldName\\\":\\\"issplitcreate\\\",\\\"rightBracket\\\":\\\"\\\",\\\"logic\\\":\\\"0\\\",\\\"value\\\":[{\\\"id\\\":\\\"1=A0IEEB6DS6\\\",\\\"value\\\":\\\"0\\\"}],\\\"baseDataIds\\\":[]}],\\\"forList\\\":false}\",\"initialized\":false,\"exprDesc\":\"是否拆单生成 等于 否\",\"localeExprTran\":{\"zh_CN\":\"是否拆单生成 等于 否\"}}",0);
        // A new row must exist before values can be set at index 1.
        this.getModel().getEntryEntity("entry").addNew();
        model.setValue("entityobject","cal_costadjust_subentity",1);
        model.setValue("billfilterdesc",ResManager.loadKDString("单据状态 等于 已审核","TransactionDetailRptFormPlugin_9","fi-cal-report",new Object[0]),1);
        // Same structure as row 0, with one condition row on field billstatus.
        model.setValue("billfilter_tag","{\"expression\":\"\",\"exprTran\":\"单据状态 等于 已审核\",\"description\":{\"zh_CN\":\"\"},\"filterCondition\":{\"filterRow\":[{\"id\":\"1=A0JNFHWELR\",\"leftBracket\":\"\",\"compareType\":\"105\",\"fieldName\":\"billstatus\",\"rightBracket\":\"\",\"logic\":\"0\",\"value\":[{\"id\":\"1=A0JNFHUBU+\",\"value\":\"C\"}],\"baseDataIds\":[]}],\"forList\":false},\"filterString\":\"{\\\"filterRow\\\":[{\\\"id\\\":\\\"1=A0JNFHWELR\\\",\\\"leftBracket\\\":\\\"\\\",\\\"compareType\\\":\\\"105\\\",\\\"fieldName\\\":\\\"billstatus\\\",\\\"rightBracket\\\":\\\"\\\",\\\"logic\\\":\\\"0\\\",\\\"value\\\":[{\\\"id\\\":\\\"1=A0JNFHUBU+\\\",\\\"value\\\":\\\"C\\\"}],\\\"baseDataIds\\\":[]}],\\\"forList\\\":false}\",\"initialized\":false,\"exprDesc\":\"单据状态 等于 已审核\",\"localeExprTran\":{\"zh_CN\":\"单据状态 等于 已审核\"}}",1);
        this.getModel().getEntryEntity("entry").addNew();
        model.setValue("entityobject","cal_stdcostdiffbill",2);
        model.setValue("billfilterdesc",ResManager.loadKDString("单据状态 等于 已审核","TransactionDetailRptFormPlugin_9","fi-cal-report",new Object[0]),2);
        // The standard cost difference bill gets the same billstatus condition text as row 1; only
        // the internal row ids in its JSON differ.
        model.setValue("billfilter_tag","{\"expression\":\"\",\"exprTran\":\"单据状态 等于 已审核\",\"description\":{\"zh_CN\":\"\"},\"filterCondition\":{\"filterRow\":[{\"id\":\"310+7G75W+XG\",\"leftBracket\":\"\",\"compareType\":\"105\",\"fieldName\":\"billstatus\",\"rightBracket\":\"\",\"logic\":\"0\",\"value\":[{\"id\":\"310+7G7C3TM8\",\"value\":\"C\"}],\"baseDataIds\":[]}],\"forList\":false},\"filterString\":\"{\\\"filterRow\\\":[{\\\"id\\\":\\\"310+7G75W+XG\\\",\\\"leftBracket\\\":\\\"\\\",\\\"compareType\\\":\\\"105\\\",\\\"fieldName\\\":\\\"billstatus\\\",\\\"rightBracket\\\":\\\"\\\",\\\"logic\\\":\\\"0\\\",\\\"value\\\":[{\\\"id\\\":\\\"310+7G7C3TM8\\\",\\\"value\\\":\\\"C\\\"}],\\\"baseDataIds\\\":[]}],\\\"forList\\\":false}\",\"initialized\":false,\"localeExprTran\":{\"zh_CN\":\"单据状态 等于 已审核\"},\"exprDesc\":\"单据状态 等于 已审核\"}",2);
    }

    /**
     * Opens the record behind a clicked cell read-only in a new main tab; EntityNumber names the
     * row field whose base data number gives the form to open.
     */
    private void hyperLinkNumberClick(HyperLinkClickEvent evt, String id, String EntityNumber) {
        DynamicObject row = evt.getRowData();
        String billId = row.getString(id);
        // An id of "0" means the row has no linked record, so nothing opens.
        if ("0".equals(billId)) {
            return;
        }
        BillShowParameter showParameter = new BillShowParameter();
        String bizEntityObject = row.getDynamicObject(EntityNumber).getString("number");
        showParameter.setPkId(billId);
        showParameter.setFormId(bizEntityObject);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setStatus(OperationStatus.VIEW);
        getView().showForm(showParameter);
    }

    @Override
    public void loadOtherEntryFilter(DynamicObject scheme) {
        super.loadOtherEntryFilter(scheme);
        IDataModel dataModel = getModel();
        DynamicObjectCollection entry = scheme.getDynamicObjectCollection("entry");
        if(entry == null || entry.size() == 0 ) {return;}
        // Existing rows are removed and the same number of blank rows created, so each saved row
        // index maps onto a fresh row.
        dataModel.deleteEntryData("entry");
        dataModel.batchCreateNewEntryRow("entry", entry.size());
        setF7Filter(dataModel,entry,"entityobject");
        setBasicFilter(dataModel,entry,"billfilterdesc");
        // billfilter_tag is set after billfilterdesc, so if the description change handler clears
        // the tag, the saved tag is still written last.
        setBasicFilter(dataModel,entry,"billfilter_tag");
    }

    @Override
    public void setOtherEntryFilter(FilterInfo filterInfo) {
        super.setOtherEntryFilter(filterInfo);
        IDataModel dataModel = getModel();
        // Re-applies the grid's current values to its own rows in the same order as
        // loadOtherEntryFilter, with the entry object passed by its number.
        DynamicObjectCollection entry = dataModel.getEntryEntity("entry");
        setF7Filter(dataModel,entry,"entityobject");
        setBasicFilter(dataModel,entry,"billfilterdesc");
        setBasicFilter(dataModel,entry,"billfilter_tag");
    }

    //基础资料设置过滤器
    private void setF7Filter(IDataModel dataModel,DynamicObjectCollection entryEntity,String entryField) {
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject entryObj = entryEntity.get(i);
            DynamicObject billTypeObj = entryObj.getDynamicObject(entryField);
            if (billTypeObj != null) {
                String billType = billTypeObj.getString("number");
                dataModel.setValue(entryField, billType, i);
            }
        }
    }

    /**
     * Copies each non-null field value into the model at the same row index; null values leave the
     * target row as it is.
     */
    private void setBasicFilter(IDataModel dataModel,DynamicObjectCollection entryEntity,String entryField) {
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject entryObj = entryEntity.get(i);
            Object entryFieldObj = entryObj.get(entryField);
            if (entryFieldObj != null) {
                dataModel.setValue(entryField, entryFieldObj,i);
            }
        }
    }
}
