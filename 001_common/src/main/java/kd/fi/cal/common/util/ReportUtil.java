/*
 * Static helpers for cost-accounting report filter forms. They react to field changes on the
 * form's data model (owner type, accounting org, warehouse group, material group standard,
 * material group, material range) by clearing dependent fields and showing or enabling the
 * matching ones. They narrow the lists that base-data pickers open with, and they turn filter
 * selections into QFilter conditions, id sets or DataSets for report queries. Form plugins call
 * the change handlers from change events and the beforeF7Select methods just before a picker
 * opens. Those picker methods end by replacing or adding to the picker's list filter. All state
 * lives in the model, view or event passed in, and many helpers query the database or dispatch a
 * business service on every call.
 */
package kd.fi.cal.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.GroupProp;
import kd.bos.entity.property.ParentBasedataProp;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.report.IReportView;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.helper.AccountingSysHelper;
import kd.fi.cal.common.helper.OrgHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.helper.ReportF7Helper;

public class ReportUtil {
	public static final String BOS_ORG = "bos_org";
	public static final String BD_SUPPLIER = "bd_supplier";
	public static final String BD_CUSTOMER = "bd_customer";
	public static final String OWNERTYPEHEAD = "ownertypehead";	//货主类型
	public static final String CALORGOWNERFROM = "mulowner";//原组织货主
	public static final String SUPPLIEROWNERFROM = "mulsupplierownerfrom";//供应商货主
	public static final String CUSTOMEROWNERFROM = "mulcustomerownerfrom";//客户货主
	public static final String OWNERTO = "ownerto";	//转入货主
	/**
	 * Field keys for the material group, its standard and the material from/to range;
	 * materialGroupStdChanged and materialGroupChanged clear them in cascade.
	 */
	public static final String MATERIALGROUP = "mulmaterialgroup";
	public static final String MATERIALGROUPSTANDARD = "materialgroupstandard";
	public static final String MATERIALFROM = "mulmaterial";
	public static final String MATERIALTO = "materialto";

	/**
	 * Reads the new owner type before clearing anything, then empties all three source-owner
	 * fields, so an owner picked under the old type never survives a type switch.
	 */
	public static void ownertypeChanged(IDataModel model, IReportView view){
		String ownertype = (String)model.getValue(OWNERTYPEHEAD);
		model.beginInit();
		model.setValue(CALORGOWNERFROM, null);
		model.setValue(CUSTOMEROWNERFROM, null);
		model.setValue(SUPPLIEROWNERFROM, null);
		model.endInit();
		// With a type chosen, the transfer-in owner field is enabled. A value other than the three
		// constants matches no case and leaves visibility as it was.
		if (StringUtils.isNotEmpty(ownertype)){
			view.setEnable(Boolean.TRUE, new String[]{OWNERTO});
			switch(ownertype){
				case BOS_ORG:
					view.setVisible(Boolean.TRUE, new String[]{CALORGOWNERFROM});
					view.setVisible(Boolean.FALSE, new String[]{CUSTOMEROWNERFROM});
					view.setVisible(Boolean.FALSE, new String[]{SUPPLIEROWNERFROM});
					view.setEnable(Boolean.TRUE,new String[]{CALORGOWNERFROM});
					break;
				case BD_SUPPLIER:view.setVisible(Boolean.FALSE, new String[]{CALORGOWNERFROM});
					view.setVisible(Boolean.FALSE, new String[]{CUSTOMEROWNERFROM});
					view.setVisible(Boolean.TRUE, new String[]{SUPPLIEROWNERFROM});
					view.setEnable(Boolean.TRUE, new String[]{SUPPLIEROWNERFROM});
					break;
				case BD_CUSTOMER:view.setVisible(Boolean.FALSE, new String[]{CALORGOWNERFROM});
					view.setVisible(Boolean.TRUE, new String[]{CUSTOMEROWNERFROM});
					view.setVisible(Boolean.FALSE, new String[]{SUPPLIEROWNERFROM});
					view.setEnable(Boolean.TRUE, new String[]{CUSTOMEROWNERFROM});
					break;
			}
		} else {
			// With no owner type, only the supplier owner field stays visible, and it is disabled
			// so nothing can be picked until a type is set.
			view.setVisible(Boolean.FALSE, new String[]{CALORGOWNERFROM});
			view.setVisible(Boolean.FALSE, new String[]{CUSTOMEROWNERFROM});
			view.setVisible(Boolean.TRUE, new String[]{SUPPLIEROWNERFROM});
			view.setEnable(Boolean.FALSE,new String[]{SUPPLIEROWNERFROM});
		}
		// Refreshes the three fields so the cleared values and new states reach the client.
		view.updateView(CALORGOWNERFROM);
		view.updateView(CUSTOMEROWNERFROM);
		view.updateView(SUPPLIEROWNERFROM);
		
	}
	
