/*
 * Recalculates material cost on cost record entries and writes the changes back. For each request
 * it queries entries of one cost account, validates the root entries and spreads the new material
 * cost over them by base quantity. Each root's change is then pushed down to its leaf split
 * entries by quantity share and summed up to the parents in between. Changes collect in instance
 * maps keyed by entry id. After all requests, batch SQL in one new transaction updates costs, unit
 * costs and balances; validation errors are then thrown together.
 */
package kd.fi.cal.mservice;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.business.balance.BalanceCalculator;
import kd.fi.cal.business.balance.BalanceOpInvoker;
import kd.fi.cal.business.balance.BalanceSourceEnum;
import kd.fi.cal.common.enums.AccountTypeEnum;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.CostElementHelper;
import kd.fi.cal.common.helper.ParamsHelper;
import kd.fi.cal.common.helper.PeriodHelper;

/**
 * 材料费更新
 */
public class MaterialCostUpdator {
	
	/**
	 * Error code of the exception thrown at the end when any request failed validation.
	 */
	private final static String BILL_CKECK_ERROR_CODE = "bill-check"; 
	private static final String PARAMKEY_QTY = "qty";
	
	private static final String PARAMKEY_FILTER = "filter";

	private static final String PARAMKEY_PRICE = "price";

	private static final String PARAMKEY_COST = "cost";

	private static final String PARAMKEY_COSTACCOUNT = "costaccount";

	/**
	 * Bill type id compared with billtype in check 6; only root entries of this type are blocked
	 * by sub-bill invoice verification.
	 */
	private static final Long IM_PURINBILL_STD_BT_S = 366348248593474560L;//外购入库单单据类型

	/**
	 * Parameters are (diff, diff, entryId), so material cost and actual cost grow by the same
	 * increment.
	 */
	private static final String UPDATE_ENTRY_COST = "update t_cal_calcostrecordentry set  fmaterialcost = fmaterialcost+? ,factualcost = factualcost+?  where fentryid = ?"; // 更新成本核算单分录的材料成本与实际成本
	
	/**
	 * Matches the detail row by entry and cost sub-element, so only the element returned by
	 * getSubElementID changes.
	 */
	private static final String UPDATE_DETAIL_COST = "update t_cal_costrecord_detail set factualcost = factualcost+? where fentryid = ? and fcostsubelementid = ?";
	
	/**
	 * Runs after UPDATE_ENTRY_COST in the same transaction, so unit costs are derived from the
	 * already adjusted totals.
	 */
	private static final String UPDATE_ENTRY_UNITCOST = "update t_cal_calcostrecordentry set funitmaterialcost = fmaterialcost/fbaseqty ,funitactualcost = factualcost/fbaseqty where fentryid = ?"; // 更新成本核算单分录的单位成本

	private static final String UPDATE_DETAIL_UNITCOST = "update t_cal_costrecord_detail set funitactualcost = factualcost/fbaseqty where fentryid = ?"; // 更新成本明细的单位成本
		
	/**
	 * Keyed by entry id, so a later put for the same entry replaces the earlier increment rather
	 * than adding to it; values follow the UPDATE_ENTRY_COST parameter order.
	 */
	private Map<Long, Object[]> updateEntryObjs = new HashMap<>(); //更新子分单数据
	
	private Map<Long, Object[]> updateDetailObjs = new HashMap<>(); //更新子分单数据的明细

	/**
	 * Holds only root entries with a non-zero difference; these drive the balance refresh.
	 */
	private Set<Long> updateEntryIdSet = new HashSet<>(); //存储本次修改子分单

	/**
	 * Key is "costType|material"; only index 0 of the array is used.
	 */
	private Map<String, Long[]> subElementMap = new HashMap<>();//材料科目成本项目缓存

	private Map<Long, Long> currentPeriodCache = new HashMap<>();//当前期间缓存

	private List<String> errorInfos = new LinkedList<>();//校验错误信息

	/**
	 * Ancestor entry id to its leaf child entry ids, filled only from child rows whose issplit is
	 * false.
	 */
	private Map<Long, Set<Long>> rootToLeaf = new HashMap<>(); //根单据与最底层对应关系

	/**
	 * Child entry base quantity, used as the numerator of each leaf's cost share.
	 */
	private Map<Long, BigDecimal> childQtyMap = new HashMap<>();//子分单数量

	/**
	 * Child entry to father entry, walked upward to total the shares of intermediate entries.
	 */
	private Map<Long, Long> childToFather = new HashMap<>();//子分单与父级分录对应关系

