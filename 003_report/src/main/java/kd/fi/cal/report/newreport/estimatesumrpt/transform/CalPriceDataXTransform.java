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
 * for detail and sum rows alike.
 */
public class CalPriceDataXTransform implements IDataXTransform {

    private static final String[] PREFIXES = { "beforeperiod", "periodin", "periodwriteoff", "periodend" };

    public CalPriceDataXTransform(EstimateSumRptParam rptParam) {
    }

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
                BigDecimal amount = row.getBigDecimal(rowMeta.getFieldIndex(prefix + "amount"));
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
