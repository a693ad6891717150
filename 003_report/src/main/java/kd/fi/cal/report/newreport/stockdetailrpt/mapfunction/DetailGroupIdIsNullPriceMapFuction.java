/*
 * Adds srcbaseqty to periodinqtybak and srcactualcost to periodinamountbak, writing each sum back
 * into the bak field. A null operand is treated as absent and two nulls give zero, so both fields
 * are always non-null afterwards. The RowMeta given is returned unchanged as the result schema.
 */
package kd.fi.cal.report.newreport.stockdetailrpt.mapfunction;

import java.math.BigDecimal;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

public class DetailGroupIdIsNullPriceMapFuction extends MapFunction {

    private static final long serialVersionUID = 1L;

    private RowMeta rowMeta;

    public DetailGroupIdIsNullPriceMapFuction(RowMeta rowMeta) {

        this.rowMeta = rowMeta;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return this.rowMeta;
    }

    @Override
    public RowX map(RowX rowX) {
        // 增加期初库存的影响
        int periodbeginqtyIndex = this.rowMeta.getFieldIndex("periodinqtybak");
        // 原数量
        int srcbaseqtyIndex = this.rowMeta.getFieldIndex("srcbaseqty");

        BigDecimal periodbeginqty = rowX.getBigDecimal(periodbeginqtyIndex);
        BigDecimal srcbaseqty = rowX.getBigDecimal(srcbaseqtyIndex);
        BigDecimal subtractQty = BigDecimal.ZERO;
        // Example: srcbaseqty 4 with periodinqtybak -10 gives -6; srcbaseqty 4 with a null
        // periodinqtybak gives 4.
        if (srcbaseqty != null && periodbeginqty != null) {
            subtractQty = srcbaseqty.add(periodbeginqty);
        }
        if (null == srcbaseqty && periodbeginqty != null) {
            subtractQty = periodbeginqty;
        }
        if (srcbaseqty != null && null == periodbeginqty) {
            subtractQty = srcbaseqty;
        }
        rowX.set(periodbeginqtyIndex, subtractQty);

        // 增加期初库存实际成本的影响
        int periodbeginamountIndex = this.rowMeta.getFieldIndex("periodinamountbak");
        // 原金额
        int srcactualcostIndex = this.rowMeta.getFieldIndex("srcactualcost");

        BigDecimal srcactualcost = rowX.getBigDecimal(srcactualcostIndex);
        BigDecimal periodbeginamount = rowX.getBigDecimal(periodbeginamountIndex);
        BigDecimal subtractAmt = BigDecimal.ZERO;
        // Same null handling as for quantity; for example, srcactualcost 20 with periodinamountbak
        // -50 gives -30.
        if (srcactualcost != null && periodbeginamount != null) {
            subtractAmt = srcactualcost.add(periodbeginamount);
        }
        if (null == srcactualcost && periodbeginamount != null) {
            subtractAmt = periodbeginamount;
        }
        if (srcactualcost != null && null == periodbeginamount) {
            subtractAmt = srcactualcost;
        }
        rowX.set(periodbeginamountIndex, subtractAmt);
        return rowX;
    }

}
