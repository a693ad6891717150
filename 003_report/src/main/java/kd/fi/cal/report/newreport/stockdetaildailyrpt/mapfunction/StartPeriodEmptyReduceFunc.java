/*
 * Fills gaps in the opening rows of one group. Every non-ignored row is passed through while the
 * (year, period) pairs of its "period" rows are recorded, and then each requested period without
 * such a row gets a synthetic zero-valued opening row. The requested periods come from the report
 * parameter as yyyymm numbers, which copyMap decodes into a year-to-periods map. Rows of ignored
 * object types are emitted at once and take no part in the recording or in the identity fields
 * copied into the new rows.
 */
package kd.fi.cal.report.newreport.stockdetaildailyrpt.mapfunction;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.fi.cal.report.newreport.stockdetaildailyrpt.StockDetailDailyRptParam;
import kd.fi.cal.report.newreport.stockdetailrpt.StockDetailUtils;

/**
 * 处理开始期间进出库为空的情况
 */
public class StartPeriodEmptyReduceFunc extends GroupReduceFunction {

    /**
     * Supplies the requested periods through getPeriodNumber.
     */
    private StockDetailDailyRptParam param;
    private RowMeta rowMeta;
    /**
     * Written to billtypename of each added opening row.
     */
    private String showTitle;
    private List<String> ignoreObjects;

    public StartPeriodEmptyReduceFunc(RowMeta rowMeta, StockDetailDailyRptParam param,String showTitle, List<String> ignoreObjects) {
        this.rowMeta = rowMeta;
        this.param = param;
        this.showTitle = showTitle;
        this.ignoreObjects = ignoreObjects;
    }

    // 为查询范围内没有期初行的期间补一行空的期初记录
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        // Maps each year to the opening periods actually found in this group, without duplicates.
        Map<Integer, List<Integer>> cur = new HashMap<>(16);
        // A fresh map with new lists, so the removeAll below never alters the parameter's own
        // period list.
        Map<Integer, List<Integer>> yearAndPeriod = copyMap(param.getPeriodNumber());
        // Identity values are overwritten by each non-ignored row, so the added rows take them
        // from the last one; if no such row arrives they stay 0.
        Long material = 0L;
        Long calorg = 0L;
        Long costaccount = 0L;
        Long baseunit = 0L;
        Long currency = 0L;
        Long materialgroup = 0L;
        Iterator<RowX> iterator = iterable.iterator();
        while (iterator.hasNext()) {
            RowX row = iterator.next();
            String bizEntityObject = (String)StockDetailUtils.getRowValue(row, rowMeta, "bizentityobject");
            if (ignoreObjects.contains(bizEntityObject)) {
                collector.collect(row);
                continue;
            }
            int year = StockDetailUtils.getRowValue(row, rowMeta, "year") == null ? 0 : Integer.parseInt(StockDetailUtils.getRowValue(row, rowMeta, "year").toString());
            Integer curPeriod = StockDetailUtils.getRowValue(row, rowMeta, "period") == null ? 0 : Integer.parseInt(StockDetailUtils.getRowValue(row, rowMeta, "period").toString());
            material = StockDetailUtils.getRowValue(row, rowMeta, "material") == null ? 0L : Long.parseLong(StockDetailUtils.getRowValue(row, rowMeta, "material").toString());
            costaccount = StockDetailUtils.getRowValue(row, rowMeta, "costaccount") == null ? 0L : Long.parseLong(StockDetailUtils.getRowValue(row, rowMeta, "costaccount").toString());
            calorg = StockDetailUtils.getRowValue(row, rowMeta, "calorg") == null ? 0L : Long.parseLong(StockDetailUtils.getRowValue(row, rowMeta, "calorg").toString());
            // Unlike the other ids, baseunit and materialgroup become null rather than 0 when the
            // field is empty, and the added rows copy that null.
            baseunit = StockDetailUtils.getRowValue(row, rowMeta, "baseunit") == null ? null : Long.parseLong(StockDetailUtils.getRowValue(row, rowMeta, "baseunit").toString());
            currency = StockDetailUtils.getRowValue(row, rowMeta, "currency") == null ? 0L : Long.parseLong(StockDetailUtils.getRowValue(row, rowMeta, "currency").toString());
            materialgroup = StockDetailUtils.getRowValue(row, rowMeta, "materialgroup") == null ? null : Long.parseLong(StockDetailUtils.getRowValue(row, rowMeta, "materialgroup").toString());
            String bizentityobject = StockDetailUtils.getStringDefaultOrValue(row, rowMeta, "bizentityobject");
            // Only opening rows mark a period as covered; movement rows in a period without one
            // still leave that period to be filled.
            if ("period".equals(bizentityobject)) {
                if (!cur.containsKey(year)) {
                    List<Integer> list = new ArrayList<>(16);
                    list.add(curPeriod);
                    cur.put(year, list);
                } else {
                    List<Integer> list = cur.get(year);
                    if (!list.contains(curPeriod)){
                        list.add(curPeriod);
                    }
                }
            }
            // Every non-ignored row is emitted unchanged, so the added rows always come after the
            // group's real rows.
            collector.collect(row);
        }

