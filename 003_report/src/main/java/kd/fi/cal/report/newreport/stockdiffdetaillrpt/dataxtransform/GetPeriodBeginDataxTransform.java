/*
 * Adds one period-opening row for each calorg, costaccount, material, year and period group to the
 * source rows, and fills it with opening quantity and cost figures read from a balance table.
 * First, every source row gets three extra columns. A group function then builds the candidate
 * opening rows, and rows that are identical apart from linetype are merged. A map fixes year and
 * month, and the rows are left-joined to the opening balances on year, month, calorg, costaccount
 * and material. A second map sets the opening values, and the rows are cut back to the source
 * layout and unioned with the originals, so the output holds both kinds of row.
 */
package kd.fi.cal.report.newreport.stockdiffdetaillrpt.dataxtransform;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.input.OrmInput;
import kd.bos.algox.DataSetX;
import kd.bos.orm.query.QFilter;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.report.newreport.stockdiffdetaillrpt.StockDiffDetailBplatReportUtil;
import kd.fi.cal.report.newreport.stockdiffdetaillrpt.StockDiffDetailReportParam;
import kd.fi.cal.report.newreport.stockdiffdetaillrpt.function.DetailChangeYearAndMonthMapFuction;
import kd.fi.cal.report.newreport.stockdiffdetaillrpt.function.DiffDetailBeforePeriodGroupFunction;
import kd.fi.cal.report.newreport.stockdiffdetaillrpt.function.PeriodinAmountBakMapFuction;

/**
 * Runs as a DataSetX step; its output columns equal the input columns plus ordercol_second, month
 * and linetype.
 */
public class GetPeriodBeginDataxTransform implements IDataXTransform {
    /**
     * Supplies the current job, which turns the balance query into a DataSetX.
     */
    private ReportDataCtx ctx;
    /**
     * Chooses which balance table is read, builds its filter, and is passed to both group and map
     * functions.
     */
    private StockDiffDetailReportParam reportparam;

