/*
 * Overwrites periodnumber in every row with the start period number, a hyphen and the end period
 * number, so all rows carry one shared range label for that dimension. Both period objects are
 * fixed at construction and read on each map call.
 */
package kd.fi.cal.report.newreport.stockturnoverlrpt.function;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * 将期间维度设置为"起始期间编号-结束期间编号"
 */
public class CalGroupByPeriodMapFuction extends MapFunction {

    private static final long serialVersionUID = 1L;

    private RowMeta rowMeta;

    private DynamicObject startPeriod;

    private DynamicObject endPeriod;

    public CalGroupByPeriodMapFuction(RowMeta rowMeta, DynamicObject startPeriod, DynamicObject endPeriod) {
        this.rowMeta = rowMeta;
        this.startPeriod = startPeriod;
        this.endPeriod = endPeriod;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }

    @Override
    public RowX map(RowX rowX) {
        int periodnumberIndex = rowMeta.getFieldIndex("periodnumber");
        //单独作为一个维度显示期间范围
        String periodnumberStr= startPeriod.getString("number")+"-"+endPeriod.getString("number");
        rowX.set(periodnumberIndex, periodnumberStr);
        return rowX;
    }
}
