/*
 * Drives the filter panel and result grid of a report, keeping the filters consistent and opening
 * source bills from the grid. When the form is created, it derives a calculation org from the
 * user's current org. From that org it fills the cost account, storage orgs, currency and
 * current-period dates, and it refills the last three whenever the cost account changes. The cost
 * account is the shared anchor: the storage-org and cost-object pickers refuse to open until it is
 * set. Before a query, the required filters are validated and cost columns are hidden when a
 * checkbox is off. Grid hyperlinks open the underlying bill read-only, and a text field edits a
 * bill-number list through a modal dialog that writes back in closedCallBack.
 */
package kd.fi.cal.report.formplugin;

import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.helper.OrgHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.helper.PermissionHelper;
import kd.fi.cal.common.helper.ReportF7Helper;

/**
 * <p/>存货出库结转单(BOS)报表插件
 * <p>Module    : 财务云-成本核算-存货核算</p>
 */
public class InvCKCostCKCalRptFormPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener, HyperLinkClickListener {
    /**
     * Field keys of the filter panel and grid; some keys such as materialto, currency and the
     * dates are written as literals below.
     */
    private static final String STORAGEORG = "storageorg";
    private static final String COSTACCOUNT = "costaccount";
    private static final String MATERIALFROM = "materialfrom";
    private static final String CALORGID = "calorg.id";
    private static final String COSTOBJECT = "costobject";
    /**
     * Resource project name passed to every ResManager.loadKDString call for message lookup.
     */
    private static final String CAL_REPORT = "fi-cal-report";
    private static final String BILLTYPE = "billtype";
    private static final String SHOWCOSTDATA = "showcostdata";
    /**
     * Key of the text field whose click opens the bill-number dialog; it is also the action id the
     * dialog result is written back to.
     */
    private static final String STORAGEBILLNOS = "storagebillnos";
    private static final String BIZBILLNO = "bizbillno";
    private static final String CALBILLNO="calbillno";
    private static final String COSTBILLNO="costbillno";
    
