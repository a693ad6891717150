package kd.fi.cal.report.newreport.stockcostgatherrpt.transform;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataTransform;

/**
 * Final shape of the result: adds materialauxpty (the material, for the hidden column of that
 * name) and orders the rows by the show key columns, in the order they were chosen.
 */
public class ResultDataTransform implements IDataTransform {

    private final ReportDataCtx ctx;

    public ResultDataTransform(ReportDataCtx ctx) {
        this.ctx = ctx;
    }

    @Override
    public DataSet doTransform(DataSet dataSet) {
        RowMeta rowMeta = dataSet.getRowMeta();
        // The column is added only when material exists and materialauxpty does not, so no
        // duplicate column is made.
        if (rowMeta.hasField("material") && !rowMeta.hasField("materialauxpty")) {
            dataSet = dataSet.addField("material", "materialauxpty");
        }
        List<String> orders = new ArrayList<>(16);
        // rowMeta was read before materialauxpty was added, so that column is sorted on only if
        // the source already had it. Show key columns absent from the data are skipped.
        for (String col : ctx.getShowKeyCols()) {
            if (rowMeta.hasField(col)) {
                orders.add(col);
            }
        }
        // With no usable sort column, the rows keep their incoming order.
        return orders.isEmpty() ? dataSet : dataSet.orderBy(orders.toArray(new String[0]));
    }
}
