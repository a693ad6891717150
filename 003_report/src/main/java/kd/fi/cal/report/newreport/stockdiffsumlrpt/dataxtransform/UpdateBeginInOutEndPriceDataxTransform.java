package kd.fi.cal.report.newreport.stockdiffsumlrpt.dataxtransform;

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

/**
 * Recomputes the opening, receipt, issue and closing unit prices of the grouped rows as standard amount / quantity
 * (0 when the quantity is 0), as StockDiffBplatReportUtil.getPriceSelect does.
 */
public class UpdateBeginInOutEndPriceDataxTransform implements IDataXTransform {

    private static final String[] PREFIXES = { "periodbegin", "periodin", "periodout", "periodend" };

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        List<Field> fields = new ArrayList<>(4);
        List<Object> values = new ArrayList<>(4);
        for (String prefix : PREFIXES) {
            if (!srcData.getRowMeta().hasField(prefix + "price")) {
                fields.add(new Field(prefix + "price", DataType.BigDecimalType));
                values.add(BigDecimal.ZERO);
            }
        }
        if (!fields.isEmpty()) {
            srcData = srcData.addFields(fields.toArray(new Field[0]), values.toArray());
        }
        return srcData.map(new PriceMapFunction(srcData.getRowMeta()));
    }

    private static class PriceMapFunction extends MapFunction {

        private static final long serialVersionUID = 1L;

        private RowMeta rowMeta;

        PriceMapFunction(RowMeta rowMeta) {
            this.rowMeta = rowMeta;
        }

        @Override
        public RowX map(RowX row) {
            for (String prefix : PREFIXES) {
                BigDecimal qty = row.getBigDecimal(rowMeta.getFieldIndex(prefix + "qty"));
                BigDecimal amount = row.getBigDecimal(rowMeta.getFieldIndex(prefix + "standardamount"));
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
