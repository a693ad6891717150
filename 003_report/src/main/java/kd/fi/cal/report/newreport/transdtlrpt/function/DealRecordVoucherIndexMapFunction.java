/*
 * Sets isvoucher to true on cal_costrecord_subentity rows when any of five flags is true; other
 * rows, and rows already marked, pass through unchanged.
 */
package kd.fi.cal.report.newreport.transdtlrpt.function;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

/**
 * 成本记录分录行：任一凭证标识为真时标记为已生成凭证
 *
 */
public class DealRecordVoucherIndexMapFunction extends MapFunction {

    private static final long serialVersionUID = 1L;

    private RowMeta rowMeta;

    public DealRecordVoucherIndexMapFunction(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return this.rowMeta;
    }

    @Override
    public RowX map(RowX rowX) {
        String objectNum = rowX.getString(rowMeta.getFieldIndex("bizobject"));
        if (!("cal_costrecord_subentity".equals(objectNum))) {
            return rowX;
        }
        boolean isVoucher = rowX.getBoolean(rowMeta.getFieldIndex("isvoucher"));
        // Already true, so the five flags are not read; this step only ever sets isvoucher to true
        // and never clears it.
        if (isVoucher){
            return rowX;
        }
        boolean isFiVoucherIndex = rowX.getBoolean(rowMeta.getFieldIndex("isfivoucher"));
        boolean isTempVoucherIndex = rowX.getBoolean(rowMeta.getFieldIndex("istempvoucher"));
        boolean isdischargevoucherIndex = rowX.getBoolean(rowMeta.getFieldIndex("isdischargevoucher"));
        boolean iscostcarryover = rowX.getBoolean(rowMeta.getFieldIndex("iscostcarryover"));
        boolean isfeevoucher = rowX.getBoolean(rowMeta.getFieldIndex("isfeevoucher"));
        // E.g. isvoucher false and iscostcarryover true with the rest false: isvoucher becomes
        // true; all five false leaves it false.
        if (isFiVoucherIndex || isTempVoucherIndex || isdischargevoucherIndex || iscostcarryover || isfeevoucher){
            rowX.set(rowMeta.getFieldIndex("isvoucher"),true);
        }
        return rowX;
    }
}
