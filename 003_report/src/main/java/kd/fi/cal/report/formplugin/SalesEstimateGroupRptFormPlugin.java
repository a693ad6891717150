/*
 * Drives the header filters and drill-down of a sales estimate summary report. Everything it reads
 * and writes is shared through the page's data model. On new data it fills the calculation org,
 * cost account, calculation system, policy, local currency and current period. It limits F7
 * pickers and clears or refills dependent fields when a filter changes. verifyQuery checks
 * required fields, org permission and period order. Clicking a material name opens the detail
 * report with the current filter narrowed to the clicked row. Nothing reaches the F7 or hyperlink
 * handlers until registerListener has attached them.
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
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterInfo;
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
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.helper.OrgHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.helper.PermissionHelper;
import kd.fi.cal.common.helper.ReportF7Helper;
import kd.fi.cal.common.helper.SCMHelper;
import kd.fi.cal.common.util.ReportUtil;

/**
 * 
 * <p>
 * 销售估值汇总表
 * 
 */
public class SalesEstimateGroupRptFormPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener{
	
	/**
	 * 
	 * <p>自动带出核算组织
	 */
	@Override
	public void afterCreateNewData(EventObject e){
		// The base handler runs first; the rest of the method then overwrites specific header
		// fields.
		super.afterCreateNewData(e);
		Long userId = Long.valueOf(RequestContext.get().getUserId());
		Long userOrgId = RequestContext.get().getOrgId();
		
		// Resolves a default calculation org from the user and their current org for this report's
		// form id. A null or 0 result means none was found, so the org and cost-account fields are
		// left untouched.
		Long calOrgId = OrgHelper.getCalOrgByUserOrg(userId, userOrgId, "cal_salesestimatesumrpt");
		if(calOrgId != null && calOrgId.longValue() != 0L) {
			getModel().setValue("mulcalorg", calOrgId);
			// Fills the cost account and its derived fields directly, using the org id just
			// resolved.
			setCostAccountByCalOrg(calOrgId);
		}

		// Owner visibility is recomputed from mulcalorg, so it runs after that field may have been
		// set.
		ReportUtil.setOwnerVisible(getModel(), this.getView(),"mulcalorg");
	}
	
	/**
	 * 
	 * <p>根据核算组织查找成本域，并将成本域的核算体系，核算政策，本位币，当期期间带出
	 * @param calOrg
	 */
	private void setCostAccountByCalOrg(Long calOrg){
		// Finds the cost account for the org. Its calpolicy id picks the policy row whose currency
		// becomes the local currency. Calculation system and policy are copied as they are.
		DynamicObject costAccount = OrgHelper.getCostAccountByCalOrg(calOrg);
		if(costAccount != null) {			
			// Reads the policy's currency by id and uses the first returned row.
			DynamicObjectCollection coll = QueryServiceHelper.query("cal_bd_calpolicy", "id,currency", new QFilter("id", "=", costAccount.getLong("calpolicy")).toArray());
			getModel().setValue("localcurrency", coll.get(0).get("currency"));
			
			getModel().setValue("calsystem", costAccount.get("calsystem"));
			getModel().setValue("calpolicy", costAccount.get("calpolicy"));
			
			// The cost account's current period fills both start and end, so the default range is
			// one period. Without a current period, both fields keep their previous values.
			DynamicObject period = PeriodHelper.getCurrentPeriod(costAccount.getLong("id"));
			if(period != null) {
				getModel().setValue("startperiod", period.getLong("id"));
				getModel().setValue("endperiod", period.getLong("id"));
			} 
			getModel().setValue("costaccount", costAccount.getLong("id"));
		}else{
			// With no cost account for the org, only costaccount is cleared. Currency, system,
			// policy and periods keep whatever they held.
			getModel().setValue("costaccount", null);
		}
	}
			
