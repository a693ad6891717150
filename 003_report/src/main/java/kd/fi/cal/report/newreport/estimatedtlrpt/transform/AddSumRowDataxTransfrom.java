/*
 * Groups rows by calorg, costaccount and material and, within each group, passes every input row
 * through and then appends the period subtotal rows followed by one grand-total row. Two integer
 * flag columns are added first with 0, so input rows stay unmarked and only the generated rows
 * carry 1. The grouping keys are shared with BeforePeriodAndInitDataxTransform, whose opening rows
 * (beginrow 1) must already be in the input, because they supply each period's opening balance
 * here.
 */
package kd.fi.cal.report.newreport.estimatedtlrpt.transform;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.DataSetX;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.resource.ResManager;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.report.newreport.estimatedtlrpt.EstimateDtlRptParam;

/**
 * Adds, per material of a cost account, one sum row per period ("periodsumrow", 本期合计: in, written off and not
 * written off of the period, balance = opening + in - written off) and one total row ("sumrow", 总合计, no period: in
 * and written off over all periods, not written off and balance of the last period); the label is in the bill number.
 */
public class AddSumRowDataxTransfrom implements IDataXTransform {

    private static final String[] SUM_FIELDS = { "periodinqty", "periodinamount", "periodwriteoffqty",
            "periodwriteoffamount", "periodnotwriteoffqty", "periodnotwriteoffamount" };

    /**
     * Neither argument is stored or used.
     */
    public AddSumRowDataxTransfrom(EstimateDtlRptParam rptParam, ReportDataCtx ctx) {
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        // The flags are added before grouping so that the row meta handed to the reducer already
        // contains them, and generated rows share one layout with the input rows.
        srcData = srcData.addFields(new Field[] { new Field("periodsumrow", DataType.IntegerType),
                new Field("sumrow", DataType.IntegerType) }, new Object[] { 0, 0 });
        return srcData.groupBy(BeforePeriodAndInitDataxTransform.SUM_KEYS)
                .reduceGroup(new SumRowReduceFunction(srcData.getRowMeta()));
    }

    private static class SumRowReduceFunction extends GroupReduceFunction {

        private static final long serialVersionUID = 1L;

        private RowMeta rowMeta;

        SumRowReduceFunction(RowMeta rowMeta) {
            this.rowMeta = rowMeta;
        }

        @Override
        public void reduce(Iterable<RowX> rows, Collector collector) {
            int periodIdx = rowMeta.getFieldIndex("period");
            int beginIdx = rowMeta.getFieldIndex("beginrow");
            // period sum rows in period order; the period ids of one period type ascend with time
            Map<Long, RowX> periodRows = new TreeMap<>();
            RowX template = null;
            for (RowX row : rows) {
                collector.collect(row);
                template = template == null ? row : template;
                // One subtotal row per period value, created the first time that period is seen,
                // taking the group keys from the current row and neutral values elsewhere.
                RowX periodRow = periodRows.computeIfAbsent(row.getLong(periodIdx), period -> {
                    RowX sum = BeforePeriodAndInitDataxTransform.newRow(rowMeta, row,
                            BeforePeriodAndInitDataxTransform.SUM_KEYS);
                    sum.set(periodIdx, period);
                    sum.set(rowMeta.getFieldIndex("periodsumrow"), 1);
                    sum.set(rowMeta.getFieldIndex("billno"),
                            ResManager.loadKDString("本期合计", "StockEstimateDetailRptQueryPlugin_11", "fi-cal-report"));
                    return sum;
                });
                // Opening rows contribute only their opening balance, and every other row
                // contributes the six in, written-off and not-written-off values. E.g. an opening
                // row with beforeperiodqty 10 and a detail row with periodinqty 5 and
                // periodwriteoffqty 2 give the period row opening 10, in 5, written off 2.
                if (Integer.valueOf(1).equals(row.getInteger(beginIdx))) {
                    add(periodRow, row, "beforeperiodqty", "beforeperiodamount");
                } else {
                    add(periodRow, row, SUM_FIELDS);
                }
            }
            // Empty group: nothing was collected and no total row is produced.
            if (template == null) {
                return;
            }
            RowX total = BeforePeriodAndInitDataxTransform.newRow(rowMeta, template,
                    BeforePeriodAndInitDataxTransform.SUM_KEYS);
            total.set(rowMeta.getFieldIndex("sumrow"), 1);
            total.set(rowMeta.getFieldIndex("billno"),
                    ResManager.loadKDString("总合计", "StockEstimateDetailRptQueryPlugin_12", "fi-cal-report"));
            // Overwritten on each period, so once the loop ends it holds the values of the last
            // period in TreeMap order, the highest period id.
            Map<String, BigDecimal> last = new LinkedHashMap<>();
            // Continuing the example, the closing quantity written back into beforeperiodqty is 10
            // + 5 - 2 = 13.
            for (RowX periodRow : periodRows.values()) {
                // closing balance of the period
                set(periodRow, "beforeperiodqty", get(periodRow, "beforeperiodqty").add(get(periodRow, "periodinqty"))
                        .subtract(get(periodRow, "periodwriteoffqty")));
                set(periodRow, "beforeperiodamount", get(periodRow, "beforeperiodamount")
                        .add(get(periodRow, "periodinamount")).subtract(get(periodRow, "periodwriteoffamount")));
                // In and written-off values are summed across periods into the total, whereas
                // not-written-off values and the balance come only from the last period, through
                // the last map.
                add(total, periodRow, "periodinqty", "periodinamount", "periodwriteoffqty", "periodwriteoffamount");
                for (String field : new String[] { "periodnotwriteoffqty", "periodnotwriteoffamount", "beforeperiodqty",
                        "beforeperiodamount" }) {
                    last.put(field, get(periodRow, field));
                }
                // Subtotals are emitted after all detail rows of the group, each one only once its
                // opening fields hold the closing balance.
                collector.collect(periodRow);
            }
            // Fields not set here or summed above keep the neutral values from newRow.
            last.forEach((field, value) -> set(total, field, value));
            collector.collect(total);
        }

        /**
         * A null on either side counts as zero, because get reads through the shared null-to-zero
         * helper.
         */
        private void add(RowX target, RowX row, String... fields) {
            for (String field : fields) {
                set(target, field, get(target, field).add(get(row, field)));
            }
        }

        private BigDecimal get(RowX row, String field) {
            return BeforePeriodAndInitDataxTransform.value(row, rowMeta, field);
        }

        private void set(RowX row, String field, BigDecimal value) {
            row.set(rowMeta.getFieldIndex(field), value);
        }

        @Override
        public RowMeta getResultRowMeta() {
            return rowMeta;
        }
    }
}
