/*
 * Keeps cost element detail and the cost columns of bill entries consistent for cost records, cost
 * adjustments, opening balance bills and standard cost difference bills. One group of methods
 * reads detail rows for a set of entry ids, sums them per entry (and per element type code 001 to
 * 005), and writes the totals back with batched SQL, optionally inside a sharding hint on bill
 * ids. Another group decides which sub-element and element pair applies to a material or expense
 * item, falling back to fixed default pairs, and creates the detail rows those roll-ups later
 * read. Pairs travel as Long[] {subElement, element}, and map keys take the form
 * "costTypeId|itemId", with "0|" for no cost type.
 */
package kd.fi.cal.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.DB;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.fi.cal.common.enums.AccountTypeEnum;
import kd.fi.cal.common.enums.CostPriceSourceTypeEnum;
import kd.fi.cal.common.model.CostAdjustDetailParams;
import kd.fi.cal.common.util.CommonUtils;

/**
 * 成本要素信息辅助类
 */
public class CostElementHelper {
    /**
     * Upper bound on detail objects per SaveServiceHelper.save call in insertCostElements; with
     * 100 * 1000 = 100000, a run producing 250000 details saves three batches of 100000, 100000
     * and 50000.
     */
    private static final int BATCH_SIZE = 100 * 1000;

    /**
     * Runs the material cost recomputation with database routing narrowed to t_cal_calcostrecord
     * shards whose fid lies in idSet, so idSet is expected to hold the bill ids that own entryIds.
     */
    public static void calCostRecordMaterialCost(Long[] entryIds, Set<Long> idSet) {
        // 设置单据id 做库级路由
        try (ShardingHintContext ctx = ShardingHintContext.create("t_cal_calcostrecord", new ShardingHintContext.ShardingHintCondition[]{
                new ShardingHintContext.ShardingHintCondition("fid", FilterType.in_range, idSet)})) {
            // set() activates the hint before the delegated call, and closing the context at the
            // end of the try ends it, so the queries and updates below are routed only while
            // inside this block.
            ctx.set();
            calCostRecordMaterialCost(entryIds);
        }
    }

    /**
     * Recomputes the direct material cost of each cost record entry as the residual of actual cost
     * after fee, process, manufacturing and resource costs, and writes back only entries whose
     * stored values differ. Example: actual 100, fee 10, processcost 5, the rest 0 gives material
     * 85; with baseqty 4 the unit is 85 / 4 = 21.2500000000.
     */
    public static void calCostRecordMaterialCost(Long[] entryIds) {
        String sql = "update t_cal_calcostrecordentry set funitmaterialcost = ?,fmaterialcost = ? where fentryid = ? ";
        // Scale of the unit price division below; it is fixed at 10 digits here rather than taken
        // from the currency's price precision.
        int pricePrecision = 10;// PriceDecimal
        List<Object[] > paramList = new ArrayList<>();
        try (DataSet dataSet =  QueryServiceHelper.queryDataSet(CostElementHelper.class.getName(), "cal_costrecord",
                "entry.id,entry.baseqty,entry.actualcost,entry.unitactualcost,entry.fee,entry.processcost,entry.manufacturecost,entry.resource,entry.materialcost,entry.unitmaterialcost", new QFilter("entry.id", "in", entryIds).toArray(), null)) {
            for (Row row : dataSet) {
                long entryId = row.getLong("entry.id");
                BigDecimal oldMaterialCost = row.getBigDecimal("entry.materialcost");
                BigDecimal oldUnitMaterialCost = row.getBigDecimal("entry.unitmaterialcost");
                BigDecimal actualcost = row.getBigDecimal("entry.actualcost");
                BigDecimal unitActualCost = row.getBigDecimal("entry.unitactualcost");
                BigDecimal fee = row.getBigDecimal("entry.fee");
                BigDecimal processcost = row.getBigDecimal("entry.processcost");
                BigDecimal manufacturecost = row.getBigDecimal("entry.manufacturecost");
                BigDecimal resource = row.getBigDecimal("entry.resource");
                BigDecimal materialcost = actualcost.subtract(fee).subtract(processcost).subtract(manufacturecost).subtract(resource);
                BigDecimal unitMaterialcost = BigDecimal.ZERO;
                // When all the other cost parts sum to zero the material equals the actual cost,
                // so the stored unit actual cost is reused and no division happens; only in the
                // other branch must baseqty be non-zero, or divide throws ArithmeticException.
                if (materialcost.compareTo(actualcost) == 0) {
                    unitMaterialcost = unitActualCost;
                } else {
                    BigDecimal baseqty = row.getBigDecimal("entry.baseqty");
                    unitMaterialcost = materialcost.divide(baseqty, pricePrecision, RoundingMode.HALF_UP);
                }
                // compareTo ignores scale, so 85 and 85.00 count as equal and no update is queued;
                // a change in either the total or the unit price is enough to rewrite both
                // columns.
                if(materialcost.compareTo(oldMaterialCost) != 0 || unitMaterialcost.compareTo(oldUnitMaterialCost) != 0){
                    paramList.add(new Object[]{unitMaterialcost, materialcost, entryId});
                }
            }
        }
        // Skips the database call when nothing changed; the batch runs against the calculation
        // database route from CommonUtils and, under a wrapper, inside its sharding hint.
        if(!paramList.isEmpty()){
            DB.executeBatch(CommonUtils.getCalDBRouteKey(),sql, paramList);
        }
    }

    /**
     * Recomputes the process cost of each entry as the residual of actual cost after fee,
     * material, manufacturing and resource costs. Example: actual 100, fee 10, material 70, the
     * rest 0 gives process 20; with baseqty 8 the unit is 2.5000000000.
     */
    public static void calCostRecordProcessCost(Long[] entryIds) {
        String sql = "update t_cal_calcostrecordentry set funitprocesscost = ?,fprocesscost = ? where fentryid = ? ";
        int pricePrecision = 10;// PriceDecimal
        List<Object[] > paramList = new ArrayList<>();
        try (DataSet dataSet =  QueryServiceHelper.queryDataSet(CostElementHelper.class.getName(), "cal_costrecord",
                "entry.id,entry.baseqty,entry.actualcost,entry.unitactualcost,entry.fee,entry.processcost,entry.manufacturecost,entry.resource,entry.materialcost", new QFilter("entry.id", "in", entryIds).toArray(), null)) {
            for (Row row : dataSet) {
                long entryId = row.getLong("entry.id");
                BigDecimal oldProcessCost = row.getBigDecimal("entry.processcost");
                BigDecimal actualcost = row.getBigDecimal("entry.actualcost");
                BigDecimal unitActualCost = row.getBigDecimal("entry.unitactualcost");
                BigDecimal fee = row.getBigDecimal("entry.fee");
                BigDecimal materialcost = row.getBigDecimal("entry.materialcost");
                BigDecimal manufacturecost = row.getBigDecimal("entry.manufacturecost");
                BigDecimal resource = row.getBigDecimal("entry.resource");
                BigDecimal processCost = actualcost.subtract(fee).subtract(materialcost).subtract(manufacturecost).subtract(resource);
                // Unlike the material version, only a change in the total triggers an update, so
                // an entry whose stored unit process cost alone differs from the recomputed one is
                // left as it is.
                if(processCost.compareTo(oldProcessCost) != 0){
                    BigDecimal unitProcessCost = BigDecimal.ZERO;
                    // A process cost equal to the whole actual cost reuses the unit actual cost;
                    // otherwise baseqty must be non-zero for the division.
                    if (processCost.compareTo(actualcost) == 0) {
                        unitProcessCost = unitActualCost;
                    } else {
                        BigDecimal baseqty = row.getBigDecimal("entry.baseqty");
                        unitProcessCost = processCost.divide(baseqty, pricePrecision, RoundingMode.HALF_UP);
                    }
                    paramList.add(new Object[]{unitProcessCost, processCost, entryId});
                }
            }
        }
        if(!paramList.isEmpty()){
            DB.executeBatch(CommonUtils.getCalDBRouteKey(),sql, paramList);
        }
    }

    /**
     * Same contract as the material wrapper: ids are the owning bill ids used to route to
     * t_cal_calcostrecord shards, and the delegated call runs only while the hint is set.
     */
    public static void calCostRecordCost(Long[] entryIds, Set<Long> ids) {
        // 设置单据id 做库级路由
        try (ShardingHintContext ctx = ShardingHintContext.create("t_cal_calcostrecord", new ShardingHintContext.ShardingHintCondition[]{
                new ShardingHintContext.ShardingHintCondition("fid", FilterType.in_range, ids)})) {
            ctx.set();
            calCostRecordCost(entryIds);
        }
    }

