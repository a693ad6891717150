/*
 * Turns a row into an opening-inventory issue marker. It tags the row as cal_costrecord_begin_out,
 * copies period into month, and clears entryid and unit cost. It then moves quantity and cost out
 * of baseqty and actualcost into periodinqtybak and periodinamountbak with their signs unchanged.
 * It mirrors BeginInObjectNameMapFunction, which negates the same values, so equal amounts from
 * the two offset each other. The RowMeta passed in is also the result schema.
 */
package kd.fi.cal.report.newreport.stockdetailrpt.mapfunction;

import java.math.BigDecimal;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

public class BeginOutObjectNameMapFunction extends MapFunction {

    private static final long serialVersionUID = 1L;

    private RowMeta rowMeta;

    public BeginOutObjectNameMapFunction(RowMeta rowMeta) {

        this.rowMeta = rowMeta;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return this.rowMeta;
    }

    @Override
    public RowX map(RowX rowX) {

        int bizentityobjectIndex = this.rowMeta.getFieldIndex("bizentityobject");
        // 2、单据类型
        rowX.set(bizentityobjectIndex, "cal_costrecord_begin_out");

        // 5、月
        int monthIndex = this.rowMeta.getFieldIndex("month");
        int periodIndex = this.rowMeta.getFieldIndex("period");
        // period is unboxed to int, so a null period in the row fails here.
        int month = rowX.getInteger(periodIndex);
        rowX.set(monthIndex, month);

        // 12、单据id
        int entryidIndex = this.rowMeta.getFieldIndex("entryid");
        rowX.set(entryidIndex, null);

        // 12、单位实际成本
        int unitactualcostIndex = this.rowMeta.getFieldIndex("unitactualcost");
        rowX.set(unitactualcostIndex, BigDecimal.ZERO);

        // 数量
        int baseqtyIndex = this.rowMeta.getFieldIndex("baseqty");
        BigDecimal baseqty = rowX.getBigDecimal(baseqtyIndex);
        if (null == baseqty) {
            baseqty = BigDecimal.ZERO;
        }
        // 防止本期增加
        rowX.set(baseqtyIndex, BigDecimal.ZERO);

        // 金额
        int actualcostIndex = this.rowMeta.getFieldIndex("actualcost");
        BigDecimal actualcost = rowX.getBigDecimal(actualcostIndex);
        if (null == actualcost) {
            actualcost = BigDecimal.ZERO;
        }
        // 防止本期增加
        rowX.set(actualcostIndex, BigDecimal.ZERO);

        // 增加期初库存的影响
        int periodbeginactualcostIndex = this.rowMeta.getFieldIndex("periodinamountbak");
        int periodbeginqtyIndex = this.rowMeta.getFieldIndex("periodinqtybak");
        // Example: baseqty 10 and actualcost 50 become 0 and 0, with periodinqtybak 10 and
        // periodinamountbak 50.
        rowX.set(periodbeginactualcostIndex, actualcost);
        rowX.set(periodbeginqtyIndex, baseqty);
        return rowX;
    }
}
