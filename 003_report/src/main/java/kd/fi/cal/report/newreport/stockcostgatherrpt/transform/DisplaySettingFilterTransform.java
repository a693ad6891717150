package kd.fi.cal.report.newreport.stockcostgatherrpt.transform;

import kd.bos.algox.DataSetX;
import kd.bos.dataentity.utils.StringUtils;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.report.newreport.stockcostgatherrpt.StockCostGatherRptParam;

/**
 * Applies the display settings to the grouped rows: the closing quantity and amount conditions
 * (A = 0, B &lt;&gt; 0, C &gt; 0, D &lt; 0), "hide rows without receipts or issues" and, unless all-zero
 * rows are wanted, drops rows whose opening, receipt, issue and closing figures are all zero.
 */
public class DisplaySettingFilterTransform implements IDataXTransform {

    private final StockCostGatherRptParam param;

    public DisplaySettingFilterTransform(ReportDataCtx ctx) {
        this.param = (StockCostGatherRptParam) ctx.getParam(StockCostGatherRptParam.class.getName());
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        // The quantity and amount conditions are applied one after the other. When both are set, a
        // row must pass both.
        srcData = filterByCondition(srcData, "end_qty", param.getQtyShowCondition());
        srcData = filterByCondition(srcData, "end_amount", param.getAmountShowCondition());
        if (param.isNoShowZeroInOut()) {
            // Price columns play no part here. A row with only a non-zero receipt or issue price
            // and zero figures is dropped.
            srcData = srcData.filter("rec_qty <> 0 or rec_amount <> 0 or sed_qty <> 0 or sed_amount <> 0");
        }
        if (!param.isShowAllZero()) {
            // A row survives if any one of these eight figures is non-zero.
            srcData = srcData.filter("bgn_qty <> 0 or bgn_amount <> 0 or rec_qty <> 0 or rec_amount <> 0 or sed_qty <> 0"
                    + " or sed_amount <> 0 or end_qty <> 0 or end_amount <> 0");
        }
        return srcData;
    }

    private static DataSetX filterByCondition(DataSetX data, String field, String condition) {
        // An empty or unrecognised condition code leaves the data unfiltered.
        if (StringUtils.isEmpty(condition)) {
            return data;
        }
        switch (condition) {
            case "A":
                return data.filter(field + " = 0");
            case "B":
                return data.filter(field + " <> 0");
            case "C":
                return data.filter(field + " > 0");
            case "D":
                return data.filter(field + " < 0");
            default:
                return data;
        }
    }
}
