package kd.fi.cal.report.newreport.stockdetailrpt.handler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.report.newreport.stockdetaildailyrpt.mapfunction.PeriodEndReduceGroupFunc;
import kd.fi.cal.report.newreport.stockdetailrpt.StockDetailRptParam;

/**
 * Running period-end balance inside each material and period, in the period-end order: the opening row seeds it,
 * every bill row gets the balance after it. The opening row stays as "period_copy" and a "period" row carrying the
 * closing balance follows, which PeriodTransform turns into the period subtotal. Init bill rows are kept aside.
 */
public class PeriodEndHandler implements IDataXTransform {

    private String[] order;
    private String[] group;
    private String title;

    /**
     * param is accepted but not kept.
     */
    public PeriodEndHandler(StockDetailRptParam param, String[] order, String[] group, String title) {
        this.order = order;
        this.group = group;
        this.title = title;
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        // Rows of type "initbalance" are kept out of the running balance but not removed.
        List<String> ignore = new ArrayList<>(Arrays.asList("initbalance"));
        // group must cover material and period so that each balance restarts at its opening row.
        // order sets the sequence of the running sum.
        return srcData.groupBy(group).reduceGroup(new PeriodEndReduceGroupFunc(srcData.getRowMeta(), order, ignore, true, title));
    }
}
