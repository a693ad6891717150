/*
 * Drives the filter form of a stock estimate summary report and opens the detail report from a
 * clicked row. When new data is created it picks a default accounting org, its cost account and
 * that account's current periods, trims the filter grid columns, and builds the summary-field
 * combo. Property changes cascade down the filter chain: org to cost account to periods, storage
 * org to warehouse to location, and detail fields to summary fields. Each F7 picker is restricted
 * by what the model already holds. verifyQuery validates the filter and stores an
 * EstimateSumRptParam in the query's custom params before the query runs.
 */
package kd.fi.cal.report.newreport.estimatesumrpt.formplugin;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.ShowType;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.helper.AccountingSysHelper;
import kd.fi.cal.common.helper.OrgHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.helper.PermissionHelper;
import kd.fi.cal.common.helper.SCMHelper;
import kd.fi.cal.common.util.ReportUtil;
import kd.fi.cal.report.newreport.estimatesumrpt.common.EstimateSumRptHelper;
import kd.fi.cal.report.newreport.estimatesumrpt.common.EstimateSumRptParam;
import kd.fi.cal.report.newreport.stocksumlrpt.BplatReportUtil;

/**
 * The form registers itself as the F7 listener through addF7Listener, so beforeF7Select receives
 * the picker events for every registered field that exists on the form.
 */
public class StockEstimateSumRptForm extends AbstractReportFormPlugin implements BeforeF7SelectListener{

	@Override
	public void afterCreateNewData(EventObject e) {
		// Defaults are filled only after the base class has created the data entity, so the
		// setValue calls below have a model to write into.
		super.afterCreateNewData(e);

		//默认选中当前用户的所属组织

		Long userId = RequestContext.get().getCurrUserId();
		Long userOrgId = RequestContext.get().getOrgId();
		// The accounting org is resolved from the current user and the user's org, for this
		// report's form id; the result can be null or 0.
		Long calOrgId =OrgHelper.getCalOrgByUserOrg(userId,userOrgId,"cal_stockestimate_sumrpt");

		// Both null and 0 mean no accounting org was resolved, and then the org, cost account and
		// period defaults are all left empty.
		if(calOrgId!=null && calOrgId!=0) {


			//默认选中核算组织
			Long[] ids= {calOrgId};
			// Multi-select base data fields are set from an array of ids, even when there is only
			// one id.
			this.getModel().setValue("mulcalorg",ids);

			//根据核算组织,默认选中成本账簿
			DynamicObject costAccount = OrgHelper.getCostAccountByCalOrg(calOrgId);
			if(costAccount!=null) {
				this.getModel().setValue("mulcostaccount",new Long[] {costAccount.getLong("id")});
				// costAccountChanged is called directly here so that the start and end periods are
				// filled from the default cost account's current period.
				costAccountChanged();
			}
		}
		ReportUtil.setOwnerVisible(this.getModel(), getView(), "mulcalorg");
		// Filter grid trimming and summary combo building run even when no default org was found.
		resetFilterGrid();
		rebuildSumKeyCols();/**重新构建汇总字段*/
	}

