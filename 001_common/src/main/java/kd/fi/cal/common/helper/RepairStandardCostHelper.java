/*
 * Builds the data for correcting standard-cost balances, then turns the cost differences into
 * audited standard cost difference bills. getBalanceDataSet reads the standard-cost balance rows
 * for a period, limited to materials that have a standard price effective in that period.
 * getMatCostInfoDataSet looks up a unit standard price per element and sub-element for those
 * balance rows. createDiffBill joins a combined data set to balance rows on the dimension fields,
 * computes each row's difference, and saves and audits bills in batches. Both query methods return
 * null when no material qualifies, so callers must check the result before passing it on.
 */
package kd.fi.cal.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.param.AppParam;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.enums.AccountTypeEnum;
import kd.fi.cal.common.model.CostAdjustDetailParams;

/**
 * Holds one piece of per-instance state, the multi-factory flag, which the cost type filtering
 * reads; everything else is passed in on each call.
 */
public class RepairStandardCostHelper {

	private static final Log logger = LogFactory.getLog(RepairStandardCostHelper.class);
	
	/**
	 * When true, getCostTypeIds keeps only cost type rows that carry a storage org unit, and only
	 * those in the requested set when one is given.
	 */
	private boolean multifactoryaccountFlag = false;
	
	/**
	 * The flag is read once for the given accounting org, so an instance should only serve calls
	 * for that same org.
	 */
	public RepairStandardCostHelper(Long calorgid) {
		super();
		multifactoryaccountFlag = ParamsHelper.getMultifactoryaccountByCalOrg(calorgid);
	}
	
