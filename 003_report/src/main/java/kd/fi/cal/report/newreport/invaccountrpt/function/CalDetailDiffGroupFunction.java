package kd.fi.cal.report.newreport.invaccountrpt.function;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.RowX;
import kd.fi.cal.report.newreport.invaccountrpt.InvAccountRptParam;

/**
 * Like CalDiffGroupFunction, but keeps the detail rows (linetype 0, each with its own
 * differences) and adds the group's subtotal row (linetype 1) holding the grouping fields, unit
 * and the summed quantities. The group is shown as a whole when its subtotal passes.
 */
public class CalDetailDiffGroupFunction extends CalDiffGroupFunction {

    private static final long serialVersionUID = 1L;

    public CalDetailDiffGroupFunction(RowMeta rowMeta, InvAccountRptParam rptParam) {
        super(rowMeta, rptParam);
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        List<RowX> details = new ArrayList<>(16);
        RowX sumRow = null;
        for (RowX row : iterable) {
            RowX detail = copy(row, details);
            if (sumRow == null) {
                // The subtotal row starts empty and takes only the grouping fields, unit,
                // precision and material number, from the group's first row.
                sumRow = new RowX(rowMeta.getFieldCount());
                for (String field : rowMeta.getFieldNames()) {
                    if (rptParam.getGroupFieldSet().contains(field) || "baseunit".equals(field)
                            || "precision".equals(field) || "materialnum".equals(field)) {
                        int idx = rowMeta.getFieldIndex(field);
                        sumRow.set(idx, detail.get(idx));
                    }
                }
            }
            addQty(sumRow, detail);
        }
        // The subtotal's differences decide the whole group. If it fails, the detail rows are
        // dropped too; if it passes, each detail is emitted whatever its own check returns.
        if (sumRow == null || !calDiff(sumRow)) {
            return;
        }
        for (RowX detail : details) {
            calDiff(detail);
            collector.collect(detail);
        }
        // linetype 1 marks the subtotal and sumrow 0 keeps it among the group rows, not the total
        // row.
        sumRow.set(rowMeta.getFieldIndex("linetype"), BigDecimal.ONE);
        sumRow.set(rowMeta.getFieldIndex("sumrow"), BigDecimal.ZERO);
        collector.collect(sumRow);
    }
}
