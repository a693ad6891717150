/*
 * Builds the sub-entry rows of cost-initialization bill lines, and turns those lines into
 * parameter rows for the balance-table update statements defined at the top of the class. The
 * balance handlers read a line's quantities and costs and add Object[] rows whose element order
 * matches the placeholders of the UPD_* statements. When the bill is not being audited, every
 * value is negated, so the same additive statements undo the earlier effect. Standard costs are
 * gathered per line by queryCostInfo and cached under "entryid|materialid" keys, which
 * getStdCostInfFromMap reads back. The buildSubEntry* methods write through an IDataModel between
 * beginInit and endInit, while the setSubEntry* methods write straight onto DynamicObjects;
 * currency conversion goes through getResultAmount and getTargetAmount.
 */
package kd.fi.cal.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.enums.AccountTypeEnum;
import kd.fi.cal.common.enums.CostAdjustBillDiffTypeEnum;
import kd.fi.cal.common.model.InitCalSubEntryInfo;
import kd.fi.cal.common.model.MaterialCostInfo;
import kd.fi.cal.common.util.DateUtils;

public class InitCalBillHelper {
    /**
     * Adds sixteen deltas onto one t_cal_balance row chosen by fid, so each parameter array needs
     * 17 elements in this order: the four period-begin columns, the four year-in columns, the four
     * year-issue columns, the four period-end columns, then the id. handleUpdateBalList builds its
     * updateList rows in exactly this order.
     */
    public static final String UPD_BAL_SQL = "update t_cal_balance set fperiodbeginqty = fperiodbeginqty + ?,fbeginstandardcost = fbeginstandardcost + ?,fperiodbeginactualcost = fperiodbeginactualcost + ?,fperiodbegincostdiff = fperiodbegincostdiff + ?,fyearinqty = fyearinqty + ?,fyearinstandradcost = fyearinstandradcost + ?,fyearinactualcost = fyearinactualcost + ?,fyearincostdiff = fyearincostdiff + ?,fyearissueqty = fyearissueqty + ?,fyearissuestandradcost = fyearissuestandradcost + ?,fyearissueactualcost = fyearissueactualcost + ?,fyearissuecostdiff = fyearissuecostdiff + ?,fperiodendqty = fperiodendqty + ?,fperiodendstandardcost = fperiodendstandardcost + ?,fperiodendactualcost = fperiodendactualcost + ?,fperiodendcostdiff = fperiodendcostdiff + ? where fid = ?";
    /**
     * Same sixteen additive columns as UPD_BAL_SQL but on the detail table, matched by balance id
     * plus cost sub-element id, so each parameter array has 18 elements, with the sub-element id
     * last.
     */
    public static final String UPD_BALDETAIL_SQL = "update t_cal_balance_detail set fperiodbeginqty = fperiodbeginqty + ?,fbeginstandardcost = fbeginstandardcost + ?,fperiodbeginactualcost = fperiodbeginactualcost + ?,fperiodbegincostdiff = fperiodbegincostdiff + ?,fyearinqty = fyearinqty + ?,fyearinstandradcost = fyearinstandradcost + ?,fyearinactualcost = fyearinactualcost + ?,fyearincostdiff = fyearincostdiff + ?,fyearissueqty = fyearissueqty + ?,fyearissuestandradcost = fyearissuestandradcost + ?,fyearissueactualcost = fyearissueactualcost + ?,fyearissuecostdiff = fyearissuecostdiff + ?,fperiodendqty = fperiodendqty + ?,fperiodendstandardcost = fperiodendstandardcost + ?,fperiodendactualcost = fperiodendactualcost + ?,fperiodendcostdiff = fperiodendcostdiff + ? where fid = ? and fcostsubelementid = ?";
    /**
     * Sets the end period of one balance row directly instead of adding to it; it takes two
     * parameters, the period value and the fid.
     */
    public static final String UPD_BAL_ENDPERIOD_SQL = "update t_cal_balance set fendperiod = ? where fid = ?";
    /**
     * Adds the same cost difference to both the period-begin and period-end difference columns of
     * one price-difference row, so handleUpdateStdBalList passes the difference twice and then the
     * id.
     */
    public static final String UPD_STD_BAL_SQL = "update t_cal_purpricediff set fperiodbegincostdiff = fperiodbegincostdiff + ?,fperiodendcostdiff = fperiodendcostdiff + ? where fid = ?";
    /**
     * Detail counterpart of UPD_STD_BAL_SQL, matched by fbalid and cost sub-element; each row from
     * handleUpdateStdBalList holds four values: the difference twice, the balance id and the
     * sub-element id.
     */
    public static final String UPD_STD_BALDETAIL_SQL = "update t_cal_purdiff_detail set fperiodbegincostdiff = fperiodbegincostdiff + ?,fperiodendcostdiff = fperiodendcostdiff + ? where fbalid = ? and fcostsubelementid = ?";
    public static final String UPD_STD_BAL_ENDPERIOD_SQL = "update t_cal_purpricediff set fendperiod = ? where fid = ?";

    /**
     * 业务维度拼接（初始化单据存储规则）
     * @param initCalEntityType 初始化实体类型
     * @param entryTmpSet 初始化单据配置的成本维度字段集合
     * @param costAccount 初始化单据的成本核算体系对象
     * @param initCalEntryDy 初始化单据的单据行对象
     * @return 业务维度字符串
     * */
    public static String getEntryDimString(MainEntityType initCalEntityType, Set<String> entryTmpSet,
                                           DynamicObject costAccount, DynamicObject initCalEntryDy){
        // Each field in entryTmpSet adds one segment ending in '|', in the set's iteration order,
        // so that order decides the layout of the key. Example: for fields costaccount, material
        // and lot, where material is a basedata property left empty and lot is "L1", the result is
        // "<cost account id>|0|L1|".
        StringBuilder billDimSb = new StringBuilder();
        for (String realFieldId : entryTmpSet) {
            // The cost account segment comes from the bill-level costAccount object, not from the
            // line, so every line of one bill shares this segment.
            if ("costaccount".equals(realFieldId)) {
                // 成本核算体系使用ID
                billDimSb.append(costAccount.get("costaccount.id")).append('|');
                continue;
            }

            Object filedRealValue = initCalEntryDy.get(realFieldId);
            IDataEntityProperty findProperty = initCalEntityType.findProperty(realFieldId);
            // Basedata fields contribute their referenced id, and an empty reference becomes "0".
            // A null plain field contributes an empty segment instead, so the two empty cases give
            // different keys.
            if (findProperty instanceof BasedataProp) {
                if (filedRealValue == null) {
                    billDimSb.append('0').append('|');
                } else {
                    billDimSb.append(initCalEntryDy.get(realFieldId + ".id")).append('|');
                }
                continue;
            } 

            if (filedRealValue == null) {
                billDimSb.append('|');
            } else {
                billDimSb.append(filedRealValue).append('|');
            }
        }
        return billDimSb.toString();
    }

    /**
     * 判断是否是标准成本
     * @param costaccount 成本核算体系
     * @param account_id 核算类型
     * @return 是否标准成本
     */
    public static boolean isStd(DynamicObject costaccount, String account_id) {
        // A null cost account never counts as standard cost. Otherwise the result is true when the
        // account's enablestandardcost flag is set or when account_id equals the STANDARDCOST enum
        // value.
        if (costaccount == null) {
            return false;
        }
        return costaccount.getBoolean("enablestandardcost") || AccountTypeEnum.STANDARDCOST.getValue().equals(account_id);
    }
    /**
     * Same rule as the overload above for callers that already hold the enablestandardcost flag,
     * so no null check is needed.
     */
    public static boolean isStd(boolean isstandardcost, String account_id) {
        return isstandardcost || AccountTypeEnum.STANDARDCOST.getValue().equals(account_id);
    }