    /**
     * Fills default filters on a new form. If no calculation org resolves from the user (null or
     * 0), nothing is set. If no cost account is found, storage orgs are still filled but currency
     * and dates are not.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        Long userOrgId = RequestContext.get().getOrgId();
        Long calOrgId = OrgHelper.getCalOrgByUserOrg(userId, userOrgId, "cal_invckcostckcal");//根据主业务组织获取核算组织
        if (null == calOrgId || 0 == calOrgId)
            return;
        DynamicObject costAccount = OrgHelper.getCostAccountByCalOrg(calOrgId);//根据核算组织获取成本账簿
        if (null != costAccount){
            getModel().setValue(COSTACCOUNT, costAccount.getLong("id"));
        }
        setStorageOrg(calOrgId);//设置库存组织
        if (null == costAccount)
            return;
        // The currency is read from the calculation policy the cost account references, taking the
        // first row returned.
        DynamicObjectCollection coll = QueryServiceHelper.query("cal_bd_calpolicy", "id,currency", new QFilter[]{new QFilter("id", "=", costAccount.get("calpolicy"))});
        getModel().setValue("currency", coll.get(0).get("currency"));
        // Start and end dates take the bounds of the cost account's current period; with no
        // current period they keep whatever they held.
        DynamicObject period = PeriodHelper.getCurrentPeriod(costAccount.getLong("id"));//根据成本账簿获取会计期间
        if (null != period) {
            getModel().setValue("startdate", period.getDate("begindate"));
            getModel().setValue("enddate", period.getDate("enddate"));
        }
    }

    /**
     * Attaches this plugin as the F7 listener of six pickers so beforeF7Select can filter them. It
     * also registers the click on the bill-number field and hooks grid hyperlinks to
     * hyperLinkClick.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ((BasedataEdit)this.getControl(STORAGEORG)).addBeforeF7SelectListener(this);
        ((BasedataEdit)this.getControl(COSTACCOUNT)).addBeforeF7SelectListener(this);
        ((BasedataEdit)this.getControl(COSTOBJECT)).addBeforeF7SelectListener(this);
        ((BasedataEdit)this.getControl(BILLTYPE)).addBeforeF7SelectListener(this);
        ((BasedataEdit)this.getControl(MATERIALFROM)).addBeforeF7SelectListener(this);
        ((BasedataEdit)this.getControl("materialto")).addBeforeF7SelectListener(this);
        addClickListeners(new String[]{STORAGEBILLNOS});
        //单据编号列超链
  		ReportList reportlist = (ReportList)this.getView().getControl("reportlistap");
  		reportlist.addHyperClickListener(this);
    }

    /**
     * Routes each picker to its filter by property name; both ends of the material range share one
     * helper, and any other picker is left unfiltered.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        if (STORAGEORG.equals(key)) {//库存组织
            this.beforeF7Select4StorageOrg(e);
        }else if (COSTACCOUNT.equals(key)) {//成本账簿
            this.beforeF7Select4CostAccount(e);
        }else if (COSTOBJECT.equals(key)) {//成本对象
            // The cost-object picker is filtered by the chosen cost account's calculation org, not
            // by the account itself.
            this.beforeF7SelectCostAccount(e);
        }else if (BILLTYPE.equals(key)) {//单据类型
            this.beforeF7SelectBillType(e);
        }else if(MATERIALFROM.equals(key) || "materialto".equals(key)){
            ReportF7Helper.beforeF7Select4Material(e);
        }
    }

    /**
     * Opens the bill behind a clicked cell in view mode on a new main tab. Each of the three
     * linked columns picks a form id, a bill number and a "deleted" message from the row. The
     * bill's id is then looked up, and a KDBizException with that message is thrown when no row
     * matches.
     */
    @Override
	public void hyperLinkClick(HyperLinkClickEvent evt) {
		String fieldName = evt.getFieldName();
		int rowIndex = evt.getRowIndex();
		String billNum = "";
		BillShowParameter showParameter = new BillShowParameter();
		String formId = "";
		ReportList reportList = (ReportList) evt.getSource();
		IReportListModel reportModel = reportList.getReportModel();
		DynamicObject rowData = reportModel.getRowData(rowIndex);
		Long billId = 0L;
		String msg = "";
		if (BIZBILLNO.equals(fieldName)) {// 业务单号超链接
			billNum = rowData.getString("bizbillno");
			formId = rowData.getDynamicObject("ebilltype").getString("number");
			msg=ResManager.loadKDString("业务单据已删除", "InvCKCostCKCalRptFormPlugin_1", CAL_REPORT);
		}else if (CALBILLNO.equals(fieldName)) {// 核算单号超链接
			billNum = rowData.getString("calbillno");
			QFilter qFilter=new QFilter("billnumber","=",billNum);
    		qFilter.and("calbilltype" ,"=",rowData.getString("inouttype"));
    		DynamicObject dynamicObject = 
                    QueryServiceHelper.queryOne("cal_costrecord_subentity", "id", qFilter.toArray());
    		if (dynamicObject != null) {
    			formId = "cal_costrecord_subentity";
            }else {
            	formId = "cal_initbill";
			}
			msg=ResManager.loadKDString("核算单据已删除", "InvCKCostCKCalRptFormPlugin_2", CAL_REPORT);
		}else if (COSTBILLNO.equals(fieldName)) {// 生产成本超链接
			billNum = rowData.getString("costbillno");
			formId = rowData.getDynamicObject("ebilltype").getString("number");
			if ("im_mdc_mftmanuinbill".equals(formId) || "im_mdc_mftreturnbill".equals(formId)) {
				formId = "cad_factnedoutputbill";
			} else {
				formId = "sca_matalloc";
			}
			msg=ResManager.loadKDString("业务单据已删除", "InvCKCostCKCalRptFormPlugin_1", CAL_REPORT);
		}
		// Most forms are matched on billno. The cost-record sub-entity is matched on billnumber
		// and narrowed by the row's entry id and in/out type, so the record of this exact entry
		// line is found.
		QFilter qFilter=new QFilter("billno","=",billNum);
		if ("cal_costrecord_subentity".equals(formId)){
			qFilter=new QFilter("billnumber" ,"=", billNum);
			long bizBillEntryId = rowData.getLong("eentryid");
			qFilter.and(new QFilter("entry.bizbillentryid" ,"=", bizBillEntryId));
			qFilter.and("calbilltype" ,"=", rowData.getString("inouttype"));
		}
		DynamicObject dynamicObject = 
                QueryServiceHelper.queryOne(formId, "id", qFilter.toArray());
		if (dynamicObject == null) {
			throw new KDBizException(msg);
		}
		billId = dynamicObject.getLong("id");
		showParameter.setFormId(formId);
		showParameter.setPkId(billId);
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		showParameter.setStatus(OperationStatus.VIEW);
		this.getView().showForm(showParameter);
	}
    
