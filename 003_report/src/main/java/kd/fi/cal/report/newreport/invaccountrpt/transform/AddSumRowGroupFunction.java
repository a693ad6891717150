/*
 * Builds a single total row from all rows of a group. It sums the begin, in, out and end
 * quantities in their cal, inv and diff variants, which is twelve columns in all. It takes the
 * base unit from the row with the highest precision. It then flags the row as a sum row and a
 * total line. When the report shows detail, only rows whose linetype is 1 are summed. The output
 * row uses the same RowMeta as the input rows, so any field not set here stays empty.
 */
package kd.fi.cal.report.newreport.invaccountrpt.transform;

import java.math.BigDecimal;
import java.util.Iterator;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.cal.report.newreport.invaccountrpt.InvAccountRptParam;

/**
 * @description 生成合计行
 */
public class AddSumRowGroupFunction extends GroupReduceFunction {

    private static final long serialVersionUID = -3076112751336523072L;
    /**
     * Layout shared by the input rows and the produced row; getResultRowMeta returns it unchanged,
     * so the total row has exactly the columns of the rows it totals.
     */
    private RowMeta rowMeta;

    /**
     * Only isShowdetail is read from it, to decide which rows enter the total.
     */
    private InvAccountRptParam rptParam;

    public AddSumRowGroupFunction(RowMeta rowMeta, InvAccountRptParam rptParam){
        this.rowMeta = rowMeta;
        this.rptParam = rptParam;
    }

