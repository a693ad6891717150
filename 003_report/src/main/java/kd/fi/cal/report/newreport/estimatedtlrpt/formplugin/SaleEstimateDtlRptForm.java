/*
 * Drives the filter form of a sales estimate detail report. For a new form it presets the user's
 * accounting organization, that organization's cost account and the current periods. It narrows
 * each lookup list to values that fit what is already chosen. Field changes cascade: accounting
 * organization to storage organization, owner and cost accounts; cost accounts to start and end
 * periods; storage organization to warehouse to location. Before a query runs, verifyQuery checks
 * the filter and stores an EstimateDtlRptParam built from the model in the query's custom
 * parameters. Clicking a bill number in the result grid opens the matching cost record in view
 * mode.
 */
package kd.fi.cal.report.newreport.estimatedtlrpt.formplugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.helper.AccountingSysHelper;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.helper.OrgHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.helper.PermissionHelper;
import kd.fi.cal.common.helper.SCMHelper;
import kd.fi.cal.common.util.ReportUtil;
import kd.fi.cal.report.newreport.estimatedtlrpt.EstimateDtlRptHelper;
import kd.fi.cal.report.newreport.estimatedtlrpt.EstimateDtlRptParam;

/**
 * The form registers itself as the before-F7 listener on its own lookup fields, so every lookup
 * opening on those fields is routed to beforeF7Select below.
 */
public class SaleEstimateDtlRptForm extends AbstractReportFormPlugin implements BeforeF7SelectListener {

	/**
	 * Presets the filter for a new form: first the accounting organization resolved for the user
	 * and the report entity, then that organization's cost account. costAccountChanged is called
	 * directly afterwards so the start and end periods follow the preset book.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// 初始话当前用户权限核算组织
		Long userId = RequestContext.get().getCurrUserId();
		Long userOrgId = RequestContext.get().getOrgId();
		Long calOrgId = OrgHelper.getCalOrgByUserOrg(userId, userOrgId, "cal_saledetail_newrpt");
		// A null or zero id means no accounting organization could be resolved, so nothing is
		// preset and the cost account and periods stay empty.
		if ((calOrgId != null) && (calOrgId != 0L)) {
			Long[] ids = { calOrgId };
			getModel().setValue("mulcalorg", ids);
			// 根据核算组织带出成本账簿
			DynamicObject costAccount = OrgHelper.getCostAccountByCalOrg(calOrgId);
			if (costAccount != null) {
				// Multi-select base data fields are set with an array of ids, even when only one
				// value is chosen.
				getModel().setValue("mulcostaccount", new Long[] { Long.valueOf(costAccount.getLong("id")) });
				costAccountChanged();
			}
		}
		// 根据核算组织控制归属组织的隐藏与显示
		ReportUtil.setOwnerVisible(getModel(), getView(), "mulcalorg");
		// Runs whether or not an organization was found, so the filter grid columns are trimmed on
		// every new form.
		resetFilterGrid();
	}

	/**
	 * Rejects the query with a tip and returns false at the first failed check. The checks run in
	 * this order: required fields, a single period type across the chosen books, start period not
	 * after end period. Only when all pass is the report parameter stored and the decision handed
	 * to the superclass.
	 */
	@Override
	public boolean verifyQuery(ReportQueryParam queryParam) {
		IDataModel model = this.getModel();
		DynamicObject dataEntity = getModel().getDataEntity(true);
		DynamicObjectCollection calOrgList = dataEntity.getDynamicObjectCollection("mulcalorg");

		DynamicObjectCollection costaccountList = dataEntity.getDynamicObjectCollection("mulcostaccount");

		DynamicObject startPeriod = (DynamicObject) getModel().getValue("startperiod");
		DynamicObject endPeriod = (DynamicObject) getModel().getValue("endperiod");
		if ((calOrgList == null) || (0 == calOrgList.size()) || (costaccountList == null) || (0 == costaccountList.size())
				|| (startPeriod == null) || (endPeriod == null)) {
			getView().showTipNotification(
					ResManager.loadKDString("请检查必录项", "StockGatherRptFormPlugin_0", "fi-cal-report", new Object[0]));
			return false;
		}
		// Entries of a multi-select field wrap the chosen record under fbasedataid, so the id is
		// read through that property.
		Set<Long> costaccountIdSet = new HashSet();
		for (DynamicObject costaccount : costaccountList) {
			costaccountIdSet.add(Long.valueOf(costaccount.getDynamicObject("fbasedataid").getLong("id")));
		}
		// Distinct period types of the chosen books are collected in a set. For example, two books
		// whose policies use different period types leave two entries in the set, and the query is
		// refused.
		Set<Object> calpolicyPeriodtype = new HashSet();
		DynamicObjectCollection costAccountInfoS = QueryServiceHelper.query("cal_bd_costaccount", "calpolicy.periodtype",
				new QFilter[] { new QFilter("id", "in", costaccountIdSet) });
		for (DynamicObject calpolicy : costAccountInfoS) {
			calpolicyPeriodtype.add(calpolicy.get("calpolicy.periodtype"));
		}
		if (calpolicyPeriodtype.size() > 1) {
			getView().showTipNotification(ResManager.loadKDString("所选账簿的期间类型不一致，不允许同时选择", "StockGatherRptFormPlugin_1", "fi-cal-report",
					new Object[0]));
			return false;
		}
		// Year and period are packed into one comparable integer. For example, year Y period 12
		// gives Y*100+12, which is below (Y+1)*100+1 for period 1 of the next year.
		int startPeriodNumber = startPeriod.getInt("periodyear") * 100 + startPeriod.getInt("periodnumber");
		int endPeriodNumber = endPeriod.getInt("periodyear") * 100 + endPeriod.getInt("periodnumber");
		if (startPeriodNumber > endPeriodNumber) {
			getView().showTipNotification(ResManager.loadKDString("结束期间必须大于等于开始期间", "SalesEstimateGroupRptFormPlugin_5",
					"fi-cal-report", new Object[0]));
			return false;
		}
		// Warehouse group and track number come from the report query filter rather than the
		// model. The finished parameter is stored under the parameter class's full name, for the
		// query side to read.
		EstimateDtlRptParam rptParam = EstimateDtlRptHelper.buildRptParam(model);
		rptParam.setWarehsGroupSet(ReportUtil.getWarehsGroupSet(getQueryParam().getFilter()));
		DynamicObject trackNumber = this.getQueryParam().getFilter().getDynamicObject("tracknumber");
		if (trackNumber != null)
			rptParam.setTrackNumberId(Long.valueOf(trackNumber.getLong("id")));
		this.getQueryParam().getCustomParam().put(EstimateDtlRptParam.class.getName(), rptParam);
		return super.verifyQuery(queryParam);
	}

