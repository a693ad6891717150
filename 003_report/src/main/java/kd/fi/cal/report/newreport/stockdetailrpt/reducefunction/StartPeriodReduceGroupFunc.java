package kd.fi.cal.report.newreport.stockdetailrpt.reducefunction;

import java.math.BigDecimal;
import java.util.Iterator;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.fi.cal.report.newreport.stockdetailrpt.StockDetailUtils;

/**
 * 期初余额: one group is one material in one period. The "balance" rows are summed into a single opening row
 * ("period"), whose opening sits in the bak columns so that it seeds the running balance; other rows pass through.
 * The opening row also carries the year-to-date receipts and issues of the balances that were booked in the same year
 * (old balance model), that is the year's figures before the period.
 */
public class StartPeriodReduceGroupFunc extends GroupReduceFunction {

    private static final String[] DIMS = { "calorg", "costaccount", "material", "year", "month", "period", "baseunit",
            "currency", "materialgroup", "materialmodelnum" };
    private static final String[] YEAR_FIELDS = { "yearinqty", "yearinactualcost", "yearissueqty", "yearissueactualcost" };

    private RowMeta rowMeta;
    private String title;

    public StartPeriodReduceGroupFunc(RowMeta rowMeta, String title) {
        this.rowMeta = rowMeta;
        this.title = title;
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        BigDecimal qty = BigDecimal.ZERO;
        BigDecimal amount = BigDecimal.ZERO;
        BigDecimal[] year = { BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO };
        // Year figures are summed and written only when the rows have a balanceperiod column.
        boolean hasYear = rowMeta.hasField("balanceperiod");
        RowX dims = null;
        Iterator<RowX> iterator = iterable.iterator();
        while (iterator.hasNext()) {
            RowX row = iterator.next();
            String bizEntityObject = StockDetailUtils.getStringDefaultOrValue(row, rowMeta, "bizentityobject");
            // Init bill rows carry only year figures and open no period by themselves.
            if ("initbalance".equals(bizEntityObject)) {
                collector.collect(row);
                continue;
            }
            // The dimensions of the opening row come from the last non-init row. All rows of one
            // group share material and period.
            dims = row;
            if ("balance".equals(bizEntityObject)) {
                qty = qty.add(StockDetailUtils.getBigDecimalDefaultOrValue(row, rowMeta, "periodbeginqty"));
                amount = amount.add(StockDetailUtils.getBigDecimalDefaultOrValue(row, rowMeta, "periodbeginactualcost"));
                Object period = StockDetailUtils.getRowValue(row, rowMeta, "balanceperiod");
                // A balance booked in an earlier year carries that year's figures, not this year's.
                if (hasYear && period != null && ((Number) period).intValue() / 100
                        == ((Number) StockDetailUtils.getRowValue(row, rowMeta, "year")).intValue()) {
                    for (int i = 0; i < YEAR_FIELDS.length; i++) {
                        year[i] = year[i].add(StockDetailUtils.getBigDecimalDefaultOrValue(row, rowMeta, YEAR_FIELDS[i]));
                    }
                }
            } else {
                collector.collect(row);
            }
        }
        // A group of init rows only gets no opening row.
        if (dims == null) {
            return;
        }
        // A fresh row: every column not set below stays null.
        RowX row = new RowX(rowMeta.getFieldCount());
        for (String dim : DIMS) {
            if (rowMeta.hasField(dim)) {
                StockDetailUtils.setRowValue(row, rowMeta, dim, StockDetailUtils.getRowValue(dims, rowMeta, dim));
            }
        }
        StockDetailUtils.setRowValue(row, rowMeta, "yearshow", String.valueOf(StockDetailUtils.getRowValue(dims, rowMeta, "year")));
        // The period column of the opening row takes the month value.
        StockDetailUtils.setRowValue(row, rowMeta, "period", StockDetailUtils.getRowValue(dims, rowMeta, "month"));
        // Movement and closing columns are zero, so the opening row adds nothing to the period
        // subtotal's sums.
        for (String zero : new String[] { "periodinqty", "periodinamount", "periodoutqty", "periodoutamount",
                "periodendqty", "periodendamount", "periodbeginqty", "periodbeginactualcost" }) {
            StockDetailUtils.setRowValue(row, rowMeta, zero, BigDecimal.ZERO);
        }
        // The opening goes only to the bak columns, which seed the running balance. Example:
        // balances of 4 and 6 give periodinqtybak 10.
        StockDetailUtils.setRowValue(row, rowMeta, "periodinqtybak", qty);
        StockDetailUtils.setRowValue(row, rowMeta, "periodinamountbak", amount);
        // Without balanceperiod the year columns stay null.
        for (int i = 0; hasYear && i < YEAR_FIELDS.length; i++) {
            StockDetailUtils.setRowValue(row, rowMeta, YEAR_FIELDS[i], year[i]);
        }
        StockDetailUtils.setRowValue(row, rowMeta, "billtypename", title);
        StockDetailUtils.setRowValue(row, rowMeta, "bizentityobject", "period");
        // Priority "0"/"0" sorts the opening row before the bill rows of its material and period.
        StockDetailUtils.setRowValue(row, rowMeta, "priorityorder_first", "0");
        StockDetailUtils.setRowValue(row, rowMeta, "priorityorder", "0");
        collector.collect(row);
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
