package kd.fi.cal.report.newreport.stockdetailrpt.mapfunction;

import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.bos.algox.FilterFunction;
import kd.bos.algox.RowX;
import kd.fi.cal.report.newreport.stockdetailrpt.StockDetailRptParam;
import kd.fi.cal.report.newreport.stockdetailrpt.StockDetailUtils;

/**
 * 按不参与汇总范围过滤: drops the cost record rows of the bill types that do not join the summary
 * ("mulbizbillstrSet", from the range "mulnojoinsumrange"), limited to the chosen business types when any are
 * chosen; the transfer bills (range A/B) only for the transfer types of the range.
 */
public class NoInOutCostRecordFilterFunction extends FilterFunction {

    private static final long serialVersionUID = 1L;

    private RowMeta rowMeta;
    private StockDetailRptParam param;

    public NoInOutCostRecordFilterFunction(RowMeta rowMeta, StockDetailRptParam param) {
        this.rowMeta = rowMeta;
        this.param = param;
    }

    @Override
    public boolean test(RowX row) {
        Set<String> billTypes = param.getMulbizbillstrSet();
        String bill = StockDetailUtils.getStringDefaultOrValue(row, rowMeta, "tarbizentityobject");
        // test returns true to keep a row. Rows of bill types outside the set, or every row when
        // no set is given, are kept.
        if (billTypes == null || !billTypes.contains(bill)) {
            return true;
        }
        Set<Long> bizTypes = param.getMulnosumbiztypeIdSet();
        Object bizType = StockDetailUtils.getRowValue(row, rowMeta, "tarbiztype");
        // When business types are chosen, a listed bill is kept unless its business type is one of
        // them. A row with no business type is kept.
        if (bizTypes != null && !bizTypes.isEmpty()
                && (bizType == null || !bizTypes.contains(Long.valueOf(bizType.toString())))) {
            return true;
        }
        // A transfer bill is dropped only when the text of its transfer type occurs in the range
        // string.
        if ("im_transdirbill".equals(bill) || "im_transoutbill".equals(bill) || "im_transinbill".equals(bill)) {
            String range = param.getMulnojoinsumrange();
            Object transType = StockDetailUtils.getRowValue(row, rowMeta, "tartranstype");
            return transType == null || !range.contains(transType.toString());
        }
        // Every other listed bill of a chosen business type is dropped.
        return false;
    }
}
