package kd.fi.cal.report.newreport.stocksumlrpt.dataxtransform;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algox.DataSetX;
import kd.bos.util.StringUtils;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.report.newreport.stocksumlrpt.StockGatherSumReportParam;

/**
 * The row filters of the query form, on the grouped rows before any total row is built: no rows without receipts
 * and issues, the closing quantity and closing amount conditions (A zero, B not zero, C positive, D negative) and,
 * unless all-zero rows are shown, no rows whose quantities and amounts are all zero.
 */
public class QtyAmountFilterDataxTransform implements IDataXTransform {

    private final StockGatherSumReportParam reportParam;

    public QtyAmountFilterDataxTransform(StockGatherSumReportParam reportParam) {
        this.reportParam = reportParam;
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        String condition = getCondition(reportParam);
        // A null condition leaves the rows unchanged.
        return condition == null ? srcData : srcData.filter(condition);
    }

    /** The filter expression, null when nothing is filtered. */
    static String getCondition(StockGatherSumReportParam reportParam) {
        List<String> conditions = new ArrayList<>(4);
        if (reportParam.isNoShowZeroInOut()) {
            // Any receipt or issue value keeps the row. A row with only opening and closing values
            // is dropped.
            conditions.add("(periodinqty <> 0 or periodinamount <> 0 or periodoutqty <> 0 or periodoutamount <> 0)");
        }
        addEndCondition(conditions, reportParam.getQtyShowCondition(), "periodendqty");
        addEndCondition(conditions, reportParam.getAmountShowCondition(), "periodendamount");
        if (!reportParam.isShowAllZero()) {
            conditions.add("(periodbeginqty <> 0 or periodbeginamount <> 0 or periodinqty <> 0 or periodinamount <> 0"
                    + " or periodoutqty <> 0 or periodoutamount <> 0 or periodendqty <> 0 or periodendamount <> 0)");
        }
        // All conditions must hold. For example, qty code C with amount code D keeps only rows
        // with periodendqty > 0 and periodendamount < 0.
        return conditions.isEmpty() ? null : String.join(" and ", conditions);
    }

    private static void addEndCondition(List<String> conditions, String code, String field) {
        // An empty code adds no condition, and so does an unknown code (see default).
        if (StringUtils.isEmpty(code)) {
            return;
        }
        switch (code) {
            case "A":
                conditions.add(field + " = 0");
                break;
            case "B":
                conditions.add(field + " <> 0");
                break;
            case "C":
                conditions.add(field + " > 0");
                break;
            case "D":
                conditions.add(field + " < 0");
                break;
            default:
                break;
        }
    }
}
