/*
 * Prepares cost adjustment and standard cost difference rows, then folds any row booked before the
 * report period into the opening balance. The adjustment amount goes to rec_amount or sed_amount
 * according to costadjusttype, or according to calbilltype for standard cost difference rows. For
 * those rows calbilltype is also rewritten to IN or OUT for later receive/send matching. Rows
 * booked on or before one day before the start date get receive minus send added to opening, and
 * their receive and send are zeroed.
 */
package kd.fi.cal.report.newreport.stockcostgatherrpt.function;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.bos.util.StringUtils;
import kd.fi.cal.report.newreport.stockcostgatherrpt.StockCostGatherRptParam;

public class CostAdjustMapFunction extends MapFunction {

    private RowMeta rowMeta;
    private StockCostGatherRptParam rptParam;

    public CostAdjustMapFunction(RowMeta rowMeta, StockCostGatherRptParam rptParam) {
        this.rowMeta = rowMeta;
        this.rptParam = rptParam;
    }

    @Override
    public RowX map(RowX rowX) {
        //调整金额按调整类型计入收或发
        BigDecimal adjustamt = rowX.getBigDecimal(rowMeta.getFieldIndex("adjustamt"));
        // A missing adjustment amount is written as zero rather than left null.
        if (adjustamt == null) adjustamt = BigDecimal.ZERO;
        String entityid = rowX.getString(rowMeta.getFieldIndex("entityid"));
        // Rows with an empty entityid skip both branches and keep their amounts.
        if (!StringUtils.isEmpty(entityid) && !"cal_stdcostdiffbill".equals(entityid)) {
            String costadjusttype = rowX.getString(rowMeta.getFieldIndex("costadjusttype"));
            // Any type other than A, including null, goes to the send side.
            if ("A".equals(costadjusttype))
                rowX.set(rowMeta.getFieldIndex("rec_amount"), adjustamt);
            else
                rowX.set(rowMeta.getFieldIndex("sed_amount"), adjustamt);
        }
        if ("cal_stdcostdiffbill".equals(entityid)) {
            String biztype = rowX.getString(rowMeta.getFieldIndex("calbilltype"));
            if ("A".equals(biztype)) {
                rowX.set(rowMeta.getFieldIndex("calbilltype"), "IN");
                rowX.set(rowMeta.getFieldIndex("rec_amount"), adjustamt);
            } else {
                rowX.set(rowMeta.getFieldIndex("calbilltype"), "OUT");
                rowX.set(rowMeta.getFieldIndex("sed_amount"), adjustamt);
            }
        }
        //开始日期之前的数据归为期初数据
        Date startdate = rptParam.getStartdate();
        // Subtracts one calendar day but keeps the start date's time of day, so the cut-off is an
        // instant, not a whole day.
        Date preDay = getPreDay(startdate);
        Date bookdate = rowX.getDate(rowMeta.getFieldIndex("bookdate"));
        // Requires a non-null bookdate. A row at or before preDay counts as opening, so with
        // opening amount 50, receive 20 and send 5 it ends with opening 65 and zero movement.
        if (bookdate.compareTo(preDay) <= 0) {
            BigDecimal bgn_qty = rowX.getBigDecimal(rowMeta.getFieldIndex("bgn_qty"));
            BigDecimal rec_qty = rowX.getBigDecimal(rowMeta.getFieldIndex("rec_qty"));
            BigDecimal sed_qty = rowX.getBigDecimal(rowMeta.getFieldIndex("sed_qty"));
            //期初数量=期初数量+收-发
            rowX.set(rowMeta.getFieldIndex("bgn_qty"), bgn_qty.add(rec_qty).subtract(sed_qty));

            BigDecimal bgn_amount = rowX.getBigDecimal(rowMeta.getFieldIndex("bgn_amount"));
            BigDecimal rec_amount = rowX.getBigDecimal(rowMeta.getFieldIndex("rec_amount"));
            BigDecimal sed_amount = rowX.getBigDecimal(rowMeta.getFieldIndex("sed_amount"));
            //期初金额=期初金额+收-发
            rowX.set(rowMeta.getFieldIndex("bgn_amount"), bgn_amount.add(rec_amount).subtract(sed_amount));
            //置收发为0
            rowX.set(rowMeta.getFieldIndex("rec_qty"), BigDecimal.ZERO);
            rowX.set(rowMeta.getFieldIndex("rec_amount"), BigDecimal.ZERO);
            rowX.set(rowMeta.getFieldIndex("sed_qty"), BigDecimal.ZERO);
            rowX.set(rowMeta.getFieldIndex("sed_amount"), BigDecimal.ZERO);

        }
        return rowX;
    }

    /**
     * 获取传入参数时间前一天
     */
    private Date getPreDay(Date filter_startdate){
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(filter_startdate);
        calendar.add(Calendar.DATE, -1);//把日期往前移动一天
        return calendar.getTime();
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
