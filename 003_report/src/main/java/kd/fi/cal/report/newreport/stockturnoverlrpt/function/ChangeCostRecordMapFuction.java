/*
 * Sets the shared period, year and month columns on cost record rows and derives isstandard from
 * accounttype. For standard-cost rows it also replaces actualcost with standardcost, so the value
 * CalCaculateAllDataMapFuction copies into salecost is the standard cost for those materials.
 */
package kd.fi.cal.report.newreport.stockturnoverlrpt.function;

import java.math.BigDecimal;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.utils.StringUtils;

/**
 * 核算成本记录：公共字段重新赋值，
 * 标准成本的物料实际成本取标准成本
 */
public class ChangeCostRecordMapFuction extends MapFunction {

    private static final long serialVersionUID = 1L;

    private RowMeta rowMeta;
    private Integer periodnumber;

    public ChangeCostRecordMapFuction(RowMeta rowMeta, Integer periodnumber) {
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
        // periodnumber must be non-null; 202401 gives year 2024 and month 1.
        rowX.set(monthIndex, periodnumber % 100);
        // 成本计价方式 处理为是否标准成本
        int accounttypeIndex = rowMeta.getFieldIndex("accounttype");
        int isstandardIndex = rowMeta.getFieldIndex("isstandard");
        String accounttype = rowX.getString(accounttypeIndex);
        if (!StringUtils.isEmpty(accounttype) && "D".equals(accounttype)) {
            int standardcostIndex = rowMeta.getFieldIndex("standardcost");
            BigDecimal standardcost = rowX.getBigDecimal(standardcostIndex);
            int actualcostIndex = rowMeta.getFieldIndex("actualcost");
            // standardcost is copied as read, so a null standard cost leaves actualcost null for
            // this row.
            rowX.set(actualcostIndex, standardcost);
            rowX.set(isstandardIndex, true);
        } else {
            // Non-standard rows keep their own actualcost unchanged.
            rowX.set(isstandardIndex, false);
        }
        return rowX;
    }

}
