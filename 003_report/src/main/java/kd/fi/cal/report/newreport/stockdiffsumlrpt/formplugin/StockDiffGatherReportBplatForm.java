/*
 * Drives the filter panel of a stock-difference summary report and the drill-down from its result
 * grid. Each lookup (F7) is narrowed by what is already chosen: accounting orgs lead to cost
 * accounts, storage orgs, owners and material groups; cost accounts lead to ranges and periods;
 * storage orgs lead to warehouses and then locations. propertyChanged clears or refills the
 * dependent fields and normalises the key-column strings. verifyQuery checks the inputs, picks a
 * default sum column and currency, and stores a StockDiffGatherSumReportParam in the query's
 * custom parameters. A click on a material hyperlink copies that row's keys into a cloned filter
 * and opens the difference detail report in a new tab.
 */
package kd.fi.cal.report.newreport.stockdiffsumlrpt.formplugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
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
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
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
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.ClosedCallBackEvent;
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
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.helper.AccountingSysHelper;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.OrgHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.helper.PermissionHelper;
import kd.fi.cal.common.helper.ReportF7Helper;
import kd.fi.cal.common.helper.SCMHelper;
import kd.fi.cal.common.util.CommonUtils;
import kd.fi.cal.common.util.ReportUtil;
import kd.fi.cal.report.newreport.base.CalAuxptyFilterHelper;
import kd.fi.cal.report.newreport.stockdiffdetaillrpt.StockDiffDetailReportParam;
import kd.fi.cal.report.newreport.stockdiffsumlrpt.StockDiffBplatReportUtil;
import kd.fi.cal.report.newreport.stockdiffsumlrpt.StockDiffGatherSumReportParam;
import kd.fi.cal.report.newreport.stocksumlrpt.BplatReportUtil;

/**
 * The plugin listens for its own lookups: registerListener adds this instance as the before-select
 * listener on each F7 control it names, so beforeF7Select receives every one of those events.
 */
public class StockDiffGatherReportBplatForm extends AbstractReportFormPlugin implements BeforeF7SelectListener {

