/*
 * Serves the stock summary report form. It narrows each F7 lookup list by what is already chosen
 * in the filter, in a chain of calorg, then costaccount, then calculation range, with storage org
 * leading to warehouse and warehouse to location. When a parent field changes it clears or resets
 * the fields below it. It checks the filter before a query runs. Clicking a material hyperlink
 * copies the current query filter, narrows it to the clicked row's summary dimensions, material
 * and period, and opens cal_stockdetailrpt in a new main tab. All these steps share state only
 * through the form model's filter fields and the view's current query parameter.
 */
package kd.fi.cal.report.formplugin;

import java.util.Arrays;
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
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.events.SortAndFilterEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.helper.OrgHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.helper.PermissionHelper;
import kd.fi.cal.common.helper.SCMHelper;
import kd.fi.cal.common.util.ReportUtil;

/**
 * 存货汇总表报表插件，支持超链接打开存货明细表
 */
public class StockGatherRptFormPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener {
	/**
	 * Declared but not read by any method here.
	 */
	private static final Log logger = LogFactory.getLog(StockGatherRptFormPlugin.class);

    /**
     * 允许列筛选的物料相关字段列表
     */
    private static final List<String> headFieldList = Arrays.asList("materialnumber", "material", "materialmodel", "baseunit");

