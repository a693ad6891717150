/*
 * Turns a report formula name plus a JSON parameter set into per-parameter sums over inventory
 * costing data, returned as JSON. getResultJson resets the per-call collections, Init picks the
 * queried entity, its entry prefix, result fields and base bill filter from the formula name, and
 * resolveParams reads the common period, dates, org numbers and the parameter lists.
 * getQueryFilter then builds one QFilter and one select field per parameter id into
 * singleFilterMap and selectFieldMap, and getQueryResultJson runs one aggregate query per id. The
 * helpers that build filters read and write these shared fields, so calls must follow that order
 * within one getResultJson call.
 */
package kd.fi.cal.mservice;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.business.formula.StandGroupBaseDataConverter;
import kd.fi.cal.common.helper.CalBalanceModelHelper;

public class Cal4BcmRptFormulaCalculator {
	private Set<String> resultFieldSet = null; // 查询结果相加范围字段
	private String formula = null; // 公式名称
	private QFilter billBaseFilter = new QFilter("id", "=", 0L);//成本核算单单据状态条件过滤
	private String calEntityObject = null;// 实体表

	private Map<String, QFilter> singleFilterMap = null; // 单个公式参数id与filter对应关系
	private Map<String, String> selectFieldMap = null; // 单个公式参数id与select字段对应关系

	private List<String> paramNameList = null; // 参数名集合
	private Map<String, List<Object>> paramListMap = null; // 参数id与参数集合对应关系

	private boolean isNewBalance = CalBalanceModelHelper.isNewBalance(); // 是否使用新结存模型
	private String entryName = ""; // 取数类型字段名称前缀
	private String calEntryEntity = ""; // 错误消息使用实体名称

	private Date commStartDate = null; // 公共参数开始日期
	private Date commEndDate = null; // 公共参数结束日期
	private String orgNums = ""; // 核算组织
	private int commfy, commperiod; // 年度、期间

	/**
	 * Dimension fields used as the first group-by keys for the new balance model; only Init fills
	 * this, and only for Calbalance with isNewBalance set.
	 */
	String[] groupSelect = null;

	private static final String BASEGROUPSTANDARD = "JBFLBZ"; // 默认基础资料分类标准编码

	public String getResultJson(String formulaName, String paramJson) throws ParseException, IOException {	
		// These collections are recreated on every call so that fields and filters from an earlier
		// formula do not leak into this one; the other fields are overwritten by Init and
		// resolveParams.
		resultFieldSet = new HashSet<>(16);
		singleFilterMap = new HashMap<>(16);
		selectFieldMap = new HashMap<>(16);
		formula = formulaName;
		Init();
		resolveParams(formulaName, paramJson);
		
		String resultJson = "";
		// An empty or missing "param" map, or no formulaParamNames, gives an empty string instead
		// of JSON.
		if (paramListMap != null && !paramListMap.isEmpty() && paramNameList != null) {
			getQueryFilter();
			resultJson = getQueryResultJson();
		}
		return resultJson;
	}

