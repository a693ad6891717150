package kd.fi.cal.report.newreport.stocksumlrpt.dataxtransform;

import kd.bos.algo.DataSet;
import kd.bplat.scmc.report.core.tpl.IDataTransform;

/**
 * "Only sum rows": keeps the total rows (ordercol and ordercol1 both set) and the subtotal rows, whose material is 0;
 * the detail rows are dropped.
 */
public class OnlyShowSumRowDataTransform implements IDataTransform {

    @Override
    public DataSet doTransform(DataSet dataSet) {
        // Subtotal rows rank 0/1, so they pass only through the material = 0 test.
        return dataSet.filter("(ordercol <> 0 and ordercol1 <> 0) or material = 0");
    }
}
