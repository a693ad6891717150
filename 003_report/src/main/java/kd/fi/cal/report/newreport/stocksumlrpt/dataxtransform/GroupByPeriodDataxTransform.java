package kd.fi.cal.report.newreport.stocksumlrpt.dataxtransform;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.fi.cal.report.newreport.stocksumlrpt.BplatReportUtil;
import kd.fi.cal.report.newreport.stocksumlrpt.StockGatherSumReportParam;

/**
 * "Group by period": one row per other dimension over the whole range, with the opening of the earliest period,
 * receipts and issues summed and the closing of the latest period; periodnumber shows "start-end" as year*100+period
 * (e.g. "202401-202402", as the drill-down reads it), year and month are 0. A material group column filled by the
 * report (not chosen as a show column) is kept as a key too.
 */
public class GroupByPeriodDataxTransform implements IDataTransform {

    private final StockGatherSumReportParam reportParam;
    private final ReportDataCtx ctx;

    public GroupByPeriodDataxTransform(StockGatherSumReportParam reportParam, ReportDataCtx ctx) {
        this.reportParam = reportParam;
        this.ctx = ctx;
    }

    @Override
    public DataSet doTransform(DataSet dataSet) {
        List<String> keys = new ArrayList<>(
                Arrays.asList(BplatReportUtil.getGroupIsGroupByPeriodStr(reportParam, ctx).split(",")));
        List<String> select = new ArrayList<>(
                Arrays.asList(BplatReportUtil.getFinalSelectFields(reportParam, ctx).split(",")));
        // A group column present in the data but not among the keys would be lost by the groupBy
        // and select, so it is added to both.
        if (!keys.contains("group") && dataSet.getRowMeta().hasField("group")) {
            keys.add("group");
            select.add("group");
        }
        // E.g. a start of 2024 period 1 and an end of 2024 period 2 give "202401-202402".
        String periods = yearPeriod(reportParam.getStartPeriod()) + "-" + yearPeriod(reportParam.getEndPeriod());
        // minP/maxP take the opening from the row with the smallest periodnumber and the closing
        // from the largest, per key. periodnumber is replaced by the range string only after
        // grouping, and year and month become 0 because the row spans periods.
        return dataSet.groupBy(keys.toArray(new String[0]))
                .minP("periodnumber", "periodbeginqty", "periodbeginqty")
                .minP("periodnumber", "periodbeginamount", "periodbeginamount")
                .sum("periodinqty").sum("periodinamount").sum("periodoutqty").sum("periodoutamount")
                .maxP("periodnumber", "periodendqty", "periodendqty")
                .maxP("periodnumber", "periodendamount", "periodendamount").finish()
                .addField("'" + periods + "'", "periodnumber").addField("0", "year").addField("0", "month")
                .select(select.toArray(new String[0]));
    }

    private static int yearPeriod(DynamicObject period) {
        return period.getInt("periodyear") * 100 + period.getInt("periodnumber");
    }
}