    /**
     * Overwrites the four entry totals (actual, unit actual, standard, unit standard) with the
     * sums of the entry's rows in cal_costrecord_detail, for every entry the cal_costrecord query
     * returns.
     */
    public static void calCostRecordCost(Long[] entryIds) {
        String sql = "update t_cal_calcostrecordentry set funitactualcost = ?,factualcost = ?,funitstandardcost = ?,fstandardcost = ?  where fentryid = ?";

        try (DataSet dataSet = QueryServiceHelper.queryDataSet(CostElementHelper.class.getName(), "cal_costrecord_detail",
                "entryid,standardcost,actualcost,unitstandardcost,unitactualcost", new QFilter("entryid", "in", entryIds).toArray(), null)) {
            try (DataSet costRecordDataSet = QueryServiceHelper.queryDataSet(CostElementHelper.class.getName(), "cal_costrecord",
                    "localcurrency.priceprecision,entry.id,entry.baseqty,entry.costpricesource as costpricesource", new QFilter("entry.id", "in", entryIds).toArray(), null)) {
                // groupBy collapses detail rows to one row per entry; unit prices are summed like
                // amounts, so details with unit actual costs 3.5 and 1.5 give the entry a unit
                // actual cost of 5.0.
                try (DataSet groupDataSet = dataSet.groupBy(new String[]{"entryid"}).sum("standardcost").sum("actualcost")
                        .sum("unitstandardcost").sum("unitactualcost").finish()) {

                    Map<Long, BigDecimal> standardMap = new HashMap<Long, BigDecimal>();
                    Map<Long, BigDecimal> actualMap = new HashMap<Long, BigDecimal>();
                    Map<Long, BigDecimal> unitStandardMap = new HashMap<Long, BigDecimal>();
                    Map<Long, BigDecimal> unitActualMap = new HashMap<Long, BigDecimal>();

                    // The four maps are keyed by entry id; an entry id appears in them only if it
                    // has at least one detail row.
                    for (Row row : groupDataSet) {
                        standardMap.put(row.getLong("entryid"), row.getBigDecimal("standardcost"));
                        actualMap.put(row.getLong("entryid"), row.getBigDecimal("actualcost"));
                        unitStandardMap.put(row.getLong("entryid"), row.getBigDecimal("unitstandardcost"));
                        unitActualMap.put(row.getLong("entryid"), row.getBigDecimal("unitactualcost"));
                    }
                    List<Object[]> paramList = new ArrayList<>();

                    // Iterating the cost record rows rather than the grouped rows means an entry
                    // without detail rows still gets an update, with the null values the map
                    // lookups return.
                    for (Row row : costRecordDataSet) {
                        long entryId = row.getLong("entry.id");
                        BigDecimal standardcost = standardMap.get(entryId);
                        BigDecimal actualcost = actualMap.get(entryId);
                        BigDecimal unitStandardCost = unitStandardMap.get(entryId);
                        BigDecimal unitActualCost = unitActualMap.get(entryId);
                        paramList.add(new Object[]{unitActualCost, actualcost, unitStandardCost, standardcost, entryId});
                    }

                    DB.executeBatch(CommonUtils.getCalDBRouteKey(),sql, paramList);

                }
            }
        }

    }

    /**
     * Sharding wrapper for the full roll-up; ids are the owning bill ids that narrow routing for
     * both the batch updates and the final statement of the delegated call.
     */
    public static void calCostRecordAllCost(Long[] entryIds, Set<Long> ids) {
        // 设置单据id 做库级路由
        try (ShardingHintContext ctx = ShardingHintContext.create("t_cal_calcostrecord", new ShardingHintContext.ShardingHintCondition[]{
                new ShardingHintContext.ShardingHintCondition("fid", FilterType.in_range, ids)})) {
            ctx.set();
            calCostRecordAllCost(entryIds);
        }
    }

    /**
     * Rolls cost element details up into the entry totals and into the per-type columns, choosing
     * an update shape per entry, then copies unit standard into unit actual cost for matching
     * entries of the touched bills.
     */
    public static void calCostRecordAllCost(Long[] entryIds) {
        // sql writes totals, material, fee and process cost; sql_a writes manufacturing cost and
        // resource; together they cover every type column for entries that have type 002 detail.
        String sql = "update t_cal_calcostrecordentry set funitactualcost = ?,factualcost = ?,funitstandardcost = ?,fstandardcost = ?,funitmaterialcost = ?,fmaterialcost = ?,funitfee = ?,ffee = ?,funitprocesscost = ?,fprocesscost = ? where fentryid = ?";
        String sql_a = "update t_cal_calcostrecordentry set funitmanufacturecost = ?,fmanufacturecost = ?,funitresource = ?,fresource = ? where fentryid = ?";
        // Used for entries with no type 002 detail; it touches only totals and material, leaving
        // fee, process, manufacturing and resource columns as stored.
        String sql1 = "update t_cal_calcostrecordentry set funitactualcost = ?,factualcost = ?,funitstandardcost = ?,fstandardcost = ?,funitmaterialcost = ?,fmaterialcost = ? where fentryid = ?";
        // The bill id list is appended in parentheses at run time; for every entry of those bills
        // whose non-zero actual cost equals its standard cost, the unit actual cost is set to the
        // unit standard cost.
        String unitStandardCost2ActualCostSql = "update t_cal_calcostrecordentry set funitactualcost = funitstandardcost where factualcost <> 0 and factualcost = fstandardcost and fid in ";

        try (DataSet dataSet = QueryServiceHelper.queryDataSet(CostElementHelper.class.getName(), "cal_costrecord_detail",
                "entryid,standardcost,actualcost,unitstandardcost,unitactualcost,costsubelement.type",
                new QFilter("entryid", "in", entryIds).toArray(), null)) {
            // copy() gives the per-entry grouping its own input, so the same detail query also
            // feeds the per-entry-per-type grouping on the next line.
            try (DataSet groupDataSet = dataSet.copy().groupBy(new String[]{"entryid"}).sum("standardcost").sum("actualcost").sum("unitstandardcost").sum("unitactualcost").finish()) {
                try (DataSet groupElementDataSet = dataSet.groupBy(new String[]{"entryid", "costsubelement.type"}).sum("standardcost").sum("actualcost").sum("unitstandardcost").sum("unitactualcost").finish()) {

                    try (DataSet costRecordDataSet = QueryServiceHelper.queryDataSet(CostElementHelper.class.getName(), "cal_costrecord",
                            "id,localcurrency.priceprecision,entry.id,entry.baseqty", new QFilter("entry.id", "in", entryIds).toArray(), null)) {
                        Map<Long, BigDecimal> standardMap = new HashMap<>();
                        // Holds two kinds of key at once: Long entry ids for totals and
                        // "entryId|type" strings for per-type sums; a Long never equals a String,
                        // so they cannot overwrite each other. Example: entry 42 with a 001 detail
                        // of 80 and a 002 detail of 20 yields 42 to 100, "42|001" to 80 and
                        // "42|002" to 20.
                        Map<Object, BigDecimal> actualMap = new HashMap<>();
                        Map<Long, BigDecimal> unitStandardMap = new HashMap<>();
                        Map<Object, BigDecimal> unitActualMap = new HashMap<>();
                        // Bill ids are kept as strings because they are joined directly into the
                        // IN list of the final statement.
                        Set<String> billids = new HashSet<>(16);// 单据id，用于按单据更新实际成本单价

                        for (Row row : groupDataSet) {
                            standardMap.put(row.getLong("entryid"), row.getBigDecimal("standardcost"));
                            unitStandardMap.put(row.getLong("entryid"), row.getBigDecimal("unitstandardcost"));
                            actualMap.put(row.getLong("entryid"), row.getBigDecimal("actualcost"));
                            unitActualMap.put(row.getLong("entryid"), row.getBigDecimal("unitactualcost"));
                        }

                        for (Row row : groupElementDataSet) {
                            actualMap.put(row.getLong("entryid") + "|" + row.getString("costsubelement.type"), row.getBigDecimal("actualcost"));
                            unitActualMap.put(row.getLong("entryid") + "|" + row.getString("costsubelement.type"), row.getBigDecimal("unitactualcost"));
                        }

                        List<Object[]> paramList = new ArrayList<>();
                        List<Object[]> paramList_a = new ArrayList<>();
                        List<Object[]> paramList1 = new ArrayList<>();

                        // Each cost record row is one entry; its bill id is collected so the final
                        // statement covers every bill touched here.
                        for (Row row : costRecordDataSet) {
                            String billid = row.getString("id");
                            billids.add(billid);

                            long entryId = row.getLong("entry.id");
                            BigDecimal standardCost = standardMap.get(entryId);
                            BigDecimal actualCost = actualMap.get(entryId);// 总实际成本


                            // Type codes used as key suffixes match the columns they are written
                            // to: 001 material, 002 fee, 003 manufacturing cost, 004 resource and
                            // 005 process cost.
                            BigDecimal materialCost = actualMap.get(entryId + "|001");// 001 直接材料
                            BigDecimal unitStandardCost = unitStandardMap.get(entryId);
                            BigDecimal unitActualCost = unitActualMap.get(entryId);// 总实际成本单价
                            BigDecimal unitMaterialCost = unitActualMap.get(entryId + "|001");// 001 直接材料单价

                            // Any type 002 detail selects the two full updates; types the entry
                            // lacks come back as null from the map and are passed as null. Entries
                            // without type 002 detail fall to sql1 and leave those four cost
                            // columns unchanged.
                            if (actualMap.containsKey(entryId + "|002")) {
                                BigDecimal fee = actualMap.get(entryId + "|002");
                                BigDecimal manufactureCost = actualMap.get(entryId + "|003");
                                BigDecimal resource = actualMap.get(entryId + "|004");
                                BigDecimal processCost = actualMap.get(entryId + "|005");

                                BigDecimal unitFee = unitActualMap.get(entryId + "|002");
                                BigDecimal unitManufactureCost = unitActualMap.get(entryId + "|003");
                                BigDecimal unitResource = unitActualMap.get(entryId + "|004");
                                BigDecimal unitProcessCost = unitActualMap.get(entryId + "|005");

                                paramList.add(new Object[]{unitActualCost, actualCost, unitStandardCost, standardCost, unitMaterialCost, materialCost,
                                        unitFee, fee, unitProcessCost, processCost, entryId});

                                paramList_a.add(new Object[]{unitManufactureCost, manufactureCost, unitResource, resource, entryId});
                            } else {
                                paramList1.add(new Object[]{unitActualCost, actualCost, unitStandardCost, standardCost, unitMaterialCost, materialCost, entryId});
                            }
                        }

                        // paramList and paramList_a are filled together in the same branch, so
                        // they always hold the same entries and one emptiness check covers both.
                        if (!paramList.isEmpty()) {
                            DB.executeBatch(CommonUtils.getCalDBRouteKey(), sql, paramList);

                            DB.executeBatch(CommonUtils.getCalDBRouteKey(), sql_a, paramList_a);
                        }
                        if (!paramList1.isEmpty()) {
                            DB.executeBatch(CommonUtils.getCalDBRouteKey(), sql1, paramList1);
                        }

                        // Runs after the batch updates, so its comparison of factualcost with
                        // fstandardcost sees the values just written.
                        if(!billids.isEmpty()) {
                            DB.execute(CommonUtils.getCalDBRouteKey(), unitStandardCost2ActualCostSql +"("+ String.join(",", billids) +")");
                        }
                    }
                }
            }
        }
    }