    /**
     * 处理标准成本滚转的期初余额更新操作数据
     * @param balIds 余额IDs
     * @param entry 单据行
     * @param updateList 余额更新列表
     * @param detailUpdateList 余额明细更新列表
     */
    public static void handleUpdateStdBalList(Set<Long> balIds, DynamicObject entry,
                                           List<Object[]> updateList, List<Object[]> detailUpdateList,
                                           boolean isAudit) {
        // Adds one header row per balance id, plus one detail row per sub-entry for every balance
        // id. Example: costdiff 12.50 with two balance ids and three sub-entries gives 2 header
        // rows and 6 detail rows; on unaudit each row carries -12.50 or the negated sub-entry
        // difference, which reverses the audit.
        for (Long balId : balIds) {
            BigDecimal costdiff = entry.getBigDecimal("costdiff");
            if (!isAudit) {
                costdiff = costdiff.negate();
            }
            // The difference appears twice because UPD_STD_BAL_SQL adds it to both the begin and
            // end difference columns.
            updateList.add(new Object[]{costdiff, costdiff,  balId});
            // 余额明细从单据子分录上取
            DynamicObjectCollection subEntryColl = entry.getDynamicObjectCollection("subentryentity");
            for (DynamicObject subEntry : subEntryColl) {
                long subElementId = subEntry.getLong("costsubelement.id");
                BigDecimal subcostdiff = subEntry.getBigDecimal("sub_costdiff");
                if (!isAudit) {
                    subcostdiff = subcostdiff.negate();
                }
                detailUpdateList.add(new Object[]{subcostdiff, subcostdiff,  balId, subElementId});
            }
        }
    }

    /**
     * 处理回滚的期初余额更新操作数据
     * @param balIds 余额IDs
     * @param entry 单据行
     * @param updateList 余额更新列表
     * @param detailUpdateList 余额明细更新列表
     */
    public static void handleUpdateBalList(Set<Long> balIds, DynamicObject entry,
                             List<Object[]> updateList, List<Object[]> detailUpdateList,
                             boolean isStd, boolean isAudit) {
        // All line values are read and, if needed, negated once before the loop. Every balance id
        // then receives the same deltas.
        BigDecimal baseqty = entry.getBigDecimal("baseqty");
        BigDecimal amount = entry.getBigDecimal("amount");
        BigDecimal costdiff = entry.getBigDecimal("costdiff");
        BigDecimal yearinqty = entry.getBigDecimal("yearinqty");
        BigDecimal yearinactualcost = entry.getBigDecimal("yearincost");
        BigDecimal yearincostdiff = entry.getBigDecimal("yearincostdiff");
        BigDecimal yearissueqty = entry.getBigDecimal("yearissueqty");
        BigDecimal yearissueactualcost = entry.getBigDecimal("yearissuecost");
        BigDecimal yearissuecostdiff = entry.getBigDecimal("yearissuecostdiff");
        // When not auditing, all nine line figures are negated, so the additive update statements
        // subtract exactly what the audit added.
        if (!isAudit) {
            baseqty = baseqty.negate();
            amount = amount.negate();
            costdiff = costdiff.negate();
            yearinqty = yearinqty.negate();
            yearinactualcost = yearinactualcost.negate();
            yearincostdiff = yearincostdiff.negate();
            yearissueqty = yearissueqty.negate();
            yearissueactualcost = yearissueactualcost.negate();
            yearissuecostdiff = yearissuecostdiff.negate();
        }
        DynamicObjectCollection subEntryColl = entry.getDynamicObjectCollection("subentryentity");
        for (Long balId : balIds) {
            // Under standard cost, amount is the standard value and actual cost is derived as
            // amount plus difference. Example: amount 100 and costdiff 5 give begin standard 100,
            // actual 105 and difference 5. The period-end columns repeat the begin values because
            // the row records an opening balance.
            if (isStd) {
                BigDecimal stdBeginActualcost = amount.add(costdiff);
                updateList.add(new Object[]{baseqty, amount, stdBeginActualcost, costdiff, yearinqty,
                        yearinactualcost, yearinactualcost.add(yearincostdiff), yearincostdiff, yearissueqty,
                        yearissueactualcost, yearissueactualcost.add(yearissuecostdiff), yearissuecostdiff,
                        baseqty, amount, stdBeginActualcost, costdiff, balId});
                // Detail rows reuse the line's quantities for every sub-element, while the
                // standard costs and differences come from each sub-entry and are negated
                // separately. The actual values are again computed as standard plus difference.
                for (DynamicObject subEntry : subEntryColl) {
                    BigDecimal subStdAmount = subEntry.getBigDecimal("sub_amount");
                    BigDecimal subCostdiff = subEntry.getBigDecimal("sub_costdiff");
                    BigDecimal subYearinstdcost = subEntry.getBigDecimal("sub_yearincost");
                    BigDecimal subYearincostdiff = subEntry.getBigDecimal("sub_yearincostdiff");
                    BigDecimal subYearissuestdcost = subEntry.getBigDecimal("sub_yearissuecost");
                    BigDecimal subYearissuecostdiff = subEntry.getBigDecimal("sub_yearissuecostdiff");
                    if (!isAudit) {
                        subStdAmount = subStdAmount.negate();
                        subCostdiff = subCostdiff.negate();
                        subYearinstdcost = subYearinstdcost.negate();
                        subYearincostdiff = subYearincostdiff.negate();
                        subYearissuestdcost = subYearissuestdcost.negate();
                        subYearissuecostdiff = subYearissuecostdiff.negate();
                    }
                    BigDecimal subActualAmount = subStdAmount.add(subCostdiff);
                    BigDecimal subYearinactualcost = subYearinstdcost.add(subYearincostdiff);
                    BigDecimal subYearissueactualcost = subYearissuestdcost.add(subYearissuecostdiff);
                    detailUpdateList.add(new Object[]{baseqty, subStdAmount, subActualAmount, subCostdiff, yearinqty,
                            subYearinstdcost, subYearinactualcost, subYearincostdiff, yearissueqty,
                            subYearissuestdcost, subYearissueactualcost, subYearissuecostdiff,
                            baseqty, subStdAmount, subActualAmount, subCostdiff,
                            balId, subEntry.getLong("costsubelement.id")});
                }
            } else {
                // Without standard cost, every standard-cost and begin/end difference column gets
                // zero and the amount goes into the actual-cost columns. The header row still
                // passes the line's year-in and year-issue differences, while the detail rows
                // below put zero there.
                updateList.add(new Object[]{baseqty, BigDecimal.ZERO, amount, BigDecimal.ZERO, yearinqty,
                        BigDecimal.ZERO, yearinactualcost, yearincostdiff, yearissueqty,
                        BigDecimal.ZERO, yearissueactualcost, yearissuecostdiff,
                        baseqty, BigDecimal.ZERO, amount, BigDecimal.ZERO, balId});

                for (DynamicObject subEntry : subEntryColl) {
                    BigDecimal subAmount = subEntry.getBigDecimal("sub_amount");
                    BigDecimal subYearinactualcost = subEntry.getBigDecimal("sub_yearincost");
                    BigDecimal subYearissueactualcost = subEntry.getBigDecimal("sub_yearissuecost");
                    if (!isAudit) {
                        subAmount = subAmount.negate();
                        subYearinactualcost = subYearinactualcost.negate();
                        subYearissueactualcost = subYearissueactualcost.negate();
                    }
                    detailUpdateList.add(new Object[]{baseqty, BigDecimal.ZERO, subAmount, BigDecimal.ZERO, yearinqty,
                            BigDecimal.ZERO, subYearinactualcost, BigDecimal.ZERO, yearissueqty,
                            BigDecimal.ZERO, subYearissueactualcost, BigDecimal.ZERO,
                            baseqty, BigDecimal.ZERO, subAmount, BigDecimal.ZERO,
                            balId, subEntry.getLong("costsubelement.id")});
                }
            }
        }
    }

