/*
 * Gathers the material ids of the incoming rows, looks up their groups under one group standard,
 * and left-joins the group onto every row. Sorting by group and summing to total rows then follow,
 * each only when its report option is set, and the sum works on the already joined result.
 */
package kd.fi.cal.report.newreport.stockagelrpt.dataxtransform;

import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.fi.cal.report.newreport.stockagelrpt.StockAgeReportBplatParam;

/**
 * 物料分类: adds each material's group (materialgroup) under the chosen material group standard, or the default
 * standard; sorts by group when totals by material class are asked for, and with "only total rows" sums the rows
 * per cost account, accounting org, group and currency.
 */
public class ClassifiedMaterialDataTransform implements IDataTransform {

    /** 默认物料分类标准 */
    private static final long DEFAULT_STANDARD = 730148448254487552L;

    private StockAgeReportBplatParam reportParam;

    public ClassifiedMaterialDataTransform(StockAgeReportBplatParam reportParam) {
        this.reportParam = reportParam;
    }

    @Override
    public DataSet doTransform(DataSet srcData) {
        Set<Long> materialIds = new HashSet<>(16);
        // Iterates a copy so that srcData is still unread when it is joined below; duplicate ids
        // collapse in the set.
        for (Row row : srcData.copy()) {
            materialIds.add(row.getLong("material"));
        }
        DynamicObject standard = reportParam.getMaterialgroupstandard();
        // Without a chosen standard the default standard's id is used, otherwise the chosen
        // standard's primary key.
        QFilter q = new QFilter("standard", "=", standard == null ? DEFAULT_STANDARD : standard.getPkValue());
        q.and("material", "in", materialIds);
        DataSet groups = QueryServiceHelper.queryDataSet(getClass().getName(), "bd_materialgroupdetail",
                "group as materialgroup,material", q.toArray(), null);
        // The left join keeps every row: a material with no group detail under that standard gets
        // a null materialgroup, and a material in several groups yields one row per group.
        DataSet result = srcData.leftJoin(groups).on("material", "material")
                .select(srcData.getRowMeta().getFieldNames(), new String[] {"materialgroup"}).finish();
        if (reportParam.isMaterialClassSum()) {
            result = result.orderBy(new String[] {"materialgroup desc"});
        }
        if (reportParam.isOnlyShowSumRow()) {
            // The finished grouping keeps only the four keys and the summed columns, so material
            // and every other detail column are dropped.
            GroupbyDataSet grouped = result.groupBy(new String[] {"costaccount", "calorg", "materialgroup", "currency"})
                    .sum("baseqty").sum("amount");
            // Each interval adds one qty and one amount sum; for example, three interval days give
            // range0qty through range2amount, six sums.
            for (int i = 0; i < reportParam.getIntervalDays().length; i++) {
                grouped = grouped.sum("range" + i + "qty").sum("range" + i + "amount");
            }
            result = grouped.finish();
        }
        return result;
    }
}
