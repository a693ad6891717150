/*
 * Maps rows from the standard cost difference bill into the report's common column layout. The
 * business type sets the direction: A rows are marked IN and put adjustamt into the inbound
 * difference column and its backup, while any other value is marked OUT, though only B fills the
 * outbound difference column. When the creation type is also C1, the matching standard-cost
 * columns get adjustamt minus twice diff_m. Quantity, actual-cost, closing and unit-price columns
 * are zeroed, fixed entity and source keys are written, and the bill type text is looked up from
 * the combo items whose value equals the creation type.
 */
package kd.fi.cal.report.newreport.stockdiffdetaillrpt.function;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.bos.entity.ValueMapItem;
import kd.fi.cal.report.newreport.stockdiffdetaillrpt.StockDiffDetailBplatReportUtil;

public class StdcostDiffSelectsFieldUnionMapFunction extends MapFunction
{
    private static final long serialVersionUID = 1L;

    /**
     * Layout shared by input and output rows; every column is found by name against it.
     */
    private RowMeta rowMeta;

    /**
     * Creation-type combo items; map compares each item's value with the row's createtype to
     * choose the bill type text.
     */
    private List<ValueMapItem> propComboItems;

    public StdcostDiffSelectsFieldUnionMapFunction(RowMeta rowMeta, List<ValueMapItem> propComboItems)
    {
        this.rowMeta = rowMeta;
        this.propComboItems = propComboItems;
    }

    @Override
    public RowMeta getResultRowMeta()
    {
        return rowMeta;
    }