	/**
	 * Wires the toolbar item clicks, the before-F7 hook on each listed lookup field, and a
	 * hyperlink listener on the result list. Of the hyperlink clicks, only those on the billno
	 * column are acted on.
	 */
	public void registerListener(EventObject eventObject) {
		super.registerListener(eventObject);
		addItemClickListeners(new String[] { "toolbarap" });
		addF7Listener(this, new String[] { "mulcalorg", "mulcostaccount", "startperiod", "endperiod", "mulstorageorg",
				"mulwarehouse", "mullocation", "mulmaterial", "materialto", "materialgroupstandard", "mulmaterialgroup",
				"mulcustomer", "customerto", "mulbilltype", "mulowner", "multracknum" });
		ReportList report = (ReportList) getControl("reportlistap");
		report.addHyperClickListener(new HyperLinkClickListener() {
			public void hyperLinkClick(HyperLinkClickEvent evt) {
				String key = evt.getFieldName();
				if ("billno".equals(key))
					SaleEstimateDtlRptForm.this.hyperLinkBillNoClick(evt);
			}
		});
	}

	/**
	 * Finds the cost record whose bill number and cost account match the clicked row, limited to
	 * records that are not split-created, have status C and have calbilltype OUT. If there is no
	 * match, or the id is "0", nothing opens. Otherwise the record's sub-entity form opens
	 * read-only in a new main tab.
	 */
	protected void hyperLinkBillNoClick(HyperLinkClickEvent evt) {
		DynamicObject row = evt.getRowData();
		String billnumber = row.getString("billno");
		DynamicObject costAccount = row.getDynamicObject("costaccount");
		Object costAccountId = costAccount.getPkValue();
		QFilter qFilter = new QFilter("billnumber", "=", billnumber);
		qFilter.and("costaccount", "=", costAccountId);
		qFilter.and("issplitcreate", "=", Character.valueOf('0'));
		QFilter billStatusf = new QFilter("billstatus", "=", "C");
		qFilter.and(billStatusf);
		qFilter.and("calbilltype", "=", "OUT");
		DynamicObject costRecordRow = QueryServiceHelper.queryOne("cal_costrecord", "id", qFilter.toArray());
		if (costRecordRow != null) {
			String billid = String.valueOf(costRecordRow.get("id"));
			if ("0".equals(billid))
				return;
			BillShowParameter showParameter = new BillShowParameter();
			showParameter.setPkId(billid);
			showParameter.setFormId("cal_costrecord_subentity");
			showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			showParameter.setStatus(OperationStatus.VIEW);
			getView().showForm(showParameter);
		}
	}