	 /**
     * 	实体及字段初始化
     */
	private void Init() {
		// Each formula selects a different entity; for any other name the entity stays unset and
		// the default billBaseFilter is kept.
		if ("CostRec".equals(formula)) {
			calEntityObject = "cal_costrecord";
			entryName = "entry.";
			calEntryEntity = ResManager.loadKDString("核算成本记录", "Cal4BcmRptFormulaCalculator_1", "fi-cal-mservice");
			// 实际成本
			resultFieldSet.add("entry.actualcost");
			// 基本数量
			resultFieldSet.add("entry.baseqty");
			// 核算成本记录数据过滤条件，过滤初始化单、拆分生成记录与未审核记录
			billBaseFilter = new QFilter("isinitbill", "=", Boolean.FALSE);
			billBaseFilter.and("issplitcreate", "=", Boolean.FALSE);
			billBaseFilter.and(new QFilter("billstatus", "=", "C"));
		} else if ("CostAdj".equals(formula)) {
			calEntityObject = "cal_costadjustbill";
			entryName = "entryentity.";
			calEntryEntity = ResManager.loadKDString("成本调整单", "Cal4BcmRptFormulaCalculator_2", "fi-cal-mservice");
			resultFieldSet.add("entryentity.adjustamt");
			billBaseFilter = new QFilter("billstatus", "=", "C");
		} else if ("Calbalance".equals(formula)) {
			// isNewBalance is read once when the object is created, so the balance model is fixed
			// for this instance's lifetime.
			if (isNewBalance) {
				calEntityObject = "cal_bal";
				calEntryEntity = ResManager.loadKDString("存货结存信息", "Cal4BcmRptFormulaCalculator_4", "fi-cal-mservice");
				// 期末数量
				resultFieldSet.add("baseqty_bal");
				// 期末标准成本
				resultFieldSet.add("standardcost_bal");
				// 期末实际成本
				resultFieldSet.add("actualcost_bal");
				// groupBy分组字段
				groupSelect = CalBalanceModelHelper.getDimFields(false).split(",");
			} else {
				// The old balance model has no entry prefix, so entryName stays empty and material
				// filters use "material.number" directly.
				calEntityObject = "cal_balance";
				calEntryEntity = ResManager.loadKDString("存货结存信息", "Cal4BcmRptFormulaCalculator_4", "fi-cal-mservice");
				// 期末数量
				resultFieldSet.add("periodendqty");
				// 标准成本期末金额
				resultFieldSet.add("periodendstandardcost");
				// 期末实际成本
				resultFieldSet.add("periodendactualcost");
			}
		}
	}
	
	/**
	 *  获得查询结果json  Map<参数id, Map<返回参数id, 返回参数值>>
	 */
	private String getQueryResultJson() {
		// 结果集
		Map<String, Map<String, Object>> resultMap = new HashMap<>();
		// Each value in resultMap is either {"v": sum, "type": 1} or {"v": error message, "type":
		// -1}.
		Map<String, Object> singleMap =  null;
		// 遍历查询过滤器map
		for (Entry<String, QFilter> singleEntry : singleFilterMap.entrySet()) {	
			String key = singleEntry.getKey(); // 参数表ID
			QFilter singleFilter = singleEntry.getValue(); // 过滤条件
			String selectField = selectFieldMap.get(key); // SELECT字段
			singleMap = new HashMap<>();
			// selectField is missing when the parameter named no select field, or, for balances,
			// named one outside resultFieldSet; such ids get the error entry below.
			if (StringUtils.isNotEmpty(selectField)) {
				if (calEntityObject.equals("cal_bal")) {
					// The inner group-by collapses rows per dimension combination, taking the max
					// quantity but summing both costs, and the outer empty group-by then sums the
					// chosen field over those groups into one row.
					DataSet resultDataset =  QueryServiceHelper.queryDataSet(this.getClass().getName(), calEntityObject, CalBalanceModelHelper.getDimFields(false)+",baseqty_bal,standardcost_bal,actualcost_bal", singleFilter.toArray(), null)
							.groupBy(groupSelect).max("baseqty_bal").sum("standardcost_bal").sum("actualcost_bal").finish().groupBy().sum(selectField).finish();
					try {
						BigDecimal value = null;
						// An empty group-by yields at most one row, so the loop keeps that single
						// sum; when no row or a null sum comes back, the id is left out of the
						// result entirely.
						for (Row row : resultDataset) {
							value = row.getBigDecimal(selectField);
						}
						if (value != null) {
							singleMap.put("v", value);
							singleMap.put("type", 1);
							resultMap.put(key, singleMap);
						}
					} finally {
						resultDataset.close();
					}
				} else {
					// Other entities need no per-dimension step: the chosen field is summed
					// straight over every row that matches the filter.
					DataSet resultDataset =  QueryServiceHelper.queryDataSet(this.getClass().getName(), calEntityObject, selectField, singleFilter.toArray(), null)
							.groupBy().sum(selectField).finish();
					try {
						BigDecimal value = null;
						for (Row row : resultDataset) {
							value = row.getBigDecimal(selectField);
						}
						if (value != null) {
							singleMap.put("v", value);
							singleMap.put("type", 1);
							resultMap.put(key, singleMap);
						}
					} finally {
						resultDataset.close();
					}
				}
			} else {
				String message = String.format(ResManager.loadKDString("请检查取数类型字段在%1$s中是否存在" , "Cal4BcmRptFormulaCalculator_5", "fi-cal-mservice"), calEntryEntity);
				singleMap.put("v", message);
				singleMap.put("type", -1);
				resultMap.put(key, singleMap);
			}
		}
		return SerializationUtils.toJsonString(resultMap);
	}
	
