/*
 * Sets the shared columns on cost adjustment rows: a fixed period number, the year and month split
 * from it, and the isstandard flag from accounttype. No amounts are changed.
 */
package kd.fi.cal.report.newreport.stockturnoverlrpt.function;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.utils.StringUtils;

/**
 * 成本调整单：公共字段需要重新赋值
 */
public class ChangeCostAdjustMapFuction extends MapFunction {

    private static final long serialVersionUID = 1L;

    private RowMeta rowMeta;
    private Integer periodnumber;

    public ChangeCostAdjustMapFuction(RowMeta rowMeta, Integer periodnumber) {
        this.rowMeta = rowMeta;
        this.periodnumber = periodnumber;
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
        rowX.set(yearIndex, periodnumber / 100);
        // Needs a non-null periodnumber for unboxing; 202312 gives year 2023 and month 12.
        rowX.set(monthIndex, periodnumber % 100);
        // 成本计价方式 处理为是否标准成本
        int accounttypeIndex = rowMeta.getFieldIndex("accounttype");
        int isstandardIndex = rowMeta.getFieldIndex("isstandard");
        String accounttype = rowX.getString(accounttypeIndex);
        // Only "D" sets true; a null, empty or other accounttype sets false.
        if (!StringUtils.isEmpty(accounttype) && "D".equals(accounttype)) {
            rowX.set(isstandardIndex, true);
        } else {
            rowX.set(isstandardIndex, false);
        }
        return rowX;
    }

}
