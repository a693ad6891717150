/*
 * Drives the filter panel of a sale estimate summary report. On open it seeds the accounting org,
 * cost account and period range. Property changes then cascade through the model: org to cost
 * accounts, cost accounts to periods, storage org to warehouse to location, and display columns to
 * summary columns. Each F7 pick list is narrowed to match the current selections. Before a query
 * it validates the filter and stores an EstimateSumRptParam in the query's custom params. Clicking
 * a material cell opens the sale detail report, filtered down to the clicked row's dimensions. All
 * state is shared through the form's data model, mainly the comma-wrapped strings in showkeycols
 * and sumkeycols.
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
 * 销售暂估汇总表 过滤界面插件
 * 
 */
public class SaleEstimateSumRptForm extends AbstractReportFormPlugin implements BeforeF7SelectListener {

	/**
	 * 打开界面初始化核算组织和成本账簿
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		// Resolves an accounting org from the current user and the user's org for this report
		// form. Only a non-null, non-zero id is pre-filled, so a zero result leaves the org,
		// account and periods empty.
		super.afterCreateNewData(e);
		Long userId = RequestContext.get().getCurrUserId();
		Long userOrgId = RequestContext.get().getOrgId();
		Long calOrgId = OrgHelper.getCalOrgByUserOrg(userId, userOrgId, "cal_salesum_newrpt");
		if (calOrgId != null && (calOrgId != 0L)) {
			Long[] ids = { calOrgId };
			getModel().setValue("mulcalorg", ids);
			// Only the single cost account returned for that org is pre-selected.
			// costAccountChanged is then called so the start and end periods come from that
			// account's current period.
			DynamicObject costAccount = OrgHelper.getCostAccountByCalOrg(calOrgId);
			if (costAccount != null) {
				getModel().setValue("mulcostaccount", new Long[] { costAccount.getLong("id") });
				costAccountChanged();
			}
		}
		// These three steps run whether or not an org was found, so owner visibility, the trimmed
		// common filter grid and the summary combo items are always set up.
		ReportUtil.setOwnerVisible(this.getModel(), this.getView(), "mulcalorg");
		resetFilterGrid();
		rebuildSumKeyCols();

	}

	@Override
	public boolean verifyQuery(ReportQueryParam queryParam) {
		// Returning false stops the query. Every failed check shows a tip, except an empty
		// showkeycols, which returns false without any message.
		IDataModel model = this.getModel();
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		DynamicObjectCollection calOrgList = dataEntity.getDynamicObjectCollection("mulcalorg");
		DynamicObjectCollection costaccountList = dataEntity.getDynamicObjectCollection("mulcostaccount");
		DynamicObject startPeriod = (DynamicObject) this.getModel().getValue("startperiod");
		DynamicObject endPeriod = (DynamicObject) this.getModel().getValue("endperiod");
		if (calOrgList == null || calOrgList.size() == 0 || costaccountList == null || costaccountList.size() == 0
				|| startPeriod == null || endPeriod == null) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请检查必录项", "StockGatherRptFormPlugin_0", "fi-cal-report", new Object[0]));
			return false;
		}
		String colsStr = (String) getModel().getValue("showkeycols");// 显示字段
		if (StringUtils.isEmpty(colsStr)) {
			return false;
		}
		// Multi-select base data fields hold rows whose selected record sits under fbasedataid, so
		// the id is read through that sub-object.
		Set<Long> costaccountIdSet = new HashSet<>();
		for (DynamicObject costaccount : costaccountList) {
			costaccountIdSet.add(costaccount.getDynamicObject("fbasedataid").getLong("id"));
		}

		// 校验所选账簿的期间类型是否一致，若不一致，不允许同时选择（取这些账簿下的时间类型，若类型不一致则报错）
		Set<Object> calpolicyPeriodtype = new HashSet<>();
		// One query reads each account's period type through its calpolicy. Collecting the values
		// in a set means two accounts with the same type give size 1 and pass, while two different
		// types give size 2 and are rejected.
		DynamicObjectCollection costAccountInfoS = QueryServiceHelper.query("cal_bd_costaccount",
				"calpolicy.periodtype", new QFilter[] { new QFilter("id", "in", costaccountIdSet) });
		for (DynamicObject calpolicy : costAccountInfoS) {
			calpolicyPeriodtype.add(calpolicy.get("calpolicy.periodtype"));
		}
		if (calpolicyPeriodtype.size() > 1) {
			this.getView().showTipNotification(ResManager.loadKDString("所选账簿的期间类型不一致，不允许同时选择",
					"StockGatherRptFormPlugin_1", "fi-cal-report", new Object[0]));
			return false;
		}
		// 校验结束期间 >= 开始期间
		int startFrom = startPeriod.getInt("periodyear") * 100 + startPeriod.getInt("periodnumber");
		int endTo = endPeriod.getInt("periodyear") * 100 + endPeriod.getInt("periodnumber");
		if (startFrom > endTo) {
			this.getView()
					.showTipNotification(ResManager.loadKDString("结束期间必须大于等于开始期间", "SalesEstimateGroupRptFormPlugin_5",
							"fi-cal-report", new Object[0]));
			return false;
		}

		// When only summary rows are shown, an empty summary key (null, "" or the bare ",,") falls
		// back to ",material,". That default is written to the model before buildRptParam reads it
		// below, so this order matters.
		if (dataEntity.getBoolean("onlyshowsumrow")) {
			String sumkey = dataEntity.getString("sumkeycols");
			if (sumkey == null || "".equals(sumkey) || ",,".equals(sumkey)) {
				// 只显示汇总行且未选汇总字段时，默认按存货汇总
				this.getModel().setValue("sumkeycols", ",material,");
			}
		}

		// Builds the report parameter from the whole model, then adds the warehouse group set
		// derived from the current query filter.
		EstimateSumRptParam rptParam = EstimateSumRptHelper.buildRptParam(model);
		rptParam.setWarehsGroupSet(ReportUtil.getWarehsGroupSet(this.getQueryParam().getFilter()));

		// The parameter is stored under the class's full name, so anything reading it back must
		// use that same key.
		this.getQueryParam().getCustomParam().put(EstimateSumRptParam.class.getName(), rptParam);

		return super.verifyQuery(queryParam);

	}

	/**
	 * 控制各基础资料字段的F7选择范围
	 */

