/*
 * Rewrites each cost record row in place and returns that same row, so the output keeps the
 * input's row meta and row count, one row out for each row in.
 */
package kd.fi.cal.report.newreport.stockdiffdetaillrpt.dataxtransform;

import java.math.BigDecimal;

import kd.bos.algo.RowMeta;
import kd.bos.algox.DataSetX;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;

/**
 * Cost record block of the difference ledger, the twin of StdcostDiffSelectsFieldUnionDataxTransform: receipts
 * (calbilltype IN) fill the receipt quantity and standard amount, issues the issue columns; actual amounts and
 * differences, closing values stay zero; the receipt backups copy the receipt values; the row is tagged as a cost
 * record.
 */
public class CostRecordSelectsFieldUnionDataxTransform implements IDataXTransform {

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        return srcData.map(new CostRecordMapFunction(srcData.getRowMeta()));
    }

    private static class CostRecordMapFunction extends MapFunction {

        private static final long serialVersionUID = 1L;

        private static final String[] ZERO_FIELDS = { "periodinamount", "periodindifferamount", "periodoutamount",
                "periodoutdifferamount", "periodendqty", "periodendamount", "periodenddifferamount",
                "periodendstandardamount", "periodinamountbak", "periodindifferamountbak" };

        private RowMeta rowMeta;

        CostRecordMapFunction(RowMeta rowMeta) {
            this.rowMeta = rowMeta;
        }

        @Override
        public RowX map(RowX row) {
            // Only the exact string IN counts as a receipt; null or any other value is an issue.
            // For example, OUT with baseqty 5 and standardcost 50 gives periodoutqty 5 and
            // periodoutstandardamount 50, with zero in the receipt and backup columns.
            boolean in = "IN".equals(row.getString(rowMeta.getFieldIndex("calbilltype")));
            // A null quantity or standard cost becomes zero through value, so none of the six
            // columns below is left null.
            BigDecimal qty = value(row, "baseqty");
            BigDecimal standard = value(row, "standardcost");
            set(row, "periodinqty", in ? qty : BigDecimal.ZERO);
            set(row, "periodinstandardamount", in ? standard : BigDecimal.ZERO);
            set(row, "periodoutqty", in ? BigDecimal.ZERO : qty);
            set(row, "periodoutstandardamount", in ? BigDecimal.ZERO : standard);
            set(row, "periodinqtybak", in ? qty : BigDecimal.ZERO);
            set(row, "periodinstandardamountbak", in ? standard : BigDecimal.ZERO);
            // These fields do not overlap the six set above, so the two steps can run in either
            // order; with the differences zeroed, standard plus difference equals the standard
            // amount.
            for (String field : ZERO_FIELDS) {
                set(row, field, BigDecimal.ZERO);
            }
            set(row, "bizentityobject", "cal_costrecord_subentity");
            set(row, "srcobject", "costrecord");
            set(row, "difftype", "");
            set(row, "createtype", "");
            set(row, "billsrctype", "");
            return row;
        }

        private BigDecimal value(RowX row, String field) {
            BigDecimal value = row.getBigDecimal(rowMeta.getFieldIndex(field));
            return value == null ? BigDecimal.ZERO : value;
        }

        private void set(RowX row, String field, Object value) {
            row.set(rowMeta.getFieldIndex(field), value);
        }

        @Override
        public RowMeta getResultRowMeta() {
            // The result meta is the input meta, so each field written here must already be a
            // column of the incoming data.
            return rowMeta;
        }
    }
}