	/**
	 * 查询参数检查
	 */
	public boolean verifyQuery(ReportQueryParam queryParam) {
		// Reads the four required header values. Each missing one adds its label to a single
		// message, so the user sees every gap at once.
		IDataModel model = getModel();
		DynamicObject calOrg = (DynamicObject)model.getValue("mulcalorg");
		DynamicObject costAccount = (DynamicObject) model.getValue("costaccount");
		DynamicObject startPeriod = (DynamicObject) model.getValue("startperiod");
		DynamicObject endPeriod = (DynamicObject) model.getValue("endperiod");

		StringBuilder errMsg = new StringBuilder(ResManager.loadKDString("请检查必录项：", "SalesEstimateGroupRptFormPlugin_0", 
				"fi-cal-report", new Object[0]));
		boolean isLack = false;
		if(calOrg == null) {
			errMsg.append(ResManager.loadKDString("核算组织, ", "SalesEstimateGroupRptFormPlugin_1", 
					"fi-cal-report", new Object[0]));
			isLack = true;
		} 
		if(costAccount == null) {
			errMsg.append(ResManager.loadKDString("成本账簿, ", "SalesEstimateGroupRptFormPlugin_2", 
					"fi-cal-report", new Object[0]));
			isLack = true;
		}
		if(startPeriod == null) {
			errMsg.append(ResManager.loadKDString("开始期间, ", "SalesEstimateGroupRptFormPlugin_3", 
					"fi-cal-report", new Object[0]));
			isLack = true;
		}
		if(endPeriod == null){
			errMsg.append(ResManager.loadKDString("结束期间, ", "SalesEstimateGroupRptFormPlugin_4", 
					"fi-cal-report", new Object[0]));
			isLack = true;
		}
		if(isLack){
			// Each label ends in ", " (two characters), so the last two characters are cut. For
			// example, "请检查必录项：核算组织, " is shown without the trailing comma and space.
			this.getView().showTipNotification(errMsg.substring(0, errMsg.length() - 2));
			return false;
		}
		
		Long userId = Long.valueOf(RequestContext.get().getUserId());
		// The permission check runs only after the required fields are confirmed, so calOrg is
		// non-null here. It checks the user against this report's form id for the chosen org.
		if(!PermissionHelper.orgPermVerify(userId, "cal_salesestimatesumrpt","47150e89000000ac",calOrg.getLong("id"))){
			this.getView().showTipNotification(ResManager.loadKDString("当前用户无该核算组织权限，请先进行授权或修改核算组织","StockGatherDetailRptQueryPlugin_9", 
					"fi-cal-report", new Object[0]));
			return false;
		}
		
		// Year and period are packed into one comparable integer. For example, year 2 period 12
		// gives 212 and year 3 period 1 gives 301, so a later year always sorts higher while
		// period numbers stay below 100.
		int startPeriodNumber = startPeriod.getInt("periodyear") * 100 + startPeriod.getInt("periodnumber");
		int endPeriodNumber = endPeriod.getInt("periodyear") * 100 + endPeriod.getInt("periodnumber");
		if(startPeriodNumber > endPeriodNumber){
			this.getView().showTipNotification(ResManager.loadKDString("结束期间必须大于等于开始期间", "SalesEstimateGroupRptFormPlugin_5", 
					"fi-cal-report", new Object[0]));
			return false;
		}
		
		// The base verification is reached only when all of this form's own checks pass.
		return super.verifyQuery(queryParam);
	}
	
