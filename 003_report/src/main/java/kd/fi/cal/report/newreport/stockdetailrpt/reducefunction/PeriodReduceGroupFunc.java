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
 * 本期小计: one group is one material in one period. The "period" row that carries the closing balance becomes the
 * period subtotal ("period_all": the period's receipts and issues, closing balance), plus a "period_all_copy" twin
 * for the all-material period total. Rows of the copy kinds pass through untouched; bill rows pass and are summed.
 */
public class PeriodReduceGroupFunc extends GroupReduceFunction {

    private static final String[] SUMS = { "periodinqty", "periodinamount", "periodoutqty", "periodoutamount" };

    private RowMeta rowMeta;
    private String title;
    private List<String> copy;

    public PeriodReduceGroupFunc(RowMeta rowMeta, String title, List<String> copy) {
        this.rowMeta = rowMeta;
        this.title = title;
        this.copy = copy;
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        // The order of sums follows SUMS: receipt qty, receipt amount, issue qty, issue amount.
        BigDecimal[] sums = { BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO };
        RowX closing = null;
        Iterator<RowX> iterator = iterable.iterator();
        while (iterator.hasNext()) {
            RowX row = iterator.next();
            String bizEntityObject = StockDetailUtils.getStringDefaultOrValue(row, rowMeta, "bizentityobject");
            // The period row is held back and emitted last, so it can carry the sums of all bill
            // rows. If a group held two, the later one would win and the earlier would be lost.
            if ("period".equals(bizEntityObject)) {
                closing = row;
                continue;
            }
            // Copy-kind rows are emitted unchanged and add nothing to the subtotal.
            if (!copy.contains(bizEntityObject)) {
                for (int i = 0; i < SUMS.length; i++) {
                    sums[i] = sums[i].add(StockDetailUtils.getBigDecimalDefaultOrValue(row, rowMeta, SUMS[i]));
                }
                // Bill rows (no priority yet: null or "") sort with the opening row ("0") and before the subtotal ("1").
                if (StockDetailUtils.getStringDefaultOrValue(row, rowMeta, "priorityorder").isEmpty()) {
                    StockDetailUtils.setRowValue(row, rowMeta, "priorityorder", "0");
                }
            }
            collector.collect(row);
        }
        // A group without a period row gets no subtotal, though its bill rows were already
        // emitted.
        if (closing == null) {
            return;
        }
        for (int i = 0; i < SUMS.length; i++) {
            StockDetailUtils.setRowValue(closing, rowMeta, SUMS[i], sums[i]);
        }
        // The opening row carries its opening in these bak columns. Clearing them stops the
        // subtotal from carrying that opening again.
        StockDetailUtils.setRowValue(closing, rowMeta, "periodinqtybak", BigDecimal.ZERO);
        StockDetailUtils.setRowValue(closing, rowMeta, "periodinamountbak", BigDecimal.ZERO);
        StockDetailUtils.setRowValue(closing, rowMeta, "billtypename", title);
        StockDetailUtils.setRowValue(closing, rowMeta, "priorityorder", "1");
        StockDetailUtils.setRowValue(closing, rowMeta, "priorityorder_first", "0");
        // The twin is cut from the values before the bizentityobject is set, so it has the same
        // figures. Only the kind then differs between the two rows.
        RowX twin = new RowX(closing.values().clone());
        StockDetailUtils.setRowValue(closing, rowMeta, "bizentityobject", "period_all");
        StockDetailUtils.setRowValue(twin, rowMeta, "bizentityobject", "period_all_copy");
        collector.collect(closing);
        collector.collect(twin);
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