	/**
	 * Read once when the plugin is created and passed unchanged to the report parameter as the
	 * new-balance flag in buildStockGatherSumReportParam.
	 */
	protected boolean isNewBalance = CalBalanceModelHelper.isNewBalance();
	
	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		// Dispatches on the property name of the field whose lookup is opening; a name not matched
		// here leaves the lookup as the platform built it.
		String key = e.getProperty().getName();
		if ("mulcalorg".equals(key)) {// 核算组织
			beforeF7Select4Calorg(e);
		} else if ("mulcostaccount".equals(key)) {// 成本账簿
			beforeF7Select4CostAccount(e);
		} else if ("mulcalrange".equals(key)) {// 核算范围
			beforeF7Select4MulCalrange(e);
		} else if ("mulstorageorg".equals(key)) {// 库存组织
			beforeF7Select4Storageorg(e);
		} else if ("mulwarehouse".equals(key)) {// 仓库
			beforeF7Select4Warehouse(e, getModel());
		} else if ("mullocation".equals(key)) {// 库位
			beforeF7Select4Location(e);
		} else if ("mulmaterial".equals(key) || "materialto".equals(key) ) {// 物料
		    ReportF7Helper.beforeF7Select4Material(e);
		}  else if ("mulowner".equals(key)) {// 货主
			beforeF7Select4Mulcalorgowner(e);
		}  else if ("materialgroupstandard".equals(key)) { 
			beforeMaterialgroupstandard(e);
		} else if ("mulmaterialgroup".equals(key)) { 
			beforeF7SelectMaterialGroup(e);
		}  else if ("startperiod".equals(key) || "endperiod".equals(key)) { // 期间
			beforeF7Select4Period(e);
		} else if("auxproperty".equals(key)) {
		    // Auxiliary-property lookups open a list, so the show parameter is cast to a list
		    // parameter before the helper edits its filter.
		    ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
		    CalAuxptyFilterHelper.beforeAuxProperty(showParameter);
		} else if("auxdetailbd".equals(key)) {
		    ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
            CalAuxptyFilterHelper.beforeAuxpropertydetail(showParameter, getView());
		}
	}

	/**
	 * Restricts the period lookup to the periods allowed by one selected cost account. It throws
	 * when no cost account is selected, or when the chosen account has no current period or no
	 * next-period filter.
	 */
	private void beforeF7Select4Period(BeforeF7SelectEvent e) {
		DynamicObjectCollection costaccountList = getModel().getDataEntity(true).getDynamicObjectCollection("mulcostaccount");
		Set<Long> periodIdSet = new HashSet<Long>();
		Map<Long, DynamicObject> periodCostAccountMap = new HashMap<>(16);
		if (costaccountList != null && costaccountList.size() != 0) {
			for (DynamicObject costaccount : costaccountList) {
				// Multi-select basedata rows hold the chosen record under fbasedataid, so the id
				// is read one level down.
				DynamicObject startPeriod = PeriodHelper.getCurrentPeriod(costaccount.getDynamicObject("fbasedataid").getLong("id"));
				if (startPeriod != null) {
					periodIdSet.add(startPeriod.getLong("id"));
					// When two cost accounts share a current period id, the account added last is
					// kept for that id.
					periodCostAccountMap.put(startPeriod.getLong("id"), costaccount.getDynamicObject("fbasedataid"));
				}
			}
			if (periodIdSet.size() == 0) {
				String errorMsg = ResManager.loadKDString("成本账簿未启用核算期间", "StockGatherRptFormPlugin_5", "fi-cal-report", new Object[0]);
				throw new KDBizException(errorMsg);
			}
			// The account is chosen by the smallest period id, not by year and period number.
			// Example: accounts whose current periods have ids 101 and 205 yield 101, so the first
			// account's next-period filter is applied.
			Long periodId = Collections.min(periodIdSet);
			QFilter q = PeriodHelper.getCostAccountNextPeriodQf(periodCostAccountMap.get(periodId));
			if (q == null) {
				String errorMsg = ResManager.loadKDString("成本账簿未启用核算期间", "StockGatherRptFormPlugin_5", "fi-cal-report", new Object[0]);
				throw new KDBizException(errorMsg);
			}
			ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
			showParameter.getListFilterParameter().setFilter(q);
		} else {
			String errorMsg = ResManager.loadKDString("请先选择成本账簿", "StockGatherReportBplatForm_3", "fi-cal-report", new Object[0]);
			throw new KDBizException(errorMsg);
		}
	}


	
	/**
	 * Shows only material groups with status C that the dictionary service returns for the
	 * selected accounting orgs and the chosen grouping standard.
	 */
	private void beforeF7SelectMaterialGroup(BeforeF7SelectEvent e) {
		QFilter qFilter = new QFilter("status", "=", "C");
		DynamicObject materialgroupstandard = (DynamicObject) getModel().getValue("materialgroupstandard");
		// Used as the standard id when no grouping standard is selected on the panel.
		long matgroupstandardId = 730148448254487552L;
		if (materialgroupstandard != null) {
			matgroupstandardId = materialgroupstandard.getLong("id");
		}
		
		// With no accounting org selected the id list stays empty and is passed to the service as
		// it is.
		DynamicObjectCollection calOrgList = getModel().getDataEntity(true).getDynamicObjectCollection("mulcalorg");
		List<Long> orgIds = new ArrayList<>(1);
		for (DynamicObject calOrg : calOrgList) {
			orgIds.add(calOrg.getDynamicObject("fbasedataid").getLong("id"));
		}
		
		// The service call returns a filter that is ANDed with the status condition and added to
		// the lookup's existing filters rather than replacing them.
		QFilter serviceResponse = (QFilter) DispatchServiceHelper.invokeBizService("bd", "bd", "IMasterDataStandardService",
				"getGroupByOrgs", new Object[]{"bd_material", orgIds, matgroupstandardId, Boolean.FALSE});

		((ListShowParameter)e.getFormShowParameter()).getListFilterParameter().getQFilters().add(qFilter.and(serviceResponse));
	}
	
	

	/**
	 * Limits the grouping-standard lookup to the union of the standard ids that the service
	 * returns for each selected accounting org. With no org selected it returns early and adds no
	 * filter, so the lookup is left unfiltered.
	 */
	private void beforeMaterialgroupstandard(BeforeF7SelectEvent e) {
		DynamicObjectCollection calOrgList = getModel().getDataEntity(true).getDynamicObjectCollection("mulcalorg");
		if (calOrgList == null || calOrgList.size() == 0) {
			return;
		}
		Set<Long> materialIdSet = new HashSet<>();
		for (DynamicObject calOrg : calOrgList) {
			Set<Long> ids = (Set<Long>) DispatchServiceHelper.invokeBizService("bd", "bd",
					"IMasterDataStandardService", "getGroupStandard",
					new Object[] { "bd_material", calOrg.getDynamicObject("fbasedataid").getPkValue(), Boolean.TRUE });
			materialIdSet.addAll(ids);
		}
		((ListShowParameter) e.getFormShowParameter()).getListFilterParameter()
				.setFilter(new QFilter("id", "in", materialIdSet));
	}

	/**
	 * Offers as owners only the ids that the accounting system of the selected cost accounts
	 * defines. Each account's owner array is merged into one set, so an owner shared by several
	 * accounts appears once.
	 */
	private void beforeF7Select4Mulcalorgowner(BeforeF7SelectEvent e) {
		DynamicObjectCollection costaccountList = getModel().getDataEntity(true).getDynamicObjectCollection("mulcostaccount");
		if (costaccountList == null || costaccountList.size() == 0) {
			String msg = ResManager.loadKDString("请先填写成本账簿。", "ReportUtil_0", "fi-cal-common", new Object[0]);
			throw new KDBizException(msg);
		}
		Set<Long> ownerIdSet = new HashSet<>();
		for (DynamicObject costaccount : costaccountList) {
			Long[] ownerIsArray = AccountingSysHelper.getOwners(costaccount.getDynamicObject("fbasedataid").getLong("id"));
			if (ownerIsArray != null && ownerIsArray.length > 0) {
				for (Long id : ownerIsArray) {
					ownerIdSet.add(id);
				}
			}
		}
		// Owner ids may exist for none of the selected accounts; the lookup then fails with a
		// message instead of showing an empty list.
		if (ownerIdSet.size() == 0) {
			throw new KDBizException(ResManager.loadKDString("成本账簿的核算体系中未设置记账范围。", "ReportUtil_1", "fi-cal-common", new Object[0]));
		}
		QFilter q = new QFilter("id", "in", ownerIdSet);
		ListShowParameter p = (ListShowParameter) e.getFormShowParameter();
		p.getListFilterParameter().setFilter(q);
	}
	
	/**
	 * 仓库
	 */
	private void beforeF7Select4Warehouse(BeforeF7SelectEvent e, IDataModel model) {
		// Builds the warehouse filter from the warehouses each selected accounting org allows for
		// the chosen storage orgs. It then optionally narrows the result to the selected warehouse
		// groups and their sub-groups.
		DynamicObjectCollection storageOrgs = (DynamicObjectCollection) model.getValue("mulstorageorg");
		DynamicObjectCollection calOrgList = getModel().getDataEntity(true).getDynamicObjectCollection("mulcalorg");
		// Placeholder filter on id -1, kept when no warehouse id is found, so the lookup is
		// narrowed instead of left open.
		QFilter q = new QFilter("id", "=", Long.valueOf(-1L));
		Set<Object> warehouseIdSet = new HashSet<>();
		for (DynamicObject calOrg : calOrgList) {
			Set<Object> set = ReportF7Helper.beforeF7Warehouse(storageOrgs, calOrg.getDynamicObject("fbasedataid"));
			warehouseIdSet.addAll(set);
		}
		if (warehouseIdSet.size() > 0) {
			q = new QFilter("id", "in", warehouseIdSet);
		} 
		//仓库组
		DynamicObjectCollection mulwarehsgroup = (DynamicObjectCollection) model.getValue("mulwarehsgroup");
		// With no warehouse group selected, the id filter alone is applied and the method ends.
		if (CommonUtils.isNull4List(mulwarehsgroup)) {
			((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(q);
			return;
		}
		Set<Long> warehsgroupIds = new HashSet<>(16);
		for (DynamicObject warehsgroup : mulwarehsgroup) {
			// Starts from an always-false condition, so the OR below makes the longnumber match
			// the only effective condition for this group.
			QFilter warehsGroupF = QFilter.of("1!=1");
			DynamicObject warehsgroupDyn = warehsgroup.getDynamicObject("fbasedataid");
			warehsgroupIds.add(warehsgroupDyn.getLong("id"));
			// A prefix match on longnumber pulls in the selected group and every group whose
			// longnumber starts with it, treated here as its sub-groups.
			warehsGroupF.or("longnumber", "like", warehsgroupDyn.getString("longnumber") + "%");
			DynamicObjectCollection warehsGroupColl = QueryServiceHelper.query("bd_warehousegroup", "id", new QFilter[]{warehsGroupF});
			for (DynamicObject warehsGroup : warehsGroupColl) {
				warehsgroupIds.add(warehsGroup.getLong("id"));
			}
		}
		if (!warehsgroupIds.isEmpty()) {
			// The group condition is ANDed onto whichever id filter was chosen above, including
			// the id -1 placeholder.
			q.and("group", "in", warehsgroupIds);
		}
		((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(q);
	}
	
	/**
	 * 库位
	 */
	private void beforeF7Select4Location(BeforeF7SelectEvent e) {
		// Lists locations only for the selected warehouses, using SCMHelper to collect their
		// location ids. With no warehouse selected the lookup is narrowed to the placeholder id
		// -1.
		DynamicObjectCollection warehouses = (DynamicObjectCollection) getModel().getValue("mulwarehouse");
		QFilter q = new QFilter("id", "=", Long.valueOf(-1L));
		if (warehouses != null && warehouses.size() > 0) {
			Set<Long> set = new HashSet<>(16);
			for (DynamicObject info : warehouses) {
				set.add(info.getDynamicObject("fbasedataid").getLong("id"));
			}
			q = new QFilter("id", "in", SCMHelper.getAllLocationIDs(set.toArray()));
		}
		((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(q);
	}

	/**
	 * 库存组织
	 */
	private void beforeF7Select4Storageorg(BeforeF7SelectEvent e) {
		// Offers the storage orgs linked to any selected accounting org, merged into one set. With
		// no accounting org selected it falls back to the id -1 placeholder.
		DynamicObjectCollection calOrgList = getModel().getDataEntity(true).getDynamicObjectCollection("mulcalorg");
		QFilter q = new QFilter("id", "=", Long.valueOf(-1L));
		if (calOrgList != null && calOrgList.size() > 0) {
			Set<Long> storageOrgSet = new HashSet<>();
			for (DynamicObject calOrg : calOrgList) {
				Long calOrgId = calOrg.getDynamicObject("fbasedataid").getLong("id");
				List<Long> list = OrgHelper.getStorageOrgUnitByCalOrg(calOrgId);
				storageOrgSet.addAll(list);
			}
			q = new QFilter("id", "in", storageOrgSet);
		}
		((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(q);
	}

	/**
	 * Accounting ranges are matched through their costaccount field, so only ranges belonging to a
	 * selected cost account are listed.
	 */
	private void beforeF7Select4MulCalrange(BeforeF7SelectEvent e) {
		DynamicObjectCollection costaccounts = getModel().getDataEntity(true).getDynamicObjectCollection("mulcostaccount");
		QFilter q = new QFilter("id", "=", Long.valueOf(-1L));
		if (costaccounts != null && costaccounts.size() > 0) {
			Set<Long> costaccountIdSet = new HashSet<>();
			for (DynamicObject costaccount : costaccounts) {
				costaccountIdSet.add(costaccount.getDynamicObject("fbasedataid").getLong("id"));
			}
			q = new QFilter("costaccount", "in", costaccountIdSet);
		}
		((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(q);
	}

	/**
	 * Cost accounts are matched through their calorg field against the selected accounting orgs;
	 * an empty selection leaves only the placeholder.
	 */
	private void beforeF7Select4CostAccount(BeforeF7SelectEvent e) {
		DynamicObjectCollection calOrgList = getModel().getDataEntity(true).getDynamicObjectCollection("mulcalorg");
		QFilter q = new QFilter("id", "=", Long.valueOf(-1L));
		if (calOrgList != null && calOrgList.size() > 0) {
			Set<Long> calOrgIds = new HashSet<>();
			for (DynamicObject calOrg : calOrgList) {
				calOrgIds.add(calOrg.getDynamicObject("fbasedataid").getLong("id"));
			}
			q = new QFilter("calorg", "in", calOrgIds);
		}
		((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(q);
	}

	/**
	 * 核算组织点击查找之前
	 */
	private void beforeF7Select4Calorg(BeforeF7SelectEvent e) {
		//获取当前用户
		Long userId = UserServiceHelper.getCurrentUserId();
		// Orgs the current user holds the permission item for on this report form. A null list
		// leaves the org lookup without a filter, while an empty list gives an IN filter over no
		// ids.
		List<Long> list = PermissionHelper.getUserPermOrgs(userId, "cal_stockdif_gather_newpt", "47150e89000000ac");
		if (list != null) {
			QFilter q = new QFilter("id", "in", list);
			((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(q);
		}
	}
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Keys whose control is not on the form are skipped by addF7Listener, so this list may
		// name fields the layout lacks.
		addF7Listener(this, new String[] { "mulcalorg", "mulcostaccount", "mulcalrange", "mulstorageorg", "mulwarehouse",
							"mullocation", "startperiod", "endperiod", "mulmaterial", "mulowner", "materialgroupstandard", 
							"mulmaterialgroup", "materialto", "auxproperty", "auxdetailbd" });
		CalAuxptyFilterHelper.addAuxdetailbasebdRegister(this);
		// Hyperlink clicks on the report grid go to the drill-down only for field names containing
		// "material". That includes names such as materialcategory or materialnumber, so those
		// links also open the detail report.
		ReportList report = (ReportList) getControl("reportlistap");
		report.addHyperClickListener(new HyperLinkClickListener() {

			@Override
			public void hyperLinkClick(HyperLinkClickEvent evt) {
				String key = evt.getFieldName();
				if (key != null && key.contains("material")) {
					hyperLinkMaterialNameClick(evt);
				}
			}

		});
	}
	
	
	/**
	 * 给所有弹框类型的F7控件添加选择前的监听器
	 * @param form 监听器
	 * @param f7Name F7控件标识
	 */
	public void addF7Listener(BeforeF7SelectListener form, String... f7Name) {
		// Looks up each key as a basedata edit control and registers the listener only when the
		// control exists.
		BasedataEdit f7 = null;
		for (int i = 0, len = f7Name.length; i < len; i++) {
			f7 = this.getControl(f7Name[i]);
			if (f7 != null)
				f7.addBeforeF7SelectListener(form);
		}
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String key = e.getProperty().getName();
		ChangeData[] valueSet = e.getChangeSet();
		// Only the first change entry is read; its new value and row index are used just by the
		// two auxiliary-property branches.
		Object newValue = valueSet[0].getNewValue();
		int rowIndex = valueSet[0].getRowIndex();

		if ("mulcostaccount".equals(key)) {
			costAccountChanged();
		} else if ("mulmaterial".equals(key)) {// 物料变化事件
			ReportUtil.mulMaterialChanged(getModel(), getView());
		} else if ("mulcalorg".equals(key)) {
			calOrgChanged();
		} else if ("mulstorageorg".equals(key)) {
			storageOrgChanged();
		} else if ("mulwarehouse".equals(key)) {
			warehouseChanged();
		} else if ("startperiod".equals(key)) {
			startPeriodChanged();
		} else if ("endperiod".equals(key)) {
			endPeriodChanged();
		} else if ("ownertypehead".equals(key)) {
			ReportUtil.ownertypeChanged(getModel(), getView());
		} else if ("mulwarehsgroup".equals(key)) {
			ReportUtil.warehsgroupChanged(getModel());
		} else if ("materialgroupstandard".equals(key)) {
			ReportUtil.materialGroupStdChanged(getModel());
		} else if ("mulmaterialgroup".equals(key)) {
			ReportUtil.materialGroupChanged(getModel());
		} else if ("showkeycols".equals(key)) {
			// The show columns are normalised first, then the sum-key choices are rebuilt from the
			// normalised string.
			changedShowKeyCols(e);
			setSumKeyCol();
		} else if ("sumkeycols".equals(key)) {
			changedSumKeyCols(e);
		} else if ("auxproperty".equals(key)) {
		    CalAuxptyFilterHelper.handleAuxpropertyChangeEvent(newValue, rowIndex, getView());
		} else if ("auxdetailbasebd".equals(key)) {
		    CalAuxptyFilterHelper.handleAuxdetailBdChagneEvent(newValue, rowIndex, getView().getModel());
		}
	}
	
	/**
	 * Normalises showkeycols into a comma-terminated list that always holds calorg, material and
	 * costaccount and satisfies the paired-column rules. Example: ",owner,warehouse," becomes
	 * "owner,ownertype,warehouse,storageorgunit,calorg,material,costaccount,".
	 */
	private void changedShowKeyCols(PropertyChangedArgs e) {
		String colsStr = (String) getModel().getValue("showkeycols");
		String hasCostMatCal = null;
		// An empty value is replaced by the three mandatory columns, and the flag is set so the
		// default is written back.
		if (StringUtils.isEmpty(colsStr)) {
			colsStr = "calorg,costaccount,material";
			hasCostMatCal = "material";
		}
		String ownerLessCol = null;
		String[] colsStrs = colsStr.split(",");
		Set<String> colsStrSet = new HashSet<>(16);
		StringBuilder sb = new StringBuilder();
		for (String col : colsStrs) {
			// Empty entries from leading or repeated commas are dropped while the string is
			// rebuilt with a trailing comma after each item.
			if (!StringUtils.isEmpty(col)) {
				colsStrSet.add(col);
				sb.append(col).append(",");
			}
		}
		// These are substring tests on the original string, so a value such as materialcategory
		// already counts as containing material.
		if (!colsStr.contains("calorg")) {
			sb.append("calorg").append(",");
			hasCostMatCal = "calorg";
		}
		if (!colsStr.contains("material")) {
			sb.append("material").append(",");
			hasCostMatCal = "material";
		}
		if (!colsStr.contains("costaccount")) {
			sb.append("costaccount").append(",");
			hasCostMatCal = "costaccount";
		}
		colsStr = sb.toString();
		// Owner type without owner is not allowed; it is overwritten with a blank entry, and the
		// flag forces a write-back.
		if (colsStrSet.contains("ownertype")&& !colsStrSet.contains("owner")) {
			colsStr = colsStr.replace("ownertype", " ");
			ownerLessCol = "ownertype";
			colsStrSet.remove("ownertype");
		} 
		// 勾选货主必须勾选货主类型
		String addOwnerType = checkCoupleItem(colsStr, "owner", "ownertype");
		// Each pair rule inserts the required column right after the one that needs it, and the
		// result feeds the next rule.
		if (addOwnerType != null) {
			colsStr = addOwnerType;
		} 
		// 勾选仓库必须勾选库存组织
		String storageorgunit = checkCoupleItem(colsStr, "warehouse", "storageorgunit");
		if (storageorgunit != null) {
			colsStr = storageorgunit;
		} 
		// 勾选库位必须勾选库存组织
		String storageorgunitT = checkCoupleItem(colsStr, "location", "storageorgunit");
		// Location needs a storage org too, but the column is inserted only when the string does
		// not already hold it.
		if (storageorgunitT != null && !colsStr.contains("storageorgunit")) {
			colsStr = storageorgunitT;
		} 
		// 勾选库位必须勾选仓库
		String warehouse = checkCoupleItem(colsStr, "location", "warehouse");
		// Location also needs warehouse; the extra contains check keeps warehouse from being
		// inserted twice.
		if (warehouse != null && !colsStr.contains("warehouse")) {
			colsStr = warehouse;
		}
		// 勾选了改变的项才需要重新赋值
		if (addOwnerType != null || storageorgunit != null || storageorgunitT != null || warehouse != null
				|| hasCostMatCal != null || ownerLessCol != null) {
			// Writes back only when a rule changed something. A later pass over the written value
			// finds every rule met and writes nothing, so repeated change events stop.
			getModel().setValue("showkeycols", colsStr);
		}
	}
	
	/**
	 * Returns the list with addVal inserted right after hasVal, plus a trailing comma, or null
	 * when hasVal is absent or addVal is already present. Items must match exactly. Example:
	 * "location,calorg," with location and warehouse gives "location,warehouse,calorg,".
	 */
	private String checkCoupleItem(String str, String hasVal, String addVal) {
		String[] items = str.split(",");
		int hasValIdx = -1;
		int addValIdx = -1;
		for (int i = 0; i < items.length; i++) {
			if (items[i].equals(hasVal)) {
				hasValIdx = i;
			} else if (items[i].equals(addVal)) {
				addValIdx = i;
			}
		}
		if (hasValIdx > -1 && addValIdx == -1) {
			items[hasValIdx] = hasVal + "," + addVal;
			return String.join(",", items) + ",";
		}
		return null;
	}
	
	/**
	 * 核算组织发生变化事件
	 */
	private void calOrgChanged() {
		// Storage orgs and owners depend on the accounting org, so they are cleared before cost
		// accounts are reloaded.
		getModel().setValue("mulstorageorg", null);
		getModel().setValue("mulowner", null);
		
		DynamicObjectCollection calOrgList = getModel().getDataEntity(true).getDynamicObjectCollection("mulcalorg");
		if (calOrgList == null || calOrgList.size() == 0) {
			getModel().setValue("mulcostaccount", null);
		} else {
			Set<Long> calOrgIds = new HashSet<Long>();
			for (DynamicObject calOrg : calOrgList) {
				calOrgIds.add(calOrg.getDynamicObject("fbasedataid").getLong("id"));
			}
			// The cost accounts of the new orgs replace the selection; if there are none, the
			// field is cleared.
			Set<Long> costAccountIds = OrgHelper.getCostAccountIdsByCalOrg(calOrgIds);
			if (costAccountIds != null && costAccountIds.size() > 0) {
				getModel().setValue("mulcostaccount", costAccountIds.toArray());
			} else {
				getModel().setValue("mulcostaccount", null);
			}
			// Owner type is reset to the org type whenever at least one accounting org remains.
			getModel().setValue("ownertypehead", "bos_org");
		}
		
	}

	/**
	 * 结束期间变化值
	 */
	private void endPeriodChanged() {
		// Keeps the start period no later than the end period after the end period changes.
		// Periods are compared as year*100+number, so year 10 period 7 gives 1007.
		DynamicObject startPeriod = (DynamicObject) getModel().getValue("startperiod");
		DynamicObject endPeriod = (DynamicObject) getModel().getValue("endperiod");
		if (startPeriod != null && endPeriod != null) {
			int startPeriodNumber = startPeriod.getInt("periodyear") * 100 + startPeriod.getInt("periodnumber");
			int endPeriodNumber = endPeriod.getInt("periodyear") * 100 + endPeriod.getInt("periodnumber");
			if (startPeriodNumber > endPeriodNumber) {
				// The start period is pulled back to the new end period; the end period itself is
				// not changed.
				getModel().setValue("startperiod", endPeriod.getPkValue());
			}
		}
	}
	
	/**
	 * 开始期间变化值
	 */
	private void startPeriodChanged() {
		// Mirror of endPeriodChanged: a start period later than the end period moves the end
		// period forward to match it.
		DynamicObject startPeriod = (DynamicObject) getModel().getValue("startperiod");
		DynamicObject endPeriod = (DynamicObject) getModel().getValue("endperiod");
		if (startPeriod != null && endPeriod != null) {
			int startPeriodNumber = startPeriod.getInt("periodyear") * 100 + startPeriod.getInt("periodnumber");
			int endPeriodNumber = endPeriod.getInt("periodyear") * 100 + endPeriod.getInt("periodnumber");
			if (startPeriodNumber > endPeriodNumber) {
				getModel().setValue("endperiod", startPeriod.getPkValue());
			}
		}
	}
	
	/**
	 * 仓库变化值
	 */
	private void warehouseChanged() {
		// Locations belong to warehouses, so a warehouse change clears the location selection.
		getModel().setValue("mullocation", null);
	}

	/**
	 * 库存组织变化值
	 */
	private void storageOrgChanged() {
		// Warehouses depend on storage orgs, so a storage org change clears the warehouse
		// selection.
		getModel().setValue("mulwarehouse", null);
	}

	/**
	 * 成本账簿变化值
	 */
	private void costAccountChanged() {
		// Resets ranges and all owner selections, then derives the local currency and default
		// period span from the selected cost accounts. With no accounts it clears currency and
		// both periods and returns.
		DynamicObjectCollection costaccounts = getModel().getDataEntity(true).getDynamicObjectCollection("mulcostaccount");
		getModel().setValue("mulcalrange", null);
		getModel().setValue("mulowner", null);
		getModel().setValue("mulsupplierownerfrom", null);
		getModel().setValue("mulcustomerownerfrom", null);
		if (costaccounts == null || costaccounts.size() == 0) {
			getModel().setValue("localcurrency", null);
			getModel().setValue("startperiod", null);
			getModel().setValue("endperiod", null);
			return;
		}
		Set<Object> calpolicyIdSet = new HashSet<>();
		Set<Long> costaccountIdSet = new HashSet<>();
		for (DynamicObject costaccount : costaccounts) {
			calpolicyIdSet.add(costaccount.getDynamicObject("fbasedataid").getDynamicObject("calpolicy").getPkValue());
			costaccountIdSet.add(costaccount.getDynamicObject("fbasedataid").getLong("id"));
		}
		// With several costing policies, the currency of the first row the query returns becomes
		// the local currency.
		DynamicObjectCollection coll = QueryServiceHelper.query("cal_bd_calpolicy", "id,currency", new QFilter[] { new QFilter("id", "in", calpolicyIdSet) });
		getModel().setValue("localcurrency", coll.get(0).get("currency"));
		// Accounts without a current period are skipped; if none has one, both periods are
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
			getModel().setValue("startperiod", null);
			getModel().setValue("endperiod", null);
			return;
		}
		// The span runs from the smallest to the largest current-period id, ordered by id rather
		// than by year and number.
		Long maxid = Collections.max(periodIds);
		Long minid = Collections.min(periodIds);
		getModel().setValue("startperiod", periodIds.size() == 0 ? null : minid);
		getModel().setValue("endperiod", periodIds.size() == 0 ? null : maxid);
	}

	/**
	 * Validates the panel before a query, fills in a default sum column when a total option is on,
	 * and stores the built parameter for the report. A false return stops the query; only an empty
	 * showkeycols fails without a message.
	 */
	@Override
	public boolean verifyQuery(ReportQueryParam queryParam) {
		DynamicObject dataEntity = getModel().getDataEntity(true);
		DynamicObjectCollection calOrgList = dataEntity.getDynamicObjectCollection("mulcalorg");
		DynamicObjectCollection costaccountList = dataEntity.getDynamicObjectCollection("mulcostaccount");
		DynamicObject startPeriod = (DynamicObject) getModel().getValue("startperiod");
		DynamicObject endPeriod = (DynamicObject) getModel().getValue("endperiod");
		if (calOrgList == null || calOrgList.size() == 0
				|| costaccountList == null || costaccountList.size() == 0
				|| startPeriod == null || endPeriod == null) {
			getView().showTipNotification(
					ResManager.loadKDString("请检查必录项", "StockGatherRptFormPlugin_0", "fi-cal-report", new Object[0]));
			return false;
		}
		
		String colsStr = (String) getModel().getValue("showkeycols");
		if (StringUtils.isEmpty(colsStr)) {
			return false;
		}
		
		Set<Long> costaccountIdSet = new HashSet<>();
		for (DynamicObject costaccount : costaccountList) {
			costaccountIdSet.add(costaccount.getDynamicObject("fbasedataid").getLong("id"));
		}
		Set<Object> calpolicyPeriodtype = new HashSet<Object>();
		
		//查询成本账簿，核算方案及币别相关信息
		DynamicObjectCollection costAccountInfoS = QueryServiceHelper.query("cal_bd_costaccount", 
				"calpolicy.periodtype,calpolicy.currency,calpolicy.currency.amtprecision", 
				new QFilter[] { new QFilter("id", "in", costaccountIdSet) });
		
		//取具有最高“金额精度”的币别id, 如果参与核算的成本账簿不只一个，默认币别 =取具有最高“金额精度”的币别id，
		Long defaultCurrency = 0L; 
		// Maps amount precision to currency, so two currencies with the same precision keep the
		// one read last.
		Map<Integer, Long> currencyAmtprecisionMap = new HashMap<>(16);
		Set<Integer> amtprecisionSet = new HashSet<>(16);
		for (DynamicObject calpolicy : costAccountInfoS) {
			calpolicyPeriodtype.add(calpolicy.get("calpolicy.periodtype"));
			Long currencyId = calpolicy.getLong("calpolicy.currency");
			int amtprecision = calpolicy.getInt("calpolicy.currency.amtprecision");
			amtprecisionSet.add(amtprecision);
			currencyAmtprecisionMap.put(amtprecision, currencyId);
		}
		
		if (!amtprecisionSet.isEmpty()) {
			// Example: precisions 2 and 4 from two accounts pick the currency mapped to 4 as the
			// default currency.
			defaultCurrency = currencyAmtprecisionMap.get(Collections.max(amtprecisionSet));
		}
		
		// Cost accounts whose policies use different period types cannot be reported together.
		if (calpolicyPeriodtype.size() > 1) {
			getView().showTipNotification(
				ResManager.loadKDString("所选的期间类型不一致，不允许同时选择", "StockGatherRptFormPlugin_1", 
					"fi-cal-report", new Object[0]));
			return false;
		}
		
		
		// Same year*100+number encoding as the period change handlers, so period 12 of one year
		// sorts before period 1 of the next.
		int startPeriodNumber = startPeriod.getInt("periodyear") * 100 + startPeriod.getInt("periodnumber");
		int endPeriodNumber = endPeriod.getInt("periodyear") * 100 + endPeriod.getInt("periodnumber");
		if (endPeriodNumber < startPeriodNumber) {
			getView().showTipNotification(
					ResManager.loadKDString("结束期间必须大于等于开始期间", "StockGatherRptFormPlugin_1", "fi-cal-report",
							new Object[0]));
			return false;
		}
		
		boolean showtotalflag = dataEntity.getBoolean("calshowtotal");
		boolean onlyshowsumrow = dataEntity.getBoolean("onlyshowsumrow");
		boolean topsumrow = dataEntity.getBoolean("topsumrow");
		// A sum column is needed only when totals, sum rows only, or top sum rows are requested.
		if (showtotalflag || onlyshowsumrow || topsumrow) {
			boolean hasSumCols = false;
			String sumColsStr = (String) getModel().getValue("sumkeycols");
			if (!StringUtils.isEmpty(sumColsStr)) {
				String[] sumColsStrs = sumColsStr.split(",");
				for (String sumCol : sumColsStrs) {
					if (!StringUtils.isEmpty(sumCol)) {
						hasSumCols = true;
						break;
					}
				}
			}
			// No non-empty sum entry exists, so one is chosen from the show columns.
			if (!hasSumCols) {
				String showColsStr = (String) getModel().getValue("showkeycols");
				List<String>  sumColList= new ArrayList<>(16);
				if (!StringUtils.isEmpty(showColsStr)) {
					String[] showColsStrs = showColsStr.split(",");
					for (String showCol : showColsStrs) {
						if (!StringUtils.isEmpty(showCol)) {
							sumColList.add(showCol);
						}
					}
				}
				if (!sumColList.isEmpty()) {
					FilterInfo filter = queryParam.getFilter();
					// Three entries means only the mandatory columns remain, so material is used.
					// Otherwise the first entry other than material, calorg, costaccount and
					// ownertype is used; for "calorg,costaccount,material,warehouse," that is
					// warehouse.
					if (sumColList.size() == 3) {
						getModel().setValue("sumkeycols", ",material,");
						// The filter item is updated as well as the model, so the query now being
						// checked carries the chosen sum column.
						filter.getFilterItem("sumkeycols").setValue(",material,");
					} else {
						for (String sumCol : sumColList) {
							if ("material".equals(sumCol) || "calorg".equals(sumCol) 
									|| "costaccount".equals(sumCol) || "ownertype".equals(sumCol)) {
								continue;
							}
							getModel().setValue("sumkeycols", ","+sumCol+",");
							filter.getFilterItem("sumkeycols").setValue(","+sumCol+",");
							break;
						}
					}
				}
				
			}
		}
		
		// Built only after every check has passed, so buildStockGatherSumReportParam can rely on
		// both periods and at least one cost account.
		StockDiffGatherSumReportParam stockGatherSumReportParam = buildStockGatherSumReportParam(dataEntity, costAccountInfoS, queryParam);
		
		stockGatherSumReportParam.setDefaultCurrency(defaultCurrency);//默认币别赋值
		
		stockGatherSumReportParam.setShowtotalflag(showtotalflag);
		stockGatherSumReportParam.setOnlyShowSumRow(onlyshowsumrow);
		stockGatherSumReportParam.setTopSumRow(topsumrow);
		// Stored in the custom parameters under the parameter class's full name as the key.
		getQueryParam().getCustomParam().put(StockDiffGatherSumReportParam.class.getName(), stockGatherSumReportParam);
		return super.verifyQuery(queryParam);
	}

	/**
	 * Copies the panel values into a new parameter object: cost accounts, period order, period
	 * bounds, display flags, currency, owner, org, storage, material and category filters, and
	 * key-column metadata.
	 */
	private StockDiffGatherSumReportParam buildStockGatherSumReportParam(DynamicObject dataEntity,
			DynamicObjectCollection costAccountInfoS, ReportQueryParam queryParam) {

		// 库存差异汇总表参数
		StockDiffGatherSumReportParam stockGatherSumReportParam = new StockDiffGatherSumReportParam();

		// 核算成本账簿id放入集合中
		Set<Long> costaccountIdSet = new HashSet<>();
		// Reads the cost accounts again from the data entity rather than reusing the query rows
		// passed in.
		DynamicObjectCollection costaccounts = dataEntity.getDynamicObjectCollection("mulcostaccount");
		for (DynamicObject costaccount : costaccounts) {
			costaccountIdSet.add(costaccount.getDynamicObject("fbasedataid").getLong("id"));
		}
		stockGatherSumReportParam.setCostaccountIdSet(costaccountIdSet);

		// Every non-adjustment period of the selected period types, ordered by year then number
		// and encoded as year*100+number. Example: year 10 periods 11, 12 and year 11 period 1
		// give 1011, 1012, 1101.
		List<Integer> periodNumberList = new ArrayList<Integer>(16); // 按年月排序的periodnumber
		// 查询所选成本账簿的期间类型
		DynamicObjectCollection costAccountInfos = QueryServiceHelper.query("cal_bd_costaccount", "calpolicy.periodtype", new QFilter[] { new QFilter("id", "in", costaccountIdSet) });
		Set<Object> periodtypeSet = new HashSet<>(16);
		for (DynamicObject costAccount : costAccountInfos) {
			periodtypeSet.add(costAccount.get("calpolicy.periodtype"));
		}
		QFilter q = new QFilter("periodtype", "in", periodtypeSet);
		// Adjustment periods are left out, so the list holds only the regular periods.
		q.and(new QFilter("isadjustperiod", "=", Boolean.FALSE));
		DynamicObjectCollection coll = QueryServiceHelper.query("bd_period", "id,periodyear,periodnumber", new QFilter[] { q }, "periodyear asc,periodnumber asc");

		// 获取排序后的年月顺序
		for (DynamicObject info : coll) {
			int periodNumber = info.getInt("periodyear") * 100 + info.getInt("periodnumber");
			periodNumberList.add(periodNumber);
		}

		// 按时间顺序排列后的期间放入参数对象中
		stockGatherSumReportParam.setPeriodNumberList(periodNumberList);
		// startperiod,endperiod过滤条件，并把始期间放入参数中
		DynamicObject startperiod = dataEntity.getDynamicObject("startperiod");
		stockGatherSumReportParam.setStartPeriod(startperiod);
		DynamicObject endperiod = dataEntity.getDynamicObject("endperiod");
		stockGatherSumReportParam.setEndPeriod(endperiod);
		// startperiod,endperiod过滤条件
		int filter_startPeriodNumber = startperiod.getInt("periodyear") * 100 + startperiod.getInt("periodnumber");
		// The bounds use the same year*100+number encoding as the period list, so they can be
		// compared with its entries directly.
		stockGatherSumReportParam.setFilter_startPeriodNumber(filter_startPeriodNumber);
		int filter_endPeriodNumber = endperiod.getInt("periodyear") * 100 + endperiod.getInt("periodnumber");
		stockGatherSumReportParam.setFilter_endPeriodNumber(filter_endPeriodNumber);

		// 按期间汇总
		boolean isGroupByPeriod = dataEntity.getBoolean("groupbyperiod");
		stockGatherSumReportParam.setGroupByPeriod(isGroupByPeriod);

		// 不显示无收发数据
		boolean noShowZeroInOut = dataEntity.getBoolean("noshowzeroinout");
		stockGatherSumReportParam.setNoShowZeroInOut(noShowZeroInOut);
		
		// 仅显示汇总行
		boolean onlyshowsumrow = dataEntity.getBoolean("onlyshowsumrow");
		stockGatherSumReportParam.setOnlyShowSumRow(onlyshowsumrow);
		
		// 顶部显示汇总行
		boolean topsumrow = dataEntity.getBoolean("topsumrow");
		stockGatherSumReportParam.setTopSumRow(topsumrow);

		// 是否显示明细行
		boolean showdetail = dataEntity.getBoolean("showdetail");
		stockGatherSumReportParam.setShowdetail(showdetail);

		// 本位币
		Long currencyId = dataEntity.getDynamicObject("localcurrency").getLong("id");
		// Expects localcurrency to be set; costAccountChanged fills it whenever at least one cost
		// account is selected.
		stockGatherSumReportParam.setCurrencyId(currencyId);

		// 货主过滤
		DynamicObjectCollection filter_ownerFrom = null;
		// The owner type decides which of the three owner fields supplies the owner filter; any
		// other or empty type leaves it null.
		String filter_ownertype = dataEntity.getString("ownertypehead");
		stockGatherSumReportParam.setOwnertype(filter_ownertype);// 货主类型放入参数对象
		if (StringUtils.isNotEmpty(filter_ownertype)) {
			if ("bos_org".equals(filter_ownertype)) {
				filter_ownerFrom = dataEntity.getDynamicObjectCollection("mulowner");
			} else if ("bd_supplier".equals(filter_ownertype)) {
				filter_ownerFrom = dataEntity.getDynamicObjectCollection("mulsupplierownerfrom");
			} else if ("bd_customer".equals(filter_ownertype)) {
				filter_ownerFrom = dataEntity.getDynamicObjectCollection("mulcustomerownerfrom");
			}
		}
		stockGatherSumReportParam.setOwnerFrom(filter_ownerFrom);// 货主放入参数对象

		// 核算范围过滤条件
		DynamicObjectCollection filter_mulcalrange = dataEntity.getDynamicObjectCollection("mulcalrange");
		stockGatherSumReportParam.setMulcalrange(filter_mulcalrange);

		// 库存组织过滤条件
		DynamicObjectCollection filter_storageOrg = dataEntity.getDynamicObjectCollection("mulstorageorg");
		stockGatherSumReportParam.setStorageOrg(filter_storageOrg);

		// 仓库过滤条件
		DynamicObjectCollection filter_warehouse = dataEntity.getDynamicObjectCollection("mulwarehouse");
		stockGatherSumReportParam.setWarehouse(filter_warehouse);

		// 库位过滤条件
		DynamicObjectCollection filter_location = dataEntity.getDynamicObjectCollection("mullocation");
		stockGatherSumReportParam.setLocation(filter_location);
		
		// 物料过滤条件
		DynamicObjectCollection filter_materialFrom = dataEntity.getDynamicObjectCollection("mulmaterial");
		stockGatherSumReportParam.setMaterialFrom(filter_materialFrom);
		DynamicObject filter_materialTo = dataEntity.getDynamicObject("materialto");
		stockGatherSumReportParam.setMaterialTo(filter_materialTo);
		
		// 仓库组过滤条件
		DynamicObjectCollection mulwarehsgroup = dataEntity.getDynamicObjectCollection("mulwarehsgroup");
		stockGatherSumReportParam.setMulwarehsgroup(mulwarehsgroup);
		
		// 存货类别
		DynamicObjectCollection mulmatcategory = dataEntity.getDynamicObjectCollection("mulmatcategory");
		stockGatherSumReportParam.setMatcategory(mulmatcategory);

		// 展示关键列
		String colsStr = (String) getModel().getValue("showkeycols");
		// Each non-empty show column is mapped to its property on the column report entity, and
		// the raw string is stored with the map.
		String[] showKeyCols = colsStr.split(",");
		MainEntityType entityType = MetadataServiceHelper.getDataEntityType("cal_stockdif_sum_col_repo");
		Map<String, IDataEntityProperty> dataEntityPropertyMap = new HashMap<>();
		for (String showKeyCol : showKeyCols) {
			if (!StringUtils.isEmpty(showKeyCol)) {
				IDataEntityProperty property = entityType.findProperty(showKeyCol);
				dataEntityPropertyMap.put(showKeyCol, property);
			}
		}
		stockGatherSumReportParam.setColsStr(colsStr);
		stockGatherSumReportParam.setDataEntityPropertyMap(dataEntityPropertyMap);

		// 设置参数——新余额模型标识
		stockGatherSumReportParam.setNewBalanceFlag(isNewBalance);

		// 核算组织id放入参数对象中
		DynamicObjectCollection calOrgList = getModel().getDataEntity(true).getDynamicObjectCollection("mulcalorg");
		// The org id set is set only when at least one accounting org is selected; otherwise the
		// parameter keeps its default.
		if(calOrgList != null  && calOrgList.size() > 0){
            Set<Long> calOrgIds = new HashSet<Long>();
            for(DynamicObject calOrg : calOrgList){
                calOrgIds.add(calOrg.getDynamicObject("fbasedataid").getLong("id"));
            }
            stockGatherSumReportParam.setCalorgIdSet(calOrgIds);
        }

		FilterInfo filterInfo = queryParam.getFilter();
		// 存货类别
		DynamicObjectCollection categorys = filterInfo.getDynamicObjectCollection("mulmatcategory");
		// The category helper takes categories, cost accounts and owners from the query's filter
		// info instead of the data entity.
		DynamicObjectCollection costaccountCol = filterInfo.getDynamicObjectCollection("mulcostaccount");
		DynamicObjectCollection owner = filterInfo.getDynamicObjectCollection("mulowner");
		stockGatherSumReportParam.initMaterialCategoryHelper(categorys, colsStr, costaccountCol, filter_ownertype, owner);

		// 库存类型
		DynamicObjectCollection filter_invType = dataEntity.getDynamicObjectCollection("mulinvtype");
		stockGatherSumReportParam.setFilter_invType(filter_invType);
		// 库存状态 
		DynamicObjectCollection filter_invStatus = dataEntity.getDynamicObjectCollection("mulinvstatus");
		stockGatherSumReportParam.setFilter_invStatus(filter_invStatus);

		//辅助属性
		List<Object> auxptyIds = CalAuxptyFilterHelper.getAuxptyIds(this.getView().getModel());
		// Auxiliary property ids come from the helper reading the view model's entry rows.
		stockGatherSumReportParam.setAuxptyIds(auxptyIds);

		return stockGatherSumReportParam;
	}
	
	
	/**
	 * 根据期间year,month获取期间对象
	 */
	public DynamicObject getPeriodByYearMonth(long costAccountID, String selectField, int year, int month) {
		QFilter filter = new QFilter("id", "=", costAccountID);
		String fields = "calpolicy,calpolicy.periodtype";
		DynamicObject value = QueryServiceHelper.queryOne("cal_bd_costaccount", fields, new QFilter[] { filter });

		if (selectField == null) {
			selectField = "id,name,number,beginDate,enddate";
		}
		// The three conditions are combined, so at most the one period matching year, number and
		// period type is expected.
		QFilter f = new QFilter("periodyear", "=", year);
		QFilter g = new QFilter("periodnumber", "=", month);
		QFilter t = new QFilter("periodtype", "=", value.getLong("calpolicy.periodtype"));
		return BusinessDataServiceHelper.loadSingle("bd_period", selectField, new QFilter[] { f, g, t });
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		// Presets a new filter panel from the user's current org: the accounting org, its cost
		// account, currency and periods. It then hides columns not meant for the grid filter and
		// fills the sum-key choices.
		super.afterCreateNewData(e);
		// 核算组织
		Long userId = UserServiceHelper.getCurrentUserId();
		// The org from the request context, with the user id, is used to pick an accounting org
		// valid for this report.
		Long userOrgId = RequestContext.get().getOrgId();
		Long calOrgId = OrgHelper.getCalOrgByUserOrg(userId, userOrgId, "cal_stockdif_gather_newpt");
		if (calOrgId != null && calOrgId != 0) {
			Long[] ids = { calOrgId };
			getModel().setValue("mulcalorg", ids);
			DynamicObject costAccount = OrgHelper.getCostAccountByCalOrg(calOrgId);
			if (costAccount != null) {
				getModel().setValue("mulcostaccount", new Long[] {costAccount.getLong("id") });
				// Called directly so currency and periods are filled in as soon as the cost
				// account is set.
				costAccountChanged();
			}
		}
		ReportUtil.setOwnerVisible(getModel(), getView(), "mulcalorg");
		resetFilterGrid();
		setSumKeyCol();
		CalAuxptyFilterHelper.setAuxEntryEnable(this.getView().getModel(), this.getView());
	}
	
	
	/**
	 * Fills the sum-key combo with the show columns that exist on the column report entity,
	 * leaving out costaccount, calorg and ownertype. Material gets a fixed localized label; others
	 * use the property's display name. With no valid column, the combo's items are left as they
	 * were.
	 */
	private void setSumKeyCol() {
		String colsStr = (String) getModel().getValue("showkeycols");
		List<ComboItem> propertyItems = new ArrayList<ComboItem>(16);
		// 根据展示关键列初始化汇总关键字的备选值
		if (!StringUtils.isEmpty(colsStr)) {
			String[] colsStrs = colsStr.split(",");
			DataEntityPropertyCollection properties = EntityMetadataCache
					.getDataEntityType("cal_stockdif_sum_col_repo")
					.getProperties();
			for (String col : colsStrs) {
				if (!col.isEmpty() && properties.containsKey(col)
						&& !"costaccount".equals(col) && !"calorg".equals(col)
						&& !"ownertype".equals(col)) {
					ComboItem item = null;
					if ("material".equals(col)) {
						item = new ComboItem(new LocaleString(
								ResManager.loadKDString("存货",
										"StockGatherReportBplatForm_1",
										"fi-cal-report",
										new Object[0])), col);
					} else {
						item = new ComboItem(properties.get(col)
								.getDisplayName(), col);
					}
					propertyItems.add(item);
				}
			}
		}
		if (propertyItems.size() > 0) {
			ComboEdit sumkeycols = this
					.getControl("sumkeycols");
			sumkeycols.setComboItems(propertyItems);
		}
	}
	
	
	/**
	 * Keeps only the filter-grid columns that filterGrid accepts, preserving their order.
	 */
	private void resetFilterGrid() {
		FilterGrid filterGrid = getView().getControl("commonfs");
		List<Map<String, Object>> filterColumns = filterGrid.getFilterColumns();
		List<Map<String, Object>> cols = new ArrayList<Map<String, Object>>(filterColumns.size());
		String fieldName = null;
		for (Map<String, Object> info : filterColumns) {
			fieldName = (String) info.get("fieldName");
			if(filterGrid(fieldName)){
				cols.add(info);
			}
		}
		filterGrid.setFilterColumns(cols);
	}
	
	/**
	 * Judges a column by the part of its name before the first dot. Example: "warehouse.number" is
	 * dropped because warehouse is in the set, while "lot.number" is kept. The two tracknumber
	 * fields are matched by full name.
	 */
	private boolean filterGrid(String fieldName){
		String[] split = fieldName.split("\\.");
		Set<String> removedPros = new HashSet<>(16);
		removedPros.add("costaccount");
		removedPros.add("calorg");
		removedPros.add("material");
		removedPros.add("owner");
		removedPros.add("ownertype");
		removedPros.add("storageorgunit");
		removedPros.add("warehouse");
		removedPros.add("location");
		removedPros.add("year");
		removedPros.add("month");
		removedPros.add("period");
		removedPros.add("endperiod");
		removedPros.add("baseunit");
		removedPros.add("currency");
		removedPros.add("qtyprecision");
		removedPros.add("calrange");
		removedPros.add("accounttype");
		removedPros.add("periodnumber");
		removedPros.add("materialnumber");
		removedPros.add("assist");
		removedPros.add("warehsgroup");
		removedPros.add("materialcategory");
		removedPros.add("fid");
		removedPros.add("mversion");
		removedPros.add("costelementname");
		removedPros.add("costelementnumber");
		removedPros.add("costsubelementnumer");
		removedPros.add("costsubelementname");
		return !removedPros.contains(split[0]) && !"tracknumber.name".equals(fieldName) && !"tracknumber.description".equals(fieldName);
	}
	
	
	  // 存货名称超链接
    private void hyperLinkMaterialNameClick(HyperLinkClickEvent evt) {

        // 新建一个过滤参数，用于参数回填
        ReportQueryParam queryParam = new ReportQueryParam();

        // 1.获取当前过滤参数
        FilterInfo filter = getView().getQueryParam().getFilter().clone();
        // 获取当前列表行的数据
        DynamicObject row = evt.getRowData();
        // Builds a detail-report query from the clicked row. The current filter is cloned, the
        // row's key columns are copied in, summary-only items are removed, and show columns absent
        // from the panel become extra filter-grid rows.
        String colsStr = (String) getModel().getValue("showkeycols");
        String[] showKeyCols = colsStr.split(",");
        Set<String> showKeyColsSet = new HashSet<>(16);
        for (String showKeyCol : showKeyCols) {
            if (!StringUtils.isEmpty(showKeyCol)) {
                showKeyColsSet.add(showKeyCol);
            }
        }
        Set<String> needSendToDetail = new HashSet<>(16);
        needSendToDetail.addAll(showKeyColsSet);

        // 2.判断参数中是否包含 货主 字段
        if (StockDiffBplatReportUtil.hasGroupByName(showKeyColsSet, "owner")) {
            // 参数包含则赋值
            String ownerType = row.getString("ownertype");
            // The owner value goes to the field that matches the row's owner type, and the head
            // owner type is set to match.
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

        //3.库存组织
        if (StockDiffBplatReportUtil.hasGroupByName(showKeyColsSet, "storageorgunit")) {
            // Narrows the detail query to the row's storage org when that column is grouped.
            filter.getFilterItem("mulstorageorg").setValue(row.getDynamicObject("storageorgunit"))
                    ;
        }

        // 4.仓库组
        if (StockDiffBplatReportUtil.hasGroupByName(showKeyColsSet, "warehsgroup")) {
            // A row with no warehouse group asks the detail report for records with an empty group
            // instead of leaving the group open.
            DynamicObject warehsgroup = row.getDynamicObject("warehsgroup");
            if (warehsgroup == null) {
                filter.addFilterItem("onlyqueryemptygroup", Boolean.TRUE);
            } else {
                filter.getFilterItem("mulwarehsgroup").setValue(warehsgroup);
            }
        }

        //5.仓库
        if (StockDiffBplatReportUtil.hasGroupByName(showKeyColsSet, "warehouse")) {
            // Narrows the detail query to the row's warehouse when that column is grouped.
            filter.getFilterItem("mulwarehouse").setValue(
                    row.getDynamicObject("warehouse"));
        }

        // 6.库位
        if (StockDiffBplatReportUtil.hasGroupByName(showKeyColsSet, "location")) {
            // A blank location text means the row has no location, so the location filter is left
            // as it was.
            String locationNumber = row.getString("location");
            if (locationNumber != null && StringUtils.isNotEmpty(locationNumber.trim()))
                filter.getFilterItem("mullocation").setValue(row.getDynamicObject("location"));
        }

        //7.存货类别
        if (StockDiffBplatReportUtil.hasGroupByName(showKeyColsSet, "materialcategory")) {
            // Narrows the detail query to the row's material category when that column is grouped.
            filter.getFilterItem("mulmatcategory").setValue(row.getDynamicObject("materialcategory"));
        }

        // 8.存货
        DynamicObject info = new DynamicObject(MetadataServiceHelper.getDataEntityType("bd_material"));
        info.set("id", row.getDynamicObject("material").get("id"));
        DynamicObjectCollection coll = new DynamicObjectCollection();
        coll.add(info);
        filter.getFilterItem("mulmaterial").setValue(coll);
        filter.getFilterItem("materialto").setValue(info);

        // 9.展示关键字段,删除掉
        filter.getFilterItem("noshowzeroinout").setValue(Boolean.FALSE);
        filter.getFilterItem("onlyshowsumrow").setValue(Boolean.FALSE);
        filter.getFilterItem("topsumrow").setValue(Boolean.FALSE);
        // Read before the item is removed below; it decides how the row's period text is parsed.
        boolean groupByPeriod = filter.getFilterItem("groupbyperiod").getBoolean();
        filter.getFilterItems().remove(filter.getFilterItem("mulgrouptype"));
        filter.getFilterItems().remove(filter.getFilterItem("groupbyperiod"));
        filter.getFilterItems().remove(filter.getFilterItem("sumkeycols"));
        filter.getFilterItems().remove(filter.getFilterItem("showkeycols"));
        filter.getFilterItems().remove(filter.getFilterItem("calshowtotal"));
        filter.getFilterItems().remove(filter.getFilterItem("showqtycols"));
        filter.getFilterItems().remove(filter.getFilterItem("showtotalqty"));

        // 10.成本账簿
        DynamicObject costaccount = new DynamicObject(MetadataServiceHelper.getDataEntityType("cal_bd_costaccount"));
        costaccount.set("id", row.getDynamicObject("costaccount").get("id"));
        DynamicObjectCollection costaccountcoll = new DynamicObjectCollection();
        costaccountcoll.add(costaccount);
        filter.getFilterItem("mulcostaccount").setValue(costaccountcoll);

        //11.核算组织
        DynamicObject calOrg = new DynamicObject(MetadataServiceHelper.getDataEntityType("bos_org"));
        calOrg.set("id", row.getDynamicObject("calorg").get("id"));
        DynamicObjectCollection calOrgcoll = new DynamicObjectCollection();
        calOrgcoll.add(calOrg);
        filter.getFilterItem("mulcalorg").setValue(calOrgcoll);

        // 12.期间以及按期间汇总处理
        Long costAccountId = row.getDynamicObject("costaccount").getLong("id");
        // Grouped by period, the row holds "start-end" as two year*100+number values. Example:
        // "1201-1203" gives year 12 period 1 and year 12 period 3 as the bounds.
        if (groupByPeriod) {
            String periodnumber = row.getString("periodnumber");
            int startYearNumber = Integer.parseInt(periodnumber.split("-")[0]);
            int endYearNumber = Integer.parseInt(periodnumber.split("-")[1]);
            DynamicObject startPeriod = getPeriodByYearMonth(costAccountId, null, startYearNumber / 100,
                    startYearNumber % 100);
            DynamicObject endPeriod = getPeriodByYearMonth(costAccountId, null, endYearNumber / 100, endYearNumber % 100);
            filter.getFilterItem("startperiod").setValue(startPeriod);
            filter.getFilterItem("endperiod").setValue(endPeriod);
        } else {
            // Otherwise the row holds one encoded period, used for both bounds; 1203 is year 12
            // period 3.
            int periodnumber = Integer.parseInt(row.getString("periodnumber"));
            DynamicObject period = getPeriodByYearMonth(costAccountId, null, periodnumber / 100, periodnumber % 100);
            filter.getFilterItem("startperiod").setValue(period);
            filter.getFilterItem("endperiod").setValue(period);
        }

        queryParam.setFilter(filter);

        // 13.界面上没有的展示关键列转为过滤条件
        ReportShowParameter showParameter = new ReportShowParameter();
        // Extra conditions are appended to the condition held in the common filter grid's state,
        // which the detail parameter then carries.
        FilterGrid grid = (FilterGrid) getControl("commonfs");
        FilterCondition condition = grid.getFilterGridState().getFilterCondition();
        MainEntityType type = MetadataServiceHelper.getDataEntityType(grid.getEntityNumber());

        // Set per column in the loop below to choose between the raw field name and its number
        // subfield.
        boolean isBaseData = false;
        // 先找到界面有的过滤项
        Set<String> pageQueryFields = new HashSet<String>();
        // 界面有的过滤项
        Container container = (Container) this.getView().getControl("fsap");
        // Panel field keys are collected with a leading "mul" stripped, so "mulwarehouse" counts
        // as warehouse and is not sent again as a grid row.
        List<Control> items = container.getItems();
        for (Control item : items) {
            String key = item.getKey();
            if (!StringUtils.isEmpty(key) && key.startsWith("mul")) {
                pageQueryFields.add(key.substring(3));
            } else if (!StringUtils.isEmpty(key)) {
                pageQueryFields.add(key);
            }
        }
        // Lot and project are removed from the panel set so they are sent as grid conditions even
        // when a panel field carries those names.
        if (needSendToDetail != null && !needSendToDetail.isEmpty()) {
            // 需要将下面的字段与filtercondition中的lot，project字段区分开，否则即使没有在外面放lot或project条件，也可能影响
            pageQueryFields.remove("lot");
            pageQueryFields.remove("project");

            // Only show columns that have no matching panel field remain to be sent.
            needSendToDetail.removeAll(pageQueryFields);
            // ownertype 不用与过滤对比
            // group 名称与数据实体中存在差异
            // materialcategory 名称与数据实体中存在差异
            needSendToDetail.remove("ownertype");
            // Owner type, group and category are excluded because they are not compared this way;
            // storage org is already in the filter.
            needSendToDetail.remove("group");
            needSendToDetail.remove("materialcategory");
            // 库存组织已放到过滤条件里
            needSendToDetail.remove("storageorgunit");
            for (String needSend : needSendToDetail) {
                if (showKeyColsSet.contains(needSend)) {
                    // The row value decides the comparison: null gives an is-null row, anything
                    // else an equals row.
                    Object obj = row.get(needSend);

                    SimpleFilterRow filterRow = new SimpleFilterRow();
                    // Each row uses logic "0" as its link to the other condition rows.
                    filterRow.setLogic("0");
                    IDataEntityProperty pro = type.findProperty(needSend);

                    if (pro instanceof FlexProp) {// 辅助属性不加入过滤条件
                    } else {
                        // Basedata columns are compared on their number subfield. A column with no
                        // property on the entity matches no instanceof test and is sent as a plain
                        // field with the plain is-null or equals type.
                        isBaseData = pro instanceof BasedataProp;
                        needSend = isBaseData ? (needSend + ".number") : needSend;
                        if (obj == null) {
                            filterRow.setFieldName(needSend);
                            filterRow.setCompareType(getIsNull(pro));
                        } else {
                            filterRow.setFieldName(needSend);
                            filterRow.setCompareType(getEqual(pro));
                            List<FilterValue> vals = new ArrayList<FilterValue>(1);
                            FilterValue fVal = new FilterValue();
                            // The value is read again under the possibly renamed key, so a
                            // basedata column supplies its number.
                            Object val = row.get(needSend);
                            if (pro instanceof DateTimeProp) {
                                if (val instanceof Date) {
                                    // Date values are turned into text with the property's own
                                    // date format before they go into the filter row.
                                    val = ((DateTimeProp) pro).getDateFormat().format((Date) val);
                                }
                            }
                            fVal.setValue(val);
                            vals.add(fVal);
                            filterRow.setValue(vals);
                        }
                        condition.getFilterRow().add(filterRow);
                    }
                }
            }
        }

        StockDiffDetailReportParam stockDetailRptParam = new StockDiffDetailReportParam();
        stockDetailRptParam.setCondition(condition);
        // When the assist column is grouped, the row's auxiliary property id is sent and the
        // entry-based infos are cleared. Otherwise the infos from the panel's auxiliary entries
        // are sent and the id is left null.
        if (BplatReportUtil.hasGroupByName(showKeyColsSet, "assist")) {
            DynamicObject auxpty = row.getDynamicObject("assist");
            if (auxpty != null) {
                stockDetailRptParam.setAuxptyId(auxpty.getLong("id"));
            }
            stockDetailRptParam.setAuxptyInfos(null);
        } else {
            //设置辅助属性
            stockDetailRptParam.setAuxptyId(null);
            stockDetailRptParam.setAuxptyInfos(CalAuxptyFilterHelper.getAuxptyInfos(getModel()));
        }
        // The detail parameter travels as a JSON string under its class's full name, with the
        // rebuilt query, to the detail report form in a new main tab.
        showParameter.setCustomParam(StockDiffDetailReportParam.class.getName(),
                SerializationUtils.toJsonString(stockDetailRptParam));
        showParameter.setFormId("cal_stockdif_det_newrpt");
        showParameter.setQueryParam(queryParam);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        getView().showForm(showParameter);
    }
    
    /**
     * Same normalisation as changedShowKeyCols with two differences. No mandatory columns are
     * appended, and an extra rule makes assist require material. An empty value is left untouched.
     */
    private void changedSumKeyCols(PropertyChangedArgs e) {
    	String colsStr = (String) getModel().getValue("sumkeycols");
    	if (!StringUtils.isEmpty(colsStr)) {
    		String ownerLessCol = null;
    		String[] colsStrs = colsStr.split(",");
    		Set<String> colsStrSet = new HashSet<>(16);
    		StringBuilder sb = new StringBuilder();
    		for (String col : colsStrs) {
    			if (!StringUtils.isEmpty(col)) {
    				colsStrSet.add(col);
    				sb.append(col).append(",");
    			}
    		}
    		colsStr = sb.toString();
    		if (colsStrSet.contains("ownertype")&& !colsStrSet.contains("owner")) {
    			// Owner type without owner is blanked; the flag forces a write-back even when no
    			// pair rule fires.
    			colsStr = colsStr.replace("ownertype", " ");
    			ownerLessCol = "ownertype";
    		} 
    		
    		// 勾选货主必须勾选货主类型
    		String addOwnerType = checkCoupleItem(colsStr, "owner", "ownertype");
    		if (addOwnerType != null) {
    			colsStr = addOwnerType;
    		} 
    		// 勾选仓库必须勾选库存组织
    		String storageorgunit = checkCoupleItem(colsStr, "warehouse", "storageorgunit");
    		if (storageorgunit != null) {
    			colsStr = storageorgunit;
    		} 
    		// 勾选库位必须勾选库存组织
    		String storageorgunitT = checkCoupleItem(colsStr, "location", "storageorgunit");
    		if (storageorgunitT != null && !colsStr.contains("storageorgunit")) {
    			colsStr = storageorgunitT;
    		} 
    		// 勾选库位必须勾选仓库
    		String warehouse = checkCoupleItem(colsStr, "location", "warehouse");
    		if (warehouse != null && !colsStr.contains("warehouse")) {
    			colsStr = warehouse;
    		}
    		// 勾选辅助属性必须勾选存货
    		String material = checkCoupleItem(colsStr, "assist", "material");
    		// Material is inserted after assist only when the string does not already contain it.
    		if (material != null && !colsStr.contains("material")) {
    			colsStr = material;
    		}
    		// 勾选了改变的项才需要重新赋值
    		if (addOwnerType != null || storageorgunit != null || storageorgunitT != null || warehouse != null
    				|| ownerLessCol != null || material != null) {
    			// Written back only when a rule changed the string, so a repeated pass over the
    			// result does not write again.
    			getModel().setValue("sumkeycols", colsStr);
    		}
    	}
    }
    
	@Override
	public void afterSetModelValue(DynamicObject scheme) {
		// A loaded filter scheme can change showkeycols, so the sum-key choices are rebuilt after
		// it is applied.
		super.afterSetModelValue(scheme);
		setSumKeyCol();
	}
	
	
	/**
	 * Picks the is-null comparison that fits the property kind: item-class, item-class type
	 * (combo), or the plain one.
	 */
	private String getIsNull(IDataEntityProperty pro) {
		if (pro instanceof ItemClassProp) {
			return CompareTypeEnum.ITEMCLASSISNULL.getId();
		}
		return pro instanceof ItemClassTypeProp ? CompareTypeEnum.COMBOBOXISNULL
				.getId() : CompareTypeEnum.ISNULL.getId();
	}

	/**
	 * Picks the equals comparison the same way; item-class type properties use the checkbox-equal
	 * type.
	 */
	private String getEqual(IDataEntityProperty pro) {
		if (pro instanceof ItemClassProp) {
			return CompareTypeEnum.ITEMCLASSEQUALS.getId();
		}
		return pro instanceof ItemClassTypeProp ? CompareTypeEnum.CHECKBOXEQUAL
				.getId() : CompareTypeEnum.EQUAL.getId();
	}

	@Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        // A new auxiliary entry row needs its enabled state set like the existing rows.
        super.afterAddRow(e);
        CalAuxptyFilterHelper.setAuxEntryEnable(this.getModel(), this.getView());
    }
	
	/**
	 * Clicks are handed to the helper, which deals with entering auxiliary properties.
	 */
	@Override
	public void click(EventObject evt) {
	    //录入辅助属性处理
	    CalAuxptyFilterHelper.click(evt, this, this.getView());
	}
	
	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
	    // Results from windows opened by the auxiliary helper come back here and are applied to
	    // the view.
	    CalAuxptyFilterHelper.closedCallBack(evt, getView());
	}
	
    @Override
    public void loadOtherEntryFilter(DynamicObject scheme) {
        //辅助属性分录过滤设置
        super.loadOtherEntryFilter(scheme);
        // After the base entry filters load, the helper restores the auxiliary entry rows from the
        // scheme.
        CalAuxptyFilterHelper.loadOtherEntryFilter(scheme, this.getView().getModel(), this.getView());
    }

    /**
     * Saving a scheme stores the rows of the "auxentry" entry through the helper.
     */
    @Override
    public void setOtherEntryFilter(FilterInfo filterInfo) {
        //辅助属性分录数据保存
        CalAuxptyFilterHelper.saveEntryFilter(this.getView(), "auxentry");
    }
	
}
