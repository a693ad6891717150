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
        RowMeta rowMeta = srcData.getRowMeta();
        if (rowMeta.hasField("blockflag")) {
            srcData = srcData.removeFields(new String[] { "blockflag" });
        }
        List<Field> fields = new ArrayList<>(16);
        List<Object> values = new ArrayList<>(16);
        fields.add(new Field("blockflag", DataType.StringType));
        values.add(flag);
        for (String field : VALUE_FIELDS) {
            if (!rowMeta.hasField(field)) {
                fields.add(new Field(field, DataType.BigDecimalType));
                values.add(BigDecimal.ZERO);
            }
        }
        srcData = srcData.addFields(fields.toArray(new Field[0]), values.toArray());
        return srcData.map(new BlockValueMapFunction(srcData.getRowMeta(), flagField));
    }

    private static class BlockValueMapFunction extends MapFunction {

        private static final long serialVersionUID = 1L;

        private RowMeta rowMeta;
        private String flagField;

        BlockValueMapFunction(RowMeta rowMeta, String flagField) {
            this.rowMeta = rowMeta;
            this.flagField = flagField;
        }

        @Override
        public RowX map(RowX row) {
            int flagIdx = rowMeta.getFieldIndex("blockflag");
            if (flagField != null) {
                row.set(flagIdx, row.get(rowMeta.getFieldIndex(flagField)));
            }
            BigDecimal qty = get(row, "periodinqty");
            BigDecimal amount = get(row, "periodinamount");
            for (String field : VALUE_FIELDS) {
                row.set(rowMeta.getFieldIndex(field), BigDecimal.ZERO);
            }
            String flag = row.getString(flagIdx);
            if ("periodOut".equals(flag)) {
                set(row, "periodin", qty, amount);
            } else if ("periodWF".equals(flag)) {
                set(row, "periodwriteoff", qty, amount);
                // a write-off belongs to the period it was written off in
                if (rowMeta.hasField("writeoffperiod") && row.get(rowMeta.getFieldIndex("writeoffperiod")) != null) {
                    row.set(rowMeta.getFieldIndex("period"), row.get(rowMeta.getFieldIndex("writeoffperiod")));
                }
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
            return row;
        }

        private BigDecimal get(RowX row, String field) {
            BigDecimal value = row.getBigDecimal(rowMeta.getFieldIndex(field));
            return value == null ? BigDecimal.ZERO : value;
        }

        private void set(RowX row, String prefix, BigDecimal qty, BigDecimal amount) {
            row.set(rowMeta.getFieldIndex(prefix + "qty"), qty);
            row.set(rowMeta.getFieldIndex(prefix + "amount"), amount);
        }

        @Override
        public RowMeta getResultRowMeta() {
            return rowMeta;
        }
    }
}