        // Example: requested 202401, 202402 and 202403 with a single opening row for 2024 period 1
        // leave [2, 3], so two rows are added for periods 2 and 3. A year with no opening row at
        // all keeps all of its requested periods.
        for (Map.Entry<Integer, List<Integer>> entry : yearAndPeriod.entrySet()) {
            Integer year = entry.getKey();
            List<Integer> totalPeriods = entry.getValue();
            List<Integer> curPeriod = cur.get(year);
            if (curPeriod != null) {
                totalPeriods.removeAll(curPeriod);
            }
            if (totalPeriods != null && !totalPeriods.isEmpty()) {
                for (Integer restPeriod : totalPeriods) {
                    RowX row = new RowX(rowMeta.getFieldCount());
                    StockDetailUtils.setRowValue(row,rowMeta, "year", year);
                    StockDetailUtils.setRowValue(row,rowMeta, "material", material);
                    StockDetailUtils.setRowValue(row,rowMeta, "materialgroup", materialgroup);
                    StockDetailUtils.setRowValue(row,rowMeta, "baseunit", baseunit);
                    StockDetailUtils.setRowValue(row,rowMeta, "currency", currency);
                    // month and period both take the period number.
                    StockDetailUtils.setRowValue(row,rowMeta, "month", restPeriod);
                    StockDetailUtils.setRowValue(row,rowMeta, "period", restPeriod);
                    StockDetailUtils.setRowValue(row,rowMeta, "calorg", calorg);
                    StockDetailUtils.setRowValue(row,rowMeta, "costaccount", costaccount);
                    // 排除了期初和基准期间，其余无进出库期间的进出单据金额和数量字段为0
                    StockDetailUtils.setRowValue(row,rowMeta, "periodinqty", BigDecimal.ZERO);
                    StockDetailUtils.setRowValue(row,rowMeta, "periodbeginqty", BigDecimal.ZERO);
                    StockDetailUtils.setRowValue(row,rowMeta, "periodinamount", BigDecimal.ZERO);
                    StockDetailUtils.setRowValue(row,rowMeta, "periodbeginactualcost", BigDecimal.ZERO);
                    StockDetailUtils.setRowValue(row, rowMeta, "periodinqtybak", BigDecimal.ZERO);
                    StockDetailUtils.setRowValue(row, rowMeta, "periodinamountbak", BigDecimal.ZERO);
                    StockDetailUtils.setRowValue(row, rowMeta, "billtypename", showTitle);
                    StockDetailUtils.setRowValue(row, rowMeta, "bizentityobject", "period");
                    // 排序优先级，数字小在前面
                    StockDetailUtils.setRowValue(row, rowMeta, "priorityorder_first", "0");
                    collector.collect(row);
                }
            }
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }

    /**
     * Splits each yyyymm value with integer division and remainder, so 202403 gives year 2024,
     * period 3. A period repeated within a year is kept once, and a value under 100 lands in year
     * 0.
     */
    public Map<Integer, List<Integer>> copyMap(List<Integer> periodNumber) {
        Map<Integer, List<Integer>> copy = new HashMap<>(16);
        for (Integer yearPeriod : periodNumber) {
            int year = yearPeriod / 100;
            int period = yearPeriod % 100;
            if (!copy.containsKey(year)) {
                List<Integer> list = new ArrayList<>(16);
                list.add(period);
                copy.put(year, list);
            } else {
                List<Integer> list = copy.get(year);
                if (!list.contains(period)) {
                    list.add(period);
                }
                copy.put(year, list);
            }
        }
        return copy;
    }

}
