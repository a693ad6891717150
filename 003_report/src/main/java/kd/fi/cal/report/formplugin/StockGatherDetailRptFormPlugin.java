/*
 * Drives the filter panel and result list of a stock gather detail report. Before a base-data
 * picker opens, it narrows the choices using fields already filled in, along two chains:
 * accounting org → cost account → ranges, owners and periods, and storage org → warehouse →
 * location. Changing a parent field clears or recomputes the fields that depend on it. A new form
 * is prefilled with the user's accounting org, its cost account, currency and current period, and
 * a query is refused unless org, cost account and period are set and the user holds permission on
 * that org. Clicking a material cell copies the current filter, pins it to that row's grouping
 * values and the chosen period, and opens the cal_stockgatherrpt report in a new tab.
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
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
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
import kd.fi.cal.common.helper.AccountingSysHelper;
import kd.fi.cal.common.helper.OrgHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.helper.PermissionHelper;
import kd.fi.cal.common.helper.ReportF7Helper;
import kd.fi.cal.common.helper.SCMHelper;
import kd.fi.cal.common.util.ReportUtil;

/**
 * Implements BeforeF7SelectListener so that this same instance can be registered on every picker
 * in registerListener and route each one through beforeF7Select.
 */
public class StockGatherDetailRptFormPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener {
	
	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		// The picker's property name picks the narrowing rule; a picker whose name is not listed
		// here opens with its default list.
		String key = e.getProperty().getName();
		if("calorg".equals(key)){
			beforeF7Select4Calorg(e);
		}else if("costaccount".equals(key)){
			beforeF7Select4CostAccount(e);
		}else if("mulowner".equals(key)){
			beforeF7Select4Owner(e);
		}else if("mulcalrange".equals(key)){
			beforeF7Select4MulCalrange(e);
		}else if("mulstorageorg".equals(key)){
			beforeF7Select4Storageorg(e);
		}else if("mulwarehouse".equals(key)){
			ReportUtil.beforeF7Select4Warehouse(e, this.getModel());
		}else if("mullocation".equals(key)){
			beforeF7Select4Location(e);
		}else if("period".equals(key)){
			beforeF7Select4Period(e);
		}else if("mulmaterial".equals(key) || "materialto".equals(key)){
			ReportF7Helper.beforeF7Select4Material(e);
		} 
	}
	/**
	 * 货主监听事件
	 * @param e
	 */
	private void beforeF7Select4Owner(BeforeF7SelectEvent e) {
		DynamicObject costAccount = (DynamicObject) this.getModel().getValue("costaccount");
		// The id = -1 filter is the fallback kept when no cost account is chosen, instead of
		// leaving the owner list unfiltered.
		QFilter q = new QFilter("id","=", -1L);
		if(costAccount != null){
			// Allowed owners are the ids AccountingSysHelper returns for the selected cost
			// account's id.
			q = new QFilter("id","in",AccountingSysHelper.getOwners(costAccount.getLong("id")));
		}
		((ListShowParameter)e.getFormShowParameter()).getListFilterParameter().setFilter(q);
		// Only this picker gets its caption replaced; the others keep the caption from their
		// metadata.
		e.getFormShowParameter().setCaption(ResManager.loadKDString("货主","StockGatherRptQueryPlugin_38", "fi-cal-report", new Object[0]));
	}
	/**
	 * 库位监听事件
	 * @param e
	 */
	private void beforeF7Select4Location(BeforeF7SelectEvent e) {
		DynamicObjectCollection warehouses = (DynamicObjectCollection) this.getModel().getValue("mulwarehouse");
		QFilter q = new QFilter("id","=", -1L);
		// A null or empty warehouse selection leaves the id = -1 fallback in place.
		if(warehouses != null && warehouses.size() > 0){
			Set<Object> set = new HashSet<Object>();
			for (DynamicObject info : warehouses) {
				// Each row of the multi-select collection holds the chosen warehouse under
				// fbasedataid; collecting ids into a set drops duplicates before the location
				// lookup.
				set.add(info.getDynamicObject("fbasedataid").getLong("id"));
			}
			q = new QFilter("id","in",SCMHelper.getAllLocationIDs(set.toArray()));
		}
		((ListShowParameter)e.getFormShowParameter()).getListFilterParameter().setFilter(q);
	}
	/**
	 * 库存组织监听事件
	 * @param e
	 */
	private void beforeF7Select4Storageorg(BeforeF7SelectEvent e) {
		DynamicObject calOrg = (DynamicObject) this.getModel().getValue("calorg");
		QFilter q = new QFilter("id","=", -1L);
		if(calOrg != null){
			// Storage orgs are limited to those OrgHelper links to the selected accounting org.
			List<Long> list=OrgHelper.getStorageOrgUnitByCalOrg(calOrg.getLong("id"));
			q = new QFilter("id","in",list);
		}
		((ListShowParameter)e.getFormShowParameter()).getListFilterParameter().setFilter(q);
	}
	private void beforeF7Select4MulCalrange(BeforeF7SelectEvent e) {
		DynamicObject costAccount = (DynamicObject) this.getModel().getValue("costaccount");
		QFilter q = new QFilter("id","=", -1L);
		if(costAccount != null){
			// Ranges are matched on their costaccount field against the cost account's primary
			// key, not on their own id.
			q = new QFilter("costaccount","=", costAccount.getPkValue());
		}
		((ListShowParameter)e.getFormShowParameter()).getListFilterParameter().setFilter(q);
	}
	private void beforeF7Select4CostAccount(BeforeF7SelectEvent e) {
		DynamicObject calOrg = (DynamicObject) this.getModel().getValue("calorg");
		QFilter q = new QFilter("id","=", -1L);
		if(calOrg != null){
			// Only cost accounts whose calorg field equals the chosen org are listed.
			q = new QFilter("calorg","=", calOrg.getPkValue());
		}
		((ListShowParameter)e.getFormShowParameter()).getListFilterParameter().setFilter(q);
	}
	private void beforeF7Select4Calorg(BeforeF7SelectEvent e) {
		Long userId = Long.valueOf(RequestContext.get().getUserId());
		// Orgs this user may use for the cal_gatherdetailrpt form under the given permission item.
		List<Long> list = PermissionHelper.getUserPermOrgs(userId, "cal_gatherdetailrpt", "47150e89000000ac");
		// When the helper returns null, no filter is set and the org picker stays unrestricted.
		if(list != null){
			QFilter q = new QFilter("id","in", list);
			((ListShowParameter)e.getFormShowParameter()).getListFilterParameter().setFilter(q);
		}
	}
	
	private void beforeF7Select4Period(BeforeF7SelectEvent e) {
		DynamicObject costAccount = (DynamicObject) this.getModel().getValue("costaccount");
		// The cost account is passed as read, possibly null; the helper builds the period filter
		// from it.
		QFilter q = PeriodHelper.getCostAccountNextPeriodQf(costAccount);
		// A null filter stops the picker from opening by throwing a business exception with the
		// message shown to the user.
		if(q==null){
			String errorMsg = ResManager.loadKDString("该成本账簿未启用核算期间","StockGatherRptFormPlugin_5", "fi-cal-report", new Object[0]);
			throw new KDBizException(errorMsg);
		}
		((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(q);
	}
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Registers this plugin on each listed picker; addF7Listener skips names whose control is
		// not found.
		addF7Listener(this, "calorg", "costaccount", "mulcalrange", "mulstorageorg", "mulwarehouse", "mullocation",  "period", "mulmaterial", "mulowner","materialto");
		ReportList report = (ReportList)this.getControl("reportlistap");
		// Only clicks in the material column are handled; other hyperlink columns do nothing here.
		report.addHyperClickListener(new HyperLinkClickListener() {
			@Override
			public void hyperLinkClick(HyperLinkClickEvent evt) {
				String key = evt.getFieldName();
				if ("material".equals(key)) {
					hyperLinkMaterialNameClick(evt);
				}
			}
		});
	}
	
	
	private void hyperLinkMaterialNameClick(HyperLinkClickEvent evt) {
		ReportQueryParam queryParam = new ReportQueryParam();
		// The filter is cloned so pinning values for the drill-down leaves the current report's
		// own filter unchanged.
		FilterInfo filter = (FilterInfo)this.getView().getQueryParam().getFilter().clone();
		DynamicObject row = evt.getRowData();
		// mulgrouptype is a string of letters, each turning on one grouping; for example "CE" pins
		// owner and warehouse. A null value becomes "A", which matches none of the letters tested
		// below, so only material and period get pinned.
		String groupType = filter.getString("mulgrouptype");
		if (groupType == null)
			groupType = "A";
		if (hasGroup(groupType, "B")) {
			
		}
		if (hasGroup(groupType, "C")) {
			// The row's owner type decides which filter item receives the owner id; for all three
			// types the id is wrapped in a bos_org-typed object. An unlisted type still sets
			// ownertypehead.
			String ownerType = row.getString("ownertype");
			DynamicObject info = new DynamicObject(MetadataServiceHelper.getDataEntityType("bos_org"));
			info.set("id", row.getString("owner"));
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
			info.set("id", row.getString("storageorgunit"));
			DynamicObjectCollection coll = new DynamicObjectCollection();
			coll.add(info);
			filter.getFilterItem("mulstorageorg").setValue(coll);
		}
        // A warehouse group of "0" adds the onlyqueryemptygroup flag instead of pinning a group,
        // per the existing note.
        if (hasGroup(groupType, "J")) {
		    String warehsgroupid = row.getString("warehsgroup");
            if("0".equals(warehsgroupid)) {
                // 增加通用filterItem，如果主仓库组为0，按空数据查询
                filter.addFilterItem("onlyqueryemptygroup", true);
            } else {
            		DynamicObject info = new DynamicObject(MetadataServiceHelper.getDataEntityType("bd_warehousegroup"));
    				info.set("id", row.getString("warehsgroup"));
    				DynamicObjectCollection coll = new DynamicObjectCollection();
    				coll.add(info);
    				filter.getFilterItem("mulwarehsgroup").setValue(coll);
            }
		}
		if (hasGroup(groupType, "E")) {
			DynamicObject info = new DynamicObject(MetadataServiceHelper.getDataEntityType("bd_warehouse"));
			info.set("id", row.getString("warehouse"));
			DynamicObjectCollection coll = new DynamicObjectCollection();
			coll.add(info);
			filter.getFilterItem("mulwarehouse").setValue(coll);
		}
		if (hasGroup(groupType, "F")) {
			// Location is pinned only when the row value is non-null and not blank after trimming;
			// otherwise the copied filter's locations stay as they were.
			if ((row.getString("location") != null) && (StringUtils.isNotEmpty(row.getString("location").trim()))) {
				DynamicObject info = new DynamicObject(MetadataServiceHelper.getDataEntityType("bd_location"));
				info.set("id", row.getString("location"));
				DynamicObjectCollection coll = new DynamicObjectCollection();
				coll.add(info);
				filter.getFilterItem("mullocation").setValue(coll);
			}
		}
		if (hasGroup(groupType, "G")) {
			// The lot is copied as plain text into lotnumber, under the same non-blank check.
			if ((row.getString("lot") != null) && (StringUtils.isNotEmpty(row.getString("lot").trim()))) {
				filter.getFilterItem("lotnumber").setValue(row.getString("lot"));
			}
		}
		if (hasGroup(groupType, "I")) {
			if ((row.getString("project") != null) && (StringUtils.isNotEmpty(row.getString("project").trim()))) {
				DynamicObject info = new DynamicObject(MetadataServiceHelper.getDataEntityType("bd_project"));
				info.set("id", row.getString("project"));
				DynamicObjectCollection coll = new DynamicObjectCollection();
				coll.add(info);
				filter.getFilterItem("mulproject").setValue(coll);
			}
		}
		// Material is pinned in every case, both as the only entry of mulmaterial and as
		// materialto, so the material range covers just this row's material.
		DynamicObject info = new DynamicObject(MetadataServiceHelper.getDataEntityType("bd_material"));
		info.set("id", row.getDynamicObject("material").get("id"));
		DynamicObjectCollection coll = new DynamicObjectCollection();
		coll.add(info);
		filter.getFilterItem("mulmaterial").setValue(coll);
		filter.getFilterItem("materialto").setValue(info);
		// The period comes from this form's model, not from the cloned filter, and is used as both
		// start and end, so the target report covers a single period.
		DynamicObject period = (DynamicObject)this.getModel().getValue("period");
		FilterItemInfo startPeriodFilter = new FilterItemInfo();
		startPeriodFilter.setCompareType("=");
		startPeriodFilter.setPropName("startperiod");
		startPeriodFilter.setValue(period);
		filter.getFilterItems().add(startPeriodFilter);
		FilterItemInfo endPeriodFilter = new FilterItemInfo();
		endPeriodFilter.setCompareType("=");
		endPeriodFilter.setPropName("endperiod");
		endPeriodFilter.setValue(period);
		filter.getFilterItems().add(endPeriodFilter);
		// onlyshowdiff and period are removed from the copy; the target receives the period
		// through startperiod and endperiod instead.
		filter.getFilterItems().remove(filter.getFilterItem("onlyshowdiff"));
		filter.getFilterItems().remove(filter.getFilterItem("period"));
		queryParam.setFilter(filter);
		ReportShowParameter showParameter = new ReportShowParameter();
		showParameter.setFormId("cal_stockgatherrpt");
		showParameter.setQueryParam(queryParam);
		// The drill-down opens as a new main tab, leaving this report in place.
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		this.getView().showForm(showParameter);
	}
	
	private boolean hasGroup(String groupType, String value) {
		// A plain substring test, so each group letter is found anywhere in the group-type string.
		return groupType.indexOf(value) >= 0;
	}
	
	public void addF7Listener(BeforeF7SelectListener form, String... f7Name) {
		// Looks up each named control as a BasedataEdit and adds the listener only when the lookup
		// returns non-null.
		int len = f7Name.length;
		BasedataEdit f7 = null;
		for (int i = 0; i < len; i++) {
			f7 = (BasedataEdit)this.getControl(f7Name[i]);
			if (f7 != null)
				f7.addBeforeF7SelectListener(form);
		}
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// Each edited field resets or recomputes the fields that depend on it; other fields
		// trigger nothing.
		String key = e.getProperty().getName();
		if("costaccount".equals(key)){
			costAccountChanged();
		}else if("mulmaterial".equals(key)){
			ReportUtil.mulMaterialChanged(this.getModel(), this.getView());
		}else if("calorg".equals(key)){
			ReportUtil.calOrgChanged(this.getModel());
		}else if("mulstorageorg".equals(key)){
			storageOrgChanged();
		}else if("mulwarehouse".equals(key)){
			warehouseChanged();
		}else if("mulwarehsgroup".equals(key)){
			ReportUtil.warehsgroupChanged(this.getModel());
		}else if("ownertypehead".equals(key)){
			ReportUtil.ownertypeChanged(this.getModel(),this.getView());
		}
	}
	
	private void warehouseChanged() {
		// Locations are narrowed by the selected warehouses, so any warehouse change clears them.
		this.getModel().setValue("mullocation", null);
	}
	private void storageOrgChanged() {
		// Warehouses depend on the storage orgs, so a storage org change clears them.
		this.getModel().setValue("mulwarehouse", null);
	}
	private void costAccountChanged() {
		DynamicObject costAccount = (DynamicObject) this.getModel().getValue("costaccount");
		// Without a cost account, both currency and period are cleared and nothing is queried.
		if(costAccount == null){
			this.getModel().setValue("localcurrency", null);
			this.getModel().setValue("period", null);
			return;
		}
		// The local currency is read from the calc policy linked to the cost account and taken
		// from the first row returned.
		DynamicObjectCollection coll = QueryServiceHelper.query("cal_bd_calpolicy", "id,currency", new QFilter[]{new QFilter("id", "=", costAccount.getDynamicObject("calpolicy").getPkValue())});
		this.getModel().setValue("localcurrency", coll.get(0).get("currency"));
		DynamicObject period = PeriodHelper.getCurrentPeriod(costAccount.getLong("id"));
		// Sets the current period's primary key, or null when the helper finds no current period.
		this.getModel().setValue("period", period == null ? period : period.getPkValue());
	}
	@Override
	public boolean verifyQuery(ReportQueryParam queryParam) {
		DynamicObject calorg = (DynamicObject) this.getModel().getValue("calorg");
		DynamicObject costAccount = (DynamicObject) this.getModel().getValue("costaccount");
		DynamicObject period = (DynamicObject) this.getModel().getValue("period");
		// All three header fields are required; if any is missing, a tip is shown and the query
		// does not run.
		if(calorg == null || costAccount == null || period == null){
			this.getView().showTipNotification(ResManager.loadKDString("请检查必录项","StockGatherRptFormPlugin_0", "fi-cal-report", new Object[0]));
			return false;
		}
		Long userId = Long.valueOf(RequestContext.get().getUserId());
		// The org must also pass the same permission item used to narrow the org picker, so a
		// value filled in by other means is still checked here.
		if(!PermissionHelper.orgPermVerify(userId, "cal_gatherdetailrpt", "47150e89000000ac", calorg.getLong("id"))){
			this.getView().showTipNotification(ResManager.loadKDString("当前用户无该核算组织权限，请先进行授权或修改核算组织","StockGatherDetailRptQueryPlugin_9", "fi-cal-report", new Object[0]));
			return false;
		}
		// The base class's own checks run only after both local checks pass.
		return super.verifyQuery(queryParam);
	}
	
	
	/**
	 * Finds the cost account's calc policy period type, then loads the bd_period row with that
	 * type, year and period number; a null selectField falls back to a default field list.
	 */
	public DynamicObject getPeriodByYearMonth(long costAccountID, String selectField, int year, int month) {
	    QFilter filter = new QFilter("id", "=", Long.valueOf(costAccountID));
	    String fields = "calpolicy,calpolicy.periodtype";
	    DynamicObject value = QueryServiceHelper.queryOne("cal_bd_costaccount", fields, new QFilter[] { filter });
	    if (selectField == null)
	      selectField = "id,name,number,beginDate,enddate";
	    QFilter f = new QFilter("periodyear", "=", Integer.valueOf(year));
	    QFilter g = new QFilter("periodnumber", "=", Integer.valueOf(month));
	    QFilter t = new QFilter("periodtype", "=", value.getLong("calpolicy.periodtype"));
	    return BusinessDataServiceHelper.loadSingle("bd_period", selectField, new QFilter[] { f, g, t });
	}
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		Long userId = Long.valueOf(RequestContext.get().getUserId());
		Long userOrgId = RequestContext.get().getOrgId();
		// The accounting org is derived from the user and the current request org.
		Long calOrgId = OrgHelper.getCalOrgByUserOrg(userId, userOrgId, "cal_gatherdetailrpt");
		// A null or zero result leaves the form empty apart from the owner-visibility step.
		if(calOrgId != null && calOrgId != 0 ){
			this.getModel().setValue("calorg", calOrgId);
			DynamicObject costAccount = OrgHelper.getCostAccountByCalOrg(calOrgId);
			if(costAccount != null){
				this.getModel().setValue("costaccount", Long.valueOf(costAccount.getLong("id")));
				// costAccountChanged is called explicitly here so the currency and current period
				// are filled in for the prefilled cost account.
				costAccountChanged();
			}
		}
		// Owner-field visibility is set from the accounting org on every new form, whether or not
		// an org was prefilled.
		ReportUtil.setOwnerVisible(this.getModel(), this.getView(), "calorg");

	}

}