	/**
	 * Routes each F7 open by the field's name. Fields without a branch open their list unfiltered.
	 * Only fields registered in registerListener reach this method.
	 */
	public void beforeF7Select(BeforeF7SelectEvent e) {
		String key = e.getProperty().getName();
		if("mulcalorg".equals(key)){
			beforeF7Select4CalOrg(e);
		}else if("costaccount".equals(key)){
			beforeF7Select4CostAccount(e);
		}else if("startperiod".equals(key) || "endperiod".equals(key)){
			beforeF7Select4Period(e);
		}else if("mulstorageorg".equals(key)){
			beforeF7Select4StorageOrg(e);
		}else if("mulwarehouse".equals(key)){
			ReportUtil.beforeF7Select4Warehouse(e, getModel(), "mulcalorg");
		}else if("mullocation".equals(key)){
			beforeF7Select4Location(e);
		}else if("mulmaterial".equals(key) || "materialto".equals(key)){
			ReportF7Helper.beforeF7Select4Material(e);
		}else if("mulowner".equals(key)){
				ReportUtil.beforeF7Select4Mulcalorgowner(e, getModel());
		}else if("ownerto".equals(key)){
				ReportUtil.beforeF7Select4ownerto(e, getModel());
		}else if("multracknum".equals(key)){
			ReportUtil.beforeF7Select4MulTrackNum(e, getModel());
		}
	}
	
	/**
	 * Builds the location filter from the most specific selection available. Selected warehouses
	 * win, then storage orgs, then every storage org under the calculation org. With none of these
	 * and no calculation org, it throws.
	 */
	private void beforeF7Select4Location(BeforeF7SelectEvent e) {
		DynamicObjectCollection warehouses = (DynamicObjectCollection)getModel().getValue("mulwarehouse");
		DynamicObjectCollection storageOrgs = (DynamicObjectCollection)getModel().getValue("mulstorageorg");
		DynamicObject calOrg = (DynamicObject)getModel().getValue("mulcalorg");
		QFilter q = new QFilter("id","=", -1L);
		if(warehouses != null && warehouses.size() > 0){
			Set<Object> set=new HashSet<Object>();
			for(DynamicObject info:warehouses){
				// Each entry of a multi-select basedata collection holds the chosen object under
				// "fbasedataid". Its id is collected here.
				set.add(info.getDynamicObject("fbasedataid").getLong("id"));
			}
			q = new QFilter("id", "in", SCMHelper.getAllLocationIDs(set.toArray()));
		}else if(storageOrgs != null && storageOrgs.size() > 0){
			Set<Long> set=new HashSet<Long>();
			for(DynamicObject info:storageOrgs){
				// Per storage org, its warehouse ids are added whenever the location lookup for
				// them returns non-null. Locations are then looked up for the whole collected set.
				Long [] warehouseIds = SCMHelper.getAllWarehouseIDs(info.getDynamicObject("fbasedataid").getString("number"));
				Long [] locationIds = SCMHelper.getAllLocationIDs(warehouseIds);
				if(locationIds != null){
					for(Long id :warehouseIds){
						set.add(id);
					}
				}
			}
			q = new QFilter("id", "in", SCMHelper.getAllLocationIDs(set.toArray()));
		}else if(calOrg == null){
			// A KDBizException stops the picker from opening and shows this message to the user.
			throw new KDBizException(ResManager.loadKDString("请先选择核算组织", "SalesEstimateGroupRptFormPlugin_6", 
					"fi-cal-report", new Object[0]));
		}else{
			// Storage orgs are taken from the same org relation call used by
			// beforeF7Select4StorageOrg. Their warehouses and then those warehouses' locations
			// form the id list.
			List<Long> storageOrgIds = OrgServiceHelper.getAllToOrg("10", "05", calOrg.getLong("id"), 0L);
			Long [] warehouseIds = SCMHelper.getAllWarehouseIDs(storageOrgIds.toArray(new Long[0]));
			Long [] locationIds = SCMHelper.getAllLocationIDs(warehouseIds);
			q = new QFilter("id", "in", locationIds);
		}
		// The filter is attached to the list form the F7 is about to open.
		ListShowParameter p = (ListShowParameter)e.getFormShowParameter();
		p.getListFilterParameter().setFilter(q);
		
	}

