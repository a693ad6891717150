/*
 * Decides, per group, which report rows reach the output, driven by two flags in the report
 * parameter. With noshowzeroinout set, the whole group is kept only if at least one of its rows
 * has a nonzero in or out quantity or amount. With onlyshowsumrow set, only the rows whose
 * priorityorder is nonzero are kept. Rows are buffered and emitted after the whole group has been
 * seen, because the keep decision depends on every row.
 */
package kd.fi.cal.report.newreport.stockdetaildailyrpt.mapfunction;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.util.StringUtils;
import kd.fi.cal.report.newreport.stockdetaildailyrpt.StockDetailDailyReportUtils;
import kd.fi.cal.report.newreport.stockdetaildailyrpt.StockDetailDailyRptParam;

/**
 * 分组过滤
 */
public class FilterGroupFunc extends GroupReduceFunction {
	
    private RowMeta rowMeta;
    private StockDetailDailyRptParam param;

    public FilterGroupFunc(RowMeta rowMeta, StockDetailDailyRptParam param) {
        this.rowMeta = rowMeta;
        this.param = param;

    }

    @Override
    public void reduce(Iterable<RowX> rows, Collector collector) {
        boolean noshowzeroinout = param.isNoshowzeroinout();
        boolean onlyshowsumrow = param.isOnlyshowsumrow();
        List<RowX> cur = new ArrayList<>();
        boolean inOut = false;
        for(RowX rowX : rows){
            if(noshowzeroinout){//不显示本期出入为0的数据：组内任一行有出入数据即保留该组
                BigDecimal periodinqty = StockDetailDailyReportUtils.getBigDecimalDefaultOrValue(rowX, rowMeta, "periodinqty");
                BigDecimal periodinamount = StockDetailDailyReportUtils.getBigDecimalDefaultOrValue(rowX, rowMeta, "periodinamount");
                BigDecimal periodoutqty = StockDetailDailyReportUtils.getBigDecimalDefaultOrValue(rowX, rowMeta, "periodoutqty");
                BigDecimal periodoutamount = StockDetailDailyReportUtils.getBigDecimalDefaultOrValue(rowX, rowMeta, "periodoutamount");
                // A group holding an all-zero opening row and one row with periodoutqty 5 is kept
                // in full.
                if(!(BigDecimal.ZERO.compareTo(periodinqty) == 0 && BigDecimal.ZERO.compareTo(periodinamount) == 0 && BigDecimal.ZERO.compareTo(periodoutqty) == 0 && BigDecimal.ZERO.compareTo(periodoutamount) == 0)){
                    inOut = true;
                }
            }else{
                inOut = true;
            }

            //是否只显示合计行数据
            if (onlyshowsumrow) {
                // An empty priorityorder counts as 0 and the row is dropped. A non-numeric value
                // throws NumberFormatException.
                int priorityorder = StringUtils.isEmpty(StockDetailDailyReportUtils.getStringDefaultOrValue(rowX, rowMeta,  "priorityorder"))  ? 0 : Integer.parseInt(StockDetailDailyReportUtils.getStringDefaultOrValue(rowX, rowMeta,  "priorityorder"));
                if(priorityorder != 0) cur.add(rowX);
            } else {
                //不过滤
                cur.add(rowX);
            }
        }
        //组内有需显示的数据时输出
        if (inOut) {
            for(RowX rowX : cur) {
                collector.collect(rowX);
            }
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
