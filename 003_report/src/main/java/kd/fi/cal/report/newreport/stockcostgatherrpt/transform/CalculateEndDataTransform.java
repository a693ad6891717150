/*
 * Makes sure every price, quantity and amount column that the end-data calculation reads exists,
 * then maps each row through CalculateEndDataMapFunction. The needed names come from the four
 * fixed prefixes and from the receipt and issue keys of the report parameter. Any name the input
 * row meta lacks is added as a BigDecimal column defaulting to zero, and the widened row meta goes
 * to the map function.
 */
package kd.fi.cal.report.newreport.stockcostgatherrpt.transform;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.report.newreport.stockcostgatherrpt.StockCostGatherRptParam;
import kd.fi.cal.report.newreport.stockcostgatherrpt.function.CalculateEndDataMapFunction;

/**
 * Computes the closing figures and all prices of the grouped rows through
 * CalculateEndDataMapFunction. The grouping keeps only keys and summed columns, so the price and
 * closing columns it dropped are added back as zero first.
 */
public class CalculateEndDataTransform implements IDataXTransform {

    private final StockCostGatherRptParam param;

    public CalculateEndDataTransform(ReportDataCtx ctx) {
        this.param = (StockCostGatherRptParam) ctx.getParam(StockCostGatherRptParam.class.getName());
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        List<String> needed = new ArrayList<>(16);
        for (String prefix : new String[] {"bgn", "rec", "sed", "end"}) {
            needed.add(prefix + "_price");
            needed.add(prefix + "_qty");
            needed.add(prefix + "_amount");
        }
        for (String key : param.getRecs().keySet()) {
            // For a receipt key k the column is "rec" + k + "_price", so each key gets one more
            // price column.
            needed.add("rec" + key + "_price");
        }
        for (String key : param.getSends().keySet()) {
            needed.add("sed" + key + "_price");
        }
        RowMeta rowMeta = srcData.getRowMeta();
        List<Field> missing = new ArrayList<>(16);
        for (String name : needed) {
            if (!rowMeta.hasField(name)) {
                missing.add(new Field(name, DataType.BigDecimalType));
            }
        }
        if (!missing.isEmpty()) {
            Object[] zeros = new Object[missing.size()];
            Arrays.fill(zeros, BigDecimal.ZERO);
            // Fields and zero values line up by position, so every added column starts at zero
            // instead of null.
            srcData = srcData.addFields(missing.toArray(new Field[0]), zeros);
        }
        // The row meta is read again after addFields, so the field indexes the map function
        // resolves include the added columns.
        return srcData.map(new CalculateEndDataMapFunction(srcData.getRowMeta(), param));
    }
}