	private Map<Long, Boolean> costAccountIsByElementMap = new HashMap<>();//核算体系是否启用成本项目
	
	/**
	 * Read once when the instance is built; selects the balance update path at the end.
	 */
	private boolean isNewBalance = CalBalanceModelHelper.isNewBalance(); //是否开启新平衡

	/**
	 * Each map carries qty, costaccount, an optional filter and either price or cost; with price
	 * null, cost and a non-zero qty are required.
	 */
	public void updateMaterialCost(List<Map<String, Object>> paramList) throws KDBizException {
		for (Map<String, Object> paramMap : paramList) {
			BigDecimal qty = (BigDecimal) paramMap.get(PARAMKEY_QTY);
			BigDecimal price = (BigDecimal) paramMap.get(PARAMKEY_PRICE);
			BigDecimal cost = (BigDecimal) paramMap.get(PARAMKEY_COST);
			Long costaccount = (Long) paramMap.get(PARAMKEY_COSTACCOUNT);
			QFilter filter = new QFilter("costaccount", "=", costaccount);
			
			QFilter exFilter = (QFilter) paramMap.get(PARAMKEY_FILTER);
			if (exFilter != null) {
				filter = filter.and(exFilter);
			}
			// Returns one row per entry, both roots and split children, which are separated below
			// by issplitcreate.
			DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord_subentity",
					"id,billno,calorg,costaccount,costaccount.costtype as costtype,period,issplitcreate,issplit,issubbillinvoiceverify,billtype,isvoucher,localcurrency.amtprecision as amtprecision,entry.id as entryid,entry.material as material,entry.baseqty as baseqty,entry.materialcost as materialcost,entry.processcost as processcost,entry.fee as fee,entry.resource as resource,entry.manufacturecost as manufacturecost,entry.actualcost as actualcost,entry.accounttype as accounttype,entry.fatherentryid as fatherentryid,entry.ancestorentryid as ancestorentryid",
					filter.toArray(), null);//查询过滤数据

			
			// 校验
			DataSet rootBillSet = dataSet.copy().filter("issplitcreate = false"); //过滤出拆分汇总的根单据
			// A failing request is skipped entirely, but the other requests still proceed and are
			// committed before the errors are thrown.
			List<String> errorList = checkBizLegality(rootBillSet, qty);
			if (errorList.size() > 0) {
				// 校验不通过，跳过本次更新
				errorInfos.addAll(errorList);
				continue;
			}
			
			// 构建子分单的关联关系
			DataSet childBillSet = dataSet.filter("issplitcreate = true"); //过滤出拆分汇总的子单据
			// Relations must exist before the loop, because putCostUpdateInfo reads them for each
			// root.
			buildBillRelations(childBillSet);
			
			if (price == null) {
				// Example: cost 100, qty 3 gives price 33.3333333333.
				price = cost.divide(qty,10,RoundingMode.HALF_UP);
			}
			
			// Loads cost elements for the root materials before getSubElementID looks them up in
			// the loop.
			batchBuildElementCache(rootBillSet);
			
			BigDecimal currentTotalQty = BigDecimal.ZERO;

			BigDecimal currentTotalCost = BigDecimal.ZERO;
			
			// Example with cost 100, qty 3, three rows of baseqty 1 and precision 2: the first two
			// rows get 33.33; the third reaches qty 3 and gets 100 - 66.66 = 33.34.
			while (rootBillSet.hasNext()) {
				Row row = rootBillSet.next();
				Long entryId = row.getLong("entryid");
				Long material = row.getLong("material");
				Long costType = row.getLong("costtype");
				BigDecimal baseqty = row.getBigDecimal("baseqty");
				int amtPrecision = row.getInteger("amtprecision");
				BigDecimal newMaterialCost = null;
				currentTotalQty = currentTotalQty.add(baseqty);
				// Check 2 guarantees the running total reaches qty, so the remainder falls on the
				// row where it first equals qty; when only price is given, every row is price ×
				// baseqty.
				if (cost != null && currentTotalQty.compareTo(qty) == 0) {
					//如果是最后一笔数据，并且本次更新为更新总成本，需要将前面的计算结果与总成本的差值增加到最后一笔
					newMaterialCost = cost.subtract(currentTotalCost).setScale(amtPrecision, RoundingMode.HALF_UP);
				} else {
					newMaterialCost = price.multiply(baseqty).setScale(amtPrecision, RoundingMode.HALF_UP);
				}
				BigDecimal materialCost = row.getBigDecimal("materialcost");
				// A difference is needed because the SQL adds increments to the stored values
				// instead of overwriting them.
				BigDecimal costDiff = newMaterialCost.subtract(materialCost);
				
				currentTotalCost = currentTotalCost.add(newMaterialCost);
				
				//putCostUpdateInfo中包含子分单成本的更新
				putCostUpdateInfo(costDiff, entryId, baseqty, amtPrecision, material, costType, costaccount);
			}
			
			//** 此处不能先执行更新，每次循环都使用新查询的数据进行计算 ***
		}

