package kd.fi.cal.report.newreport.stockdiffdetaillrpt.dataxtransform;

import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;

/**
 * Drops rows whose receipt and issue quantities, standard amounts and differences are all zero.
 */
public class FilterByAllZeroConditionDataxTransform implements IDataXTransform {

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        // A row stays if any one of the six receipt or issue values is non-zero; opening values
        // are not tested.
        return srcData.filter("periodinqty <> 0 or periodinstandardamount <> 0 or periodindifferamount <> 0"
                + " or periodoutqty <> 0 or periodoutstandardamount <> 0 or periodoutdifferamount <> 0");
    }
}
