/*
 * Collapses the unioned block rows into one row per key. It groups on the sum fields and carried
 * columns that srcData actually has, sums every value column and keeps the larger precision. It
 * then fills the closing quantity and amount of each row and drops rows with nothing in the
 * opening, in or written-off columns. PeriodEndMapFunction takes the grouped row meta, so it is
 * built only after the aggregations.
 */
package kd.fi.cal.report.newreport.estimatesumrpt.transform;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.bos.algox.DataSetX;
import kd.bos.algox.GroupbyDataSetX;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.report.newreport.estimatesumrpt.common.EstimateSumRptHelper;
import kd.fi.cal.report.newreport.estimatesumrpt.common.EstimateSumRptParam;

/**
 * Sums the rows per sum key and period (with the org, cost account, material number, unit and currency the sum rows
 * read; the precisions by maximum), computes the closing values as opening + in - written off, and drops rows whose
 * values are all zero.
 */
public class AfterUnionDataxTransform implements IDataXTransform {

    private static final String[] CARRY_FIELDS = { "period", "costaccount", "calorg", "materialnum", "baseunit",
            "currency" };

    private EstimateSumRptParam rptParam;

    public AfterUnionDataxTransform(EstimateSumRptParam rptParam, ReportDataCtx ctx) {
        this.rptParam = rptParam;
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        List<String> present = Arrays.asList(srcData.getRowMeta().getFieldNames());
        Set<String> keys = new LinkedHashSet<>(Arrays.asList(EstimateSumRptHelper.getSumFields(rptParam)));
        keys.addAll(Arrays.asList(CARRY_FIELDS));
        // Grouping uses only columns present in srcData. Precision and amtprecision are taken out
        // of the key, so rows that differ only in precision still merge, and their largest value
        // is kept below.
        keys.retainAll(present);
        keys.remove("precision");
        keys.remove("amtprecision");
        GroupbyDataSetX grouped = srcData.groupBy(keys.toArray(new String[0]));
        // Each of the ten value columns must exist in srcData; withBlockFields in
        // AllBolckDataXTransform adds missing ones as zero.
        for (String field : AllBolckDataXTransform.VALUE_FIELDS) {
            grouped = grouped.sum(field);
        }
        for (String field : new String[] { "precision", "amtprecision" }) {
            if (present.contains(field)) {
                grouped = grouped.max(field);
            }
        }
        DataSetX result = grouped.map(new PeriodEndMapFunction(grouped.getRowMeta()));
        // Closing and init columns are not tested, so a row whose only nonzero values are there is
        // dropped.
        return result.filter("beforeperiodqty <> 0 or beforeperiodamount <> 0 or periodinqty <> 0 or periodinamount <> 0"
                + " or periodwriteoffqty <> 0 or periodwriteoffamount <> 0");
    }

    private static class PeriodEndMapFunction extends MapFunction {

        private static final long serialVersionUID = 1L;

        private RowMeta rowMeta;

        PeriodEndMapFunction(RowMeta rowMeta) {
            this.rowMeta = rowMeta;
        }

        @Override
        public RowX map(RowX row) {
            // Null reads as zero, and the result replaces the summed periodend value. For example,
            // opening 10, in 5 and written off 3 give a closing quantity of 12; amount works the
            // same way.
            for (String unit : new String[] { "qty", "amount" }) {
                BigDecimal end = value(row, "beforeperiod" + unit).add(value(row, "periodin" + unit))
                        .subtract(value(row, "periodwriteoff" + unit));
                row.set(rowMeta.getFieldIndex("periodend" + unit), end);
            }
            return row;
        }

        private BigDecimal value(RowX row, String field) {
            BigDecimal value = row.getBigDecimal(rowMeta.getFieldIndex(field));
            return value == null ? BigDecimal.ZERO : value;
        }

        @Override
        public RowMeta getResultRowMeta() {
            return rowMeta;
        }
    }
}