	/**
	 * Each named control is cast to BasedataEdit, so every listed key must be a base data field.
	 * Keys that have no control on the view are skipped.
	 */
	private void addF7Listener(BeforeF7SelectListener form, String[] f7Names) {
		BasedataEdit f7 = null;
		for (String f7Name : f7Names) {
			f7 = (BasedataEdit) getControl(f7Name);
			if (f7 != null)
				f7.addBeforeF7SelectListener(form);
		}
	}

	/**
	 * Dispatches by field key to the filter builder for that lookup. mulcustomer and customerto
	 * are registered but match no branch here, so their lists open with their default filter.
	 */
	public void beforeF7Select(BeforeF7SelectEvent e) {
		String key = e.getProperty().getName();
		if ("mulcalorg".equals(key)) {
			beforeF7Select4CalOrg(e);
		} else if ("mulcostaccount".equals(key)) {
			beforeF7Select4CostAccount(e);
		} else if (("startperiod".equals(key)) || ("endperiod".equals(key))) {
			beforeF7Select4Period(e);
		} else if ("mulstorageorg".equals(key)) {
			beforeF7Select4StorageOrg(e);
		} else if ("mulwarehouse".equals(key)) {
			ReportUtil.beforeF7Select4Warehouse(e, getModel(), "mulcalorg");
		} else if ("mullocation".equals(key)) {
			beforeF7Select4Location(e);
		} else if ("mulbilltype".equals(key)) {
			beforeF7Select4BillType(e);
		} else if (("mulmaterial".equals(key)) || ("materialto".equals(key))) {
			ReportUtil.beforeF7Select4Mulmaterial(getModel(), e);
		} else if ("mulowner".equals(key)) {
			beforeF7Select4Mulcalorgowner(e);
		} else if ("materialgroupstandard".equals(key)) {
			beforeMaterialgroupstandard(e);
		} else if ("mulmaterialgroup".equals(key)) {
			beforeF7SelectMaterialGroup(e);
		} else if ("multracknum".equals(key)) {
			ReportUtil.beforeF7Select4MulTrackNum(e, getModel());
		}
	}

	/**
	 * Limits the bill type list to numbers taken from the business objects configured in the
	 * common setting field outsplitebiztype. The primary key values of those entries are compared
	 * against the number field.
	 */
	private void beforeF7Select4BillType(BeforeF7SelectEvent e) {
		DynamicObject setting = CommonSettingHelper.getSettingObj();
		DynamicObjectCollection bizobjects = setting.getDynamicObjectCollection("outsplitebiztype");
		Set<Object> set = new HashSet();
		for (DynamicObject bizobject : bizobjects) {
			set.add(bizobject.getDynamicObject("fbasedataid").getPkValue());
		}
		QFilter q = new QFilter("number", "in", set);
		ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
		showParameter.getListFilterParameter().setFilter(q);
	}

	/**
	 * Offers only the owners found in the accounting systems of the chosen cost accounts, merged
	 * into one set across all books. With no cost account chosen, or no owners across all books,
	 * it throws a business exception, which shows the message instead of opening the list.
	 */
	private void beforeF7Select4Mulcalorgowner(BeforeF7SelectEvent e) {
		DynamicObjectCollection costaccountList = this.getModel().getDataEntity(true)
				.getDynamicObjectCollection("mulcostaccount");
		if ((costaccountList == null) || (costaccountList.size() == 0)) {
			throw new KDBizException(ResManager.loadKDString("请先填写成本账簿。", "ReportUtil_0", "fi-cal-common", new Object[0]));
		}
		Set<Long> ownerIdSet = new HashSet();
		for (DynamicObject costaccount : costaccountList) {
			Long[] ownerIsArray = AccountingSysHelper
					.getOwners(Long.valueOf(costaccount.getDynamicObject("fbasedataid").getLong("id")));
			if ((ownerIsArray != null) && (ownerIsArray.length > 0)) {
				for (Long id : ownerIsArray) {
					ownerIdSet.add(id);
				}
			}
		}
		if (ownerIdSet.size() == 0) {
			throw new KDBizException(ResManager.loadKDString("成本账簿的核算体系中未设置记账范围。", "ReportUtil_1", "fi-cal-common",
					new Object[0]));
		}
		QFilter q = new QFilter("id", "in", ownerIdSet);
		ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
		showParameter.getListFilterParameter().setFilter(q);
	}

