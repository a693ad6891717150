package kd.fi.cal.report.newreport.estimatesumrpt.transform;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.fi.cal.report.newreport.estimatesumrpt.common.EstimateSumRptParam;

/**
 * Final order: the total row last (first when the total row is to be on top), then per cost account and period the
 * rows by material group level and sum keys with their subtotal after them, the period subtotal at the end of the
 * period.
 */
public class DoOrderDataSetTransfrom implements IDataTransform {

    private EstimateSumRptParam rptParam;

    public DoOrderDataSetTransfrom(EstimateSumRptParam rptParam, ReportDataCtx ctx) {
        this.rptParam = rptParam;
    }

    @Override
    public DataSet doTransform(DataSet srcData) {
        List<String> order = new ArrayList<>(16);
        // Descending puts rows with the larger sumrow value first; this is how the total row is
        // moved to the top.
        order.add(rptParam.isTopsumrow() ? "sumrow desc" : "sumrow");
        order.add("costaccount");
        order.add("period");
        order.add("periodrow");
        if (rptParam.isIsshowsubrow4MatGroup() && rptParam.getMgFieldList() != null) {
            order.addAll(rptParam.getMgFieldList());
        }
        String sumKeys = rptParam.getSumkeycols();
        if (sumKeys != null) {
            for (String col : sumKeys.split(",")) {
                // Sum keys absent from the data or already in the order, such as a material group
                // column, are skipped; repeating a column would not change the order.
                if (!col.trim().isEmpty() && srcData.getRowMeta().hasField(col.trim()) && !order.contains(col.trim())) {
                    order.add(col.trim());
                }
            }
        }
        // subrow only orders rows whose keys are equal, so each subtotal sorts next to its group's
        // rows.
        order.add("subrow");
        // Material number is the last tie-break and applies only when the column exists.
        if (srcData.getRowMeta().hasField("materialnum")) {
            order.add("materialnum");
        }
        return srcData.orderBy(order.toArray(new String[0]));
    }
}
