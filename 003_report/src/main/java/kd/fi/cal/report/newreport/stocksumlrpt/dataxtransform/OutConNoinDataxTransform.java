package kd.fi.cal.report.newreport.stocksumlrpt.dataxtransform;

import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;

/**
 * Issues of the bills that do not take part in the summary: as InConNoinDataxTransform for the periodout side, the
 * balance issues lose the record values.
 */
public class OutConNoinDataxTransform implements IDataXTransform {

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        // A record of qty 5 becomes periodoutqty -5, and every other quantity and amount column
        // becomes 0.
        return srcData.map(new InConNoinDataxTransform.NoSumBillMapFunction(srcData.getRowMeta(), "periodout",
                "periodout", true));
    }
}
