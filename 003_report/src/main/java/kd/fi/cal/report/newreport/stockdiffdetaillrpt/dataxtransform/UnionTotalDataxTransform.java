/*
 * Adds period totals and year totals to the detail rows, then tags each row with ordercol_first: 0
 * for detail, 1 for period total, 2 for year total. Period totals group by year, period, org, cost
 * account, material, currency and base unit; they sum inflow and outflow and derive closing
 * balances. Detail rows are kept only for the periods that have a total. Year totals sum the
 * period totals without period, add year-in and year-issue figures from cal_initbill, and set
 * their closing columns to 0.
 */
package kd.fi.cal.report.newreport.stockdiffdetaillrpt.dataxtransform;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.fi.cal.report.newreport.stockdiffdetaillrpt.StockDiffDetailBplatReportUtil;
import kd.fi.cal.report.newreport.stockdiffdetaillrpt.StockDiffDetailReportParam;

public class UnionTotalDataxTransform implements IDataTransform {

    /**
     * Supplies the init-bill filter and the final column lists for both total kinds.
     */
    public StockDiffDetailReportParam reportParam;

    public UnionTotalDataxTransform(StockDiffDetailReportParam reportParam){
        this.reportParam = reportParam;
    }

    @Override
    public DataSet doTransform(DataSet dataSet) {
        //汇总和尾行
        DataSet periodTotalDataSet = dataSet.copy().groupBy(new String[]{"year", "period", "calorg", "costaccount", "material","currency","baseunit"})
                .sum("periodinqty").sum("periodinamount").sum("periodindifferamount").sum("periodinstandardamount")
                .sum("periodoutqty").sum("periodoutamount").sum("periodoutdifferamount").sum("periodoutstandardamount")
                .minP("ordercol_second", "periodendqty").minP("ordercol_second", "periodendamount")
                .minP("ordercol_second", "periodenddifferamount").minP("ordercol_second", "periodendstandardamount")
                .finish()
                .select(new String[]{"year", "period", "calorg", "costaccount", "material", "currency","baseunit", "periodinqty", "periodinamount", "periodindifferamount",
                        "periodinstandardamount", "periodoutqty", "periodoutamount", "periodoutdifferamount", "periodoutstandardamount",
                        "periodendqty+periodinqty-periodoutqty as periodendqty", "periodendamount+periodinamount-periodoutamount as periodendamount",
                        "periodenddifferamount+periodindifferamount-periodoutdifferamount as periodenddifferamount", "periodendstandardamount+periodinstandardamount-periodoutstandardamount as periodendstandardamount"}).select(StockDiffDetailBplatReportUtil.getPeriodTotalFinalSelects(reportParam).split(","));
        // Filled with a comma list of period keys taken from the period totals.
        String validPeriod = null;
        StringBuilder sBuilder = new StringBuilder(16);
        for (Row row : periodTotalDataSet.copy()) {
            int year = row.getInteger("year");
            int period = row.getInteger("period");
            // year*100+period keeps the period in the last two digits, so period 7 of year Y
            // becomes Y07; repeated keys do no harm in the in list.
            int periodNumber = year * 100 + period;
            sBuilder.append(periodNumber).append(",");
        }
        validPeriod = sBuilder.toString();
        //只保留有期间汇总的期间数据，没有则过滤掉全部
        if (!StringUtils.isEmpty(validPeriod)) {
            // Removes the trailing comma left by the loop.
            validPeriod = validPeriod.substring(0, validPeriod.length() - 1);
            // Detail rows whose year and period produce no total are dropped.
            dataSet = dataSet.filter("year*100+period in (" + validPeriod + ")");
        } else {
            // An always-false condition, so an empty period-total set empties the detail rows too.
            dataSet = dataSet.filter("1 <> 1");
        }
        //年度汇总
        DataSet yearTotalDataSet = periodTotalDataSet.copy()
                .groupBy(new String[]{"year", "calorg", "costaccount", "material", "currency","baseunit"})
                .sum("periodinqty").sum("periodinamount").sum("periodindifferamount").sum("periodinstandardamount")
                .sum("periodoutqty").sum("periodoutamount").sum("periodoutdifferamount").sum("periodoutstandardamount").finish();
        //这里就是生成一条年度汇总行，期末无意义
        //年初结转数据，
        DataSet yearInOutDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "cal_initbill", "calorg,costaccount,entryentity.material as material,period.periodyear as year," +
                        "entryentity.yearinqty as yearinqty,entryentity.yearincost + entryentity.yearincostdiff as yearinactualcost," +
                        "entryentity.yearincostdiff as yearincostdiff," +
                        "case when costaccount.enablestandardcost = '1' or  entryentity.accounttype = 'D' " +
                        "then entryentity.yearincost else 0 end as yearinstandradcost," +
                        "entryentity.yearissueqty as yearissueqty," +
                        "entryentity.yearissuecost + entryentity.yearissuecostdiff as yearissueactualcost," +
                        "entryentity.yearissuecostdiff as yearissuecostdiff," +
                        "case when costaccount.enablestandardcost = '1' or  entryentity.accounttype = 'D' then " +
                        "entryentity.yearissuecost else 0 end as yearissuestandradcost", new QFilter[]{StockDiffDetailBplatReportUtil.getInitBillFilter(reportParam)}, null)
                .groupBy(new String[]{"year", "calorg", "costaccount", "material"})
                .sum("yearinqty").sum("yearinactualcost").sum("yearincostdiff").sum("yearinstandradcost")
                .sum("yearissueqty").sum("yearissueactualcost").sum("yearissuecostdiff").sum("yearissuestandradcost").finish();
        //这个时候年度汇总数据集没有期初
        yearTotalDataSet = yearTotalDataSet.join(yearInOutDataSet, JoinType.LEFT)
                .on("year", "year")
                .on("calorg", "calorg")
                .on("costaccount", "costaccount")
                .on("material", "material")
                .select(new String[]{"year", "currency","baseunit", "calorg", "costaccount", "material", "0 as periodendqty", "0 as periodendamount",
                        "0 as periodenddifferamount", "0 as periodendstandardamount", "periodinqty+yearinqty as periodinqty",
                        "periodinamount+yearinactualcost as periodinamount", "periodindifferamount+yearincostdiff as periodindifferamount", "periodinstandardamount+yearinstandradcost as periodinstandardamount",
                        "periodoutqty+yearissueqty as periodoutqty", "periodoutamount+yearissueactualcost as periodoutamount", "periodoutdifferamount+yearissuecostdiff as periodoutdifferamount", "periodoutstandardamount+yearissuestandradcost as periodoutstandardamount"}).finish().select(StockDiffDetailBplatReportUtil.getYearTotalFinalSelects(reportParam).split(","));
        //选中同一个字段，不然合不到一行
        dataSet = dataSet.addField("0", "ordercol_first");
        // ordercol_first 0 is added to the detail rows first, so selecting periodTotalDataSet onto
        // that layout gives all three sets the same columns for the union.
        periodTotalDataSet = periodTotalDataSet.addField("1", "ordercol_second").addField("1", "ordercol_first").select(dataSet.getRowMeta().getFieldNames());
        // Year totals come from summing the period totals, left-joined to init-bill year-in and
        // year-issue sums on year, calorg, costaccount and material; their closing columns are
        // fixed at 0 and ordercol_first is 2.
        yearTotalDataSet = yearTotalDataSet.addField("1", "ordercol_second").addField("2", "ordercol_first").select(dataSet.getRowMeta().getFieldNames());
        // Detail rows, period totals and year totals form one set; ordering is left to the sort
        // step.
        dataSet = dataSet.union(periodTotalDataSet).union(yearTotalDataSet);
        return dataSet;
    }
}
