/*
 * Adds any missing price column as zero, since the map writes into an existing index. Each row
 * then gets, per prefix, the amount divided by the quantity, rounded half-up to 10 decimals. The
 * default constructor prices the opening, in, written-off and closing columns from their amount
 * columns.
 */
package kd.fi.cal.report.newreport.estimatesumrpt.transform;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.DataSetX;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.report.newreport.estimatesumrpt.common.EstimateSumRptParam;

/**
 * Average unit prices (amount / quantity, 0 without quantity) of the opening, in, written-off and closing columns,
 * for detail and sum rows alike. Subclasses name other column prefixes and the amount column suffix.
 */
public class CalPriceDataXTransform implements IDataXTransform {

    private final String amountSuffix;
    private final String[] prefixes;

    public CalPriceDataXTransform(EstimateSumRptParam rptParam) {
        // With these prefixes the columns read are beforeperiodqty and beforeperiodamount, writing
        // beforeperiodprice, and likewise for periodin, periodwriteoff and periodend.
        this("amount", "beforeperiod", "periodin", "periodwriteoff", "periodend");
    }

    /** Sets prefix + "price" to (prefix + amountSuffix) / (prefix + "qty") for each prefix. */
    protected CalPriceDataXTransform(String amountSuffix, String... prefixes) {
        this.amountSuffix = amountSuffix;
        this.prefixes = prefixes;
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        List<Field> fields = new ArrayList<>(4);
        List<Object> values = new ArrayList<>(4);
        // Only columns not already present are added; existing price columns are overwritten in
        // the map.
        for (String prefix : prefixes) {
            if (!srcData.getRowMeta().hasField(prefix + "price")) {
                fields.add(new Field(prefix + "price", DataType.BigDecimalType));
                values.add(BigDecimal.ZERO);
            }
        }
        // When every price column already exists, no fields are added.
        if (!fields.isEmpty()) {
            srcData = srcData.addFields(fields.toArray(new Field[0]), values.toArray());
        }
        return srcData.map(new PriceMapFunction(srcData.getRowMeta(), amountSuffix, prefixes));
    }

    private static class PriceMapFunction extends MapFunction {

        private static final long serialVersionUID = 1L;

        private RowMeta rowMeta;
        private String amountSuffix;
        private String[] prefixes;

        PriceMapFunction(RowMeta rowMeta, String amountSuffix, String[] prefixes) {
            this.rowMeta = rowMeta;
            this.amountSuffix = amountSuffix;
            this.prefixes = prefixes;
        }

        @Override
        public RowX map(RowX row) {
            for (String prefix : prefixes) {
                BigDecimal qty = row.getBigDecimal(rowMeta.getFieldIndex(prefix + "qty"));
                BigDecimal amount = row.getBigDecimal(rowMeta.getFieldIndex(prefix + amountSuffix));
                // A null or zero quantity, or a null amount, gives price 0 instead of a division.
                // For example, amount 100 and quantity 3 give 33.3333333333, while quantity 0
                // gives 0.
                boolean noQty = qty == null || qty.signum() == 0 || amount == null;
                row.set(rowMeta.getFieldIndex(prefix + "price"),
                        noQty ? BigDecimal.ZERO : amount.divide(qty, 10, RoundingMode.HALF_UP));
            }
            return row;
        }

        @Override
        public RowMeta getResultRowMeta() {
            return rowMeta;
        }
    }
}