	public static void setOwnerVisible(IDataModel model, IReportView view , String calorgKey){
		// Reads the owner type from the report's saved query filter rather than from the model;
		// this assumes the view was opened with a ReportShowParameter, otherwise the cast throws.
		ReportQueryParam reportQueryParam = ((ReportShowParameter)view.getFormShowParameter()).getReportQueryParam();
		String ownerType = "";
		if (reportQueryParam != null){
			ownerType  = reportQueryParam.getFilter().getString(OWNERTYPEHEAD);
		}
		// Only the two fields that do not match the type are hidden; the matching field keeps
		// whatever visibility it already had.
		if (StringUtils.isNotEmpty(ownerType)){
			if (BOS_ORG.equals(ownerType)){
				view.setVisible(Boolean.FALSE, new String[]{SUPPLIEROWNERFROM});
				view.setVisible(Boolean.FALSE, new String[]{CUSTOMEROWNERFROM});
			} else if (BD_SUPPLIER.equals(ownerType)){
				view.setVisible(Boolean.FALSE, new String[]{CALORGOWNERFROM});
				view.setVisible(Boolean.FALSE, new String[]{CUSTOMEROWNERFROM});
			} else if (BD_CUSTOMER.equals(ownerType)){
				view.setVisible(Boolean.FALSE,new String[]{CALORGOWNERFROM});
				view.setVisible(Boolean.FALSE, new String[]{SUPPLIEROWNERFROM});
			}
		}else {
			// With no saved type, the form falls back to organisation owners and writes that type
			// into the model as well.
			view.setVisible(Boolean.FALSE, new String[]{SUPPLIEROWNERFROM});
			view.setVisible(Boolean.FALSE, new String[]{CUSTOMEROWNERFROM});
			view.setVisible(Boolean.TRUE, new String[]{CALORGOWNERFROM});
			model.setValue(OWNERTYPEHEAD,BOS_ORG);
		}
	}
	
	/**
	 * 构建货主过滤条件
	 * @param q
	 * @param filter_ownertype
	 * @param filter_owner
	 * @param entityName
	 */
	public static void getOwnerFilter(QFilter q,String filter_ownertype,DynamicObjectCollection filter_owner,String entityName){
		// An empty owner type adds nothing to q, and owners are then ignored even if some were
		// selected.
		if (StringUtils.isEmpty(filter_ownertype)){
			return;
		}
		// The owner fields sit at different paths per entity: entries under "entry" for cost
		// records, under "entryentity" for the two adjustment bills, and at the top level
		// otherwise. For cal_costrecord with type bos_org this adds entry.ownertype = 'bos_org'.
		String entry = "";
		if ("cal_costrecord".equals(entityName)){
			entry = "entry.";
		} else if ("cal_costadjustbill".equals(entityName) || "cal_stdcostdiffbill".equals(entityName)){
			entry = "entryentity.";
		}
		// q is changed in place; callers keep using the same QFilter object they passed in.
		q.and(entry + "ownertype", "=", filter_ownertype);
		// A null or empty owner selection filters by owner type alone.
		if (filter_owner != null && !filter_owner.isEmpty()){
			Set<Object> set = new HashSet<>(8);
			for(DynamicObject info : filter_owner){
				set.add(info.getPkValue());
			}
			q.and(entry + "owner", "in", set);
		}
	}
	
	/**
	 * 仓库组：变更时，仓库和库位为空
	 * @param model
	 */
	public static void warehsgroupChanged(IDataModel model){
		// The warehouse picker is limited by the chosen warehouse groups (see
		// beforeF7Select4Warehouse), so earlier warehouse and location picks may no longer fit.
		model.setValue("mulwarehouse", null);//仓库
		model.setValue("mullocation", null);//库位
	}
	
	/**
	 * 根据过滤条件获取仓库组
	 * @param filterInfo 过滤条件
	 * @return 返回仓库组Set
	 */
	public static Set<Long> getWarehsGroupSet(FilterInfo filterInfo) {
		// Collects the chosen groups plus every group whose long number starts with a chosen
		// group's long number, so subgroups are included.
		Set<Long> warehsGroupSet = new HashSet<>(8);
		@SuppressWarnings("unchecked")
		DynamicObjectCollection filter_warehsgroup = filterInfo
				.getDynamicObjectCollection("mulwarehsgroup");
		if (filter_warehsgroup != null) {
			// Starts from an always-false condition so each selected group adds an OR branch; with
			// no branches it would match nothing.
			QFilter warehsGroupF = QFilter.of("1!=1");
			for (DynamicObject info : filter_warehsgroup) {
				warehsGroupSet.add(info.getLong("id"));
				warehsGroupF.or("longnumber", "like", info.getString("longnumber") + "%");
			}
			// The query runs only when at least one group was read, so an empty collection gives
			// an empty set.
			if (!warehsGroupSet.isEmpty()) {
				DynamicObjectCollection warehsGroupColl = QueryServiceHelper.query("bd_warehousegroup", "id",
						new QFilter[] { warehsGroupF });
				for (DynamicObject warehsGroup : warehsGroupColl) {
					warehsGroupSet.add(warehsGroup.getLong("id"));
				}
			}
		}
		// 添加一组空仓库组
		else if (filterInfo.getBoolean("onlyqueryemptygroup")) {
			warehsGroupSet.add(0L);
		}
		return warehsGroupSet;
	}
	
	
	/**
	 * 仓库相关F7弹出前操作（不包括仓库组）
	 * @param e 事件
	 * @param model IDataModel
	 */
	public static void beforeF7Select4Warehouse(BeforeF7SelectEvent e,IDataModel model){
		// Uses the field "calorg" as the accounting-org key.
		beforeF7Select4Warehouse(e, model, "calorg");
	}
	