	/**
	 * 获取FILTER
	 * @throws ParseException
	 */
	private void getQueryFilter() throws ParseException {
		paramNameList.size();
		// Parameter values are positional: the i-th value in each list pairs with the i-th name in
		// paramNameList.
		for (Entry<String, List<Object>> paramEntry : paramListMap.entrySet()) {
			String paramId = paramEntry.getKey();
			List<Object> params = paramEntry.getValue();
			
			if ("Calbalance".equals(formula)) {
				getSingleFilter4Bal(params, paramId);
			} else {
				getSingleFilter(params, paramId);
			}
		}
	}
	
	/**
	 * 	存货结存参数封装过滤条件
	 */
	private void getSingleFilter4Bal(List<Object> paramValues, String paramId) {
		// 年/期间
		int year = 0, period = 0;
		// Starting from "1 = 1" lets every later condition be added with and() whatever the
		// parameter order.
		QFilter q = QFilter.of("1 = 1");
		int size = paramValues.size();
		String value;
		String selectField = null;
		String materialstandard = null, materialgroup = null, material = null;
		String customdim = null, customdimVal = null;
		for (int i = 0; i < size; i++) {
			value = paramValues.get(i).toString();
			// Non-empty values for names not handled explicitly become comma-split "in" conditions
			// on the field of that name.
			String number = paramNameList.get(i);
			QFilter qtemp = null;
			if (StringUtils.isNotEmpty(value)) {
				if ("materialstandard".equals(number)) {
					// 物料分类标准
					materialstandard = value;
				} else if ("materialgroup".equals(number)) {
					// 物料分组
					materialgroup = value;
				} else if (number.contains(".material")) {
					// 物料
					material = value;
				} else if ("selectfield".equals(number)) {
					// 当前取数类型
					if(isNewBalance) {
						//  若是则转换对应字段
						if ("periodendqty".equals(value)) {
							// 期末数量
							selectField = "baseqty_bal";
						} else if ("periodendstandardcost".equals(value)) {
							// 标准成本期末金额
							selectField = "standardcost_bal";
						} else if ("periodendactualcost".equals(value)) {
							selectField = "actualcost_bal";
						}
					} else {
						selectField = value;
					}
				} else if ("customdimension1".equals(number)) {
					// 自定义维度一分组
					customdim = value;
				} else if ("customdimensionvalue1".equals(number)) {
					// 自定义属性值
					customdimVal = value;
				} else if ("year".equals(number)) {
					// 年
					year = Integer.parseInt(value);
				} else if ("period".equals(number)) {
					// 期间
					period = Integer.parseInt(value);
				} else {
					// 其他字段
					qtemp = new QFilter(number, "in", value.trim().split(","));
				}
			} else if ("calorg.number".equals(number)) {
				// 核算组织
				qtemp = new QFilter("calorg.number", "in", orgNums.split(","));
			} 
			if(qtemp != null) {
				q.and(qtemp);
			}
		}
		int periodNumber;
		// 存货存结存默认条件查询年度期间存在的期间
		if (year > 1000) {
			if (period <= 0) {
				// A non-positive period is taken as an offset from the common period: with year
				// 2024, commperiod 5 and period -1, the number is 202404. An offset that crosses
				// January moves into the previous year, e.g. 202312.
				int months = year * 12 + commperiod - 1 + period;
				periodNumber = Math.floorDiv(months, 12) * 100 + Math.floorMod(months, 12) + 1;
			} else {
				// 当前年度，期间格式YYYYMM
				periodNumber = year * 100 + period;
			}
		} else {
			// 当前会计年度，期间格式YYYYMM
			if (period <= 0) {
				// Both offsets combine here: commfy 2024, commperiod 5, year -1 and period 0 give
				// months 2023*12+4, which becomes 202305.
				int months = (commfy + year) * 12 + commperiod - 1 + period;
				periodNumber = Math.floorDiv(months, 12) * 100 + Math.floorMod(months, 12) + 1;
			} else {
				periodNumber =  (commfy + year) * 100 + period;
			}
		}
		// 期间小于等于当前期间、结束期间大于当前期间
		q.and("period", "<=", periodNumber);
		q.and("endperiod", ">", periodNumber);
		// 封装物料条件
		QFilter materialFilter = getMaterialFilter(materialstandard, materialgroup, material, customdim, customdimVal);
		q.and(materialFilter);
		singleFilterMap.put(paramId, q);
		// 取数类型字段存在时、填入取数集合字段
		if (resultFieldSet.contains(selectField)) {
			selectFieldMap.put(paramId, selectField);
		}
	}
	
