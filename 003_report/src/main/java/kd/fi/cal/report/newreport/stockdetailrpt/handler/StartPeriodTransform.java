package kd.fi.cal.report.newreport.stockdetailrpt.handler;

import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.report.newreport.stockdetailrpt.StockDetailRptParam;
import kd.fi.cal.report.newreport.stockdetailrpt.mapfunction.DetailGroupIdIsNullPriceMapFuction;
import kd.fi.cal.report.newreport.stockdetailrpt.reducefunction.StartPeriodReduceGroupFunc;

/**
 * Builds one opening row per material and period from the balance rows. With "mulbeginconoutnoindata" the transfer
 * rows booked before the start (begin in/out blocks, whose effect sits in the bak columns) are summed per material
 * and folded into every opening row of that material, then dropped.
 */
public class StartPeriodTransform implements IDataXTransform {

    private static final String BEGIN_FILTER = "bizentityobject = 'cal_costrecord_begin_in' or bizentityobject = 'cal_costrecord_begin_out'";
    private static final String NOT_BEGIN_FILTER = "bizentityobject <> 'cal_costrecord_begin_in' and bizentityobject <> 'cal_costrecord_begin_out'";

    private StockDetailRptParam param;
    private String[] group;
    private String title;

    /**
     * ctx is accepted but not kept.
     */
    public StartPeriodTransform(ReportDataCtx ctx, StockDetailRptParam param, String[] group, String title) {
        this.param = param;
        this.group = group;
        this.title = title;
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        // Without the flag, begin transfer rows go through the reduce like any other balance row.
        if (!param.isMulbeginconoutnoindata()) {
            return srcData.groupBy(group).reduceGroup(new StartPeriodReduceGroupFunc(srcData.getRowMeta(), title));
        }
        // The two filters are complements on bizentityobject, so each begin in/out row lands in
        // exactly one of them.
        DataSetX begin = srcData.filter(BEGIN_FILTER);
        DataSetX rows = srcData.filter(NOT_BEGIN_FILTER);
        rows = rows.groupBy(group).reduceGroup(new StartPeriodReduceGroupFunc(rows.getRowMeta(), title));
        // The field names are captured before the join, so the select restores exactly the reduced
        // columns plus the two helpers.
        String[] fieldNames = rows.getRowMeta().getFieldNames();
        String[] keys = { "calorg", "costaccount", "material" };
        // The sum is per material across all periods. For example, begin rows of 3 and -1 give
        // srcbaseqty 2 on every opening row of that material.
        begin = begin.groupBy(keys).sum("periodinqtybak").sum("periodinamountbak")
                .select(new String[] { "calorg", "costaccount", "material", "periodinqtybak as srcbaseqty",
                        "periodinamountbak as srcactualcost" });
        // Only the "period" rows are opening rows and receive the begin amounts.
        DataSetX opening = rows.filter("bizentityobject = 'period'");
        // Left join: an opening row with no begin rows gets nulls, which the map function treats as nothing.
        opening = opening.leftJoin(begin).on("calorg", "calorg").on("costaccount", "costaccount").on("material", "material")
                .select(fieldNames, new String[] { "srcbaseqty", "srcactualcost" });
        opening = opening.map(new DetailGroupIdIsNullPriceMapFuction(opening.getRowMeta()));
        // The helper columns are dropped so the opening rows have the same columns as rows for the
        // union.
        opening = opening.removeFields(new String[] { "srcbaseqty", "srcactualcost" });
        return rows.filter("bizentityobject <> 'period'").union(opening);
    }
}
