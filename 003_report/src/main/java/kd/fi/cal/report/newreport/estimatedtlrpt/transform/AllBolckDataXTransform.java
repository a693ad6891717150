package kd.fi.cal.report.newreport.estimatedtlrpt.transform;

import java.math.BigDecimal;

import kd.bos.algo.RowMeta;
import kd.bos.algox.DataSetX;
import kd.bos.algox.RowX;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.report.newreport.estimatedtlrpt.EstimateDtlRptParam;
import kd.fi.cal.report.newreport.estimatesumrpt.transform.AllBolckDataXTransform.BlockMapFunction;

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
        srcData = kd.fi.cal.report.newreport.estimatesumrpt.transform.AllBolckDataXTransform.withBlockFields(srcData,
                blockFlag, VALUE_FIELDS);
        return srcData.map(new BlockValueMapFunction(srcData.getRowMeta(), blockFlag));
    }

    /** Moves the block's in qty/amount to the columns of its flag and zeroes the rest. */
    private static class BlockValueMapFunction extends BlockMapFunction {

        private static final long serialVersionUID = 1L;

        private String blockFlag;

        BlockValueMapFunction(RowMeta rowMeta, String blockFlag) {
            super(rowMeta, VALUE_FIELDS);
            this.blockFlag = blockFlag;
        }

        @Override
        protected void move(RowX row, BigDecimal qty, BigDecimal amount) {
            switch (blockFlag) {
                case "periodOut":
                // periodNotWF values stay in the in columns, which is where
                // PeriodNotWriteOffMapFunction reads the in value.
                case "periodNotWF":
                    set(row, "periodin", qty, amount);
                    break;
                case "periodWF":
                    set(row, "periodwriteoff", qty, amount);
                    toWriteOffPeriod(row);
                    break;
                // Unlike periodWF, periodSonWF rows keep their own period.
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
                // The same amount goes in as in and as written off, so the net change to the
                // balance is 0. Example: an adjustment of 50 gives in 50 and written off 50.
                case "adjustbill":
                    // an adjustment changes the amount only and is written off at once
                    set(row, "periodin", BigDecimal.ZERO, amount);
                    set(row, "periodwriteoff", BigDecimal.ZERO, amount);
                    break;
                // Any other flag sets no column here.
                default:
                    break;
            }
        }
    }
}