	/**
	 * With no accounting organization chosen, it returns and leaves the list unfiltered. Otherwise
	 * it offers the union of the material group standard ids that the base data service returns
	 * for bd_material under each chosen organization.
	 */
	@SuppressWarnings("unchecked")
	private void beforeMaterialgroupstandard(BeforeF7SelectEvent e) {
		DynamicObjectCollection calOrgList = (DynamicObjectCollection) getModel().getValue("mulcalorg");
		if ((calOrgList == null) || (calOrgList.isEmpty())) {
			return;
		}
		Set<Long> materialIdSet = new HashSet(16);
		for (DynamicObject calOrg : calOrgList) {
			Set<Long> ids = (Set) DispatchServiceHelper.invokeBizService("bd", "bd", "IMasterDataStandardService",
					"getGroupStandard",
					new Object[] { "bd_material", calOrg.getDynamicObject("fbasedataid").getPkValue(), Boolean.valueOf(true) });

			materialIdSet.addAll(ids);
		}
		ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
		showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", materialIdSet));
	}

	/**
	 * Combines a status C filter with the filter the base data service builds for the chosen
	 * organizations and the group standard. The result is added to the list's existing filters
	 * instead of replacing them.
	 */
	@SuppressWarnings("unchecked")
	private void beforeF7SelectMaterialGroup(BeforeF7SelectEvent e) {
		QFilter qFilter = new QFilter("status", "=", "C");
		DynamicObject materialgroupstandard = (DynamicObject) getModel().getValue("materialgroupstandard");
		// 未选分类标准时使用的默认物料分类标准
		long matgroupstandardId = 730148448254487552L;
		if (materialgroupstandard != null) {
			matgroupstandardId = Long.valueOf(materialgroupstandard.getLong("id")).longValue();
		}
		DynamicObjectCollection calOrgList = (DynamicObjectCollection) getModel().getValue("mulcalorg");
		List<Long> orgIds = new ArrayList(1);
		for (DynamicObject calOrg : calOrgList) {
			orgIds.add(Long.valueOf(calOrg.getDynamicObject("fbasedataid").getLong("id")));
		}
		// The service receives all organization ids at once, together with the chosen standard or,
		// if none is chosen, the fixed default id.
		QFilter serviceResponse = (QFilter) DispatchServiceHelper.invokeBizService("bd", "bd",
				"IMasterDataStandardService", "getGroupByOrgs",
				new Object[] { "bd_material", orgIds, Long.valueOf(matgroupstandardId), Boolean.valueOf(false) });

		((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().getQFilters()
				.add(qFilter.and(serviceResponse));
	}

	/**
	 * Offers all locations under the chosen warehouses. With no warehouse chosen, it keeps a
	 * filter on id -1 rather than leaving the list open.
	 */
	private void beforeF7Select4Location(BeforeF7SelectEvent e) {
		DynamicObjectCollection warehouses = ((DynamicObjectCollection) getModel().getValue("mulwarehouse"));
		QFilter q = new QFilter("id", "=", Long.valueOf(-1L));
		if ((warehouses != null) && (warehouses.size() > 0)) {
			Set<Long> set = new HashSet(16);
			for (DynamicObject info : warehouses) {
				set.add(Long.valueOf(info.getDynamicObject("fbasedataid").getLong("id")));
			}
			q = new QFilter("id", "in", SCMHelper.getAllLocationIDs(set.toArray()));
		}
		ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
		showParameter.getListFilterParameter().setFilter(q);
	}

	/**
	 * Offers the storage organizations under each chosen accounting organization, merged into one
	 * set. With no accounting organization chosen, it falls back to the id -1 filter.
	 */
	private void beforeF7Select4StorageOrg(BeforeF7SelectEvent e) {
		DynamicObjectCollection calOrgList = getModel().getDataEntity(true)
				.getDynamicObjectCollection("mulcalorg");
		QFilter q = new QFilter("id", "=", Long.valueOf(-1L));
		if ((calOrgList != null) && (calOrgList.size() > 0)) {
			Set<Long> storageOrgSet = new HashSet();
			for (DynamicObject calOrg : calOrgList) {
				Long calOrgId = Long.valueOf(calOrg.getDynamicObject("fbasedataid").getLong("id"));
				List<Long> list = OrgHelper.getStorageOrgUnitByCalOrg(calOrgId);
				storageOrgSet.addAll(list);
			}
			q = new QFilter("id", "in", storageOrgSet);
		}
		ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
		showParameter.getListFilterParameter().setFilter(q);
	}

	/**
	 * Periods can only be picked once a cost account is chosen. ReportUtil builds the period
	 * filter from the chosen books, and a null result means no book has an enabled costing period.
	 * Both cases throw, so the lookup does not open.
	 */
	private void beforeF7Select4Period(BeforeF7SelectEvent e) {
		DynamicObjectCollection costaccountList = getModel().getDataEntity(true)
				.getDynamicObjectCollection("mulcostaccount");
		if ((costaccountList == null) || (costaccountList.size() == 0)) {
			String errorMsg = ResManager.loadKDString("请先选择成本账簿", "StockGatherReportBplatForm_3", "fi-cal-report",
					new Object[0]);
			throw new KDBizException(errorMsg);
		}
		QFilter q = ReportUtil.getCostAccountNextPeriodOf(costaccountList);
		if (q == null) {
			String errorMsg = ResManager.loadKDString("该成本账簿未启用核算期间", "StockGatherRptFormPlugin_5", "fi-cal-report",
					new Object[0]);
			throw new KDBizException(errorMsg);
		}
		ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
		showParameter.getListFilterParameter().setFilter(q);
	}

	/**
	 * Offers only cost accounts whose calorg is one of the chosen accounting organizations. With
	 * no organization chosen, it falls back to the id -1 filter.
	 */
	private void beforeF7Select4CostAccount(BeforeF7SelectEvent e) {
		DynamicObjectCollection calOrgList = getModel().getDataEntity(true)
				.getDynamicObjectCollection("mulcalorg");
		QFilter q = new QFilter("id", "=", Long.valueOf(-1L));
		if ((calOrgList != null) && (calOrgList.size() > 0)) {
			Set<Long> calOrgIds = new HashSet();
			for (DynamicObject calOrg : calOrgList) {
				calOrgIds.add(Long.valueOf(calOrg.getDynamicObject("fbasedataid").getLong("id")));
			}
			q = new QFilter("calorg", "in", calOrgIds);
		}
		ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
		showParameter.getListFilterParameter().setFilter(q);
	}

	/**
	 * Offers only the organizations the user holds the given permission item for on the report
	 * entity. A null list leaves the lookup unfiltered.
	 */
	private void beforeF7Select4CalOrg(BeforeF7SelectEvent e) {
		Long userId = RequestContext.get().getCurrUserId();
		// The entity key and permission item are passed as given; the returned list drives the
		// filter.
		List<Long> list = PermissionHelper.getUserPermOrgs(userId, "cal_saledetail_newrpt", "47150e89000000ac");
		if (list != null) {
			QFilter q = new QFilter("id", "in", list);
			ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
			showParameter.getListFilterParameter().setFilter(q);
		}
	}

	/**
	 * Applies the dependent-field cascade for each key. Several handlers set other fields, and
	 * such changes can in turn reach this method for those fields.
	 */
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String key = e.getProperty().getName();
		if ("mulcalorg".equals(key))
			calOrgChanged();
		else if ("mulcostaccount".equals(key))
			costAccountChanged();
		else if ("mulmaterial".equals(key))
			ReportUtil.mulMaterialChanged(getModel(), getView());
		else if ("mulstorageorg".equals(key))
			mulStorageOrgChanged();
		else if ("mulwarehouse".equals(key))
			mulWarehouseChanged();
		else if ("startperiod".equals(key))
			startPeriodChanged();
		else if ("endperiod".equals(key))
			endPeriodChanged();
		else if("ownertypehead".equals(key)){
			ReportUtil.ownertypeChanged(getModel(), getView());
		}else if("mulwarehsgroup".equals(key)){
			ReportUtil.warehsgroupChanged(getModel());
		}else if("materialgroupstandard".equals(key)){
			ReportUtil.materialGroupStdChanged(getModel());
		}else if("mulmaterialgroup".equals(key)){
			ReportUtil.materialGroupChanged(getModel());
		}
	}

	/**
	 * When the new end period falls before the start period, the start period is moved onto the
	 * end period. For example, a start of Y*100+5 and an end of Y*100+3 sets the start to that end
	 * period, which keeps start at or before end.
	 */
	private void endPeriodChanged() {
		DynamicObject startPeriod = (DynamicObject) getModel().getValue("startperiod");
		DynamicObject endPeriod = (DynamicObject) getModel().getValue("endperiod");
		if ((startPeriod == null) || (endPeriod == null)) {
			return;
		}
		int startPeriodNumber = startPeriod.getInt("periodyear") * 100 + startPeriod.getInt("periodnumber");
		int endPeriodNumber = endPeriod.getInt("periodyear") * 100 + endPeriod.getInt("periodnumber");
		if (startPeriodNumber > endPeriodNumber)
			getModel().setValue("startperiod", endPeriod.getPkValue());
	}

	/**
	 * Mirrors endPeriodChanged: a start period later than the end period pulls the end period
	 * forward to the start.
	 */
	private void startPeriodChanged() {
		DynamicObject startPeriod = (DynamicObject) getModel().getValue("startperiod");
		DynamicObject endPeriod = (DynamicObject) getModel().getValue("endperiod");
		if ((startPeriod == null) || (endPeriod == null)) {
			return;
		}
		int startPeriodNumber = startPeriod.getInt("periodyear") * 100 + startPeriod.getInt("periodnumber");
		int endPeriodNumber = endPeriod.getInt("periodyear") * 100 + endPeriod.getInt("periodnumber");
		if (startPeriodNumber > endPeriodNumber)
			getModel().setValue("endperiod", startPeriod.getPkValue());
	}

	/**
	 * A new warehouse choice invalidates the chosen locations, which are filtered by warehouse.
	 */
	private void mulWarehouseChanged() {
		getModel().setValue("mullocation", null);
	}

	/**
	 * A new storage organization choice clears the warehouses, and through the cascade can also
	 * clear the locations.
	 */
	private void mulStorageOrgChanged() {
		getModel().setValue("mulwarehouse", null);
	}

	/**
	 * Sets the period range from the current period of each chosen book. Books without a current
	 * period are skipped, and if none has one both periods are cleared. The start is the smallest
	 * period id and the end the largest. For example, current periods with ids 101 and 105 give
	 * start 101 and end 105.
	 */
	private void costAccountChanged() {
		DynamicObjectCollection costaccounts = getModel().getDataEntity(true)
				.getDynamicObjectCollection("mulcostaccount");
		if ((costaccounts == null) || (costaccounts.size() == 0)) {
			getModel().setValue("startperiod", null);
			getModel().setValue("endperiod", null);
			return;
		}
		Set<Long> costaccountIdSet = new HashSet();
		for (DynamicObject costaccount : costaccounts) {
			costaccountIdSet.add(Long.valueOf(costaccount.getDynamicObject("fbasedataid").getLong("id")));
		}
		Map<Long, DynamicObject> periods = PeriodHelper.getCurrentPeriods(costaccountIdSet);
		Set<Long> periodIds = new HashSet();
		for (Long costAccountId : costaccountIdSet) {
			DynamicObject period = periods.get(costAccountId);
			if (period != null) {
				periodIds.add(Long.valueOf(period.getLong("id")));
			}
		}
		if (periodIds.isEmpty()) {
			getModel().setValue("startperiod", null);
			getModel().setValue("endperiod", null);
			return;
		}
		Long maxid = Collections.max(periodIds);
		Long minid = Collections.min(periodIds);
		getModel().setValue("startperiod", periodIds.size() == 0 ? null : minid);
		getModel().setValue("endperiod", periodIds.size() == 0 ? null : maxid);
	}

	/**
	 * Clears the storage organizations and owners, since both depend on the accounting
	 * organization. It then replaces the cost accounts with those of the chosen organizations, or
	 * clears them when none is chosen or found. With at least one organization chosen, the owner
	 * type is reset to bos_org.
	 */
	private void calOrgChanged() {
		IDataModel model = getModel();
		model.setValue("mulstorageorg", null);
		model.setValue("mulowner", null);
		DynamicObjectCollection calOrgList = getModel().getDataEntity(true)
				.getDynamicObjectCollection("mulcalorg");
		if ((calOrgList == null) || (calOrgList.size() == 0)) {
			model.setValue("mulcostaccount", null);
		} else {
			Set<Long> calOrgIds = new HashSet();
			for (DynamicObject calOrg : calOrgList) {
				calOrgIds.add(Long.valueOf(calOrg.getDynamicObject("fbasedataid").getLong("id")));
			}
			Set<Long> costAccountIds = OrgHelper.getCostAccountIdsByCalOrg(calOrgIds);
			if ((costAccountIds != null) && (costAccountIds.size() > 0)) {
				getModel().setValue("mulcostaccount", costAccountIds.toArray());
			} else {
				getModel().setValue("mulcostaccount", null);
			}
			model.setValue("ownertypehead", "bos_org");
		}
	}

	/**
	 * First applies any filter condition passed as JSON in the show parameter's commonfs custom
	 * parameter. It then keeps only the filter columns that are not configuredcode.desc and that
	 * filterGrid accepts.
	 */
	@SuppressWarnings("unchecked")
	private void resetFilterGrid() {
		FilterGrid filterGrid = (FilterGrid) getView().getControl("commonfs");
		FormShowParameter fsp = getView().getFormShowParameter();
		String openParamStr = (String) fsp.getCustomParam("commonfs");
		// A missing or empty parameter skips deserialization, so the grid keeps its default
		// condition.
		if ((openParamStr != null) && (!StringUtils.isEmpty(openParamStr))) {
			FilterCondition filterCondition = SerializationUtils.fromJsonString(openParamStr,
					FilterCondition.class);
			if (filterCondition != null) {
				filterGrid.SetValue(filterCondition);
			}
		}
		List<Map<String, Object>> filterColumns = filterGrid.getFilterColumns();
		List<Map<String, Object>> cols = new ArrayList(filterColumns.size());

		String fieldName = null;
		for (Map<String, Object> info : filterColumns) {
			fieldName = (String) info.get("fieldName");
			if ("configuredcode.desc".equals(fieldName)) {
				continue;
			}
			if (!filterGrid(fieldName)) {
				continue;
			}
			cols.add(info);
		}
		filterGrid.setFilterColumns(cols);
	}

	/**
	 * Returns true when the column should stay. The decision looks only at the part of the field
	 * name before the first dot. For example, warehouse.name splits to warehouse, which is in the
	 * removed set, so the column is dropped; a name without a dot is checked whole.
	 */
	@SuppressWarnings("UnnecessaryLocalVariable")
	private boolean filterGrid(String fieldName) {
		String[] split = fieldName.split("\\.");
		Set<String> removedPros = new HashSet<>(16);
		removedPros.add("costaccount");
		removedPros.add("calorg");
		removedPros.add("ownertype");
		removedPros.add("owner");
		removedPros.add("ownernum");
		removedPros.add("customer");
		removedPros.add("customernum");
		removedPros.add("material");
		removedPros.add("materialnum");
		removedPros.add("storageorgunit");
		removedPros.add("storageorgunitnum");
		removedPros.add("warehousenum");
		removedPros.add("warehouse");
		removedPros.add("warehousegroup");
		removedPros.add("warehousegroupnum");
		removedPros.add("location");
		removedPros.add("locationnum");
		removedPros.add("periodtype");
		removedPros.add("period");
		removedPros.add("blockflag");
		removedPros.add("writeoffstatus");
		removedPros.add("writeoffperiod");
		removedPros.add("baseunit");
		removedPros.add("currency");
		removedPros.add("bookdate");
		removedPros.add("bizdate");
		removedPros.add("billtype");
		removedPros.add("writeoffendperiod");
		removedPros.add("auditdate");
		removedPros.add("billno");
		removedPros.add("subentryid");
		removedPros.add("entryid");
		removedPros.add("assist");
		removedPros.add("matmodel");
		removedPros.add("group");
		removedPros.add("materialcategory");
		// The set is rebuilt on every call, and membership is tested only on split[0].
		return !removedPros.contains(split[0]);
	}
}
