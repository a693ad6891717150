package kd.fi.cal.report.newreport.stockcostgatherrpt.transform;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.report.newreport.stockcostgatherrpt.StockCostGatherRptParam;
import kd.fi.cal.report.newreport.stockcostgatherrpt.function.AddTransceiverColumnMapFunction;

/**
 * Adds the per-bill-type columns rec&lt;key&gt;_qty/_price/_amount and sed&lt;key&gt;_... (keys from the
 * parameter's recs and sends, zero to start) and fills quantity and amount through
 * AddTransceiverColumnMapFunction. The quantity and amount columns are registered as quantity
 * columns when the transform is created, which is before the group plan is built, so the grouping
 * sums them.
 */
public class AddTransceiverColumnTransform implements IDataXTransform {

    private final StockCostGatherRptParam param;

    private final List<String> columns = new ArrayList<>(16);

    public AddTransceiverColumnTransform(ReportDataCtx ctx) {
        this.param = (StockCostGatherRptParam) ctx.getParam(StockCostGatherRptParam.class.getName());
        addColumns("rec", param.getRecs().keySet());
        addColumns("sed", param.getSends().keySet());
        for (String column : columns) {
            // Price columns are not summed, since prices cannot be added up. Only quantity and
            // amount go into the summed columns.
            if (!column.endsWith("_price")) {
                ctx.getShowQtyCols().add(column);
            }
        }
    }

    private void addColumns(String prefix, Iterable<String> keys) {
        for (String key : keys) {
            // For example, key "im_adjustbill0" under prefix rec gives recim_adjustbill0_qty,
            // recim_adjustbill0_price and recim_adjustbill0_amount.
            columns.add(prefix + key + "_qty");
            columns.add(prefix + key + "_price");
            columns.add(prefix + key + "_amount");
        }
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        // With no chosen bill types the data passes untouched and no map runs.
        if (columns.isEmpty()) {
            return srcData;
        }
        Field[] fields = new Field[columns.size()];
        Object[] values = new Object[columns.size()];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = new Field(columns.get(i), DataType.BigDecimalType);
            values[i] = BigDecimal.ZERO;
        }
        srcData = srcData.addFields(fields, values);
        // The map function gets the widened row meta, so it can address the new columns.
        return srcData.map(new AddTransceiverColumnMapFunction(srcData.getRowMeta(), param));
    }
}
