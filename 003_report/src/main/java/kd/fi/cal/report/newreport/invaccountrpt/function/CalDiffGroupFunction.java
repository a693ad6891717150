package kd.fi.cal.report.newreport.invaccountrpt.function;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.fi.cal.report.newreport.invaccountrpt.InvAccountRptParam;

/**
 * One row per group of the report's grouping fields: sums the cost-accounting (cal*) and
 * inventory (inv*) quantities of begin/in/out/end and sets the differences cal - inv. Groups whose
 * quantities are all zero are dropped, and with "only differences" groups without a difference.
 */
public class CalDiffGroupFunction extends GroupReduceFunction {

    private static final long serialVersionUID = 1L;
    private static final String[] STAGES = {"begin", "in", "out", "end"};
    protected final RowMeta rowMeta;
    protected final InvAccountRptParam rptParam;

    public CalDiffGroupFunction(RowMeta rowMeta, InvAccountRptParam rptParam) {
        this.rowMeta = rowMeta;
        this.rptParam = rptParam;
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        RowX sumRow = null;
        for (RowX row : iterable) {
            if (sumRow == null) {
                // The first row is cloned so summing never changes an input row; its other
                // columns, the grouping fields, carry over unchanged into the result.
                sumRow = new RowX(row.values().clone());
            } else {
                addQty(sumRow, row);
            }
        }
        // An empty group leaves sumRow null and collects nothing.
        if (sumRow != null && calDiff(sumRow)) {
            collector.collect(sumRow);
        }
    }

    /** Adds the cal/inv quantities of row into target. */
    protected void addQty(RowX target, RowX row) {
        for (String stage : STAGES) {
            for (String side : new String[]{"cal", "inv"}) {
                int idx = rowMeta.getFieldIndex(side + stage + "qty");
                // A null quantity on either side counts as zero, so rows missing a column still
                // add up.
                target.set(idx, qty(target, idx).add(qty(row, idx)));
            }
        }
    }

    /**
     * Sets the difference columns of the row; returns whether the row is to be shown (some
     * quantity not zero and, with only differences, some difference not zero).
     */
    protected boolean calDiff(RowX row) {
        boolean hasQty = false;
        boolean hasDiff = false;
        for (String stage : STAGES) {
            BigDecimal cal = qty(row, rowMeta.getFieldIndex("cal" + stage + "qty"));
            BigDecimal inv = qty(row, rowMeta.getFieldIndex("inv" + stage + "qty"));
            BigDecimal diff = cal.subtract(inv);
            row.set(rowMeta.getFieldIndex(stage + "diffqty"), diff);
            hasQty |= cal.signum() != 0 || inv.signum() != 0;
            hasDiff |= diff.signum() != 0;
        }
        // Without "only differences", any group with a quantity shows; e.g. cal 5 and inv 5 give
        // difference 0 and still show.
        return hasQty && (!rptParam.isIsonlydiff() || hasDiff);
    }

    protected static BigDecimal qty(RowX row, int idx) {
        BigDecimal value = row.getBigDecimal(idx);
        return value == null ? BigDecimal.ZERO : value;
    }

    /** Rows of a group kept for a second pass. */
    protected static RowX copy(RowX row, List<RowX> rows) {
        // Only the values array is cloned, so changes to the returned copy show in rows and never
        // in the input row.
        RowX copy = new RowX(row.values().clone());
        rows.add(copy);
        return copy;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