    @Override
    public RowX map(RowX rowX)
    {
        //单据类型
        int calbilltypeIndex = rowMeta.getFieldIndex("calbilltype");
        //业务类型
        int biztypeIndex = rowMeta.getFieldIndex("biztype");
        String biztype = rowX.getString(biztypeIndex);
        // Any value other than A, including null or an empty string, is labelled OUT.
        if("A".equals(biztype))
        {
            rowX.set(calbilltypeIndex, "IN");
        }
        else
        {
            rowX.set(calbilltypeIndex, "OUT");
        }
        //本期入库数量
        int periodinqtyIndex = rowMeta.getFieldIndex("periodinqty");
        rowX.set(periodinqtyIndex, BigDecimal.ZERO);
        //本期入库成本(实际成本)
        int periodinamountIndex = rowMeta.getFieldIndex("periodinamount");
        rowX.set(periodinamountIndex, BigDecimal.ZERO);
        //本期入库差异金额
        int periodindifferamountIndex = rowMeta.getFieldIndex("periodindifferamount");
        //本期入库标准成本
        int periodinstandardamountIndex = rowMeta.getFieldIndex("periodinstandardamount");
        //调整金额
        int adjustamtIndex = rowMeta.getFieldIndex("adjustamt");
        // adjustamt is read once and reused for the inbound, outbound and backup difference
        // columns.
        BigDecimal adjustamt = rowX.getBigDecimal(adjustamtIndex);
        if("A".equals(biztype))
        {
            rowX.set(periodindifferamountIndex, adjustamt);
        }
        else
        {
            rowX.set(periodindifferamountIndex, BigDecimal.ZERO);
        }
        //生成方式为C1时，标准成本为调整金额-2*diff_m
        int createtypeIndex = rowMeta.getFieldIndex("createtype");
        String createtype = rowX.getString(createtypeIndex);
        //成本差异
        int diff_mIndex = rowMeta.getFieldIndex("diff_m");
        BigDecimal diff_m = rowX.getBigDecimal(diff_mIndex);
        BigDecimal twoBig = new BigDecimal("2");
        // Worked example: biztype A, createtype C1, adjustamt 100 and diff_m 30 give a standard
        // cost of 100 - 2 * 30 = 40; without C1 the column is zero.
        if("A".equals(biztype) &&"C1".equals(createtype))
        {
            rowX.set(periodinstandardamountIndex, adjustamt.subtract(twoBig.multiply(diff_m)));
        }
        else
        {
            rowX.set(periodinstandardamountIndex, BigDecimal.ZERO);
        }
        //本期出库数量
        int periodoutqtyIndex = rowMeta.getFieldIndex("periodoutqty");
        rowX.set(periodoutqtyIndex, BigDecimal.ZERO);
        //本期出库成本(实际成本)
        int periodoutamountIndex = rowMeta.getFieldIndex("periodoutamount");
        rowX.set(periodoutamountIndex, BigDecimal.ZERO);
        //本期出库差异金额
        int periodoutdifferamountIndex = rowMeta.getFieldIndex("periodoutdifferamount");
        //本期出库标准成本
        int periodoutstandardamountIndex = rowMeta.getFieldIndex("periodoutstandardamount");
        // Only B fills the outbound columns, so a biztype that is neither A nor B is labelled OUT
        // above yet keeps zero in every difference and standard-cost column.
        if("B".equals(biztype))
        {
            rowX.set(periodoutdifferamountIndex, adjustamt);
        }
        else
        {
            rowX.set(periodoutdifferamountIndex, BigDecimal.ZERO);
        }
        if("B".equals(biztype) &&"C1".equals(createtype))
        {
            rowX.set(periodoutstandardamountIndex, adjustamt.subtract(twoBig.multiply(diff_m)));
        }
        else
        {
            rowX.set(periodoutstandardamountIndex, BigDecimal.ZERO);
        }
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
        //期初调整数量备份
        int periodinqtybakIndex = rowMeta.getFieldIndex("periodinqtybak");
        // The quantity and actual-cost backups are zero, while the difference and standard-cost
        // backups below repeat the inbound values, so an A row carries the same figure in
        // periodindifferamount and periodindifferamountbak.
        rowX.set(periodinqtybakIndex, BigDecimal.ZERO);
        //期初调整成本备份
        int periodinamountbakIndex = rowMeta.getFieldIndex("periodinamountbak");
        rowX.set(periodinamountbakIndex, BigDecimal.ZERO);
        //期初差异金额备份
        int periodindifferamountbakIndex = rowMeta.getFieldIndex("periodindifferamountbak");
        int periodinstandardamountbakIndex = rowMeta.getFieldIndex("periodinstandardamountbak");
        if("A".equals(biztype))
        {
            rowX.set(periodindifferamountbakIndex, adjustamt);
        }
        else
        {
            rowX.set(periodindifferamountbakIndex,  BigDecimal.ZERO);
        }
        if("A".equals(biztype) &&"C1".equals(createtype))
        {
            rowX.set(periodinstandardamountbakIndex, adjustamt.subtract(twoBig.multiply(diff_m)));
        }
        else
        {
            rowX.set(periodinstandardamountbakIndex,  BigDecimal.ZERO);
        }
        //bizentityobject
        int bizentityobjectIndex = rowMeta.getFieldIndex("bizentityobject");
        // Fixed keys mark every mapped row as coming from the standard cost difference bill,
        // whatever the row held before.
        rowX.set(bizentityobjectIndex, "cal_stdcostdiffbill");
        //数据源单据标识
        int srcobjectIndex = rowMeta.getFieldIndex("srcobject");
        rowX.set(srcobjectIndex, "stdcostdiffbill");
        //生成方式
        int billtypeIndex = rowMeta.getFieldIndex("billtype");
        // Each item whose value equals createtype writes the bill type, so with duplicate values
        // the last match wins and with no match billtype keeps its input value; createtype must be
        // non-null when the list is non-empty, since equals is called on it.
        for(ValueMapItem valueMapItem : propComboItems)
        {
            String value = valueMapItem.getValue();
            if(createtype.equals(value))
            {
                rowX.set(billtypeIndex,
                        StockDiffDetailBplatReportUtil.getCreateTypeStr(value, propComboItems, "cal_stdcostdiffbill"));
            }
        }
        // The same RowX instance is returned after being modified in place.
        return rowX;
    }
}
