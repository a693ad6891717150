/*
 * Runs once per group of stock-detail rows. It sorts the rows by the given order fields and walks
 * them in that order to build a running period-end quantity and amount, where each row's end
 * balance is the previous row's end plus its own inbound minus outbound values. Two modes depend
 * on reSumStartPeriod. When true, the last opening ("period") row is copied and emitted again
 * after the detail rows, carrying the final balance as its inbound values, followed by the rows of
 * ignored object types. When false, ignored rows are dropped and one "total" row is appended,
 * summing the inbound and outbound values of the non-opening rows.
 */
package kd.fi.cal.report.newreport.stockdetaildailyrpt.mapfunction;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.fi.cal.report.newreport.stockdetaildailyrpt.StockDetailDailyReportUtils;

public class PeriodEndReduceGroupFunc extends GroupReduceFunction {

    /**
     * Row layout of both the input and the output rows; every field lookup, copy and new RowX is
     * indexed or sized by it.
     */
    private RowMeta rowMeta;

    /**
     * Field names passed to orderBy; the running balance accumulates in this order, so it decides
     * which earlier rows each row's end balance includes.
     */
    private String[] orderFields;

    /**
     * bizentityobject values that take no part in the balance; they are kept to the end or dropped
     * depending on reSumStartPeriod.
     */
    private List<String> ignoreObjects;

    private boolean reSumStartPeriod;

    /**
     * Written only to billtypename of the totals row.
     */
    private String title;


