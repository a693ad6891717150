package kd.fi.cal.report.newreport.stockdiffsumlrpt.dataxtransform;

import kd.bos.algo.DataSet;
import kd.bplat.scmc.report.core.tpl.IDataTransform;

/**
 * "Only sum rows": keeps the subtotal and total rows, i.e. drops the detail rows (ordercol 0 and ordercol1 0).
 */
public class DiffOnlyShowSumRowDataTransform implements IDataTransform {

    @Override
    public DataSet doTransform(DataSet dataSet) {
        // Only detail rows have both ordercol and ordercol1 at 0; subtotals are 0/1 and totals
        // start at 1.
        return dataSet.filter("ordercol <> 0 or ordercol1 <> 0");
    }
}