	public void beforeF7Select(BeforeF7SelectEvent e) {
		// Routes by property name. Registered keys that have no branch here, such as mulcustomer,
		// open their pick list without any added filter.
		String key = e.getProperty().getName();
		if ("mulcalorg".equals(key))
			beforeF7Select4CalOrg(e);
		else if ("mulcostaccount".equals(key))
			beforeF7Select4CostAccount(e);
		else if ("startperiod".equals(key) || "endperiod".equals(key))
			beforeF7Select4Period(e);
		else if ("mulstorageorg".equals(key))
			beforeF7Select4StorageOrg(e);
		else if ("mulwarehouse".equals(key))
			ReportUtil.beforeF7Select4Warehouse(e, this.getModel(), "mulcalorg");
		else if ("mullocation".equals(key))
			beforeF7Select4Location(e);
		else if ("mulmaterial".equals(key) || "materialto".equals(key))
			ReportUtil.beforeF7Select4Mulmaterial(this.getModel(), e);
		else if ("mulowner".equals(key))
			beforeF7Select4Mulcalorgowner(e);
		else if ("materialgroupstandard".equals(key)) {
			beforeMaterialgroupstandard(e);

		} else if ("mulmaterialgroup".equals(key)) {
			beforeF7SelectMaterialGroup(e);
		}
		else if ("multracknum".equals(key)) {
		    ReportUtil.beforeF7Select4MulTrackNum(e, this.getModel());
		}
	}
	
