/*
 * Folds each actual/standard amount pair into one amount column, both for the stock and for each
 * age range. The age ranges are derived from the interval days. It builds the prefix list, drops
 * the part columns, and keeps every other column in source order. It then appends one summed
 * column per prefix in a single select.
 */
package kd.fi.cal.report.newreport.stockagelrpt.dataxtransform;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.fi.cal.report.newreport.stockagelrpt.StockAgeReportBplatParam;

/**
 * 处理金额字段: the report shows one amount, so the actual and standard parts are added up into amount for the
 * stock and into range{i}amount for every age range.
 */
public class DealAmountFieldDataTransform implements IDataTransform {

    private StockAgeReportBplatParam reportParam;

    public DealAmountFieldDataTransform(StockAgeReportBplatParam reportParam) {
        this.reportParam = reportParam;
    }

    @Override
    public DataSet doTransform(DataSet srcData) {
        List<String> prefixes = new ArrayList<>(16);
        prefixes.add("");
        // With three interval days the prefixes are "", range0, range1 and range2, which gives the
        // columns amount, range0amount, range1amount and range2amount.
        for (int i = 0; i < reportParam.getIntervalDays().length; i++) {
            prefixes.add("range" + i);
        }
        Set<String> parts = new HashSet<>(16);
        for (String prefix : prefixes) {
            parts.add(prefix + "actualamount");
            parts.add(prefix + "standardamount");
        }
        List<String> items = new ArrayList<>(16);
        for (String field : srcData.getRowMeta().getFieldNames()) {
            if (!parts.contains(field)) {
                items.add(field);
            }
        }
        for (String prefix : prefixes) {
            items.add(prefix + "actualamount + " + prefix + "standardamount as " + prefix + "amount");
        }
        return srcData.select(items.toArray(new String[0]));
    }
}
