package kd.fi.cal.report.newreport.stocksumlrpt.dataxtransform;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bplat.scmc.report.conf.BigTableColConf;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.bplat.scmc.report.util.ReportUtil;
import kd.fi.cal.report.newreport.stocksumlrpt.StockGatherSumReportParam;

/**
 * Drops the working columns (the ordering columns ordercol/ordercol1 and any helper column carried through): kept are
 * the show keys, the quantity and amount columns, the computed columns, the material group column when groups are
 * shown and the material group levels mgid1..mgidN of the material group subtotals.
 */
public class DeleteFieldDataTransform implements IDataTransform {

    private final ReportDataCtx ctx;
    private final StockGatherSumReportParam reportParam;

    public DeleteFieldDataTransform(ReportDataCtx ctx, StockGatherSumReportParam reportParam) {
        this.ctx = ctx;
        this.reportParam = reportParam;
    }

    @Override
    public DataSet doTransform(DataSet dataSet) {
        Set<String> keep = new HashSet<>(ctx.getShowKeyCols());
        keep.addAll(ctx.getShowQtyCols());
        keep.addAll(ReportUtil.filterBigtableCols(ctx.getReportConf(), (BigTableColConf c) -> "C".equals(c.getCalType())));
        // "group" is dropped only when groups are not to be shown and the report has no material
        // group.
        if (!reportParam.isNotShowMaterialGroup() || reportParam.isHasMaterialGroup()) {
            keep.add("group");
        }
        // Kept up to the level that AddMaterialGroupInfoDataxTransform wrote back into the param.
        for (int i = 1; i <= reportParam.getHierarchylevel(); i++) {
            keep.add("mgid" + i);
        }
        List<String> drop = new ArrayList<>(4);
        for (String field : dataSet.getRowMeta().getFieldNames()) {
            if (!keep.contains(field)) {
                drop.add(field);
            }
        }
        // When nothing is to be dropped, the same data set is returned unchanged.
        return drop.isEmpty() ? dataSet : dataSet.removeFields(drop.toArray(new String[0]));
    }
}
