package kd.fi.cal.report.newreport.stocksumlrpt.dataxtransform;

import java.math.BigDecimal;

import kd.bos.algo.RowMeta;
import kd.bos.algox.DataSetX;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;

/**
 * Receipts of the bills that do not take part in the summary (cost records of the "not in summary" range, booked in
 * the report range). The balance receipts already hold them, so the block takes them off: periodin qty and amount
 * become the negated record values, the other quantity and amount columns 0, and periodnumber is set from the
 * record's year and month. The cost record block maps the entry's base quantity and actual cost to both the periodin
 * and the periodout columns and its period's year and month to year and month; IN and OUT copies keep their side.
 */
public class InConNoinDataxTransform implements IDataXTransform {

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        // Source and target are both periodin and negated: a record of qty 5 and amount 100
        // becomes periodinqty -5 and periodinamount -100, and every other quantity and amount
        // column becomes 0.
        return srcData.map(new NoSumBillMapFunction(srcData.getRowMeta(), "periodin", "periodin", true));
    }

    /**
     * Moves the record value of the source side (periodin or periodout qty/amount) into the target side (negated or
     * not), zeroes the other quantity and amount columns and sets periodnumber = year * 100 + month.
     */
    static class NoSumBillMapFunction extends MapFunction {

        private static final long serialVersionUID = 1L;

        private static final String[] PREFIXES = { "periodbegin", "periodin", "periodout", "periodend" };

        private final RowMeta rowMeta;
        private final String source;
        private final String target;
        private final boolean negate;

        NoSumBillMapFunction(RowMeta rowMeta, String source, String target, boolean negate) {
            this.rowMeta = rowMeta;
            this.source = source;
            this.target = target;
            this.negate = negate;
        }

        @Override
        public RowX map(RowX row) {
            // Read before the loop below, because the source side is one of PREFIXES and would
            // read as 0 after zeroing. A null value counts as 0.
            BigDecimal qty = value(row, source + "qty");
            BigDecimal amount = value(row, source + "amount");
            for (String prefix : PREFIXES) {
                row.set(rowMeta.getFieldIndex(prefix + "qty"), BigDecimal.ZERO);
                row.set(rowMeta.getFieldIndex(prefix + "amount"), BigDecimal.ZERO);
            }
            row.set(rowMeta.getFieldIndex(target + "qty"), negate ? qty.negate() : qty);
            row.set(rowMeta.getFieldIndex(target + "amount"), negate ? amount.negate() : amount);
            // For example, year 2024 and month 3 give periodnumber 202403. If either is null,
            // periodnumber keeps its value.
            Integer year = row.getInteger(rowMeta.getFieldIndex("year"));
            Integer month = row.getInteger(rowMeta.getFieldIndex("month"));
            if (year != null && month != null) {
                row.set(rowMeta.getFieldIndex("periodnumber"), year * 100 + month);
            }
            return row;
        }

        private BigDecimal value(RowX row, String field) {
            BigDecimal value = row.getBigDecimal(rowMeta.getFieldIndex(field));
            return value == null ? BigDecimal.ZERO : value;
        }

        @Override
        public RowMeta getResultRowMeta() {
            // Fields are only overwritten and none are added, so the input row meta is also the
            // result.
            return rowMeta;
        }
    }
}