	/**
	 * 仓库F7弹出前操作
	 * @param e 事件
	 * @param model IDataModel
	 * @param calorgName 核算组织标识字段
	 */
	public static void beforeF7Select4Warehouse(BeforeF7SelectEvent e,IDataModel model,String calorgName){
		DynamicObjectCollection storageOrgs = (DynamicObjectCollection)model.getValue("mulstorageorg");
		Object calOrgObj = model.getValue(calorgName);
		// Default filter id = -1 matches no warehouse, so the picker shows nothing unless the org
		// lookup below returns ids.
		QFilter q = new QFilter("id", QCP.equals, -1L);
		Set<Object> calOrgSet = new HashSet<Object>(16);
		// The org field may hold one org or, on multi-select forms, a collection; each shape has
		// its own ReportF7Helper overload.
		if (calOrgObj instanceof DynamicObject) {
			DynamicObject calOrg = (DynamicObject)calOrgObj;
			calOrgSet = ReportF7Helper.beforeF7Warehouse(storageOrgs, calOrg);
		} 
		// 核算组织若可能为多个，则此次传入变为DynamicObjectCollection
		else if (calOrgObj instanceof DynamicObjectCollection) {

			calOrgSet = ReportF7Helper.beforeF7Warehouse(storageOrgs, (DynamicObjectCollection) calOrgObj);
		}
		// A non-empty set replaces the match-nothing default with an id IN filter.
		if (calOrgSet.size()>0) {
			q = new QFilter("id", QCP.in, calOrgSet);
		}
		
		DynamicObjectCollection mulwarehsgroup = (DynamicObjectCollection) model.getValue("mulwarehsgroup");
		// With no warehouse groups chosen, only the org-based filter is applied.
		if (CommonUtils.isNull4List(mulwarehsgroup)) {
			((ListShowParameter)e.getFormShowParameter()).getListFilterParameter().setFilter(q);
			return;
		}
		
		// 按所选仓库组及其下级仓库组（长编码前缀匹配）过滤
		Set<Long> warehsgroupIds = new HashSet<>(16);
		// Each selected row is a multi-select entry whose "fbasedataid" holds the group itself.
		// Each group runs its own prefix query, so subgroups are added group by group.
		for (DynamicObject warehsgroup : mulwarehsgroup) {
			QFilter warehsGroupF = QFilter.of("1!=1");
			DynamicObject warehsgroupDyn = warehsgroup.getDynamicObject("fbasedataid");
			warehsgroupIds.add(warehsgroupDyn.getLong("id"));

			warehsGroupF.or("longnumber", "like", warehsgroupDyn.getString("longnumber") + "%");
			DynamicObjectCollection warehsGroupColl = QueryServiceHelper.query("bd_warehousegroup", "id",
					new QFilter[] { warehsGroupF });
			for (DynamicObject warehsGroup : warehsGroupColl) {
				warehsgroupIds.add(warehsGroup.getLong("id"));
			}
		}
		// The group restriction is ANDed onto the org filter, so a warehouse must pass both.
		if (!warehsgroupIds.isEmpty()) {
			q.and("group", QCP.in, warehsgroupIds);
		}
		((ListShowParameter)e.getFormShowParameter()).getListFilterParameter().setFilter(q);
	}
	
	/** As above, with the accounting org in the first of these fields that holds a value. */
	public static void beforeF7Select4Warehouse(BeforeF7SelectEvent e,IDataModel model,String[] calorgNames){
		// Falls back to the first key when every field is empty; an empty array throws here. With
		// {"calorg","mulcalorg"}, an empty calorg and a filled mulcalorg, the second key is used.
		String calorgName = calorgNames[0];
		for (String name : calorgNames) {
			if (model.getValue(name) != null) {
				calorgName = name;
				break;
			}
		}
		beforeF7Select4Warehouse(e, model, calorgName);
	}
	
	/**
	 * 货主隐藏
	 * @param cols
	 */
	public static void hideOwnerColumns(List<AbstractReportColumn> cols){
		// Hides every column whose key contains "owner" anywhere, so "ownertype" and "ownerto" are
		// hidden too. Each column is cast to ReportColumn, so any other column type makes the cast
		// throw.
		for (AbstractReportColumn column : cols) {
			ReportColumn reportColumn = (ReportColumn)column;
			if (reportColumn.getFieldKey().contains("owner")) {
				reportColumn.setHide(true);
			}
		}
	}
	
	/**
	 * 控制组织货主F7弹出
	 * @param e
	 * @param model
	 */
	public static void beforeF7Select4Mulcalorgowner(BeforeF7SelectEvent e,IDataModel model){
		// A cost account is required because the allowed owners come from its accounting system;
		// without one the picker does not open and the user sees the message.
		DynamicObject costaccount = (DynamicObject) model.getValue("costaccount");
		if (costaccount == null) {
			throw new KDBizException(ResManager.loadKDString("请先填写成本账簿。", "ReportUtil_0",
					"fi-cal-common", new Object[0]));
		}
		Long[] ownerIsArray = AccountingSysHelper.getOwners(costaccount.getLong("id"));
		// An accounting system with no owners set up is reported as an error rather than opening
		// an empty list.
		if (ownerIsArray.length == 0){
			throw new KDBizException(ResManager.loadKDString("成本账簿的核算体系中未设置记账范围。", "ReportUtil_1",
					"fi-cal-common", new Object[0]));
		}
		// Replaces any existing list filter, so only owners in the accounting system's range are
		// offered.
		QFilter q = new QFilter("id", QCP.in, ownerIsArray);
		((ListShowParameter)e.getFormShowParameter()).getListFilterParameter().setFilter(q);
	}