    /**
     * In-memory counterpart of the roll-up: sets the totals, type parts and material on each entry
     * object from its subentrycostelement rows without touching the database. calByCostElementMap
     * must contain every cost account of costRecDycs because its Boolean is unboxed directly;
     * subElesTypeMap maps a sub-element id to its type code.
     */
    public static void calCostRecordAllCost(DynamicObject[] costRecDycs, Map<Long, Boolean> calByCostElementMap, Map<Long, String> subElesTypeMap) {

        // Scale of the residual unit material division below, fixed at 10 digits.
        int pricePrecision = 10;// PriceDecimal

        for (DynamicObject cosRecDyc : costRecDycs) {
            long costAccountId = cosRecDyc.getLong("costaccount_id");
            boolean calByCostElement = calByCostElementMap.get(costAccountId);
            DynamicObjectCollection entryDycs = cosRecDyc.getDynamicObjectCollection("entry");
            for (DynamicObject entryDyc : entryDycs) {
                DynamicObjectCollection subEntryDycs = entryDyc.getDynamicObjectCollection("subentrycostelement");
                BigDecimal stdCost = BigDecimal.ZERO;
                BigDecimal actCost = BigDecimal.ZERO;
                BigDecimal matCost = BigDecimal.ZERO;
                BigDecimal fee = BigDecimal.ZERO;
                BigDecimal manufactureCost = BigDecimal.ZERO;
                BigDecimal resource = BigDecimal.ZERO;
                BigDecimal processCost = BigDecimal.ZERO;
                BigDecimal unitStdCostAll = BigDecimal.ZERO;
                BigDecimal unitActCostAll = BigDecimal.ZERO;
                BigDecimal unitMatCostAll = BigDecimal.ZERO;
                BigDecimal unitFeeAll = BigDecimal.ZERO;
                BigDecimal unitManufactureCostAll = BigDecimal.ZERO;
                BigDecimal unitResourceAll = BigDecimal.ZERO;
                BigDecimal unitProcessCostAll = BigDecimal.ZERO;

                BigDecimal baseQty = entryDyc.getBigDecimal("baseqty");
                // Every sub-row adds to the standard and actual totals; its type code also adds it
                // to one of the five type buckets, while sub-elements with any other or no type
                // code count only in the totals.
                for (DynamicObject subEntryDyc : subEntryDycs) {
                    long subEle = subEntryDyc.getLong("costsubelement_id");
                    String subType = subElesTypeMap.get(subEle);
                    // 获取总成本
                    BigDecimal subStdCost = subEntryDyc.getBigDecimal("sub_standardcost");
                    BigDecimal subActCost = subEntryDyc.getBigDecimal("sub_actualcost");
                    // 取总成本单价
                    BigDecimal unitSubStdCost = subEntryDyc.getBigDecimal("sub_unitstandardcost");
                    BigDecimal unitSubActCost = subEntryDyc.getBigDecimal("sub_unitactualcost");
                    // 按成本要素大类类型分成本
                    if ("001".equals(subType)) {
                        matCost = matCost.add(subActCost);
                        unitMatCostAll = unitMatCostAll.add(unitSubActCost);
                    } else if ("002".equals(subType)) {
                        fee = fee.add(subActCost);
                        unitFeeAll = unitFeeAll.add(unitSubActCost);
                    } else if ("003".equals(subType)) {
                        manufactureCost = manufactureCost.add(subActCost);
                        unitManufactureCostAll = unitManufactureCostAll.add(unitSubActCost);
                    } else if ("004".equals(subType)) {
                        resource = resource.add(subActCost);
                        unitResourceAll = unitResourceAll.add(unitSubActCost);
                    } else if ("005".equals(subType)) {
                        processCost = processCost.add(subActCost);
                        unitProcessCostAll = unitProcessCostAll.add(unitSubActCost);
                    }
                    stdCost = stdCost.add(subStdCost);
                    actCost = actCost.add(subActCost);
                    unitStdCostAll = unitStdCostAll.add(unitSubStdCost);
                    unitActCostAll = unitActCostAll.add(unitSubActCost);
                }
                //如果设置了按成本要素核算，则按成本要素明细汇总设置行数据
                if(calByCostElement){
                    entryDyc.set("fee", fee);// 费用
                    entryDyc.set("manufacturecost", manufactureCost);// 制造费用
                    entryDyc.set("resource", resource);// 资源
                    entryDyc.set("processcost", processCost);// 加工费
                    entryDyc.set("unitfee", unitFeeAll);// 费用单价
                    entryDyc.set("unitmanufacturecost", unitManufactureCostAll);// 制造费用单价
                    entryDyc.set("unitresource", unitResourceAll);// 资源单价
                    entryDyc.set("unitprocesscost", unitProcessCostAll);// 加工费单价
                }else{
                    //若未按成本要素核算，则制造费用、资源、加工费、费用均取行上已有数据
                    fee = entryDyc.getBigDecimal("fee");
                    manufactureCost = entryDyc.getBigDecimal("manufacturecost");
                    resource = entryDyc.getBigDecimal("resource");
                    processCost = entryDyc.getBigDecimal("processcost");
                }
                //直接材料逻辑需要后算,后续有变化，则重新设置
                BigDecimal oldMatCost = matCost;
                BigDecimal oldUnitMatCost = unitMatCostAll;

                entryDyc.set("actualcost", actCost);// 总实际成本
                entryDyc.set("materialcost", matCost);// 直接材料
                entryDyc.set("standardcost", stdCost);// 总标准成本
                entryDyc.set("unitactualcost", unitActCostAll);// 总实际成本单价
                BigDecimal oldUnitMat = unitMatCostAll;
                // When the material is the whole actual cost, the unit actual cost stands in for
                // the unit material cost, the same rule as the database version.
                if (matCost.compareTo(actCost) == 0) {
                    oldUnitMat = unitActCostAll;
                }
                entryDyc.set("unitmaterialcost", oldUnitMat);// 直接材料单价

                // Material is then redefined as the residual. Example: actual 100, fee 20, other
                // parts 0, type 001 rows summing to 70 and an untyped row of 10 give a residual of
                // 80, which differs from 70, so with baseQty 4 the entry ends with materialcost 80
                // and unitmaterialcost 20.0000000000.
                matCost = actCost.subtract(fee).subtract(processCost).subtract(manufactureCost).subtract(resource);
                // The division runs only when material differs from actual. The scale is 10 with
                // ROUND_HALF_UP.
                BigDecimal unitMat = unitActCostAll;
                if (matCost.compareTo(actCost) != 0) {
                    unitMat = matCost.divide(baseQty, pricePrecision, RoundingMode.HALF_UP);
                }
                // The unit comparison uses the plain type 001 unit sum, not the value substituted
                // above, so an entry whose material equals its actual cost can still be rewritten
                // here with the unit actual cost.
                if(matCost.compareTo(oldMatCost) != 0 || unitMat.compareTo(oldUnitMatCost) != 0){
                    entryDyc.set("unitmaterialcost", unitMat);// 直接材料单价
                    entryDyc.set("materialcost", matCost);// 直接材料
                }

                entryDyc.set("unitstandardcost", unitStdCostAll);// 总标准成本单价
                // The value set just before is read back; when actual and standard totals match
                // and the unit standard cost is non-zero, the unit actual cost is replaced by it.
                // The SQL counterpart instead requires a non-zero actual cost.
                BigDecimal unitStdCost = entryDyc.getBigDecimal("unitstandardcost");
                if (actCost.compareTo(stdCost) == 0 && unitStdCost.compareTo(BigDecimal.ZERO) != 0) {
                    entryDyc.set("unitactualcost", unitStdCost);// 总实际成本单价
                }

            }
        }
    }

    /**
     * Sums adjustamt of cal_costadjust_detail per entry into t_cal_costadjustbillentry; only
     * grouped rows produce updates, so entries with no detail rows keep their current adjustment
     * amount.
     */
    public static void calCostAdjustCost(Long[] entryIds) {
        String sql = "update t_cal_costadjustbillentry set fadjustamt = ? where fentryid = ?";

        try (DataSet dataSet = QueryServiceHelper.queryDataSet(CostElementHelper.class.getName(), "cal_costadjust_detail",
                "entryid,adjustamt", new QFilter("entryid", "in", entryIds).toArray(), null)) {
            try (DataSet groupDataSet = dataSet.groupBy(new String[]{"entryid"}).sum("adjustamt").finish()) {
                List<Object[]> paramList = new ArrayList<>();
                for (Row row : groupDataSet) {
                    long entryId = row.getLong("entryid");
                    BigDecimal adjustAmt = row.getBigDecimal("adjustamt");
                    paramList.add(new Object[]{adjustAmt, entryId});
                }
                DB.executeBatch(CommonUtils.getCalDBRouteKey(),sql, paramList);
            }
        }

    }