    /**
     * 按单个物料查询物料成本信息
     * @param costTypeId
     * @param materialId
     * @param versionId
     * @param assistId
     * @param costInfoSelectFields
     * @param bookdate
     * @return 查询的明细数据
     */
    public static DynamicObjectCollection queryOneMatCostInfo(long costTypeId, long materialId, long versionId, long assistId, String costInfoSelectFields, Date bookdate){
        // Selects cost records of the given cost type whose material, version and auxiliary
        // property match exactly and whose validity window holds the book date (effectdate up to
        // and including it, expdate strictly after it). Only rows with status "C" and enable "1"
        // are kept.
        QFilter costInfoQ = new QFilter("costtype", "in", costTypeId);
        costInfoQ.and("material", "=", materialId);
        costInfoQ.and("matversion", "=", versionId);
        costInfoQ.and("auxpty", "=", assistId);
        costInfoQ.and("effectdate", "<=", bookdate);
        costInfoQ.and("expdate", ">", bookdate);
        costInfoQ.and("status", "=", "C");
        costInfoQ.and("enable", "=", "1");
        return QueryServiceHelper.query("cad_matcostinfo",
                costInfoSelectFields, costInfoQ.toArray());
    }

    /**
     * 查询初始化单据上物料在组织+单据日期的物料标准成本数据
     * @param billarr
     * @return
     */
    public static Map<String, List<MaterialCostInfo>> queryCostInfo(DynamicObject[] billarr) {
        // 物料成本数据缓存
        Map<String, List<MaterialCostInfo>> costInfoMap = new HashMap<>(16);
        // Collects one parameter map per bill line, grouped by cost accounting org and cost
        // account, and makes a single StandardCostHelper call for all groups. The result rows are
        // then regrouped by line and material for getStdCostInfFromMap.
        MainEntityType initcalbillEntityType = MetadataServiceHelper.getDataEntityType("cal_initbill");
        // 业务维度
        Set<String> calDimensionSet = StandardCostHelper.getCalDimensionSet(CommonSettingHelper.getCalDimensionStr());
        // 缓存参数
        Map<String,List<Map<String,Object>>> paramsMap = new HashMap<>(16);
        for (DynamicObject bill : billarr) {
            Date bookdate = bill.getDate("bookdate");
            // The book date is passed through DateUtils.getDayEndTime before it goes into every
            // line's parameters, so all lines of one bill share the same adjusted date.
            bookdate = DateUtils.getDayEndTime(bookdate);
            String costAccountId = bill.getString("costaccount_id");
            String calorgId = bill.getString("calorg_id");
            // 筛选各自的成本核算体系-成本核算组织分别匹配标准成本
            String paramKey = calorgId + "_" + costAccountId;
            // 获取物料分录并封装参数
            DynamicObjectCollection coll = bill.getDynamicObjectCollection("entryentity");
            for (DynamicObject entryInfo : coll) {
                // The uniqueID value is the line's own id; result rows are read back through an
                // entryid column and combined with the material id into the cache key.
                Map<String, Object> param = new HashMap<>(16); // 参数：1-单据日期，2-物料ID，3-核算维度（唯一标识/组织），4-业务维度
                Long materialId = entryInfo.getLong("material_id");
                Long entryid = entryInfo.getLong("id");
                String storageorgunitId = entryInfo.getString("storageorgunit_id");
                param.put("uniqueID", entryid);
                param.put("invorg", storageorgunitId); // 库存组织
                param.put("date", bookdate); // 单据日期
                param.put("material", materialId); // 物料ID
                // 业务维度
                if (calDimensionSet != null && calDimensionSet.size() > 0) {
                    for (String calDimension : calDimensionSet) {
                        Object value = null;
                        IDataEntityProperty srcProperty = initcalbillEntityType.findProperty(calDimension);
                        if (srcProperty != null) {
                            if (srcProperty instanceof BasedataProp) {
                                DynamicObject calDimensionDy = entryInfo.getDynamicObject(calDimension);
                                if (calDimensionDy != null) {
                                    value = entryInfo.getDynamicObject(calDimension).getPkValue();
                                } else {
                                    value = entryInfo.get( calDimension + "_id");
                                }
                            } else {
                                value = entryInfo.get(calDimension);
                            }
                        }
                        param.put(calDimension, value);
                    }
                }
                // The first line of a group creates its list and later lines append to it; an
                // existing empty list is replaced the same way.
                List<Map<String,Object>> params = paramsMap.get(paramKey);
                if (null == params || params.size() == 0) {
                    params = new ArrayList<>(16);
                    params.add(param);
                    paramsMap.put(paramKey, params);
                } else {
                    params.add(param);
                }
            }
        }
        DataSet matCostDs = new StandardCostHelper().getStandardCost(paramsMap,false);
        try {
            // Each result row is one element/sub-element cost for one line, so rows with the same
            // entryid and material collect into one list. Example: two sub-element rows for entry
            // 1001 and material 55 give key "1001|55" with two MaterialCostInfo items.
            for (Row row : matCostDs) {
                long costElementId = row.getLong("element");
                long costSubElementId = row.getLong("subelement");
                long entryid = row.getLong("entryid");
                long materialId = row.getLong("material");
                BigDecimal unitStandardcost = row.getBigDecimal("standardprice");
                String dimKey = entryid + "|" + materialId;
                List<MaterialCostInfo> costInfList = costInfoMap.get(dimKey);
                if (costInfList == null) {
                    costInfList = new ArrayList<>(8);
                }
                costInfList.add(new MaterialCostInfo(costElementId, costSubElementId, unitStandardcost));
                costInfoMap.put(dimKey, costInfList);
            }
        }finally {
            // The DataSet is closed in finally so it is released even if reading a row throws.
            if(matCostDs != null) {
                matCostDs.close();
            }
        }
        return costInfoMap;
    }

    /**
     * 缓存物料标准成本
     * @param dataEntities
     */
    public static Map<String, List<MaterialCostInfo>> cacheMatCostInfoMap(DynamicObject[] dataEntities){
        // Thin entry point for callers that cache standard costs; the returned map has the same
        // "entryid|materialid" keys as queryCostInfo.
        return queryCostInfo(dataEntities);
    }

    /**
     * 初始化缓存材料版本维度序列
     * @param calDimensionIds
     */
    public static Set<Long> cacheCalDimSetHasMatVer(Set<Long> calDimensionIds){
        // Returns the subset of the given dimension ids whose caldimension text contains
        // "mversion". The whole set is checked in one query rather than one query per id as in
        // calDimSetHasMatVer.
        Set<Long> hasMatVerCalDimIds = new HashSet<>(16);
        QFilter calDimensionFilter = new QFilter("id", "in", calDimensionIds);
        calDimensionFilter.and("caldimension", "like", "%mversion%");
        DataSet calDimensionDS = QueryServiceHelper.queryDataSet(InitCalBillHelper.class.getName(), "cal_bd_caldimension", "id",
                calDimensionFilter.toArray(), null);
        try {
            for (Row row : calDimensionDS) {
                hasMatVerCalDimIds.add(row.getLong("id"));
            }
        }finally {
            if(calDimensionDS != null) {
                calDimensionDS.close();
            }
        }
        return hasMatVerCalDimIds;
    }

