package kd.fi.cal.report.newreport.stockdetailrpt.reducefunction;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.fi.cal.report.newreport.stockdetailrpt.StockDetailUtils;

/**
 * One group is one material in one year: the year figures before the first period shown (those its opening row
 * carries, see StartPeriodReduceGroupFunc) and the year figures of its init bill rows ("initbalance": receipts and
 * issues of the year before the cost account started) are added to its year subtotal, which gets the title; the init
 * bill rows themselves are dropped.
 */
public class YearTotalReduceGroupFunc extends GroupReduceFunction {

    private static final String[][] YEAR_TO_PERIOD = { { "yearinqty", "periodinqty" },
            { "yearinactualcost", "periodinamount" }, { "yearissueqty", "periodoutqty" },
            { "yearissueactualcost", "periodoutamount" } };

    private RowMeta rowMeta;
    private String title;

    public YearTotalReduceGroupFunc(RowMeta rowMeta, String title) {
        this.rowMeta = rowMeta;
        this.title = title;
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        // The index order matches YEAR_TO_PERIOD.
        BigDecimal[] init = { BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO };
        List<RowX> yearTotals = new ArrayList<>(1);
        RowX firstOpening = null;
        Iterator<RowX> iterator = iterable.iterator();
        while (iterator.hasNext()) {
            RowX row = iterator.next();
            String bizEntityObject = StockDetailUtils.getStringDefaultOrValue(row, rowMeta, "bizentityobject");
            // Init rows are only summed, never collected, so they leave the output here.
            if ("initbalance".equals(bizEntityObject)) {
                addYear(init, row);
            } else if ("year_total".equals(bizEntityObject)) {
                yearTotals.add(row);
            } else {
                // The earliest month wins. On equal months the first row seen stays.
                if ("period_copy".equals(bizEntityObject) && (firstOpening == null || month(row) < month(firstOpening))) {
                    firstOpening = row;
                }
                collector.collect(row);
            }
        }
        // Only the earliest opening is added, since its year figures are the ones before the first
        // period shown.
        if (firstOpening != null) {
            addYear(init, firstOpening);
        }
        // Year subtotals are emitted after all other rows of the group. Each one gets the same
        // init and opening figures added.
        for (RowX row : yearTotals) {
            for (int i = 0; i < YEAR_TO_PERIOD.length; i++) {
                String field = YEAR_TO_PERIOD[i][1];
                StockDetailUtils.setRowValue(row, rowMeta, field, StockDetailUtils.getBigDecimalDefaultOrValue(row, rowMeta, field).add(init[i]));
            }
            StockDetailUtils.setRowValue(row, rowMeta, "billtypename", title);
            collector.collect(row);
        }
    }

    private void addYear(BigDecimal[] sums, RowX row) {
        // The loop stops at the first year field missing from the rows; the fields after it are
        // not added either.
        for (int i = 0; i < YEAR_TO_PERIOD.length && rowMeta.hasField(YEAR_TO_PERIOD[i][0]); i++) {
            sums[i] = sums[i].add(StockDetailUtils.getBigDecimalDefaultOrValue(row, rowMeta, YEAR_TO_PERIOD[i][0]));
        }
    }

    private int month(RowX row) {
        return ((Number) StockDetailUtils.getRowValue(row, rowMeta, "month")).intValue();
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
