package kd.fi.cal.report.newreport.stockagelrpt.dataxtransform;

import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;

/**
 * Marks a block's rows as the stock used for the costing range prices (unionflag 2): the copy of the end-date stock
 * blocks read without the user's filter, see BuildSumDataTransform.
 */
public class UpdateUnionFlagDataxTransform implements IDataXTransform {

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        String[] items = srcData.getRowMeta().getFieldNames();
        // Only the flag changes. Every other column keeps its name and position, so these rows
        // still line up with the flag 0 and flag 1 blocks.
        for (int i = 0; i < items.length; i++) {
            if ("unionflag".equals(items[i])) {
                items[i] = "2 as unionflag";
            }
        }
        return srcData.select(items);
    }
}