    /**
     * Clearing the cost account clears currency and dates, while leaving storage orgs as they are.
     * A new cost account refills storage orgs, currency and dates as afterCreateNewData does, but
     * reads the calculation org and policy from the selected object. A change to the from-material
     * updates the to-material.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        if (COSTACCOUNT.equals(key)) {
            DynamicObject costAccount = (DynamicObject)getModel().getValue(COSTACCOUNT);
            if (costAccount == null) {
                getModel().setValue("currency", null);
                getModel().setValue("startdate", null);
                getModel().setValue("enddate", null);
                return;
            }
            this.setStorageOrg((Long) costAccount.getLong(CALORGID));
            DynamicObjectCollection coll = QueryServiceHelper.query("cal_bd_calpolicy", "id,currency", new QFilter[]{new QFilter("id", "=", costAccount.getDynamicObject("calpolicy").getPkValue())});
            getModel().setValue("currency", coll.get(0).get("currency"));
            DynamicObject period = PeriodHelper.getCurrentPeriod(costAccount.getLong("id"));
            if (null != period) {
                getModel().setValue("startdate", period.getDate("begindate"));
                getModel().setValue("enddate", period.getDate("enddate"));
            }
        }else if(MATERIALFROM.equals(key)){
            this.materialChanged();
        }
    }

    /**
     * Runs before each query. With showcostdata unchecked, ten cost-related field keys are
     * collected and their columns hidden. With it checked, the set stays empty and no column is
     * touched here.
     */
    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        boolean showcostdata = (boolean)getModel().getValue(SHOWCOSTDATA);
        Set<String> hiddenColumn = new HashSet<>();
        if (!showcostdata) {
            hiddenColumn.add("invcostxcheck");
            hiddenColumn.add("costcalckamount");
            hiddenColumn.add("costcalckprice");
            hiddenColumn.add("costqty");
            hiddenColumn.add("costprice");
            hiddenColumn.add("costamount");
            hiddenColumn.add("costbillno");
            hiddenColumn.add("emanusbillno");
            hiddenColumn.add("ecostobject");
            hiddenColumn.add("ecostobjectname");
        }
        ReportList reportList = (ReportList)getControl("reportlistap");
        List<AbstractReportColumn> columns = reportList.getColumns();
        this.setNeedHiddenColumn(columns, hiddenColumn);
    }

    /**
     * Walks the column tree depth-first. Each leaf ReportColumn whose field key is in the set is
     * hidden, and each ReportColumnGroup is entered recursively. The hidden leaves are returned in
     * visit order, and any other column kind is skipped.
     */
    protected List<ReportColumn> setNeedHiddenColumn(List<AbstractReportColumn> columns, Set<String> hiddenColumn) {
        List<ReportColumn> needHiddenColumn = new LinkedList<>();
        for (AbstractReportColumn abstractReportColumn : columns) {
            if (abstractReportColumn instanceof ReportColumn) {
                ReportColumn column = (ReportColumn)abstractReportColumn;
                if (hiddenColumn.contains(column.getFieldKey())) {
                    column.setHide(true);
                    needHiddenColumn.add(column);
                }
            }else if (abstractReportColumn instanceof ReportColumnGroup) {
                ReportColumnGroup column = (ReportColumnGroup)abstractReportColumn;
                List<AbstractReportColumn> groupColumns = column.getChildren();
                needHiddenColumn.addAll(this.setNeedHiddenColumn(groupColumns, hiddenColumn));
            }
        }
        return needHiddenColumn;
    }

    /**
     * Stops the query with a tip for the first failing check, in this order: storage org, cost
     * account, bill type, start date, end date, end before start. Equal dates pass because only
     * before() rejects, and the base class check runs last.
     */
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        DynamicObjectCollection storageOrg = (DynamicObjectCollection)this.getModel().getValue(STORAGEORG);
        DynamicObject costAccount = (DynamicObject)this.getModel().getValue(COSTACCOUNT);
        DynamicObjectCollection billType = (DynamicObjectCollection)this.getModel().getValue("billtype");
        Date startdate = (Date) this.getModel().getValue("startdate");
        Date enddate = (Date) this.getModel().getValue("enddate");
        if (null == storageOrg || storageOrg.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("库存组织不能为空", "InvCKAccountRptFormPlugin_0", CAL_REPORT));
            return false;
        }else if (null == costAccount) {
            getView().showTipNotification(ResManager.loadKDString("成本账簿不能为空", "InvCKAccountRptFormPlugin_1", CAL_REPORT));
            return false;
        }else if (null == billType || billType.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("单据类型不能为空", "InvCKCostCKCalRptFormPlugin_0", CAL_REPORT));
            return false;
        }
        else if (null == startdate) {
            getView().showTipNotification(ResManager.loadKDString("开始日期不能为空", "InvCKCostCKCalRptFormPlugin_3", CAL_REPORT));
            return false;
        }else if (null == enddate) {
            getView().showTipNotification(ResManager.loadKDString("结束日期不能为空", "InvCKCostCKCalRptFormPlugin_4", CAL_REPORT));
            return false;
        }else if (enddate.before(startdate)){
        	getView().showTipNotification(ResManager.loadKDString("结束日期必须大于等于开始日期", "TransactionDetailRptFormPlugin_3", CAL_REPORT));
            return false;
        }
        return super.verifyQuery(queryParam);
    }

    /**
     * Keeps the material range consistent. With exactly one from-material, to is set to that same
     * material and stays editable. With none, to is cleared and editable. With two or more, or a
     * null value, to is cleared and disabled. Example: picking three materials disables
     * materialto.
     */
    private void materialChanged() {
        DynamicObjectCollection coll = (DynamicObjectCollection)this.getModel().getValue(MATERIALFROM);
        if (coll != null && coll.size() <= 1) {
            if (coll.size() == 1) {
                // Entries of the multi-select collection hold the chosen material under
                // fbasedataid, whose primary key is written to the single-value to field.
                this.getModel().setValue("materialto", coll.get(0).getDynamicObject("fbasedataid").getPkValue());
            }else {
                this.getModel().setValue("materialto", null);
            }
            this.getView().setEnable(Boolean.valueOf(true), new String[]{"materialto"});
        }else {
            this.getModel().setValue("materialto", null);
            this.getView().setEnable(Boolean.valueOf(false), new String[]{"materialto"});
        }
    }

    /**
     * Limits cost objects to those whose org equals the cost account's calculation org. Without a
     * cost account it throws a message asking the user to choose one first.
     */
    private void beforeF7SelectCostAccount(BeforeF7SelectEvent e) {
        DynamicObject costAccount = (DynamicObject)getModel().getValue(COSTACCOUNT);
        if (null != costAccount) {
            QFilter filter = new QFilter("org", "=", costAccount.getLong(CALORGID));
            ((ListShowParameter)e.getFormShowParameter()).getListFilterParameter().setFilter(filter);
        }else {
            throw new KDBizException(ResManager.loadKDString("请先选择成本账簿", "InvCKAccountRptFormPlugin_2", CAL_REPORT));
        }
    }

    /**
     * Passes false to setShowApproved on the bill-type picker; no list filter is added.
     */
    private void beforeF7SelectBillType(BeforeF7SelectEvent e) {
        ((ListShowParameter)e.getFormShowParameter()).setShowApproved(false);
    }

    /**
     * Limits storage orgs to those linked to the cost account's calculation org. A null or empty
     * lookup leaves the picker unfiltered, and a missing cost account throws the same choose-first
     * message.
     */
    private void beforeF7Select4StorageOrg(BeforeF7SelectEvent e) {

        DynamicObject costAccount = (DynamicObject) this.getModel().getValue(COSTACCOUNT);
        if (costAccount != null) {
            List<Long> storageOrgUnitByCalOrg = OrgHelper.getStorageOrgUnitByCalOrg(costAccount.getLong(CALORGID));
            if (storageOrgUnitByCalOrg != null && !storageOrgUnitByCalOrg.isEmpty()) {
                QFilter filter = new QFilter("id", "in", storageOrgUnitByCalOrg.toArray());
                ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(filter);
            }
        }else {
            throw new KDBizException(ResManager.loadKDString("请先选择成本账簿", "InvCKAccountRptFormPlugin_2", CAL_REPORT));

        }
    }

    /**
     * Limits cost accounts to those whose calorg is among the orgs the user holds the given
     * permission on for this report. A null list leaves the picker unfiltered, while an empty list
     * still builds an in filter with no values.
     */
    private void beforeF7Select4CostAccount(BeforeF7SelectEvent e) {
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        List<Long> pemOrgs = PermissionHelper.getUserPermOrgs(userId, "cal_invckcostckcal", "47150e89000000ac");//获取有核算范围权限的核算组织
        if (pemOrgs == null)
            return;
        QFilter filter = new QFilter("calorg", "in", pemOrgs.toArray());
        ((ListShowParameter)e.getFormShowParameter()).getListFilterParameter().setFilter(filter);
    }

    /**
     * Replaces the storage-org selection with every storage org of the calculation org. A null or
     * 0 id, or a null or empty lookup, leaves the field unchanged.
     */
    private void setStorageOrg(Long calOrgId) {
        if (null == calOrgId || 0 == calOrgId)
            return;
        List<Long> storageOrgUnitByCalOrg = OrgHelper.getStorageOrgUnitByCalOrg(calOrgId);//根据核算组织获取库存组织
        if (null != storageOrgUnitByCalOrg && !storageOrgUnitByCalOrg.isEmpty()) {
            getModel().setValue(STORAGEORG, storageOrgUnitByCalOrg.toArray());
        }
    }
    
    /**
     * Only a click on the bill-number text field opens the dialog; any other click reaches just
     * the base handler.
     */
    @Override
	public void click(EventObject evt) {
    	super.click(evt);
    	Object source=evt.getSource();
		if (source instanceof TextEdit) {
			TextEdit textEdit=(TextEdit) source;
			String key = textEdit.getKey();
			if (STORAGEBILLNOS.equals(key)) {//调出存货核算单据编号
	    		this.showStoragebillnos(key);
	    	}
		}
	}

    /**
     * 调出存货核算单据编号
     * @param actionId
     */
	private void showStoragebillnos(String actionId) {
		IFormView view = this.getView();
		// The field's current text is passed as the custom param params so the dialog starts from
		// the existing list.
		Object value = this.getModel().getValue(actionId);
		FormShowParameter parameter = new FormShowParameter();
		// The target key and the close callback both carry the field key as action id, which
		// closedCallBack uses to know which field to write.
		parameter.getOpenStyle().setTargetKey(actionId);
		parameter.setParentFormId(view.getFormShowParameter().getParentFormId());
		parameter.setStatus(OperationStatus.EDIT);
		parameter.setCustomParam("params",value);
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setFormId("cal_billnos");
		//设置回调的插件
		parameter.setCloseCallBack(new CloseCallBack(this,actionId));
		this.getView().showForm(parameter);
	}
	
	/**
	 * Writes the dialog result back only when it is a Map whose operateType is btnok; any other
	 * close leaves the field as it was.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		Object returnDataObj = closedCallBackEvent.getReturnData();
		if (returnDataObj instanceof Map) {
			Map<String,Object> returnData = (Map<String, Object>) returnDataObj;
			String value = String.valueOf(returnData.get("content"));
			String operateType = String.valueOf(returnData.get("operateType"));
			if ("btnok".equals(operateType)) {
				// Newlines in the returned content become commas, so one number per line is stored
				// as a comma list. Example: "A001\nA002" is stored as "A001,A002".
				value = value.replaceAll("\n", ",");
				this.getModel().setValue(actionId, value);
			}
		}
	}
}