	/**
	 * Narrows the query to effective cost types, then to materials priced under them, then reads
	 * the balance rows for the period; quantity and standard cost come from the balance row (new
	 * model) or from its detail rows (old model).
	 */
	public DataSet getBalanceDataSet(Long costaccountId, DynamicObject period, Set<Long> calrangeIds,Set<Long> materialIds,
		 Set<Long> storageorgunitIds,Long calorgId,String calType) {
		Date enddate = period.getDate("enddate");
		Date begindate = period.getDate("begindate");
		//取相应成本核算维度/成本核算口径的有效成本类型
		DataSet costTypeDataSet = getCostTypeDataSet(costaccountId, enddate,calorgId);
		Set<Long> costTypeIds = new HashSet<>(16);
		costTypeIds = getCostTypeIds(costTypeDataSet, storageorgunitIds);
		//取有有效标准成本价格的物料
		Set<Long> effectMatIds = new HashSet<>(16);
		effectMatIds = getEffectMatIds(costTypeDataSet, storageorgunitIds, materialIds, begindate, enddate, costTypeIds, calType);
		//查询余额表信息
		if(effectMatIds == null || effectMatIds.isEmpty()) {
			return null;
		}
		// Encodes the period as year*100+period, so year Y with period 7 becomes Y*100+7; numeric
		// order matches period order while period numbers stay below 100.
		int periodNumber = period.getInt("periodyear") * 100 + period.getInt("periodnumber");
		QFilter filter = new QFilter("costaccount", "=", costaccountId);
		// Together with the next condition, this keeps balance rows whose validity range covers
		// the current period: start period at or before it, end period after it.
		filter.and("endperiod", ">", periodNumber);
		// 开始期间<=当前期间
		filter.and("period", "<=", periodNumber);
		filter.and("accounttype", "=", AccountTypeEnum.STANDARDCOST.getValue());
		if (calrangeIds != null && calrangeIds.size() > 0) {
			filter.and("calrange", "in", calrangeIds);
		}
		if (effectMatIds != null && effectMatIds.size() > 0) {
			filter.and("material", "in", effectMatIds);
		}
		if (storageorgunitIds != null && storageorgunitIds.size() > 0) {
			filter.and("storageorgunit", "in", storageorgunitIds);
		}
		// In the new model the end quantity and standard cost are columns of the balance row
		// itself and are aliased to the old detail names, so later steps see the same field names
		// in both models.
		String balanceEntity = CalBalanceModelHelper.isNewBalance() ? "cal_bal" : "cal_balance";
		Set<String> balanceFields = this.getBalanceFields();
		if(CalBalanceModelHelper.isNewBalance()) {
			balanceFields.add("costelement");
			balanceFields.add("costsubelement");
			balanceFields.add("baseqty_bal as periodendqty");
			balanceFields.add("standardcost_bal as periodendstandardcost");
		}
		// Adds a zero unit standard cost column so these rows carry the same column that
		// getMatCostInfoDataSet produces.
		balanceFields.add("0 as unitstandardcost");
		DataSet balanceDS = QueryServiceHelper.queryDataSet(this.getClass().getName(), balanceEntity, String.join(",", balanceFields), filter.toArray(), null);
		// Iterating a DataSet consumes it, so the copy is read here to collect ids and balanceDS
		// stays usable for the joins below.
		DataSet copyDS = balanceDS.copy();
		// 本期余额单据id
		Set<Long> balIds = new HashSet<>(16);
		for (Row row : copyDS) {
			balIds.add(row.getLong("id"));
		}
		// Selects the cost dimensions whose definition text contains mversion; the join below
		// marks balance rows that use such a dimension.
		QFilter calDimensionFilter = new QFilter("caldimension", "like", "%mversion%");
		DataSet calDimensionDS = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_bd_caldimension",
				"id as caldimid", calDimensionFilter.toArray(), null);
		QFilter matFilter = new QFilter("id", "in", effectMatIds);
		// Keeps only effective materials whose auxiliary property entry is flagged as affecting
		// price.
		matFilter.and("auxptyentry.isaffectprice", "=", true);
		DataSet matDS = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_material", "id as matid",
				matFilter.toArray(), null);
		// The left join keeps every balance row; caldimid is filled only when the row's dimension
		// is one of those found above.
		DataSet dataSet = balanceDS.copy().join(calDimensionDS.copy(), JoinType.LEFT).on("caldimension", "caldimid")
				.select(balanceDS.getRowMeta().getFieldNames(), new String[] { "caldimid" }).finish();
		// In the old model, the inner join with detail rows gives one row per element and
		// sub-element detail and drops balances without details, and the dimension marking is
		// redone on that result.
		if(!CalBalanceModelHelper.isNewBalance()) {
			QFilter detailFilter = new QFilter("balid", "in", balIds);
			DataSet detailDS = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_balance_detail",
					"balid,costelement,costsubelement,periodendqty,periodendstandardcost", detailFilter.toArray(), null);
			DataSet balDetailDS = balanceDS.join(detailDS, JoinType.INNER).on("id", "balid")
					.select(balanceFields.toArray(new String[0]), new String[] { "costsubelement", "costelement",
							"periodendqty", "periodendstandardcost"})
					.finish();
			dataSet = balDetailDS.join(calDimensionDS, JoinType.LEFT).on("caldimension", "caldimid")
					.select(balDetailDS.getRowMeta().getFieldNames(), new String[] { "caldimid" }).finish();
		}
		
		// The left join fills matid only for materials with a price-affecting auxiliary property,
		// and keeps all other rows.
		dataSet = dataSet.join(matDS, JoinType.LEFT).on("material", "matid")
				.select(dataSet.getRowMeta().getFieldNames(), new String[] { "matid" }).finish();
		// Builds helper columns: mversiontmp takes 0 when the row's dimension was not matched, and
		// assisttmp takes 0 when the material was not matched; otherwise they copy mversion and
		// assist.
		dataSet = dataSet.addField("case when caldimid = null then cast(0 as Long) else mversion end", "mversiontmp")
				.addField("case when matid = null then cast(0 as Long) else assist end", "assisttmp");
		return dataSet;
	}
	
	/**
	 * Builds one lookup parameter per balance row of an effective material, fetches standard
	 * prices in one call, expands them over all element and sub-element pairs, and maps the result
	 * back onto balance ids with zero quantity and amount.
	 */
	public DataSet getMatCostInfoDataSet(Long calorgId, Set<Long> materialIds, DynamicObject period, Long costaccountId,
			Set<Long> storageorgunitIds, String calType,DataSet balanceDataSet,String newFieldGStr) {

		Date enddate = period.getDate("enddate");
		Date begindate = period.getDate("begindate");
		//取相应成本核算维度/成本核算口径的有效成本类型
		DataSet costTypeDataSet = getCostTypeDataSet(costaccountId, enddate,calorgId);
		// getCostTypeIds consumes the data set it iterates, so a copy is passed on to
		// getEffectMatIds.
		DataSet costTypeDataSetCopy = costTypeDataSet.copy();
		Set<Long> costTypeIds = new HashSet<>(16);
		costTypeIds = getCostTypeIds(costTypeDataSet, storageorgunitIds);
		//取有有效标准成本价格的物料
		Set<Long> effectMatIds = new HashSet<>(16);
		effectMatIds = getEffectMatIds(costTypeDataSetCopy, storageorgunitIds, materialIds, begindate, enddate, costTypeIds, calType);
		if(effectMatIds == null || effectMatIds.isEmpty()) {
			return null;
		}
		Map<String, List<Map<String,Object>>> paramsMap = new HashMap<>(16);
		Set<String> calDimensionSet = StandardCostHelper.getCalDimensionSet(CommonSettingHelper.getCalDimensionStr());
		// The loop below consumes balanceDataSet; the copy is kept for the final join by balance
		// id.
		DataSet balanceDataSetCopy = balanceDataSet.copy();
		for (Row row : balanceDataSet) {
			if (effectMatIds != null && effectMatIds.contains(row.getLong("material"))) {
				Map<String, Object> param = new HashMap<>(16);
				Long calorg = row.getLong("calorg");
				Long costAccount = row.getLong("costaccount");
				Long storageorgunit = row.getLong("storageorgunit");
				// Parameters are grouped per accounting org and cost account, for example org 10
				// and account 20 give the key "10_20".
				String paramKey = calorg + "_" + costAccount;
				// The balance id is sent as the unique id; it comes back as entryid, which the
				// final join matches to the balance id.
				param.put("uniqueID", row.getLong("id"));
				param.put("invorg", storageorgunit);
				param.put("date", enddate);
				param.put("material", row.getLong("material"));
				// Every configured dimension gets a value: referenced objects are reduced to their
				// primary key, and nulls become 0L, so every parameter map has the same keys.
				if (calDimensionSet != null && calDimensionSet.size() > 0) {
					for (String calDimension : calDimensionSet) {						
							Object value = row.get(calDimension);
							if(value != null) {
								if(value instanceof DynamicObject) {
									param.put(calDimension, ((DynamicObject)value).getPkValue());
								}else {
									param.put(calDimension, value);
								}								
							} else {
								param.put(calDimension, 0L);
							}						
					}
				}

				List<Map<String, Object>> params = paramsMap.get(paramKey);
				if (null == params || params.size() == 0) {
					params = new ArrayList<>(16);
					params.add(param);
					paramsMap.put(paramKey, params);
				} else {
					params.add(param);
				}

			}
		}
		
		//通过标准成本提供的方法，一次性查询该核算成本维度在所有物料的标准成本信息：DataSet getStandardCost(Map<String, List<Map<String, Object>>> paramsMap)
		DataSet matCostInfoDS = new StandardCostHelper().getStandardCost(paramsMap, false);
		//先拿到元素和子元素的所有组合情况，通过元素和子元素的笛卡尔积进行匹配（因为没有传元素以及子元素，只匹配了成本核算维度、物料、成本类型、生效日期）
		//再取出不同元素子元素组合下的最大标准价格，最后关联标准成本Dataset取值给单位标准成本
		DataSet elementDS = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cad_elementdetail", "element,subelement", null, null);
		DataSet matCostInfoDSCopy = matCostInfoDS.copy();
		// Grouping on all five columns removes duplicate price rows; the cross join then pairs
		// each material, cost type and entry with every element and sub-element pair from
		// cad_elementdetail.
		DataSet dataSet = matCostInfoDS.groupBy(new String[] {"material","costtype","element","subelement","entryid"}).finish().join(elementDS,JoinType.CROSS).select(new String[] {"material","costtype","entryid"},new String[] {"element","subelement"}).finish(); 
		// Removes duplicates that arise when one material, cost type and entry had several price
		// rows before the cross join.
		dataSet = dataSet.groupBy(new String[] {"material","costtype","element","subelement","entryid"}).finish();
		// The inner join keeps only the element pairs that actually have a price for that material
		// and entry, and carries over the highest standard price of each group.
		dataSet = dataSet.join(matCostInfoDSCopy.groupBy(new String[] {"material","costtype","element","subelement","entryid"}).max("standardprice").finish(), JoinType.INNER)
		      .on("material", "material").on("element", "element").on("subelement", "subelement")
		      .on("entryid", "entryid")
		      .select(new String[] {"material","element","subelement","costtype","entryid"}, new String[] {"standardprice"}).finish();
		// A missing price becomes a unit standard cost of 0.
		dataSet = dataSet.select("entryid,material,costtype,element,subelement,case when standardprice = null then 0  else standardprice end as unitstandardcost");
		//按成本明细id关联余额数据
		DataSet matCostInfoDataSet = dataSet.join(balanceDataSetCopy, JoinType.INNER).on("entryid","id").select(new String[] {"unitstandardcost","0 as periodendstandardcost","0 as periodendqty","element as costelement","subelement as costsubelement","entryid as id"}, newFieldGStr.split(",")).finish();       
		return matCostInfoDataSet;
	}
	
	/**
	 * 获取成本类型数据集
	 * @param costaccountId
	 * @param enddate
	 * @param calorgId
	 * @return
	 */
	private DataSet getCostTypeDataSet(Long costaccountId,Date enddate,Long calorgId) {
		// 取相应[成本核算维度]/[成本核算口径]的[有效]成本类型
		QFilter costtypeFilter = new QFilter("costaccount", "=", costaccountId);
		// A cost type is effective when effectdate <= period end < invaliddate, and its business
		// status is "1".
		costtypeFilter.and("effectdate", "<=", enddate);
		costtypeFilter.and("invaliddate", ">", enddate);
		costtypeFilter.and("bizstatus", "=", "1");
		DataSet costTypeDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
				"cal_bd_costtypeorg", "costtype,calorg,storageorgunit", costtypeFilter.toArray(), null);
		return costTypeDataSet;
	}
	
	/**
	 * 获取有效的成本类型,包含开启大工厂时的过滤条件
	 * @param costTypeDataSet
	 * @param storageorgunitIds
	 * @return
	 */
	private Set<Long> getCostTypeIds(DataSet costTypeDataSet, Set<Long> storageorgunitIds) {
		// Duplicate cost types from several org rows collapse into one set entry.
		Set<Long> costTypeIds = new HashSet<>(16);
		for (Row row : costTypeDataSet) {
			// With the flag on, a row without a storage org unit is skipped, and a null or empty
			// filter set accepts any row that has one; with the flag off, every row counts.
			if (multifactoryaccountFlag) {
				// 开启大工厂时，取相应库存组织的有效成本类型
				Long storageorgunitId = row.getLong("storageorgunit");
				if (storageorgunitId != null) {
					if (storageorgunitIds != null && storageorgunitIds.size() > 0) {
						if (storageorgunitIds.contains(storageorgunitId)) {
							costTypeIds.add(row.getLong("costtype"));
						}
					} else {
						costTypeIds.add(row.getLong("costtype"));
					}
				}
			} else {
				costTypeIds.add(row.getLong("costtype"));
			}
		}
		return costTypeIds;
	}
	
	/**
	 * 获取有效标准成本的物料集合
	 * @param costTypeDataSet
	 * @param storageorgunitIds
	 * @param materialIds
	 * @param begindate
	 * @param enddate
	 * @param costTypeIds
	 * @param calType
	 * @return
	 */
	private Set<Long> getEffectMatIds(DataSet  costTypeDataSet,Set<Long> storageorgunitIds,Set<Long> materialIds,Date begindate,Date enddate, Set<Long> costTypeIds,String calType) {
		// 有效标准成本价的物料
		QFilter matFilter = new QFilter("costtype", "in", costTypeIds);
		// 依据生效日期取价
		matFilter.and("effectdate", "<=", enddate);		
		// Type "A" replaces the lower bound with a fixed early date parsed from a literal and uses
		// a strict comparison, so prices effective at any time up to period end qualify; any other
		// or blank type needs effectdate within [begindate, enddate].
		if(!StringUtils.isBlank(calType)) {
			if("A".equals(calType)) {
				String strDate = "2000-01-01 00:00:00";
				SimpleDateFormat lsdStrFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				try {
					begindate = lsdStrFormat.parse(strDate);
				} catch (ParseException e) {
					// A parse failure is rethrown as a business exception carrying the parser's
					// message.
					throw new KDBizException(e.getMessage());
				}
				matFilter.and("effectdate",">", begindate);
			} else {
				matFilter.and("effectdate",">=", begindate);
			}
		} else {
			matFilter.and("effectdate",">=", begindate);
		}
		// 过滤物料
		if (materialIds != null && !materialIds.isEmpty()) {
			// A null or empty material set leaves the materials unrestricted.
			matFilter.and("material", "in", materialIds);
		}
		DataSet matCostInfomats = QueryServiceHelper.queryDataSet(this.getClass().getName(),
				"cad_matcostinfo", "material.id as matId",matFilter.toArray(), null);
		Set<Long> effectMatIds = new HashSet<>(16);
		effectMatIds.add(1L);
		// Returns null, not an empty set, when no price row matches.
		if (matCostInfomats.isEmpty()) {
			return null;
		}
		for (Row row : matCostInfomats) {
			effectMatIds.add(row.getLong("matId"));
		}
		return effectMatIds;
	}
	
	
	/**
	 * 直接生成标准成本差异单
	 * @param balanceDS
	 * @param allDataSet
	 * @param calorgid
	 * @param costAccountId
	 * @param bizdate
	 * @param newFieldGStr
	 */
	public void createDiffBill(DataSet balanceDS,DataSet allDataSet, Long calorgid, Object costAccountId,Date bizdate,String newFieldGStr) {
		//先按维度去重
		balanceDS = balanceDS.groupBy(newFieldGStr.split(",")).max("periodendqty").finish();
		JoinDataSet joinAdjustSet = allDataSet.join(balanceDS, JoinType.INNER);
		// Equi-joins on every dimension named in newFieldGStr, so rows of allDataSet without
		// matching balance dimensions are dropped.
		joinAdjustSet = joinOnSelectDims(joinAdjustSet, newFieldGStr.split(","));
		// Takes every field of allDataSet except periodendqty, which is taken from the
		// deduplicated balance side instead.
		StringBuilder allFieldSb = new StringBuilder();
		for (String fieldStr : allDataSet.getRowMeta().getFieldNames()) {			
			if(!"periodendqty".equals(fieldStr)) {
				allFieldSb.append(fieldStr);
				allFieldSb.append(",");
			}
		}
		// Drops the trailing comma; allDataSet must have at least one field besides periodendqty.
		String allFieldStr = allFieldSb.substring(0,allFieldSb.length()-1);
		allDataSet = joinAdjustSet.select(allFieldStr.split(","),new String[] {"periodendqty"}).finish();
		// 计算标准差异额
		allDataSet = allDataSet.select(
						String.join(",", allDataSet.getRowMeta().getFieldNames()) + ","
						+ "case when unitstandardcost is null then periodendstandardcost "
						+ "else periodendstandardcost-periodendqty*unitstandardcost end as standardcostdiff")
			.where("standardcostdiff<>0");
		
		// Entry ids are taken from the generator before saving, so the detail parameters can refer
		// to entries that are not saved yet.
		IDGenerator idGenerator = new IDGenerator("t_cal_stdcostdiffentry");
		List<DynamicObject> bills = new ArrayList<>(16);
		DynamicObject curBill = null;
		Map<String, Long> balId2EntryIdMap = new HashMap<>(16);
		List<CostAdjustDetailParams> detailParamsList = new ArrayList<>(16);
		
		Set<String> balanceFields = getBalanceFields();
		
		// The bill currency and the amount precision come from the accounting policy of the cost
		// account.
		DynamicObject costaccountDy = QueryServiceHelper.queryOne("cal_bd_costaccount","calpolicy", new QFilter("id","=",costAccountId).toArray());
		Long calpolicyId = costaccountDy.getLong("calpolicy");
		DynamicObject calpolicyDy = QueryServiceHelper.queryOne("cal_bd_calpolicy","currency,currency.amtprecision", new QFilter("id","=",calpolicyId).toArray());
		int amtprecision = 2;
		amtprecision = calpolicyDy.getInt("currency.amtprecision");
		Long currency = calpolicyDy.getLong("currency");
		// 每张单据最大分录数
		int entryMaxSize = getEntryMaxSize(calorgid, 100000);
		// 扩展字段set
		Set<String> exFields = new HashSet<>(16);
		getExField(balanceFields, exFields);
		for (Row row : allDataSet) {					
			Long costElementId = row.getLong("costelement");
			Long costSubElementId = row.getLong("costsubelement");	
			// Rows without a cost element or sub-element, whether null or 0, produce no entry.
			if (null == costElementId || null == costSubElementId 
					|| Long.parseLong(String.valueOf(costElementId)) == 0
					|| Long.parseLong(String.valueOf(costSubElementId)) == 0) {
				continue;
			}
			// Values are joined without a separator; rows with the same key share one entry and
			// only add another detail parameter for their element pair.
			StringBuilder keycol = new StringBuilder();
			for (String field : ENTRY_FIELDS) {
				keycol.append(row.get(field));
			}
			for (String exField : exFields) {
				keycol.append(row.get(exField));
			}
			String entryKey = keycol.toString();
			// Rounds to the currency's precision; with 2 decimals, 3.456 becomes 3.46 and 0.004
			// becomes 0, and a zero result is skipped.
			BigDecimal adjustamt = row.getBigDecimal("standardcostdiff").setScale(amtprecision, RoundingMode.HALF_UP);
			logger.info("RepairStandardCostHelper createDiffBill entryKey=" + entryKey);
			if (BigDecimal.ZERO.compareTo(adjustamt) == 0) {
				continue;
			}
			logger.info("RepairStandardCostHelper createDiffBill adjustamt=" + adjustamt);
			// For an existing entry, only the element-level adjustment is recorded, and no new
			// entry row is added.
			Long entryId = balId2EntryIdMap.get(entryKey);
			if (entryId != null) {
				CostAdjustDetailParams param = new CostAdjustDetailParams();
				param.setEntryid(entryId);
				param.setCostElementId(row.getLong("costelement"));
				param.setCostSubElementId(row.getLong("costsubelement"));
				param.setAdjustAmt(adjustamt);
				CalStdcostdiffbillHelper.setParamSubDdiffAmt("M", adjustamt, param);
				detailParamsList.add(param);
				continue;
			}
			entryId = idGenerator.getId();
			balId2EntryIdMap.put(entryKey, entryId);
			// The first bill is created only when the first entry is needed, so an input with no
			// differences creates no bill.
			if (curBill == null) {
				curBill = createBillHead(calorgid,costAccountId,currency,bizdate);
				bills.add(curBill);
			}
			
			DynamicObjectCollection entry = curBill.getDynamicObjectCollection("entryentity");
			// When the current bill is full, a new bill is started and the full one stays in the
			// list; with a maximum of 2, the third new entry starts a second bill.
			if (entry.size() >= entryMaxSize) {
				curBill = createBillHead(calorgid, costAccountId,currency,bizdate);
				bills.add(curBill);
				entry = curBill.getDynamicObjectCollection("entryentity");
			}
			createBillEntryRow(entry,entryId, row,exFields);
			CostAdjustDetailParams param = new CostAdjustDetailParams();
			param.setEntryid(entryId);
			param.setCostElementId(row.getLong("costelement"));
			param.setCostSubElementId(row.getLong("costsubelement"));
			param.setAdjustAmt(adjustamt);
			CalStdcostdiffbillHelper.setParamSubDdiffAmt("M", adjustamt, param);
			detailParamsList.add(param);
		}
			
		// Nothing is saved or audited when no entry was produced.
		if(bills.isEmpty()) {
			return;
		}

		auditDiffBill(bills, detailParamsList);
	}
	
	// 保存并调用审核操作审核单据
	private void auditDiffBill(List<DynamicObject> bills,List<CostAdjustDetailParams> detailParamsList) {
		// Saving first yields the bill ids that the audit operation needs; the detail parameters
		// reach the audit as JSON in an operation variable.
		DynamicObject[] infos = (DynamicObject[]) SaveServiceHelper.save(bills.toArray(new DynamicObject[0]));
		Set<Long> billIds = new HashSet<>(infos.length);
		for (DynamicObject info : infos) {
			billIds.add(info.getLong("id"));
		}
		OperateOption op = OperateOption.create();
		String params = SerializationUtils.toJsonString(detailParamsList);
		op.setVariableValue("CostAdjustDetailParms", params);
		op.setVariableValue("ishasright", "true");
		op.setVariableValue("ignoreValidation", "true");
		OperationResult result = OperationServiceHelper.executeOperate("audit", "cal_stdcostdiffbill",
				billIds.toArray(), op);
		List<IOperateInfo> errors = result.getAllErrorOrValidateInfo();
		// Success requires both a successful result and an empty error list; otherwise all
		// messages are joined with the result message and thrown as one business exception.
		if (result.isSuccess() && errors.isEmpty()) {
			return;
		}
		StringBuilder errorMsg = new StringBuilder();
		for (IOperateInfo error : errors) {			
			OperateInfo infoerror = (OperateInfo) error;
			errorMsg.append(infoerror.getMessage());
		}
		String msg = String.format(ResManager.loadKDString("标准成本变更差异单审核失败：%1$s", "RepairStandardCostHelper_0", "fi-cal-common", new Object[0]), errorMsg + result.getMessage());
		throw new KDBizException(msg);
	}
	
	/**
	 * 创建单据
	 * @param calorgid
	 * @return
	 */
	private DynamicObject createBillHead(Long calorgid,Object costAccountId,Long currency,Date bizdate) {
		// Every bill made here gets the same org, cost account, currency and date, with the fixed
		// creation type, business type and status values set below.
		DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("cal_stdcostdiffbill");
		// 核算组织
		bill.set("calorg", calorgid);
		// 成本核算口径
		bill.set("costaccount", costAccountId);
		// 分摊来源
		bill.set("createtype", "C1");
		// 币别
		bill.set("currency", currency);
		// 业务日期
		bill.set("bizdate", bizdate);
		// The book date is set to the same date as the business date.
		bill.set("bookdate",bizdate);
		// 业务类型
		bill.set("biztype", 'A');
		// 单据状态
		bill.set("billstatus", 'B');
		// 创建人
		String userId = RequestContext.get().getUserId();
		// 创建时间
		Date date = TimeServiceHelper.now();
		// 创建人
		bill.set("creator", userId);
		// 创建时间
		bill.set("createtime", date);
		// 修改人
		bill.set("modifier", userId);
		// 修改时间
		bill.set("modifytime", date);
		// 单据编号
		String billno = BillNoHelper.getBillNo("cal_stdcostdiffbill", bill, calorgid.toString());
		// The bill number is generated for this entity with the org id, as a string, as the extra
		// argument.
		bill.set("billno", billno);
		//系统自动生成
		bill.set("remark", ResManager.loadKDString("差异分摊生成补单场景下的标准成本差异", "CalStandardCostDiffBillServiceHelper_1", "fi-cal-mservice", new Object[0]));
		return bill;
	}
	
	/**
	 * 创建分录行
	 * @param entry
	 * @param entryId
	 * @param row
	 * @param exFields
	 */
	private void createBillEntryRow(DynamicObjectCollection entry,Long entryId, Row row,Set<String> exFields) {
		// Seq continues from the current size and starts at 1, so a bill holding 3 rows gives the
		// new row seq 4.
		int size = entry.size();
		DynamicObject entryRow = entry.addNew();
		for (String field : ENTRY_FIELDS) {
			entryRow.set(field, row.get(field));
		}
		// The row uses the pre-generated id so that the detail parameters built in createDiffBill
		// point to it.
		entryRow.set("id", entryId);
		entryRow.set("seq", size + 1);
		for (String exField : exFields) {
			entryRow.set(exField, row.get(exField));
		}
	}
	
	/**
	 * Returns the configured maximum number of entries per bill for the org's accounting view, or
	 * the given default when none is set.
	 */
	private int getEntryMaxSize(Long calorgId, int entryMaxSize) {
        AppParam appParam = new AppParam("/KIUHEXROK3D", calorgId);
        appParam.setViewType(OrgViewTypeEnum.IS_ACCOUNTING.getViewType());
        Integer paramValue = (Integer) SystemParamServiceHelper.loadAppParameterFromCache(appParam, "maxnumberentries");
        // 参数未设置时使用传入的默认值
        if (paramValue != null) {
            entryMaxSize = paramValue;
        }
        return entryMaxSize;
    }
	
	/**
	 * Fills exFields with the configured extension fields that are also balance fields and that
	 * are entry-level properties of cal_costadjust_subentity; all other fields are skipped.
	 */
	private void getExField(Set<String> balanceFields, Set<String> exFields) {
		Set<String> exAllFields = CommonSettingHelper.getExFieldSet();
		MainEntityType costAdjustEntityType = MetadataServiceHelper.getDataEntityType("cal_costadjust_subentity");
		for (String exField : exAllFields) {
			if (!balanceFields.contains(exField)) {
				continue;
			}
			IDataEntityProperty costadjustField = costAdjustEntityType.findProperty(exField);
			if (costadjustField == null || !(costadjustField.getParent() instanceof EntryType)) {
				continue;
			}
			exFields.add(exField);
		}
	}
	
	/**
	 * Dimension fields plus id, org, dimension and base unit; callers add further fields to the
	 * returned set.
	 */
	private Set<String> getBalanceFields() {
		Set<String> balanceFields = CalBalanceModelHelper.getAllDimField();
		balanceFields.add("id");
		balanceFields.add("calorg");
		balanceFields.add("caldimension");
		balanceFields.add("baseunit");
		return balanceFields;
	}
	
	/**
	 * Chains an equality condition for each name, matching the same-named field on both sides.
	 */
	private JoinDataSet joinOnSelectDims(JoinDataSet joinDataSet, String[] joinDims) {
		for (String joinDim : joinDims) {
			joinDataSet = joinDataSet.on(joinDim, joinDim);
		}
		return joinDataSet;
	}
	
	//标准成本变更差异单分录需要字段
	private static final String[] ENTRY_FIELDS = { "material", "storageorgunit", "mversion", "assist", "lot",
			"warehouse", "location", "baseunit", "invtype", "invstatus", "ownertype", "owner", "project", "tracknumber",
			"configuredcode" };
}
