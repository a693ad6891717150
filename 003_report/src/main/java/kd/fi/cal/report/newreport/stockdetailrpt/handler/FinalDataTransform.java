package kd.fi.cal.report.newreport.stockdetailrpt.handler;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.report.newreport.stockdetaildailyrpt.mapfunction.FinalDataPriceMapFunc;
import kd.fi.cal.report.newreport.stockdetailrpt.StockDetailRptParam;

/**
 * Drops the helper columns, adds linetype and lets the price map function fill the prices, set billid 0 on the rows
 * without a bill and mark the opening, subtotal and total rows.
 */
public class FinalDataTransform implements IDataXTransform {

    private List<String> waitForDelete;

    /**
     * param is accepted but not kept.
     */
    public FinalDataTransform(StockDetailRptParam param, List<String> waitForDelete) {
        this.waitForDelete = waitForDelete;
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        // Only names present in this block are removed, so the list may name columns that other
        // blocks lack.
        String[] remove = waitForDelete.stream().filter(srcData.getRowMeta()::hasField).toArray(String[]::new);
        srcData = srcData.removeFields(remove);
        Set<String> color = new HashSet<>(Arrays.asList("period_copy", "period_all", "year_total", "total"));
        // linetype starts as null on every row, and FinalDataPriceMapFunc fills it.
        srcData = srcData.addFields(new Field[] { new Field("linetype", DataType.StringType) }, new Object[] { null });
        // The row meta is read after the removal and the addition, so the map function's indexes
        // match the final columns.
        return srcData.map(new FinalDataPriceMapFunc(srcData.getRowMeta(), color));
    }
}
