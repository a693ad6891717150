/*
 * For rows flagged as standard-cost materials, map replaces the period begin and end amounts with
 * standard cost plus cost difference and returns the same row object with the same schema; rows
 * not flagged pass through untouched. Each field index is looked up by name from the RowMeta given
 * to the constructor, so that meta must contain all seven fields used.
 */
package kd.fi.cal.report.newreport.stockturnoverlrpt.function;

import java.math.BigDecimal;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

/**
 * description: 计算标准成本物料的金额<br>
 * 期初金额=期初标准成本+期初差异<br>
 * 期末金额=期末标准成本+期末差异<br>
 */
public class CalBalAndBalanceGroupMapFuction extends MapFunction {

    private static final long serialVersionUID = 1L;

    private RowMeta rowMeta;

    public CalBalAndBalanceGroupMapFuction(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }

    @Override
    public RowX map(RowX rowX) {

        int isstandardIndex = rowMeta.getFieldIndex("isstandard");
        boolean isstandard = rowX.getBoolean(isstandardIndex);
        int beginstandardcostIndex = rowMeta.getFieldIndex("beginstandardcost");
        int periodbegincostdiffIndex = rowMeta.getFieldIndex("periodbegincostdiff");
        int periodendstandardcostIndex = rowMeta.getFieldIndex("periodendstandardcost");
        int periodendcostdiffIndex = rowMeta.getFieldIndex("periodendcostdiff");
        int periodbeginamountIndex = rowMeta.getFieldIndex("periodbeginamount");
        int periodendamountIndex = rowMeta.getFieldIndex("periodendamount");
        // 标准成本的物料，金额用标准成本加差异
        if (isstandard) {
            BigDecimal beginstandardcost = rowX.getBigDecimal(beginstandardcostIndex);
            BigDecimal periodbegincostdiff = rowX.getBigDecimal(periodbegincostdiffIndex);
            // Both parts must be non-null to overwrite; if either is null the row keeps its
            // existing periodbeginamount. Example: begin standard cost 100 and difference -5 give
            // 95.
            if (beginstandardcost != null && periodbegincostdiff != null) {
                rowX.set(periodbeginamountIndex, beginstandardcost.add(periodbegincostdiff));
            }
            BigDecimal periodendstandardcost = rowX.getBigDecimal(periodendstandardcostIndex);
            BigDecimal periodendcostdiff = rowX.getBigDecimal(periodendcostdiffIndex);
            // Same null rule for the end side: standard cost 80 plus difference 3 sets
            // periodendamount to 83.
            if (periodendstandardcost != null && periodendcostdiff != null) {
                rowX.set(periodendamountIndex, periodendstandardcost.add(periodendcostdiff));
            }
        }
        return rowX;
    }

}