    public void reduce(Iterable<RowX> iterable, Collector collector) {
        // Sized to the full field count; columns not set below, such as precision, remain empty in
        // the total row.
        RowX sumRowX = new RowX(rowMeta.getFieldCount());
        int sumrowIdx = rowMeta.getFieldIndex("sumrow");

        int materialNumIdx = rowMeta.getFieldIndex("materialnum");
        int lineTypeIdx = rowMeta.getFieldIndex("linetype");
        int baseunitIdx = rowMeta.getFieldIndex("baseunit");
        int precisionIdx = rowMeta.getFieldIndex("precision");

        int calbeginqtyIdx = rowMeta.getFieldIndex("calbeginqty");
        int invbeginqtyIdx = rowMeta.getFieldIndex("invbeginqty");
        int begindiffqtyIdx = rowMeta.getFieldIndex("begindiffqty");
        int calinqtyIdx = rowMeta.getFieldIndex("calinqty");
        int invinqtyIdx = rowMeta.getFieldIndex("invinqty");
        int indiffqtyIdx = rowMeta.getFieldIndex("indiffqty");
        int caloutqtyIdx = rowMeta.getFieldIndex("caloutqty");
        int invoutqtyIdx = rowMeta.getFieldIndex("invoutqty");
        int outdiffqtyIdx = rowMeta.getFieldIndex("outdiffqty");
        int calendqtyIdx = rowMeta.getFieldIndex("calendqty");
        int invendqtyIdx = rowMeta.getFieldIndex("invendqty");
        int enddiffqtyIdx = rowMeta.getFieldIndex("enddiffqty");

        Iterator<RowX> iterator = iterable.iterator();
        // Both start at zero, so if no row has a precision above 0 the total row gets base unit 0.
        // Example: precisions 2 (unit 10), 4 (unit 20), 4 (unit 30) yield unit 20, because the
        // strict less-than keeps the first row with the maximum.
        Long baseunitId = 0L;
        int precision = 0;
        BigDecimal calbeginqty = BigDecimal.ZERO;
        BigDecimal invbeginqty = BigDecimal.ZERO;
        BigDecimal beginDiffQty = BigDecimal.ZERO;
        BigDecimal calinqty = BigDecimal.ZERO;
        BigDecimal invinqty = BigDecimal.ZERO;
        BigDecimal inDiffQty = BigDecimal.ZERO;
        BigDecimal caloutqty = BigDecimal.ZERO;
        BigDecimal invoutqty = BigDecimal.ZERO;
        BigDecimal outDiffQty = BigDecimal.ZERO;
        BigDecimal calendqty = BigDecimal.ZERO;
        BigDecimal invendqty = BigDecimal.ZERO;
        BigDecimal endDiffQty = BigDecimal.ZERO;

        while (iterator.hasNext()) {
            RowX row = iterator.next();
            // compareTo is used rather than equals, so a linetype of 1.00 still counts as 1. In
            // detail mode every other row is skipped and adds nothing to the total.
            if (rptParam.isShowdetail() && row.getBigDecimal(lineTypeIdx).compareTo(BigDecimal.ONE) != 0) {
                continue; // 显示明细时只汇总合计行
            }
            Integer rowPrecision = row.getInteger(precisionIdx);
            if (rowPrecision != null && precision < rowPrecision) {
                precision = rowPrecision;
                baseunitId = row.getLong(baseunitIdx);
            }
            // For the begin and end columns, a null value is treated as zero before adding.
            calbeginqty = calbeginqty.add(row.getBigDecimal(calbeginqtyIdx) == null ? BigDecimal.ZERO : row.getBigDecimal(calbeginqtyIdx));
            invbeginqty = invbeginqty.add(row.getBigDecimal(invbeginqtyIdx) == null ? BigDecimal.ZERO : row.getBigDecimal(invbeginqtyIdx));
            beginDiffQty = beginDiffQty.add(row.getBigDecimal(begindiffqtyIdx) == null ? BigDecimal.ZERO : row.getBigDecimal(begindiffqtyIdx));
            calinqty = calinqty.add(row.getBigDecimal(calinqtyIdx));
            invinqty = invinqty.add(row.getBigDecimal(invinqtyIdx));
            inDiffQty = inDiffQty.add(row.getBigDecimal(indiffqtyIdx));
            caloutqty = caloutqty.add(row.getBigDecimal(caloutqtyIdx));
            invoutqty = invoutqty.add(row.getBigDecimal(invoutqtyIdx));
            outDiffQty = outDiffQty.add(row.getBigDecimal(outdiffqtyIdx));
            calendqty = calendqty.add(row.getBigDecimal(calendqtyIdx) == null ? BigDecimal.ZERO : row.getBigDecimal(calendqtyIdx));
            invendqty = invendqty.add(row.getBigDecimal(invendqtyIdx) == null ? BigDecimal.ZERO : row.getBigDecimal(invendqtyIdx));
            endDiffQty = endDiffQty.add(row.getBigDecimal(enddiffqtyIdx) == null ? BigDecimal.ZERO : row.getBigDecimal(enddiffqtyIdx));

        }
        // With sumrow at 1 and normal rows carrying the 0 added by CalDiffQtyDataXTransform, the
        // ascending sumrow sort in ResultDataTransform places this row after all others.
        sumRowX.set(sumrowIdx, BigDecimal.ONE);
        sumRowX.set(calbeginqtyIdx,calbeginqty);
        sumRowX.set(invbeginqtyIdx,invbeginqty);
        sumRowX.set(begindiffqtyIdx,beginDiffQty);
        sumRowX.set(calinqtyIdx,calinqty);
        sumRowX.set(invinqtyIdx,invinqty);
        sumRowX.set(indiffqtyIdx,inDiffQty);
        sumRowX.set(caloutqtyIdx,caloutqty);
        sumRowX.set(invoutqtyIdx,invoutqty);
        sumRowX.set(outdiffqtyIdx,outDiffQty);
        sumRowX.set(calendqtyIdx,calendqty);
        sumRowX.set(invendqtyIdx,invendqty);
        sumRowX.set(enddiffqtyIdx,endDiffQty);

        sumRowX.set(baseunitIdx,baseunitId);
        // The material number column carries a localized total label so the row is recognisable in
        // the grid.
        sumRowX.set(materialNumIdx,ResManager.loadKDString("合计","SalesEstimateDetailRptQueryPlugin_10","fi-cal-report"));
        //行类型
        sumRowX.set(lineTypeIdx,BigDecimal.ONE);
        // Exactly one row is emitted per group. If no row qualifies, every quantity in it is zero.
        collector.collect(sumRowX);
    }

    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