	@Override
	public boolean verifyQuery(ReportQueryParam queryParam) {

		// Checks run in order: required fields, matching period types, then period order. The
		// first failure shows a tip and returns false, so the query does not run.
		IDataModel model = this.getModel();

		DynamicObject dataEntity = this.getModel().getDataEntity(true);

		DynamicObjectCollection calOrgList =dataEntity.getDynamicObjectCollection("mulcalorg");
		DynamicObjectCollection costaccountList = dataEntity.getDynamicObjectCollection("mulcostaccount");
		DynamicObject startPeriod = (DynamicObject) this.getModel().getValue("startperiod");
		DynamicObject endPeriod = (DynamicObject) this.getModel().getValue("endperiod");

		// Each check here is required before a query: at least one accounting org, at least one
		// cost account, and both periods.
		if(calOrgList==null || calOrgList.size()==0
				|| costaccountList==null || costaccountList.size()==0
				|| startPeriod==null || endPeriod==null) {
			String errorMsg = ResManager.loadKDString("请检查必录项",
					"StockGatherRptFormPlugin_0", "fi-cal-report", new Object[]{});
			this.getView().showTipNotification(errorMsg);
			return false;
		}
		String colsStr = (String)this.getModel().getValue("showkeycols");
		// When no detail columns are chosen, the query is refused without any tip being shown.
		if(StringUtils.isEmpty(colsStr)) {
			return false;
		}

		Set<Long> costaccountIdSet = new HashSet<Long> ();
		for(DynamicObject costaccount : costaccountList) {
			// Rows of a multi-select base data collection hold the selected record under
			// "fbasedataid", so the id is read through it.
			costaccountIdSet.add(costaccount.getDynamicObject("fbasedataid").getLong("id"));
		}
		Set<Object> calpolicyPeriodtype = new HashSet<Object>();
		// One query returns the period type of each selected cost account's calculation policy.
		// The set keeps only distinct values, so two accounts whose policies have different period
		// types give a size of 2 and the query is rejected.
		DynamicObjectCollection costAccountInfoS = QueryServiceHelper.query("cal_bd_costaccount", "calpolicy.periodtype", new QFilter[] {new QFilter("id","in",costaccountIdSet)});
		for(DynamicObject calpolicy : costAccountInfoS) {
			calpolicyPeriodtype.add(calpolicy.get("calpolicy.periodtype"));
		}
		if(calpolicyPeriodtype.size()>1) {
			String errorMsg = ResManager.loadKDString("所选账簿的期间类型不一致，不允许同时选择",
					"StockGatherRptFormPlugin_1", "fi-cal-report", new Object[]{});
			this.getView().showTipNotification(errorMsg);
			return false;
		}
		// Periods are compared as year*100+number. For example, year 2023 period 12 gives 202312
		// and year 2024 period 1 gives 202401, so the order holds across years as long as period
		// numbers stay below 100.
		int startPeriodNumber = startPeriod.getInt("periodyear") * 100 + startPeriod.getInt("periodnumber");
		int endPeriodNumber = endPeriod.getInt("periodyear") * 100 + endPeriod.getInt("periodnumber");
		if (startPeriodNumber > endPeriodNumber) {
			String errorMsg = ResManager.loadKDString("结束期间必须大于等于开始期间",
					"SalesEstimateGroupRptFormPlugin_5", "fi-cal-report", new Object[]{});
			this.getView().showTipNotification(errorMsg);
			return false;
		}
		if(dataEntity.getBoolean("onlyshowsumrow")) {
			String sumkey = dataEntity.getString("sumkeycols");
			// Summary fields use a comma-wrapped list. When only summary rows are shown and the
			// list is null, empty or ",,", it falls back to ",material,".
			if(sumkey==null || "".equals(sumkey) || ",,".equals(sumkey)) {
				this.getModel().setValue("sumkeycols", ",material,");
			}
		}
		// The parameter is built from the model after the possible sumkeycols default above, so
		// that default is carried into the query.
		EstimateSumRptParam rptParam = EstimateSumRptHelper.buildRptParam(model);
		// The warehouse group set comes from the current query filter and is attached to the
		// parameter alongside the values read from the model.
		rptParam.setWarehsGroupSet(ReportUtil.getWarehsGroupSet(getQueryParam().getFilter()));
		// The parameter is stored under the class's full name, and the query side must read it
		// with that same key.
		this.getQueryParam().getCustomParam().put(EstimateSumRptParam.class.getName(),rptParam);
		return super.verifyQuery(queryParam);
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		// Dispatches on the name of the field whose picker is opening. Registered fields with no
		// branch here, such as "mulcustomer", open without any extra filter.
		String key = e.getProperty().getName();
		if("mulcalorg".equals(key)) {
			beforeF7Select4CalOrg(e);
		}else if("mulcostaccount".equals(key)) {
			beforeF7Select4CostAccount(e);
		}else if("startperiod".equals(key) ||
				"endperiod".equals(key)) {
			beforeF7Select4Period(e);
		}else if("mulstorageorg".equals(key)) {
			beforeF7Select4StorageOrg(e);
		}else if("mulwarehouse".equals(key)) {
			ReportUtil.beforeF7Select4Warehouse(e, this.getModel(), "mulcalorg");
		}else if("mullocation".equals(key)) {
			beforeF7Select4Location(e);
		}else if("mulmaterial".equals(key)||"materialto".equals(key)) {
			ReportUtil.beforeF7Select4Mulmaterial(getModel(),e);
		}else if("mulowner".equals(key)) {
			beforeF7Select4Mulcalorgowner(e);
		}else if("materialgroupstandard".equals(key)) {
			beforeMaterialgroupstandard(e);
		}else if("mulmaterialgroup".equals(key)) {
			beforeF7SelectMaterialGroup(e);
		}else if("mulsupplier".equals(key)) { /**过滤供应商*/
			ReportUtil.beforeF7SelectMulSupplier(e,getModel());
		}

	}

