package kd.fi.cal.report.newreport.stockcostgatherrpt.transform;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.DataSetX;
import kd.bos.algox.GroupbyDataSetX;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.common.enums.AccountTypeEnum;
import kd.fi.cal.report.newreport.stockcostgatherrpt.StockCostGatherRptParam;
import kd.fi.cal.report.newreport.stockcostgatherrpt.function.CostAdjustMapFunction;

/**
 * Turns the rows of one source block into opening (bgn_), receipt (rec_) and issue (sed_)
 * figures. New balance rows (cal_bal) come one per cost element, so they are collapsed per
 * dimension: the quantity repeats on each row (max), the amounts add up. Cost record rows put
 * their quantity and cost into receipt or issue by calbilltype (standard cost for standard-cost
 * entries, actual cost otherwise); adjustment and standard cost difference rows go through
 * CostAdjustMapFunction. Rows booked before the start date are folded into the opening figures.
 */
public class StockCostGatherDataXTransform implements IDataXTransform {

    private final StockCostGatherRptParam reportParam;

    private final String srcEntity;

    /**
     * The context is accepted but not needed.
     */
    public StockCostGatherDataXTransform(ReportDataCtx ctx, StockCostGatherRptParam reportParam, String srcEntity) {
        this.reportParam = reportParam;
        this.srcEntity = srcEntity;
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        // Any other source entity passes through unchanged.
        switch (srcEntity) {
            case "cal_bal":
                return groupBalance(srcData);
            case "cal_costrecord":
                return srcData.map(new CostRecordMapFunction(srcData.getRowMeta(), reportParam.getStartdate()));
            case "cal_costadjustbill":
            case "cal_stdcostdiffbill":
                return srcData.map(new CostAdjustMapFunction(srcData.getRowMeta(), reportParam));
            default:
                return srcData;
        }
    }

    private DataSetX groupBalance(DataSetX srcData) {
        List<String> keys = new ArrayList<>(32);
        List<String> decimals = new ArrayList<>(32);
        // Every non-BigDecimal field becomes a group key. A new dimension column therefore splits
        // groups, and a new decimal column is aggregated.
        for (Field field : srcData.getRowMeta().getFields()) {
            (DataType.BigDecimalType.equals(field.getDataType()) ? decimals : keys).add(field.getName());
        }
        GroupbyDataSetX grouped = srcData.groupBy(keys.toArray(new String[0]));
        for (String decimal : decimals) {
            // Quantities repeat on each cost element row, so max keeps one copy, while amounts add
            // up. For example, two rows with qty 10 and amounts 60 and 40 become qty 10 and amount
            // 100.
            grouped = decimal.endsWith("_qty") ? grouped.max(decimal) : grouped.sum(decimal);
        }
        return grouped;
    }

    /**
     * Receipt or issue figures of a cost record row, folded into the opening figures when the row
     * is booked before the start date.
     */
    private static class CostRecordMapFunction extends MapFunction {

        private static final long serialVersionUID = 1L;

        private final RowMeta rowMeta;

        private final Date startdate;

        CostRecordMapFunction(RowMeta rowMeta, Date startdate) {
            this.rowMeta = rowMeta;
            this.startdate = startdate;
        }

        @Override
        public RowX map(RowX row) {
            // Null quantity or cost counts as zero, so negate() below always has a value.
            BigDecimal qty = zeroIfNull(row.getBigDecimal(rowMeta.getFieldIndex("baseqty")));
            boolean standard = AccountTypeEnum.STANDARDCOST.getValue().equals(row.getString(rowMeta.getFieldIndex("accounttype")));
            BigDecimal amount = zeroIfNull(row.getBigDecimal(rowMeta.getFieldIndex(standard ? "standardcost" : "actualcost")));
            Date bookdate = row.getDate(rowMeta.getFieldIndex("bookdate"));
            // Any calbilltype other than "IN", including null, is treated as an issue.
            boolean isRec = "IN".equals(row.getString(rowMeta.getFieldIndex("calbilltype")));
            // startdate must be set whenever a row has a bookdate, since Date.before(null) throws.
            // A row booked on startdate itself goes to receipts or issues.
            if (bookdate != null && bookdate.before(startdate)) {
                set(row, "bgn_qty", isRec ? qty : qty.negate());
                set(row, "bgn_amount", isRec ? amount : amount.negate());
            } else {
                String prefix = isRec ? "rec" : "sed";
                set(row, prefix + "_qty", qty);
                set(row, prefix + "_amount", amount);
            }
            return row;
        }

        private void set(RowX row, String field, BigDecimal value) {
            // The result meta is the input meta, so the bgn_, rec_ and sed_ columns must already
            // exist in the source block.
            row.set(rowMeta.getFieldIndex(field), value);
        }

        private static BigDecimal zeroIfNull(BigDecimal value) {
            return value == null ? BigDecimal.ZERO : value;
        }

        @Override
        public RowMeta getResultRowMeta() {
            return rowMeta;
        }
    }
}