	/**
	 * 转入货主，F7过滤规则：根据成本核算组织和货主类型过滤
	 * 
	 * @param e
	 * @param model
	 */
	public static void beforeF7Select4ownerto(BeforeF7SelectEvent e,IDataModel model){
		// The owner type must be chosen first. Only organisation owners get the cost-account
		// filter; supplier and customer owner pickers open with no filter from this method.
		String ownerType = (String)model.getValue(OWNERTYPEHEAD);
		if (StringUtils.isEmpty(ownerType)){
			throw new KDBizException(ResManager.loadKDString("请先选中货主类型。", "ReportUtil_2",
					"fi-cal-common", new Object[0]));
		}
		if (!BOS_ORG.equals(ownerType)){
			return;
		}
		beforeF7Select4Mulcalorgowner(e,model);	
	}
	
	/**
	 * 跟踪号F7，排除跟踪状态为'1'的数据
	 * @param e
	 * @param model
	 */
	public static void beforeF7Select4MulTrackNum(BeforeF7SelectEvent e,IDataModel model){
		// Uses the char '1', not a string; the picker hides every track number whose status equals
		// it.
		QFilter q = new QFilter("trackstatus", QCP.not_equals, '1');
		((ListShowParameter)e.getFormShowParameter()).getListFilterParameter().setFilter(q);
	}
	
	/**
	 * 核算组织 变化时
	 * @param model
	 */
	public static void calOrgChanged(IDataModel model){
		// Storage orgs and owners depend on the accounting org, so both are cleared on every
		// change.
		model.setValue("mulstorageorg", null);//库存组织
		model.setValue("mulowner", null);//货主
		DynamicObject calOrg = (DynamicObject) model.getValue("calorg");
		// With no org, the cost account is cleared. With an org, it is set to that org's cost
		// account from OrgHelper, or cleared if none is found, and the owner type resets to
		// organisation.
		if (calOrg == null) {
			model.setValue("costaccount", null);
		} else {
			DynamicObject costAccount = OrgHelper.getCostAccountByCalOrg(calOrg.getLong("id"));
			if (costAccount != null) {
				model.setValue("costaccount",costAccount.getLong("id"));
			} else {
				model.setValue("costaccount",null);
			}
			model.setValue("ownertypehead", BOS_ORG);
		}
	}
	
	/**
	 * 获取分类后的物料结果集
	 * @param filterInfo 过滤条件
	 * @param notShowMaterialGroup 不显示物料组
	 * @param materialgroupstandard 物料分组标准
	 * @return DataSet 返回物料分类结果集
	 */
	public static DataSet getClassifiedMaterialDataSet(FilterInfo filterInfo,boolean notShowMaterialGroup,DynamicObject materialgroupstandard) {
		// Returns null when material groups are hidden, so callers must check for null before
		// using the result.
		if(notShowMaterialGroup) {
			return null;
		}
		// Hard-coded standard id used when no material group standard is given.
		Object pkValue = 730148448254487552L;
		if (materialgroupstandard != null) {
			pkValue = materialgroupstandard.getPkValue();
		}
		QFilter filter = new QFilter("standard", QCP.equals, pkValue);
		DynamicObjectCollection materialgroup = filterInfo.getDynamicObjectCollection("mulmaterialgroup");
		if (materialgroup != null) {
			// Chosen groups and their subgroups are matched on the detail's group long number (see
			// getGroupFilter).
			filter.and(ReportUtil.getGroupFilter(materialgroup,true,"group.longnumber"));
		}
		// Each row pairs a material with a group in the standard, sorted by group id descending.
		DataSet classifiedMaterialDataSet = QueryServiceHelper.queryDataSet(ReportUtil.class.getName(),
				"bd_materialgroupdetail",
				"group,group.number as groupnumber,material,material.number as materialnumber,material.materialtype as materialtype",
				filter.toArray(), "group desc");
		// The material range is turned into filter text and applied to the DataSet in memory after
		// the query. A null filter (no range) keeps every row.
		QFilter materialNumberFilter = getMaterialFromToFilter(filterInfo, "materialNumber");
		if (materialNumberFilter != null) {
			classifiedMaterialDataSet = classifiedMaterialDataSet.filter(materialNumberFilter.toString());
		}
		return classifiedMaterialDataSet;
	}
	
