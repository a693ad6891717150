/*
 * Group filter that emits either all of a group's checked rows or none of them. Rows whose
 * bizentityobject is in ignoreFields skip the check and are collected at once. The exception is
 * "initbalance" rows, which are collected only when their year and period fall on or after the
 * cost account's start. Other rows are buffered, and while scanning them four flags may be raised:
 * ending quantity and ending amount (by the A–D conditions, on period_all rows only), nonzero in
 * or out, and a legal start period. Flags are never reset within a group, so one qualifying row
 * raises each flag, and the buffer is collected only if all four are set.
 */
package kd.fi.cal.report.newreport.stockdetailrpt.reducefunction;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.utils.StringUtils;
import kd.fi.cal.report.newreport.stockdetailrpt.StockDetailRptParam;
import kd.fi.cal.report.newreport.stockdetailrpt.StockDetailUtils;

/**
 * 根据期末数量、金额以及收入、发出条件过滤数据
 */
public class QtyAndAmountReduceFunc extends GroupReduceFunction {
    private RowMeta rowMeta;
    private StockDetailRptParam param;
    /**
     * bizentityobject values exempt from the group verdict.
     */
    private List<String> ignoreFields;

    public QtyAndAmountReduceFunc(RowMeta rowMeta,StockDetailRptParam param, List<String> ignoreFields){
        this.rowMeta = rowMeta;
        this.param = param;
        this.ignoreFields = ignoreFields;
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        Iterator<RowX> iterator=iterable.iterator();
        boolean qty_flag = false;//数量过滤条件开关
        boolean amount_flag = false;//金额过滤条件开关
        boolean inOut = false;//收入发出过滤条件开关
        boolean startPeriodLegal=false;//启用期间合法
        // Holds the checked rows until the whole group has been seen.
        List<RowX> cur = new ArrayList<>();

        // Rebuilt from the parameter list on every reduce call.
        Map<String, int[]> accountYearAndStartPeriod = getAccountYearAndStartPeriod(param.getAccountAndStartPeriod());
        while (iterator.hasNext()){
            RowX row=iterator.next();
            String bizEntityObject = (String) StockDetailUtils.getRowValue(row,rowMeta,"bizentityobject");
            Long costAccount = StockDetailUtils.getRowValue(row,rowMeta,"costaccount")==null?0:Long.parseLong(StockDetailUtils.getRowValue(row,rowMeta,"costaccount").toString());
            int year = StockDetailUtils.getRowValue(row,rowMeta,"year")==null?0:Integer.parseInt(StockDetailUtils.getRowValue(row,rowMeta,"year").toString());
            // Month comes from the "period" column here, not from "month".
            int month = StockDetailUtils.getRowValue(row,rowMeta,"period")==null?0:Integer.parseInt(StockDetailUtils.getRowValue(row,rowMeta,"period").toString());

            if (ignoreFields.contains(bizEntityObject)){
                if ("initbalance".equals(bizEntityObject)){
                    //根据启用期间判断是否需要返回
                    String costAccountStr = costAccount.toString();
                    // An initbalance row whose cost account has no map entry is dropped.
                    if (accountYearAndStartPeriod != null && accountYearAndStartPeriod.get(costAccountStr)!=null) {
                        int[] yearAndPeriod = accountYearAndStartPeriod.get(costAccountStr);
                        int startYear = yearAndPeriod[0];
                        int startPeriod = yearAndPeriod[1];
                        // Example: start 2023 period 4. A row at 2023/3 is dropped, and rows at
                        // 2023/4 and 2024/1 are kept.
                        if(year > startYear || (year==startYear && startPeriod <= month)){
                            collector.collect(row);
                        }
                    }
                }else {
                    collector.collect(row);
                }
                continue;
            }

            BigDecimal periodendqty = StockDetailUtils.getBigDecimalDefaultOrValue(row,rowMeta,"periodendqty");
            BigDecimal periodendamount = StockDetailUtils.getBigDecimalDefaultOrValue(row,rowMeta,"periodendamount");
            String bizentityobject = StockDetailUtils.getStringDefaultOrValue(row,rowMeta,"bizentityobject");
            BigDecimal periodinqty = StockDetailUtils.getBigDecimalDefaultOrValue(row,rowMeta,"periodinqty");
            BigDecimal periodinamount = StockDetailUtils.getBigDecimalDefaultOrValue(row,rowMeta,"periodinamount");
            BigDecimal periodoutqty = StockDetailUtils.getBigDecimalDefaultOrValue(row,rowMeta,"periodoutqty");
            BigDecimal periodoutamount = StockDetailUtils.getBigDecimalDefaultOrValue(row,rowMeta,"periodoutamount");
            // Read per row although the values come from the same param object for the whole
            // group.
            String amountShowCondition = param.getAmountShowCondition(); // 期末金额显示条件
            String qtyShowCondition = param.getQtyShowCondition();  // 期末数量显示条件
            boolean noshowzeroinout = param.isNoshowzeroinout(); // 是否隐藏本期收入发出都为零的行

            // A means ending quantity is zero, B nonzero, C positive (0 < qty) and D negative.
            // Under C, an ending quantity of -5 leaves the flag as it was, while 8 sets it.
            if(qtyShowCondition != null && "A".equals(qtyShowCondition) && ( BigDecimal.ZERO.compareTo(periodendqty) ==0 ) && "period_all".equals(bizentityobject)){
                qty_flag = true;
            }else if(qtyShowCondition != null && "B".equals(qtyShowCondition) && ( BigDecimal.ZERO.compareTo(periodendqty) !=0 ) && "period_all".equals(bizentityobject)){
                qty_flag = true;
            }else if(qtyShowCondition != null && "C".equals(qtyShowCondition) && ( BigDecimal.ZERO.compareTo(periodendqty) <0 ) && "period_all".equals(bizentityobject)){
                qty_flag = true;
            }else if(qtyShowCondition != null && "D".equals(qtyShowCondition) && ( BigDecimal.ZERO.compareTo(periodendqty) >0 ) && "period_all".equals(bizentityobject)){
                qty_flag = true;
            }
            // The same A–D meanings applied to the ending amount.
            if(amountShowCondition!=null && "A".equals(amountShowCondition) && (BigDecimal.ZERO.compareTo(periodendamount) ==0) && "period_all".equals(bizentityobject)){
                amount_flag = true;
            }else if(amountShowCondition!=null && "B".equals(amountShowCondition) && (BigDecimal.ZERO.compareTo(periodendamount) !=0) && "period_all".equals(bizentityobject)){
                amount_flag = true;
            }else if(amountShowCondition!=null && "C".equals(amountShowCondition) && (BigDecimal.ZERO.compareTo(periodendamount) <0) && "period_all".equals(bizentityobject)){
                amount_flag = true;
            }else if(amountShowCondition!=null && "D".equals(amountShowCondition) && (BigDecimal.ZERO.compareTo(periodendamount) >0) && "period_all".equals(bizentityobject)){
                amount_flag = true;
            }
            // A null or empty condition turns that filter off, setting the flag whatever the rows
            // hold.
            if(amountShowCondition == null || StringUtils.isEmpty(amountShowCondition)){
                amount_flag = true;
            }
            if(qtyShowCondition == null || StringUtils.isEmpty(qtyShowCondition)){
                qty_flag = true;
            }
            //隐藏收入发出都为0的行
            if(noshowzeroinout){
                if(BigDecimal.ZERO.compareTo(periodinqty)!=0 || BigDecimal.ZERO.compareTo(periodinamount)!=0
                        || BigDecimal.ZERO.compareTo(periodoutqty)!=0 || BigDecimal.ZERO.compareTo(periodoutamount)!=0){
                    inOut = true;
                }
            }else{
                inOut = true;
            }

            //根据启用期间判断是否需要返回
            String costAccountStr = costAccount.toString();
            // A row whose cost account has no entry never raises this flag; if no row does, the
            // whole buffer is dropped.
            if (accountYearAndStartPeriod != null && accountYearAndStartPeriod.get(costAccountStr)!=null) {
                int[] yearAndPeriod = accountYearAndStartPeriod.get(costAccountStr);
                int startYear = yearAndPeriod[0];
                int startPeriod = yearAndPeriod[1];
                if(year > startYear || (year==startYear && startPeriod <= month)){
                    startPeriodLegal = true;
                }
            }

            cur.add(row);
        }
        // Example: condition A, with a period_all row whose ending quantity is 0, an empty amount
        // condition, the zero-hiding option off, and a row at the start period. All four flags are
        // set, so every buffered row is collected.
        if(startPeriodLegal && qty_flag && amount_flag && inOut){
            for (RowX row : cur){
                collector.collect(row);
            }
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }

    /**
     * @return key：成本账簿 value：int[启用年度,启用期间]
     */
    private Map<String, int[]> getAccountYearAndStartPeriod(List<String> list) {
        Map<String,int[]> accountYearAndStartPeriod = new HashMap<>(16);
        // Each entry has the form "costaccount#startYear#startPeriod". An empty year or period
        // becomes 0. An entry with fewer than three parts, such as "1001#2023", throws
        // ArrayIndexOutOfBoundsException.
        for(String accountAndYearAndStartPeriod : list ){
            // 0:成本账簿 1:启用年度 2:启用期间
            String[] cur = accountAndYearAndStartPeriod.split("#", -1);
            String costAccount = cur[0];
            int startYear;
            int startPeriod;
            startYear = cur[1] == null || StringUtils.isEmpty(cur[1]) ? 0 : Integer.parseInt(cur[1]);
            startPeriod = cur[2] == null || StringUtils.isEmpty(cur[2]) ? 0 : Integer.parseInt(cur[2]);
            accountYearAndStartPeriod.put(costAccount, new int[]{startYear, startPeriod});
        }
        return accountYearAndStartPeriod;
    }
}
