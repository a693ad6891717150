package kd.fi.cal.report.newreport.estimatesumrpt.function;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.BigDecimalType;
import kd.bos.algo.datatype.IntegerType;
import kd.bos.algo.datatype.LongType;
import kd.bos.algo.datatype.StringType;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.resource.ResManager;

/**
 * Collapses the rows of one period (of one cost account) into a period subtotal row laid out as the input rows:
 * opening, in, written-off and closing values are summed, the unit and currency follow the row with the highest
 * precision, and the material number column carries the subtotal caption.
 */
public class PeriodSumRowGroupMapFunction extends GroupReduceFunction {

    private static final long serialVersionUID = 1L;

    private static final String[] VALUE_FIELDS = { "beforeperiodqty", "beforeperiodamount", "periodinqty",
            "periodinamount", "periodwriteoffqty", "periodwriteoffamount", "periodendqty", "periodendamount" };

    private RowMeta rowMeta;
    /** Columns copied from the group's first row. */
    private List<String> keyFields;

    public PeriodSumRowGroupMapFunction(RowMeta rowMeta) {
        // These are the default key columns; subclasses can pass others through the protected
        // constructor.
        this(rowMeta, Arrays.asList("period", "costaccount", "calorg"));
    }

    protected PeriodSumRowGroupMapFunction(RowMeta rowMeta, List<String> keyFields) {
        this.rowMeta = rowMeta;
        // The list is copied, so later changes to the caller's list do not reach this function.
        this.keyFields = new ArrayList<>(keyFields);
    }

    /** Caption written into the material number column. */
    protected String getCaption() {
        return ResManager.loadKDString("本期小计", "StockEstimateGroupQueryPlugin_18", "fi-cal-report", new Object[0]);
    }

    @Override
    public void reduce(Iterable<RowX> rows, Collector collector) {
        RowX sumRow = new RowX(rowMeta.getFieldCount());
        // Columns that are neither keys nor sums stay at these neutral values on the subtotal row.
        for (int i = 0; i < rowMeta.getFieldCount(); i++) {
            DataType type = rowMeta.getField(i).getDataType();
            if (type instanceof StringType) {
                sumRow.set(i, "");
            } else if (type instanceof IntegerType) {
                sumRow.set(i, 0);
            } else if (type instanceof LongType) {
                sumRow.set(i, 0L);
            } else if (type instanceof BigDecimalType) {
                sumRow.set(i, BigDecimal.ZERO);
            }
        }
        // -1 is below any real precision, so the first row with a non-null precision sets the unit
        // and the currency.
        int precision = -1;
        int amtPrecision = -1;
        boolean first = true;
        for (RowX row : rows) {
            if (first) {
                // Keys are taken from the first row only, so they are assumed to be the same on
                // every row of the group.
                for (String key : keyFields) {
                    if (rowMeta.hasField(key)) {
                        sumRow.set(rowMeta.getFieldIndex(key), row.get(rowMeta.getFieldIndex(key)));
                    }
                }
                first = false;
            }
            for (String field : VALUE_FIELDS) {
                int idx = rowMeta.getFieldIndex(field);
                BigDecimal value = row.getBigDecimal(idx);
                // Null values are skipped; since the sum starts at 0, a column that is null on
                // every row stays 0.
                if (value != null) {
                    sumRow.set(idx, sumRow.getBigDecimal(idx).add(value));
                }
            }
            precision = follow(row, sumRow, "precision", "baseunit", precision);
            amtPrecision = follow(row, sumRow, "amtprecision", "currency", amtPrecision);
        }
        // The caption is written only when the layout has materialnum.
        if (rowMeta.hasField("materialnum")) {
            sumRow.set(rowMeta.getFieldIndex("materialnum"), getCaption());
        }
        collector.collect(sumRow);
    }

    /** Takes precision and its unit field from the row when its precision is higher than the one kept. */
    private int follow(RowX row, RowX sumRow, String precisionField, String unitField, int kept) {
        if (!rowMeta.hasField(precisionField)) {
            return kept;
        }
        Integer precision = row.getInteger(rowMeta.getFieldIndex(precisionField));
        // Ties keep the earlier row. Example: precisions 2, 4, 4 take the unit of the first row
        // with 4.
        if (precision == null || precision <= kept) {
            return kept;
        }
        sumRow.set(rowMeta.getFieldIndex(precisionField), precision);
        if (rowMeta.hasField(unitField)) {
            sumRow.set(rowMeta.getFieldIndex(unitField), row.get(rowMeta.getFieldIndex(unitField)));
        }
        return precision;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
