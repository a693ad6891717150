/*
 * Sorts the finished plain DataSet by the order fields given to the constructor and returns the
 * sorted set.
 */
package kd.fi.cal.report.newreport.stockdetaildailyrpt.handler;

import kd.bos.algo.DataSet;
import kd.bplat.scmc.report.core.tpl.IDataTransform;

public class FinalDataOrderTansform implements IDataTransform {

    private String[] order;

    public FinalDataOrderTansform(String[] order) {
        this.order = order;
    }

    @Override
    public DataSet doTransform(DataSet srcData) {
        srcData = srcData.orderBy(order);
        return srcData;
    }
}
