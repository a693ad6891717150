package kd.fi.cal.report.newreport.stockdiffsumlrpt.function;

import java.math.BigDecimal;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;

/**
 * For periods without receipts or issues: turns every balance row into the row of a period in which nothing moved,
 * i.e. opening = closing of the balance row and receipts and issues zero (quantity, amount, difference and
 * standard amount alike). Key columns, fid, periodnumber and endperiod are kept, so the caller can pick the rows by
 * fid and move them to the periods they stand for.
 */
public class InsertZeroInOutPeriodGroupFunction extends GroupReduceFunction {

    private static final long serialVersionUID = 1L;

    private static final String[] SUFFIXES = { "qty", "amount", "differamount", "standardamount" };

    private RowMeta rowMeta;

    public InsertZeroInOutPeriodGroupFunction(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    @Override
    public void reduce(Iterable<RowX> rows, Collector collector) {
        for (RowX row : rows) {
            // A new values array keeps the input row unchanged; each balance row yields exactly
            // one row.
            RowX zeroRow = new RowX(row.values().clone());
            for (String suffix : SUFFIXES) {
                // Opening takes the balance row's closing and periodend stays. A closing qty of 50
                // gives an idle period with opening 50, receipts and issues 0, and closing 50.
                zeroRow.set(rowMeta.getFieldIndex("periodbegin" + suffix), row.get(rowMeta.getFieldIndex("periodend" + suffix)));
                zeroRow.set(rowMeta.getFieldIndex("periodin" + suffix), BigDecimal.ZERO);
                zeroRow.set(rowMeta.getFieldIndex("periodout" + suffix), BigDecimal.ZERO);
            }
            collector.collect(zeroRow);
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
