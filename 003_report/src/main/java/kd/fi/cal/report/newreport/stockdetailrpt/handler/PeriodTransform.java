/*
 * Groups rows by the given key columns and hands each group to PeriodReduceGroupFunc with the
 * input row meta, the title and the copy column names as a list, which builds the subtotal rows.
 */
package kd.fi.cal.report.newreport.stockdetailrpt.handler;

import java.util.Arrays;

import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.report.newreport.stockdetailrpt.StockDetailRptParam;
import kd.fi.cal.report.newreport.stockdetailrpt.reducefunction.PeriodReduceGroupFunc;

/**
 * 获取每个期间的本期合计和期末结存: per material and period, the subtotal row titled with the given title.
 */
public class PeriodTransform implements IDataXTransform {

    private String[] group;
    private String title;
    private String[] copy;

    /**
     * The param and ctx arguments are accepted but not kept.
     */
    public PeriodTransform(StockDetailRptParam param, String[] group, String title, String[] copy, ReportDataCtx ctx) {
        this.group = group;
        this.title = title;
        this.copy = copy;
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        return srcData.groupBy(group).reduceGroup(new PeriodReduceGroupFunc(srcData.getRowMeta(), title, Arrays.asList(copy)));
    }
}
