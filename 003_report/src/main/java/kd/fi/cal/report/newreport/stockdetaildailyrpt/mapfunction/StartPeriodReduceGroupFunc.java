/*
 * Reduces one group of report rows into the business-document rows that pass a bill-type filter,
 * plus one opening-balance row. For each row, reduce reads the dimension ids. It sums opening
 * quantity and actual cost from rows whose bizentityobject is "balance", and forwards other rows
 * to the collector only when their bizentityobject matches the sed and rec bill types in the
 * param. After the loop it emits one row tagged "period" carrying those sums. The constructor's
 * rowMeta is used to read input rows and is also returned by getResultRowMeta, so both kinds of
 * output row share one layout.
 */
package kd.fi.cal.report.newreport.stockdetaildailyrpt.mapfunction;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.fi.cal.report.newreport.stockdetaildailyrpt.StockDetailDailyReportUtils;
import kd.fi.cal.report.newreport.stockdetaildailyrpt.StockDetailDailyRptParam;

public class StartPeriodReduceGroupFunc  extends GroupReduceFunction {

    private RowMeta rowMeta;
    /**
     * Written only into billtypename of the opening row.
     */
    private String showField;
    private StockDetailDailyRptParam param;
    public StartPeriodReduceGroupFunc(RowMeta rowMeta,String showField,StockDetailDailyRptParam param){
        this.rowMeta=rowMeta;
        this.showField=showField;
        this.param=param;
    }
    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        // Running totals over all balance rows of the group; they start at zero, so a group with
        // no balance row gives zero in the opening row's bak fields.
        BigDecimal periodbeginqtySum = BigDecimal.ZERO;
        BigDecimal periodbeginactualcostSum = BigDecimal.ZERO;
        BigDecimal periodbeginqty;
        BigDecimal periodbeginactualcost;
        List <Integer> periodNumber = param.getPeriodNumber();
        // Sorts the list returned by the param in place so the earliest period number comes first;
        // an empty list makes get(0) throw IndexOutOfBoundsException.
        Collections.sort(periodNumber);
        // Split as year times 100 plus period below: 202403 gives year 2024 and period 3 when no
        // balance row supplies them.
        Integer yearPeriod = periodNumber.get(0);
        Iterator<RowX> iterator = iterable.iterator();
        Long material=null,costaccount=null,calorg=null,baseunit=null,currency=null,materialgroup=0L;
        Integer year=0,month=0;
        String bizEntityObject;
        // 业务单据数据处理
        Set<String> sedSpBills = param.getSedSpBills();
        Set<String> recSpBills = param.getRecSpBills();
        // Merges the rec bill types into the sed set so the filter below accepts both; addAll
        // modifies the returned set object itself.
        sedSpBills.addAll(recSpBills);
        while (iterator.hasNext()){
            RowX row = iterator.next();
            //获取维度部分信息
            material = StockDetailDailyReportUtils.getRowValue(row, rowMeta, "material") == null ? 0 : Long.parseLong(StockDetailDailyReportUtils.getRowValue(row, rowMeta, "material").toString());
            costaccount = StockDetailDailyReportUtils.getRowValue(row, rowMeta, "costaccount") == null ? 0 : Long.parseLong(StockDetailDailyReportUtils.getRowValue(row, rowMeta, "costaccount").toString());
            calorg = StockDetailDailyReportUtils.getRowValue(row, rowMeta, "calorg") == null ? 0 : Long.parseLong(StockDetailDailyReportUtils.getRowValue(row, rowMeta, "calorg").toString());
            baseunit = StockDetailDailyReportUtils.getRowValue(row, rowMeta, "baseunit") == null ? 0 : Long.parseLong(StockDetailDailyReportUtils.getRowValue(row, rowMeta, "baseunit").toString());
            currency = StockDetailDailyReportUtils.getRowValue(row, rowMeta, "currency") == null ? 0 : Long.parseLong(StockDetailDailyReportUtils.getRowValue(row, rowMeta, "currency").toString());
            materialgroup = StockDetailDailyReportUtils.getRowValue(row, rowMeta, "materialgroup") == null ? 0 : Long.parseLong(StockDetailDailyReportUtils.getRowValue(row, rowMeta, "materialgroup").toString());

            bizEntityObject = (String) StockDetailDailyReportUtils.getRowValue(row, rowMeta, "bizentityobject");
            if ("balance".equals(bizEntityObject)){
                // Year and month come from the last balance row read; if they stay 0 the opening
                // row falls back to the first period number.
                year = StockDetailDailyReportUtils.getRowValue(row, rowMeta, "year") == null ? 0 : Integer.parseInt(StockDetailDailyReportUtils.getRowValue(row, rowMeta, "year").toString());
                month = StockDetailDailyReportUtils.getRowValue(row, rowMeta, "month") == null ? 0 : Integer.parseInt(StockDetailDailyReportUtils.getRowValue(row, rowMeta, "month").toString());
                periodbeginqty = StockDetailDailyReportUtils.getBigDecimalDefaultOrValue(row, rowMeta, "periodbeginqty");
                periodbeginactualcost = StockDetailDailyReportUtils.getBigDecimalDefaultOrValue(row, rowMeta, "periodbeginactualcost");
                periodbeginqtySum = periodbeginqtySum.add(periodbeginqty);
                periodbeginactualcostSum = periodbeginactualcostSum.add(periodbeginactualcost);
            }else {
                // Allowed names are each configured bill type plus its _pre and _next forms, with
                // cal_costadjustbill replaced by cal_costadjust_subentity; the set is rebuilt for
                // every non-balance row.
                Set<String> cur = new HashSet<>();
                if (!sedSpBills.isEmpty()) {
                    for (String select : sedSpBills) {
                        if ("cal_costadjustbill".equals(select)) {
                            select = "cal_costadjust_subentity";
                        }
                        cur.add(select);
                        cur.add(select + "_pre");
                        cur.add(select + "_next");
                    }
                    if (cur.contains(bizEntityObject)) {
                        collector.collect(row);
                    }
                }else {
                    // With no bill types configured, every non-balance row passes through
                    // unchanged.
                    collector.collect(row);
                }
            }
        }
        //期初部分
        RowX row = new RowX(rowMeta.getFieldCount());
        int yearValue = year == null ? 0 : Integer.parseInt(year.toString());
        int yearPeriodValue = yearPeriod == null ? 0 : Integer.parseInt(yearPeriod.toString());
        // Example: no balance row and first period 202401 give year 2024 and yearshow "2024"; a
        // balance row with year 2023 gives 2023 for both.
        StockDetailDailyReportUtils.setRowValue(row, rowMeta, "year", yearValue == 0 ? yearPeriodValue / 100 : yearValue);
        StockDetailDailyReportUtils.setRowValue(row, rowMeta, "yearshow", yearValue == 0 ? String.valueOf(yearPeriodValue / 100) : String.valueOf(yearValue));
        StockDetailDailyReportUtils.setRowValue(row, rowMeta, "material", material);
        StockDetailDailyReportUtils.setRowValue(row, rowMeta, "materialgroup", materialgroup);
        int monthValue = month == null ? 0 : Integer.parseInt(month.toString());
        // Month and period share one value; with first period 202401 and no balance month it is 1.
        StockDetailDailyReportUtils.setRowValue(row, rowMeta, "month", monthValue == 0 ? yearPeriodValue % 100 : monthValue);
        StockDetailDailyReportUtils.setRowValue(row, rowMeta, "period", monthValue == 0 ? yearPeriodValue % 100 : monthValue);
        StockDetailDailyReportUtils.setRowValue(row, rowMeta, "costaccount", costaccount);
        StockDetailDailyReportUtils.setRowValue(row, rowMeta, "calorg", calorg);
        StockDetailDailyReportUtils.setRowValue(row, rowMeta, "baseunit", baseunit);
        StockDetailDailyReportUtils.setRowValue(row, rowMeta, "currency", currency);
        // The opening row's begin and in fields are zero; the summed quantity and cost travel only
        // in the bak fields set next.
        StockDetailDailyReportUtils.setRowValue(row, rowMeta, "periodinqty", BigDecimal.ZERO);
        StockDetailDailyReportUtils.setRowValue(row, rowMeta, "periodbeginqty", BigDecimal.ZERO);
        StockDetailDailyReportUtils.setRowValue(row, rowMeta, "periodinamount", BigDecimal.ZERO);
        StockDetailDailyReportUtils.setRowValue(row, rowMeta, "periodbeginactualcost", BigDecimal.ZERO);
        StockDetailDailyReportUtils.setRowValue(row, rowMeta, "periodinqtybak", periodbeginqtySum);
        StockDetailDailyReportUtils.setRowValue(row, rowMeta, "periodinamountbak", periodbeginactualcostSum);
        StockDetailDailyReportUtils.setRowValue(row, rowMeta, "billtypename", showField);
        StockDetailDailyReportUtils.setRowValue(row, rowMeta, "bizentityobject", "period");
        StockDetailDailyReportUtils.setRowValue(row, rowMeta, "priorityorder_first", "0");
        StockDetailDailyReportUtils.setRowValue(row, rowMeta, "priorityorder", "0");
        // Emitted once per group, after all forwarded rows, with bizentityobject "period" and both
        // priority order fields set to the string "0".
        collector.collect(row);
    }

    /**
     * Same layout as the constructor received, matching both the forwarded input rows and the
     * opening row built from it.
     */
    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
