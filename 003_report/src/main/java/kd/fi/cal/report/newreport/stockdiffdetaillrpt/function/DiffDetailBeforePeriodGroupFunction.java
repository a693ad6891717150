package kd.fi.cal.report.newreport.stockdiffdetaillrpt.function;

import java.math.BigDecimal;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.BigDecimalType;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.cal.report.newreport.stockdiffdetaillrpt.StockDiffDetailReportParam;

/**
 * One period opening row per org, cost account, material, year and period that has movements: keys, currency and
 * unit of the group's first row, amounts zero, ordercol_second 0 (before the period's rows), linetype 1 and the bill
 * type 期初余额; the opening values are joined in afterwards.
 */
public class DiffDetailBeforePeriodGroupFunction extends GroupReduceFunction {

    private static final long serialVersionUID = 1L;

    private static final String[] KEEP = { "calorg", "costaccount", "material", "year", "period", "currency",
            "baseunit" };

    private RowMeta rowMeta;

    public DiffDetailBeforePeriodGroupFunction(RowMeta rowMeta, StockDiffDetailReportParam reportParam) {
        this.rowMeta = rowMeta;
    }

    @Override
    public void reduce(Iterable<RowX> rows, Collector collector) {
        // Currency and unit come from the first row only; the other rows of the group are not
        // read.
        RowX first = rows.iterator().next();
        RowX opening = new RowX(rowMeta.getFieldCount());
        for (int i = 0; i < rowMeta.getFieldCount(); i++) {
            DataType type = rowMeta.getField(i).getDataType();
            // Decimal columns start at zero rather than null so later joins and sums yield a
            // number; all other columns start as null.
            opening.set(i, type instanceof BigDecimalType ? BigDecimal.ZERO : null);
        }
        for (String field : KEEP) {
            if (rowMeta.hasField(field)) {
                opening.set(rowMeta.getFieldIndex(field), first.get(rowMeta.getFieldIndex(field)));
            }
        }
        opening.set(rowMeta.getFieldIndex("ordercol_second"), 0);
        // month is 0 here; DetailChangeYearAndMonthMapFuction gives period opening rows month =
        // period.
        opening.set(rowMeta.getFieldIndex("month"), 0);
        opening.set(rowMeta.getFieldIndex("linetype"), 1);
        opening.set(rowMeta.getFieldIndex("billtype"),
                ResManager.loadKDString("期初余额", "StockDetailRptQueryPlugin_14", "fi-cal-report"));
        collector.collect(opening);
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
