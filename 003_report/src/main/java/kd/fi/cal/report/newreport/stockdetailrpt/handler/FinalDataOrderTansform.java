/*
 * Sorts the final report dataset by the given order fields, then passes each row through
 * FinalDataOrderMapFunc.
 */
package kd.fi.cal.report.newreport.stockdetailrpt.handler;

import kd.bos.algo.DataSet;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.fi.cal.report.newreport.stockdetailrpt.mapfunction.FinalDataOrderMapFunc;

public class FinalDataOrderTansform implements IDataTransform {

    private String[] order;

    public FinalDataOrderTansform(String[] order) {
        this.order = order;
    }

    @Override
    public DataSet doTransform(DataSet srcData) {
        // Sorting runs before the map, so the map function sees rows in the final display order.
        srcData = srcData.orderBy(order);
        srcData = srcData.map(new FinalDataOrderMapFunc(srcData.getRowMeta()));
        return srcData;
    }
}