    public PeriodEndReduceGroupFunc(RowMeta rowMeta, String[] orderFields, List<String> ignoreObjects, boolean reSumStartPeriod, String title) {
        this.rowMeta = rowMeta;
        this.orderFields = orderFields;
        this.ignoreObjects = ignoreObjects;
        this.reSumStartPeriod = reSumStartPeriod;
        this.title = title;
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        // 转换成dataSet
        DataSet cur = createDataSet(iterable, rowMeta);
        // The group is turned into a DataSet so it can be sorted; orderBy returns a new DataSet,
        // hence the reassignment.
        cur = cur.orderBy(orderFields);
        // Running balance carried from row to row; it starts at zero, so the first row's end
        // equals its own in minus out.
        BigDecimal preQty = BigDecimal.ZERO;
        BigDecimal preMoney = BigDecimal.ZERO;
        // Movement totals for the totals row; opening rows are left out of them.
        BigDecimal inQtySum = BigDecimal.ZERO, inAmtSum = BigDecimal.ZERO;
        BigDecimal outQtySum = BigDecimal.ZERO, outAmtSum = BigDecimal.ZERO;
        BigDecimal curPeriodEndQty = BigDecimal.ZERO;
        BigDecimal curPeriodEndAmt = BigDecimal.ZERO;
        RowX periodRow = null;

        // Identity fields are overwritten by every row, ignored ones included, so the totals row
        // takes them from the last row in sort order; when the group yields no rows they keep
        // these initial values.
        Integer year = 0;
        Integer month = Integer.MIN_VALUE;
        Long material = 0L;
        Long costaccount = 0L;
        Long calorg = 0L;
        Long baseunit = 0L;
        Long currency = 0L;
        Long materialgroup = 0L;
        List<RowX> keep = new ArrayList<>();

        for (Row r : cur) {
            RowX row = getRowx(r);
            // Null fields fall back to 0; other values are parsed from their string form, so a
            // non-numeric value throws NumberFormatException.
            year = StockDetailDailyReportUtils.getRowValue(row, rowMeta, "year") == null ? 0 : Integer.parseInt(StockDetailDailyReportUtils.getRowValue(row, rowMeta, "year").toString());
            month = StockDetailDailyReportUtils.getRowValue(row, rowMeta, "month") == null ? 0 : Integer.parseInt(StockDetailDailyReportUtils.getRowValue(row, rowMeta, "month").toString());
            material = StockDetailDailyReportUtils.getRowValue(row, rowMeta, "material") == null ? 0L : Long.parseLong(StockDetailDailyReportUtils.getRowValue(row, rowMeta, "material").toString());
            costaccount = StockDetailDailyReportUtils.getRowValue(row, rowMeta, "costaccount") == null ? 0L : Long.parseLong(StockDetailDailyReportUtils.getRowValue(row, rowMeta, "costaccount").toString());
            calorg =  StockDetailDailyReportUtils.getRowValue(row, rowMeta, "calorg") == null ? 0L : Long.parseLong(StockDetailDailyReportUtils.getRowValue(row, rowMeta, "calorg").toString());
            baseunit = StockDetailDailyReportUtils.getRowValue(row, rowMeta, "baseunit") == null ? 0L : Long.parseLong(StockDetailDailyReportUtils.getRowValue(row, rowMeta, "baseunit").toString());
            currency = StockDetailDailyReportUtils.getRowValue(row, rowMeta, "currency") == null ? 0L : Long.parseLong(StockDetailDailyReportUtils.getRowValue(row, rowMeta, "currency").toString());
            materialgroup = StockDetailDailyReportUtils.getRowValue(row, rowMeta, "materialgroup") == null ? 0L : Long.parseLong(StockDetailDailyReportUtils.getRowValue(row, rowMeta, "materialgroup").toString());

            String bizEntityObject = (String) StockDetailDailyReportUtils.getRowValue(row, rowMeta, "bizentityobject");
            // 开始对应期间的记录
            if ("period".equals(bizEntityObject) && reSumStartPeriod) {
                // 期初打一个临时标记，用来手工追加到最下面
                periodRow = getRowx(r);

                // periodRow is a separate copy built from r, so this rename touches only the row
                // emitted in the loop, while the copy keeps "period". Each later opening row
                // replaces periodRow, so only the last one in sort order is re-emitted.
                StockDetailDailyReportUtils.setRowValue(row,rowMeta, "bizentityobject", "period_copy");
            }

            // Ignored rows never touch the balance, and outside reSumStartPeriod mode they are not
            // collected at all. The check uses the value read before the rename, so an opening row
            // listed here is skipped as well.
            if (ignoreObjects.contains(bizEntityObject)) { // 无效的对象也要追加到最后
                if (reSumStartPeriod) {
                    keep.add(row);
                }
                continue;
            }

            // Inbound values come from the bak fields while outbound values use the plain fields,
            // all read through getBigDecimalDefaultOrValue before the arithmetic.
            BigDecimal periodinqty = StockDetailDailyReportUtils.getBigDecimalDefaultOrValue(row, rowMeta, "periodinqtybak");
            BigDecimal periodoutqty = StockDetailDailyReportUtils.getBigDecimalDefaultOrValue(row, rowMeta, "periodoutqty");
            BigDecimal periodinamount = StockDetailDailyReportUtils.getBigDecimalDefaultOrValue(row, rowMeta, "periodinamountbak");
            BigDecimal periodoutamount = StockDetailDailyReportUtils.getBigDecimalDefaultOrValue(row, rowMeta, "periodoutamount");

            // Opening rows move the running balance but are not added to the movement totals.
            if (!"period".equals(bizEntityObject)) {
                inQtySum = inQtySum.add(periodinqty);
                inAmtSum = inAmtSum.add(periodinamount);
                outQtySum = outQtySum.add(periodoutqty);
                outAmtSum = outAmtSum.add(periodoutamount);
            }

            // Example: an opening row with in 100 gives end 100, a receipt of 20 then gives 120,
            // and an issue of 30 then gives 90, while the totals hold in 20 and out 30.
            BigDecimal curPeriodQty = periodinqty.subtract(periodoutqty);
            BigDecimal curPeriodMoney = periodinamount.subtract(periodoutamount);
            curPeriodEndQty = preQty.add(curPeriodQty);
            curPeriodEndAmt = preMoney.add(curPeriodMoney);

            StockDetailDailyReportUtils.setRowValue(row,rowMeta, "periodendqty",curPeriodEndQty);
            StockDetailDailyReportUtils.setRowValue(row,rowMeta, "periodendamount", curPeriodEndAmt);

            // The next row starts from the value just stored, read back through the same helper.
            preQty = StockDetailDailyReportUtils.getBigDecimalDefaultOrValue(row, rowMeta, "periodendqty");
            preMoney = StockDetailDailyReportUtils.getBigDecimalDefaultOrValue(row, rowMeta, "periodendamount");

            collector.collect(row);
        }

        // 手动追加
        if (periodRow != null && reSumStartPeriod) {
            // periodRow still holds "period" because the rename went to the other copy, so this
            // check passes whenever an opening row was seen.
            String bizEntityObject = (String) StockDetailDailyReportUtils.getRowValue(periodRow, rowMeta, "bizentityobject");
            if ("period".equals(bizEntityObject)) {
                int periodYear = StockDetailDailyReportUtils.getRowValue(periodRow, rowMeta, "year") == null ? 0 : Integer.parseInt(StockDetailDailyReportUtils.getRowValue(periodRow, rowMeta, "year").toString());
                // Unit and currency come from the last row read. The inbound bak fields take the
                // closing balance, so with a closing quantity of 90 this row's periodinqtybak
                // becomes 90.
                StockDetailDailyReportUtils.setRowValue(periodRow,rowMeta, "baseunit", baseunit);
                StockDetailDailyReportUtils.setRowValue(periodRow,rowMeta, "currency", currency);
                StockDetailDailyReportUtils.setRowValue(periodRow,rowMeta, "yearshow", periodYear == 0 ? null : String.valueOf(periodYear));
                StockDetailDailyReportUtils.setRowValue(periodRow, rowMeta, "periodendqty", curPeriodEndQty);
                StockDetailDailyReportUtils.setRowValue(periodRow, rowMeta, "periodendamount", curPeriodEndAmt);
                StockDetailDailyReportUtils.setRowValue(periodRow, rowMeta, "periodinqtybak", curPeriodEndQty);
                StockDetailDailyReportUtils.setRowValue(periodRow, rowMeta, "periodinamountbak", curPeriodEndAmt);
                collector.collect(periodRow);
            }
        }

        // Non-empty only in reSumStartPeriod mode; these rows keep their original values and
        // follow the re-emitted opening row.
        if (!keep.isEmpty()) {
            for (RowX rowX : keep) {
                collector.collect(rowX);
            }
        }

        // The totals row is built fresh rather than copied, so it carries only the fields set
        // below.
        if (!reSumStartPeriod) {
            RowX row = new RowX(rowMeta.getFieldCount());
            StockDetailDailyReportUtils.setRowValue(row,rowMeta, "year", year);
            // yearshow is the year as text, which is "0" when no year was read.
            StockDetailDailyReportUtils.setRowValue(row,rowMeta, "yearshow", String.valueOf(year));
            StockDetailDailyReportUtils.setRowValue(row,rowMeta, "material", material);
            StockDetailDailyReportUtils.setRowValue(row,rowMeta, "period", null);
            StockDetailDailyReportUtils.setRowValue(row,rowMeta, "month", month);
            StockDetailDailyReportUtils.setRowValue(row,rowMeta, "costaccount", costaccount);
            StockDetailDailyReportUtils.setRowValue(row,rowMeta, "calorg", calorg);
            StockDetailDailyReportUtils.setRowValue(row,rowMeta, "baseunit", baseunit);
            StockDetailDailyReportUtils.setRowValue(row,rowMeta, "currency", currency);
            StockDetailDailyReportUtils.setRowValue(row,rowMeta, "materialgroup", materialgroup);
            StockDetailDailyReportUtils.setRowValue(row,rowMeta, "periodinqty", inQtySum);
            StockDetailDailyReportUtils.setRowValue(row,rowMeta, "periodinamount", inAmtSum);
            StockDetailDailyReportUtils.setRowValue(row,rowMeta, "periodoutqty", outQtySum);
            StockDetailDailyReportUtils.setRowValue(row,rowMeta, "periodoutamount", outAmtSum);
            StockDetailDailyReportUtils.setRowValue(row,rowMeta, "periodendqty", curPeriodEndQty);
            StockDetailDailyReportUtils.setRowValue(row,rowMeta, "periodendamount", curPeriodEndAmt);
            // 期间合计,放在最后
            StockDetailDailyReportUtils.setRowValue(row,rowMeta, "bizentityobject", "total");
            // 优先级第一位:数字越小越靠前
            StockDetailDailyReportUtils.setRowValue(row, rowMeta, "priorityorder_first", "1");
            // 优先级第二位
            StockDetailDailyReportUtils.setRowValue(row, rowMeta, "priorityorder", "2");
            StockDetailDailyReportUtils.setRowValue(row, rowMeta, "billtypename", title);
            collector.collect(row);
        }

    }

