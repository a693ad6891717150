package kd.fi.cal.report.newreport.stocksumlrpt.dataxtransform;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.bos.algox.DataSetX;
import kd.bos.algox.GroupbyDataSetX;
import kd.bplat.scmc.report.conf.BigTableColConf;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.util.ReportUtil;

/**
 * New balance (cal_bal): a balance keeps one row per cost element, each with the full quantity and its share of the
 * amount. The rows are merged per dimension key (the A columns and the show keys, without the cost element):
 * quantities take the max, amounts the sum. E.g. two rows with qty 5, 5 and amounts 30, 20 give qty 5, amount 50.
 */
public class ChangeBalDataDataXTransform implements IDataXTransform {

    private static final String[] PREFIXES = { "periodbegin", "periodin", "periodout", "periodend" };

    private final ReportDataCtx ctx;

    public ChangeBalDataDataXTransform(ReportDataCtx ctx) {
        this.ctx = ctx;
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        RowMeta rowMeta = srcData.getRowMeta();
        Set<String> keys = new LinkedHashSet<>(ReportUtil.filterBigtableCols(ctx.getReportConf(),
                (BigTableColConf c) -> "A".equals(c.getCalType())));
        keys.addAll(ctx.getShowKeyCols());
        // The cost element columns are left out of the keys so that the element rows of one
        // balance merge into one row.
        keys.remove("costelement");
        keys.remove("costsubelement");
        // Measure columns are never keys, even when configured as A columns or show keys; grouping
        // by them would keep the rows apart.
        for (String prefix : PREFIXES) {
            keys.remove(prefix + "qty");
            keys.remove(prefix + "amount");
        }
        // Only columns present in the data are grouped on.
        keys.removeIf(key -> !rowMeta.hasField(key));
        GroupbyDataSetX grouped = srcData.groupBy(keys.toArray(new String[0]));
        for (String prefix : PREFIXES) {
            // Each element row repeats the full quantity, so summing it would multiply the
            // quantity by the number of elements.
            grouped = grouped.max(prefix + "qty").sum(prefix + "amount");
        }
        return grouped;
    }
}
