/*
 * Drives a stock estimate detail report form that shows one material at a time and lets the user
 * step through every material matching the filter. When a query starts from the filter,
 * beforeQuery collects distinct material ids from cost records and, optionally, cost adjustment
 * entries. It stores them with the current position in the page cache and passes the current id
 * and the list to the query as filter items. The first, previous, next and last buttons instead
 * move that position and refresh, and afterQuery then sets the buttons' enabled state and fills
 * the header fields from the cache. The other handlers validate required fields, narrow F7
 * selection lists and keep dependent filter fields consistent.
 */
package kd.fi.cal.report.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.helper.OrgHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.helper.PermissionHelper;
import kd.fi.cal.common.helper.ReportF7Helper;
import kd.fi.cal.common.helper.SCMHelper;
import kd.fi.cal.common.util.ReportUtil;

/**
 * Report form plugin that also registers itself as the F7 listener for its base data fields, so
 * beforeF7Select can narrow each selection list.
 */
public class StockEstimateDetailRptFormPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener{

	/**
	 * Navigation mode for the next refresh: empty until a navigation button is clicked, then one
	 * of first, previous, next or last. beforeQuery reads it only when isQueryByFilter is false,
	 * and nothing resets it after use, so it keeps the last button's value.
	 */
	private String queryType = "";
	/**
	 * True when the next query should rebuild the material list from the filter; beforeItemClick
	 * sets it to false only for the four navigation buttons and back to true for any other toolbar
	 * item.
	 */
	private boolean isQueryByFilter = true;
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// The default calorg is resolved from the current user and their org for this report; when
		// the result is null or 0 the field stays empty and no cost account defaults are loaded.
		Long userId = Long.valueOf(RequestContext.get().getUserId());
		Long userOrgId = RequestContext.get().getOrgId();
		Long calOrgId = OrgHelper.getCalOrgByUserOrg(userId, userOrgId, "cal_stockestimatedetairpt");
		if (calOrgId != null && calOrgId != 0) {
			getModel().setValue("calorg", calOrgId);
			// Fills cost account, currency, accounting system, policy and current period from the
			// default calorg.
			setCostAccountByCalOrg(calOrgId);
		}
		// Owner visibility is adjusted whether or not a default calorg was set.
		ReportUtil.setOwnerVisible(getModel(), getView(),"calorg");
	}

	@Override
	public void afterCreateColumn(CreateColumnEvent e) {
		super.afterCreateColumn(e);
		List<AbstractReportColumn> cols = e.getColumns();
		//数据设置处理
		Iterator<AbstractReportColumn> it = cols.iterator();
		Boolean showPartition = getModel().getDataEntity().getBoolean("showpartition");
		List<String> complexColumns = new ArrayList<>(16);
		//组合字段
		complexColumns.add("head_materialnumber");
		complexColumns.add("head_materialname");
		complexColumns.add("head_model");
		complexColumns.add("head_baseunit");

		Object obj;
		while (it.hasNext()) {
			obj = it.next();
			//判断是否报表列
			if (obj instanceof ReportColumn) {
				ReportColumn reportColumn = (ReportColumn) obj;
				String key = reportColumn.getFieldKey();
				// With material partitioning off, the four header material columns are made
				// visible; with it on, their hidden state is left unchanged.
				if (!showPartition && complexColumns.contains(key)) {
					reportColumn.setHide(false);
				}
			}
		}
		complexColumns.clear();
		// Panel and button visibility is refreshed together with the columns, so both follow the
		// same showpartition value.
		this.hideButtonAndMaterialInfo();
	}

	/**
	 * 根据物料分片是否显示来控制相应按钮的可见性
	 */
	private void hideButtonAndMaterialInfo() {
		// Shows the partition panel and the first, previous, next and last buttons when
		// showpartition is checked, and hides all five otherwise.
		boolean showPartition = (boolean) getModel().getValue("showpartition");
		if (showPartition) {
			// 显示
			this.getView().setVisible(Boolean.TRUE, new String[]{"flexpanelap5"});
			this.getView().setVisible(Boolean.TRUE, new String[]{"bar_previous"});
			this.getView().setVisible(Boolean.TRUE, new String[]{"bar_next"});
			this.getView().setVisible(Boolean.TRUE, new String[]{"bar_first"});
			this.getView().setVisible(Boolean.TRUE, new String[]{"bar_last"});
		}
		else {
			// 隐藏
			this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap5"});
			this.getView().setVisible(Boolean.FALSE, new String[]{"bar_previous"});
			this.getView().setVisible(Boolean.FALSE, new String[]{"bar_next"});
			this.getView().setVisible(Boolean.FALSE, new String[]{"bar_first"});
			this.getView().setVisible(Boolean.FALSE, new String[]{"bar_last"});
		}
	}

	/**
	 * Checks the query before it runs. calorg, costaccount, startperiod and endperiod must be set,
	 * the user must hold the report permission on the chosen calorg, and the start period must not
	 * be later than the end period. Any failure shows a tip and returns false, so the query does
	 * not run.
	 */
	@Override
	public boolean verifyQuery(ReportQueryParam queryParam) {

		IDataModel model = this.getModel();
		DynamicObject calOrg = (DynamicObject)model.getValue("calorg");
		DynamicObject costAccount = (DynamicObject)model.getValue("costaccount");
		DynamicObject startPeriod = (DynamicObject)model.getValue("startperiod");
		DynamicObject endPeriod = (DynamicObject)model.getValue("endperiod");
		// Each missing field's name is appended to one message, followed by a comma and a space.
		StringBuilder errMsg = new StringBuilder(ResManager.loadKDString("请检查必录项：", "StockEstimateDetailRptFormPlugin_0"
				, "fi-cal-report", new Object[0]));
		boolean isLack = false;
		if (calOrg == null) {
			errMsg.append(ResManager.loadKDString("核算组织, ", "StockEstimateDetailRptFormPlugin_1"
					, "fi-cal-report", new Object[0]));
			isLack = true;
		}
		if (costAccount == null) {
			errMsg.append(ResManager.loadKDString("成本账簿, ", "StockEstimateDetailRptFormPlugin_2"
					, "fi-cal-report", new Object[0]));
			isLack = true;
		}
		if (startPeriod == null) {
			errMsg.append(ResManager.loadKDString("开始期间, ", "StockEstimateDetailRptFormPlugin_3"
					, "fi-cal-report", new Object[0]));
			isLack = true;
		}
		if (endPeriod == null) {
			errMsg.append(ResManager.loadKDString("结束期间, ", "StockEstimateDetailRptFormPlugin_4"
					, "fi-cal-report", new Object[0]));
			isLack = true;
		}
		if (isLack) {
			// Cutting the last two characters drops the trailing comma and space, so with only the
			// cost account missing the message ends with that field's name.
			this.getView().showTipNotification(errMsg.substring(0, errMsg.length() - 2));
			return false;
		}
		//权限点
		Long userId = Long.valueOf(RequestContext.get().getUserId());
		// Permission is checked against this report's form id and a fixed permission item id, for
		// the selected calorg's id.
		if (!PermissionHelper.orgPermVerify(userId, "cal_stockestimatedetairpt", "47150e89000000ac", calOrg.getLong("id"))) {
			this.getView().showTipNotification(ResManager.loadKDString( "当前用户无该核算组织权限，请先进行授权或修改核算组织",
					"StockGatherDetailRptQueryPlugin_9", "fi-cal-report", new Object[0]));
			return false;
		}
		// Periods compare as year * 100 + period number. Year 2 period 11 gives 211 and year 3
		// period 1 gives 301, so a later year stays ahead as long as period numbers stay below
		// 100.
		int startPeriodNumber = startPeriod.getInt("periodyear") * 100 + startPeriod.getInt("periodnumber");
		int endPeriodNumber = endPeriod.getInt("periodyear") * 100 + endPeriod.getInt("periodnumber");
		if (startPeriodNumber > endPeriodNumber) {
			this.getView().showTipNotification(ResManager.loadKDString("结束期间必须大于等于开始期间",
					"StockEstimateDetailRptFormPlugin_5", "fi-cal-report", new Object[0]));
			return false;
		}
		return super.verifyQuery(queryParam);
	}

	/**
	 * Chooses which material the query shows and publishes the material list. A fresh query (no
	 * firstQuery in the cache, or isQueryByFilter true) rebuilds the list, while a navigation
	 * refresh moves the cached position by queryType. Both paths end by writing currentMaterialId,
	 * firstQuery, index and materialIds to the page cache, which afterQuery and later navigation
	 * read.
	 */
	@Override
	public void beforeQuery(ReportQueryParam queryParam) {

		super.beforeQuery(queryParam);
		String firstQuery = this.getPageCache().get("firstQuery");
		String currentMaterialId = null;
		String materialIds = "";
		String index = null;
		//第一次查询或者通过过滤条件查询
		if ((StringUtils.isEmpty(firstQuery) || isQueryByFilter)) {
			QFilter balFilter = getBalFilter(queryParam);
			// 判断筛选条件下，是否有物料信息
			DynamicObjectCollection balCol =
					QueryServiceHelper.query(
							"cal_costrecord",
							"entry.material.id, entry.material.number",
							balFilter.toArray(),
							"entry.material.number"
					);
			// Cost adjustment entries are searched only when containadjustbill is checked;
			// otherwise costAdjust stays null and hasCostAdj is false.
			boolean containadjustbill = queryParam.getFilter().getBoolean("containadjustbill");
			DynamicObjectCollection costAdjust = null;
			if (containadjustbill) {
				costAdjust = QueryServiceHelper.query("cal_costadjust_subentity",
						"entryentity.material.id,entryentity.material.number",
						new QFilter[]{getCostAdjustFilter(queryParam)},
						"entryentity.material.number");
			}
			// 是否存在成本调整单物料
			boolean hasCostAdj = (costAdjust != null && !costAdjust.isEmpty());
			// With no cost records and no adjustment materials, the cache gets the empty state:
			// current id "-1", an empty list and index "-1". afterQuery uses that state to disable
			// all navigation buttons.
			if (balCol.size() == 0 && (!containadjustbill || !hasCostAdj)) {
				firstQuery = "false";
				currentMaterialId = String.valueOf(-1L);
				materialIds = "";
				index = "-1";
			} else {
				// idSet drops duplicates across both queries and keeps first-seen order. Cost
				// record ids 11, 12, 11 and adjustment ids 12, 13 give "11,12,13,", and the
				// trailing comma is cut below.
				Set<String> idSet = new HashSet<>();
				StringBuilder materialIdStr = new StringBuilder();
				// 物料去重
				if (balCol != null && !balCol.isEmpty()) {
					for (DynamicObject balInfo : balCol) {
						String id = String.valueOf(balInfo.get("entry.material.id"));
						if (idSet.add(id)) {
							materialIdStr.append(id).append(',');
						}
					}
				}
				if (hasCostAdj) {
					for (DynamicObject costAdjustMaterial : costAdjust) {
						String id = String.valueOf(costAdjustMaterial.get("entryentity.material.id"));
						if (idSet.add(id)) {
							materialIdStr.append(id).append(",");
						}
					}
				}
				firstQuery = "false";
				// The current material is the first cost record material, else the first
				// adjustment material, else -1; index 0 points at that same first entry of the
				// list.
				currentMaterialId = (balCol != null && !balCol.isEmpty())
								? String.valueOf(balCol.get(0).getLong("entry.material.id"))
								: (hasCostAdj) ? String.valueOf(costAdjust.get(0).getLong("entryentity.material.id"))
								: String.valueOf(-1L);
				// The list string loses its trailing comma, with "-1" as the fallback when nothing
				// was appended.
				materialIds = !StringUtils.isEmpty(materialIdStr.toString())
								? materialIdStr.substring(0, materialIdStr.length() - 1) : String.valueOf(-1L);
				index = "0";
			}
		} else {
			// On the navigation path, the list, position and current id come from the cache
			// written by the previous query.
			currentMaterialId = this.getPageCache().get("currentMaterialId");
			materialIds = this.getPageCache().get("materialIds");
			index = this.getPageCache().get("index");

			// An empty queryType means no navigation button has been used yet, so the cached
			// current material is kept.
			if (queryType.equals("")) {
				currentMaterialId =  this.getPageCache().get("currentMaterialId");
			}
			else {
				// The new index is derived from the cached one: first sets 0, previous subtracts
				// 1, next adds 1 and last sets length - 1. With list "11,12,13" and index 1, next
				// gives index 2 and current material 13. afterQuery disables the buttons that
				// would move past either end.
				String[] materialIdArray = materialIds.split(",");
				int indexInt = Integer.parseInt(index);

				if (queryType.equals("first")) {
					indexInt = 0 ;
				}
				else if (queryType.equals("previous")) {
					indexInt--;
				}
				else if (queryType.equals("next")) {
					indexInt++;
				}
				else if (queryType.equals("last")) {
					indexInt = materialIdArray.length - 1;
				}
				currentMaterialId = materialIdArray[indexInt];
				index = String.valueOf(indexInt);
			}
		}
		// 移除存在0值的物料信息
		StringBuilder sb = new StringBuilder();
		if (!StringUtils.isEmpty(materialIds)) {
			String[] materialIdVals = materialIds.split(",");
			for (String materialIdVal : materialIdVals) {
				Long id = Long.parseLong(materialIdVal);
				if (id != 0) {
					sb.append(id).append(",");
				}
			}
		}
		String materialIdsLegal = sb.toString();
		materialIdsLegal = (materialIdsLegal.length() > 0) ? materialIdsLegal.substring(0, materialIdsLegal.length() - 1) : materialIdsLegal;

		// The two filter items are added on the first query and overwritten on later ones, so the
		// query side sees the current id and the cleaned list.
		if (queryParam.getFilter().getFilterItem("currentMaterialId") != null) {
			queryParam.getFilter().getFilterItem("currentMaterialId").setValue(currentMaterialId);
			queryParam.getFilter().getFilterItem("materialIds").setValue(materialIdsLegal);
		} else {
			queryParam.getFilter().addFilterItem("currentMaterialId", currentMaterialId);
			queryParam.getFilter().addFilterItem("materialIds", materialIdsLegal);
		}
		// The next beforeQuery and afterQuery read these cache entries. firstQuery becomes "false"
		// after any fresh query, so from then on only isQueryByFilter decides whether the list is
		// rebuilt.
		this.getPageCache().put("currentMaterialId", currentMaterialId);
		this.getPageCache().put("firstQuery", firstQuery);
		this.getPageCache().put("index", index);
		this.getPageCache().put("materialIds", materialIdsLegal);
	}

	/**
	 * Builds the cost record filter from the report's filter values. It combines the cost account,
	 * a bookdate bound up to the end period's end date, each optional filter that is set, and bill
	 * status C. Field names follow cal_costrecord, where most detail fields sit under entry.
	 */
	private QFilter getBalFilter(ReportQueryParam queryParam) {
		DynamicObject costAccount = queryParam.getFilter().getDynamicObject("costaccount");
		DynamicObject startPeriod = queryParam.getFilter().getDynamicObject("startperiod");
		DynamicObject endPeriod = queryParam.getFilter().getDynamicObject("endperiod");
		String filter_ownertype = queryParam.getFilter().getString("ownertypehead");
		DynamicObjectCollection filter_owner = queryParam.getFilter().getDynamicObjectCollection("mulowner");
		DynamicObjectCollection filter_storageOrg = queryParam.getFilter().getDynamicObjectCollection("mulstorageorg");
		Set<Long> warehsGroupSet = ReportUtil.getWarehsGroupSet(queryParam.getFilter());
		DynamicObjectCollection filter_warehouse = queryParam.getFilter().getDynamicObjectCollection("mulwarehouse");
		DynamicObjectCollection filter_location = queryParam.getFilter().getDynamicObjectCollection("mullocation");
		String filter_mullot = queryParam.getFilter().getString("mullot");
		DynamicObjectCollection filter_materialFrom = queryParam.getFilter().getDynamicObjectCollection("mulmaterial");
		DynamicObject filter_materialTo = queryParam.getFilter().getDynamicObject("materialto");
		DynamicObjectCollection filter_supplierFrom = queryParam.getFilter().getDynamicObjectCollection("mulsupplier");
		String filter_billno = queryParam.getFilter().getString("billno");
		DynamicObjectCollection filter_billtype = queryParam.getFilter().getDynamicObjectCollection("mulbilltype");
		QFilter q = new QFilter("costaccount", "=", costAccount.getPkValue());
		// The period range is ORed with "before the start period's begin date", so records booked
		// before the start period also pass; in effect only the upper date bound limits them.
		QFilter qmaterial = new QFilter("bookdate", ">=", startPeriod.getDate("begindate")).and("bookdate", "<=", endPeriod.getDate("enddate"));
		qmaterial = qmaterial.or(new QFilter("bookdate", "<", startPeriod.getDate("begindate")));
		q.and(qmaterial);

		// The lot condition applies only to a non-empty lot string.
		if ((filter_mullot != null) && (!filter_mullot.equals(""))) {
			q.and("entry.lot", "=", filter_mullot);
		}
		ReportUtil.getOwnerFilter(q, filter_ownertype, filter_owner, "cal_costrecord");

		// Each selected multi-value filter becomes an "in" condition over the primary keys of its
		// rows; a null collection adds no condition.
		if (filter_storageOrg != null) {
			Set<Object> set = new HashSet();
			for (DynamicObject info : filter_storageOrg) {
				set.add(info.getPkValue());
			}
			q.and("storageorgunit", "in", set);
		}

		if (!warehsGroupSet.isEmpty()) {
			q.and("entry.warehouse.group", "in", warehsGroupSet);
		}

		if (filter_warehouse != null) {
			Set<Object> set = new HashSet();
			for (DynamicObject info : filter_warehouse) {
				set.add(info.getPkValue());
			}
			q.and("entry.warehouse", "in", set);
		}
		if (filter_location != null) {
			Set<Object> set = new HashSet();
			for (DynamicObject info : filter_location) {
				set.add(info.getPkValue());
			}
			q.and("entry.location", "in", set);
		}
		// Several selected materials are matched by id. A single selection instead sets the lower
		// bound of a material number range, which materialto can close as the upper bound.
		if (filter_materialFrom != null) {
			if(filter_materialFrom.size()>1) {
				Set<Object> set = new HashSet();
				for (DynamicObject info : filter_materialFrom) {
					set.add(info.getPkValue());
				}
				q.and("entry.material", "in", set);
			}else {
				q.and("entry.material.number", ">=", filter_materialFrom.get(0).getString("number"));
			}
		}
		if (filter_materialTo != null) {
			q.and("entry.material.number", "<=", filter_materialTo.getString("number"));
		}
		if (filter_supplierFrom != null) {
			Set<Object> set = new HashSet();
			for (DynamicObject info : filter_supplierFrom) {
				set.add(info.getPkValue());
			}
			q.and("supplier","in",set);
		}
		// A non-empty bill number must match billnumber exactly.
		if (filter_billno.length() >= 1) {
			q.and("billnumber", "=", filter_billno);
		}
		// Without selected bill types, records are limited to the business objects listed under
		// purbiztype and ominbiztype in the common setting, taken from each entry's fbasedataid.
		if (filter_billtype != null) {
			Set<Object> set = new HashSet();
			for (DynamicObject billtype : filter_billtype) {
				set.add(billtype.getPkValue());
			}
			q.and("bizentityobject", "in", set);
		} else {
			DynamicObject setting = CommonSettingHelper.getSettingObj();
			DynamicObjectCollection bizobjects = setting.getDynamicObjectCollection("purbiztype");
			DynamicObjectCollection ominBizobjects = setting.getDynamicObjectCollection("ominbiztype");
			bizobjects.addAll(ominBizobjects);
			Set<Object> set = new HashSet();
			for (DynamicObject bizobject : bizobjects) {
				set.add(bizobject.getDynamicObject("fbasedataid").getPkValue());
			}
			q.and("bizentityobject", "in", set);
		}
		QFilter billStatusf = new QFilter("billstatus", "=", "C");
		q.and(billStatusf);
		return q;
	}

	/**
	 * Builds the cost adjustment filter from the same inputs as getBalFilter, mapped to the
	 * adjustment entity's fields: entry-level fields sit under entryentity and the supplier is
	 * custsupplier. Unlike the cost record filter, bookdate must lie within the start and end
	 * periods, and no bill type condition is added.
	 */
	private QFilter getCostAdjustFilter(ReportQueryParam queryParam) {
		DynamicObject costAccount = queryParam.getFilter().getDynamicObject("costaccount");
		DynamicObject startPeriod = queryParam.getFilter().getDynamicObject("startperiod");
		DynamicObject endPeriod = queryParam.getFilter().getDynamicObject("endperiod");
		String filter_ownertype = queryParam.getFilter().getString("ownertypehead");
		DynamicObjectCollection filter_owner = queryParam.getFilter().getDynamicObjectCollection("mulowner");
		DynamicObjectCollection filter_storageOrg = queryParam.getFilter().getDynamicObjectCollection("mulstorageorg");
		Set<Long> warehsGroupSet = ReportUtil.getWarehsGroupSet(queryParam.getFilter());
		DynamicObjectCollection filter_warehouse = queryParam.getFilter().getDynamicObjectCollection("mulwarehouse");
		DynamicObjectCollection filter_location = queryParam.getFilter().getDynamicObjectCollection("mullocation");
		String filter_mullot = queryParam.getFilter().getString("mullot");
		DynamicObjectCollection filter_materialFrom = queryParam.getFilter().getDynamicObjectCollection("mulmaterial");
		DynamicObject filter_materialTo = queryParam.getFilter().getDynamicObject("materialto");
		DynamicObjectCollection filter_supplierFrom = queryParam.getFilter().getDynamicObjectCollection("mulsupplier");
		String filter_billno = queryParam.getFilter().getString("billno");
		QFilter q = new QFilter("costaccount", "=", costAccount.getPkValue());
		QFilter qmaterial = new QFilter("bookdate", ">=", startPeriod.getDate("begindate")).and("bookdate", "<=", endPeriod.getDate("enddate"));
		q.and(qmaterial);


		if ((filter_mullot != null) && (!filter_mullot.equals(""))) {
			q.and("entryentity.lot", "=", filter_mullot);
		}
		ReportUtil.getOwnerFilter(q, filter_ownertype, filter_owner, "cal_costadjustbill");

		if (filter_storageOrg != null) {
			Set<Object> set = new HashSet();
			for (DynamicObject info : filter_storageOrg) {
				set.add(info.getPkValue());
			}
			q.and("entryentity.storageorgunit", "in", set);
		}

		if (!warehsGroupSet.isEmpty()) {
			q.and("entryentity.warehouse.group", "in", warehsGroupSet);
		}

		if (filter_warehouse != null) {
			Set<Object> set = new HashSet();
			for (DynamicObject info : filter_warehouse) {
				set.add(info.getPkValue());
			}
			q.and("entryentity.warehouse", "in", set);
		}
		if (filter_location != null) {
			Set<Object> set = new HashSet();
			for (DynamicObject info : filter_location) {
				set.add(info.getPkValue());
			}
			q.and("entryentity.location", "in", set);
		}
		if (filter_materialFrom != null) {
			if(filter_materialFrom.size()>1) {
				Set<Object> set = new HashSet();
				for (DynamicObject info : filter_materialFrom) {
					set.add(info.getPkValue());
				}
				q.and("entryentity.material", "in", set);
			}else {
				q.and("entryentity.material.number", ">=", filter_materialFrom.get(0).getString("number"));
			}
		}
		if (filter_materialTo != null) {
			q.and("entryentity.material.number", "<=", filter_materialTo.getString("number"));
		}
		if (filter_supplierFrom != null) {
			Set<Object> set = new HashSet();
			for (DynamicObject info : filter_supplierFrom) {
				set.add(info.getPkValue());
			}
			q.and("custsupplier","in",set);
		}
		// The bill number is matched as a prefix of the entry's invbillnum, so "AB" matches
		// "AB001".
		if (filter_billno.length() >= 1) {
			q.and("entryentity.invbillnum", "like", (filter_billno + "%"));
		}
		// Only entries whose entrystatus is C pass.
		QFilter billStatusf = new QFilter("entryentity.entrystatus", "=", "C");
		q.and(billStatusf);
		return q;
	}

	/**
	 * After each query, sets the navigation buttons from the cached position and copies header
	 * values into the model. Index -1 disables all four buttons. Otherwise first and previous are
	 * off at index 0, and next and last are off at the final position, so a one-material list
	 * (index 0, length 1) disables all four.
	 */
	@Override
	public void afterQuery(ReportQueryParam queryParam) {

		super.afterQuery(queryParam);
		String index = this.getPageCache().get("index");
		int indexInt = Integer.parseInt(index);

		if (indexInt == -1) {
			this.getView().setEnable(Boolean.FALSE, new String[] {"bar_first","bar_previous","bar_next","bar_last"});
		}
		else {

			String materialIds = this.getPageCache().get("materialIds");
			String[] materialIdArray = materialIds.split(",");

			if (indexInt == 0) {
				this.getView().setEnable(Boolean.FALSE, new String[] {"bar_first", "bar_previous"});
			}
			else {
				this.getView().setEnable(Boolean.TRUE, new String[] {"bar_first", "bar_previous"});
			}

			if (indexInt == materialIdArray.length - 1) {
				this.getView().setEnable(Boolean.FALSE, new String[] {"bar_next","bar_last"});
			}
			else {
				this.getView().setEnable(Boolean.TRUE, new String[] {"bar_next","bar_last"});
			}
		}

		IDataModel model = this.getModel();
		// 设置头部成本账簿信息
		model.setValue("head_costaccount", model.getValue("costaccount"));
		// The "-1" marker from beforeQuery means no material was found, so the header material is
		// cleared rather than set to that id.
		if (String.valueOf(-1L).equals(this.getPageCache().get("currentMaterialId"))) {
			model.setValue("head_material", null);
		}
		else {
			model.setValue("head_material", this.getPageCache().get("currentMaterialId"));
		}
		// The header period reads the start name, a hyphen, then the end name; verifyQuery has
		// already rejected null periods.
		model.setValue("head_period",
				((DynamicObject)model.getValue("startperiod")).getString("name") + "-"
						+ ((DynamicObject)model.getValue("endperiod")).getString("name"));
	}

	/**
	 * Registers toolbar item clicks, the F7 listener on each named base data field found on the
	 * form, and a hyperlink handler on the report list that reacts only to the billnumber column.
	 */
	@Override
	public void registerListener(EventObject e) {

		super.registerListener(e);
		this.addItemClickListeners(new String[] {"toolbarap"});
		addF7Listener(this, new String[]{
				"calorg", "costaccount", "startperiod", "endperiod",
				"mulowner", "mulstorageorg", "mulwarehouse", "mullocation",
				"mulmaterial", "materialto", "mulsupplier", "supplierto",
				"mulbilltype", "mulowner", "multracknum"});

		ReportList report = (ReportList)this.getControl("reportlistap");
		report.addHyperClickListener(new HyperLinkClickListener() {
			public void hyperLinkClick(HyperLinkClickEvent evt) {
				String key = evt.getFieldName();
				if (("billnumber").equals(key)) {
					hyperLinkBillNoClick(evt);
				}
			}
		});
	}

	/**
	 * Opens the bill behind a clicked bill number in a new main tab in view mode. A row with zero
	 * in and write-off quantities but nonzero in and write-off amounts is treated as an original
	 * value adjustment. For example, quantities 0 and 0 with amounts 50 and 50 take that path,
	 * while any nonzero quantity looks up the cost record. Nothing opens when no row or an id of
	 * "0" is found.
	 */
	protected void hyperLinkBillNoClick(HyperLinkClickEvent evt) {
		DynamicObject row = evt.getRowData();
		String billnumber = row.getString("billnumber");
		BigDecimal periodinqty = row.getBigDecimal("periodinqty");
		BigDecimal periodwriteoffqty = row.getBigDecimal("periodwriteoffqty");
		BigDecimal periodinamount = row.getBigDecimal("periodinamount");
		BigDecimal periodwriteoffamount = row.getBigDecimal("periodwriteoffamount");
		// Uses the header cost account set by afterQuery, so it follows the last query rather than
		// the current filter field.
		DynamicObject costAccount = (DynamicObject)this.getModel().getValue("head_costaccount");
		Object costAccountId = costAccount.getPkValue();
		QFilter qFilter = new QFilter("costaccount", "=", costAccountId);
		String billid = "0";
		boolean isAdjBill = false;
		//判断是否为原值调整单
		if (BigDecimal.ZERO.compareTo(periodinqty) == 0
				&& BigDecimal.ZERO.compareTo(periodwriteoffqty) == 0
				&& BigDecimal.ZERO.compareTo(periodinamount) != 0
				&& BigDecimal.ZERO.compareTo(periodwriteoffamount) != 0) {
			// Adjustment bills are matched by billno with biztype A and createtype B or H, within
			// the same cost account.
			qFilter.and("biztype", "=", "A");
			qFilter.and("createtype", "in", new String[]{"B", "H"});
			qFilter.and("billno", "=", billnumber);
			isAdjBill = true;
		} else {
			// Cost records are matched by billnumber and calbilltype IN, together with the
			// issplitcreate condition, within the same cost account.
			qFilter.and("billnumber", "=", billnumber);
			qFilter.and("calbilltype", "=", "IN");
			qFilter.and("issplitcreate", "=", Character.valueOf('0'));			//取未拆分数据
		}
		DynamicObject billRow = null;
		String entityObject = "cal_costrecord_subentity";
		//如果是原值调整单，根据单据编号去成本调整单和标准成本调整单进行过滤
		if (isAdjBill) {
			entityObject = "cal_costadjust_subentity";
			// The cost adjustment entity is searched first. When it yields no row or id "0", the
			// same filter is tried on cal_stdcostdiffbill, and entityObject changes with it so the
			// opened form matches where the id was found.
			billRow = QueryServiceHelper.queryOne("cal_costadjust_subentity", "id" ,qFilter.toArray());
			if (billRow == null || billRow.getString("id").equals("0")) {
				entityObject = "cal_stdcostdiffbill";
				billRow = QueryServiceHelper.queryOne("cal_stdcostdiffbill", "id" ,qFilter.toArray());
			}
		} else {
			billRow = QueryServiceHelper.queryOne("cal_costrecord_subentity", "id" ,qFilter.toArray());
		}
		if (billRow != null) {
			billid = billRow.getString("id");
			if ("0".equals(billid))
				return;
			BillShowParameter showParameter = new BillShowParameter();
			showParameter.setPkId(billid);
			showParameter.setFormId(entityObject);
			showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			showParameter.setStatus(OperationStatus.VIEW);
			getView().showForm(showParameter);
		}
	}

	/**
	 * Adds the given listener to each named control that is found; names with no control are
	 * skipped, and every found control is cast to BasedataEdit.
	 */
	private void addF7Listener(BeforeF7SelectListener form, String... f7Names) {
		BasedataEdit f7 = null;
		for (String f7Name : f7Names) {
			f7 = (BasedataEdit) this.getControl(f7Name);
			if (f7 != null) {
				f7.addBeforeF7SelectListener(form);
			}
		}
	}

	/**
	 * Routes each F7 selection to the handler for its field; fields without a branch open their
	 * list without a filter from this plugin. Warehouse, material, owner, supplier and track
	 * number lists are narrowed by shared report helpers.
	 */
	public void beforeF7Select(BeforeF7SelectEvent e) {

		String key = e.getProperty().getName();
		if (("calorg").equals(key)) {
			beforeF7Select4CalOrg(e);
		}
		else if (("costaccount").equals(key)) {
			beforeF7Select4CostAccount(e);
		}
		else if ( (("startperiod").equals(key))
				||(("endperiod").equals(key)) ) {
			beforeF7Select4Period(e);
		}
		else if (("mulstorageorg").equals(key)) {
			beforeF7Select4StorageOrg(e);
		}
		else if (("mulwarehouse").equals(key)) {
			ReportUtil.beforeF7Select4Warehouse(e, getModel());
		}
		else if (("mullocation").equals(key)) {
			beforeF7Select4Location(e);
		}
		else if (("mulbilltype").equals(key)) {
			beforeF7Select4BillType(e);
		}
		else if (("mulmaterial").equals(key)
				|| ("materialto").equals(key)) {
			ReportF7Helper.beforeF7Select4Material(e);
		} else if (("mulowner").equals(key)) {
			ReportUtil.beforeF7Select4Mulcalorgowner(e, getModel());
		} else if (("ownerto").equals(key)) {
			ReportUtil.beforeF7Select4ownerto(e, getModel());
		} else if (("mulsupplier").equals(key)) {
			ReportUtil.beforeF7SelectMulSupplier(e, getModel());
		} else if (("multracknum").equals(key)) {
				ReportUtil.beforeF7Select4MulTrackNum(e, getModel());
		}
	}

	/**
	 * Limits the bill type list to entries whose number is in the set of keys taken from the
	 * fbasedataid entries of the purbiztype and ominbiztype settings.
	 */
	private void beforeF7Select4BillType(BeforeF7SelectEvent e) {
		DynamicObject setting = CommonSettingHelper.getSettingObj();
		DynamicObjectCollection bizobjects = setting.getDynamicObjectCollection("purbiztype");
		DynamicObjectCollection ominBizobjects = setting.getDynamicObjectCollection("ominbiztype");
		bizobjects.addAll(ominBizobjects);
		Set<Object> set = new HashSet();
		for (DynamicObject bizobject : bizobjects) {
			set.add(bizobject.getDynamicObject("fbasedataid").getPkValue());
		}

		QFilter q = new QFilter("number", "in", set);
		((ListShowParameter)e.getFormShowParameter()).getListFilterParameter().setFilter(q);
	}

	/**
	 * Narrows the location list by the most specific selection available: selected warehouses
	 * first, then selected storage orgs, and only when neither is set, the calorg, which is then
	 * required.
	 */
	private void beforeF7Select4Location(BeforeF7SelectEvent e) {

		DynamicObjectCollection warehouses = (DynamicObjectCollection)getModel().getValue("mulwarehouse") ;
		DynamicObjectCollection storageOrgs = (DynamicObjectCollection)getModel().getValue("mulstorageorg") ;
		DynamicObject calOrg = (DynamicObject)getModel().getValue("calorg") ;
		QFilter q = new QFilter("id", "=", -1L);

		if ( (warehouses != null) && (warehouses.size() > 0 )) {
			Set<Object> set = new HashSet<Object>();
			for (DynamicObject info:warehouses) {
				// Each selected warehouse row holds the warehouse under fbasedataid; all locations
				// of those warehouses are allowed.
				set.add(info.getDynamicObject("fbasedataid").getLong("id"));
			}
			q = new QFilter("id", "in", SCMHelper.getAllLocationIDs(set.toArray()));
		}
		else if ((storageOrgs != null) && (storageOrgs.size() > 0 )) {
			Set<Object> set = new HashSet<Object>();
			Long[] locationIds;
			for (DynamicObject info:storageOrgs) {
				// For each selected storage org, its warehouse ids are collected only when the
				// lookup of their locations returns non-null; the locations of all collected
				// warehouses are then allowed.
				Long[] warehouseIds = SCMHelper.getAllWarehouseIDs(info.getDynamicObject("fbasedataid").getString("number"));
				locationIds = SCMHelper.getAllLocationIDs(warehouseIds);
				if (locationIds != null) {
					for (Long id : warehouseIds) {
						set.add(id);
					}
				}
			}
			q = new QFilter("id", "in", SCMHelper.getAllLocationIDs(set.toArray()));
		}
		else {
			// Without warehouses or storage orgs a calorg is needed; if it is missing, a business
			// exception tells the user to select it first, and the list does not open.
			if (calOrg == null) {
				throw new KDBizException(ResManager.loadKDString("请先选择核算组织",
						"StockEstimateDetailRptFormPlugin_6", "fi-cal-report", new Object[0]));
			}
			// All storage orgs related to the calorg are found through the org relation, then
			// their warehouses, then those warehouses' locations.
			List<Long> storageOrgIds = OrgServiceHelper.getAllToOrg("10","05",calOrg.getLong("id"), 0L);
			Long[] warehouseIds = SCMHelper.getAllWarehouseIDs(storageOrgIds.toArray(new Long[0]));
			Long[] locationIds = SCMHelper.getAllLocationIDs(warehouseIds);
			q = new QFilter("id", "in", locationIds);
		}
		((ListShowParameter)e.getFormShowParameter()).getListFilterParameter().setFilter(q);

	}

	/**
	 * Limits the storage org list to orgs related to the selected calorg through the same org
	 * relation used for locations; with no calorg, a business exception asks for it first.
	 */
	private void beforeF7Select4StorageOrg(BeforeF7SelectEvent e) {

		DynamicObject calOrg = (DynamicObject)getModel().getValue("calorg") ;
		QFilter q = new QFilter("id", "=", -1L);

		if (calOrg != null) {
			List<Long> storageOrgIds = OrgServiceHelper.getAllToOrg("10","05",calOrg.getLong("id"), 0L);
			q = new QFilter("id", "in", storageOrgIds);
			((ListShowParameter)e.getFormShowParameter()).getListFilterParameter().setFilter(q);
		}
		else {
			throw new KDBizException(ResManager.loadKDString("请先选择核算组织",
					"StockEstimateDetailRptFormPlugin_6", "fi-cal-report", new Object[0]));
		}
	}

	/**
	 * The period choices come from PeriodHelper, based on the selected cost account.
	 */
	private void beforeF7Select4Period(BeforeF7SelectEvent e) {

		DynamicObject costAccount = (DynamicObject)getModel().getValue("costaccount") ;
		QFilter q = PeriodHelper.getCostAccountNextPeriodQf(costAccount);
		((ListShowParameter)e.getFormShowParameter()).getListFilterParameter().setFilter(q);
	}

	/**
	 * Limits cost accounts to those whose calorg is the selected one; with no calorg, a business
	 * exception asks for it first.
	 */
	private void beforeF7Select4CostAccount(BeforeF7SelectEvent e) {

		DynamicObject calOrg = (DynamicObject)getModel().getValue("calorg") ;
		QFilter q = new QFilter("id", "=", -1L);
		q.and("enable", "=", Character.valueOf('1'));

		if (calOrg != null) {
			q = new QFilter("calorg", "=", calOrg.getPkValue());
			((ListShowParameter)e.getFormShowParameter()).getListFilterParameter().setFilter(q);
		}
		else {
			throw new KDBizException(ResManager.loadKDString("请先选择核算组织",
					"StockEstimateDetailRptFormPlugin_6", "fi-cal-report", new Object[0]));
		}
	}

	/**
	 * Limits calorg choices to orgs on which the user holds this report's permission item; when
	 * the helper returns null, no filter is set.
	 */
	private void beforeF7Select4CalOrg(BeforeF7SelectEvent e) {

		Long userId = Long.valueOf(RequestContext.get().getUserId());
		//查询当前报表权限点具有哪些核算组织权限
		List<Long> list = PermissionHelper.getUserPermOrgs(userId, "cal_stockestimatedetairpt", "47150e89000000ac");
		if (list != null) {
			QFilter q = new QFilter("id", "in", list);
			((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(q);
		}
	}

	/**
	 * Turns the four navigation buttons into a queryType and a refresh, so the report is queried
	 * again and beforeQuery steps the cached position instead of rebuilding the list. Any other
	 * toolbar item leaves queryType unchanged but sets isQueryByFilter back to true.
	 */
	public void beforeItemClick(BeforeItemClickEvent e) {
		super.itemClick(e);
		String key = e.getItemKey();
		isQueryByFilter = true;
		if ("bar_first".equals(key)) {
			queryType = "first";
			isQueryByFilter = false;
			this.getView().invokeOperation("refresh");
		} else if ("bar_previous".equals(key)) {
			queryType = "previous";
			isQueryByFilter = false;
			this.getView().invokeOperation("refresh");
		} else if ("bar_next".equals(key)) {
			queryType = "next";
			isQueryByFilter = false;
			this.getView().invokeOperation("refresh");
		} else if ("bar_last".equals(key)) {
			queryType = "last";
			isQueryByFilter = false;
			this.getView().invokeOperation("refresh");
		}
	}

	/**
	 * Keeps dependent fields consistent when a filter field changes: a new storage org clears
	 * warehouses, a new warehouse clears locations, and the two periods are kept in order. Cost
	 * account and supplier changes update their dependent fields, while calorg, material, owner
	 * type and warehouse group changes go to shared report helpers.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {

		super.propertyChanged(e);
		String key = e.getProperty().getName();
		if (("calorg").equals(key)) {
			ReportUtil.calOrgChanged(getModel());
		}
		else if ( ("costaccount").equals(key) ) {
			costAccountChanged();
		}
		else if (("mulmaterial").equals(key)) {
			ReportUtil.mulMaterialChanged(getModel(), this.getView());
		}
		else if (("mulsupplier").equals(key)) {
			mulSupplierChanged();
		}
		else if (("mulstorageorg").equals(key) ) {
			mulStorageOrgChanged();
		}
		else if (("mulwarehouse").equals(key) ) {
			mulWarehouseChanged();
		}
		else if (("startperiod").equals(key) ) {
			startPeriodChanged();
		}
		else if (("endperiod").equals(key) ) {
			endPeriodChanged();
		} else if ("ownertypehead".equals(key)) {
			ReportUtil.ownertypeChanged(getModel(), this.getView());
		} else if (("mulwarehsgroup").equals(key)) {
			ReportUtil.warehsgroupChanged(getModel());
		}
	}

	/**
	 * When the new end period is earlier than the start period, the start period is moved to it,
	 * so start 301 and end 211 become 211 and 211.
	 */
	private void endPeriodChanged() {
		DynamicObject startPeriod = (DynamicObject)getModel().getValue("startperiod");
		DynamicObject endPeriod = (DynamicObject)getModel().getValue("endperiod") ;
		if ((startPeriod != null) && (endPeriod != null)){
			int startPeriodNumber = startPeriod.getInt("periodyear") * 100 + startPeriod.getInt("periodnumber");
			int endPeriodNumber = endPeriod.getInt("periodyear") * 100 + endPeriod.getInt("periodnumber");
			if (startPeriodNumber > endPeriodNumber) {
				getModel().setValue("startperiod", endPeriod.getPkValue());
			}
		}
	}

	/**
	 * A start period later than the end period moves the end period up to it.
	 */
	private void startPeriodChanged() {
		DynamicObject startPeriod = (DynamicObject)getModel().getValue("startperiod");
		DynamicObject endPeriod = (DynamicObject)getModel().getValue("endperiod") ;
		if ((startPeriod != null) && (endPeriod != null)){
			int startPeriodNumber = startPeriod.getInt("periodyear") * 100 + startPeriod.getInt("periodnumber");
			int endPeriodNumber = endPeriod.getInt("periodyear") * 100 + endPeriod.getInt("periodnumber");
			if (startPeriodNumber > endPeriodNumber) {
				getModel().setValue("endperiod", startPeriod.getPkValue());
			}
		}
	}


	private void mulWarehouseChanged() {
		getModel().setValue("mullocation",null);
	}

	private void mulStorageOrgChanged() {
		getModel().setValue("mulwarehouse",null);
	}

	/**
	 * The supplierto upper bound is usable only when at most one supplier is selected; with
	 * several, or with a null collection, it is cleared and disabled.
	 */
	private void mulSupplierChanged() {
		DynamicObjectCollection coll = (DynamicObjectCollection)getModel().getValue("mulsupplier");
		if (coll != null && coll.size() <= 1) {
			this.getView().setEnable(Boolean.TRUE, new String[] {"supplierto"});
		} else {
			this.getModel().setValue("supplierto", null);
			this.getView().setEnable(Boolean.FALSE, new String[] {"supplierto"});
		}
	}

	/**
	 * Clearing the cost account clears currency, periods, accounting system and policy. Choosing
	 * one copies its system and policy, reads the policy's currency, and sets both periods to its
	 * current period.
	 */
	private void costAccountChanged() {
		DynamicObject costAccount = (DynamicObject)getModel().getValue("costaccount");
		if (costAccount == null) {
			getModel().setValue("localcurrency",null);
			getModel().setValue("startperiod",null);
			getModel().setValue("endperiod",null);
			getModel().setValue("calsystem",null);
			getModel().setValue("calpolicy",null);
		}
		else {
			getModel().setValue("calsystem",costAccount.get("calsystem"));
			getModel().setValue("calpolicy",costAccount.get("calpolicy"));
			// Only the first row of the policy lookup supplies the local currency.
			DynamicObjectCollection coll = QueryServiceHelper.query("cal_bd_calpolicy","id,currency",
					new QFilter("id","=",costAccount.getDynamicObject("calpolicy").getPkValue()).toArray());
			if (coll == null) {
				return ;
			}
			getModel().setValue("localcurrency",coll.get(0).get("currency"));
			DynamicObject period = PeriodHelper.getCurrentPeriod(costAccount.getLong("id"));
			// Without a current period, both periods keep their previous values.
			if (period == null) {
				return ;
			}
			getModel().setValue("startperiod",period.getLong("id"));
			getModel().setValue("endperiod",period.getLong("id"));
		}
	}

	/**
	 * Loads the cost account for the calorg. When one is found, it sets the currency from its
	 * policy, the accounting system, the policy, both periods to the current period when one
	 * exists, and finally the cost account itself; otherwise only the cost account is cleared.
	 */
	private void setCostAccountByCalOrg(Long calOrg) {
		//根据核算组织设置成本账簿、本位币、当前期间
		DynamicObject costAccount = OrgHelper.getCostAccountByCalOrg(calOrg);
		if (costAccount != null) {
			DynamicObjectCollection coll = QueryServiceHelper.query("cal_bd_calpolicy","id,currency",
					new QFilter("id","=",costAccount.getLong("calpolicy")).toArray());
			getModel().setValue("localcurrency",coll.get(0).get("currency"));
			getModel().setValue("calsystem",costAccount.get("calsystem"));
			getModel().setValue("calpolicy",costAccount.get("calpolicy"));
			DynamicObject period = PeriodHelper.getCurrentPeriod(costAccount.getLong("id"));
			if (period !=null) {
				getModel().setValue("startperiod",period.getLong("id"));
				getModel().setValue("endperiod",period.getLong("id"));
			}
			getModel().setValue("costaccount",costAccount.getLong("id"));
		} else {
			getModel().setValue("costaccount",null);
		}
	}
}