	/**
	 * Limits storage orgs to those returned for the chosen calculation org. Without a calculation
	 * org, the picker is blocked with a message.
	 */
	private void beforeF7Select4StorageOrg(BeforeF7SelectEvent e){
		DynamicObject calOrg = (DynamicObject)getModel().getValue("mulcalorg");
		if(calOrg == null){
			throw new KDBizException(ResManager.loadKDString("请先输入核算组织", "SalesEstimateGroupRptFormPlugin_7", 
					"fi-cal-report", new Object[0]));
		}
		List<Long> list = OrgServiceHelper.getAllToOrg("10", "05", calOrg.getLong("id"), 0L);
		QFilter q = new QFilter("id", "in", list);
		ListShowParameter p = (ListShowParameter)e.getFormShowParameter();
		p.getListFilterParameter().setFilter(q);
	}
	
	/**
	 * Period choices come from a helper driven by the selected cost account. The account may be
	 * null here, since no check precedes the call.
	 */
	private void beforeF7Select4Period(BeforeF7SelectEvent e) {
		DynamicObject costAccount = (DynamicObject)getModel().getValue("costaccount");
		QFilter q = PeriodHelper.getCostAccountNextPeriodQf(costAccount);
		ListShowParameter p = (ListShowParameter)e.getFormShowParameter();
		p.getListFilterParameter().setFilter(q);
	}

	/**
	 * 
	 * <p>根据核算组织过滤成本域
	 */
	private void beforeF7Select4CostAccount(BeforeF7SelectEvent e) {
		// Only cost accounts whose calorg matches the chosen calculation org are listed. Opening
		// the picker with no calculation org throws, so the list is never shown unfiltered.
		DynamicObject calOrg = (DynamicObject)getModel().getValue("mulcalorg");
		QFilter q = new QFilter("id", "=", -1L);
		if(calOrg != null){
			q = new QFilter("calorg", "=", calOrg.getPkValue());
			ListShowParameter p = (ListShowParameter)e.getFormShowParameter();
			p.getListFilterParameter().setFilter(q);
		}else{
			throw new KDBizException(ResManager.loadKDString("请先选择核算组织", "SalesEstimateGroupRptFormPlugin_6", 
					"fi-cal-report", new Object[0]));
		}
	}
	
	/**
	 * 
	 * <p>过滤有权限的核算组织
	 */
	private void beforeF7Select4CalOrg(BeforeF7SelectEvent e) {
		// Lists only calculation orgs the user holds permission for on this report. When the
		// helper returns null, no filter is set and the list opens without restriction.
		Long userId = Long.valueOf(RequestContext.get().getUserId());	
		List<Long> list =  PermissionHelper.getUserPermOrgs(userId, "cal_salesestimatesumrpt","47150e89000000ac");
		if(list != null){
			QFilter q = new QFilter("id", "in", list);
			ListShowParameter p = (ListShowParameter)e.getFormShowParameter();
			p.getListFilterParameter().setFilter(q);
		}
	}

	public void registerListener(EventObject e) {
		super.registerListener(e);
		// The toolbar's item clicks are registered here, along with the F7 and hyperlink listeners
		// below.
		addItemClickListeners(new String[]{"toolbarap"});
		addF7Listener(this, "mulcalorg", "costaccount", "startperiod", "endperiod","mulstorageorg","mulwarehouse","mullocation",
				"mulmaterial","materialto","mulcustomer","multracknum","mulowner");
		// Hyperlink clicks on the report grid are handled only for the materialname column. Other
		// columns are ignored.
		ReportList report = (ReportList)this.getControl("reportlistap");
		report.addHyperClickListener(new HyperLinkClickListener(){
			@Override
			public void hyperLinkClick(HyperLinkClickEvent evt) {
				String key = evt.getFieldName();
				if("materialname".equals(key)){
					hyperLinkMaterialNameClick(evt);
				}
			}});
	}
	