	/**
	 * 	非存货结存参数封装过滤条件
	 * @param paramValues  参数值集合： 当前公式内参数值
	 * @param paramId      参数表 ID
	 * @throws ParseException
	 */
	private void getSingleFilter(List<Object> paramValues, String paramId) throws ParseException {
		// 拷贝单据默认条件
		QFilter q = billBaseFilter.copy();
		int size = paramValues.size();
		String value;
		// 当前取数字段
		String selectField = null;
		String materialstandard = null, materialgroup = null, material = null;
		// 配置时间格式
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		// Map<字段，值>
		Map<String, String> fieldKeyValueMap = new HashMap<>(16);
		// 获取元数据类型
		MainEntityType entityType = EntityMetadataCache.getDataEntityType(calEntityObject);
		for (int i = 0; i < size; i++) {
			value = paramValues.get(i).toString();
			String number = paramNameList.get(i);
			fieldKeyValueMap.put(number, value);
			IDataEntityProperty property = entityType.findProperty(number);
			// Strips the entry prefix and ".number", so a name like "entry.xxx.number" is also
			// looked up as "xxx".
			IDataEntityProperty noEntryNumberProperty = entityType.findProperty(number.replace(entryName, "").replace(".number", ""));
			QFilter qtemp = null;
			if (StringUtils.isNotEmpty(value)) {
				if ("startdate".equals(number)) {
					// 开始日期
					qtemp = new QFilter("bookdate", ">=", formatter.parse(value));
				} else if ("enddate".equals(number)) {
					// 结束日期
					Date enddate = formatter.parse(value);
					Calendar calendar = Calendar.getInstance();
					calendar.setTime(enddate);
					// 字段筛选为小于，需多加一天
					calendar.add(Calendar.DATE, 1);
					enddate = calendar.getTime();
					qtemp = new QFilter("bookdate", "<", enddate);
				} else if ("materialstandard".equals(number)) {
					// 物料分类标准
					materialstandard = value;
				} else if ("materialgroup".equals(number)) {
					// 物料分组
					materialgroup = value;
				} else if (number.contains(".material")) {
					// 物料
					material = value;
				} else if ("selectfield".equals(number)) {
					// 当前取数类型
					if (!value.contains("entry")) {
						value = entryName + value;
					}
					selectField = value;
				} else {
					// 其他字段 筛选
					// 分录字段加上分录名前缀
					if (property != null && property.getParent() instanceof EntryType) { 
						number = property.getParent().getName() + "." + number;
					}
					// 存在字段筛选取默认字段.number字段
					if(property != null || noEntryNumberProperty != null) {
						// 字段值按集合in筛选
						qtemp = new QFilter(number, "in", value.trim().split(","));
					}
					// 实体字段类型不是基础资料分类则跳过
					if (noEntryNumberProperty instanceof ItemClassProp) {
						// 基础资料分类获取分类字段中XX.type的值
						String typePropName = ((ItemClassProp) noEntryNumberProperty).getTypePropName();
						String typeValue = fieldKeyValueMap.get(typePropName);
						if (StringUtils.isNotEmpty(typeValue)) {
							// 获取所有基础资料
							Set<Long> baseDataIds = getBaseDataIds(value, typeValue);
							qtemp = new QFilter(number.replace(".number", ""), "in", baseDataIds);
						}
					}

				}
			} else if ("startdate".equals(number)) {
				// 开始日期
				qtemp = new QFilter("bookdate", ">=", commStartDate);
			} else if ("enddate".equals(number)) {
				// 结束日期
				qtemp = new QFilter("bookdate", "<", commEndDate);
			} else if ("calorg.number".equals(number)) {
				// 核算组织
				qtemp = new QFilter("calorg.number", "in", orgNums.split(","));
			}

			if (qtemp != null) {
				if (q == null) {
					q = qtemp;
				} else {
					q.and(qtemp);
				}
			}
		}

		// 客户
		QFilter customerFilter = getStandGroupBaseFilter(fieldKeyValueMap, "customerstandard", "customergroup", "customer", "bd_customer",
				"bd_customergroupdetail");
		q.and(customerFilter);
		// 供应商
		QFilter supplierFilter = getStandGroupBaseFilter(fieldKeyValueMap, "supplierstandard", "suppliergroup", "supplier", "bd_supplier",
				"bd_suppliergroupdetail");
		q.and(supplierFilter);

		// 物料条件
		QFilter materialFilter = getMaterialFilter(materialstandard, materialgroup, material, null, null);
		q.and(materialFilter);
		// 查询配置条件
		QFilter configFilter = getConfigFilter(fieldKeyValueMap);
		q.and(configFilter);
		
		singleFilterMap.put(paramId, q);
		// The select field is stored even when null so that getQueryResultJson reports the missing
		// field for this id.
		selectFieldMap.put(paramId, selectField);
		if (StringUtils.isNotEmpty(selectField)) {
			resultFieldSet.add(selectField);
		}
	}

