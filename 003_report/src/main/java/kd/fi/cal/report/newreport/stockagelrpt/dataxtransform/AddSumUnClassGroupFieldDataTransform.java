package kd.fi.cal.report.newreport.stockagelrpt.dataxtransform;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.fi.cal.report.newreport.stockagelrpt.StockAgeReportBplatParam;
import kd.fi.cal.report.newreport.stockagelrpt.StockAgeReportUtil;

/**
 * 增加总计行: appends a total row per cost account, accounting org and currency (dimension columns empty,
 * materialnumber the total caption) after the detail rows, ordered by material group when totals by material
 * class are asked for, then material and costing range.
 */
public class AddSumUnClassGroupFieldDataTransform implements IDataTransform {

    private StockAgeReportBplatParam reportParam;

    public AddSumUnClassGroupFieldDataTransform(StockAgeReportBplatParam reportParam) {
        this.reportParam = reportParam;
    }

    @Override
    public DataSet doTransform(DataSet srcData) {
        // The leading fields come from getSumRowFields; the range columns follow, one pair per
        // interval, e.g. three intervals give range0 to range2.
        StringBuilder select = new StringBuilder(StockAgeReportUtil.getSumRowFields(reportParam));
        GroupbyDataSet grouped = srcData.copy().groupBy(new String[] {"costaccount", "calorg", "currency"})
                .sum("baseqty").sum("amount");
        for (int i = 0; i < reportParam.getIntervalDays().length; i++) {
            select.append(",range").append(i).append("qty,range").append(i).append("amount");
            grouped = grouped.sum("range" + i + "qty").sum("range" + i + "amount");
        }
        // Total rows have material group 0, so with totals by material class they sort after the
        // groups within their orderinex.
        select.append(",0l as materialgroup");
        DataSet sumRow = grouped.finish().select(select.toString());
        // Both parts take the same columns in the same order, since the union goes by position.
        List<String> detailFields = Arrays.asList(srcData.getRowMeta().getFieldNames());
        List<String> fields = new ArrayList<>(detailFields.size());
        // Only columns present in both parts are kept, in the total row's order, and both parts
        // are projected to these names before the union.
        for (String field : sumRow.getRowMeta().getFieldNames()) {
            if (detailFields.contains(field)) {
                fields.add(field);
            }
        }
        String[] names = fields.toArray(new String[0]);
        DataSet result = srcData.select(names).addField("0", "orderinex")
                .union(sumRow.select(names).addField("1", "orderinex"));
        // orderinex puts the detail rows first and the total rows after them.
        return result.orderBy(reportParam.isMaterialClassSum()
                ? new String[] {"orderinex", "materialgroup desc", "materialnumber", "calrange"}
                : new String[] {"orderinex", "materialnumber", "calrange"});
    }
}
