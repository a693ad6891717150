package kd.fi.cal.report.newreport.stockagelrpt.dataxtransform;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.fi.cal.report.newreport.stockagelrpt.StockAgeReportBplatParam;

/**
 * 仅显示合计行: the rows are totals per material group (ClassifiedMaterialDataTransform); appends the grand total
 * per currency (cost account, accounting org and group empty, materialnumber the total caption) after them.
 */
public class AddSumClassGroupFieldDataTransform implements IDataTransform {

    private StockAgeReportBplatParam reportParam;

    public AddSumClassGroupFieldDataTransform(StockAgeReportBplatParam reportParam) {
        this.reportParam = reportParam;
    }

    @Override
    public DataSet doTransform(DataSet srcData) {
        String sumString = ResManager.loadKDString("合计", "StockAgeRptQueryPlugin_1", "fi-cal-report");
        // srcData is copied because it is read again for the union below.
        GroupbyDataSet grouped = srcData.copy().groupBy(new String[] {"costaccount", "calorg", "currency"})
                .sum("baseqty").sum("amount");
        for (int i = 0; i < reportParam.getIntervalDays().length; i++) {
            grouped = grouped.sum("range" + i + "qty").sum("range" + i + "amount");
        }
        // The total row lists the detail columns in their order, since the union goes by position.
        List<String> items = new ArrayList<>(16);
        for (String field : srcData.getRowMeta().getFieldNames()) {
            boolean emptied = "costaccount".equals(field) || "calorg".equals(field) || "materialgroup".equals(field);
            // 0l gives the emptied id columns a long zero, matching their type in the detail rows.
            items.add(emptied ? "0l as " + field : field);
        }
        // materialnumber comes last on both sides: the detail rows get a blank one appended below.
        items.add("'" + sumString + "' as materialnumber");
        DataSet sumRow = grouped.finish().select(items.toArray(new String[0]));
        DataSet result = srcData.addField("' '", "materialnumber").addField("0", "orderinex")
                .union(sumRow.addField("1", "orderinex"));
        // Total rows have material group 0.
        return result.orderBy(reportParam.isMaterialClassSum()
                ? new String[] {"orderinex", "materialgroup desc"} : new String[] {"orderinex"});
    }
}
