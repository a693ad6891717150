package kd.fi.cal.report.newreport.estimatesumrpt.transform;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.DataSetX;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.report.newreport.estimatesumrpt.common.EstimateSumRptParam;

/**
 * Per-block transform of the stock estimate summary: stamps the rows with the block flag (periodOut, periodWF,
 * beforePDOut, beforePDWF, periodInit, adjustbill) and moves the block's quantity and amount, read into
 * periodinqty/periodinamount, to the columns of that flag; earlier write-offs reduce the opening values.
 */
public class AllBolckDataXTransform implements IDataXTransform {

    static final String[] VALUE_FIELDS = { "beforeperiodqty", "beforeperiodamount", "periodinqty", "periodinamount",
            "periodwriteoffqty", "periodwriteoffamount", "periodendqty", "periodendamount", "initqty", "initamount" };

    private String blockFlag;

    public AllBolckDataXTransform(EstimateSumRptParam rptParam, String blockFlag) {
        this.blockFlag = blockFlag;
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        return toBlockValues(srcData, blockFlag, null);
    }

    /**
     * Adds the missing value columns and the blockflag column (the constant flag, or the value of flagField when
     * flag is null) and moves the values by flag.
     */
    static DataSetX toBlockValues(DataSetX srcData, String flag, String flagField) {
        // The value columns are added first so that every column the map zeroes and writes exists
        // in the row meta it is given.
        srcData = withBlockFields(srcData, flag, VALUE_FIELDS);
        return srcData.map(new BlockValueMapFunction(srcData.getRowMeta(), flagField));
    }

    /** Puts in a blockflag column holding flag, in place of any old one, and the missing value columns as zero. */
    public static DataSetX withBlockFields(DataSetX srcData, String flag, String[] valueFields) {
        RowMeta rowMeta = srcData.getRowMeta();
        // The old blockflag is removed first so the added one does not clash with it; the new flag
        // replaces it.
        if (rowMeta.hasField("blockflag")) {
            srcData = srcData.removeFields(new String[] { "blockflag" });
        }
        List<Field> fields = new ArrayList<>(16);
        List<Object> values = new ArrayList<>(16);
        // The flag may be a placeholder that the map replaces from flagField on every row.
        fields.add(new Field("blockflag", DataType.StringType));
        values.add(flag);
        for (String field : valueFields) {
            if (!rowMeta.hasField(field)) {
                fields.add(new Field(field, DataType.BigDecimalType));
                values.add(BigDecimal.ZERO);
            }
        }
        return srcData.addFields(fields.toArray(new Field[0]), values.toArray());
    }

    /**
     * Reads the block's quantity and amount from periodinqty/periodinamount, zeroes the value columns and has move
     * put them in the columns of the row's flag.
     */
    public abstract static class BlockMapFunction extends MapFunction {

        private static final long serialVersionUID = 1L;

        protected RowMeta rowMeta;
        private String[] valueFields;

        protected BlockMapFunction(RowMeta rowMeta, String[] valueFields) {
            this.rowMeta = rowMeta;
            this.valueFields = valueFields;
        }

        @Override
        public RowX map(RowX row) {
            // The quantity and amount are read before the value columns are zeroed. periodinqty
            // and periodinamount are themselves value columns, so reading after zeroing would lose
            // them.
            BigDecimal qty = row.getBigDecimal(rowMeta.getFieldIndex("periodinqty"));
            BigDecimal amount = row.getBigDecimal(rowMeta.getFieldIndex("periodinamount"));
            for (String field : valueFields) {
                row.set(rowMeta.getFieldIndex(field), BigDecimal.ZERO);
            }
            // Null inputs reach move as zero.
            move(row, qty == null ? BigDecimal.ZERO : qty, amount == null ? BigDecimal.ZERO : amount);
            return row;
        }

        protected abstract void move(RowX row, BigDecimal qty, BigDecimal amount);

        protected void set(RowX row, String prefix, BigDecimal qty, BigDecimal amount) {
            row.set(rowMeta.getFieldIndex(prefix + "qty"), qty);
            row.set(rowMeta.getFieldIndex(prefix + "amount"), amount);
        }

        /** A write-off belongs to the period it was written off in. */
        protected void toWriteOffPeriod(RowX row) {
            // The period changes only when both columns exist and writeoffperiod is set; otherwise
            // the row stays in its own period.
            if (rowMeta.hasField("writeoffperiod") && rowMeta.hasField("period")
                    && row.get(rowMeta.getFieldIndex("writeoffperiod")) != null) {
                row.set(rowMeta.getFieldIndex("period"), row.get(rowMeta.getFieldIndex("writeoffperiod")));
            }
        }

        @Override
        public RowMeta getResultRowMeta() {
            return rowMeta;
        }
    }

    private static class BlockValueMapFunction extends BlockMapFunction {

        private static final long serialVersionUID = 1L;

        private String flagField;

        BlockValueMapFunction(RowMeta rowMeta, String flagField) {
            super(rowMeta, VALUE_FIELDS);
            this.flagField = flagField;
        }

        @Override
        protected void move(RowX row, BigDecimal qty, BigDecimal amount) {
            int flagIdx = rowMeta.getFieldIndex("blockflag");
            // With a flag column, the row's own value overrides the constant flag.
            if (flagField != null) {
                row.set(flagIdx, row.get(rowMeta.getFieldIndex(flagField)));
            }
            // beforePDWF is negated so that summing it with beforePDOut nets the earlier
            // write-offs out of the opening, e.g. 100 - 30 = 70. An adjustment's equal in and
            // written-off amounts leave the closing amount unchanged. A row with an unknown flag
            // keeps all value columns at zero.
            String flag = row.getString(flagIdx);
            if ("periodOut".equals(flag)) {
                set(row, "periodin", qty, amount);
            } else if ("periodWF".equals(flag)) {
                set(row, "periodwriteoff", qty, amount);
                // Runs after the values are set; it touches only the period column.
                toWriteOffPeriod(row);
            } else if ("beforePDOut".equals(flag)) {
                set(row, "beforeperiod", qty, amount);
            } else if ("beforePDWF".equals(flag)) {
                set(row, "beforeperiod", qty.negate(), amount.negate());
            } else if ("periodInit".equals(flag)) {
                set(row, "init", qty, amount);
            } else if ("adjustbill".equals(flag)) {
                // an adjustment changes the amount only and is written off at once
                set(row, "periodin", BigDecimal.ZERO, amount);
                set(row, "periodwriteoff", BigDecimal.ZERO, amount);
            }
        }
    }
}