    /**
     * 实时判断业务维度中是否包含材料版本
     * @param calDimensionId
     */
    public static boolean calDimSetHasMatVer(long calDimensionId){
        // Single-id form of cacheCalDimSetHasMatVer: true only when a row with this id has a
        // caldimension value containing "mversion".
        QFilter calDimFilter = new QFilter("id", "=", calDimensionId);
        calDimFilter.and("caldimension", "like", "%mversion%");
        DynamicObject calDimension = QueryServiceHelper.queryOne("cal_bd_caldimension", "id",
                new QFilter[] { calDimFilter });
        if (calDimension != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 单据行分摊到费用要素或成本要素 - 成本核算体系单据 - 成本核算按成本要素计算 - 存在标准成本 - start
     * @param entry 单据行
     * @param model 单据模型
     * @param costInfoColl 该物料对应标准成本数据
     * @param allElement 所有元素
     */
    public static BigDecimal buildSubEntry4StdCalbyEle(DynamicObject entry, IDataModel model, List<MaterialCostInfo> costInfoColl,
                                             List<Long[]> allElement){
        // Adds one sub-entry per element in allElement order. Each element array holds the
        // sub-element id at index 0 and the element id at index 1. Values are written by row index
        // i, so the rows line up only when the sub-entry collection starts empty. The returned
        // price is the unrounded sum of the unit standard costs found.
        DynamicObjectCollection subEntryColl = entry.getDynamicObjectCollection("subentryentity");
        BigDecimal price = BigDecimal.ZERO;
        long materialId = entry.getLong("material_id");
        long baseunitId = entry.getLong("baseunit_id");
        BigDecimal entryQty = entry.getBigDecimal("baseqty");
        BigDecimal yearinqty = entry.getBigDecimal("yearinqty");
        BigDecimal yearissueqty = entry.getBigDecimal("yearissueqty");
        int elementSize = allElement.size();
        // Amount precision comes from the bill's local currency, so localcurrency must already be
        // set on the model before this is called.
        DynamicObject localCurrency = (DynamicObject) model.getValue("localcurrency");
        int amtprecision = localCurrency.getInt("amtprecision");
        Map<Long, BigDecimal> subEle4StdCost = new HashMap<>(8);
        if (costInfoColl != null) {
            for (MaterialCostInfo costInfo : costInfoColl) {
                subEle4StdCost.put(costInfo.getSubElementId(), costInfo.getStandardCost());
            }
        }
        // Values are set inside beginInit/endInit, and the whole row-building loop must stay
        // between the two calls.
        model.beginInit();
        for (int i = 0; i < elementSize; i++) {
            // 每个要素一行子分录，存在标准成本时累计单价
            Long[] element = allElement.get(i);
            long elementId = element[1];
            long subelementId = element[0];
            subEntryColl.addNew();
            model.setValue("costelement", elementId, i);
            model.setValue("costsubelement", subelementId, i);
            setSubEntryCommonField4Bill(model, materialId, baseunitId, entryQty, yearinqty, yearissueqty, i);

            // Sub-elements with no standard cost get no price or amount. Example: unit cost 2.345
            // and quantity 3 give sub_amount 7.035, rounded HALF_UP to 7.04 at precision 2, and
            // price grows by 2.345.
            BigDecimal standardcost = subEle4StdCost.get(subelementId);
            if (standardcost != null) {
                model.setValue("sub_price", standardcost, i);
                // A zero quantity leaves sub_amount unset instead of writing zero.
                if (entryQty.compareTo(BigDecimal.ZERO) != 0) {
                    model.setValue("sub_amount", standardcost.multiply(entryQty).setScale(amtprecision, RoundingMode.HALF_UP), i);
                }
                price = price.add(standardcost);
            }
        }
        model.endInit();
        return price;
    }

    /**
     * 单据行分摊到费用要素或成本要素
     * @param entry 单据行
     * @param model 单据模型
     * @param elements 所有元素
     */
    public static void buildSubEntry4CalbyEle(DynamicObject entry, IDataModel model, List<Long[]> elements){
        // Builds the same element layout as buildSubEntry4StdCalbyEle but without any prices. It
        // also sets seq to i + 1 explicitly, so the rows are numbered from 1 in element order.
        long materialId = entry.getLong("material_id");
        long baseunitId = entry.getLong("baseunit_id");
        BigDecimal entryQty = entry.getBigDecimal("baseqty");
        BigDecimal yearinqty = entry.getBigDecimal("yearinqty");
        BigDecimal yearissueqty = entry.getBigDecimal("yearissueqty");
        DynamicObjectCollection subEntryColl = entry.getDynamicObjectCollection("subentryentity");
        int elementsSize = elements.size();
        model.beginInit();
        for (int i = 0; i < elementsSize; i++) {
            subEntryColl.addNew();
            Long[] curElements = elements.get(i);
            long costSubElement = curElements[0];
            long costElement = curElements[1];
            model.setValue("costelement", costElement, i);
            model.setValue("costsubelement", costSubElement, i);
            setSubEntryCommonField4Bill(model, materialId, baseunitId, entryQty, yearinqty, yearissueqty, i);
            subEntryColl.get(i).set("seq", i + 1);
        }
        model.endInit();
    }

    /**
     * 单据行分摊到费用要素统一保存到物料 - 成本核算体系单据 - 成本核算按费用要素计算 - 存在标准成本 - start
     * @param entry 单据行
     * @param model 单据模型
     * @param costInfoColl 该物料对应标准成本数据
     * @param costAcc 该物料对应核算项目体系
     * @return
     */
    public static BigDecimal buildSubEntry4StdNotCalbyEle(DynamicObject entry, IDataModel model, List<MaterialCostInfo> costInfoColl,
                                                DynamicObject costAcc){
        // Collapses all standard costs onto a single row at index 0 using the default material
        // element pair. Example: costs 3.2 and 1.8 give price 5.0, and with quantity 10 sub_amount
        // 50.00.
        DynamicObjectCollection subEntryColl = entry.getDynamicObjectCollection("subentryentity");
        BigDecimal price = BigDecimal.ZERO;
        long materialId = entry.getLong("material_id");
        long baseunitId = entry.getLong("baseunit_id");
        BigDecimal entryQty = entry.getBigDecimal("baseqty");
        BigDecimal yearinqty = entry.getBigDecimal("yearinqty");
        BigDecimal yearissueqty = entry.getBigDecimal("yearissueqty");
        DynamicObject localCurrency = (DynamicObject) model.getValue("localcurrency");
        int amtprecision = localCurrency.getInt("amtprecision");
        Long[] defaultElements = CostElementHelper.getDefaultMaterialElements();

        model.beginInit();
        // 在物料元素上存在标准成本
        if (costInfoColl != null) {
            for (MaterialCostInfo costInfo : costInfoColl) {
                price = price.add(costInfo.getStandardCost());
            }
        }
        // 不管标准成本存不存在，都有一个子分录暂存标准成本或者实际成本
        subEntryColl.addNew();
        // 物料默认要素占位
        model.setValue("costelement", defaultElements[1], 0);
        model.setValue("costsubelement", defaultElements[0], 0);
        setSubEntryCommonField4Bill(model, materialId, baseunitId, entryQty, yearinqty, yearissueqty, 0);
        model.setValue("sub_price",price, 0);
        if (entryQty.compareTo(BigDecimal.ZERO) != 0) {
            model.setValue("sub_amount", price.multiply(entryQty).setScale(amtprecision, RoundingMode.HALF_UP), 0);
        }
        model.endInit();
        return price;
    }

    /**
     * 单据行分摊到费用要素统一保存到物料 - 成本核算体系单据 - 成本核算按费用要素计算 - 不存在标准成本 - start
     * @param entry 单据行
     * @param model 单据模型
     * @param costAcc 该物料对应核算项目体系
     */
    public static void buildSubEntry4NotStdNotbyEle(DynamicObject entry, IDataModel model, DynamicObject costAcc){
        // Single default-element row with quantities only, used when there is no standard cost and
        // costing is not by element. seq is fixed at 1.
        long materialId = entry.getLong("material_id");
        long baseunitId = entry.getLong("baseunit_id");
        BigDecimal entryQty = entry.getBigDecimal("baseqty");
        BigDecimal yearinqty = entry.getBigDecimal("yearinqty");
        BigDecimal yearissueqty = entry.getBigDecimal("yearissueqty");
        DynamicObjectCollection subEntryColl = entry.getDynamicObjectCollection("subentryentity");
        subEntryColl.addNew();
        Long[] defaultElements = CostElementHelper.getDefaultMaterialElements();
        model.beginInit();
        model.setValue("costelement", defaultElements[1], 0);
        model.setValue("costsubelement", defaultElements[0], 0);
        setSubEntryCommonField4Bill(model, materialId, baseunitId, entryQty, yearinqty, yearissueqty, 0);
        subEntryColl.get(0).set("seq", 1);
        model.endInit();
    }

    /**
     * 初始化完成后单据行分摊
     * @param stdMaterialMap 标准成本信息
     * @param costAccount 成本核算体系
     * @param amtPrecision
     * @param entry 单据行
     * @param assistEffectPriceMatIds 辅助属性影响价格的物料
     * @param calByCostElement 是否按费用要素核算
     * @param defaultEleMap
     * @param importSubEntry 导入的子分录信息
     */
    public static void setSubEntry4StdEntry(Map<String, List<MaterialCostInfo>> stdMaterialMap,
                                        DynamicObject costAccount, int amtPrecision,
                                        DynamicObject entry, Set<Long> assistEffectPriceMatIds,
                                        boolean calByCostElement, Map<String, Long[]> defaultEleMap,
                                        Map<String, InitCalSubEntryInfo> importSubEntry, List<Long[]> allElement,
                                        Set<Long> hasMatVerCalDimIds, long entityId){
        // 判断是否存在标准成本
        long costTypeId = costAccount.getLong("costtype_id");
        // A line without standard-cost data in the map is left untouched. Otherwise
        // calByCostElement picks between one row per element and one default row.
        List<MaterialCostInfo> costInfList = getStdCostInfFromMap(stdMaterialMap, entry);
        if (costInfList == null || costInfList.isEmpty()) {
            return;
        }
        if (calByCostElement) {
            // 将标准成本数据设置到分录上
            setSubEntry4StdEntry(costInfList, amtPrecision, entry, importSubEntry, allElement, entityId);
        } else {
            setSubEntry4StdNotEle(costInfList, amtPrecision, entry, defaultEleMap, costTypeId);
        }
    }

    /**
     * 初始化完成后单据行分摊 - 成本核算体系单据
     * 建立成本元素子分录的标准价格信息
     * @param costInfList 标准成本信息
     * @param amtPrecision
     * @param entry 单据行
     * @param importSubEntry 导入信息
     * @param allElement 成本要素信息
     */
    public static void setSubEntry4StdEntry(List<MaterialCostInfo> costInfList, int amtPrecision,
                                    DynamicObject entry, Map<String, InitCalSubEntryInfo> importSubEntry,
                                    List<Long[]> allElement, long entityId) {
        // Clears and rebuilds the sub-entries from allElement. The line's seq is kept because
        // import data is looked up by "entityId|seq|subElementId".
        Object entrySeq = entry.get("seq");
        DynamicObjectCollection subEntryColl = entry.getDynamicObjectCollection("subentryentity");
        subEntryColl.clear();
        long materialId = entry.getLong("material_id");
        long baseunitId = entry.getLong("baseunit_id");
        BigDecimal entryQty = entry.getBigDecimal("baseqty");
        BigDecimal yearinqty = entry.getBigDecimal("yearinqty");
        BigDecimal yearissueqty = entry.getBigDecimal("yearissueqty");
        // 新增金额总和
        BigDecimal price = BigDecimal.ZERO;
        BigDecimal amount = BigDecimal.ZERO;
        BigDecimal costdiff = BigDecimal.ZERO;
        BigDecimal yearincost = BigDecimal.ZERO;
        BigDecimal yearincostdiff = BigDecimal.ZERO;
        BigDecimal yearissuecost = BigDecimal.ZERO;
        BigDecimal yearissuecostdiff = BigDecimal.ZERO;

        // 装配标准价格
        Map<Long, BigDecimal> subEle4StdCost = new HashMap<>(8);
        for (MaterialCostInfo costInfo : costInfList) {
            subEle4StdCost.put(costInfo.getSubElementId(), costInfo.getStandardCost());
        }
        for (int i = 0; i < allElement.size(); i++) {
            DynamicObject subEntry = subEntryColl.addNew();
            Long[] element = allElement.get(i);
            subEntry.set("seq", i + 1);
            long subElementId = element[0];
            subEntry.set("costelement", element[1]);
            subEntry.set("costsubelement", subElementId);
            setSubEntryCommonField(subEntry, materialId, baseunitId, entryQty, yearinqty, yearissueqty);

            BigDecimal standardcost = subEle4StdCost.get(subElementId);
            if (standardcost != null) {
                subEntry.set("sub_price", standardcost);
                if (entryQty.compareTo(BigDecimal.ZERO) != 0) {
                    subEntry.set("sub_amount", standardcost.multiply(entryQty).setScale(amtPrecision, RoundingMode.HALF_UP));
                }
                price = price.add(standardcost);
                // The header amount sums the per-element amounts after each one is rounded; a zero
                // quantity adds zero here even though sub_amount stays unset.
                amount = amount.add(standardcost.multiply(entryQty).setScale(amtPrecision, RoundingMode.HALF_UP));

                // 导入时传入了其他数值，获取比对
                if (importSubEntry != null) {
                    InitCalSubEntryInfo importInfo = importSubEntry.get(entityId + "|" + entrySeq + "|" + subElementId);
                    // 无法匹配直接进行下一个
                    if (importInfo == null) {
                        continue;
                    }
                    subEntry.set("sub_costdiff", importInfo.getCostdiff());
                    subEntry.set("sub_yearincost", importInfo.getYearincost());
                    subEntry.set("sub_yearincostdiff", importInfo.getYearincostdiff());
                    subEntry.set("sub_yearissuecost", importInfo.getYearissuecost());
                    subEntry.set("sub_yearissuecostdiff", importInfo.getYearissuecostdiff());
                    costdiff = costdiff.add(importInfo.getCostdiff());
                    yearincost = yearincost.add(importInfo.getYearincost());
                    yearissuecost = yearissuecost.add(importInfo.getYearissuecost());
                    yearincostdiff = yearincostdiff.add(importInfo.getYearincostdiff());
                    yearissuecostdiff = yearissuecostdiff.add(importInfo.getYearissuecostdiff());
                }
            }
        }
        // Header price is the unit-cost sum at 10 decimals, and amount is the sum of rounded
        // pieces. Example: two unit costs of 0.333 with quantity 1 at precision 2 give price 0.666
        // and amount 0.66, not 0.67.
        entry.set("price",price.setScale(10, RoundingMode.HALF_UP));
        entry.set("amount",amount.setScale(amtPrecision, RoundingMode.HALF_UP));
        // 下面这几个属于导入业务，所以可以在这里提前return
        if (importSubEntry == null) {
            return;
        }
        // The header difference and year figures are the sums of the matched imported sub-entry
        // values, rounded to the amount precision.
        entry.set("costdiff",costdiff.setScale(amtPrecision, RoundingMode.HALF_UP));
        entry.set("yearincost", yearincost.setScale(amtPrecision, RoundingMode.HALF_UP));
        entry.set("yearincostdiff", yearincostdiff.setScale(amtPrecision, RoundingMode.HALF_UP));
        entry.set("yearissuecost", yearissuecost.setScale(amtPrecision, RoundingMode.HALF_UP));
        entry.set("yearissuecostdiff", yearissuecostdiff.setScale(amtPrecision, RoundingMode.HALF_UP));
    }

    /**
     * 初始化完成后单据行分摊 - 同步初始化核算
     * 建立成本元素子分录的标准价格信息
     * @param amtPrecision
     * @param entry 成本汇总分录行
     * @param costInfList 标准信息
     * @param allElement 成本要素集合信息
     * @param currencyTag 是否原币
     * @param exchangeRateMap 汇率信息
     */
    public static void setSynSubEntry4StdEntry(List<MaterialCostInfo> costInfList,
                                               int amtPrecision, DynamicObject entry,
                                               List<Long[]> allElement, boolean currencyTag,
                                               Map<String, Object> exchangeRateMap) {
        // The line's incoming amount is taken as the actual cost. Standard amounts are rebuilt per
        // element as in setSubEntry4StdEntry, and the difference is actual minus the standard
        // total. Example: actual 120.00 and standard pieces summing to 110.00 give costdiff 10.00.
        DynamicObjectCollection subEntryColl = entry.getDynamicObjectCollection("subentryentity");
        subEntryColl.clear();
        long materialId = entry.getLong("material_id");
        long baseunitId = entry.getLong("baseunit_id");
        BigDecimal entryQty = entry.getBigDecimal("baseqty");
        BigDecimal yearinqty = entry.getBigDecimal("yearinqty");
        BigDecimal yearissueqty = entry.getBigDecimal("yearissueqty");
        // 这里获取的金额是真实金额，将真实金额减去标准金额就能获得差异金额
        BigDecimal resultAmount = entry.getBigDecimal("amount");
        // 新增金额总和
        BigDecimal price = BigDecimal.ZERO;
        BigDecimal amount = BigDecimal.ZERO;

        // 装配标准价格
        Map<Long, BigDecimal> subEle4StdCost = new HashMap<>(8);
        for (MaterialCostInfo costInfo : costInfList) {
            subEle4StdCost.put(costInfo.getSubElementId(), costInfo.getStandardCost());
        }
        for (int i = 0; i < allElement.size(); i++) {
            DynamicObject subEntry = subEntryColl.addNew();
            Long[] element = allElement.get(i);
            subEntry.set("seq", i + 1);
            long subElementId = element[0];
            subEntry.set("costelement", element[1]);
            subEntry.set("costsubelement", subElementId);
            setSubEntryCommonField(subEntry, materialId, baseunitId, entryQty, yearinqty, yearissueqty);
            BigDecimal standardcost = subEle4StdCost.get(subElementId);
            if (standardcost != null) {
                subEntry.set("sub_price", standardcost);
                if (entryQty.compareTo(BigDecimal.ZERO) != 0) {
                    subEntry.set("sub_amount", standardcost.multiply(entryQty).setScale(amtPrecision, RoundingMode.HALF_UP));
                }
                price = price.add(standardcost);
                amount = amount.add(standardcost.multiply(entryQty).setScale(amtPrecision, RoundingMode.HALF_UP));
            }
        }
        entry.set("price",price.setScale(10, RoundingMode.HALF_UP));
        entry.set("amount",amount.setScale(amtPrecision, RoundingMode.HALF_UP));
        // 如果为原币，那么原始金额就是结果金额，如果为本位币，需要换算为本位币作为实际结果金额
        if (!currencyTag) {
            resultAmount = getResultAmount(resultAmount, amtPrecision, exchangeRateMap);
        }
        // 差异金额，用总金额减去标准金额计算获得
        entry.set("costdiff",resultAmount.subtract(amount).setScale(amtPrecision, RoundingMode.HALF_UP));
        // 设置生成类型值
        entry.set("createtype", CostAdjustBillDiffTypeEnum.ORDER_DIFF.getValue());
        // 差异金额记到固定的成本子要素上
        for (DynamicObject subEntry : subEntryColl) {
            // The whole difference goes only to sub-entries whose costsubelement equals the fixed
            // id written here. If no element in allElement has that id, the header shows the
            // difference but no sub-entry does.
            if (subEntry.getLong("costsubelement") == 773175233367685120L) {
                subEntry.set("sub_costdiff", resultAmount.subtract(amount).setScale(amtPrecision, RoundingMode.HALF_UP));
            }
        }
    }

    /**
     * Returns zero when the source amount is null or zero, or when the rate is null. quoteType
     * true divides by the rate and false multiplies; both round HALF_UP to amtPrecision. Example:
     * 100 at rate 7.2 gives 13.89 by division or 720.00 by multiplication.
     */
    public static BigDecimal getTargetAmount(BigDecimal exchangeRate, Boolean quoteType, BigDecimal sourceAmount, int amtPrecision) {
        BigDecimal targetAmount = BigDecimal.ZERO;

        if (sourceAmount == null || sourceAmount.compareTo(BigDecimal.ZERO) == 0) {
            return targetAmount;
        } else {
            if (exchangeRate != null) {
                if (quoteType) {
                    targetAmount = sourceAmount.divide(exchangeRate, amtPrecision, BigDecimal.ROUND_HALF_UP);
                } else {
                    targetAmount = sourceAmount.multiply(exchangeRate).setScale(amtPrecision, BigDecimal.ROUND_HALF_UP);
                }
            }
            return targetAmount;
        }
    }

    /**
     * 初始化完成后单据行分摊 - 非标准成本，按成本要素核算
     * 根据导入信息建立成本元素子分录
     * @param entry 单据行
     * @param elements 成本要素信息
     * @param importSubEntry 导入信息
     * @param amtPrecision
     * @param entityId
     */
    public static void setSubEntry4NotStdCalByEle(DynamicObject entry, List<Long[]> elements,
                                                  Map<String, InitCalSubEntryInfo> importSubEntry,
                                                  int amtPrecision, long entityId){
        // Rebuilds one sub-entry per element and fills it only from import data keyed
        // "entityId|seq|subElementId". Sub-elements with no import match keep only their
        // quantities.
        Object entrySeq = entry.get("seq");
        long materialId = entry.getLong("material_id");
        long baseunitId = entry.getLong("baseunit_id");
        BigDecimal entryQty = entry.getBigDecimal("baseqty");
        BigDecimal yearinqty = entry.getBigDecimal("yearinqty");
        BigDecimal yearissueqty = entry.getBigDecimal("yearissueqty");
        // 子分录累计金额
        BigDecimal amount = BigDecimal.ZERO;
        BigDecimal yearincost = BigDecimal.ZERO;
        BigDecimal yearissuecost = BigDecimal.ZERO;
        DynamicObjectCollection subEntryColl = entry.getDynamicObjectCollection("subentryentity");
        subEntryColl.clear();
        int elementsSize = elements.size();
        for (int i = 0; i < elementsSize; i++) {
            DynamicObject subEntry = subEntryColl.addNew();
            Long[] curElements = elements.get(i);
            long costSubElement = curElements[0];
            long costElement = curElements[1];
            subEntry.set("seq", i + 1);
            subEntry.set("costelement", costElement);
            subEntry.set("costsubelement", costSubElement);
            setSubEntryCommonField(subEntry, materialId, baseunitId, entryQty, yearinqty, yearissueqty);
            if (importSubEntry != null) {
                InitCalSubEntryInfo importInfo = importSubEntry.get(entityId + "|" + entrySeq + "|" + costSubElement);
                if (importInfo != null) {
                    BigDecimal importSubprice = importInfo.getPrice();
                    BigDecimal importSubamout = importInfo.getAmount();
                    // 优先按导入单价计算金额，否则按导入金额反算单价
                    if (importSubprice.compareTo(BigDecimal.ZERO) != 0) {
                        subEntry.set("sub_price", importSubprice);
                        if (entryQty.compareTo(BigDecimal.ZERO) != 0) {
                            BigDecimal subamout = importSubprice.multiply(entryQty).setScale(amtPrecision, RoundingMode.HALF_UP);
                            subEntry.set("sub_amount", subamout);
                            amount = amount.add(subamout);
                        }
                    } else if (importSubamout.compareTo(BigDecimal.ZERO) != 0) {
                        subEntry.set("sub_amount", importSubamout);
                        if (entryQty.compareTo(BigDecimal.ZERO) != 0) {
                            subEntry.set("sub_price", importSubamout.divide(entryQty, 10, RoundingMode.HALF_UP));
                        }
                        amount = amount.add(importSubamout);
                    }
                    // The imported differences are stored on the sub-entry but, unlike the year-in
                    // and year-issue costs, are not summed into the line.
                    subEntry.set("sub_costdiff", importInfo.getCostdiff());
                    subEntry.set("sub_yearincost", importInfo.getYearincost());
                    subEntry.set("sub_yearincostdiff", importInfo.getYearincostdiff());
                    subEntry.set("sub_yearissuecost", importInfo.getYearissuecost());
                    subEntry.set("sub_yearissuecostdiff", importInfo.getYearissuecostdiff());
                    yearincost = yearincost.add(importInfo.getYearincost());
                    yearissuecost = yearissuecost.add(importInfo.getYearissuecost());
                }
            }
        }
        // Header price is derived from the summed amount rather than from imported prices, and is
        // zero when the quantity is zero, which avoids dividing by zero.
        entry.set("amount", amount);
        if (entryQty.compareTo(BigDecimal.ZERO) == 0) {
            entry.set("price", BigDecimal.ZERO);
        } else {
            entry.set("price", amount.divide(entryQty, 10, RoundingMode.HALF_UP));
        }
        // Year-in and year-issue costs overwrite the line only when their imported sums are
        // non-zero, so a zero sum keeps the line's earlier values.
        if (yearincost.compareTo(BigDecimal.ZERO) != 0) {
            entry.set("yearincost", yearincost.setScale(amtPrecision, RoundingMode.HALF_UP));
        }
        if (yearissuecost.compareTo(BigDecimal.ZERO) != 0) {
            entry.set("yearissuecost", yearissuecost.setScale(amtPrecision, RoundingMode.HALF_UP));
        }
    }

    /**
     * 初始化完成后单据行分摊 -  同步初始化核算
     * 建立成本元素子分录的费用要素信息
     * @param entry 单据行
     * @param elements 成本要素信息
     * @param amtPrecision
     * @param currencyTag 是否原币
     * @param exchangeRateMap 汇率信息
     */
    public static void setSynSubEntry4NotStdCalByEle(DynamicObject entry,
                                                     List<Long[]> elements, int amtPrecision,
                                                     boolean currencyTag,
                                                     Map<String, Object> exchangeRateMap){
        // The actual amount, converted when currencyTag is false, is written to the line with
        // price = amount / quantity. The whole amount then goes onto the sub-entry whose
        // sub-element matches the default material sub-element; the other sub-entries get
        // quantities only.
        long materialId = entry.getLong("material_id");
        long baseunitId = entry.getLong("baseunit_id");
        BigDecimal entryQty = entry.getBigDecimal("baseqty");
        BigDecimal yearinqty = entry.getBigDecimal("yearinqty");
        BigDecimal yearissueqty = entry.getBigDecimal("yearissueqty");

        // 这里不存在标准成本，单据行原始金额就是真实金额
        BigDecimal resultAmount = entry.getBigDecimal("amount");
        // 如果为原币，那么原始金额就是结果金额，如果为本位币，需要换算为本位币作为实际结果金额
        if (!currencyTag) {
            resultAmount = getResultAmount(resultAmount, amtPrecision, exchangeRateMap);
        }
        // 父表统一保存实际金额,然后设置子分录金额等于父表金额
        entry.set("amount", resultAmount);
        if (entryQty.compareTo(BigDecimal.ZERO) == 0) {
            entry.set("price", BigDecimal.ZERO);
        } else {
            entry.set("price", resultAmount.divide(entryQty, 10, RoundingMode.HALF_UP));
        }

        DynamicObjectCollection subEntryColl = entry.getDynamicObjectCollection("subentryentity");
        subEntryColl.clear();
        int elementsSize = elements.size();
        Long[] defaultMaterialElements = CostElementHelper.getDefaultMaterialElements();
        for (int i = 0; i < elementsSize; i++) {
            DynamicObject subEntry = subEntryColl.addNew();
            Long[] curElements = elements.get(i);
            long costSubElement = curElements[0];
            long costElement = curElements[1];
            subEntry.set("seq", i + 1);
            subEntry.set("costelement", costElement);
            subEntry.set("costsubelement", costSubElement);
            setSubEntryCommonField(subEntry, materialId, baseunitId, entryQty, yearinqty, yearissueqty);
            // 这里将父表金额和价格都放到材料费内部
            if (costSubElement == defaultMaterialElements[0]) {
                // The price is read back from the line after it was set above, so the sub-entry
                // matches the header's 10-decimal price.
                subEntry.set("sub_price", entry.getBigDecimal("price"));
                subEntry.set("sub_amount", resultAmount);
            }
        }
    }

    /**
     * 初始化完成后单据行分摊到物料默认要素 - 存在标准成本
     * @param costInfList 标准成本信息
     * @param amtPrecision
     * @param entry 单据行
     * @param defaultEleMap
     * @param costtypeId
     */
    public static void setSubEntry4StdNotEle(List<MaterialCostInfo> costInfList, int amtPrecision, DynamicObject entry, Map<String, Long[]> defaultEleMap,
                                         long costtypeId){
        // Base unit and material id come from the loaded material object rather than from the
        // line's own fields. All standard costs are summed onto one default-element row, and the
        // line price is set unrounded.
        DynamicObject materialInfo = entry.getDynamicObject("material");
        long baseunitId = materialInfo.getLong("baseunit_id");
        BigDecimal entryQty = entry.getBigDecimal("baseqty");
        BigDecimal yearinqty = entry.getBigDecimal("yearinqty");
        BigDecimal yearissueqty = entry.getBigDecimal("yearissueqty");
        // 删除子分录
        DynamicObjectCollection subEntryColl = entry.getDynamicObjectCollection("subentryentity");
        subEntryColl.clear();
        // 子分录
        DynamicObject subEntry = subEntryColl.addNew();
        long materialId = materialInfo.getLong("id");
        Long[] defaultElements = CostElementHelper.getDefaultMaterialElements();
        // 标准成本合计
        BigDecimal price = BigDecimal.ZERO;
        for (MaterialCostInfo costInfo : costInfList) {
            price = price.add(costInfo.getStandardCost());
        }
        subEntry.set("costelement", defaultElements[1]);
        subEntry.set("costsubelement", defaultElements[0]);
        subEntry.set("sub_material", materialId);
        subEntry.set("sub_baseunit", baseunitId);
        subEntry.set("sub_baseqty", entryQty);
        subEntry.set("sub_yearinqty", yearinqty);
        subEntry.set("sub_yearissueqty", yearissueqty);
        subEntry.set("sub_price", price);
        entry.set("price", price);
        // With zero quantity, neither the line amount nor sub_amount is written, so the line keeps
        // whatever amount it already had.
        if (entryQty.compareTo(BigDecimal.ZERO) != 0) {
            BigDecimal amount = price.multiply(entryQty).setScale(amtPrecision, RoundingMode.HALF_UP);
            entry.set("amount", amount);
            subEntry.set("sub_amount", amount);
        }
        subEntryColl.get(0).set("seq", 1);
    }

    /**
     * 初始化完成后单据行分摊到费用要素统一保存到物料 - 成本核算体系单据 - 成本核算按费用要素计算 - 不存在标准成本 - start
     * @param defaultEleMap
     * @param costAccount 该物料对应核算项目体系
     * @param entry 单据行
     */
    public static void setSubEntry4NotStdNotEle(Map<String, Long[]> defaultEleMap, DynamicObject costAccount,
                                          DynamicObject entry){
        // Replaces the sub-entries with one default-element row that holds only material, unit and
        // quantities; prices and amounts are left for later steps.
        DynamicObject materialInfo = entry.getDynamicObject("material");
        long baseunitId = materialInfo.getLong("baseunit_id");
        BigDecimal entryQty = entry.getBigDecimal("baseqty");
        BigDecimal yearinqty = entry.getBigDecimal("yearinqty");
        BigDecimal yearissueqty = entry.getBigDecimal("yearissueqty");
        // 删除子分录
        DynamicObjectCollection subEntryColl = entry.getDynamicObjectCollection("subentryentity");
        subEntryColl.clear();
        // 子分录
        DynamicObject subEntry = subEntryColl.addNew();
        long materialId = materialInfo.getLong("id");
        Long[] defaultElements = CostElementHelper.getDefaultMaterialElements();
        // 物料基本信息
        subEntry.set("costelement", defaultElements[1]);
        subEntry.set("costsubelement", defaultElements[0]);
        subEntry.set("sub_material", materialId);
        subEntry.set("sub_baseunit", baseunitId);
        subEntry.set("sub_baseqty", entryQty);
        subEntry.set("sub_yearinqty", yearinqty);
        subEntry.set("sub_yearissueqty", yearissueqty);
        subEntryColl.get(0).set("seq", 1);
    }

    /**
     * 初始化完成后单据行分摊到默认成本要素
     * @param entry 单据行
     * @param defaultElements 默认要素信息
     * @param amount 总金额
     */
    public static void setSubEntry4NotCalByEle(DynamicObject entry, Long[] defaultElements, BigDecimal amount){
        // Appends to the existing sub-entries without clearing them, and always sets seq to 1.
        // Price, amount and difference are copied from the line only when amount is not null; the
        // quantity fields are copied in every case.
        Long defaultSubEle = defaultElements[0];
        Long defaultEle = defaultElements[1];
        DynamicObjectCollection subEntryColl = entry.getDynamicObjectCollection("subentryentity");
        DynamicObject subEntry = subEntryColl.addNew();
        subEntry.set("costelement", defaultEle);
        subEntry.set("costsubelement", defaultSubEle);
        if (amount != null) {
            subEntry.set("sub_price", entry.getBigDecimal("price"));
            subEntry.set("sub_amount", amount);
            subEntry.set("sub_costdiff",entry.getBigDecimal("costdiff"));
        }
        subEntry.set("sub_baseqty", entry.getBigDecimal("baseqty"));
        subEntry.set("sub_material", entry.getLong("material_id"));
        subEntry.set("sub_baseunit", entry.getLong("baseunit_id"));
        subEntry.set("sub_yearinqty", entry.getBigDecimal("yearinqty"));
        subEntry.set("sub_yearissueqty", entry.getBigDecimal("yearissueqty"));
        subEntry.set("seq", 1);
    }

    /**
     * 子分录设置公共的和主分录相同的值
     * @param subEntry 子分录
     * @param materialId 物料ID
     * @param baseunitId 基本计量单位ID
     * @param entryQty 主分录基本数量
     * @param yearinqty 年内总入库数量
     * @param yearissueqty 年内总出库数量
     */
    public static void setSubEntryCommonField(DynamicObject subEntry, long materialId, long baseunitId, BigDecimal entryQty,
                                        BigDecimal yearinqty, BigDecimal yearissueqty){
        // Copies the line-level material, unit and quantities onto a sub-entry; every setSubEntry*
        // method here calls it for each row it creates.
        subEntry.set("sub_material", materialId);
        subEntry.set("sub_baseunit", baseunitId);
        subEntry.set("sub_baseqty", entryQty);
        subEntry.set("sub_yearinqty", yearinqty);
        subEntry.set("sub_yearissueqty", yearissueqty);
    }

    /**
     * 子分录设置公共的和主分录相同的值
     * @param model 单据模型
     * @param materialId 物料ID
     * @param baseunitId 基本计量单位ID
     * @param entryQty 主分录基本数量
     * @param yearinqty 年内总入库数量
     * @param yearissueqty 年内总出库数量
     * @param rowIdx 子分录所在行索引
     */
    public static void setSubEntryCommonField4Bill(IDataModel model, long materialId, long baseunitId, BigDecimal entryQty,
                                             BigDecimal yearinqty, BigDecimal yearissueqty, int rowIdx){
        // Model-based twin of setSubEntryCommonField used by the buildSubEntry* methods. rowIdx
        // must point at the sub-entry row that was just added.
        model.setValue("sub_material", materialId, rowIdx);
        model.setValue("sub_baseunit", baseunitId, rowIdx);
        model.setValue("sub_baseqty", entryQty, rowIdx);
        model.setValue("sub_yearinqty", yearinqty, rowIdx);
        model.setValue("sub_yearissueqty", yearissueqty, rowIdx);
    }

    /**
     * 判断辅助属性是否影响标准成本 - 此方法仅在无缓存情况下使用
     * @param materialId 物料ID
     * @return
     */
    public static boolean assistAffectMatPrice(long materialId){
        // True when the material has at least one auxiliary-property entry row flagged
        // isaffectprice; each call runs its own query.
        QFilter qFilter = new QFilter("id", "=", materialId);
        qFilter.and("auxptyentry.isaffectprice", "=", true);
        DynamicObject material = QueryServiceHelper.queryOne("bd_material", "id",qFilter.toArray());
        if (material != null)
            return true;
        return false;
    }

    /**
     * 缓存辅助属性影响标准价格的物料ID集合
     * @param materialIds 所有表单物料ID
     * @return
     */
    public static Set<Long> cacheAssistAffectPriceMatIds(Set<Long> materialIds){
        // Batch form of assistAffectMatPrice: an empty input returns an empty set without
        // querying, and otherwise one query returns every flagged id.
        Set<Long> assistEffectPriceMatIds = new HashSet<>(materialIds.size());
        if (materialIds.isEmpty()){
            return assistEffectPriceMatIds;
        }
        QFilter qFilter = new QFilter("id", "in", materialIds);
        qFilter.and("auxptyentry.isaffectprice", "=", true);
        DataSet ds = QueryServiceHelper.queryDataSet(InitCalBillHelper.class.getName(),"bd_material",
                "id", qFilter.toArray(), null);
        try {
            for (Row row : ds) {
                assistEffectPriceMatIds.add(row.getLong("id"));
            }
        }finally {
            if(ds != null) {
                ds.close();
            }
        }
        return assistEffectPriceMatIds;
    }

    /**
     * 从Map中获取物料标准成本
     * @param costInfoMap
     * @param entry
     * @return
     */
    public static List<MaterialCostInfo> getStdCostInfFromMap(Map<String, List<MaterialCostInfo>> costInfoMap, DynamicObject entry){
        // Rebuilds the "entryid|materialid" key that queryCostInfo uses, so a line whose id or
        // material has changed since the query finds no entry and gets null.
        Long entryId = entry.getLong("id");
        Long materialId = entry.getLong("material_id");
        String dimKey = entryId + "|" + materialId;
        return costInfoMap.get(dimKey);
    }

    /**
     * 获取结果金额
     * @param resultAmount 总金额
     * @param amtPrecision
     * @param exchangeRateMap
     * @return
     */
    public static BigDecimal getResultAmount(BigDecimal resultAmount, Integer amtPrecision, Map<String, Object> exchangeRateMap) {
        // A direct rate is used when present. Otherwise the amount is converted twice, first with
        // exchangeRateTargetUSD and then with exchangeRatesourceUSD, both using the same quoteType
        // and each rounded. Example: with quoteType false, rates 0.14 and 7.1 turn 100 into 14.00
        // and then 99.40. If neither form is present, the amount is returned unchanged.
        Boolean quoteType = (Boolean) exchangeRateMap.get("quoteType");
        BigDecimal exchangeRate = (BigDecimal) exchangeRateMap.get("exchangeRate");
        if (exchangeRate != null) {
            resultAmount = getTargetAmount(exchangeRate, quoteType, resultAmount, amtPrecision);
        } else if (exchangeRateMap.containsKey("exchangeRateTargetUSD") && exchangeRateMap.containsKey("exchangeRatesourceUSD")) {
            BigDecimal exchangeRateTargetUSD = (BigDecimal) exchangeRateMap.get("exchangeRateTargetUSD");
            BigDecimal exchangeRatesourceUSD = (BigDecimal) exchangeRateMap.get("exchangeRatesourceUSD");

            // 先转换为美元金额，再使用美元汇率转换
            BigDecimal resultUSD = getTargetAmount(exchangeRateTargetUSD, quoteType, resultAmount, amtPrecision);
            resultAmount = getTargetAmount(exchangeRatesourceUSD, quoteType, resultUSD, amtPrecision);
        }
        return resultAmount;
    }
}