    /**
     * Wraps the group's RowX iterator as Object[] rows under the same meta so the Algo engine can
     * sort them; the iterable's iterator is consumed here.
     */
    public DataSet createDataSet(Iterable<RowX> iterable, RowMeta rowMeta) {

        Algo algo = Algo.create("kd.fi.cal.report.newreport.stockdetaildailyrpt.mapfunction.PeriodEndReduceGroupFunc");
        Iterator<RowX> funcIterator = iterable.iterator();
        return algo.createDataSet(new RowXIterator(funcIterator), rowMeta);
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }

    /**
     * Adapter that hands each RowX's value array to the DataSet as a plain row; it is Serializable
     * alongside the function.
     */
    private static class RowXIterator implements Iterator<Object[]>, Serializable {
        private static final long serialVersionUID = -8990351274825611328L;
        private Iterator<RowX> iterable;

        RowXIterator(Iterator<RowX> iterable)
        {
            this.iterable = iterable;
        }

        @Override
        public boolean hasNext()
        {
            return iterable.hasNext();
        }

        @Override
        public Object[] next()
        {
            return iterable.next().values();
        }
    }

    /**
     * Rebuilds a RowX by looking up each field of the result meta by name, so the values land in
     * meta order whatever order the sorted Row holds them in.
     */
    private RowX getRowx(Row row) {
        Field[] fields = getResultRowMeta().getFields();
        Object[] values = new Object[fields.length];

        for (int i = 0; i < fields.length; i++) {
            values[i] = row.get(fields[i].getName());
        }

        return new RowX(values);
    }
}
