/*
 * Derives per-row stock turnover figures: salecost is copied from actualcost, average stock is the
 * mean of begin and end amounts, turnover rate is sale cost over average stock, and turnover days
 * is the configured day count over that rate. Each step reads the value the previous step wrote
 * back into the row, so the order of the sets matters. Zero denominators leave the result fields
 * at zero instead of dividing.
 */
package kd.fi.cal.report.newreport.stockturnoverlrpt.function;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

/**
 * 计算周转率和周转天数
 * description: 平均库存=（期初库存 +期末库存）/2<br>
 * 周转率=销售成本/平均库存<br>
 * 周转天数=周转天数期间/周转率<br>
 */
public class CalCaculateAllDataMapFuction extends MapFunction {

    private static final long serialVersionUID = 1L;

    private RowMeta rowMeta;
    /**
     * Day count used as the numerator for turnover days, converted to BigDecimal through its
     * string form.
     */
    private int turnOverDays;

    public CalCaculateAllDataMapFuction(RowMeta rowMeta, int turnOverDays) {
        this.rowMeta = rowMeta;
        this.turnOverDays = turnOverDays;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }

    @Override
    public RowX map(RowX rowX) {
        int periodbeginamountIndex = rowMeta.getFieldIndex("periodbeginamount");
        BigDecimal periodbeginamount = rowX.getBigDecimal(periodbeginamountIndex);
        int periodendamountIndex = rowMeta.getFieldIndex("periodendamount");
        BigDecimal periodendamount = rowX.getBigDecimal(periodendamountIndex);
        int actualcostIndex = rowMeta.getFieldIndex("actualcost");
        BigDecimal actualcost = rowX.getBigDecimal(actualcostIndex);
        int avgstockIndex = rowMeta.getFieldIndex("avgstock");
        int salecostIndex = rowMeta.getFieldIndex("salecost");
        rowX.set(salecostIndex,actualcost);
        // Precondition: both amounts non-null. The mean keeps 10 decimals with HALF_UP, e.g. begin
        // 100 and end 300 give 200.0000000000.
        rowX.set(avgstockIndex, periodbeginamount.add(periodendamount).divide(new BigDecimal("2"),10,RoundingMode.HALF_UP));
        BigDecimal avgstock = rowX.getBigDecimal(avgstockIndex);
        BigDecimal salecost = rowX.getBigDecimal(salecostIndex);
        //周转率 保留4位
        int turnrateIndex = rowMeta.getFieldIndex("turnrate");
        // Preset to zero so that a zero average stock yields rate 0 rather than an
        // ArithmeticException from divide. Example: sale cost 500 over average 200 gives 2.5000.
        rowX.set(turnrateIndex, BigDecimal.ZERO);
        if (avgstock.compareTo(BigDecimal.ZERO) != 0) {
            rowX.set(turnrateIndex, salecost.divide(avgstock, 4, RoundingMode.HALF_UP));
        }
        //周转天数 保留两位 四舍五入
        int turndaysIndex = rowMeta.getFieldIndex("turndays");
        // Preset to zero for the same reason; a zero rate skips the division. Example: 30 days
        // over rate 2.5000 gives 12.00.
        rowX.set(turndaysIndex, BigDecimal.ZERO);
        BigDecimal turnrate = rowX.getBigDecimal(turnrateIndex);
        if (turnrate.compareTo(BigDecimal.ZERO) != 0) {
            rowX.set(turndaysIndex, new BigDecimal(String.valueOf(turnOverDays)).divide(turnrate, 2, RoundingMode.HALF_UP));
        }
        return rowX;
    }

}
