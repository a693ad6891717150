/*
 * Maps each row in place and keeps its row meta, overwriting three actual amounts with standard
 * plus difference, whatever those columns held before.
 */
package kd.fi.cal.report.newreport.stockdiffdetaillrpt.dataxtransform;

import java.math.BigDecimal;

import kd.bos.algo.RowMeta;
import kd.bos.algox.DataSetX;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;

/**
 * Actual cost = standard cost + difference, for receipts, issues and the receipt backups of every row of both
 * blocks (the blocks fill only the standard and difference amounts).
 */
public class DealActualCostFieldDataxTransform implements IDataXTransform {

    public DealActualCostFieldDataxTransform(ReportDataCtx ctx) {
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        return srcData.map(new ActualCostMapFunction(srcData.getRowMeta()));
    }

    private static class ActualCostMapFunction extends MapFunction {

        private static final long serialVersionUID = 1L;

        private RowMeta rowMeta;

        ActualCostMapFunction(RowMeta rowMeta) {
            this.rowMeta = rowMeta;
        }

        @Override
        public RowX map(RowX row) {
            // For example, periodinstandardamount 100 and periodindifferamount -3 give
            // periodinamount 97; a null on either side counts as zero, so standard 100 with no
            // difference gives 100.
            for (String prefix : new String[] { "periodin", "periodout" }) {
                actual(row, prefix + "amount", prefix + "standardamount", prefix + "differamount");
            }
            // The backup pair is filled too, so the running balance in CalPeriodEndDataxTransform,
            // which starts from periodinamountbak on opening rows, also gets standard plus
            // difference there.
            actual(row, "periodinamountbak", "periodinstandardamountbak", "periodindifferamountbak");
            return row;
        }

        private void actual(RowX row, String target, String standard, String difference) {
            row.set(rowMeta.getFieldIndex(target), value(row, standard).add(value(row, difference)));
        }

        /**
         * Null reads as zero here, so a missing amount never makes add throw.
         */
        private BigDecimal value(RowX row, String field) {
            BigDecimal value = row.getBigDecimal(rowMeta.getFieldIndex(field));
            return value == null ? BigDecimal.ZERO : value;
        }

        @Override
        public RowMeta getResultRowMeta() {
            return rowMeta;
        }
    }
}
