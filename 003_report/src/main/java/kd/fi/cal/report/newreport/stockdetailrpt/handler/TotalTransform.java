package kd.fi.cal.report.newreport.stockdetailrpt.handler;

import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.report.newreport.stockdetailrpt.reducefunction.YearTotalReduceGroupFunc;

/**
 * 本年小计 with the year figures of the init bill added, per material and year (see YearTotalReduceGroupFunc).
 */
public class TotalTransform implements IDataXTransform {

    private String[] group;
    private String yearTotal;

    public TotalTransform(String[] group, String yearTotal) {
        this.group = group;
        this.yearTotal = yearTotal;
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        // Each group must be one material and year, so the init bill figures join the right
        // subtotal.
        return srcData.groupBy(group).reduceGroup(new YearTotalReduceGroupFunc(srcData.getRowMeta(), yearTotal));
    }
}