	/**
	 * 获得配置条件
	 */
	private QFilter getConfigFilter(Map<String, String> fieldKeyValueMap) {
		// 查询配置过滤条件
		QFilter configFilter = null;
		// The "filterconfig" parameter names a saved cal_filter_config row whose filter_tag holds
		// a serialized FilterCondition.
		String filterConfigNum = fieldKeyValueMap.get("filterconfig");
		if (StringUtils.isNotEmpty(filterConfigNum)) {
			QFilter configNumFilter = new QFilter("number", "=", filterConfigNum);
			DynamicObject filterConfigDyc = QueryServiceHelper.queryOne("cal_filter_config", "filter_tag", new QFilter[] { configNumFilter });
			if (filterConfigDyc != null) {
				String filterTag = filterConfigDyc.getString("filter_tag");
				if (StringUtils.isNotEmpty(filterTag)) {
					FilterCondition filterCondition = (FilterCondition) kd.bos.dataentity.serialization.SerializationUtils.fromJsonString(filterTag, FilterCondition.class);
					// The condition is built against the entity being queried, so its field keys
					// must exist there; no config or an empty tag yields null.
					FilterBuilder filterBuilder = new FilterBuilder(EntityMetadataCache.getDataEntityType(calEntityObject), filterCondition);
					filterBuilder.buildFilter();
					configFilter = filterBuilder.getQFilter();
				}
			}
		}
		return configFilter;
	}