    /**
     * 获取所有物料零部件的默认成本要素
     * @param costTypeIds 成本类别id
     * @param materialIds 物料id
     * @return 返回成本要素信息
     */
    public static Map<String, Long[]> getCostElementsByMaterial(Long[] costTypeIds, Long[] materialIds) {
        // An empty or null cost type list is treated as the single cost type 0, so keys still come
        // out as "0|materialId".
        if (costTypeIds == null || costTypeIds.length == 0) {
            costTypeIds = new Long[]{0L};
        }
        Map<String, Long[]> map = new HashMap<String, Long[]>();

        // 取原辅材料成本要素默认值
        Long[] elements = CostElementHelper.getDefaultMaterialElements();
        // Pre-fills every costType|material key with the default pair so materials without
        // configuration still resolve; the same array instance is stored under every pre-filled
        // key, so changing it in place would show under all of them.
        for (long materialId : materialIds) {
            for (long costTypeId : costTypeIds) {
                map.put(costTypeId + "|" + materialId, elements);
            }
        }

        // Selects configured sub-elements for the given cost types and materials; the inner join
        // with cad_elementdetail keeps only sub-elements that have an element detail row.
        QFilter q = new QFilter("costtype", "in", costTypeIds);
        q.and(new QFilter("material", "in", materialIds));
        DataSet dataSet = null;
        DataSet detailDataSet = null;
        DataSet joinDataSet = null;
        try {
            dataSet = QueryServiceHelper.queryDataSet(CostElementHelper.class.getName(), "cad_subelement_material",
                    "id,subelement,costtype,material", q.toArray(), null);
            detailDataSet = QueryServiceHelper.queryDataSet(CostElementHelper.class.getName(), "cad_elementdetail",
                    "id,element,subelement", null, null);
            joinDataSet = dataSet.join(detailDataSet, JoinType.INNER).on("subelement", "subelement")
                    .select(new String[]{"costtype", "subelement", "material"}, new String[]{"element"})
                    .finish();
        } catch (Exception e) {
            // 查询失败时返回默认成本要素
            return map;
        }

        // Each join row overwrites its key, so with several rows for one cost type and material
        // the last one read wins.
        for (Row row : joinDataSet) {
            long costTypeId = row.getLong("costtype");
            long materialId = row.getLong("material");
            long costElement = row.getLong("element");
            long costSubElement = row.getLong("subelement");
            // A zero element is filled from elements[1] and a zero sub-element from elements[0],
            // keeping the {subElement, element} layout of the defaults.
            if (costElement == 0) {
                costElement = elements[1];
            }
            if (costSubElement == 0) {
                costSubElement = elements[0];
            }
            map.put(costTypeId + "|" + materialId, new Long[]{costSubElement, costElement});
        }

        return map;
    }

    /**
     * 获取所有物料零部件的默认成本要素
     * @param calOrgId 核算组织id
     * @param costTypeIds 成本类别id
     * @param materialIds 物料id
     * @return 返回成本要素信息
     */
    public static Map<String, Long[]> getCostElementsByMaterial(long calOrgId, Long[] costTypeIds, Long[] materialIds) {
        // Same empty-list rule as the other overload: no cost types means the single cost type 0.
        if (costTypeIds == null || costTypeIds.length == 0) {
            costTypeIds = new Long[]{0L};
        }
        Map<String, Long[]> map = new HashMap<>(16);

        // 取原辅材料成本要素默认值
        Long[] elements = CostElementHelper.getDefaultMaterialElements();
        // Defaults first, so materials the service does not return keep the default pair.
        for (long materialId : materialIds) {
            for (long costTypeId : costTypeIds) {
                map.put(costTypeId + "|" + materialId, elements);
            }
        }

        Set<Long> materialids = new HashSet<>(Arrays.asList(materialIds));

        // The service gets the org, the material set, the current time and true; its result maps a
        // material id to an array read as {element, subElement}, which is stored reversed as
        // {subElement, element}. Example: cost types {5, 6} and result 9 to [E, S] give "5|9",
        // "6|9" and "0|9" all mapped to [S, E].
        Map<Long, Long[]> matEleMap = (Map<Long, Long[]>) DispatchServiceHelper.invokeBizService("macc","cad",
                "SubElementAndMatService", "getSubElementByOrg",new Object[]{calOrgId, materialids, TimeServiceHelper.now(), true});


        for (long costTypeId : costTypeIds) {
            for (Map.Entry<Long, Long[]> entry : matEleMap.entrySet()) {
                Long materialId = entry.getKey();
                Long costElement = entry.getValue()[0];
                Long costSubElement = entry.getValue()[1];
                map.put(costTypeId + "|" + materialId, new Long[]{costSubElement, costElement});
            }

        }


        // 没有成本类别也需要赋值
        for (Map.Entry<Long, Long[]> entry : matEleMap.entrySet()) {
            Long materialId = entry.getKey();
            Long costElement = entry.getValue()[0];
            Long costSubElement = entry.getValue()[1];
            map.put("0|" + materialId, new Long[]{costSubElement, costElement});
        }



        return map;
    }

    /**
     * 获取一个物料零部件关联的的默认成本要素
     * @param costTypeId 成本类别id
     * @param materialId 物料id
     * @return 返回一组成本要素
     */
    public static Long[] getOneCostEleByMaterial(long costTypeId, long materialId) {
        // 取原辅材料成本要素默认值
        Long[] elements = CostElementHelper.getDefaultMaterialElements();

        // Single-material form of the join lookup; the result starts as the default pair and falls
        // back to it on any query exception.
        QFilter q = new QFilter("costtype", "=", costTypeId);
        q.and(new QFilter("material", "=", materialId));
        DataSet dataSet = null;
        DataSet detailDataSet = null;
        DataSet joinDataSet = null;
        try {
            dataSet = QueryServiceHelper.queryDataSet(CostElementHelper.class.getName(), "cad_subelement_material",
                    "id,subelement", q.toArray(), null);
            detailDataSet = QueryServiceHelper.queryDataSet(CostElementHelper.class.getName(), "cad_elementdetail",
                    "id,element,subelement", null, null);
            joinDataSet = dataSet.join(detailDataSet, JoinType.INNER).on("subelement", "subelement")
                    .select(new String[]{"subelement"}, new String[]{"element"})
                    .finish();
        } catch (Exception e) {
            // 查询失败时返回默认成本要素
            return elements;
        }

        // Each joined row replaces the result, so with several rows the last one read wins; zero
        // ids are filled from the defaults as in the map version.
        for (Row row : joinDataSet) {
            long costElement = row.getLong("element");
            long costSubElement = row.getLong("subelement");
            if (costElement == 0) {
                costElement = elements[1];
            }
            if (costSubElement == 0) {
                costSubElement = elements[0];
            }
            elements = new Long[]{costSubElement, costElement};
        }

        return elements;
    }


    /**
     * 获取一个物料关联的成本要素
     * @param calOrgId 核算组织id
     * @param costTypeId 成本类别id
     * @param materialId 物料id
     * @return 返回成本要素信息
     */
    public static Long[] getOneCostEleByMaterial(long calOrgId, long costTypeId, long materialId) {

        // 取原辅材料成本要素默认值
        Long[] elements = CostElementHelper.getDefaultMaterialElements();

        // The service takes a set, so the single material is wrapped in one.
        Set<Long> materialids = new HashSet<>(1);
        materialids.add(materialId);

        Map<Long, Long[]> matEleMap = (Map<Long, Long[]>) DispatchServiceHelper.invokeBizService("macc","cad",
                "SubElementAndMatService", "getSubElementByOrg",new Object[]{calOrgId, materialids, TimeServiceHelper.now(), true});


        // The service array is read as {element, subElement} and returned as {subElement,
        // element}; with an empty result the default pair is returned, and with several entries
        // the last one iterated wins.
        for (Map.Entry<Long, Long[]> entry : matEleMap.entrySet()) {
            Long costElement = entry.getValue()[0];
            Long costSubElement = entry.getValue()[1];
            elements = new Long[]{costSubElement, costElement};
        }

        return elements;
    }


    /**
     * 获取所有物料零部件的默认成本要素
     * @return 返回成本要素信息
     */
    public static Map<String, Long[]> getCostElementsByMaterial(DataSet costTypeMaterialSet) {
        // Reads costtype, material and calorg from every row, which consumes the DataSet.
        Map<String, Long[]> map = new HashMap<>(16);

        Set<Long> costTypeSet = new HashSet<>(16);
        Set<Long> materialIdSet = new HashSet<>(16);
        long calOrgId = 0L;
        for (Row row : costTypeMaterialSet) {
            costTypeSet.add(row.getLong("costtype"));
            materialIdSet.add(row.getLong("material"));
            // calOrgId is overwritten by each row, so only the last row's org reaches the service.
            calOrgId = row.getLong("calorg");
        }

        Map<Long, Long[]> matEleMap = (Map<Long, Long[]>) DispatchServiceHelper.invokeBizService("macc","cad",
                "SubElementAndMatService", "getSubElementByOrg",new Object[]{calOrgId, materialIdSet, TimeServiceHelper.now(), true});

        // No default pre-fill in this overload: a material the service does not return has no key
        // at all, unlike the array-based overloads.
        for (long costTypeId : costTypeSet) {
            for (Map.Entry<Long, Long[]> entry : matEleMap.entrySet()) {
                Long materialId = entry.getKey();
                Long costElement = entry.getValue()[0];
                Long costSubElement = entry.getValue()[1];
                map.put(costTypeId + "|" + materialId, new Long[]{costSubElement, costElement});
            }

        }


        // 没有成本类别也需要赋值
        for (Map.Entry<Long, Long[]> entry : matEleMap.entrySet()) {
            Long materialId = entry.getKey();
            Long costElement = entry.getValue()[0];
            Long costSubElement = entry.getValue()[1];
            map.put("0|" + materialId, new Long[]{costSubElement, costElement});
        }

         return map;
    }

    /**
     * 获取原辅材料默认的成本子要素ID
     * @return 成本子要素ID
     */
    public static Long getDefalutMaterialId() {
        // 原辅材料
        Long id = getDefaultMaterialElements()[0];
        return id;
    }

