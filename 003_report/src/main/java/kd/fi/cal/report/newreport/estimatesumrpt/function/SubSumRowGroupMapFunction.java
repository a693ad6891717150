package kd.fi.cal.report.newreport.estimatesumrpt.function;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.cal.report.newreport.estimatesumrpt.common.EstimateSumRptParam;

/**
 * Subtotal row of one group of the sum key columns in a period (and, with material group subtotals, of one material
 * group level column mgField): the sums of the group's rows, keeping the group's key values.
 */
public class SubSumRowGroupMapFunction extends PeriodSumRowGroupMapFunction {

    private static final long serialVersionUID = 1L;

    public SubSumRowGroupMapFunction(RowMeta rowMeta, EstimateSumRptParam rptParam, String mgField) {
        super(rowMeta, keyFields(rptParam, mgField));
    }

    /**
     * Key order is period, cost account, calorg, the optional mgField, then the trimmed sum key
     * columns. Empty entries from doubled or trailing commas are skipped.
     */
    private static List<String> keyFields(EstimateSumRptParam rptParam, String mgField) {
        List<String> keys = new ArrayList<>(16);
        keys.add("period");
        keys.add("costaccount");
        keys.add("calorg");
        // A null mgField gives the plain subtotal, without a material group level column.
        if (mgField != null) {
            keys.add(mgField);
        }
        for (String col : rptParam.getSumkeycols().split(",")) {
            if (!col.trim().isEmpty()) {
                keys.add(col.trim());
            }
        }
        return keys;
    }

    @Override
    protected String getCaption() {
        return ResManager.loadKDString("小计", "StockEstimateGroupQueryPlugin_24", "fi-cal-report", new Object[0]);
    }
}