	/**
	 * 	获取分类包含的基础资料filter
	 * @param fieldKeyValueMap 当前参数集 
	 * @param standKey         基础资料分类标准 key
	 * @param groupKey         基础资料分类 key
	 * @param baseKey          基础资料 key
	 * @param baseEntity       基础资料实体名称
	 * @param groupDetailEntity 基础资料分类实体名称
	 */
	private QFilter getStandGroupBaseFilter(Map<String, String> fieldKeyValueMap, String standKey, String groupKey, String baseKey,
			String baseEntity, String groupDetailEntity) {
		// 若不存在分类标准字段时，默认为空
		if (!fieldKeyValueMap.containsKey(standKey)) {
			// Without a standard parameter these base data are not filtered at all and null is
			// returned.
			return null;
		}
		
		// The base data numbers arrive under "<baseKey>.number", for example "customer.number".
		String baseNumKey = baseKey + ".number";
		String standardValue = fieldKeyValueMap.get(standKey);
		String groupValue = fieldKeyValueMap.get(groupKey);
		String baseDataValue = fieldKeyValueMap.get(baseNumKey);
		// 若当前分类标准为默认、并且分类、基础资料皆为空时
		boolean isAllEmpty = ((BASEGROUPSTANDARD.equals(standardValue) || StringUtils.isEmpty(standardValue))
				&& StringUtils.isEmpty(groupValue) && StringUtils.isEmpty(baseDataValue));
		//  若满足以上条件则不做限制
		if (isAllEmpty) {
			return null;
		}

		// 标准值为空时取默认分类标准JBFLBZ
		if (StringUtils.isEmpty(standardValue)) {
			standardValue = BASEGROUPSTANDARD;
		}
		
		// 若当前基础资料不为空则筛选其分类包含的基础资料交集
		Set<Long> srcBaseDataIds = getBaseDataIds(baseDataValue, baseEntity);
		StandGroupBaseDataConverter customerConverter = new StandGroupBaseDataConverter(groupDetailEntity, baseKey);
		// 设置源值
		customerConverter.setBaseIds(srcBaseDataIds);
		// The converter returns the ids of base data in the given groups under the standard;
		// groupValue is split on commas.
		Set<Long> baseDataIds = customerConverter.getBaseDataIdsByStandGroupNum(standardValue, Arrays.asList(groupValue.split(",")));
		// 若当前基础资料不为空则取与源值交集
		if (StringUtils.isNotEmpty(baseDataValue)) {
			// When numbers were given, only those that are also in the groups stay.
			baseDataIds.retainAll(srcBaseDataIds);
		}
		
		// 若查不到基础资料则取值为0
		QFilter baseDataFilter = new QFilter(baseKey, "=", 0L);
		if (!baseDataIds.isEmpty()) {
			baseDataFilter = new QFilter(baseKey, "in", baseDataIds);
		}
		return baseDataFilter;
	}

	/**
	 * 获得物料filter
	 * @param materialstandard 物料分类标准
	 * @param materialgroup    物料分类
	 * @param material         物料编码
	 * @param customdim        自定义维度字段
	 * @param customdimVal     自定义维度分组名称
	 */
	private QFilter getMaterialFilter(String materialstandard, String materialgroup, String material, String customdim,
			String customdimVal) {
		// q filters bd_materialgroupdetail rows, not the costing entity; the final filter is built
		// from the material numbers that query finds.
		QFilter q = QFilter.of("1=1");
		// 是否存在分类标准和分组
		if (StringUtils.isNotEmpty(materialstandard) && StringUtils.isNotEmpty(materialgroup)) {
			QFilter groupFilter = new QFilter("number", "=", materialgroup);
			groupFilter.and("standard.number", "=",materialstandard);
			DynamicObject materialDetail = QueryServiceHelper.queryOne("bd_materialgroup","id,number,longnumber", groupFilter.toArray());
			if (materialDetail != null) {
				String goupLongNum = materialDetail.getString("longnumber");
				// 按分组的longnumber前缀筛选分类
				q.and("group.longnumber", "like", goupLongNum +"%");
			}
		}
		// 是否存在物料编码 
		if (material != null && !material.isEmpty()) {
			q.and("material.number", "in",material.split(","));
		} 
		// 获取自定义字段物料
		Set<String> matSet = new HashSet<>(1024);
		if (customdim != null) {
			// The custom dimension lookup runs on its own filter so its condition on bd_material fields
			// stays out of the group detail query below; only the resulting material numbers are
			// added to q.
			QFilter matFilter = QFilter.of("1=1");
			// Finds materials whose custom dimension field has the given number and restricts q to
			// those material numbers.
			matFilter.and(customdim+".number", "=", customdimVal);
			DataSet materialDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_material", "number", matFilter.toArray(), null);
			try {
				for (Row row : materialDs) {
					matSet.add(row.getString("number"));
				}
			} finally {
				materialDs.close();
			}
			q.and("material.number", "in", matSet);
		}
		
		if (StringUtils.isNotEmpty(materialstandard)) {
			q.and("standard.number", "=", materialstandard);
		}

		// 查询物料
		String materialField = entryName + "material.number";
		Set<String> materialSet = new HashSet<>(16);
		
		DataSet materialDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_materialgroupdetail", "standard.number,group.longnumber,material.number", q.toArray(), null)
		.groupBy(new String[] { "group.longnumber", "material.number" }).finish();
		try {
			// 取出物料编码集合
			for (Row row : materialDataSet) {
				materialSet.add(row.getString("material.number"));
			}
		} finally {
			materialDataSet.close();
		}

		// No matching material gives an id 0 condition instead of dropping the material
		// restriction.
		QFilter materialFilter = new QFilter(entryName + "material", "=", 0L);
		if (!materialSet.isEmpty()) {
			materialFilter = new QFilter(materialField, "in", materialSet);
		}

		return materialFilter;
	}
	