    /**
     * 更新成本计算表体成本要素
     * @param infos 成本计算单
     */
    public static void addCostRecElements(DynamicObject[] infos) {
        // Rebuilds the subentrycostelement rows of each cost record entry in memory: existing rows
        // are cleared, then one row per resolved pair is added with seq counting from 1.
        Set<Long> costAccountIds = new HashSet<>(16);
        Map<Long, Long> accountCostTypeMap = new HashMap<>(16);
        String entryName = "entry";
        for (DynamicObject info : infos) {
            costAccountIds.add(info.getLong("costaccount_id"));
        }
        // Maps each cost account of the bills to its cost type.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(CostElementHelper.class.getName(), "cal_bd_costaccount",
                "id,costtype", new QFilter("id", "in", costAccountIds).toArray(), null)) {
            for (Row row : dataSet) {
                accountCostTypeMap.put(row.getLong("id"), row.getLong("costtype"));
            }
        }
        Map<String, Long[]> materialCostElementMap = CostElementHelper.getMaterialCostElement(infos);

        Map<Long, List<Long[]>> entryCostSubElementMap = CostElementHelper.cacheMaterialCostElements(infos, materialCostElementMap, accountCostTypeMap);
        for (DynamicObject info : infos) {
            DynamicObjectCollection entrys = info.getDynamicObjectCollection(entryName);
            for (DynamicObject entry : entrys) {
                // Clearing first means a second call with the same pairs leaves one set of rows,
                // not two.
                entry.getDynamicObjectCollection("subentrycostelement").clear();
                long localCurrencyId = info.getLong("localcurrency_id");
                long materialId = entry.getLong("material_id");
                long baseUnitId = entry.getLong("baseunit_id");
                BigDecimal baseQty = entry.getBigDecimal("baseqty");
                long entryId = entry.getLong("id");
                List<Long[]> costElementSet = entryCostSubElementMap.get(entryId);
                int seq = 1;
                // An entry gets one row per synced pair when its account calculates by cost
                // element, otherwise a single row with the default material pair.
                for (Long[] costElements : costElementSet) {
                    long costSubElement = costElements[0];
                    long costElement = costElements[1];
                    DynamicObject detail = entry.getDynamicObjectCollection("subentrycostelement").addNew();
                    detail.set("sub_material_id", materialId);
                    detail.set("sub_baseunit_id", baseUnitId);
                    detail.set("sub_currency_id", localCurrencyId);
                    detail.set("sub_baseqty", baseQty);
                    detail.set("costsubelement_id", costSubElement);
                    detail.set("costelement_id", costElement);
                    detail.set("seq", seq);
                    seq++;
                }
            }
        }
    }

    /**
     * 更新成本计算表体成本要素
     * @param infos 成本计算单
     */
    public static void insertCostElements(DynamicObject[] infos) {
        // Creates and saves one detail object per resolved pair for each bill entry. infos must be
        // non-empty and all of one entity, because infos[0] alone decides the entry collection,
        // the routing table and the detail entity.
        Set<Long> costAccountIds = new HashSet<>(16);
        Map<Long, Long> accountCostTypeMap = new HashMap<>();
        String entityName = infos[0].getDataEntityType().getName();
        String entryName = "entry";
        String tableName = "t_cal_calcostrecord";
        // Adjustment bills read entryentity and route by t_cal_costadjustbill; everything else
        // reads entry and routes by t_cal_calcostrecord.
        if ("cal_costadjustbill".equals(entityName)|| "cal_costadjust_subentity".equals(entityName)) {
            entryName = "entryentity";
            tableName = "t_cal_costadjustbill";
        }
        for (DynamicObject info : infos) {
            costAccountIds.add(info.getLong("costaccount_id"));
        }

        try (DataSet dataSet = QueryServiceHelper.queryDataSet(CostElementHelper.class.getName(), "cal_bd_costaccount",
                "id,costtype", new QFilter("id", "in", costAccountIds).toArray(), null)) {
            for (Row row : dataSet) {
                accountCostTypeMap.put(row.getLong("id"), row.getLong("costtype"));
            }
        }
        Map<String, Long[]> materialCostElementMap = CostElementHelper.getMaterialCostElement(infos);
        Set<Object> detailSet = null;
        List<Set<Object>> detailList = new ArrayList<>(16);
        long index = 0;
        Map<Long, List<Long[]>> entryCostSubElementMap = CostElementHelper.cacheMaterialCostElements(infos, materialCostElementMap, accountCostTypeMap);

        Set<Long> infoIds = new HashSet<>(16);
        for (DynamicObject info : infos) {
            DynamicObjectCollection entrys = info.getDynamicObjectCollection(entryName);
            infoIds.add(info.getLong("id"));
            for (DynamicObject entry : entrys) {
                if ("cal_costadjustbill".equals(entityName)|| "cal_costadjust_subentity".equals(entityName)) {
                    // Adjustment bills take the currency from currency_id, while cost records use
                    // localcurrency_id.
                    long localCurrencyId = info.getLong("currency_id");
                    long materialId = entry.getLong("material_id");
                    long entryId = entry.getLong("id");
                    List<Long[]> costElementSet = entryCostSubElementMap.get(entryId);
                    int seq = 1;
                    for (Long[] costElements : costElementSet) {
                        long costSubElement = costElements[0];
                        long costElement = costElements[1];
                        DynamicObject detail = BusinessDataServiceHelper.newDynamicObject("cal_costadjust_detail");
                        detail.set("entryid", entryId);
                        detail.set("material", materialId);
                        detail.set("currency", localCurrencyId);
                        detail.set("costsubelement", costSubElement);
                        detail.set("costelement", costElement);
                        detail.set("seqnum", seq);
                        // index runs across all bills and entries, so a new set starts every
                        // BATCH_SIZE details; because index starts at 0, the first set is created
                        // before the first add and detailSet is never null when added to.
                        if (index % BATCH_SIZE == 0) {
                            detailSet = new HashSet<>();
                            detailList.add(detailSet);
                        }
                        if (detailSet != null) {
                            detailSet.add(detail);
                        }
                        index++;
                        seq++;
                    }
                } else {
                    // Any other entity name, such as cal_costrecord_subentity, creates no details
                    // in this branch.
                    if("cal_costrecord".equals(entityName)) {
                        long localCurrencyId = info.getLong("localcurrency_id");
                        long materialId = entry.getLong("material_id");
                        long baseUnitId = entry.getLong("baseunit_id");
                        BigDecimal baseQty = entry.getBigDecimal("baseqty");
                        long entryId = entry.getLong("id");
                        List<Long[]> costElementSet = entryCostSubElementMap.get(entryId);
                        int seq = 1;
                        for (Long[] costElements : costElementSet) {
                            long costSubElement = costElements[0];
                            long costElement = costElements[1];
                            DynamicObject detail = BusinessDataServiceHelper.newDynamicObject("cal_costrecord_detail");
                            detail.set("entryid", entryId);
                            detail.set("material", materialId);
                            detail.set("baseunit", baseUnitId);
                            detail.set("currency", localCurrencyId);
                            detail.set("baseqty", baseQty);
                            detail.set("costsubelement", costSubElement);
                            detail.set("costelement", costElement);
                            detail.set("seqnum", seq);
                            if (index % BATCH_SIZE == 0) {
                                detailSet = new HashSet<>();
                                detailList.add(detailSet);
                            }
                            if (detailSet != null) {
                                detailSet.add(detail);
                            }
                            index++;
                            seq++;
                        }
                    }
                }
            }
        }
        // 设置单据id 做库级路由
        try (ShardingHintContext ctx = ShardingHintContext.create(tableName, new ShardingHintContext.ShardingHintCondition[]{
                new ShardingHintContext.ShardingHintCondition("fid", FilterType.in_range, infoIds)})) {
            ctx.set();
            for (int arrayIndex = 0; arrayIndex < detailList.size(); arrayIndex++) {
                SaveServiceHelper.save(detailList.get(arrayIndex).toArray(new DynamicObject[0]));
            }
        }

    }

    /**
     * 期初单更新成本计算表体成本要素
     * @param infos 期初单据
     */
    public static void insertCostElements4Initcal(DynamicObject[] infos) {
        // For opening balance bills: reloads them with all sub-entry fields plus the listed entry
        // fields, writes the default material pair and the entry's amounts into one sub-entry row
        // per qualifying entry, and saves every loaded bill.
        String entryName = "entryentity";
        String subEntryName = "subentryentity";
        Set<Long> billIds = new HashSet<>(infos.length);
        Map<Long, Boolean> calByEleMap = new HashMap<>(16);
        for (DynamicObject info : infos) {
            billIds.add(info.getLong("id"));
            long costAccId = info.getLong("costaccount_id");
            // The account parameter is looked up per bill; several bills on one account overwrite
            // the map with the same value.
            boolean calByCostElement = ParamsHelper.getCostElementByCostAccount(costAccId);
            calByEleMap.put(costAccId, calByCostElement);
        }

        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("cal_initbill");
        Map<String, EntityType> allEntities = dataEntityType.getAllEntities();
        EntityType entityType = allEntities.get(subEntryName);
        Map<String, IDataEntityProperty> fields = entityType.getFields();
        StringBuilder subEntryFieldStr = new StringBuilder();
        // Builds "subentryentity.f1,subentryentity.f2," with a trailing comma, which is what lets
        // the getEntryFields output be appended directly.
        for(String field : fields.keySet()) {
            subEntryFieldStr.append(subEntryName).append('.').append(field).append(',');
        }

        // 取默认值
        Long[] materialDefaultElements = CostElementHelper.getDefaultMaterialElements();
        DynamicObject[] initCalBills = BusinessDataServiceHelper.load("cal_initbill", subEntryFieldStr.append(getEntryFields(entryName)).append(",accounttype,costaccount").toString(), new QFilter[]{new QFilter("id", "in", billIds)});

        for (DynamicObject info : initCalBills) {
            DynamicObject costAcc = info.getDynamicObject("costaccount");
            // Bills whose cost account calculates by cost element or enables standard cost are
            // skipped; the map holds their accounts because the bills were loaded by the same ids.
            if (calByEleMap.get(costAcc.getLong("id")) || costAcc.getBoolean("enablestandardcost")) {
                // 启用按成本要素核算或启用标准成本核算的成本账户不处理
                continue;
            }
            DynamicObjectCollection entrys = info.getDynamicObjectCollection(entryName);
            for (DynamicObject entry : entrys) {
                // Entries of a standard cost account type keep their sub-entries untouched.
                if (AccountTypeEnum.STANDARDCOST.getValue().equals(entry.getString("accounttype"))) {
                    // 标准存货会计账簿的表体成本要素分录不进行处理
                    continue;
                }
                DynamicObjectCollection subEntryEntityColl = entry.getDynamicObjectCollection(subEntryName);
                DynamicObject subEntryEntity;
                // Reuses the first existing row and leaves any further rows as they are; an entry
                // without rows gets one.
                if (subEntryEntityColl.size() == 0) {
                    subEntryEntity = subEntryEntityColl.addNew();
                } else {
                    subEntryEntity = subEntryEntityColl.get(0);
                }
                // 设置成本要素信息
                subEntryEntity.set("costsubelement", materialDefaultElements[0]);
                subEntryEntity.set("costelement", materialDefaultElements[1]);

                subEntryEntity.set("sub_material", entry.getLong("material.id"));
                subEntryEntity.set("sub_baseunit", entry.getLong("baseunit.id"));
                // dealBigDecimal turns a missing amount into zero, so the sub-entry never receives
                // null.
                subEntryEntity.set("sub_baseqty", dealBigDecimal(entry.getBigDecimal("baseqty")));
                subEntryEntity.set("sub_price", dealBigDecimal(entry.getBigDecimal("price")));
                subEntryEntity.set("sub_amount", dealBigDecimal(entry.getBigDecimal("amount")));
                subEntryEntity.set("sub_costdiff", dealBigDecimal(entry.getBigDecimal("costdiff")));
                subEntryEntity.set("sub_yearinqty", dealBigDecimal(entry.getBigDecimal("yearinqty")));
                subEntryEntity.set("sub_yearincost", dealBigDecimal(entry.getBigDecimal("yearincost")));
                subEntryEntity.set("sub_yearincostdiff", dealBigDecimal(entry.getBigDecimal("yearincostdiff")));
                subEntryEntity.set("sub_yearissueqty", dealBigDecimal(entry.getBigDecimal("yearissueqty")));
                subEntryEntity.set("sub_yearissuecost", dealBigDecimal(entry.getBigDecimal("yearissuecost")));
                subEntryEntity.set("sub_yearissuecostdiff", dealBigDecimal(entry.getBigDecimal("yearissuecostdiff")));
            }
        }

        // Saves all loaded bills, including the skipped ones, which go back unchanged.
        SaveServiceHelper.save(initCalBills);
    }

    /**
     * 获取表体字段，使用entryName.fieldName格式进行拼接
     * @param entryName 分录名称
     * @return 格式化后的表体字段信息
     */
    private static String getEntryFields(String entryName) {
        // Example: "entryentity" yields
        // "entryentity.material,entryentity.baseunit,...,entryentity.yearissuecostdiff", and the
        // final substring drops the trailing comma.
        String selectEntryFields = "material,baseunit,baseqty,price,amount,costdiff,yearinqty,yearincost,yearincostdiff,yearissueqty,yearissuecost,yearissuecostdiff";
        StringBuilder sb = new StringBuilder();
        for(String field : selectEntryFields.split(",")) {
            sb.append(entryName).append('.').append(field).append(',');
        }
        String entryFieldsStr = sb.toString();
        return entryFieldsStr.substring(0, entryFieldsStr.length() - 1);
    }

    /**
     * 处理为null值的金额
     * @param value 需要处理的值
     * @return 处理后的值
     */
    private static BigDecimal dealBigDecimal(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    /**
     * 缓存物料成本要素
     * @param infos 需要缓存物料成本要素的单据
     * @param materialCostElementMap 物料关联成本要素的映射集合
     * @param accountCostTypeMap 成本账簿关联成本类别的映射集合
     * @return 缓存物料成本要素后生成的物料明细成本要素映射信息
     */
    public static Map<Long, List<Long[]>> cacheMaterialCostElements(DynamicObject[] infos, Map<String, Long[]> materialCostElementMap, Map<Long, Long> accountCostTypeMap) {
        // Assigns each entry id the list of pairs to create: every synced pair when the bill's
        // cost account calculates by cost element, otherwise a one-item list with the default
        // pair. The full list instance is shared by all such entries; materialCostElementMap and
        // accountCostTypeMap are not read here.
        Map<Long, List<Long[]>> entryCostSubElementMap = new HashMap<>();
        List<Long[]> costAllSubElements = new ArrayList<>();
        Long[] materialDefaultElements = CostElementHelper.getDefaultMaterialElements();
        String entityName = infos[0].getDataEntityType().getName();
        String entryName = "entry";
        // Adjustment, opening balance and standard cost difference bills keep entries in
        // entryentity; other entities use entry.
        if ("cal_costadjustbill".equals(entityName)  || "cal_costadjust_subentity".equals(entityName) || "cal_initbill".equals(entityName) || "cal_stdcostdiffbill".equals(entityName)) {
            entryName = "entryentity";
        }
        Set<String> dupSet = new HashSet<>();
        // Only sub-elements with syncflag "1" qualify, and the inner join drops those without an
        // element detail row.
        QFilter q = new QFilter("syncflag", "=", "1");
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(CostElementHelper.class.getName(), "cad_subelement",
                "id", q.toArray(), null)) {
            try (DataSet detailDataSet = QueryServiceHelper.queryDataSet(CostElementHelper.class.getName(), "cad_elementdetail",
                    "id,element,subelement", null, null)) {
                try (DataSet joinDataSet = dataSet.join(detailDataSet, JoinType.INNER).on("id", "subelement")
                        .select(new String[]{"id as subelement"}, new String[]{"element"})
                        .finish()) {
                    for (Row row : joinDataSet) {
                        // A sub-element listed twice with the same element is kept once; the same
                        // sub-element under two elements yields two pairs.
                        if (dupSet.contains(row.getLong("subelement") + "|" + row.getLong("element"))) {
                            continue;
                        }
                        costAllSubElements.add(new Long[]{row.getLong("subelement"), row.getLong("element")});
                        dupSet.add(row.getLong("subelement") + "|" + row.getLong("element"));
                    }
                }
            }
        }

        Map<Long, Boolean> paramMap = new HashMap<>();
        for (DynamicObject info : infos) {
            long costAccountId = info.getLong("costaccount_id");
            boolean calByCostElement = false;
            // paramMap caches the parameter per cost account, so ParamsHelper is asked once per
            // distinct account.
            if(paramMap.get(costAccountId) != null){
                calByCostElement = paramMap.get(costAccountId);
            }else{
                calByCostElement = ParamsHelper.getCostElementByCostAccount(costAccountId);
                paramMap.put(costAccountId, calByCostElement);
            }
            DynamicObjectCollection entrys = info.getDynamicObjectCollection(entryName);
            for (DynamicObject entry : entrys) {
                if (calByCostElement) {
                    entryCostSubElementMap.put(entry.getLong("id"), costAllSubElements);
                } else {
                    List<Long[]> costSubElements = new ArrayList<>();
                    costSubElements.add(materialDefaultElements);
                    entryCostSubElementMap.put(entry.getLong("id"), costSubElements);
                }
            }

        }
        return entryCostSubElementMap;

    }

    /**
     * 获取所有成本要素
     * @return 所有成本要素
     */
    public static List<Long[]> getAllCostEle4InitBill() {
        // Same synced pair list as in cacheMaterialCostElements, but ordered by the element
        // number.
        List<Long[]> costAllSubElements = new ArrayList<>();
        Set<String> dupSet = new HashSet<>();
        QFilter q = new QFilter("syncflag", "=", "1");
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(CostElementHelper.class.getName(), "cad_subelement",
                "id", q.toArray(), null)) {
            try (DataSet detailDataSet = QueryServiceHelper.queryDataSet(CostElementHelper.class.getName(), "cad_elementdetail",
                    "id,element,element.number as elementNumber,subelement", null, null)) {
                try (DataSet joinDataSet = dataSet.join(detailDataSet, JoinType.INNER).on("id", "subelement")
                        .select(new String[]{"id as subelement"}, new String[]{"element", "elementNumber"})
                        .finish()) {
                    // 按成本要素编码排序
                    DataSet orderDataSet = joinDataSet.orderBy(new String[] {"elementNumber"});
                    // With duplicates, the pair reached first in element number order is kept.
                    for (Row row : orderDataSet) {
                        if (dupSet.contains(row.getLong("subelement") + "|" + row.getLong("element"))) {
                            continue;
                        }
                        costAllSubElements.add(new Long[]{row.getLong("subelement"), row.getLong("element")});
                        dupSet.add(row.getLong("subelement") + "|" + row.getLong("element"));
                    }
                }
            }
        }

        return costAllSubElements;
    }

    /**
     * 获取所有成本要素编码字符串，格式为element|subelement
     * @return 所有成本要素编码拼接的字符串集合
     */
    public static Set<String> getAllCostEleStr() {
        Set<String> eleStrSet = new HashSet<>(8);
        QFilter q = new QFilter("syncflag", "=", "1");
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(CostElementHelper.class.getName(), "cad_subelement",
                "id", q.toArray(), null)) {
            try (DataSet detailDataSet = QueryServiceHelper.queryDataSet(CostElementHelper.class.getName(), "cad_elementdetail",
                    "id,element,subelement", null, null)) {
                try (DataSet joinDataSet = dataSet.join(detailDataSet, JoinType.INNER).on("id", "subelement")
                        .select(new String[]{"id as subelement"}, new String[]{"element"})
                        .finish()) {
                    for (Row row : joinDataSet) {
                        // The string puts the element first, the reverse of the Long[] pairs;
                        // element 7 with sub-element 3 gives "7|3", and the set removes repeats.
                        eleStrSet.add(row.getLong("element") + "|" + row.getLong("subelement"));
                    }
                }
            }
        }

        return eleStrSet;
    }

    /**
     * 获取物料关联的成本要素
     * @param infos 单据信息
     * @return 返回成本要素信息
     */
    public static Map<String, Long[]> getMaterialCostElement(DynamicObject[] infos) {
        // Collects materials and orgs from the bills, gathers the cost types of those orgs, and
        // resolves pairs through the org-based service lookup.
        Set<Long> materialIds = new HashSet<>();
        Set<Long> costTypes = new HashSet<>();
        Set<Long> orgIds = new HashSet<>(16);
        Map<String, Long[]> materialCostElementMap = new HashMap<>();

        String entityName = infos[0].getDataEntityType().getName();
        String entryName = "entry";
        if ("cal_costadjustbill".equals(entityName)  || "cal_costadjust_subentity".equals(entityName) || "cal_initbill".equals(entityName) || "cal_stdcostdiffbill".equals(entityName)) {
            entryName = "entryentity";
        }
        long calOrgId = 0L;
        for (DynamicObject info : infos) {
            // calOrgId is overwritten per bill, so only the last bill's org reaches the service,
            // while orgIds collects every org for the cost type lookup.
            calOrgId = info.getLong("calorg_id");
            orgIds.add(info.getLong("calorg_id"));
            // Cost records add the header storage org; adjustment, opening balance and difference
            // bills add each entry's storage org.
            if("cal_costrecord".equals(entityName) || "cal_costrecord_subentity".equals(entityName)) {
                orgIds.add(info.getLong("storageorgunit_id"));
            }
            DynamicObjectCollection entrys = info.getDynamicObjectCollection(entryName);
            for (DynamicObject entry : entrys) {
                long materialId = entry.getLong("material_id");
                materialIds.add(materialId);

                if ("cal_costadjustbill".equals(entityName)  || "cal_costadjust_subentity".equals(entityName) || "cal_initbill".equals(entityName) || "cal_stdcostdiffbill".equals(entityName)) {
                    orgIds.add(entry.getLong("storageorgunit.id"));
                }
            }
        }

        // Cost types of all collected orgs are merged into one set; the grouping key of the
        // returned map is not used.
        Map<String, Set<DynamicObject>> costTypeOrgs = ParamsHelper.getCostTypeByOrg(orgIds);
        for (Map.Entry<String, Set<DynamicObject>> costTypeOrgSet : costTypeOrgs.entrySet()) {
            for (DynamicObject costTypeOrg : costTypeOrgSet.getValue()) {
                costTypes.add(costTypeOrg.getLong("costtype.id"));
            }
        }

        materialCostElementMap.putAll(getCostElementsByMaterial(calOrgId, costTypes.toArray(new Long[0]), materialIds.toArray(new Long[0])));
        return materialCostElementMap;
    }

    /**
     * 根据费用项目和成本类别构建成本要素信息
     *
     * @param exitemSet   费用项目集合
     * @param costTypeSet 成本类别集合
     * @return 成本子要素、成本要素集合信息
     */
    public static Map<String, Long[]> buildExitemElement(Set<Long> exitemSet, Set<Long> costTypeSet) {
        Map<String, Long[]> exitemElementMap = new HashMap<>();
        Set<Long> elementSet = new HashSet<>();
        // Resolves the default type 002 sub-element first; its pair seeds every cost type and
        // expense item key.
        long defaultId = CostElementHelper.getDefaultElement();

        //查询子要素对应的要素
        DynamicObject elementInfo = QueryServiceHelper.queryOne("cad_elementdetail", "element.id,subelement.id", new QFilter("subelement", "=", defaultId).toArray());
        long defaultElementId = elementInfo.getLong("element.id");

        //子要素对应的要素信息
        Map<Long, Long> exitemDetailMap = new HashMap<>();
        exitemDetailMap.put(defaultId, defaultElementId);
        Long[] defaultElements = new Long[]{defaultId, defaultElementId};

        // Pre-fill, so an expense item without configuration for a cost type still maps to the
        // default pair.
        for (long expensEitemId : exitemSet) {
            for (long costTypeId : costTypeSet) {
                exitemElementMap.put(costTypeId + "|" + expensEitemId, defaultElements);
            }
        }
        try {
            //过滤条件
            QFilter filter = new QFilter("expenseitem", "in", exitemSet);
            filter.and("costtype", "in", costTypeSet);
            DynamicObjectCollection exitemElementList = QueryServiceHelper.query("cad_subelemententry", "costtype.id,subelement.id,expenseitem.id", filter.toArray());

            for (DynamicObject exitemElement : exitemElementList) {
                elementSet.add(exitemElement.getLong("subelement.id"));
            }
            // The default sub-element is included so its element is also refreshed from the same
            // query.
            elementSet.add(defaultId);
            DynamicObjectCollection exitemDetailList = QueryServiceHelper.query("cad_elementdetail",
                    "element.id,subelement.id", new QFilter("subelement", "in", elementSet).toArray());
            for (DynamicObject exitemDetail : exitemDetailList) {
                exitemDetailMap.put(exitemDetail.getLong("subelement.id"), exitemDetail.getLong("element.id"));
            }

            //按照成本类别+费用项目、费用项目维度设置缓存
            for (DynamicObject dynamic : exitemElementList) {
                long subelementId = dynamic.getLong("subelement.id");
                long costTypeId = dynamic.getLong("costtype.id");
                long expensEitemId = dynamic.getLong("expenseitem.id");
                // A zero sub-element is replaced by the default; a sub-element without an element
                // detail row maps to a null element.
                if (subelementId == 0) {
                    subelementId = defaultId;
                }
                exitemElementMap.put(costTypeId + "|" + expensEitemId, new Long[]{subelementId, exitemDetailMap.get(subelementId)});
                // The "0|" key is written only for expense items with at least one configuration
                // row, and always with the default pair rather than the configured one. Example:
                // item 8 configured for cost type 5 gives "5|8" the configured pair and "0|8" the
                // default pair.
                exitemElementMap.put("0|" + expensEitemId, new Long[]{defaultId, exitemDetailMap.get(defaultId)});
            }
        } catch (Exception ex) {
            // 查询异常时忽略，使用默认成本要素
        }
        return exitemElementMap;
    }

    /**
     * 查询类型为002的默认成本子要素
     *
     * @return long 默认成本子要素id
     */
    public static Long getDefaultElement() {
        // Returns the first sub-element of type "002" flagged as default and synced, or a fixed id
        // when none is configured.
        long defaultId = 0L;
        DynamicObjectCollection subElements = QueryServiceHelper.query(
                "cad_subelement", "id",
                new QFilter("type", "=", "002").and("defaultvalue", "=", '1').and("syncflag", "=", "1").toArray()
        );
        if (subElements.isEmpty()) {
            defaultId = 773175492709890048L;
        } else {
            defaultId = subElements.get(0).getLong("id");
        }
        return defaultId;
    }

    /**
     * 获取原辅材料默认的成本要素
     *
     * @return Long[] 成本子要素和成本要素
     */
    public static Long[] getDefaultMaterialElements() {
        // A fresh array is created per call, so changing one result does not affect another call's
        // result; the layout is {subElement, element}.
        Long[] elements = new Long[]{773175233367685120L, 773126985240072192L};
        return elements;
    }

    /**
     * 获取委外加工默认的成本要素
     *
     * @return Long[] 成本子要素和成本要素
     */
    public static Long[] getOutSourceProcessElements() {
        // Same {subElement, element} layout as the default material pair, with its own fixed ids.
        Long[] elements = new Long[]{773176488857077760L, 773173574319126528L};
        return elements;
    }
    /**
     * 根据子要素获取要素ID
     * @param costSubElementId 成本子要素id
     * @return 成本要素id
     */
    public static Long getCostElementBySub(Long costSubElementId) {
        // Loads the element detail row for the sub-element and returns the id of its element.
        QFilter filter = new QFilter("subelement", "=", costSubElementId);
        DynamicObject costEleDy = BusinessDataServiceHelper.loadSingle("cad_elementdetail",
                "element",filter.toArray() );
        return costEleDy.getDynamicObject("element").getLong("ID");
    }
    /**
     * For standard cost difference bills: writes per entry a JSON record of all its adjustment
     * details, the thirteen diff sums and their total into t_cal_stdcostdiffentry in one batch.
     */
    public static void insertDiffbillCostElements(DynamicObject[] infos,
                                                  Map<Long, Set<CostAdjustDetailParams>> costEntryIdDetailParamMap) {
        String entryName = "entryentity";
        //更新库数据集合
        List<Object[]> paramList = new ArrayList<>();
        for (DynamicObject info : infos) {
            DynamicObjectCollection entrys = info.getDynamicObjectCollection(entryName);
            for (DynamicObject entry : entrys) {
                long entryId = entry.getLong("id");
                // An entry with no or an empty detail set gets a null JSON value and zero for
                // every sum.
                Set<CostAdjustDetailParams> costAdjustDetailParams = costEntryIdDetailParamMap.get(entryId);
                //按要素分类汇总调整金额
                BigDecimal diff_g = BigDecimal.ZERO;
                BigDecimal diff_h = BigDecimal.ZERO;
                BigDecimal diff_k = BigDecimal.ZERO;
                BigDecimal diff_p = BigDecimal.ZERO;
                BigDecimal diff_q = BigDecimal.ZERO;
                BigDecimal diff_r = BigDecimal.ZERO;
                BigDecimal diff_m = BigDecimal.ZERO;
                BigDecimal diff_s = BigDecimal.ZERO;
                BigDecimal diff_t = BigDecimal.ZERO;
                BigDecimal diff_c = BigDecimal.ZERO;
                BigDecimal diff_x = BigDecimal.ZERO;
                BigDecimal diff_w = BigDecimal.ZERO;
                BigDecimal diff_y = BigDecimal.ZERO;

                //成本调整明细数据
                String oldValueStr = null;
                int seq = 1;
                if (costAdjustDetailParams != null && !costAdjustDetailParams.isEmpty()) {
                    //记录明细数据
                    for (CostAdjustDetailParams param : costAdjustDetailParams) {
                        // The JSON covers every detail, including the ones skipped from the sums
                        // below; seq numbers follow the set's iteration order.
                        oldValueStr = JSONDataHelper.JsonFieldData(oldValueStr, param, seq++);
                    }
                    for (CostAdjustDetailParams param : costAdjustDetailParams) {
                        Object costElementId = param.getCostElementId();
                        Object costSubElementId = param.getCostSubElementId();
                        if (null == costElementId || null == costSubElementId) {
                            continue;
                        }
                        // Element ids are compared through their string form, so any id object
                        // whose text is a number works. Example: details with element 0 and diff_g
                        // 5, and with valid ids, diff_g 3 and diff_h 2 give diff_g 3, diff_h 2 and
                        // a total of 5.
                        if (Long.parseLong(String.valueOf(costElementId)) == 0 || Long.parseLong(String.valueOf(costSubElementId)) == 0) {
                            //要素或子要素为空的明细不计入汇总
                            continue;
                        }
                        if (param.getDdiff_g() != null) {
                            diff_g = diff_g.add(param.getDdiff_g());
                        }
                        if (param.getDdiff_h() != null) {
                            diff_h = diff_h.add(param.getDdiff_h());
                        }
                        if (param.getDdiff_k() != null) {
                            diff_k = diff_k.add(param.getDdiff_k());
                        }
                        if (param.getDdiff_p() != null) {
                            diff_p = diff_p.add(param.getDdiff_p());
                        }
                        if (param.getDdiff_q() != null) {
                            diff_q = diff_q.add(param.getDdiff_q());
                        }
                        if (param.getDdiff_r() != null) {
                            diff_r = diff_r.add(param.getDdiff_r());
                        }
                        if (param.getDdiff_m() != null) {
                            diff_m = diff_m.add(param.getDdiff_m());
                        }
                        if (param.getDdiff_s() != null) {
                            diff_s = diff_s.add(param.getDdiff_s());
                        }
                        if (param.getDdiff_t() != null) {
                            diff_t = diff_t.add(param.getDdiff_t());
                        }
                        if (param.getDdiff_c() != null) {
                            diff_c = diff_c.add(param.getDdiff_c());
                        }
                        if (param.getDdiff_x() != null) {
                            diff_x = diff_x.add(param.getDdiff_x());
                        }
                        if (param.getDdiff_w() != null) {
                            diff_w = diff_w.add(param.getDdiff_w());
                        }
                        if (param.getDdiff_y() != null) {
                            diff_y = diff_y.add(param.getDdiff_y());
                        }
                    }

                }
                // The total adds all thirteen sums, each zero unless a counted detail supplied it.
                BigDecimal totalAdjustamt = BigDecimal.ZERO;
                //汇总调整金额
                totalAdjustamt = diff_g.add(diff_h)
                        .add(diff_k)
                        .add(diff_p)
                        .add(diff_q)
                        .add(diff_r)
                        .add(diff_m)
                        .add(diff_s)
                        .add(diff_t)
                        .add(diff_c)
                        .add(diff_x)
                        .add(diff_w)
                        .add(diff_y);
                // Value order matches the placeholders: JSON, total, the thirteen sums in column
                // order, then the entry id.
                paramList.add(new Object[]{oldValueStr, totalAdjustamt,diff_g, diff_h, diff_k, diff_p, diff_q, diff_r, diff_m, diff_s, diff_t, diff_c, diff_x, diff_w, diff_y, entryId});
            }
        }

        //更新入库
        String sql = "update t_cal_stdcostdiffentry "
                + "set fsubentryentity = ?,fadjustamt = ?,fdiff_g = ?,fdiff_h = ?,fdiff_k = ?,fdiff_p = ?,fdiff_q = ?,fdiff_r = ?,fdiff_m = ?,fdiff_s = ?,fdiff_t = ?,fdiff_c = ?,fdiff_x = ?,fdiff_w = ?,fdiff_y = ? "
                + "where fentryid = ?";
        if (paramList == null || paramList.size() == 0) {
            //无需更新
        } else {
            DB.executeBatch(CommonUtils.getCalDBRouteKey(), sql, paramList);
        }
    }
    /**
     * Like calCostRecordCost it rewrites the four totals from the detail sums, and also rewrites
     * the cost price source and designated flag according to type.
     */
    public static void calCostpricesourceRecordCost(Long[] entryIds , String type) {
        String sql = "update t_cal_calcostrecordentry set funitactualcost = ?,factualcost = ?,funitstandardcost = ?,fstandardcost = ?,fcostpricesource = ?,fdesignatedcost = ? where fentryid = ?";

        try (DataSet dataSet = QueryServiceHelper.queryDataSet(CostElementHelper.class.getName(), "cal_costrecord_detail",
                "entryid,standardcost,actualcost,unitstandardcost,unitactualcost", new QFilter("entryid", "in", entryIds).toArray(), null)) {
            try (DataSet costRecordDataSet = QueryServiceHelper.queryDataSet(CostElementHelper.class.getName(), "cal_costrecord",
                    "localcurrency.priceprecision,entry.id,entry.baseqty,entry.costpricesource as costpricesource", new QFilter("entry.id", "in", entryIds).toArray(), null)) {
                try (DataSet groupDataSet = dataSet.groupBy(new String[]{"entryid"}).sum("standardcost").sum("actualcost").sum("unitstandardcost").sum("unitactualcost").finish()) {
                    Map<Long, BigDecimal> standardMap = new HashMap<Long, BigDecimal>();
                    Map<Long, BigDecimal> actualMap = new HashMap<Long, BigDecimal>();
                    Map<Long, BigDecimal> unitStandardMap = new HashMap<Long, BigDecimal>();
                    Map<Long, BigDecimal> unitActualMap = new HashMap<Long, BigDecimal>();
                    for (Row row : groupDataSet) {
                        standardMap.put(row.getLong("entryid"), row.getBigDecimal("standardcost"));
                        actualMap.put(row.getLong("entryid"), row.getBigDecimal("actualcost"));
                        unitStandardMap.put(row.getLong("entryid"), row.getBigDecimal("unitstandardcost"));
                        unitActualMap.put(row.getLong("entryid"), row.getBigDecimal("unitactualcost"));
                    }
                    List<Object[]> paramList = new ArrayList<>();
                    for (Row row : costRecordDataSet) {
                        long entryId = row.getLong("entry.id");
                        BigDecimal standardcost = standardMap.get(entryId);
                        BigDecimal actualcost = actualMap.get(entryId);
                        BigDecimal unitStandardCost = unitStandardMap.get(entryId);
                        BigDecimal unitActualCost = unitActualMap.get(entryId);
                        String costpricesource = null;
                        // Any type other than the four below keeps the stored source and writes
                        // "0" as the designated flag.
                        String designated = "0";
                        costpricesource = row.getString("costpricesource");
                        // PurWriteOff passes the stored source and PAY_ABLE_SPECIFICATION to
                        // getCostPriceSourceValue and takes the designated flag from that enum
                        // constant.
                        if("PurWriteOff".equals(type)){
                            costpricesource =  CostPriceSourceTypeEnum.getCostPriceSourceValue(costpricesource,CostPriceSourceTypeEnum.PAY_ABLE_SPECIFICATION.getValue());
                            designated = CostPriceSourceTypeEnum.PAY_ABLE_SPECIFICATION.getDesignated();
                        }
                        else if("UnCostEstimate".equals(type))
                        {
                            // UnCostEstimate passes the source and FEE_TEMP_SPECIFICATION to
                            // getDeleteCostPriceSourceValue, then derives the designated flag from
                            // the resulting source.
                            costpricesource = CostPriceSourceTypeEnum.getDeleteCostPriceSourceValue(costpricesource,CostPriceSourceTypeEnum.FEE_TEMP_SPECIFICATION.getValue());
                            designated  = CostPriceSourceTypeEnum.getDesignatedByCostPriceSource(costpricesource);
                        }
                        else if("FeeBackShare".equals(type))//非暂估分摊
                        {
                            // FeeBackShare does the same with FEE_SHARE_SPECIFICATION, again
                            // deriving the flag from the resulting source.
                            costpricesource = CostPriceSourceTypeEnum.getDeleteCostPriceSourceValue(costpricesource,CostPriceSourceTypeEnum.FEE_SHARE_SPECIFICATION.getValue());
                            designated  = CostPriceSourceTypeEnum.getDesignatedByCostPriceSource(costpricesource);
                        }
                        else if("ExpenseItemFeeShare".equals(type))//费用项目分摊
                        {
                            // ExpenseItemFeeShare passes FEE_SHARE_SPECIFICATION to
                            // getCostPriceSourceValue and uses that constant's designated flag.
                            costpricesource = CostPriceSourceTypeEnum.getCostPriceSourceValue(costpricesource,CostPriceSourceTypeEnum.FEE_SHARE_SPECIFICATION.getValue());
                            designated = CostPriceSourceTypeEnum.FEE_SHARE_SPECIFICATION.getDesignated();
                        }
                        paramList.add(new Object[]{unitActualCost, actualcost, unitStandardCost, standardcost, costpricesource,designated,entryId});
                    }
                    // As in calCostRecordCost, every entry the cost record query returns is
                    // written, and entries without detail rows get null totals.
                    DB.executeBatch(CommonUtils.getCalDBRouteKey(), sql, paramList);
                }
            }
        }

    }

}
