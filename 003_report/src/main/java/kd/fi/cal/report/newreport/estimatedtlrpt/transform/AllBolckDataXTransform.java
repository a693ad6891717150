package kd.fi.cal.report.newreport.estimatedtlrpt.transform;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.DataSetX;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.report.newreport.estimatedtlrpt.EstimateDtlRptParam;

/**
 * Per-block transform of the estimate detail reports: stamps every row of the block with its block flag
 * (periodOut, periodWF, periodNotWF, periodSonWF, beforePDOut, beforePDWF, periodInit, adjustbill) and moves the
 * block's quantity and amount, read into periodinqty/periodinamount, into the column pair of that flag. The value
 * columns later transforms read are added with zero when the block lacks them, so all blocks union alike.
 */
public class AllBolckDataXTransform implements IDataXTransform {

    /** All value columns of the report, in qty/amount pairs. */
    static final String[] VALUE_FIELDS = { "periodinqty", "periodinamount", "periodwriteoffqty", "periodwriteoffamount",
            "periodnotwriteoffqty", "periodnotwriteoffamount", "beforeperiodqty", "beforeperiodamount",
            "beforeperiodwfqty", "beforeperiodwfamount", "initqty", "initamount" };

    private String blockFlag;

    public AllBolckDataXTransform(EstimateDtlRptParam rptParam, String blockFlag, ReportDataCtx ctx) {
        this.blockFlag = blockFlag;
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        RowMeta rowMeta = srcData.getRowMeta();
        if (rowMeta.hasField("blockflag")) {
            srcData = srcData.removeFields(new String[] { "blockflag" });
        }
        List<Field> fields = new ArrayList<>(16);
        List<Object> values = new ArrayList<>(16);
        fields.add(new Field("blockflag", DataType.StringType));
        values.add(blockFlag);
        for (String field : VALUE_FIELDS) {
            if (!rowMeta.hasField(field)) {
                fields.add(new Field(field, DataType.BigDecimalType));
                values.add(BigDecimal.ZERO);
            }
        }
        srcData = srcData.addFields(fields.toArray(new Field[0]), values.toArray());
        return srcData.map(new BlockValueMapFunction(srcData.getRowMeta(), blockFlag));
    }

    /** Moves the block's in qty/amount to the columns of its flag and zeroes the rest. */
    private static class BlockValueMapFunction extends MapFunction {

        private static final long serialVersionUID = 1L;

        private RowMeta rowMeta;
        private String blockFlag;

        BlockValueMapFunction(RowMeta rowMeta, String blockFlag) {
            this.rowMeta = rowMeta;
            this.blockFlag = blockFlag;
        }

        @Override
        public RowX map(RowX row) {
            BigDecimal qty = get(row, "periodinqty");
            BigDecimal amount = get(row, "periodinamount");
            for (String field : VALUE_FIELDS) {
                row.set(rowMeta.getFieldIndex(field), BigDecimal.ZERO);
            }
            switch (blockFlag) {
                case "periodOut":
                case "periodNotWF":
                    set(row, "periodin", qty, amount);
                    break;
                case "periodWF":
                    set(row, "periodwriteoff", qty, amount);
                    // a write-off belongs to the period it was written off in
                    if (rowMeta.hasField("writeoffperiod") && rowMeta.hasField("period")
                            && row.get(rowMeta.getFieldIndex("writeoffperiod")) != null) {
                        row.set(rowMeta.getFieldIndex("period"), row.get(rowMeta.getFieldIndex("writeoffperiod")));
                    }
                    break;
                case "periodSonWF":
                    set(row, "periodwriteoff", qty, amount);
                    break;
                case "beforePDOut":
                    set(row, "beforeperiod", qty, amount);
                    break;
                case "beforePDWF":
                    set(row, "beforeperiodwf", qty, amount);
                    break;
                case "periodInit":
                    set(row, "init", qty, amount);
                    break;
                case "adjustbill":
                    // an adjustment changes the amount only and is written off at once
                    set(row, "periodin", BigDecimal.ZERO, amount);
                    set(row, "periodwriteoff", BigDecimal.ZERO, amount);
                    break;
                default:
                    break;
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