    public GetPeriodBeginDataxTransform(ReportDataCtx ctx,
                                        StockDiffDetailReportParam reportparam) {
        this.ctx = ctx;
        this.reportparam = reportparam;
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        //新增排序、月份、行类型字段
        List<Field> newfields = new ArrayList<>(16);
        List<Object> fieldsValues = new ArrayList<>(16);
        // Every source row gets ordercol_second 1, month 0 and linetype 0, and the group function
        // is given this widened row meta.
        newfields.add(new Field("ordercol_second", DataType.IntegerType));
        fieldsValues.add(1);
        newfields.add(new Field("month", DataType.IntegerType));
        fieldsValues.add(0);
        newfields.add(new Field("linetype", DataType.IntegerType));
        fieldsValues.add(0);
        srcData = srcData.addFields(newfields.toArray(new Field[0]), fieldsValues.toArray());
        //本期期初行逻辑
        //利用分组函数给单据新增一个本期期初行
        DataSetX zeroPeriodBeginDataSet = srcData.groupBy(
                        new String[]{"calorg", "costaccount", "material", "year", "period"})
                .reduceGroup(new DiffDetailBeforePeriodGroupFunction(srcData.getRowMeta(), reportparam));
        //按除linetype外的所有字段分组，取linetype最大值
        String[] fields = zeroPeriodBeginDataSet.getRowMeta().getFieldNames();
        // Joins every field name except linetype with commas; for example, fields calorg,
        // material, linetype give "calorg,material,", and the substring below removes the final
        // comma.
        StringBuilder sb = new StringBuilder();
        for (String field : fields) {
            if (!"linetype".equals(field)) {
                sb.append(field).append(",");
            }
        }
        String ssStr = sb.substring(0, sb.length() - 1);
        // Rows that differ only in linetype merge into one that keeps the highest value, so two
        // rows with linetype 0 and 1 become a single row with linetype 1.
        zeroPeriodBeginDataSet = zeroPeriodBeginDataSet.groupBy(ssStr.split(",")).max("linetype");
        //处理跨年
        zeroPeriodBeginDataSet = zeroPeriodBeginDataSet.map(new DetailChangeYearAndMonthMapFuction(
                zeroPeriodBeginDataSet.getRowMeta()));
        //将期初数量、期初金额、期初差异金额取出来
        DataSetX balancedataSet = null;
        // Both branches must end with exactly these columns, because the regrouping and the join
        // below refer to them by name.
        String selectfields = "year,month,calorg,costaccount,material,periodbeginqty,periodbeginactualcost,periodbegincostdiff," +
                "beginstandardcost";
        boolean isNewBalance = reportparam.isNewBalanceFlag();
        // The flag picks between the cal_bal model and the cal_balance table; only cal_bal needs
        // the extra grouping and renaming.
        if (isNewBalance) {
            // The leading comma attaches these aliased columns after the helper's dimension list;
            // the aliases turn cal_bal names into the names used in selectfields.
            String moreFields = ",year,month,calorg,baseqty as periodbeginqty,actualcost as periodbeginactualcost," +
                    "costdiff as periodbegincostdiff,standardcost as beginstandardcost";
            String select = CalBalanceModelHelper.getDimFields(true) + moreFields;
            // The group key is the helper's dimension list, fetched with false, plus year, month
            // and calorg.
            String[] groupSelect = (CalBalanceModelHelper.getDimFields(false) + ",year,month,calorg").split(",");
            OrmInput balinput = new OrmInput(this.getClass().getName(),
                    "cal_bal", select,
                    new QFilter[]{StockDiffDetailBplatReportUtil.getPeriodBeginBalFilter(reportparam)});
            balancedataSet = ctx.getCurrentJob().fromInput(balinput);

            // Within each dimension group, quantity takes the maximum while the three cost columns
            // are summed.
            balancedataSet = balancedataSet.groupBy(groupSelect)
                    .max("periodbeginqty")
                    .sum("periodbeginactualcost")
                    .sum("periodbegincostdiff")
                    .sum("beginstandardcost");
            // Narrowing to selectfields drops the extra dimensions, so the regrouping below can
            // merge their rows.
            balancedataSet = balancedataSet.select(selectfields.split(","));
        } else {
            OrmInput balanceinput = new OrmInput(this.getClass().getName(),
                    "cal_balance", selectfields,
                    new QFilter[]{StockDiffDetailBplatReportUtil.getPeriodBeginBalFilter(reportparam)});
            balancedataSet = ctx.getCurrentJob().fromInput(balanceinput);
        }
        // Both branches are summed to the exact join key, so each opening row matches at most one
        // balance row and the left join cannot duplicate it.
        balancedataSet = balancedataSet.groupBy(
                        new String[]{"year", "month", "calorg", "costaccount", "material"})
                .sum("periodbeginqty")
                .sum("periodbeginactualcost")
                .sum("periodbegincostdiff")
                .sum("beginstandardcost");
        //把前面取出来的期初数量、期初成本差异额算出来的期初实际成本赋给期初行
        zeroPeriodBeginDataSet = zeroPeriodBeginDataSet.leftJoin(balancedataSet)
                .on("year", "year")
                .on("month", "month")
                .on("calorg", "calorg")
                .on("costaccount", "costaccount")
                .on("material", "material")
                .select(zeroPeriodBeginDataSet.getRowMeta().getFieldNames(),
                        new String[]{"periodbeginqty", "periodbeginactualcost", "periodbegincostdiff", "beginstandardcost"});
        //处理期初赋值逻辑
        zeroPeriodBeginDataSet = zeroPeriodBeginDataSet.map(
                new PeriodinAmountBakMapFuction(zeroPeriodBeginDataSet.getRowMeta(), reportparam));
        // Projecting onto the source layout lines up the columns for the union and drops any
        // joined balance column that layout lacks.
        zeroPeriodBeginDataSet = zeroPeriodBeginDataSet.select(srcData.getRowMeta().getFieldNames());
        // Source rows and opening rows are appended into one set.
        srcData = srcData.union(zeroPeriodBeginDataSet);
        return srcData;
    }
}