		// Releases the datasets opened for every request before the database writes start.
		Algo.closeAllDataSet();
		
		DBRoute route = new DBRoute("cal");
		// The writes commit in their own transaction, independent of any caller transaction; any
		// throwable marks it for rollback and is rethrown.
		try (TXHandle handle = TX.requiresNew()){
			try {
			// 批量更新数据
			if (!updateEntryObjs.isEmpty()) {
				DB.executeBatch(route, UPDATE_ENTRY_COST, new ArrayList<>(updateEntryObjs.values()));
				// 更新单位成本
				List<Object[]> unitcostParams = new ArrayList<>(16);
				// Every entry whose cost was changed gets its unit cost recomputed.
				for (Long entryid : updateEntryObjs.keySet()) {
					unitcostParams.add(new Object[] { entryid });
				}
				DB.executeBatch(route, UPDATE_ENTRY_UNITCOST, unitcostParams);
			}
			
			if (!updateDetailObjs.isEmpty()) {
				DB.executeBatch(route, UPDATE_DETAIL_COST, new ArrayList<>(updateDetailObjs.values()));
				// 更新单位成本
				List<Object[]> unitcostParams = new ArrayList<>(16);
				for (Long entryid : updateDetailObjs.keySet()) {
					unitcostParams.add(new Object[] { entryid });
				}
				DB.executeBatch(route, UPDATE_DETAIL_UNITCOST, unitcostParams);
			}
			
			// Only root entries are passed on, so balances are refreshed for the bills that caused
			// the change.
			if (!updateEntryIdSet.isEmpty()) {
				// 根据调整的记录找到引起变动的单据
				if(isNewBalance){
					// The new balance path works on cost record header ids, so the entry ids are
					// first mapped to their bills.
					Set<Long> idSet = new HashSet<>();
					try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord", "id",
							new QFilter("entry.id", "in", updateEntryIdSet).toArray(), null)) {//查询过滤数据
						for (Row row : dataSet) {
							idSet.add(row.getLong("id"));
						}
					}
					new BalanceOpInvoker().invokeCostRecordUpdateBalOp(idSet, BalanceSourceEnum.COST_UPDATE_INTERFACE);
				} else {
					new BalanceCalculator().updateBalance4Others(updateEntryIdSet.toArray(), BalanceSourceEnum.COST_UPDATE_INTERFACE);
				}
			}			
			} catch (Throwable e) {
				handle.markRollback();
				throw e;
			}
		}
		
		// Reached after commit, so valid requests stay saved even when some requests' errors are
		// reported.
		if (!errorInfos.isEmpty()) {
			ErrorCode errorcode = new ErrorCode(BILL_CKECK_ERROR_CODE, String.format(
					ResManager.loadKDString("接口校验出现异常：%1$s", "MaterialCostUpdator_1", "fi-cal-mservice", new Object[0]),
					errorInfos.toArray()));
			throw new KDBizException(errorcode, errorInfos.toArray());
		}
	}
	
	/**
	 * 每张单据上的成本进行更新
	 * 
	 * @param amtPrecision
	 */
	private void putCostUpdateInfo(BigDecimal costDiff, Long entryId, BigDecimal qty, int amtPrecision, Long material, Long costType, Long costaccount) {
		//主单据的金额
		if (costDiff.compareTo(BigDecimal.ZERO) == 0) {
			// No difference means neither the root nor its split children are recorded.
			return;
		}
		
		updateEntryIdSet.add(entryId);
		updateEntryObjs.put(entryId, new Object[] { costDiff, costDiff, entryId });
		// Root detail row is matched by the cost element of this material and cost type.
		updateDetailObjs.put(entryId, new Object[] { costDiff, entryId, getSubElementID(costaccount, material, costType) });
		
		//获取最末级子分单
		Set<Long> leafEntryIDs = rootToLeaf.get(entryId);
		// A root without split children updates only itself.
		if (leafEntryIDs == null || leafEntryIDs.isEmpty()) {
			return;
		}
		
		BigDecimal dividedCost = BigDecimal.ZERO;
		Map<Long, BigDecimal> parentCostCache = new HashMap<>();
		//按数量比例更新最基层成本
		for (Long leafEntryId : leafEntryIDs) { //获取最底层ID
			BigDecimal cost = null;

			// Share = costDiff × leaf qty / root qty, rounded to amtPrecision. Example: diff 10,
			// root qty 3, leaves of 1 and 2 give 3.33 and 6.67.
			cost = costDiff.multiply(childQtyMap.get(leafEntryId)).divide(qty, amtPrecision, RoundingMode.HALF_UP);

			updateEntryObjs.put(leafEntryId, new Object[] { cost, cost, leafEntryId });
			updateDetailObjs.put(leafEntryId, new Object[] { cost, leafEntryId, getSubElementID(costaccount, material, costType) });
			dividedCost = dividedCost.add(cost);

			Long fatherId = childToFather.get(leafEntryId);
			// Climbs from the leaf's father toward the root, adding the leaf share to each entry
			// in between; the root is excluded because it already carries the full difference.
			while (fatherId != null && !fatherId.equals(entryId)) {
				parentCostCache.merge(fatherId, cost, BigDecimal::add);
				fatherId = childToFather.get(fatherId);
			}
		}
		
		//汇总父级成本更新到更新数据集合
		for (Map.Entry<Long, BigDecimal> entry : parentCostCache.entrySet()) {
			Long childEntryId = entry.getKey();
			BigDecimal childCost = entry.getValue();
			updateEntryObjs.put(entry.getKey(), new Object[] { childCost, childCost, childEntryId });
			updateDetailObjs.put(entry.getKey(), new Object[] { childCost, childEntryId, getSubElementID(costaccount, material, costType) });
		}
	}
	
	/**
	 * 保存根单据到最底层的对应关系
	 * 
	 * @param rootId
	 * @param leafId
	 */
	protected final void putRootToLeafRelation(Long rootId, Long leafId) {
		// Creates the set on first use of a root, so roots with several leaves share one set.
		Set<Long> leafIds = rootToLeaf.get(rootId);
		if (leafIds == null) {
			leafIds = new HashSet<>();
			rootToLeaf.put(rootId, leafIds);
		}
		leafIds.add(leafId);
	}
	
	/**
	 * 构建子分单的关联关系
	 * 
	 * @param childBillSet
	 */
	protected final void buildBillRelations(DataSet childBillSet) {
		
		while (childBillSet.hasNext()) {
			Row row = childBillSet.next();
			Long entryId = row.getLong("entryid");
			Long rootId = row.getLong("ancestorentryid");
			BigDecimal qty = row.getBigDecimal("baseqty");
			childQtyMap.put(entryId, qty);
			childToFather.put(entryId, row.getLong("fatherentryid"));
			// Rows flagged issplit are not leaves; they are updated only through the parent walk
			// from their leaves.
			if (!row.getBoolean("issplit")) {
				putRootToLeafRelation(rootId, entryId);
			}
			
		}
	}
	
	/**
	 * 批量获取成本项目
	 * @param rootBill
	 */
	protected void batchBuildElementCache(DataSet rootBill) {
		// Passes a copy so rootBill can still be iterated by the update loop.
		subElementMap.putAll(CostElementHelper.getCostElementsByMaterial(rootBill.copy()));
	};
	
	/**
	 * 获取成本项目
	 * 
	 * @param material
	 * @return
	 */
	protected final long getSubElementID (Long costaccount, Long material, Long costType) {
		
		// Without cost elements on the account, the first default material element is used
		// whatever the material.
		if (!isByElement(costaccount)) {
			//材料科目
			return CostElementHelper.getDefaultMaterialElements()[0];
		}

		String key = costType + "|" + material;
		
		// A miss falls back to the default material elements and caches them under the same key.
		Long[] elements = subElementMap.get(key);
		if (elements == null) {
			elements = CostElementHelper.getDefaultMaterialElements();
			subElementMap.put(key, elements);
		}
		return elements[0];
	}

	/**
	 * 获取本核算体系是否启用成本项目
	 * 
	 * @param costaccount
	 * @return
	 */
	protected final Boolean isByElement(Long costaccount) {
		// One parameter lookup per cost account for the whole call.
		Boolean isByElement = costAccountIsByElementMap.get(costaccount);
		if (isByElement == null) {
			isByElement = ParamsHelper.getCostElementByCostAccount(costaccount);
			costAccountIsByElementMap.put(costaccount, isByElement);
		}
		return isByElement;
	}
	
	/**
	 * 业务场景校验
	 * 
	 * @param rootBillSet
	 * @param qty
	 * @return
	 */
	protected final List<String> checkBizLegality(DataSet rootBillSet, BigDecimal qty) {
		// Local list that shadows the errorInfos field; the caller merges it into the field.
		List<String> errorInfos = new LinkedList<>();

		// 1.无法获取到数据，阻断流程
		if (rootBillSet.isEmpty()) {
			errorInfos.add(ResManager.loadKDString("依据过滤条件没有查询出任何单据", "MaterialCostUpdateServiceImpl_0",
					"fi-cal-mservice", new Object[0]));
			return errorInfos;
		}

		// 2.总数据与实际不一致，阻断流程
		DataSet sumDataSet = rootBillSet.copy().groupBy().sum("baseqty","baseqty").finish();
		// compareTo ignores scale, so a total of 3.00 matches an expected qty of 3.
		BigDecimal currentTotalQty = sumDataSet.next().getBigDecimal("baseqty");
		
		if (currentTotalQty.compareTo(qty) != 0) {
			String content = String.format(ResManager.loadKDString("本次更新期望总数量：%1$s与实际总数量：%2$s不一致", "MaterialCostUpdateServiceImpl_14",
					"fi-cal-mservice", new Object[0]), qty.stripTrailingZeros().toPlainString(), currentTotalQty.stripTrailingZeros().toPlainString());
			errorInfos.add(content);
			return errorInfos;
		}

		// 3.计价方法为先进先出或实时移动，阻断流程
		DataSet accountTypeSet = rootBillSet.copy().filter("accounttype in ('" + AccountTypeEnum.FIN_FOUT.getValue() + "','" + AccountTypeEnum.MOVE_ADD_AVERAGE.getValue() + "')");
		while (accountTypeSet.hasNext()) {
			String content = String.format(ResManager.loadKDString("单据%1$s的计价方法为实时移动或先进先出不允许更新",
					"MaterialCostUpdateServiceImpl_15", "fi-cal-mservice", new Object[0]),
					new Object[] { accountTypeSet.next().getString("billno") });
			errorInfos.add(content);
		}

		// 4.已生成凭证，阻断流程
		DataSet voucherSet = rootBillSet.copy().filter("isvoucher = true");
		while (voucherSet.hasNext()) {
			String content = String.format(
					ResManager.loadKDString("单据%1$s已生成凭证不允许更新", "MaterialCostUpdateServiceImpl_16", "fi-cal-mservice", new Object[0]),
					new Object[] { voucherSet.next().getString("billno") });
			errorInfos.add(content);
		}

		// 5.往期单据，阻断流程
		DataSet periodSet = rootBillSet.copy();
		while (periodSet.hasNext()) {
			Row row = periodSet.next();
			// An entry whose period id is lower than the account's current period id counts as an
			// earlier period.
			if (row.getLong("period").compareTo(getCurrentPeriodID(row.getLong("costaccount"))) < 0) {
				String content = String.format(
						ResManager.loadKDString("单据%1$s为往期单据不允许更新", "MaterialCostUpdateServiceImpl_17", "fi-cal-mservice", new Object[0]),
						new Object[] { row.getString("billno") });
				errorInfos.add(content);
			}
		}

		// 6.已发票核销，阻断流程
		DataSet invoiceSet = rootBillSet.copy().filter("billtype = " + IM_PURINBILL_STD_BT_S)
				.filter("issubbillinvoiceverify = true");
		while (invoiceSet.hasNext()) {
			String content = String.format(
					ResManager.loadKDString("单据%1$s子单已发票核销不允许更新", "MaterialCostUpdateServiceImpl_18", "fi-cal-mservice", new Object[0]),
					new Object[] { invoiceSet.next().getString("billno") });
			errorInfos.add(content);
		}

		return errorInfos;
	}

	/**
	 * 获取当前期间
	 * 
	 * @param costAccountID
	 * @return
	 */
	protected Long getCurrentPeriodID(Long costAccountID) {
		// Caches each cost account's current period id so the check does not query the period for
		// every row.
		Long periodId = currentPeriodCache.get(costAccountID);
		if (periodId == null) {
			periodId = PeriodHelper.getCurrentPeriod(costAccountID).getLong("id");
			currentPeriodCache.put(costAccountID, periodId);
		}
		return periodId;
	}
}
