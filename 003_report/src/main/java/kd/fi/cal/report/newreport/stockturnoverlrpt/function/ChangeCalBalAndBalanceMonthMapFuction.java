/*
 * Stamps a fixed period onto each balance row, splits it into year and month, turns accounttype
 * into the isstandard flag, and zeroes either the begin or the end fields depending on selectType.
 * The resulting isstandard and zeroed fields are what CalBalAndBalanceGroupMapFuction later reads
 * to rebuild amounts. Rows are mutated in place and returned.
 */
package kd.fi.cal.report.newreport.stockturnoverlrpt.function;

import java.math.BigDecimal;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.utils.StringUtils;

/**
 * 期初期末库存：统一设置期间、年、月，标记是否标准成本，
 * 并按查询类型将期初或期末字段清零
 */
public class ChangeCalBalAndBalanceMonthMapFuction extends MapFunction {

    private static final long serialVersionUID = 1L;

    private RowMeta rowMeta;
    private Integer periodnumber;
    private String selectType;

    public ChangeCalBalAndBalanceMonthMapFuction(RowMeta rowMeta, Integer periodnumber, String selectType) {
        this.rowMeta = rowMeta;
        this.periodnumber = periodnumber;
        this.selectType = selectType;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }

    @Override
    public RowX map(RowX rowX) {
        int periodnumberIndex = rowMeta.getFieldIndex("periodnumber");
        int yearIndex = rowMeta.getFieldIndex("year");
        int monthIndex = rowMeta.getFieldIndex("month");
        rowX.set(periodnumberIndex, periodnumber);
        // periodnumber must be non-null since it is unboxed here; integer division and remainder
        // split it, e.g. 202305 gives year 2023 and month 5.
        rowX.set(yearIndex, periodnumber / 100);
        rowX.set(monthIndex, periodnumber % 100);
        // 成本计价方式 处理为是否标准成本
        int accounttypeIndex = rowMeta.getFieldIndex("accounttype");
        int isstandardIndex = rowMeta.getFieldIndex("isstandard");
        String accounttype = rowX.getString(accounttypeIndex);
        // Only the exact value "D" marks a standard-cost material; null, empty or any other code
        // sets false, so the flag is always written.
        if (!StringUtils.isEmpty(accounttype) && "D".equals(accounttype)) {
            rowX.set(isstandardIndex, true);
        } else {
            rowX.set(isstandardIndex, false);
        }

        // Any selectType other than "1" or "0", including null, leaves all six begin and end
        // fields as read.
        if ("1".equals(selectType)) { // 1 为期初期间，期初字段清零
            int beginstandardcostIndex = rowMeta.getFieldIndex("beginstandardcost");
            rowX.set(beginstandardcostIndex, BigDecimal.ZERO);
            int periodbegincostdiffIndex = rowMeta.getFieldIndex("periodbegincostdiff");
            rowX.set(periodbegincostdiffIndex, BigDecimal.ZERO);
            int periodbeginamountIndex = rowMeta.getFieldIndex("periodbeginamount");
            rowX.set(periodbeginamountIndex, BigDecimal.ZERO);
        } else if ("0".equals(selectType)) {// 0 为期末期间，期末字段清零
            int periodendamountIndex = rowMeta.getFieldIndex("periodendamount");
            rowX.set(periodendamountIndex, BigDecimal.ZERO);
            int periodendstandardcostIndex = rowMeta.getFieldIndex("periodendstandardcost");
            rowX.set(periodendstandardcostIndex, BigDecimal.ZERO);
            int periodendcostdiffIndex = rowMeta.getFieldIndex("periodendcostdiff");
            rowX.set(periodendcostdiffIndex, BigDecimal.ZERO);
        }
        return rowX;
    }

}
