/*
 * Turns each input row into an opening-balance row for the stock difference detail report. The
 * opening quantity, actual cost, cost difference and standard cost are copied into their backup
 * columns, and the period is taken from the month. Every current-period in, out and closing amount
 * and the unit price are then reset to zero. Displayed dimensions other than the accounting
 * organisation, cost account and material are cleared, and the difference type, creation type and
 * source bill type are blanked. The row is changed in place and returned in the same layout that
 * getResultRowMeta reports.
 */
package kd.fi.cal.report.newreport.stockdiffdetaillrpt.function;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.TextProp;
import kd.fi.cal.report.newreport.stockdiffdetaillrpt.StockDiffDetailReportParam;

public class PeriodinAmountBakMapFuction extends MapFunction
{
    private static final long serialVersionUID = 1L;

    
    /**
     * Layout shared by input and output rows; every column in map is found by name against it, so
     * each named column must exist in this meta.
     */
    private RowMeta rowMeta;

    /**
     * Supplies the displayed dimension keys and the property map that decides how each cleared
     * dimension is reset.
     */
    public StockDiffDetailReportParam reportParam;

    public PeriodinAmountBakMapFuction(RowMeta rowMeta,StockDiffDetailReportParam reportParam) 
    {
        this.rowMeta = rowMeta;
        this.reportParam = reportParam;
    }

    @Override
    public RowMeta getResultRowMeta()
    {
        // Output keeps the input layout because map only overwrites existing columns and never
        // adds or drops any.
        return rowMeta;
    }