	/**
	 * Each key handled here must also be registered in registerListener, or this method is never
	 * called for that field. The branches are exclusive, so each field gets exactly one filter
	 * rule.
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		String key = e.getProperty().getName();
		if ("calorg".equals(key)) {
			beforeF7Select4Calorg(e);
		} else if ("costaccount".equals(key)) {
			beforeF7Select4CostAccount(e);
		} else if ("mulcalrange".equals(key)) {
			beforeF7Select4MulCalrange(e);
		} else if ("mulstorageorg".equals(key)) {
			beforeF7Select4Storageorg(e);
		} else if ("mulwarehouse".equals(key)) {
			ReportUtil.beforeF7Select4Warehouse(e, getModel());
		} else if ("mullocation".equals(key)) {
			beforeF7Select4Location(e);
		} else if ("startperiod".equals(key) || "endperiod".equals(key)) {
			beforeF7Select4Period(e);
		} else if ("mulmaterial".equals(key) || "materialto".equals(key)) {
			ReportUtil.beforeF7Select4Mulmaterial(getModel(), e);
		} else if ("mulowner".equals(key)) {
			ReportUtil.beforeF7Select4Mulcalorgowner(e, getModel());
		} else if ("ownerto".equals(key)) {
			ReportUtil.beforeF7Select4ownerto(e, getModel());
		} else if ("materialgroupstandard".equals(key)) {
            ReportUtil.beforeMaterialgroupstandard(e, getModel());
        } else if ("mulmaterialgroup".equals(key)) {
            ReportUtil.beforeF7SelectMaterialGroup(e, getModel());
        }else if ("multracknum".equals(key)) {
			ReportUtil.beforeF7Select4MulTrackNum(e,getModel());
		}
	}

	/**
	 * Sets an id = -1 filter by default so the location list shows nothing until at least one
	 * warehouse is chosen. Otherwise it collects the chosen warehouse ids and allows only the
	 * location ids that SCMHelper returns for them.
	 */
	private void beforeF7Select4Location(BeforeF7SelectEvent e) {
		DynamicObjectCollection warehouses = (DynamicObjectCollection) getModel().getValue("mulwarehouse");
		QFilter q = new QFilter("id", "=", -1L);
		if (warehouses != null && warehouses.size() > 0) {
			Set<Long> set = new HashSet<Long>();
			for (DynamicObject info : warehouses) {
				// Each entry of the multi-select collection wraps the selected warehouse under
				// fbasedataid, so the id is read from that inner object. A duplicate warehouse
				// collapses in the HashSet.
				set.add(info.getDynamicObject("fbasedataid").getLong("id"));
			}
			q = new QFilter("id", "in", SCMHelper.getAllLocationIDs(set.toArray()));
		}
		((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(q);
	}

	/**
	 * Storage orgs are limited to those OrgHelper links to the selected calculation org. With no
	 * calorg, the id = -1 filter leaves the list empty.
	 */
	private void beforeF7Select4Storageorg(BeforeF7SelectEvent e) {
		DynamicObject calOrg = (DynamicObject) getModel().getValue("calorg");

		QFilter q = new QFilter("id", "=", -1L);
		if (calOrg != null) {
			List<Long> list = OrgHelper.getStorageOrgUnitByCalOrg(calOrg.getLong("id"));
			q = new QFilter("id", "in", list);
		}
		((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(q);
	}

	/**
	 * Calculation ranges are limited to those whose costaccount matches the selected cost account.
	 * With none selected, the list is empty.
	 */
	private void beforeF7Select4MulCalrange(BeforeF7SelectEvent e) {
		DynamicObject costAccount = (DynamicObject) getModel().getValue("costaccount");
		QFilter q = new QFilter("id", "=", -1L);
		if (costAccount != null) {
			q = new QFilter("costaccount", "=", costAccount.getPkValue());
		}
		((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(q);
	}

	/**
	 * Cost accounts are limited to the selected calorg by its primary key. This is why calorg must
	 * be picked first.
	 */
	private void beforeF7Select4CostAccount(BeforeF7SelectEvent e) {
		DynamicObject calOrg = (DynamicObject) getModel().getValue("calorg");
		QFilter q = new QFilter("id", "=", -1L);
		if (calOrg != null) {
			q = new QFilter("calorg", "=", calOrg.getPkValue());
		}
		((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(q);
	}

	/**
	 * Calculation orgs are limited to those the current user holds permission on for this report
	 * form and the given permission item.
	 */
	private void beforeF7Select4Calorg(BeforeF7SelectEvent e) {
		Long userId = Long.valueOf(RequestContext.get().getUserId());
		List<Long> list = PermissionHelper.getUserPermOrgs(userId, "cal_stockgatherrpt",
				"47150e89000000ac");
		// When the helper returns null, no filter is set here and the list opens without this
		// restriction.
		if (list == null) {
			return;
		}
		QFilter q = new QFilter("id", "in", list);
		((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(q);
	}

	/**
	 * 期间F7按成本账簿已启用的期间过滤
	 * 
	 * @param e
	 */
	private void beforeF7Select4Period(BeforeF7SelectEvent e) {
		DynamicObject costAccount = (DynamicObject) getModel().getValue("costaccount");

        // The helper builds the period filter from the cost account. Null is taken to mean the
        // cost account has no enabled accounting period.
        QFilter q = PeriodHelper.getCostAccountNextPeriodQf(costAccount);

		if (q == null) {
            String errorMsg = ResManager.loadKDString("该成本账簿未启用核算期间",
                    "StockGatherRptFormPlugin_5",
                    "fi-cal-report", 
					new Object[0]);
			// Throwing here stops the F7 from opening and shows the localized message to the user.
			throw new KDBizException(errorMsg);
		}

		((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(q);
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Keys without a control on the form are skipped inside addF7Listener, so listing a key
		// here is harmless even if the form lacks it.
		addF7Listener(this, new String[] { "calorg", "costaccount", "mulcalrange", "mulstorageorg", "mulwarehouse",
                "mullocation", "startperiod", "endperiod", "mulmaterial", "mulowner",
                "materialgroupstandard", "mulmaterialgroup", "materialto" ,"multracknum" });
		ReportList report = (ReportList) getControl("reportlistap");
		report.addHyperClickListener(new HyperLinkClickListener() {
			@Override
			public void hyperLinkClick(HyperLinkClickEvent evt) {
				String key = evt.getFieldName();
				// Any field name containing material triggers the jump, for example
				// materialnumber, material or materialmodel. The same handler serves them all.
				if (key != null && key.contains("material")) {
					hyperLinkMaterialNameClick(evt);
				}
			}
		});

	}

	/**
	 * 按当前行的汇总维度设置过滤条件，打开存货明细表
	 * 
	 * @param evt
	 */
	private void hyperLinkMaterialNameClick(HyperLinkClickEvent evt) {
		ReportQueryParam queryParam = new ReportQueryParam();
		// Clones the filter so the changes below do not alter the summary report's own query
		// parameter.
		FilterInfo filter = getView().getQueryParam().getFilter().clone();

		DynamicObject row = evt.getRowData();
		// mulgrouptype holds the chosen summary dimensions as letter codes, with A as the default.
		// Each hasGroup check below copies one dimension's value from the clicked row into the
		// matching filter item.
		String groupType = filter.getString("mulgrouptype");
		if (groupType == null) {
			groupType = "A";
		}
		if (this.hasGroup(groupType, "B")) {
		}
		// 货主
		if (this.hasGroup(groupType, "C")) {
			String ownerType = row.getString("ownertype");
			DynamicObject info = row.getDynamicObject("owner");
			if ("bos_org".equals(ownerType)) {
				// The owner value goes into a different filter item depending on ownertype.
				// ownertypehead is then set so the detail report reads the matching item. An
				// ownertype outside the three listed leaves only ownertypehead set.
				filter.getFilterItem("mulowner").setValue(info);
			} else if ("bd_supplier".equals(ownerType)) {
				filter.getFilterItem("mulsupplierownerfrom").setValue(info);
			} else if ("bd_customer".equals(ownerType)) {
				filter.getFilterItem("mulcustomerownerfrom").setValue(info);
			}
			filter.getFilterItem("ownertypehead").setValue(ownerType);
		}
		// 库存组织
		if (this.hasGroup(groupType, "D")) {
			filter.getFilterItem("mulstorageorg").setValue(row.getDynamicObject("storageorgunit"));
		}
		// 仓库分组
		if (this.hasGroup(groupType, "J")) {
			DynamicObject warehsgroup = row.getDynamicObject("warehsgroup");
			// A summary row with no warehouse group came from records without one. The flag tells
			// the detail report to return only those records, since there is no group object to
			// filter by.
			if (warehsgroup == null) {
				filter.addFilterItem("onlyqueryemptygroup", true);
			} else {
				filter.getFilterItem("mulwarehsgroup").setValue(warehsgroup);
			}
		}
		// 仓库
		if (this.hasGroup(groupType, "E")) {
			filter.getFilterItem("mulwarehouse").setValue(row.getDynamicObject("warehouse"));
		}
		// 仓位
		if (this.hasGroup(groupType, "F")) {
			// The blank check is on the string form. When the row has no location, the copied
			// filter keeps its original location value instead of being narrowed. The same pattern
			// follows for lot, project, material category and track number.
			if (row.getString("location") != null && StringUtils.isNotEmpty(row.getString("location").trim())) {
				filter.getFilterItem("mullocation").setValue(row.getDynamicObject("location"));
			}
		}
		// 批号
		if (this.hasGroup(groupType, "G")) {
			if (row.getString("lot") != null && StringUtils.isNotEmpty(row.getString("lot").trim())) {
				// Lot is a plain text field, so the string itself is set rather than an object.
				filter.getFilterItem("lotnumber").setValue(row.getString("lot"));
			}
		}
		// 项目
		if (this.hasGroup(groupType, "I")) {
			if (row.getString("project") != null && StringUtils.isNotEmpty(row.getString("project").trim())) {
				filter.getFilterItem("mulproject").setValue(row.getDynamicObject("project"));
			}
		}
		// 物料分类
        if (this.hasGroup(groupType, "L")) {
            if (row.getString("materialcategory") != null && StringUtils.isNotEmpty(row.getString("materialcategory").trim())) {
                filter.getFilterItem("mulmatcategory").setValue(row.getDynamicObject("materialcategory"));
            }
        }
		// 跟踪号
		if (this.hasGroup(groupType, "M")) {
			if (row.getString("tracknumber") != null && StringUtils.isNotEmpty(row.getString("tracknumber").trim())) {
				filter.getFilterItem("multracknum").setValue(row.getDynamicObject("tracknumber"));
			}
		}

		// 设置物料
		DynamicObject info = new DynamicObject(MetadataServiceHelper.getDataEntityType("bd_material"));
		info.set("id", row.getDynamicObject("material").get("id"));
		DynamicObjectCollection coll = new DynamicObjectCollection();
		coll.add(info);
		filter.getFilterItem("mulmaterial").setValue(coll);
		filter.getFilterItem("materialto").setValue(info);

		// 按照期间分组时
		boolean groupByPeriod = filter.getFilterItem("groupbyperiod").getBoolean();
		if (groupByPeriod) {
			String periodnumber = row.getString("periodnumber");
			// parseInt throws if periodnumber is missing or not in that form.
			int startYearNumber = Integer.parseInt(periodnumber.split("-")[0]);
			int endYearNumber = Integer.parseInt(periodnumber.split("-")[1]);

			DynamicObject startPeriod = getPeriodByYearMonth(filter.getDynamicObject("costaccount").getLong("id"), null,
					startYearNumber / 100, startYearNumber % 100);
			DynamicObject endPeriod = getPeriodByYearMonth(filter.getDynamicObject("costaccount").getLong("id"), null,
					endYearNumber / 100, endYearNumber % 100);
			filter.getFilterItem("startperiod").setValue(startPeriod);
			filter.getFilterItem("endperiod").setValue(endPeriod);
		} else {
			// Without period grouping, the row carries year and month separately, and one period
			// is used as both start and end.
			DynamicObject period = getPeriodByYearMonth(filter.getDynamicObject("costaccount").getLong("id"), null,
					row.getInt("year"), row.getInt("month"));
			filter.getFilterItem("startperiod").setValue(period);
			filter.getFilterItem("endperiod").setValue(period);
		}

		// 设置排序方式并清除其他显示条件
		filter.addFilterItem("ordertype", "A");
		filter.getFilterItem("qtyshowcondition").setValue(null);
		filter.getFilterItem("amountshowcondition").setValue(null);
		filter.getFilterItem("noshowzeroinout").setValue(false);
		filter.getFilterItem("onlyshowsumrow").setValue(false);
		filter.getFilterItem("topsumrow").setValue(false);

		// Removes the summary-only items so the detail report does not receive grouping settings
		// it does not use.
		filter.getFilterItems().remove(filter.getFilterItem("mulgrouptype"));
		filter.getFilterItems().remove(filter.getFilterItem("groupbyperiod"));

		queryParam.setFilter(filter);

		ReportShowParameter showParameter = new ReportShowParameter();
		showParameter.setFormId("cal_stockdetailrpt");
		showParameter.setQueryParam(queryParam);
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		getView().showForm(showParameter);
	}

	/**
	 * 汇总依据中是否包含指定分组
	 * 
	 * @param groupType
	 * 
	 * @param value
	 * @return
	 */
	private boolean hasGroup(String groupType, String value) {
		// Substring test on the letter codes. For example, hasGroup("CDE", "D") is true and
		// hasGroup("A", "C") is false.
		return groupType.indexOf(value) >= 0;
	}

	/**
	 * 为存在的基础资料控件注册F7选择监听
	 * 
	 * @param form
	 * @param f7Name
	 */
	public void addF7Listener(BeforeF7SelectListener form, String... f7Name) {
		// Casts each control to BasedataEdit, so every name passed must be a basedata field when
		// its control exists. Names with no control are skipped silently.
		BasedataEdit f7 = null;
		for (int i = 0; i < f7Name.length; i++) {
			f7 = (BasedataEdit) getControl(f7Name[i]);
			if (f7 != null) {
				f7.addBeforeF7SelectListener(form);
			}
		}
	}

	/**
	 * Reacts to filter field changes by clearing or resetting dependent fields, so that later F7
	 * filters and the query stay consistent.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String key = e.getProperty().getName();
		if ("costaccount".equals(key)) {
			costAccountChanged();
		} else if ("mulmaterial".equals(key)) {
            ReportUtil.mulMaterialChanged(getModel(), getView());
        } else if ("calorg".equals(key)) {
			ReportUtil.calOrgChanged(getModel());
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
        }
	}

	/**
	 * 结束期间变化，校验开始期间是否小于等于结束期间
	 */
	private void endPeriodChanged() {
		// Periods are compared as periodyear * 100 + periodnumber. For example, start 2023/5 gives
		// 202305 and end 2023/3 gives 202303, so start is pulled back to the end period. Nothing
		// happens if either is empty.
		DynamicObject startPeriod = (DynamicObject) getModel().getValue("startperiod");
		DynamicObject endPeriod = (DynamicObject) getModel().getValue("endperiod");

		if (startPeriod != null && endPeriod != null) {
			int startPeriodNumber = startPeriod.getInt("periodyear") * 100 + startPeriod.getInt("periodnumber");
			int endPeriodNumber = endPeriod.getInt("periodyear") * 100 + endPeriod.getInt("periodnumber");

			if (startPeriodNumber > endPeriodNumber) {
				getModel().setValue("startperiod", endPeriod.getPkValue());
			}
		}
	}

	/**
	 * 开始期间变化，校验结束期间是否大于等于开始期间
	 */
	private void startPeriodChanged() {
		// Mirror of endPeriodChanged. Here the end period is moved up to the start period when the
		// start is later.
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
	 * 仓库变化，清空仓位
	 */
	private void warehouseChanged() {
		// Clearing locations keeps them from pointing at a warehouse no longer selected. That
		// matters because the location F7 is filtered by warehouse.
		getModel().setValue("mullocation", null);
	}

	/**
	 * 库存组织变化，清空仓库
	 */
	private void storageOrgChanged() {
		// Clearing warehouses keeps them within the storage orgs currently chosen.
		getModel().setValue("mulwarehouse", null);
	}

	/**
	 * 成本账簿变化，重置相关字段
	 */
	private void costAccountChanged() {
		// 设置成本账簿对应的币别
				DynamicObject costAccount = (DynamicObject) getModel().getValue("costaccount");
				// Calculation ranges and owners depend on the cost account, so they are cleared
				// before anything else.
				getModel().setValue("mulcalrange", null);
				getModel().setValue("mulowner", null);
				getModel().setValue("mulsupplierownerfrom", null);
				getModel().setValue("mulcustomerownerfrom", null);

				// With no cost account, currency and both periods are cleared and no lookups run.
				if (costAccount == null) {
					getModel().setValue("localcurrency", null);
					getModel().setValue("startperiod", null);
					getModel().setValue("endperiod", null);
					return;
				}

				// Reads the currency from the cost account's calculation policy. get(0) expects
				// the policy row to exist.
				DynamicObjectCollection coll = QueryServiceHelper.query("cal_bd_calpolicy", "id,currency",
						new QFilter[] { new QFilter("id", "=",
								costAccount.getDynamicObject("calpolicy").getPkValue()) });
				getModel().setValue("localcurrency", coll.get(0).get("currency"));

				// 设置开始、结束期间为成本账簿的当前期间
				DynamicObject period = PeriodHelper.getCurrentPeriod(costAccount.getLong("id"));

				// Both bounds are set to the cost account's current period, or cleared when
				// PeriodHelper finds none.
				getModel().setValue("startperiod", period == null ? period : period.getPkValue());
				getModel().setValue("endperiod", period == null ? period : period.getPkValue());
	}

	/**
	 * Runs before the report query. Returning false after a tip notification cancels the query;
	 * only when every check passes is the decision handed to the base class.
	 */
	@Override
	public boolean verifyQuery(ReportQueryParam queryParam) {
		DynamicObject calorg = (DynamicObject) getModel().getValue("calorg");
		DynamicObject costAccount = (DynamicObject) getModel().getValue("costaccount");

		// 校验必录项是否录入
		DynamicObject startPeriod = (DynamicObject) getModel().getValue("startperiod");
		DynamicObject endPeriod = (DynamicObject) getModel().getValue("endperiod");
		if (calorg == null || costAccount == null || startPeriod == null || endPeriod == null) {
			getView().showTipNotification(ResManager.loadKDString("请检查必录项",
	                "StockGatherRptFormPlugin_0",
	                "fi-cal-report", 
	                new Object[0]));
			return false;
		}

		// 校验操作人员是否有核算组织权限
		Long userId = Long.valueOf(RequestContext.get().getUserId());
		// Checks again at query time that the user is allowed on the selected calorg, not just in
		// the F7 list, since the value can be set without using the F7.
		if (!PermissionHelper.orgPermVerify(userId, "cal_stockgatherrpt", "47150e89000000ac", calorg.getLong("id"))) {
			getView().showTipNotification(ResManager.loadKDString("当前用户无该核算组织权限，请先进行授权或修改核算组织",
					"StockGatherDetailRptQueryPlugin_9", "fi-cal-report", new Object[0]));
			return false;
		}
		
		// Uses the same year * 100 + number encoding as the period change handlers.
		int startPeriodNumber = startPeriod.getInt("periodyear") * 100
				+ startPeriod.getInt("periodnumber");
		int endPeriodNumber = endPeriod.getInt("periodyear") * 100
				+ endPeriod.getInt("periodnumber");

		// 校验开始期间不能大于结束期间
		if (endPeriodNumber < startPeriodNumber) {
			getView()
					.showTipNotification(ResManager.loadKDString("结束期间必须大于等于开始期间",
			            "StockGatherRptFormPlugin_1",
			            "fi-cal-report", 
							new Object[0]));
			return false;
		}
		String groupType = (String) getModel().getValue("mulgrouptype");
		// Grouping by K may be combined only with letters outside C through L. For example, AK
		// passes, while KD or KL is rejected with the message shown.
		if(groupType != null 
                && groupType.contains("K") && StringUtils.isNotEmpty(groupType)
                && (groupType.contains("C")
                        || groupType.contains("D")
                        || groupType.contains("E")
                        || groupType.contains("F")
                        || groupType.contains("G")
                        || groupType.contains("H")
                        || groupType.contains("I")
                        || groupType.contains("J")
                        || groupType.contains("L"))) {
            getView().showTipNotification(ResManager.loadKDString("汇总依据勾选物料分类时，请勿勾选除存货、物料分类之外的值",
                    "StockGatherRptFormPlugin_4",
                    "fi-cal-report", 
                    new Object[0]));
            return false;
        }
		return super.verifyQuery(queryParam);
	}

	/**
	 * 按成本账簿核算政策的期间类型查询指定年月的期间
	 * 
	 * @param costAccountID
	 * @param selectField
	 * @param year
	 * @param month
	 * @return
	 */
	public DynamicObject getPeriodByYearMonth(long costAccountID, String selectField, int year, int month) {
		// Reads the period type from the cost account's calculation policy, then loads the
		// bd_period with the given year, number and that type. It expects the cost account to
		// exist.
		QFilter filter = new QFilter("id", "=", costAccountID);
		String fields = "calpolicy,calpolicy.periodtype";
		DynamicObject value = QueryServiceHelper.queryOne("cal_bd_costaccount", fields, new QFilter[] { filter });
		long calpolicy = value.getLong("calpolicy.periodtype");
		// A null selectField falls back to the id, name, number and date fields.
		if (selectField == null) {
			selectField = "id,name,number,beginDate,enddate";
		}
		QFilter f = new QFilter("periodyear", "=", year);
		QFilter g = new QFilter("periodnumber", "=", month);
		QFilter t = new QFilter("periodtype", "=", calpolicy);
		return BusinessDataServiceHelper.loadSingle("bd_period", selectField, new QFilter[] { f, g, t });
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		Long userId = Long.valueOf(RequestContext.get().getUserId());
		Long userOrgId = RequestContext.get().getOrgId();
		// Picks the default calorg for the user and their current org on this report.
		Long calOrgId = OrgHelper.getCalOrgByUserOrg(userId, userOrgId, "cal_stockgatherrpt");
		// With no calorg found, null or 0, the filter stays empty and only owner visibility is
		// set.
		if (calOrgId == null || calOrgId == 0) {
			// 没有核算组织
		} else {
			// set calorgid
			getModel().setValue("calorg", calOrgId);

			// set CostAccountID
			DynamicObject costAccount = OrgHelper.getCostAccountByCalOrg(calOrgId);
			if (costAccount != null) {
				// After setting the cost account, costAccountChanged is called directly to fill
				// currency and periods and to clear dependent fields.
				getModel().setValue("costaccount", costAccount.getLong("id"));
				costAccountChanged();
			}
		}
		// Runs on both branches so owner fields show or hide according to whatever calorg ended up
		// in the model.
		ReportUtil.setOwnerVisible(this.getModel(), this.getView(), "calorg");
	}

    @Override
    public void setSortAndFilter(List<SortAndFilterEvent> allColumns) {
        super.setSortAndFilter(allColumns);
        // Turns on column filtering for the material head columns listed in headFieldList.
        for(SortAndFilterEvent event : allColumns) {
            String columnName = event.getColumnName();
            if(headFieldList.contains(columnName)) {
                event.setFilter(true);
            }
        }
    }
}