	/**
	 * 获取所有的物料组结果集
	 * @param filterInfo 过滤条件
	 * @param materialgroupstandard 物料分组标准
	 * @return
	 */
	public static DataSet getAllMaterialGroupDs(FilterInfo filterInfo,DynamicObject materialgroupstandard) {
		// Same default standard id as getClassifiedMaterialDataSet.
		Object pkValue = 730148448254487552L;
		if (materialgroupstandard != null) {
			pkValue = materialgroupstandard.getPkValue();
		}
		QFilter filter = new QFilter("standard", QCP.equals, pkValue);
		DynamicObjectCollection materialgroup = filterInfo.getDynamicObjectCollection("mulmaterialgroup");
		if (materialgroup != null) {
			filter.and(ReportUtil.getGroupFilter(materialgroup,true,"longnumber"));
		}
		
		// Returns tree-shaped rows: rowid and pid link each group to its parent, and isgroupnode
		// is '1' for groups that are not leaves.
		DataSet dataSet = QueryServiceHelper.queryDataSet(ReportUtil.class.getName(), "bd_materialgroup",
				"parent as pid,case when isleaf='0' then '1' else '0' end as isgroupnode,id as rowid",
				filter.toArray(), null);
		return dataSet;
	}
	
	/**
	 * Handles three shapes of the "mulmaterial" value. A single object gives number >= from, plus
	 * <= materialto when set. A collection of two or more gives number IN the chosen numbers and
	 * ignores materialto. An empty collection returns null. Any other value gives only the upper
	 * bound, or null.
	 */
	private static QFilter getMaterialFromToFilter(FilterInfo filterInfo,String materialKey) {
		Object materialfrom = filterInfo.getValue("mulmaterial");
		if (materialfrom instanceof DynamicObject) {
			DynamicObject from = (DynamicObject) materialfrom;
			DynamicObject to = filterInfo.getDynamicObject("materialto");
			QFilter filter = new QFilter(materialKey, QCP.large_equals, from.get("number"));
			if (to != null) {
				QFilter tofilter = new QFilter(materialKey, QCP.less_equals, to.get("number"));
				filter = filter.and(tofilter);
			}
			return filter;
		} else if (materialfrom instanceof DynamicObjectCollection) {
			DynamicObjectCollection froms = (DynamicObjectCollection) materialfrom;
			if (froms.size() == 0) {
				return null;
			} else if (froms.size() > 1) {
				Set<Object> idSet = new HashSet<>();
				for (DynamicObject from : froms) {
					idSet.add(from.get("number"));
				}
				return new QFilter(materialKey, QCP.in, idSet);
			}
			// Exactly one selected material: for "M001" with materialto "M100" the result is
			// materialKey >= 'M001' and materialKey <= 'M100'.
			DynamicObject from = (DynamicObject) froms.get(0);
			DynamicObject to = filterInfo.getDynamicObject("materialto");
			QFilter filter = new QFilter(materialKey, QCP.large_equals, from.get("number"));
			if (to != null) {
				filter.and(materialKey, QCP.less_equals, to.get("number"));
			}
			return filter;
		} else {
			DynamicObject to = filterInfo.getDynamicObject("materialto");
			QFilter filter = null;
			if (to != null) {
				filter = new QFilter(materialKey, QCP.less_equals, to.get("number"));
			}
			return filter;
		}
	}
	
	/**
	 * 物料分组标准
	 * @param e
	 * @param model
	 */
	public static void beforeMaterialgroupstandard(BeforeF7SelectEvent e,IDataModel model){
		// Without an accounting org the picker opens unfiltered. Otherwise only the material group
		// standards that the master-data service returns for this org are offered.
		DynamicObject calOrg = (DynamicObject) model.getValue("calorg");
		if (calOrg == null)
			return;
		@SuppressWarnings("unchecked")
		Set<Long> ids = (Set<Long>) DispatchServiceHelper.invokeBizService("bd", "bd",
				"IMasterDataStandardService", "getGroupStandard",
				new Object[] { "bd_material", calOrg.getPkValue(), Boolean.TRUE });
		((ListShowParameter) e.getFormShowParameter()).getListFilterParameter()
				.setFilter((new QFilter("id", QCP.in, ids)));	
	}
	
	/**
	 * 根据物料组标准过滤物料组
	 * @param showParameter
	 * @param model
	 * @return
	 */
	private static QFilter getMaterialGroupByStandard(ListShowParameter showParameter,IDataModel model) {
		// Only records with status "C" are kept. The org's group filter from the master-data
		// service is ANDed on, using the hard-coded standard id when none is chosen.
		QFilter qFilter = new QFilter("status", QCP.equals, "C");
		DynamicObject materialgroupstandard = (DynamicObject) model.getValue("materialgroupstandard");
		long matgroupstandardId = 730148448254487552L;
		if (materialgroupstandard != null) {
			matgroupstandardId = materialgroupstandard.getLong("id");
		}
		// The accounting org must be set; its id is read with no null check.
		DynamicObject calOrg = (DynamicObject) model.getValue("calorg");
		List<Long> orgIds = new ArrayList<>(1);
		orgIds.add(calOrg.getLong("id"));
		QFilter serviceResponse = (QFilter) DispatchServiceHelper.invokeBizService("bd", "bd",
				"IMasterDataStandardService", "getGroupByOrgs",
				new Object[] { "bd_material", orgIds, matgroupstandardId, false });
		return qFilter.and(serviceResponse);
	}
	