	/**
	 * 取所选成本账簿的核算体系的记账范围进行控制
	 * 
	 * @param e
	 */
	private void beforeF7Select4Mulcalorgowner(BeforeF7SelectEvent e) {
		// Owners come from the accounting system of every selected cost account. Without any
		// account there is nothing to scope by, so the F7 is aborted with a business exception.
		DynamicObjectCollection costaccountList = this.getModel().getDataEntity(true)
				.getDynamicObjectCollection("mulcostaccount");
		if (costaccountList == null || costaccountList.size() == 0) {
			throw new KDBizException(ResManager.loadKDString("请先填写成本账簿。", "ReportUtil_0", "fi-cal-common", new Object[0]));
		}
		
		Set<Long> ownerIdSet = new HashSet<>();
		for (DynamicObject costaccount : costaccountList) {
			// Builds the union of the owner ids of all accounts. Null or empty arrays are skipped,
			// and the set removes duplicates shared between accounts.
			Long[] ownerIsArray = AccountingSysHelper
					.getOwners(costaccount.getDynamicObject("fbasedataid").getLong("id"));
			if (ownerIsArray != null && ownerIsArray.length > 0) {
				for (Long id : ownerIsArray) {
					ownerIdSet.add(id);
				}

			}
		}
		// If no account's accounting system has owners, the exception stops the pick list rather
		// than showing an unrestricted one.
		if (ownerIdSet.size() == 0 ) {
			throw new KDBizException(ResManager.loadKDString("成本账簿的核算体系中未设置记账范围。", "ReportUtil_1", "fi-cal-common", new Object[0]));
		}
		// Replaces any existing list filter with the owner id set.
		QFilter q = new QFilter("id", "in", ownerIdSet);
		((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(q);
	}

	/**
	 * 仓位根据仓库控制
	 * 
	 * @param e
	 */
	private void beforeF7Select4Location(BeforeF7SelectEvent e) {
		DynamicObjectCollection warehouses = (DynamicObjectCollection) this.getModel().getValue("mulwarehouse");
		// The id = -1 filter is a placeholder, so with no warehouse selected the location list
		// shows nothing.
		QFilter q = new QFilter("id", "=", -1L);
		if (warehouses != null && warehouses.size() > 0) {
			Set<Long> set = new HashSet<>(16);
			for (DynamicObject info : warehouses) {
				set.add(info.getDynamicObject("fbasedataid").getLong("id"));
			}
			// Allowed locations are whatever SCMHelper returns for the selected warehouse ids.
			q = new QFilter("id", "in", SCMHelper.getAllLocationIDs(set.toArray()));
		}
		((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(q);
	}

	/**
	 * 控制库管组织和核算组织关联
	 */
	private void beforeF7Select4StorageOrg(BeforeF7SelectEvent e) {
		DynamicObjectCollection calOrgList = this.getModel().getDataEntity(true)
				.getDynamicObjectCollection("mulcalorg");
		// Same -1 placeholder: with no accounting org selected, the storage org list is empty.
		QFilter q = new QFilter("id", "=", -1L);
		if (calOrgList != null && calOrgList.size() > 0) {
			Set<Long> storageOrgSet = new HashSet<>();
			for (DynamicObject calOrg : calOrgList) {
				Long calOrgId = calOrg.getDynamicObject("fbasedataid").getLong("id");
				// Builds the union of the storage orgs linked to each selected accounting org.
				List<Long> list = OrgHelper.getStorageOrgUnitByCalOrg(calOrgId);
				storageOrgSet.addAll(list);
			}
			q = new QFilter("id", "in", storageOrgSet);
		}
		((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(q);
	}

	/**
	 * 控制开始期间和结束期间 存在于成本期间
	 * 
	 * @param e
	 */
	private void beforeF7Select4Period(BeforeF7SelectEvent e) {
		DynamicObjectCollection costaccountList = this.getModel().getDataEntity(true)
				.getDynamicObjectCollection("mulcostaccount");
		if (costaccountList == null || costaccountList.size() == 0) {
			String errorMsg = ResManager.loadKDString("请先选择成本账簿", "StockGatherReportBplatForm_3", "fi-cal-report", new Object[0]);
			throw new KDBizException(errorMsg);
		}
		// ReportUtil builds the period filter from the selected accounts. A null result is treated
		// as no enabled accounting period and aborts the F7.
		QFilter q = ReportUtil.getCostAccountNextPeriodOf(costaccountList);
		if (q == null) {
			String errorMsg = ResManager.loadKDString("该成本账簿未启用核算期间", "StockGatherRptFormPlugin_5", "fi-cal-report",
					new Object[0]);
			throw new KDBizException(errorMsg);
		}
		else {
			((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(q);
		}
	}

	/**
	 * 根据核算组织控制成本账簿
	 */
	private void beforeF7Select4CostAccount(BeforeF7SelectEvent e) {
		DynamicObjectCollection calOrgList = this.getModel().getDataEntity(true)
				.getDynamicObjectCollection("mulcalorg");
		// With no accounting org selected, the -1 placeholder leaves the cost account list empty.
		// Otherwise accounts are matched on their calorg field.
		QFilter q = new QFilter("id", "=", -1L);
		if (calOrgList != null && calOrgList.size() > 0) {
			Set<Long> calOrgIds = new HashSet<>();
			for (DynamicObject calOrg : calOrgList) {
				calOrgIds.add(calOrg.getDynamicObject("fbasedataid").getLong("id"));
			}
			q = new QFilter("calorg", "in", calOrgIds);
		}
		((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(q);
	}

	private void beforeF7Select4CalOrg(BeforeF7SelectEvent e) {
		Long userId = RequestContext.get().getCurrUserId();
		// Limits the list to the orgs this user is permitted for on this report form and
		// permission item. A null list applies no filter at all, while an empty list applies an
		// "in" over nothing.
		List<Long> list = PermissionHelper.getUserPermOrgs(userId, "cal_salesum_newrpt",
				"47150e89000000ac");
		if (list != null) {
			QFilter q = new QFilter("id", "in", list);
			((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(q);
		}
	}

	/**
	 * 根据成本核算组织过滤物料分组标准
	 * 
	 * @param e
	 */
	private void beforeMaterialgroupstandard(BeforeF7SelectEvent e) {
		// 取成本核算组织
		DynamicObjectCollection calOrgList = (DynamicObjectCollection) this.getModel().getValue("mulcalorg");
		// With no org selected the method returns early, and the standard list stays unfiltered.
		if (calOrgList == null || calOrgList.isEmpty())
			return;

		Set<Long> materialIdSet = new HashSet<>(16);
		for (DynamicObject calOrg : calOrgList) {
			// Calls the bd master-data service once per org for the group standards of bd_material
			// and takes the union of the returned id sets.
			Set<Long> ids = (Set<Long>) DispatchServiceHelper.invokeBizService("bd", "bd",
					"IMasterDataStandardService", "getGroupStandard", new Object[] { "bd_material",
							calOrg.getDynamicObject("fbasedataid").getPkValue(), Boolean.TRUE });
			materialIdSet.addAll(ids);
		}
		((ListShowParameter) e.getFormShowParameter()).getListFilterParameter()
				.setFilter(new QFilter("id", "in", materialIdSet));
	}

	/**
	 * 物料分组，根据所选核算组织和物料分组标准过滤
	 * @param e
	 */
	private void beforeF7SelectMaterialGroup(BeforeF7SelectEvent e) {
		// Only groups with status C are offered.
		QFilter qFilter = new QFilter("status", "=", "C");
		// 取物料分组标准
		DynamicObject materialgroupstandard = (DynamicObject) this.getModel().getValue("materialgroupstandard");
		// 默认物料分组标准
		long matgroupstandardId = 730148448254487552L;
		if(materialgroupstandard != null){
			matgroupstandardId =  materialgroupstandard.getLong("id");
		}
		// 核算组织
		DynamicObjectCollection calOrgList = (DynamicObjectCollection) this.getModel().getValue("mulcalorg");
		// 核算组织id集合
		List<Long> orgIds = new ArrayList<>(1);
		for (DynamicObject calOrg :calOrgList){
			orgIds.add(calOrg.getDynamicObject("fbasedataid").getLong("id"));
		}
		// The service returns a ready QFilter built from the org ids and the standard. It is ANDed
		// with the status filter and appended to the list's existing QFilters, not set in their
		// place.
		QFilter serviceResponse = (QFilter)DispatchServiceHelper.invokeBizService("bd","bd",
																						"IMasterDataStandardService",
																						"getGroupByOrgs",
																						new Object[]{"bd_material",orgIds,matgroupstandardId,Boolean.FALSE});
		((ListShowParameter)e.getFormShowParameter()).getListFilterParameter().getQFilters().add(qFilter.and(serviceResponse));
	}


	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Registers this plugin as the F7 listener for every field named. addF7Listener skips any
		// name whose control is not found.
		addItemClickListeners("toolbarap");
		addF7Listener(this, "mulcalorg","mulcostaccount","startperiod","endperiod","mulstorageorg","mulwarehouse","mullocation","mulmaterial",
				"materialto","mulcustomer","multracknum","mulowner", "materialgroupstandard",
				"mulmaterialgroup");
		ReportList report = (ReportList) this.getControl("reportlistap");
		// Only clicks on the material column act; other hyperlink columns are ignored here.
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
		// 跳转到销售明细表
		ReportQueryParam queryParam = new ReportQueryParam();
		// Starts from a clone of this report's filter and rewrites items so the detail report is
		// narrowed to the clicked row.
		FilterInfo filter = this.getView().getQueryParam().getFilter().clone();
		DynamicObject row = evt.getRowData();

		// showkeycols is comma-wrapped, so splitting leaves empty pieces, which are dropped. For
		// example ",calorg,material," gives {calorg, material}.
		String colsStr = filter.getString("showkeycols");// 显示字段
		String[] showKeyCols = colsStr.split(",");
		Set<String> showKeyColsSet = new HashSet<>(16);
		for (String showKeyCol : showKeyCols) {
			if (StringUtils.isEmpty(showKeyCol)) {
				continue;
			}
			showKeyColsSet.add(showKeyCol);
		}

		// The head owner type decides which filter item gets the row's owner. For any other type
		// no owner item is set, but ownertypehead is still copied.
		if (BplatReportUtil.hasGroupByName(showKeyColsSet, "owner")) {
			String ownerType = this.getModel().getDataEntity().getString("ownertypehead");
			DynamicObject info = row.getDynamicObject("owner");
			if ("bos_org".equals(ownerType))
				filter.getFilterItem("mulowner").setValue(info);
			else if ("bd_supplier".equals(ownerType))
				filter.getFilterItem("mulsupplierownerfrom").setValue(info);
			else if ("bd_customer".equals(ownerType))
				filter.getFilterItem("mulcustomerownerfrom").setValue(info);
			filter.getFilterItem("ownertypehead").setValue(ownerType);

		}
		if (BplatReportUtil.hasGroupByName(showKeyColsSet, "storageorgunit")) {
			filter.getFilterItem("mulstorageorg").setValue(row.getDynamicObject("storageorgunit"));
		}

		if (BplatReportUtil.hasGroupByName(showKeyColsSet, "warehousegroup")) {
			// 仓库分组
			DynamicObject warehsgroup = row.getDynamicObject("warehousegroup");

			// A row without a warehouse group is passed on as the onlyqueryemptygroup flag instead
			// of a group value.
			if (warehsgroup == null) {
				filter.addFilterItem("onlyqueryemptygroup", true);
			} else {
				filter.getFilterItem("mulwarehsgroup").setValue(warehsgroup);
			}
		}

		if (BplatReportUtil.hasGroupByName(showKeyColsSet, "warehouse")) {
			filter.getFilterItem("mulwarehouse").setValue(row.getDynamicObject("warehouse"));
		}

		// Location and lot are passed only when the row's string value is non-blank after
		// trimming.
		if (BplatReportUtil.hasGroupByName(showKeyColsSet, "location") && row.getString("location") != null
				&& StringUtils.isNotEmpty(row.getString("location").trim())) {
			filter.getFilterItem("mullocation").setValue(row.getDynamicObject("location"));
		}

		if (BplatReportUtil.hasGroupByName(showKeyColsSet, "customer")) {
			filter.getFilterItem("mulcustomer").setValue(row.getDynamicObject("customer"));
		}
		if (BplatReportUtil.hasGroupByName(showKeyColsSet, "lot") && row.getString("lot") != null
				&& StringUtils.isNotEmpty(row.getString("lot").trim())) {
			filter.addFilterItem("lot", row.getString("lot"));
		}

		// Material is always narrowed. A new bd_material object carrying only the row's id fills
		// both the multi-select item and materialto.
		DynamicObject info = new DynamicObject(MetadataServiceHelper.getDataEntityType("bd_material"));
		info.set("id", row.getDynamicObject("material").get("id"));
		DynamicObjectCollection coll = new DynamicObjectCollection();
		coll.add(info);
		filter.getFilterItem("mulmaterial").setValue(coll);
		filter.getFilterItem("materialto").setValue(info);

		// Start and end are both set to the row's period id, so the detail report covers that
		// single period.
		long periodid = row.getDynamicObject("period").getLong("id");
		filter.getFilterItem("startperiod").setValue(periodid);
		filter.getFilterItem("endperiod").setValue(periodid);

		// Cost account and accounting org are likewise replaced by one-element collections holding
		// only the row's id.
		DynamicObject costaccount = new DynamicObject(MetadataServiceHelper.getDataEntityType("cal_bd_costaccount"));
		costaccount.set("id", row.getDynamicObject("costaccount").get("id"));
		DynamicObjectCollection costaccountcoll = new DynamicObjectCollection();
		costaccountcoll.add(costaccount);
		filter.getFilterItem("mulcostaccount").setValue(costaccountcoll);

		DynamicObject calOrg = new DynamicObject(MetadataServiceHelper.getDataEntityType("bos_org"));
		calOrg.set("id", row.getDynamicObject("calorg").get("id"));
		DynamicObjectCollection calOrgcoll = new DynamicObjectCollection();
		calOrgcoll.add(calOrg);
		filter.getFilterItem("mulcalorg").setValue(calOrgcoll);

		if (BplatReportUtil.hasGroupByName(showKeyColsSet, "materialcategory")) {
			DynamicObject category = row.getDynamicObject("materialcategory");
			filter.getFilterItem("mulmatcategory").setValue(category);
		}
		queryParam.setFilter(filter);

		// Besides the head filter, fields listed in needSendToDetail that are among the display
		// columns are added as rows of the common filter grid's condition.
		FilterGrid grid = (FilterGrid) this.getControl("commonfs");
		FilterCondition condition = grid.getFilterGridState().getFilterCondition();
		MainEntityType type = MetadataServiceHelper.getDataEntityType(grid.getEntityNumber());
		// Built from the raw split, so it may contain empty strings. The contains check below is
		// unaffected by them.
		List<String> groupKeys = new ArrayList<>(Arrays.asList(showKeyCols));
		String[] needSendToDetail = { "tracknumber" };
		for (String needSend : needSendToDetail) {
			if (!groupKeys.contains(needSend))
				continue;
			DynamicObject obj = row.getDynamicObject(needSend);
			SimpleFilterRow filterRow = new SimpleFilterRow();
			filterRow.setLogic("0");
			IDataEntityProperty pro = type.findProperty(needSend);
			// Flex properties are skipped. Base data is compared on its number, so a base data
			// field tracknumber is filtered as tracknumber.number.
			if (!(pro instanceof FlexProp)) {
				boolean isBaseData = pro instanceof BasedataProp;
				needSend = isBaseData ? needSend + ".number" : needSend;
				// A null row value becomes an is-null row. Otherwise the value is read from the
				// row under the possibly suffixed name and compared with equals.
				if (obj == null) {
					filterRow.setFieldName(needSend);
					filterRow.setCompareType(getIsNull(pro));
				} else {
					filterRow.setFieldName(needSend);
					filterRow.setCompareType(getEqual(pro));
					List<FilterValue> vals = new ArrayList<>(1);
					FilterValue fVal = new FilterValue();
					Object val = row.get(needSend);
					// java.sql.Date values are turned into text using the property's own date
					// format.
					if ((pro instanceof DateTimeProp) && (val instanceof Date))
						val = ((DateTimeProp) pro).getDateFormat().format((Date) val);
					fVal.setValue(val);
					vals.add(fVal);
					filterRow.setValue(vals);
				}
				condition.getFilterRow().add(filterRow);
			}
		}

		// Opens cal_saledetail_newrpt in a new main tab, with the extended condition serialized to
		// JSON under the commonfs custom param.
		ReportShowParameter showParameter = new ReportShowParameter();
		showParameter.setFormId("cal_saledetail_newrpt");
		showParameter.setQueryParam(queryParam);
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		showParameter.setCustomParam("commonfs", SerializationUtils.toJsonString(condition));
		this.getView().showForm(showParameter);
	}

	private boolean hasGroup(String groupType, String value) {
		// Plain substring test, so hasGroup("warehousegroup", "warehouse") is true.
		return groupType.indexOf(value) >= 0;
	}

	private void addF7Listener(BeforeF7SelectListener form, String... f7Names) {
		// Each control is cast to BasedataEdit. Names with no control are skipped without error.
		BasedataEdit f7 = null;
		for (String f7Name : f7Names) {
			f7 = (BasedataEdit) this.getControl(f7Name);
			if (f7 == null)
				continue;
			f7.addBeforeF7SelectListener(form);
		}
	}

	/**
	 * 字段值变化联动，控制期间不能错乱
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// Each branch handles the follow-on effects of one field. Keys not listed only get the
		// parent's handling.
		super.propertyChanged(e);
		String key = e.getProperty().getName();
		if ("mulcalorg".equals(key)) {
			calOrgChanged();
		} else if ("mulcostaccount".equals(key)) {
			costAccountChanged();
		} else if ("mulmaterial".equals(key)) {
			ReportUtil.mulMaterialChanged(this.getModel(), this.getView());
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
		} else if ("showkeycols".equals(key)) {// 显示字段
			// Fills in required and dependent columns first, then rebuilds the summary combo from
			// the completed list. Running the fill-in again on its own output appends nothing.
			changedShowKeyCols(e);

			rebuildSumKeyCols();

		} else if ("sumkeycols".equals(key)) {// 汇总字段
			changeSumKeyCols();
		} else if ("materialgroupstandard".equals(key)) {
			// 更换物料基础资料分组标准，清空物料分组
			ReportUtil.materialGroupStdChanged(this.getModel());
		} else if ("mulmaterialgroup".equals(key)) {
			// 物料分组变化，清空物料
			ReportUtil.materialGroupChanged(this.getModel());
		}

	}

	/**
	 * Keeps only columns that filterGrid allows and also removes configuredcode.desc, then writes
	 * the reduced list back to the grid.
	 */
	private void resetFilterGrid() {
		FilterGrid filterGrid = (FilterGrid) this.getView().getControl("commonfs");
		List<Map<String, Object>> filterColumns = filterGrid.getFilterColumns();
		List<Map<String, Object>> cols = new ArrayList<>(filterColumns.size());
		String fieldName = null;
		for (Map<String, Object> info : filterColumns) {
			fieldName = (String) info.get("fieldName");
			if ("configuredcode.desc".equals(fieldName))
				continue;
			if (filterGrid(fieldName))
				cols.add(info);
		}
		filterGrid.setFilterColumns(cols);
	}

	/**
	 * 过滤不在通用过滤中显示的字段
	 * 
	 * @param fieldName
	 * @return
	 */
	private boolean filterGrid(String fieldName) {
		// Only the first dot-separated segment is checked, so "warehouse.number" is dropped
		// because of "warehouse", while "lot" stays.
		String[] split = fieldName.split("\\.");
		Set<String> removedPros = new HashSet<>(16);
		removedPros.add("costaccount");
		removedPros.add("calorg");
		removedPros.add("ownertype");
		removedPros.add("owner");
		removedPros.add("customer");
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
		removedPros.add("materialcategory");
		return !removedPros.contains(split[0]);
	}

	/**
	 * 显示字段必须包含核算组织、物料和成本账簿，并补齐仓位、仓库、仓库分组依赖的字段
	 * 
	 * @param e
	 */
	private void changedShowKeyCols(PropertyChangedArgs e) {
		// A null value leaves the string empty, so the builder output then has no leading comma,
		// e.g. "calorg,material,costaccount,".
		String colsStr = "";// 显示字段
		Object keyCols = this.getModel().getValue("showkeycols");
		Set<String> colsStrSet = new HashSet<>(16);
		if (keyCols != null) {
			colsStr = (String) keyCols;
			String[] colsStrs = colsStr.split(",");
			for (String col : colsStrs) {
				if (StringUtils.isEmpty(col)) {
					continue;
				}
				colsStrSet.add(col);
			}
		}
		// Appends onto the original string, which is assumed to end with a comma, and each added
		// token is followed by one.
		StringBuilder sb = new StringBuilder(colsStr);
		if (!colsStrSet.contains("calorg")) {
			sb.append("calorg");
			sb.append(",");
		}
		if (!colsStrSet.contains("material")) {
			sb.append("material");
			sb.append(",");
		}
		if (!colsStrSet.contains("costaccount")) {
			sb.append("costaccount");
			sb.append(",");
		}
		// A warehouse group needs its storage org, and a warehouse needs both group and storage
		// org.
		if ((colsStrSet.contains("warehousegroup")) && (!colsStrSet.contains("storageorgunit"))) {
			sb.append("storageorgunit");
			sb.append(",");
		}
		if (colsStrSet.contains("warehouse")) {
			if (!colsStrSet.contains("warehousegroup")) {
				sb.append("warehousegroup");
				sb.append(",");
			}
			// Checks the builder, not the parsed set, so a storageorgunit already added by the
			// group branch is not added twice.
			if (!sb.toString().contains("storageorgunit")) {
				sb.append("storageorgunit");
				sb.append(",");
			}
		}
		// Worked case: ",location," gains calorg, material and costaccount, then warehouse,
		// warehousegroup and storageorgunit, giving
		// ",location,calorg,material,costaccount,warehouse,warehousegroup,storageorgunit,".
		if (colsStrSet.contains("location")) {
			String nowSelectFields = sb.toString();
			// Matching "warehouse," with its comma stops "warehousegroup" from counting as a
			// warehouse column.
			if (!nowSelectFields.contains("warehouse,")) {
				sb.append("warehouse");
				sb.append(",");
			}
			if (!nowSelectFields.contains("warehousegroup")) {
				sb.append("warehousegroup");
				sb.append(",");
			}
			if (!nowSelectFields.contains("storageorgunit")) {
				sb.append("storageorgunit");
				sb.append(",");
			}
		}

		this.getModel().setValue("showkeycols", sb.toString());
	}

	private void startPeriodChanged() {
		DynamicObject startPeriod = (DynamicObject) this.getModel().getValue("startperiod");
		DynamicObject endPeriod = (DynamicObject) this.getModel().getValue("endperiod");
		if (startPeriod == null || endPeriod == null) {
			return;
		}
		int startFrom = startPeriod.getInt("periodyear") * 100 + startPeriod.getInt("periodnumber");
		int endTo = endPeriod.getInt("periodyear") * 100 + endPeriod.getInt("periodnumber");
		// If start is later than end, for example 1003 against 1001, end is moved to start's
		// period. The range is repaired rather than rejected.
		if (startFrom > endTo) {
			this.getModel().setValue("endperiod", startPeriod.getPkValue());
		}
	}

	private void endPeriodChanged() {
		DynamicObject startPeriod = (DynamicObject) this.getModel().getValue("startperiod");
		DynamicObject endPeriod = (DynamicObject) this.getModel().getValue("endperiod");
		if (startPeriod == null || endPeriod == null) {
			return;
		}
		int startFrom = startPeriod.getInt("periodyear") * 100 + startPeriod.getInt("periodnumber");
		int endTo = endPeriod.getInt("periodyear") * 100 + endPeriod.getInt("periodnumber");
		if (startFrom > endTo) {
			// Mirror of startPeriodChanged: here it is the start that is pulled back to the end.
			this.getModel().setValue("startperiod", endPeriod.getPkValue());
		}
	}

	private void mulWarehouseChanged() {
		// A new warehouse choice can make chosen locations invalid, so they are cleared.
		this.getModel().setValue("mullocation", null);
	}

	/**
	 * 变更库管组织清空仓库
	 */
	private void mulStorageOrgChanged() {
		// Warehouses depend on storage org, so they are cleared. That in turn triggers
		// mulWarehouseChanged and clears locations.
		this.getModel().setValue("mulwarehouse", null);
	}

	/**
	 * 成本账簿改变，按账簿当前期间重设开始期间和结束期间
	 */
	private void costAccountChanged() {
		// An empty account selection clears both periods.
		DynamicObjectCollection costaccounts = this.getModel().getDataEntity(true)
				.getDynamicObjectCollection("mulcostaccount");
		if (costaccounts == null || costaccounts.size() == 0) {
			this.getModel().setValue("startperiod", null);
			this.getModel().setValue("endperiod", null);
			return;
		}
		Set<Long> costaccountIdSet = new HashSet<>();
		for (DynamicObject costaccount : costaccounts) {
			costaccountIdSet.add(costaccount.getDynamicObject("fbasedataid").getLong("id"));
		}
		// Accounts without a current period are skipped. If none has one, both periods are
		// cleared.
		Map<Long, DynamicObject> periods = PeriodHelper.getCurrentPeriods(costaccountIdSet);
		Set<Long> periodIds = new HashSet<>();
		for (Long costAccountId : costaccountIdSet) {
			DynamicObject period = periods.get(costAccountId);
			if (period != null) {
				periodIds.add(period.getLong("id"));
			}
		}
		if (periodIds.isEmpty()) {
			this.getModel().setValue("startperiod", null);
			this.getModel().setValue("endperiod", null);
			return;
		}
		// The range is chosen by comparing period ids, not year and number. Current periods 101
		// and 105 give start 101 and end 105.
		Long maxid = Collections.max(periodIds);
		Long minid = Collections.min(periodIds);
		this.getModel().setValue("startperiod", periodIds.size() == 0 ? null : minid);
		this.getModel().setValue("endperiod", periodIds.size() == 0 ? null : maxid);
	}

	/**
	 * 核算组织改变初始化成本账簿和所有者
	 */
	private void calOrgChanged() {
		IDataModel model = this.getModel();

		// Storage org and owner depend on the accounting org, so both are cleared before anything
		// else.
		model.setValue("mulstorageorg", null);
		model.setValue("mulowner", null);

		DynamicObjectCollection calOrgList = this.getModel().getDataEntity(true)
				.getDynamicObjectCollection("mulcalorg");
		if (calOrgList == null || calOrgList.size() == 0) {
			model.setValue("mulcostaccount", null);
			return;
		}
		Set<Long> calOrgIds = new HashSet<>();
		for (DynamicObject calOrg : calOrgList) {
			calOrgIds.add(calOrg.getDynamicObject("fbasedataid").getLong("id"));
		}
		// Selects every cost account of the chosen orgs, or clears the field when none is found.
		Set<Long> costAccountIds = OrgHelper.getCostAccountIdsByCalOrg(calOrgIds);
		if (costAccountIds != null && costAccountIds.size() > 0) {
			this.getModel().setValue("mulcostaccount", costAccountIds.toArray());
		} else {
			this.getModel().setValue("mulcostaccount", null);
		}
		// Only reached when at least one org is selected. The owner type is then reset to org.
		model.setValue("ownertypehead", "bos_org");
	}

	/**
	 * 根据显示字段重建汇总字段下拉项，存货显示为“存货”
	 */
	private void rebuildSumKeyCols() {
		// Items come only from display columns that exist in cal_saleestimate_cols, excluding
		// costaccount, calorg and ownertype.
		String colsStr = (String) this.getModel().getValue("showkeycols");
		List<ComboItem> items = new ArrayList<>(16);
		if (!StringUtils.isEmpty(colsStr)) {
			String[] colsStrs = colsStr.split(",");
			DataEntityPropertyCollection properties = EntityMetadataCache
					.getDataEntityType("cal_saleestimate_cols").getProperties();

			for (String col : colsStrs) {
				if (col.isEmpty())
					continue;
				if (properties.containsKey(col)&&!"costaccount".equals(col)
						&&!"calorg".equals(col)&&!"ownertype".equals(col)) {
					ComboItem item = null;
					// Material gets the localized label for inventory. Other columns use their
					// metadata display name.
					if ("material".equals(col)) {
						item = new ComboItem(new LocaleString(ResManager.loadKDString(
								"存货", "StockGatherReportBplatForm_1", "fi-cal-report", new Object[0])), col);
					}
					else {
						item = new ComboItem(properties.get(col).getDisplayName(),
								col);
					}
					items.add(item);
				}
			}
		}
		// If nothing qualifies, the combo keeps its previous items.
		if (items.size() > 0) {
			ComboEdit sumkeycols = (ComboEdit) this.getControl("sumkeycols");
			sumkeycols.setComboItems(items);
		}
	}

	private void changeSumKeyCols() {
		// Works on raw substrings of the string, not a token set, so "warehouse" also matches
		// inside "warehousegroup".
		String colsStr = "";// 汇总字段
		Object keyCols = this.getModel().getValue("sumkeycols");
		if (keyCols != null) {
			colsStr = (String) keyCols;
		}
		StringBuilder sb = new StringBuilder(colsStr);
		// Example: ",warehousegroup," first gains storageorgunit. The warehouse branch then also
		// matches, but finds both dependents already there, giving
		// ",warehousegroup,storageorgunit,".
		if ((colsStr.contains("warehousegroup")) && (!colsStr.contains("storageorgunit"))) {
			sb.append("storageorgunit");
			sb.append(",");
		}
		if (colsStr.contains("warehouse")) {
			if (!colsStr.contains("warehousegroup")) {
				sb.append("warehousegroup");
				sb.append(",");
			}
			if (!sb.toString().contains("storageorgunit")) {
				sb.append("storageorgunit");
				sb.append(",");
			}
		}
		if (colsStr.contains("location")) {
			String nowSelectFields = sb.toString();
			if (!nowSelectFields.contains("warehouse,")) {
				sb.append("warehouse");
				sb.append(",");
			}
			if (!nowSelectFields.contains("warehousegroup")) {
				sb.append("warehousegroup");
				sb.append(",");
			}
			if (!nowSelectFields.contains("storageorgunit")) {
				sb.append("storageorgunit");
				sb.append(",");
			}
		}
		// Writes the extended value back onto the same field it was read from.
		this.getModel().setValue("sumkeycols", sb.toString());
	}

	/**
	 * 按属性类型取为空的比较类型
	 * 
	 * @param pro
	 * @return
	 */
	private String getIsNull(IDataEntityProperty pro) {
		// Item class fields use the item-class null test and item class type fields use the
		// combo-box null test. Everything else uses plain ISNULL.
		if (pro instanceof ItemClassProp) {
			return CompareTypeEnum.ITEMCLASSISNULL.getId();
		}
		return (pro instanceof ItemClassTypeProp) ? CompareTypeEnum.COMBOBOXISNULL.getId()
				: CompareTypeEnum.ISNULL.getId();
	}

	/**
	 * 按属性类型取等于的比较类型
	 * 
	 * @param pro
	 * @return
	 */
	private String getEqual(IDataEntityProperty pro) {
		// Parallel to getIsNull: item class type maps to CHECKBOXEQUAL, and any other property
		// maps to plain EQUAL.
		if (pro instanceof ItemClassProp) {
			return CompareTypeEnum.ITEMCLASSEQUALS.getId();
		}
		return (pro instanceof ItemClassTypeProp) ? CompareTypeEnum.CHECKBOXEQUAL.getId()
				: CompareTypeEnum.EQUAL.getId();
	}

}