	/**
	 * 
	 * <p>点击物料名称跳转到销售估值明细表
	 */
	private void hyperLinkMaterialNameClick(HyperLinkClickEvent evt){
		// Builds the detail report's filter from the clone of the summary's current filter.
		// Dimension letters in grouptype decide which row values are copied in.
		ReportQueryParam queryParam = new ReportQueryParam();
		FilterInfo filter = this.getView().getQueryParam().getFilter().clone();
		DynamicObject row = evt.getRowData();
		// grouptype holds letter codes; each letter present means the summary was grouped by that
		// dimension. For example, "BC" narrows the detail to the row's storage org and warehouse.
		String groupType = filter.getString("grouptype");
		
		if(hasGroup(groupType, "E")){
			// The row's owner type picks the entity type and which filter item receives the owner
			// id. The type itself is also copied into ownertypehead.
			String ownerType = row.getString("ownertype");
			DynamicObject info = new DynamicObject(MetadataServiceHelper.getDataEntityType(ownerType));
			info.set("id", row.getLong("owner_id"));
			DynamicObjectCollection coll = new DynamicObjectCollection();
			coll.add(info);
			if("bos_org".equals(ownerType)){
				filter.getFilterItem("mulowner").setValue(coll);
			}else if("bd_supplier".equals(ownerType)){
				filter.getFilterItem("mulsupplierownerfrom").setValue(coll);
			}else if("bd_customer".equals(ownerType)){
				filter.getFilterItem("mulcustomerownerfrom").setValue(coll);
			}
			filter.getFilterItem("ownertypehead").setValue(ownerType);
		}
		if(hasGroup(groupType, "B")){
			DynamicObject info = new DynamicObject(MetadataServiceHelper.getDataEntityType("bos_org"));
			info.set("id", row.getString("storageorgid"));
			DynamicObjectCollection coll = new DynamicObjectCollection();
			coll.add(info);
			filter.getFilterItem("mulstorageorg").setValue(coll);
		}
		if(hasGroup(groupType, "G")){
			String warehsgroupid = row.getString("warehsgroupid");
			// A group id of "0" is handled by adding the onlyqueryemptygroup flag instead of a
			// warehouse-group id.
			if("0".equals(warehsgroupid)){
				filter.addFilterItem("onlyqueryemptygroup", true);
			}else{
				DynamicObject info = new DynamicObject(MetadataServiceHelper.getDataEntityType("bd_warehousegroup"));
				info.set("id", warehsgroupid);
				DynamicObjectCollection coll = new DynamicObjectCollection();
				coll.add(info);
				filter.getFilterItem("mulwarehsgroup").setValue(coll);
			}
		}
		if(hasGroup(groupType,"C")){
			DynamicObject info = new DynamicObject(MetadataServiceHelper.getDataEntityType("bd_warehouse"));
			info.set("id", row.getString("warehouseid"));
			DynamicObjectCollection coll = new DynamicObjectCollection();
			coll.add(info);
			filter.getFilterItem("mulwarehouse").setValue(coll);
		}
		if(hasGroup(groupType, "D")){
			DynamicObject info = new DynamicObject(MetadataServiceHelper.getDataEntityType("bd_customer"));
			info.set("id", row.getString("customerid"));
			DynamicObjectCollection coll = new DynamicObjectCollection();
			coll.add(info);
			// For customers, new items are added, both as the multi-select list and as the single
			// customerto value.
			filter.addFilterItem("mulcustomer", coll);
			filter.addFilterItem("customerto", info);
		}
		if(hasGroup(groupType, "H")){
			String trackNumber = row.getString("tracknumber");
			// The row carries the track number's text. It is resolved to an id by number, and
			// nothing is set if the row value is null or no match exists.
			if(trackNumber != null){
				DynamicObject tracknumber = QueryServiceHelper.queryOne("bd_tracknumber", "id", new QFilter("number","=",trackNumber).toArray());
				if(tracknumber!=null){
					DynamicObject info = new DynamicObject(MetadataServiceHelper.getDataEntityType("bd_tracknumber"));
					info.set("id", tracknumber.getLong("id"));
					DynamicObjectCollection coll = new DynamicObjectCollection();
					coll.add(info);
					filter.getFilterItem("multracknum").setValue(coll);				
				}
			}
		}
		// Lot is applied only when non-blank after trimming. The untrimmed value is what gets
		// passed.
		if(hasGroup(groupType, "F")&&row.getString("lot") != null&&StringUtils.isNotEmpty((row.getString("lot").trim()))){
			filter.addFilterItem("mullot", row.getString("lot"));
		}
		
		// Material and period are applied on every click, whatever grouptype holds. Both
		// mulmaterial and materialto get the row's material, and start and end get the row's
		// period.
		DynamicObject info = new DynamicObject(MetadataServiceHelper.getDataEntityType("bd_material"));
		info.set("id", row.getDynamicObject("materialid").get("id"));
		DynamicObjectCollection coll = new DynamicObjectCollection();
		coll.add(info);
		filter.getFilterItem("mulmaterial").setValue(coll);
		filter.getFilterItem("materialto").setValue(info);
		
		long periodid = row.getLong("periodid");
		filter.getFilterItem("startperiod").setValue(periodid);
		filter.getFilterItem("endperiod").setValue(periodid);
		
		// The grouping items are removed before the filter is passed to the detail report.
		filter.getFilterItems().remove(filter.getFilterItem("grouptype"));
		filter.getFilterItems().remove(filter.getFilterItem("groupbyperiod"));
		
		queryParam.setFilter(filter);
		ReportShowParameter showParameter = new ReportShowParameter();
		showParameter.setFormId("cal_salesestimatedetairpt");
		showParameter.setQueryParam(queryParam);
		// The detail report opens in a new tab of the main page.
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);	
		this.getView().showForm(showParameter);
	}
	
	/**
	 * True when the code letter appears anywhere in groupType. For example, hasGroup("BCG", "C")
	 * is true and hasGroup("BCG", "D") is false.
	 */
	private boolean hasGroup(String groupType,String value){
		return groupType.indexOf(value) >= 0;
	}
	
	/**
	 * Adds the listener to each named control. Names that resolve to no control are skipped
	 * without error.
	 */
	private void addF7Listener(BeforeF7SelectListener form,String... f7Names){
		BasedataEdit f7 = null;
		for(String f7Name : f7Names){
			f7 = (BasedataEdit) this.getControl(f7Name);
			if(f7 != null)
				f7.addBeforeF7SelectListener(form);
		}
	}
	
	/**
	 * After the base handling, routes each changed field to its cascade. Fields without a branch
	 * cause no further change.
	 */
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String key = e.getProperty().getName();
		if("mulcalorg".equals(key)){
			calOrgChanged();	
		}else if("costaccount".equals(key)){
			costAccountChanged();
		}else if("mulmaterial".equals(key)){
			ReportUtil.mulMaterialChanged(getModel(), getView());
		}else if("mulstorageorg".equals(key)){
			mulStorageOrgChanged();
		}else if("mulwarehouse".equals(key)){
			mulWarehouseChanged();
		}else if("startperiod".equals(key)){
			startPeriodChanged();
		}else if("endperiod".equals(key)){
			endPeriodChanged();
		}else if("ownertypehead".equals(key)){
			ReportUtil.ownertypeChanged(getModel(), getView());
		}else if("mulwarehsgroup".equals(key)){
			ReportUtil.warehsgroupChanged(getModel());
		}
	}
	
	/**
	 * When the new start is later than the end, the end is moved to the start. For example, start
	 * 305 against end 301 sets end to the start period.
	 */
	private void startPeriodChanged(){
		DynamicObject startPeriod = (DynamicObject) getModel().getValue("startperiod");
		DynamicObject endPeriod = (DynamicObject) getModel().getValue("endperiod");
		if(startPeriod != null && endPeriod != null){
			int startPeriodNumber = startPeriod.getInt("periodyear") * 100 + startPeriod.getInt("periodnumber");
			int endPeriodNumber = endPeriod.getInt("periodyear") * 100 + endPeriod.getInt("periodnumber");
			if(startPeriodNumber > endPeriodNumber){
				getModel().setValue("endperiod", startPeriod.getPkValue());
			}
		}
	}
	
	/**
	 * Mirror of startPeriodChanged: an end earlier than the start pulls the start back to the end,
	 * so the range never inverts.
	 */
	private void endPeriodChanged(){
		DynamicObject startPeriod = (DynamicObject) getModel().getValue("startperiod");
		DynamicObject endPeriod = (DynamicObject) getModel().getValue("endperiod");
		if(startPeriod != null && endPeriod != null){
			int startPeriodNumber = startPeriod.getInt("periodyear") * 100 + startPeriod.getInt("periodnumber");
			int endPeriodNumber = endPeriod.getInt("periodyear") * 100 + endPeriod.getInt("periodnumber");
			if(startPeriodNumber > endPeriodNumber){
				getModel().setValue("startperiod", endPeriod.getPkValue());
			}
		}
	}
	
	/**
	 * 
	 * <p>清空仓库位置
	 */
	private void mulWarehouseChanged(){
		// Clears locations whenever the warehouse selection changes.
		getModel().setValue("mullocation", null);
	}
	
	/**
	 * 
	 * <p>清空仓库
	 */
	private void mulStorageOrgChanged(){
		// Clears warehouses whenever the storage org selection changes.
		getModel().setValue("mulwarehouse", null);
	}
	
	/**
	 * 
	 * <p>根据成本账簿带出核算体系，核算政策，当期期间，本位币
	 */
	private void costAccountChanged(){
		// A cleared cost account also clears currency, periods, system and policy. Otherwise they
		// are refilled from the new account, reading the policy id from the calpolicy object.
		DynamicObject costAccount = (DynamicObject)getModel().getValue("costaccount");
		if(costAccount==null){
			getModel().setValue("localcurrency", null);
			getModel().setValue("startperiod", null);
			getModel().setValue("endperiod", null);
			getModel().setValue("calsystem", null);
			getModel().setValue("calpolicy", null);
			return ;
		}
		
		getModel().setValue("calsystem", costAccount.get("calsystem"));
		getModel().setValue("calpolicy", costAccount.get("calpolicy"));
		
		DynamicObjectCollection coll = QueryServiceHelper.query("cal_bd_calpolicy", "id,currency", new QFilter("id", "=", costAccount.getDynamicObject("calpolicy").getPkValue()).toArray());
		getModel().setValue("localcurrency", coll.get(0).get("currency"));
		
		// As in setCostAccountByCalOrg, the current period fills both ends of the range when one
		// exists.
		DynamicObject period = PeriodHelper.getCurrentPeriod(costAccount.getLong("id"));
		if(period != null){
			getModel().setValue("startperiod", period.getLong("id"));
			getModel().setValue("endperiod", period.getLong("id"));
		} 
	}
			
	/**
	 * 
	 * <p>清空库存组织和货主，并根据核算组织带出成本账簿
	 */
	private void calOrgChanged(){
		// A new calculation org clears storage orgs and owners, then loads the org's cost account
		// or clears it. When an org is chosen, the owner type is reset to bos_org.
		IDataModel model = getModel();
		model.setValue("mulstorageorg", null);
		model.setValue("mulowner", null);
		
		DynamicObject calOrg = (DynamicObject)model.getValue("mulcalorg");
		if(calOrg == null) {
			model.setValue("costaccount",  null);
		}else{
			DynamicObject costAccount = OrgHelper.getCostAccountByCalOrg(calOrg.getLong("id"));
			if(costAccount != null)
				model.setValue("costaccount", costAccount.getLong("id"));
			else
				model.setValue("costaccount", null);
			model.setValue("ownertypehead", "bos_org");
		}
	}
	
}