	/**
	 * Adds to the picker's existing QFilters instead of replacing them, so filters set elsewhere
	 * still apply.
	 */
	public static void beforeF7SelectMaterialGroup(BeforeF7SelectEvent e,IDataModel model){
		((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().getQFilters()
				.add(getMaterialGroupByStandard((ListShowParameter) e.getFormShowParameter(), model));
	}
	
	public static void materialGroupStdChanged(IDataModel model) {
		// A new standard invalidates the chosen groups and the material range; a group change
		// clears only the range.
		model.setValue(MATERIALGROUP, null);
		model.setValue(MATERIALFROM, null);
		model.setValue(MATERIALTO, null);
	}
	public static void materialGroupChanged(IDataModel model){
		model.setValue(MATERIALFROM, null);
		model.setValue(MATERIALTO, null);	
	}
	
	/**
	 * 获取物物料分组过滤条件
	 * @param materialgroupColl 物料分组集合
	 * @param isFromFilteInfo 是否来自于FilterInfo(如果是则数据结构与实际存值字段不相同，是自定义的待处理字段)
	 * @param fieldName 过滤字段
	 * @return
	 */
	public static QFilter getGroupFilter(DynamicObjectCollection materialgroupColl,boolean isFromFilteInfo,String fieldName) {
		// For each group, matches fieldName LIKE longnumber + delimiter + '%' (its descendants),
		// then ORs fieldName IN all chosen long numbers (the groups themselves). With delimiter
		// "." and group "01", this matches "01" and "01.05" but not "010".
		if (materialgroupColl != null) {
			DynamicProperty property = EntityMetadataCache.getDataEntityType("bd_materialgroup")
					.getProperty("parent");
			GroupProp group = (GroupProp) property;
			String longNumberDLM = "";
			// The delimiter comes from the metadata of bd_materialgroup's parent property, and
			// stays empty when that property is not a ParentBasedataProp.
			if(group instanceof ParentBasedataProp)
			{
				longNumberDLM = ((ParentBasedataProp) group).getLongNumberDLM();
			}
			QFilter groupFilter = QFilter.of("1 != 1", new Object[0]);
			Set<String> groupNumSet = new HashSet<>(16);
			for (DynamicObject matgroup : materialgroupColl) {
				String longnumber;
				// Rows come in three shapes: filter-info rows carry longnumber directly, material
				// group objects carry it themselves, and multi-select entries carry it on
				// "fbasedataid".
				if (isFromFilteInfo) {
					longnumber = matgroup.getString("longnumber");
				} else if ("bd_materialgroup".equals(matgroup.getDataEntityType().getName())) {
					longnumber = matgroup.getString("longnumber");
				} else {
					longnumber = matgroup.getDynamicObject("fbasedataid").getString("longnumber");
				}
				groupFilter.or(new QFilter(fieldName, QCP.like, longnumber + longNumberDLM + "%"));
				groupNumSet.add(longnumber);
			}
			// An empty collection leaves only "1 != 1", so it matches nothing, while a null
			// collection below matches everything.
			if (!groupNumSet.isEmpty()) {
				groupFilter.or(new QFilter(fieldName, QCP.in, groupNumSet));
			}
			return groupFilter;
		}
		return QFilter.of("1=1",new Object[0]);
	}
	
	public static void beforeF7Select4Mulmaterial(IDataModel model,BeforeF7SelectEvent e){
		// With no material group chosen, the default material picker filter from ReportF7Helper is
		// used.
		DynamicObjectCollection materialgroupCol = (DynamicObjectCollection) model.getValue(MATERIALGROUP);
		if (materialgroupCol == null || materialgroupCol.isEmpty()) {
			ReportF7Helper.beforeF7Select4Material(e);
			return;
		}
		// Materials must belong to a chosen group and, when a non-default standard is set, to that
		// standard.
		QFilter matFilter = getMaterialByStandard(model, "material");
		DynamicObjectCollection matgroupdetailCol = QueryServiceHelper.query("bd_materialgroupdetail", "material.id",
				new QFilter[] { getGroupFilter(materialgroupCol,false,"group.longnumber"), matFilter });
		List<Object> materialIds = new ArrayList<>(4096);
		for (DynamicObject matgroupdetail : matgroupdetailCol) {
			materialIds.add(matgroupdetail.getLong("material.id"));
		}
		// The found material ids are added as an id IN filter; an empty list leaves the picker
		// with no materials.
		ListShowParameter formShowParameter = (ListShowParameter) e.getFormShowParameter();
		formShowParameter.setF7ClickByFilter(true);
		formShowParameter.setShowApproved(false);
		formShowParameter.setShowUsed(false);
		formShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", QCP.in, materialIds));
	}
	
	/**
	 * 根据物料分组标准 获取物料组中的所有物料
	 * @param model
	 * @param key 需要in的物料字段
	 * @return
	 */
	public static QFilter getMaterialByStandard(IDataModel model,String key) {
		// Returns "1 = 1" (no restriction) when no standard is chosen or when it is the preset
		// standard with the hard-coded id. Otherwise it restricts key to the materials listed for
		// that standard, read from the cache.
		QFilter qFilter = QFilter.of("1 = 1");
		Set<Object> sets = new HashSet<>(32);
		DynamicObject materialgroupstandard = (DynamicObject) model.getValue("materialgroupstandard");
		if (materialgroupstandard != null && !(materialgroupstandard.getBoolean("ispreset")
				&& (long) materialgroupstandard.getPkValue() == 730148448254487552L)) {
			Map<Object, DynamicObject> dynamicObjects = BusinessDataServiceHelper.loadFromCache("bd_materialgroupdetail",
					"material", new QFilter("standard", QCP.equals, materialgroupstandard.getPkValue()).toArray());
			for (Map.Entry<Object, DynamicObject> entry : dynamicObjects.entrySet()) {
				sets.add(entry.getValue().get("material.id"));
			}
			// A standard with no detail rows gives an empty IN set.
			qFilter.and(key, QCP.in, sets);
			return qFilter;
		} 
		return qFilter;	
	}
	
	public static void mulMaterialChanged(IDataModel model,IFormView view){
		// One chosen material is copied into materialto and the field stays editable. None, or a
		// null value, clears materialto and keeps it editable. Two or more clear and disable it,
		// since getMaterialFromToFilter ignores materialto for several materials.
		DynamicObjectCollection coll = (DynamicObjectCollection) model.getValue(MATERIALFROM);
		if (coll != null) {
			if (coll.size() == 1) {
				model.setValue(MATERIALTO, coll.get(0).getDynamicObject("fbasedataid").getPkValue());
				view.setEnable(Boolean.TRUE, new String[]{MATERIALTO});
			} else if (coll.size() ==0) {
				model.setValue(MATERIALTO, null);
				view.setEnable(Boolean.TRUE, new String[]{MATERIALTO});
			} else {
				model.setValue(MATERIALTO, null);
				view.setEnable(Boolean.FALSE, new String[]{MATERIALTO});
			}
		} else {
			model.setValue(MATERIALTO, null);
			view.setEnable(Boolean.TRUE, new String[]{MATERIALTO});
		}
	}
	
	/**
	 * 是否按成本要素核算
	 * @param costAccountId
	 * @return
	 */
	public static boolean isCalByCostelement(long costAccountId) {
		QFilter q = new QFilter("id", QCP.equals, costAccountId);
		DynamicObject costAccountInfo = QueryServiceHelper.queryOne("cal_bd_costaccount", "id,calpolicy.calbycostelement", q.toArray());
		// A cost account that is not found counts as not costing by cost element.
		return costAccountInfo == null ? false : costAccountInfo.getBoolean("calpolicy.calbycostelement"); 
	}
	
	/** 根据日期获取成本账簿期间类型下包含该日期的非调整期间 */
	public static DynamicObject getYearPeriodByDate(Object costAccountId, Date date) {
		// Looks up the period type from the cost account's policy, then the non-adjustment period
		// of that type whose begin and end dates enclose the date, both ends inclusive. Returns
		// null when the account or the period is missing.
		DynamicObject periodDyc = null;
		QFilter filter = new QFilter("id", QCP.equals, costAccountId);
		DynamicObject calAcctDyc = QueryServiceHelper.queryOne("cal_bd_costaccount",
				"calpolicy,calpolicy.periodtype",new QFilter[] { filter });
		if (calAcctDyc != null) {
			QFilter beginDate = new QFilter("begindate", QCP.less_equals, date);
			QFilter endDatef = new QFilter("enddate", QCP.large_equals, date);
			QFilter periodTypef = new QFilter("periodtype", QCP.equals, calAcctDyc.getLong("calpolicy.periodtype"));
			QFilter notAdjPeriodf = new QFilter("isadjustperiod", QCP.equals, Boolean.FALSE);
			periodDyc = BusinessDataServiceHelper.loadSingle("bd_period",
					"periodyear,periodnumber,begindate,enddate",
					new QFilter[] { beginDate, endDatef, periodTypef, notAdjPeriodf });
		}
		return periodDyc;
	}
	
	/** 获取核算系统控制表的启用会计期间 */
	public static int getBeginPeriod(DynamicObject costAccount) {
		// Returns 0 when no cost account or no system control record exists.
		if (costAccount == null)
			return 0;
		DynamicObject startPeriod = PeriodHelper.getSysCtrlEntity(costAccount.getLong("id"));
		int peridNumber = 0;
		if (startPeriod != null) {
			Long startPeriodId = startPeriod.getLong("startperiod.id");
			DynamicObject peirod = BusinessDataServiceHelper.loadSingle("bd_period",
					"periodyear,periodnumber,begindate,enddate", new QFilter("id", QCP.equals, startPeriodId).toArray());
			// Encodes the start period as year * 100 + period number, so period year 10 and period
			// number 3 give 1003.
			peridNumber = peirod.getInt("periodyear") * 100 + peirod.getInt("periodnumber");
		}
		return peridNumber;
	}
	
	/**
	 * 多选供应商过滤处理
	 * @param e
	 * @param model
	 */
	public static void beforeF7SelectMulSupplier(BeforeF7SelectEvent e, IDataModel model) {
		// Only switches how the supplier list is displayed; no filter is added here.
		ListShowParameter formShowParameter = (ListShowParameter) e.getFormShowParameter();
		formShowParameter.setF7ClickByFilter(true);
		formShowParameter.setShowApproved(false);
		formShowParameter.setShowUsed(false);
		formShowParameter.getListFilterParameter();
	}
	
	public static QFilter getBasedataFilter(String basedataType, Collection<Long> orgIds) {
		QFilter basedataFilter = null;
		// ORs together each org's base-data visibility filter, then ANDs status = "C". An empty
		// org collection yields only the status condition.
		for (Long orgId : orgIds) {
			QFilter filter = BaseDataServiceHelper.getBaseDataFilter(basedataType, orgId);
			if (basedataFilter == null) {
				basedataFilter = filter;
				continue;
			}
			basedataFilter.or(filter);
		}
		if (basedataFilter != null) {
			basedataFilter.and(new QFilter("status", QCP.equals, "C"));
		} else {
			basedataFilter = new QFilter("status", QCP.equals, "C");
		}
		return basedataFilter;
	}
	
	/**
	 * 根据基础资料实体编辑的字段（一般是编码或若多选则编码集合）集合处理并转换其对应实体的id集合
	 * @param filter_supplierFrom 字段值
	 * @param entity 基础资料实体
	 * @return
	 */
	public static Set<Long> getBasedateIdsFromDyColNumers(DynamicObjectCollection filter_supplierFrom, String entity) {
		// 编码集合
		Set<String> nums = new HashSet<>();
		// Matches by number, not id, so every record of the entity that shares a chosen number is
		// returned, and duplicate numbers collapse in the set.
		for (DynamicObject info : filter_supplierFrom) {
			nums.add(info.getString("number"));
		}
		QFilter filter = new QFilter("number", QCP.in, nums);
		DynamicObjectCollection supplierIds = QueryServiceHelper.query(entity, "id", filter.toArray());
		Set<Long> ids = new HashSet<>(16);
		for (DynamicObject id : supplierIds) {
			ids.add(id.getLong("id"));
		}
		
		return ids;
	}
	
	/**
	 * 获取成本账簿启用期间及之后的所有期间
	 * @param costAccounts 成本账簿
	 * @return 返回的查询条件
	 */
	public static QFilter getCostAccountNextPeriodOf(DynamicObjectCollection costAccounts){
		// A null collection yields id = -1, which matches no period.
		if (costAccounts == null) {
			return new QFilter("id", QCP.equals, -1L);
		}
		
		List<Long> costAccountIds = new ArrayList<>(16);
		
		for (DynamicObject costAccount : costAccounts) {
			// Rows without a referenced cost account are skipped.
			DynamicObject baseData = costAccount.getDynamicObject("fbasedataid");
			if (baseData != null) {
				costAccountIds.add(baseData.getLong("id"));
			}
		}
		// Stays null when no cost-account ids were found or no control rows exist, so callers must
		// handle null.
		QFilter q = null;
		if (!costAccountIds.isEmpty()) {
			QFilter filter = new QFilter("entry.costaccount.id", QCP.in, costAccountIds);
			String fields = "entry.startperiod as id,entry.calpolicy.periodtype as periodtype,entry.startperiod.periodyear as periodyear,entry.startperiod.periodnumber as periodnumber";		//获取各个核算系统的启用期间
			DataSet dataSet = QueryServiceHelper.queryDataSet("ReportUtil-getCostAccountNextPeriodOf", "cal_sysctrlentity",
					fields, new QFilter[] {filter}, "entry.startperiod");
			boolean flag = true;
			// Rows are sorted by start period, and the loop always breaks after the first, so only
			// the earliest start period is used.
			for (Row row : dataSet) {
				Long periodtype = row.getLong("periodtype");
				Integer periodyear = row.getInteger("periodyear");
				Integer periodnumber = row.getInteger("periodnumber");
				QFilter filterType = new QFilter("periodtype.id",QCP.equals,periodtype);
				QFilter filterYear = new QFilter("periodyear",QCP.equals,periodyear);
				QFilter filterNum = new QFilter("periodnumber",QCP.large_equals,periodnumber);
				// Builds periodtype = t and ((periodyear = y and periodnumber >= n) or periodyear
				// > y) and not an adjustment period. For a start of year y, period 4, this keeps
				// periods 4 onward of year y and every later year.
				QFilter pfilter = filterYear.and(filterNum);
				QFilter pYear = new QFilter("periodyear",QCP.large_than,periodyear);
				pfilter.or(pYear);
				QFilter q1 = new QFilter("isadjustperiod",QCP.equals,'0');
				q = filterType.and(pfilter).and(q1);
				// 只取第一条启用期间
				if (flag)
				{
					break;
				}
				
			}
		} 
		return q;
	}
	
	/**
	 * 获取多选基础资料字段中所选数据的id集合
	 * @param model
	 * @param mulFieldName 多选基础资料字段名
	 * @return
	 */
	public static Set<Long> getMulBaseEditIdSet(IDataModel model, String mulFieldName){
		// Reads the multi-select field from the model's data entity. Each row's "fbasedataid"
		// holds the chosen record, and duplicate ids collapse in the set.
		DynamicObjectCollection mulDyms = model.getDataEntity().getDynamicObjectCollection(mulFieldName);
		Set<Long> mulIdSet = new HashSet<>(mulDyms.size());
		for (DynamicObject dym : mulDyms) {
			mulIdSet.add(dym.getDynamicObject("fbasedataid").getLong("id"));
		}
		return mulIdSet;
		
	}
}
