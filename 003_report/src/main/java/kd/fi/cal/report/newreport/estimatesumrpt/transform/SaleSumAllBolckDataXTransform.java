package kd.fi.cal.report.newreport.estimatesumrpt.transform;

import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.report.newreport.estimatesumrpt.common.EstimateSumRptParam;

/**
 * Sales estimate summary: the blocks carry their flag in the literal column blockflagValue; after the union every
 * row gets it as blockflag and its quantity and amount are moved to the columns of that flag, as the stock summary
 * does per block.
 */
public class SaleSumAllBolckDataXTransform implements IDataXTransform {

    public SaleSumAllBolckDataXTransform(EstimateSumRptParam rptParam) {
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        // The empty flag is only a placeholder. blockflagValue replaces it on every row before the
        // values are moved.
        return AllBolckDataXTransform.toBlockValues(srcData, "", "blockflagValue");
    }
}