	/**
	 * 获取参数名称/参数值
	 * 
	 * @throws ParseException
	 */
	private void resolveParams(String formulaName, String paramJson) throws ParseException {
		Map<String, Object> paramMap =(Map<String, Object>)SerializationUtils.fromJsonString(paramJson, Map.class);

		Map<String, Object> commParam = (Map<String, Object>) paramMap.get("commParam");
		// fy and period are cast to int, so the JSON must carry them as integers.
		int fy = (int) commParam.get("fy"), month = (int) commParam.get("period");
		commfy = fy;
		commperiod = month;
		String startDateStr = (String) commParam.get("startDate");
		String endDateStr = (String) commParam.get("endDate");
		// If either date is missing, both come from the fiscal period: fy 2024 and period 12 give
		// 2024-12-01 up to 2025-01-01, the end being exclusive.
		if (!StringUtils.isNotEmpty(startDateStr) || !StringUtils.isNotEmpty(endDateStr)) {
			Calendar calendar = Calendar.getInstance();
			calendar.set(fy, month - 1, 1, 0, 0, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			commStartDate = calendar.getTime();
			calendar.add(Calendar.MONTH, 1);
			commEndDate = calendar.getTime();
		} else {
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
			commStartDate = formatter.parse(startDateStr);
			Calendar calendar = Calendar.getInstance();
			Date enddate = formatter.parse(endDateStr);
			calendar.setTime(enddate);
			// A supplied end date is moved one day ahead for the same exclusive "<" comparison
			// used in getSingleFilter.
			calendar.add(Calendar.DATE, 1);
			commEndDate = calendar.getTime();
		}

		orgNums = (String) commParam.get("org");
		paramListMap = (Map<String, List<Object>>)paramMap.get("param");
		// The parameter names come from commParam, while each id's values come from "param"; the
		// two must stay in the same order.
		paramNameList = (List<String>) commParam.get("formulaParamNames");
	}

	/**
	 * 获得基础资料ID集合
	 * @param paramValue 基础资料编码集合
	 * @param baseEntityId 基础资料实体
	 * @return 返回基础资料ID集合
	 */
	private Set<Long> getBaseDataIds(String paramValue, String baseEntityId) {
		// 根据基础资料NUM获得ID
		Set<Long> ids = new HashSet<>(16);
		// Empty input returns an empty set without querying.
		if (StringUtils.isEmpty(paramValue)) {
			return ids;
		}

		// Each comma-separated number is matched against the entity's number field; numbers that
		// match nothing are dropped silently.
		DataSet baseDs = QueryServiceHelper.queryDataSet(getClass().getName(), baseEntityId, "id", new QFilter[] { new QFilter("number", "in", paramValue.split(",")) },
				null);
		try {
			for (Row row : baseDs) {
				ids.add(row.getLong("id"));
			}
		} finally {
			baseDs.close();
		}
		return ids;
	}

}
