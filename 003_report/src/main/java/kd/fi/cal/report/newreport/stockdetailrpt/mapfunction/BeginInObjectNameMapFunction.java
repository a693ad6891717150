/*
 * Turns a row into an opening-inventory receipt marker. It tags the row as
 * cal_costrecord_begin_in, clears the movement quantity and cost, and moves their negated values
 * into periodinqtybak and periodinamountbak. The RowMeta passed in is also the result schema, so
 * every field looked up by name must already exist in it. BeginOutObjectNameMapFunction does the
 * same but keeps the signs.
 */
package kd.fi.cal.report.newreport.stockdetailrpt.mapfunction;

import java.math.BigDecimal;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

public class BeginInObjectNameMapFunction extends MapFunction {

    private static final long serialVersionUID = 1L;

    private RowMeta rowMeta;

    public BeginInObjectNameMapFunction(RowMeta rowMeta) {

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
        rowX.set(bizentityobjectIndex, "cal_costrecord_begin_in");

        // 数量
        int baseqtyIndex = this.rowMeta.getFieldIndex("baseqty");
        // A null quantity is read as zero, so the negation below always has a value to work on.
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

        // 5、月
        int monthIndex = this.rowMeta.getFieldIndex("month");
        int periodIndex = this.rowMeta.getFieldIndex("period");
        // The period field must hold a non-null integer, because it is unboxed to int before being
        // copied into month.
        int month = rowX.getInteger(periodIndex);
        rowX.set(monthIndex, month);

        // 12、单据id
        int entryidIndex = this.rowMeta.getFieldIndex("entryid");
        rowX.set(entryidIndex, null);

        // 12、单位实际成本
        int unitactualcostIndex = this.rowMeta.getFieldIndex("unitactualcost");
        rowX.set(unitactualcostIndex, BigDecimal.ZERO);

        // 增加期初库存的影响
        int periodbeginactualcostIndex = this.rowMeta.getFieldIndex("periodinamountbak");
        int periodbeginqtyIndex = this.rowMeta.getFieldIndex("periodinqtybak");
        // Example: baseqty 10 and actualcost 50 leave baseqty and actualcost at 0, while
        // periodinqtybak becomes -10 and periodinamountbak becomes -50.
        rowX.set(periodbeginactualcostIndex, actualcost.negate());
        rowX.set(periodbeginqtyIndex, baseqty.negate());
        return rowX;
    }
}