	private void beforeF7Select4Mulcalorgowner(BeforeF7SelectEvent e) {
		// Owners are offered only within the cost accounts' accounting systems, so a cost account
		// must be chosen first. Otherwise a business exception stops the picker from opening.
		DynamicObjectCollection costaccountList = this.getModel().getDataEntity(true).getDynamicObjectCollection("mulcostaccount");
		if(costaccountList==null || costaccountList.size()==0) {
			throw new KDBizException(ResManager.loadKDString("请先填写成本账簿。", "ReportUtil_0",
					"fi-cal-common", new Object[]{}));
		}
		Set<Long> ownerIdSet = new HashSet<Long> ();
		for(DynamicObject costaccount : costaccountList) {
			// The owner ids of all selected cost accounts are merged into one set, which drops
			// duplicates. A null or empty array from a cost account adds nothing.
			Long[] ownerIsArray = AccountingSysHelper.getOwners(costaccount.getDynamicObject("fbasedataid").getLong("id"));
			if(ownerIsArray!=null && ownerIsArray.length>0) {
				for(Long id : ownerIsArray) {
					ownerIdSet.add(id);
				}
			}
		}
		// If none of the selected cost accounts defines any owner, an exception is thrown instead
		// of opening an unfiltered list.
		if(ownerIdSet.size()==0) {
			throw new KDBizException(ResManager.loadKDString("成本账簿的核算体系中未设置记账范围。", "ReportUtil_1",
					"fi-cal-common", new Object[]{}));
		}
		QFilter q = new QFilter("id","in",ownerIdSet);
		((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(q);
	}

	private void beforeF7Select4Location(BeforeF7SelectEvent e) {
		// 按所选仓库过滤库位
		DynamicObjectCollection warehouses = (DynamicObjectCollection)this.getModel().getValue("mulwarehouse");
		// The filter starts as id = -1 and is replaced only when warehouses are selected, so the
		// location list is never left without a filter.
		QFilter q = new QFilter("id","=",-1L);
		if (warehouses != null && warehouses.size() > 0) {
			Set<Long> set = new HashSet<Long>(16);
			for (DynamicObject info : warehouses) {
				set.add(info.getDynamicObject("fbasedataid").getLong("id"));
			}
			// Location ids are collected for all selected warehouses in one call and used as an
			// "in" filter.
			q = new QFilter("id", "in", SCMHelper.getAllLocationIDs(set.toArray()));
		}
		((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(q);
	}
	private void beforeF7Select4StorageOrg(BeforeF7SelectEvent e) {
		DynamicObjectCollection calOrgList = this.getModel().getDataEntity(true).getDynamicObjectCollection("mulcalorg");
		// Same pattern as the location picker: id = -1 unless accounting orgs are selected. In
		// that case the storage orgs of every selected org are merged.
		QFilter q = new QFilter("id","=",-1L);
		if(calOrgList!=null && calOrgList.size()>0) {
			Set<Long> storageOrgSet = new HashSet<Long>();
			for(DynamicObject calOrg : calOrgList) {
				Long calOrgId = calOrg.getDynamicObject("fbasedataid").getLong("id");
				List<Long> list = OrgHelper.getStorageOrgUnitByCalOrg(calOrgId);
				storageOrgSet.addAll(list);
			}
			q = new QFilter("id","in",storageOrgSet);
		}
		((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(q);
	}

	private void beforeF7Select4Period(BeforeF7SelectEvent e) {
		// Periods depend on the cost account, so opening this picker without one throws a business
		// exception.
		DynamicObjectCollection costaccountList = this.getModel().getDataEntity(true).getDynamicObjectCollection("mulcostaccount");
		if(costaccountList==null || costaccountList.size()==0) {
			String errorMsg = ResManager.loadKDString("请先选择成本账簿", "StockGatherReportBplatForm_3", "fi-cal-report", new Object[]{});
			throw new KDBizException(errorMsg);
		}
		QFilter q1 = ReportUtil.getCostAccountNextPeriodOf(costaccountList);
		// A null filter from ReportUtil means the cost account has no enabled accounting period.
		// This is reported as an error instead of opening an unfiltered list.
		if(q1 == null){
			String errorMsg = ResManager.loadKDString("该成本账簿未启用核算期间", "StockGatherRptFormPlugin_5", "fi-cal-report", new Object[]{});
			throw new KDBizException(errorMsg);
		}
		((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(q1);
	}
	private void beforeF7Select4CostAccount(BeforeF7SelectEvent e) {
		DynamicObjectCollection calOrgList = this.getModel().getDataEntity(true).getDynamicObjectCollection("mulcalorg");
		// Cost accounts are limited to those whose "calorg" is one of the selected accounting
		// orgs. With no org selected, the id = -1 filter stays in place.
		QFilter q = new QFilter("id","=",-1L);
		if(calOrgList!=null && calOrgList.size()>0) {
			Set<Long> calOrgIds = new HashSet<Long>();
			for(DynamicObject calOrg : calOrgList) {
				calOrgIds.add(calOrg.getDynamicObject("fbasedataid").getLong("id"));
			}
			q = new QFilter("calorg", "in", calOrgIds);
		}
		((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(q);
	}
	private void beforeF7Select4CalOrg(BeforeF7SelectEvent e) {
		Long userId = RequestContext.get().getCurrUserId();
		// Orgs the user holds the given permission on for this form. A null list leaves the picker
		// without a filter, while an empty list gives an "in" filter with no ids.
		List<Long> list = PermissionHelper.getUserPermOrgs(userId, "cal_stockestimate_sumrpt","47150e89000000ac");
		if(list!=null) {
			QFilter q = new QFilter("id","in",list);
			((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(q);
		}
	}


	private void beforeMaterialgroupstandard(BeforeF7SelectEvent e) {
		// 物料分组标准
		DynamicObjectCollection calOrgList = (DynamicObjectCollection)this.getModel().getValue("mulcalorg");
		// With no accounting org selected, the picker opens without a filter.
		if (calOrgList == null || calOrgList.isEmpty()) {
			return;
		}
		Set<Long> materialIdSet = new HashSet<Long>(16);
		Set<Long> ids;
		for(DynamicObject calOrg:calOrgList) {
			// The bd service returns a set of group standard ids for each org's pk, with true as
			// the third argument. The union across all selected orgs becomes the "in" filter.
			ids = (Set<Long>) DispatchServiceHelper.invokeBizService("bd", "bd", "IMasterDataStandardService",
					"getGroupStandard", new Object[] {"bd_material", calOrg.getDynamicObject("fbasedataid").getPkValue(), true});
			materialIdSet.addAll(ids);
		}
		((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(new QFilter("id", "in", materialIdSet));
	}

	private void beforeF7SelectMaterialGroup(BeforeF7SelectEvent e) {
		// Only material groups with status "C" are listed, combined through "and" with the filter
		// the bd service returns for the orgs.
		QFilter qFilter = new QFilter("status", "=", "C");
		DynamicObject materialgroupstandard = (DynamicObject)this.getModel().getValue("materialgroupstandard");
		// This fixed standard id is used only when no material group standard is selected on the
		// form.
		long matgroupstandardId = 730148448254487552L;
		if(materialgroupstandard != null) {
			matgroupstandardId = materialgroupstandard.getLong("id");
		}
		DynamicObjectCollection calOrgList = (DynamicObjectCollection)this.getModel().getValue("mulcalorg");
		List<Long> orgIds = new ArrayList<Long>(1);
		// calOrgList is iterated without a null check, unlike the other pickers, so it must hold a
		// collection here.
		for(DynamicObject calOrg:calOrgList) {
			orgIds.add(calOrg.getDynamicObject("fbasedataid").getLong("id"));
		}
		QFilter serviceResponse = (QFilter) DispatchServiceHelper.invokeBizService("bd", "bd", "IMasterDataStandardService",
				"getGroupByOrgs", new Object[] {"bd_material", orgIds, matgroupstandardId, false});

		((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().getQFilters().add(qFilter.and(serviceResponse));

	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addItemClickListeners("toolbarap");

		// Each listed field gets this form as its before-F7 listener. Names with no matching
		// control on the form are skipped by addF7Listener.
		this.addF7Listener(this, "mulsupplier","mulcalorg","mulcostaccount","startperiod","endperiod",
				"mulstorageorg",
				"mulwarehouse","mullocation",
				"mulmaterial","materialto","mulcustomer",
				"mulowner","materialgroupstandard","mulmaterialgroup");

		ReportList report = (ReportList) getControl("reportlistap");

		// Only a click on the "material" column opens the detail report; other hyperlink columns
		// are ignored here.
		report.addHyperClickListener(new HyperLinkClickListener() {

			@Override
			public void hyperLinkClick(HyperLinkClickEvent evt) {
				String key = evt.getFieldName();
				if("material".equals(key)){
					hyperLinkMaterialNameClick(evt);
				}
			}

		});
	}
	/** 点击存货联查存货暂估明细报表，带入当前行的分组条件*/
	private void hyperLinkMaterialNameClick(HyperLinkClickEvent evt) {
		// Builds a new query for the detail report from the summary's current filter. Each
		// grouping column listed in showkeycols narrows that filter to the clicked row's value,
		// and the row's material, period, cost account and org are always applied.
		ReportQueryParam queryParam = new ReportQueryParam();
		// Edits are made on the result of clone() of the view's current query filter.
		FilterInfo filter = this.getView().getQueryParam().getFilter().clone();
		DynamicObject row = evt.getRowData();

		String colsStr = filter.getString("showkeycols");
		// Splitting ",a,b," gives empty strings, so only non-empty names go into the set used for
		// the group checks.
		String[] showKeyCols = colsStr.split(",");
		Set<String> showKeyColsSet = new HashSet<String>(16);
		for (String showKeyCol : showKeyCols) {
			if (!StringUtils.isEmpty(showKeyCol)) {
				showKeyColsSet.add(showKeyCol);
			}
		}
		if (BplatReportUtil.hasGroupByName(showKeyColsSet, "owner")) {
			// The owner filter item depends on the header owner type: org, supplier or customer.
			// The owner type itself is also copied so the detail report reads the owner the same
			// way.
			String ownerType = this.getModel().getDataEntity().getString("ownertypehead");
			DynamicObject info = row.getDynamicObject("owner");
			if ("bos_org".equals(ownerType)) {
				filter.getFilterItem("mulowner").setValue(info);
			} else if ("bd_supplier".equals(ownerType)) {
				filter.getFilterItem("mulsupplierownerfrom").setValue(info);
			} else if ("bd_customer".equals(ownerType)) {
				filter.getFilterItem("mulcustomerownerfrom").setValue(info);
			}
			filter.getFilterItem("ownertypehead").setValue(ownerType);
		}
		if (BplatReportUtil.hasGroupByName(showKeyColsSet, "storageorgunit")) {
			filter.getFilterItem("mulstorageorg").setValue(row.getDynamicObject("storageorgunit"));
		}
		if (BplatReportUtil.hasGroupByName(showKeyColsSet, "warehousegroup")) {
			DynamicObject warehsgroup = row.getDynamicObject("warehousegroup");
			// A row with no warehouse group is passed as the "onlyqueryemptygroup" flag instead of
			// a null group value.
			if (warehsgroup == null) {
				filter.addFilterItem("onlyqueryemptygroup", true);
			} else {
				filter.getFilterItem("mulwarehsgroup").setValue(warehsgroup);
			}

		}
		if (BplatReportUtil.hasGroupByName(showKeyColsSet, "warehouse")) {
			filter.getFilterItem("mulwarehouse").setValue(row.getDynamicObject("warehouse"));
		}
		if (BplatReportUtil.hasGroupByName(showKeyColsSet, "location")) {
			// Location is applied only when the row's location text is non-blank; otherwise the
			// detail report keeps the location filter it already had.
			if (row.getString("location") != null && StringUtils.isNotEmpty(row.getString("location").trim())) {
				filter.getFilterItem("mullocation").setValue(row.getDynamicObject("location"));
			}
		}
		// 供应商
		if (BplatReportUtil.hasGroupByName(showKeyColsSet, "supplier")) {
			filter.getFilterItem("mulsupplier").setValue(row.getDynamicObject("supplier"));
		}
		if (BplatReportUtil.hasGroupByName(showKeyColsSet, "lot")) {
			// Lot is added as a new filter item with the row's lot text, and only when that text
			// is non-blank.
			if (row.getString("lot") != null && StringUtils.isNotEmpty(row.getString("lot").trim())) {
				filter.addFilterItem("lot", row.getString("lot"));
			}
		}
		// A bd_material object holding only the row's material id is used for both ends of the
		// material range, so the detail report is limited to that one material.
		DynamicObject info = new DynamicObject(MetadataServiceHelper.getDataEntityType("bd_material"));
		info.set("id",row.getDynamicObject("material").get("id"));
		DynamicObjectCollection coll = new DynamicObjectCollection();
		coll.add(info);
		filter.getFilterItem("mulmaterial").setValue(coll);
		filter.getFilterItem("materialto").setValue(info);

		// Start and end period are both set to the row's period id, so the detail report covers
		// exactly one period.
		long periodid = row.getDynamicObject("period").getLong("id");
		filter.getFilterItem("startperiod").setValue(periodid);
		filter.getFilterItem("endperiod").setValue(periodid);


		// The cost account is replaced by a one-element collection that holds only the row's cost
		// account id.
		DynamicObject costaccount = new DynamicObject(MetadataServiceHelper.getDataEntityType("cal_bd_costaccount"));
		costaccount.set("id",row.getDynamicObject("costaccount").get("id"));
		DynamicObjectCollection costaccountcoll = new DynamicObjectCollection();
		costaccountcoll.add(costaccount);
		filter.getFilterItem("mulcostaccount").setValue(costaccountcoll);

		// The accounting org filter is likewise narrowed to the row's org id.
		DynamicObject calOrg = new DynamicObject(MetadataServiceHelper.getDataEntityType("bos_org"));//核算组织
		calOrg.set("id",row.getDynamicObject("calorg").get("id"));
		DynamicObjectCollection calOrgcoll = new DynamicObjectCollection();
		calOrgcoll.add(calOrg);
		filter.getFilterItem("mulcalorg").setValue(calOrgcoll);


		if (BplatReportUtil.hasGroupByName(showKeyColsSet, "materialcategory")) {
			//物料分类
			filter.getFilterItem("mulmatcategory").setValue(row.getDynamicObject("materialcategory"));
		}
		queryParam.setFilter(filter);
		FilterGrid filtgird = (FilterGrid)this.getControl("commonfs");
		// Extra conditions for the detail report go into the common filter grid's condition. Only
		// fields listed in needSendToDetail that are also grouping columns are sent.
		FilterCondition fcondition = filtgird.getFilterGridState().getFilterCondition();
		MainEntityType type= MetadataServiceHelper.getDataEntityType(filtgird.getEntityNumber());
		String[] needSendToDetail = new String[] {"tracknumber"};
		// groupKeys keeps the raw split result, including empty strings. This is harmless because
		// it is only tested with contains.
		List<String> groupKeys = new ArrayList<>(Arrays.asList(showKeyCols));
		DynamicObject obj;

		SimpleFilterRow filterrow;
		for(String needSend:needSendToDetail) {
			if(!groupKeys.contains(needSend)) {
				continue;
			}
			obj = row.getDynamicObject(needSend);
			filterrow = new SimpleFilterRow();
			filterrow.setLogic("0");
			IDataEntityProperty pro = type.findProperty(needSend);
			// 跳过辅助属性
			if(pro instanceof FlexProp){
				continue;
			}
			boolean isBaseData = false;
			if(pro instanceof BasedataProp) {
				isBaseData = true;
			}
			// Base data fields are compared on their ".number" sub-field, and the row value is
			// read with that same path. For example, "tracknumber" becomes "tracknumber.number".
			needSend  = isBaseData?needSend+".number":needSend;
			// A null row value becomes an is-null condition. Otherwise an equality condition is
			// built whose single value is the row's value, with java.sql.Date values formatted by
			// the property's date format.
			if(obj==null) {
				filterrow.setFieldName(needSend);
				filterrow.setCompareType(this.getIsNull(pro));
			}else {
				filterrow.setFieldName(needSend);
				filterrow.setCompareType(this.getEqual(pro));
				List<FilterValue> vals = new ArrayList<FilterValue>(1);
				FilterValue fVal=new FilterValue();
				Object val = row.get(needSend);
				if(pro instanceof DateTimeProp && val instanceof Date) {
					val = ((DateTimeProp)pro).getDateFormat().format((Date)val);
				}
				fVal.setValue(val);
				vals.add(fVal);
				filterrow.setValue(vals);
			}
			fcondition.getFilterRow().add(filterrow);
		}
		ReportShowParameter showParameter = new ReportShowParameter();
		showParameter.setFormId("cal_stockestimate_dtl_rpt");
		showParameter.setQueryParam(queryParam);
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		// The filter condition is sent to the new form as a JSON string under the "commonfs"
		// custom parameter, next to the query parameter.
		showParameter.setCustomParam("commonfs", SerializationUtils.toJsonString(fcondition));
		this.getView().showForm(showParameter);
	}

	private boolean hasGroup(String groupType, String value) {
		// Plain substring test, so "warehouse" is found inside ",warehousegroup," as well.
		return (groupType.indexOf(value) >= 0);
	}

	private void addF7Listener(BeforeF7SelectListener form, String... f7Names) {
		BasedataEdit f7 = null;
		for(String name : f7Names) {
			// getControl may return null when the form has no such control, and those names are
			// skipped.
			f7 = this.getControl(name);
			if(f7!=null) {
				f7.addBeforeF7SelectListener(form);
			}
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {

		super.propertyChanged(e);
		// Dispatches by the name of the changed field. Most branches clear or reset the fields
		// that depend on the changed one.
		String key = e.getProperty().getName();
		if("mulcalorg".equals(key)) {
			calOrgChanged();
		}else if("mulcostaccount".equals(key)) {
			costAccountChanged();
		}else if("mulmaterial".equals(key)) {
			ReportUtil.mulMaterialChanged(this.getModel(), this.getView());
		}else if("mulstorageorg".equals(key)) {
			mulStorageOrgChanged();
		}else if("mulwarehouse".equals(key)) {
			mulWarehouseChanged();
		}else if("startperiod".equals(key)) {
			startPeriodChanged();
		}else if("endperiod".equals(key)) {
			endPeriodChanged();
		}else if("ownertypehead".equals(key)) {
			ReportUtil.ownertypeChanged(this.getModel(), this.getView());
		}else if("mulwarehsgroup".equals(key)) {
			ReportUtil.warehsgroupChanged(getModel());
		}else if("showkeycols".equals(key)) {
			// The detail fields are completed first, and rebuildSumKeyCols then reads the
			// completed value to build the summary options.
			changedShowKeyCols(e);
			rebuildSumKeyCols();/**详细字段变动重新构建汇总字段*/
		}else if("sumkeycols".equals(key)) {
			changeSumKeyCols();
		}else if("materialgroupstandard".equals(key)) {
			ReportUtil.materialGroupStdChanged(getModel());
		}else if("mulmaterialgroup".equals(key)) {
			ReportUtil.materialGroupChanged(getModel());
		}
	}

	/**过滤下拉框里的字段*/
	private void resetFilterGrid() {
		// Removes from the filter grid every column whose first path segment is listed in
		// filterGrid, plus "configuredcode.desc". These fields appear to be covered by the form's
		// own header fields.
		FilterGrid filterGrid  = (FilterGrid)this.getView().getControl("commonfs");
		List<Map<String,Object>> filterColumns = filterGrid.getFilterColumns();
		List<Map<String,Object>> cols = new ArrayList<Map<String,Object>>(filterColumns.size());
		String fieldName = null;
		for(Map<String,Object> info:filterColumns) {
			fieldName = (String) info.get("fieldName");
			if("configuredcode.desc".equals(fieldName)) {
				continue;
			}
			if(filterGrid(fieldName)) {
				cols.add(info);
			}
		}
		filterGrid.setFilterColumns(cols);
	}

	private boolean filterGrid(String fieldName) {
		// Returns true to keep a column. Only the part before the first dot is checked, so
		// "warehouse.name" is removed because "warehouse" is in the set. The set is rebuilt on
		// every call.
		String[] split = fieldName.split("\\.");
		Set<String> removedPros = new HashSet<String>(16);
		removedPros.add("costaccount");
		removedPros.add("calorg");
		removedPros.add("ownertype");
		removedPros.add("owner");
		removedPros.add("customer");
		removedPros.add("supplier");
		removedPros.add("material");
		removedPros.add("materialnum");
		removedPros.add("storageorgunit");
		removedPros.add("warehouse");
		removedPros.add("warehousegroup");
		removedPros.add("location");
		removedPros.add("periodtype");
		removedPros.add("period");
		removedPros.add("blockflag");
		removedPros.add("writeoffstatus");
		removedPros.add("writeoffperiod");
		removedPros.add("baseunit");
		removedPros.add("currency");
		removedPros.add("precision");
		removedPros.add("amtprecision");
		removedPros.add("materialgroup");
		removedPros.add("materialcategory");//物料分类
		return !removedPros.contains(split[0]);
	}

	/**补全详细字段中必选的关联字段*/
	private void changedShowKeyCols(PropertyChangedArgs e) {
		// Appends every column that a chosen column needs, relying on the comma-terminated list
		// format. For example, "location," gains calorg, material, costaccount, warehouse,
		// warehousegroup and storageorgunit, giving
		// "location,calorg,material,costaccount,warehouse,warehousegroup,storageorgunit,".
		String colsStr = "";
		Object keyCols = this.getModel().getValue("showkeycols");
		Set<String> colsStrSet = new HashSet<String>(16);
		if(keyCols!=null) {
			colsStr = (String) keyCols;
			String[] colsStrs = colsStr.split(",");
			for(String col:colsStrs) {
				if(!StringUtils.isEmpty(col)) {
					colsStrSet.add(col);
				}
			}
		}

		StringBuilder sb = new StringBuilder(colsStr);
		// calorg, material and costaccount are always ensured, whatever the user chose.
		if(!colsStrSet.contains("calorg")) {
			sb.append("calorg");
			sb.append(",");
		}
		if(!colsStrSet.contains("material")) {
			sb.append("material");
			sb.append(",");
		}
		if(!colsStrSet.contains("costaccount")) {
			sb.append("costaccount");
			sb.append(",");
		}
		//选中仓库组,则库存组织必选
		if(colsStrSet.contains("warehousegroup") && !colsStrSet.contains("storageorgunit")) {
			sb.append("storageorgunit");
			sb.append(",");
		}
		//选中仓库,则继续选中库存组织及仓库组
		if(colsStrSet.contains("warehouse")) {
			if(!colsStrSet.contains("warehousegroup")) {
				sb.append("warehousegroup");
				sb.append(",");
			}
			// Checks the string built so far rather than the original set, so storageorgunit is
			// not appended twice when the warehouse group rule above has already added it.
			if(!sb.toString().contains("storageorgunit")){
				sb.append("storageorgunit");
				sb.append(",");
			}
		}
		//选中库位,则继续选中库存组织,仓库组,仓库
		if(colsStrSet.contains("location")) {
			String nowSelectFields = sb.toString();
			// The trailing comma in "warehouse," keeps a lone "warehousegroup," from counting as a
			// warehouse. All three checks use the snapshot taken before this block's own appends.
			if(!nowSelectFields.contains("warehouse,")) {
				sb.append("warehouse");
				sb.append(",");
			}
			if(!nowSelectFields.contains("warehousegroup")) {
				sb.append("warehousegroup");
				sb.append(",");
			}
			if(!nowSelectFields.contains("storageorgunit")){
				sb.append("storageorgunit");
				sb.append(",");
			}
		}
		// Writes back the completed string, even when nothing was appended.
		this.getModel().setValue("showkeycols", sb.toString());
		return;
	}

	private void startPeriodChanged() {
		// Keeps start ≤ end using the same year*100+number key as verifyQuery. A start later than
		// the end moves the end up to the start period.
		DynamicObject startPeriod = (DynamicObject) this.getModel().getValue("startperiod");
		DynamicObject endPeriod = (DynamicObject) this.getModel().getValue("endperiod");
		if(startPeriod!=null && endPeriod!=null) {
			int startPeriodNumber = startPeriod.getInt("periodyear") * 100 + startPeriod.getInt("periodnumber");
			int endPeriodNumber = endPeriod.getInt("periodyear") * 100 + endPeriod.getInt("periodnumber");
			if(startPeriodNumber>endPeriodNumber) {
				this.getModel().setValue("endperiod", startPeriod.getPkValue());
			}
		}
	}
	private void endPeriodChanged() {
		// The mirror rule: an end earlier than the start moves the start down to the end period.
		DynamicObject startPeriod = (DynamicObject) this.getModel().getValue("startperiod");
		DynamicObject endPeriod = (DynamicObject) this.getModel().getValue("endperiod");
		if(startPeriod!=null && endPeriod!=null) {
			int startPeriodNumber = startPeriod.getInt("periodyear") * 100 + startPeriod.getInt("periodnumber");
			int endPeriodNumber = endPeriod.getInt("periodyear") * 100 + endPeriod.getInt("periodnumber");
			if(startPeriodNumber>endPeriodNumber) {
				this.getModel().setValue("startperiod", endPeriod.getPkValue());
			}
		}
	}

	/**仓库变动后，清空库位*/
	private void mulWarehouseChanged() {
		// Locations depend on the chosen warehouses, so any change to the warehouses clears them.
		this.getModel().setValue("mullocation", null);
	}

	private void mulStorageOrgChanged() {
		// Warehouses depend on the storage org, so changing it clears them, and a cleared
		// warehouse in turn clears the location.
		this.getModel().setValue("mulwarehouse", null);
	}

	private void costAccountChanged() {
		// With no cost account, both periods are cleared so that no stale period of another
		// account remains.
		DynamicObjectCollection costaccounts = this.getModel().getDataEntity(true).getDynamicObjectCollection("mulcostaccount");
		if(costaccounts==null || costaccounts.size()==0) {
			this.getModel().setValue("startperiod", null);
			this.getModel().setValue("endperiod", null);
			return;
		}
		Set<Long> costaccountIdSet = new HashSet<Long>();
		for(DynamicObject costaccount : costaccounts) {
			costaccountIdSet.add(costaccount.getDynamicObject("fbasedataid").getLong("id"));
		}
		// Looks up each selected cost account's current period. Accounts without one are skipped,
		// and when none remain both periods are cleared.
		Map<Long, DynamicObject> periods = PeriodHelper.getCurrentPeriods(costaccountIdSet);
		Set<Long> periodIds = new HashSet<Long>();
		for (Long costAccountId : costaccountIdSet) {
			DynamicObject period = periods.get(costAccountId);
			if (null != period) {
				periodIds.add(period.getLong("id"));
			}
		}
		if(periodIds.isEmpty()) {
			this.getModel().setValue("startperiod", null);
			this.getModel().setValue("endperiod", null);
			return;
		}
		// Start is set to the smallest period id and end to the largest, compared as ids. For
		// example, current periods with ids 7 and 9 give start 7 and end 9.
		Long maxid = Collections.max(periodIds);
		Long minid = Collections.min(periodIds);
		this.getModel().setValue("startperiod", periodIds.size()==0?null:minid);
		this.getModel().setValue("endperiod", periodIds.size()==0?null:maxid);
	}
	/**------------------------事件处理--------------------*/
	private void calOrgChanged() {
		// Storage org and owner depend on the accounting org and are cleared first. Then the cost
		// accounts are reloaded for all selected orgs, or cleared when none is found.
		IDataModel model = this.getModel();
		model.setValue("mulstorageorg", null);
		model.setValue("mulowner", null);
		DynamicObjectCollection calOrgList = this.getModel().getDataEntity(true).getDynamicObjectCollection("mulcalorg");
		// With no org selected the method returns before the owner type reset, so "ownertypehead"
		// keeps its value.
		if(calOrgList==null || calOrgList.size()==0) {
			model.setValue("mulcostaccount", null);
			return;
		}
		Set<Long> calOrgIds = new HashSet<Long>();
		for(DynamicObject calOrg : calOrgList) {
			calOrgIds.add(calOrg.getDynamicObject("fbasedataid").getLong("id"));
		}
		Set<Long> costAccountIds = OrgHelper.getCostAccountIdsByCalOrg(calOrgIds);
		if(costAccountIds!=null && costAccountIds.size()>0) {
			this.getModel().setValue("mulcostaccount", costAccountIds.toArray());
		}else {
			this.getModel().setValue("mulcostaccount", null);
		}
		//货主类型默认为组织
		model.setValue("ownertypehead", "bos_org");
	}


	/**根据详细字段，重建汇总字段*/
	private void rebuildSumKeyCols() {
		// Builds the summary combo from the detail columns. costaccount, calorg and ownertype are
		// never offered, nor is any name that is not a property of "cal_stockestimate_sum_col".
		// Material gets its own label.
		String colsStr = (String)this.getModel().getValue("showkeycols");
		List<ComboItem> items = new ArrayList<>(16);
		if(!StringUtils.isEmpty(colsStr)) {
			Set<String> colsSet = new HashSet<>(Arrays.asList(colsStr.split(",")));
			colsSet.remove("");
			colsSet.remove("costaccount");
			colsSet.remove("calorg");
			colsSet.remove("ownertype");
			MainEntityType type = EntityMetadataCache.getDataEntityType("cal_stockestimate_sum_col");
			DataEntityPropertyCollection properties = type.getProperties();
			ComboItem item = null;
			for(String col:colsSet) {
				if (col.isEmpty() ||!properties.containsKey(col)) {
					continue;
				}
				if("material".equals(col)) {
					item = new ComboItem(new LocaleString(ResManager.loadKDString("存货", "StockGatherReportBplatForm_1",
							"fi-cal-report", new Object[]{})), col);
				}else {
					item = new ComboItem(properties.get(col).getDisplayName(), col);
				}
				items.add(item);
			}
			// Material is dropped before the checks below. If "materialgroup" is then the only
			// column left, for example from ",calorg,material,costaccount,materialgroup,", the
			// summary field is disabled. Whenever materialgroup is present, "level" is shown.
			colsSet.remove("material");
			if(colsSet.contains("materialgroup")) {
				this.getView().setVisible(Boolean.TRUE, new String[]{"level"});
				if(colsSet.size() == 1) {
					this.getView().setEnable(Boolean.FALSE, new String[]{"sumkeycols"});
				}else{
					this.getView().setEnable(Boolean.TRUE, new String[]{"sumkeycols"});
				}
			}else {
				this.getView().setEnable(Boolean.TRUE, new String[]{"sumkeycols"});
				this.getView().setVisible(Boolean.FALSE, new String[]{"level"});
			}
		}
		// When no item is built, the combo keeps its previous items instead of being emptied.
		if(items.size()>0) {
			ComboEdit sumkeycols = this.getControl("sumkeycols");
			sumkeycols.setComboItems(items);
		}
	}

	private void changeSumKeyCols() {
		// Applies the same dependency rules as changedShowKeyCols, but tests the raw string with
		// contains and does not force calorg, material or costaccount. For example, "warehouse,"
		// becomes "warehouse,warehousegroup,storageorgunit,".
		String colsStr = "";
		Object keyCols = this.getModel().getValue("sumkeycols");
		if(keyCols!=null) {
			colsStr = (String) keyCols;
		}
		StringBuilder sb = new StringBuilder(colsStr);
		//选中仓库组,则库存组织必选
		if(colsStr.contains("warehousegroup") && !colsStr.contains("storageorgunit")) {
			sb.append("storageorgunit");
			sb.append(",");
		}
		//选中仓库,则继续选中库存组织及仓库组
		if(colsStr.contains("warehouse")) {
			if(!colsStr.contains("warehousegroup")) {
				sb.append("warehousegroup");
				sb.append(",");
			}
			if(!sb.toString().contains("storageorgunit")){
				sb.append("storageorgunit");
				sb.append(",");
			}
		}
		//选中库位,则继续选中库存组织,仓库组,仓库
		if(colsStr.contains("location")) {
			String nowSelectFields = sb.toString();
			if(!nowSelectFields.contains("warehouse,")) {
				sb.append("warehouse");
				sb.append(",");
			}
			if(!nowSelectFields.contains("warehousegroup")) {
				sb.append("warehousegroup");
				sb.append(",");
			}
			if(!nowSelectFields.contains("storageorgunit")){
				sb.append("storageorgunit");
				sb.append(",");
			}
		}
		this.getModel().setValue("sumkeycols", sb.toString());
	}
	/**
	 * Maps the property kind to the is-null compare type: item class, item class type (combo), or
	 * the plain kind.
	 */
	private String getIsNull(IDataEntityProperty pro) {
		if(pro instanceof ItemClassProp) {
			return CompareTypeEnum.ITEMCLASSISNULL.getId();
		}else if(pro instanceof ItemClassTypeProp) {
			return CompareTypeEnum.COMBOBOXISNULL.getId();
		}
		return CompareTypeEnum.ISNULL.getId();
	}
	/**
	 * Maps the property kind to the equality compare type: item class, item class type (checkbox),
	 * or plain equality.
	 */
	private String getEqual(IDataEntityProperty pro) {
		if(pro instanceof ItemClassProp) {
			return CompareTypeEnum.ITEMCLASSEQUALS.getId();
		}else if(pro instanceof ItemClassTypeProp) {
			return CompareTypeEnum.CHECKBOXEQUAL.getId();
		}
		return CompareTypeEnum.EQUAL.getId();
	}
}
