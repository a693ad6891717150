/*
 * Builds a grand-total row per group from its "period_all_copy" rows and uses report options to
 * decide which rows reach the output. Each period_all_copy row adds its in, out and ending
 * quantity and amount into six totals, and supplies year, month, cost account and calorg, with the
 * last such row winning. When showtotal is set, only rows whose bizentityobject is "total" are
 * collected. Otherwise every input row passes. The appended row is tagged "total", and its
 * material is chosen by topsumrow.
 */
package kd.fi.cal.report.newreport.stockdetailrpt.reducefunction;

import java.math.BigDecimal;
import java.util.Iterator;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.fi.cal.report.newreport.stockdetailrpt.StockDetailRptParam;
import kd.fi.cal.report.newreport.stockdetailrpt.StockDetailUtils;

/**
 * 按期合计
 */
public class PeriodTotalSumReduceGroupFunc extends GroupReduceFunction {
    private RowMeta rowMeta;
    private String title;
    /**
     * Supplies the showtotal and topsumrow switches, which are read once per group.
     */
    private StockDetailRptParam param;

    public PeriodTotalSumReduceGroupFunc(RowMeta rowMeta, StockDetailRptParam param, String title){
        this.rowMeta = rowMeta;
        this.title = title;
        this.param = param;
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        Iterator<RowX> iterator=iterable.iterator();
        Integer month=0;
        Integer year=0;
        BigDecimal inTotalQty = BigDecimal.ZERO;
        BigDecimal inTotalAmt = BigDecimal.ZERO;
        BigDecimal outTotalQty = BigDecimal.ZERO;
        BigDecimal outTotalAmt = BigDecimal.ZERO;
        BigDecimal endTotalQty = BigDecimal.ZERO;
        BigDecimal endTotalAmt = BigDecimal.ZERO;
        // Cost account and calorg start at 0 and stay 0 in the total row if the group has no
        // period_all_copy row.
        Long curMaterial = 0L;        Long curCostaccount = 0L;        Long curCalorg = 0L;
        Long currency=0L;
        boolean showtotal = param.isShowtotal();
        boolean topsumrow = param.isTopsumrow();
        while (iterator.hasNext()){
            RowX row=iterator.next();
            String bizEntityObject = StockDetailUtils.getStringDefaultOrValue(row, rowMeta, "bizentityobject");
            // Example: two copies with periodinqty 4 and 6 give inTotalQty 10. This branch does
            // not skip the row, so the row still goes through the showtotal check below.
            if("period_all_copy".equals(bizEntityObject)){
                year = StockDetailUtils.getRowValue(row,rowMeta,"year")==null?0:Integer.parseInt(StockDetailUtils.getRowValue(row,rowMeta,"year").toString());
                month = StockDetailUtils.getRowValue(row,rowMeta,"month")==null?0:Integer.parseInt(StockDetailUtils.getRowValue(row,rowMeta,"month").toString());
                Long rowMaterial = StockDetailUtils.getRowValue(row,rowMeta,"material")==null?0:Long.parseLong(StockDetailUtils.getRowValue(row,rowMeta,"material").toString());
                curMaterial = curMaterial.compareTo(rowMaterial)>=0?curMaterial:rowMaterial;
                curCostaccount = StockDetailUtils.getRowValue(row,rowMeta,"costaccount")==null?0:Long.parseLong(StockDetailUtils.getRowValue(row,rowMeta,"costaccount").toString());
                curCalorg = StockDetailUtils.getRowValue(row,rowMeta,"calorg")==null?0:Long.parseLong(StockDetailUtils.getRowValue(row,rowMeta,"calorg").toString());
                BigDecimal periodinqty = StockDetailUtils.getBigDecimalDefaultOrValue(row, rowMeta, "periodinqty");
                BigDecimal periodinamount = StockDetailUtils.getBigDecimalDefaultOrValue(row, rowMeta, "periodinamount");
                BigDecimal periodoutqty = StockDetailUtils.getBigDecimalDefaultOrValue(row, rowMeta, "periodoutqty");
                BigDecimal periodoutamount = StockDetailUtils.getBigDecimalDefaultOrValue(row, rowMeta, "periodoutamount");
                BigDecimal periodendqty = StockDetailUtils.getBigDecimalDefaultOrValue(row, rowMeta, "periodendqty");
                BigDecimal periodendamount = StockDetailUtils.getBigDecimalDefaultOrValue(row, rowMeta, "periodendamount");
                inTotalQty = inTotalQty.add(periodinqty);
                inTotalAmt = inTotalAmt.add(periodinamount);
                outTotalQty = outTotalQty.add(periodoutqty);
                outTotalAmt = outTotalAmt.add(periodoutamount);
                endTotalQty = endTotalQty.add(periodendqty);
                endTotalAmt = endTotalAmt.add(periodendamount);
            }
            // With showtotal on, a period_all_copy row is summed but not collected; only existing
            // "total" rows survive.
            if(showtotal){
                if("total".equals(bizEntityObject)){
                    //只显示合计行
                    collector.collect(row);
                }
            }else{
                collector.collect(row);
            }
        }
        // Fields not set below keep the new row's defaults.
        RowX row = new RowX(rowMeta.getFieldCount());
        StockDetailUtils.setRowValue(row,rowMeta,"year",year);
        StockDetailUtils.setRowValue(row,rowMeta,"yearshow",String.valueOf(year));
        if(!topsumrow){
            //放到最后面
            StockDetailUtils.setRowValue(row,rowMeta,"material",Long.MAX_VALUE);
        }else{
            //放到最前面
            StockDetailUtils.setRowValue(row,rowMeta,"material",null);
        }
        StockDetailUtils.setRowValue(row,rowMeta,"period",month);
        StockDetailUtils.setRowValue(row,rowMeta,"month",month);
        StockDetailUtils.setRowValue(row,rowMeta,"costaccount",curCostaccount);
        StockDetailUtils.setRowValue(row,rowMeta,"calorg",curCalorg);
        // Baseunit, material group and model number are left null because the total row is not
        // tied to one material.
        StockDetailUtils.setRowValue(row,rowMeta,"baseunit",null);
        StockDetailUtils.setRowValue(row,rowMeta,"currency",currency);
        StockDetailUtils.setRowValue(row,rowMeta,"materialgroup",null);
        StockDetailUtils.setRowValue(row,rowMeta,"materialmodelnum",null);
        StockDetailUtils.setRowValue(row,rowMeta,"periodinqty",inTotalQty);
        StockDetailUtils.setRowValue(row,rowMeta,"periodinamount",inTotalAmt);
        StockDetailUtils.setRowValue(row,rowMeta,"periodoutqty",outTotalQty);
        StockDetailUtils.setRowValue(row,rowMeta,"periodoutamount",outTotalAmt);
        // Ending totals are sums of each row's ending values, not a value carried over from the
        // last period.
        StockDetailUtils.setRowValue(row,rowMeta,"periodendqty",endTotalQty);
        StockDetailUtils.setRowValue(row,rowMeta,"periodendamount",endTotalAmt);
        //拼值
        StockDetailUtils.setRowValue(row,rowMeta,"bizentityobject","total");
        StockDetailUtils.setRowValue(row,rowMeta,"priorityorder","2");
        // "4" here, against "1" in the year_total row built by the period reduce.
        StockDetailUtils.setRowValue(row,rowMeta,"priorityorder_first","4");
        StockDetailUtils.setRowValue(row,rowMeta,"billtypename",title);
        // bizentityobject was just set to "total", so this test always passes and the total row is
        // collected in both branches.
        if(showtotal){
            String bizEntityObject = StockDetailUtils.getStringDefaultOrValue(row, rowMeta, "bizentityobject");
            if("total".equals(bizEntityObject)){
                //只显示合计行
                collector.collect(row);
            }
        }else{
            collector.collect(row);
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
