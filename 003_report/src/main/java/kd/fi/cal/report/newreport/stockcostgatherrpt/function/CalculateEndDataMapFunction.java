/*
 * Completes each summary row by deriving closing figures and unit prices from the opening, receive
 * and send totals. Closing quantity and amount are opening plus receive minus send. Then each
 * per-column quantity filled by AddTransceiverColumnMapFunction, and the four headline quantities,
 * are turned into prices as amount divided by quantity. The row meta must already hold every end
 * and price field, because it is returned unchanged.
 */
package kd.fi.cal.report.newreport.stockcostgatherrpt.function;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.fi.cal.report.newreport.stockcostgatherrpt.StockCostGatherRptParam;

public class CalculateEndDataMapFunction extends MapFunction {
    private RowMeta rowMeta;
    private StockCostGatherRptParam reportParam;

    public CalculateEndDataMapFunction(RowMeta rowMeta, StockCostGatherRptParam reportParam) {
        this.rowMeta = rowMeta;
        this.reportParam = reportParam;
    }
    @Override
    public RowX map(RowX rowX) {
        BigDecimal bgn_qty = rowX.getBigDecimal(rowMeta.getFieldIndex("bgn_qty"));
        BigDecimal rec_qty = rowX.getBigDecimal(rowMeta.getFieldIndex("rec_qty"));
        BigDecimal sed_qty = rowX.getBigDecimal(rowMeta.getFieldIndex("sed_qty"));
        // Requires the bgn, rec and sed fields to be non-null; for example, 10 + 5 - 3 gives
        // end_qty 12.
        BigDecimal end_qty = bgn_qty.add(rec_qty).subtract(sed_qty);
        rowX.set(rowMeta.getFieldIndex("end_qty"), end_qty);

        BigDecimal bgn_amount = rowX.getBigDecimal(rowMeta.getFieldIndex("bgn_amount"));
        BigDecimal rec_amount = rowX.getBigDecimal(rowMeta.getFieldIndex("rec_amount"));
        BigDecimal sed_amount = rowX.getBigDecimal(rowMeta.getFieldIndex("sed_amount"));
        BigDecimal end_amount = bgn_amount.add(rec_amount).subtract(sed_amount);
        rowX.set(rowMeta.getFieldIndex("end_amount"), end_amount);

        // Prices are kept to 10 decimal places with HALF_UP, so amount 100 over quantity 3 gives
        // 33.3333333333.
        int pricePrecision = 10;
        Map<String, String> recs = reportParam.getRecs();
        Map<String, String> sends = reportParam.getSends();
        for (String column : recs.keySet()){
            // These two receive columns are skipped; the adjustment branches in
            // AddTransceiverColumnMapFunction write only their amount.
            if (column.equals("cal_costadjustbill0") || "cal_stdcostdiffbill0".equals(column)) continue;
            BigDecimal recColumnQty = rowX.getBigDecimal(rowMeta.getFieldIndex("rec" + column + "_qty"));
            // A zero quantity leaves the price field as it was instead of dividing by zero, which
            // BigDecimal.divide would reject.
            if (recColumnQty.compareTo(BigDecimal.ZERO) != 0){
                BigDecimal recColumnAmount = rowX.getBigDecimal(rowMeta.getFieldIndex("rec" + column + "_amount"));
                rowX.set(rowMeta.getFieldIndex("rec" + column + "_price"), recColumnAmount.divide(recColumnQty, pricePrecision, RoundingMode.HALF_UP));
            }
        }
        for (String column : sends.keySet()) {
            if (column.equals("cal_costadjustbill1") || "cal_stdcostdiffbill1".equals(column)) continue;
            BigDecimal sedColumnQty = rowX.getBigDecimal(rowMeta.getFieldIndex("sed" + column + "_qty"));
            if (sedColumnQty.compareTo(BigDecimal.ZERO) != 0){
                BigDecimal sedColumnAmount = rowX.getBigDecimal(rowMeta.getFieldIndex("sed" + column + "_amount"));
                rowX.set(rowMeta.getFieldIndex("sed" + column + "_price"), sedColumnAmount.divide(sedColumnQty, pricePrecision, RoundingMode.HALF_UP));
            }
        }
        // Same zero guard for the row totals; end_price uses the closing figures just computed, so
        // a negative closing quantity still yields a price.
        if (bgn_qty.compareTo(BigDecimal.ZERO) != 0) {
            BigDecimal bgn_price = bgn_amount.divide(bgn_qty, pricePrecision, RoundingMode.HALF_UP);
            rowX.set(rowMeta.getFieldIndex("bgn_price"), bgn_price);
        }
        if (rec_qty.compareTo(BigDecimal.ZERO) != 0) {
            BigDecimal rec_price = rec_amount.divide(rec_qty, pricePrecision, RoundingMode.HALF_UP);
            rowX.set(rowMeta.getFieldIndex("rec_price"), rec_price);

        }
        if (sed_qty.compareTo(BigDecimal.ZERO) != 0) {
            BigDecimal sed_price = sed_amount.divide(sed_qty, pricePrecision, RoundingMode.HALF_UP);
            rowX.set(rowMeta.getFieldIndex("sed_price"), sed_price);
        }
        if (end_qty.compareTo(BigDecimal.ZERO) != 0) {
            BigDecimal end_price = end_amount.divide(end_qty, pricePrecision, RoundingMode.HALF_UP);
            rowX.set(rowMeta.getFieldIndex("end_price"), end_price);
        }
        return rowX;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
