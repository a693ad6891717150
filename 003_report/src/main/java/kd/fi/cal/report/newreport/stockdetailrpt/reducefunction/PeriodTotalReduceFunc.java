/*
 * Group reduce step that passes rows through and appends one summary row built from the rows whose
 * bizentityobject is in targetField. Rows outside targetField are collected unchanged. Targeted
 * rows set the summary's key fields, with the last row seen winning and month keeping the highest
 * value. Targeted "period_all" rows also add their in and out quantity and amount to running
 * totals and are not collected themselves. After the loop the summary row is collected, tagged
 * "year_total", so the group comes out without its period_all rows and with one total row.
 */
package kd.fi.cal.report.newreport.stockdetailrpt.reducefunction;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.fi.cal.report.newreport.stockdetailrpt.StockDetailUtils;

/**
 * 按期分组合计
 */
public class PeriodTotalReduceFunc extends GroupReduceFunction {
    /**
     * Used both to read and write fields by name and to size the new row. Returned as the result
     * meta, so the summary row has the same columns as the input.
     */
    private RowMeta rowMeta;
    private String showTitle;
    /**
     * bizentityobject values whose rows feed the summary's keys and sums; any other row passes
     * straight through.
     */
    private List<String> targetField;

    public PeriodTotalReduceFunc(RowMeta rowMeta, String showTitle, List<String> targetField){
        this.rowMeta = rowMeta;
        this.showTitle = showTitle;
        this.targetField = targetField;
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        Iterator<RowX> iterator=iterable.iterator();
        BigDecimal sum_periodinqty = BigDecimal.ZERO; //本期收入总数量
        BigDecimal sum_periodinamount = BigDecimal.ZERO; //本期收入总金额
        BigDecimal sum_periodoutqty = BigDecimal.ZERO; //本期发出总数量
        BigDecimal sum_periodoutamount = BigDecimal.ZERO; //本期发出总金额
        // Defaults that stay in place when no targeted row arrives; the summary row is still
        // collected, with zero keys and zero sums.
        Integer year = 0;
        Integer month = 0;
        Long material = 0L;
        Long costaccount = 0L;
        Long calorg = 0L;
        Long baseunit = 0L;
        Long currency = 0L;
        Long materialgroup = 0L;
        String materialmodelnum = null;
        while (iterator.hasNext()){
            RowX row=iterator.next();
            String bizEntityObject = (String) StockDetailUtils.getRowValue(row,rowMeta,"bizentityobject");
            if(!targetField.contains(bizEntityObject)){
                collector.collect(row);
                continue;
            }

            // Keys other than month take the last targeted row's value, so this relies on the
            // group sharing them. Month keeps the maximum: rows with months 3, 5 and 4 give 5.
            year = StockDetailUtils.getRowValue(row,rowMeta,"year")==null?0:Integer.parseInt(StockDetailUtils.getRowValue(row,rowMeta,"year").toString());
            month = Math.max(month, StockDetailUtils.getRowValue(row,rowMeta,"month")==null?0:Integer.parseInt(StockDetailUtils.getRowValue(row,rowMeta,"month").toString()));
            material = StockDetailUtils.getRowValue(row,rowMeta,"material")==null?0:Long.parseLong(StockDetailUtils.getRowValue(row,rowMeta,"material").toString());
            costaccount = StockDetailUtils.getRowValue(row,rowMeta,"costaccount")==null?0:Long.parseLong(StockDetailUtils.getRowValue(row,rowMeta,"costaccount").toString());
            calorg = StockDetailUtils.getRowValue(row,rowMeta,"calorg")==null?0:Long.parseLong(StockDetailUtils.getRowValue(row,rowMeta,"calorg").toString());
            baseunit = StockDetailUtils.getRowValue(row,rowMeta,"baseunit")==null?0:Long.parseLong(StockDetailUtils.getRowValue(row,rowMeta,"baseunit").toString());
            currency = StockDetailUtils.getRowValue(row,rowMeta,"currency")==null?0:Long.parseLong(StockDetailUtils.getRowValue(row,rowMeta,"currency").toString());
            materialgroup = StockDetailUtils.getRowValue(row,rowMeta,"materialgroup")==null?0:Long.parseLong(StockDetailUtils.getRowValue(row,rowMeta,"materialgroup").toString());
            materialmodelnum = StockDetailUtils.getRowValue(row,rowMeta,"materialmodelnum")==null?null:StockDetailUtils.getRowValue(row,rowMeta,"materialmodelnum").toString();
            // Read for every targeted row, but only added when the row is period_all.
            BigDecimal periodinqty = StockDetailUtils.getBigDecimalDefaultOrValue(row, rowMeta, "periodinqty");
            BigDecimal periodinamount = StockDetailUtils.getBigDecimalDefaultOrValue(row, rowMeta, "periodinamount");
            BigDecimal periodoutqty = StockDetailUtils.getBigDecimalDefaultOrValue(row, rowMeta, "periodoutqty");
            BigDecimal periodoutamount = StockDetailUtils.getBigDecimalDefaultOrValue(row, rowMeta, "periodoutamount");

            // Example: two period_all rows with periodinqty 10 and 5 give sum_periodinqty 15, and
            // neither row is collected.
            if("period_all".equals(bizEntityObject)){
                sum_periodinqty = sum_periodinqty.add(periodinqty);
                sum_periodinamount = sum_periodinamount.add(periodinamount);
                sum_periodoutqty = sum_periodoutqty.add(periodoutqty);
                sum_periodoutamount = sum_periodoutamount.add(periodoutamount);
                continue;
            }
            // A targeted row that is not period_all contributes keys only and is kept in the
            // output.
            collector.collect(row);
        }
        // Built after the loop, so it is collected after every passed-through row of the group.
        RowX row = new RowX(rowMeta.getFieldCount());
        StockDetailUtils.setRowValue(row,rowMeta,"year",year);
        StockDetailUtils.setRowValue(row,rowMeta,"yearshow",String.valueOf(year));
        StockDetailUtils.setRowValue(row,rowMeta,"material",material);
        // Both period and month get the same maximum month.
        StockDetailUtils.setRowValue(row,rowMeta,"period",month);
        StockDetailUtils.setRowValue(row,rowMeta,"month",month);
        StockDetailUtils.setRowValue(row,rowMeta,"costaccount",costaccount);
        StockDetailUtils.setRowValue(row,rowMeta,"calorg",calorg);
        StockDetailUtils.setRowValue(row,rowMeta,"baseunit",baseunit);
        StockDetailUtils.setRowValue(row,rowMeta,"currency",currency);
        StockDetailUtils.setRowValue(row,rowMeta,"materialgroup",materialgroup);
        StockDetailUtils.setRowValue(row,rowMeta,"materialmodelnum",materialmodelnum);
        StockDetailUtils.setRowValue(row, rowMeta, "periodinqty", sum_periodinqty);
        StockDetailUtils.setRowValue(row, rowMeta, "periodinamount", sum_periodinamount);
        StockDetailUtils.setRowValue(row, rowMeta, "periodoutqty", sum_periodoutqty);
        StockDetailUtils.setRowValue(row, rowMeta, "periodoutamount", sum_periodoutamount);
        StockDetailUtils.setRowValue(row, rowMeta, "bizentityobject", "year_total");
        // Priority values are stored as strings, not numbers; "1" here differs from the "4" used
        // by the grand-total row.
        StockDetailUtils.setRowValue(row, rowMeta, "priorityorder", "2");
        StockDetailUtils.setRowValue(row,rowMeta,"priorityorder_first", "1");
        // The caller's title fills the billtypename column of the summary row.
        StockDetailUtils.setRowValue(row,rowMeta,"billtypename",showTitle);
        collector.collect(row);
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
