/*
 * Row transform attached to each rebuilt source block. It maps every row through a
 * BolckDataMapFunction built from the incoming row metadata.
 */
package kd.fi.cal.report.newreport.transdtlrpt.transform;

import kd.bos.algo.RowMeta;
import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.report.newreport.transdtlrpt.function.BolckDataMapFunction;

public class BolckDataXTransform implements IDataXTransform {

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        RowMeta rowMeta = srcData.getRowMeta();
        srcData = srcData.map(new BolckDataMapFunction(rowMeta));
        return srcData;
    }
}
