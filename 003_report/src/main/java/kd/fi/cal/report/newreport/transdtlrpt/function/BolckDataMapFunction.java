/*
 * Rewrites rows in a dataset map step: for rows whose bizobject is cal_stdcostdiffbill or
 * cal_costadjust_subentity, a createtype of C1 moves actualcost into standardcost and zeroes
 * actualcost, and a bizentityobject of cal_costrecord becomes cal_costrecord_subentity. Every
 * other row passes through unchanged with the same RowMeta.
 */
package kd.fi.cal.report.newreport.transdtlrpt.function;

import java.math.BigDecimal;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

/**
 *
 * 差异单和调整单行：C1 生成类型的实际成本转入标准成本
 */
public class BolckDataMapFunction extends MapFunction {

    private static final long serialVersionUID = 1L;

    private RowMeta rowMeta;

    public BolckDataMapFunction(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return this.rowMeta;
    }

    @Override
    public RowX map(RowX rowX) {
        int bizobjectIdx = rowMeta.getFieldIndex("bizobject");
        String bizObject = rowX.getString(bizobjectIdx);
        if ("cal_stdcostdiffbill".equals(bizObject) || "cal_costadjust_subentity".equals(bizObject)) {
            int createTypeIdx = rowMeta.getFieldIndex("createtype");
            int actualCostIdx = rowMeta.getFieldIndex("actualcost");
            int stdCostIdx = rowMeta.getFieldIndex("standardcost");
            int bizentityobjectidx = rowMeta.getFieldIndex("bizentityobject");
            if ("C1".equals(rowX.get(createTypeIdx))) {
                // actualcost is read before it is zeroed; e.g. actual 120 and standard 100 become
                // standard 120 and actual 0.
                rowX.set(stdCostIdx, rowX.getBigDecimal(actualCostIdx));
                rowX.set(actualCostIdx, BigDecimal.ZERO);
            }

            if ("cal_costrecord".equals(rowX.get(bizentityobjectidx))){
                rowX.set(bizentityobjectidx, "cal_costrecord_subentity");
            }
        }


        return rowX;
    }
}