    @Override
    public RowX map(RowX rowX)
    {
        //期初调整数量备份
        int periodinqtybakIndex = rowMeta.getFieldIndex("periodinqtybak");
        int periodbeginqtyIndex = rowMeta.getFieldIndex("periodbeginqty");
        // The opening columns are copied, not moved: periodbeginqty and the other opening fields
        // keep their values, and the bak columns receive copies of them.
        BigDecimal periodbeginqty = rowX.getBigDecimal(periodbeginqtyIndex);
        rowX.set(periodinqtybakIndex, periodbeginqty);
        //期初调整成本备份
        int periodinamountbakIndex = rowMeta.getFieldIndex("periodinamountbak");
        int periodbeginactualcostIndex = rowMeta.getFieldIndex("periodbeginactualcost");
        BigDecimal periodbeginactualcost = rowX.getBigDecimal(periodbeginactualcostIndex);
        rowX.set(periodinamountbakIndex, periodbeginactualcost);
        //期初差异金额备份
        int periodindifferamountbakIndex = rowMeta.getFieldIndex("periodindifferamountbak");
        int periodbegincostdiffIndex = rowMeta.getFieldIndex("periodbegincostdiff");
        BigDecimal periodbegincostdiff = rowX.getBigDecimal(periodbegincostdiffIndex);
        rowX.set(periodindifferamountbakIndex, periodbegincostdiff);
        //期初标准成本备份
        int periodinstandardamountbakIndex = rowMeta.getFieldIndex("periodinstandardamountbak");
        int beginstandardcostIndex = rowMeta.getFieldIndex("beginstandardcost");
        BigDecimal beginstandardcost = rowX.getBigDecimal(beginstandardcostIndex);
        rowX.set(periodinstandardamountbakIndex, beginstandardcost);
        //月份
        int monthIndex = rowMeta.getFieldIndex("month");
        // The month value is written unchanged into period, so a row with month 3 ends up with
        // period 3.
        int month = rowX.getInteger(monthIndex);
        //区间
        int periodIndex = rowMeta.getFieldIndex("period");
        rowX.set(periodIndex, month);
        //是否生成凭证
        int isvoucherIndex = rowMeta.getFieldIndex("isvoucher");
        // The flag is written as the string "0", not as a number.
        rowX.set(isvoucherIndex, "0");
        //本期入库数量
        int periodinqtyIndex = rowMeta.getFieldIndex("periodinqty");
        rowX.set(periodinqtyIndex, BigDecimal.ZERO);
        //本期入库成本(实际成本)
        int periodinamountIndex = rowMeta.getFieldIndex("periodinamount");
        rowX.set(periodinamountIndex, BigDecimal.ZERO);
        //本期入库差异金额
        int periodindifferamountIndex = rowMeta.getFieldIndex("periodindifferamount");
        rowX.set(periodindifferamountIndex, BigDecimal.ZERO);
        //本期入库标准成本
        int periodinstandardamountIndex = rowMeta.getFieldIndex("periodinstandardamount");
        rowX.set(periodinstandardamountIndex, BigDecimal.ZERO);
        //本期出库数量
        int periodoutqtyIndex = rowMeta.getFieldIndex("periodoutqty");
        rowX.set(periodoutqtyIndex, BigDecimal.ZERO);
        //本期出库成本(实际成本)
        int periodoutamountIndex = rowMeta.getFieldIndex("periodoutamount");
        rowX.set(periodoutamountIndex, BigDecimal.ZERO);
        //本期出库差异金额
        int periodoutdifferamountIndex = rowMeta.getFieldIndex("periodoutdifferamount");
        rowX.set(periodoutdifferamountIndex, BigDecimal.ZERO);
        //本期出库标准成本
        int periodoutstandardamountIndex = rowMeta.getFieldIndex("periodoutstandardamount");
        rowX.set(periodoutstandardamountIndex, BigDecimal.ZERO);
        //期末库存数量
        int periodendqtyIndex = rowMeta.getFieldIndex("periodendqty");
        rowX.set(periodendqtyIndex, BigDecimal.ZERO);
        //期末库存成本（实际成本）
        int periodendamountIndex = rowMeta.getFieldIndex("periodendamount");
        rowX.set(periodendamountIndex, BigDecimal.ZERO);
        //期末库存差异金额
        int periodenddifferamountIndex = rowMeta.getFieldIndex("periodenddifferamount");
        rowX.set(periodenddifferamountIndex, BigDecimal.ZERO);
        //期末库存标准成本
        int periodendstandardamountIndex = rowMeta.getFieldIndex("periodendstandardamount");
        rowX.set(periodendstandardamountIndex, BigDecimal.ZERO);
        //成本单价
        int unitpriceIndex = rowMeta.getFieldIndex("unitprice");
        rowX.set(unitpriceIndex, BigDecimal.ZERO);
        //唯一组合
        int billidIndex = rowMeta.getFieldIndex("billid");
        // Zeroing billid stops an opening row from pointing at any single bill.
        rowX.set(billidIndex, 0L);
        //清空除核算组织、成本账簿、物料外的显示维度
        Set<String> showKeyColSet = new HashSet<>(16);
        showKeyColSet.addAll(reportParam.getShowKeyColSet());
        showKeyColSet.remove("calorg");
        showKeyColSet.remove("costaccount");
        showKeyColSet.remove("material");
        Map<String, IDataEntityProperty> dataTypeMap = reportParam.getDataEntityPropertyMap();
        // Each remaining dimension is reset by its property kind: base data to 0L, text to null,
        // the ownertype column to null and any other known kind to 0L; a key with no entry in the
        // property map keeps its value.
        for(String showKeyCol : showKeyColSet){
            IDataEntityProperty dataProperty = dataTypeMap.get(showKeyCol);
            if(dataProperty != null){
                // The checks run in this order, so a text property named ownertype is reset by the
                // TextProp branch, and the ownertype check only applies when the property is
                // neither base data nor text.
                if(dataProperty instanceof BasedataProp){
                    rowX.set(rowMeta.getFieldIndex(showKeyCol),0L);
                }else if(dataProperty instanceof TextProp){
                    rowX.set(rowMeta.getFieldIndex(showKeyCol),null);
                }else if("ownertype".equals(showKeyCol)){
                    rowX.set(rowMeta.getFieldIndex(showKeyCol),null);
                }else {
                    rowX.set(rowMeta.getFieldIndex(showKeyCol),0L);
                }
            }
        }
        //差异类型
        int difftypeIndex = rowMeta.getFieldIndex("difftype");
        // These three columns get an empty string rather than null.
        rowX.set(difftypeIndex, "");
        //生成方式
        int createtypeIndex = rowMeta.getFieldIndex("createtype");
        rowX.set(createtypeIndex, "");
        //来源单据类型
        int billsrctypeIndex = rowMeta.getFieldIndex("billsrctype");
        rowX.set(billsrctypeIndex, "");
        // The same RowX instance that came in is returned, already modified.
        return rowX;
    }


}
