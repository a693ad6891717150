/*
 * Finishes the report rows: drops the listed columns, adds an empty linetype column and lets
 * FinalDataPriceMapFunc process each row, given the set {total, period}.
 */
package kd.fi.cal.report.newreport.stockdetaildailyrpt.handler;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.report.newreport.stockdetaildailyrpt.StockDetailDailyRptParam;
import kd.fi.cal.report.newreport.stockdetaildailyrpt.mapfunction.FinalDataPriceMapFunc;

public class FinalDataAmtTransform implements IDataXTransform {

    private List<String> waitForDelete;

    public FinalDataAmtTransform(StockDetailDailyRptParam param, ReportDataCtx ctx, List<String> waitForDelete) {
        this.waitForDelete = waitForDelete;
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        // Removal comes first so the row meta passed to the map function no longer has the deleted
        // columns.
        srcData = srcData.removeFields(waitForDelete.toArray(new String[0]));
        Set<String> color = new HashSet<>(16);
        color.add("total");
        color.add("period");
        List<Field> fields = new ArrayList<>(16);
        List<Object> values = new ArrayList<>(16);
        fields.add(new Field("linetype", DataType.StringType));
        // linetype starts null on every row; FinalDataPriceMapFunc is built from the meta after
        // this step.
        values.add(null);
        srcData = srcData.addFields(fields.toArray(new Field[0]), values.toArray());
        srcData = srcData.map(new FinalDataPriceMapFunc(srcData.getRowMeta(), color));
        return srcData;
    }
}
