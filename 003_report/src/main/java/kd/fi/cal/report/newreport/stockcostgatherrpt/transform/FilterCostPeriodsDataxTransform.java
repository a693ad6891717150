/*
 * Drops rows by the start period of their cost account. The parameter's map of cost account to
 * start period becomes a map of account id to begin date. A serializable FilterFunction then looks
 * up each row's costaccount. Rows whose account is null or not in the map are removed, and the
 * rest are kept unless their bookdate falls before that begin date. A null bookdate or a null
 * begin date keeps the row.
 */
package kd.fi.cal.report.newreport.stockcostgatherrpt.transform;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.DataSetX;
import kd.bos.algox.FilterFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.report.newreport.stockcostgatherrpt.StockCostGatherRptParam;

/**
 * Keeps only rows of cost accounts that have a start period, and of those only the rows not booked
 * before the start period begins (balance rows carry no bookdate and are kept).
 */
public class FilterCostPeriodsDataxTransform implements IDataXTransform {

    private final StockCostGatherRptParam reportParam;

    public FilterCostPeriodsDataxTransform(StockCostGatherRptParam reportParam) {
        this.reportParam = reportParam;
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        Map<Long, Date> beginDates = new HashMap<>(16);
        Map<Long, DynamicObject> startPeriods = reportParam.getCostAccountStartPeriodMap();
        // With no start-period map the date map stays empty, so the filter drops every row.
        if (startPeriods != null) {
            startPeriods.forEach((costAccountId, period) -> beginDates.put(costAccountId, period.getDate("begindate")));
        }
        return srcData.filter(new StartPeriodFilter(srcData.getRowMeta(), beginDates));
    }

    private static class StartPeriodFilter extends FilterFunction {

        private static final long serialVersionUID = 1L;

        private final int costAccountIdx;

        private final int bookdateIdx;

        private final Map<Long, Date> beginDates;

        StartPeriodFilter(RowMeta rowMeta, Map<Long, Date> beginDates) {
            // Indexes are resolved once from the input row meta, so rows must carry both
            // costaccount and bookdate.
            this.costAccountIdx = rowMeta.getFieldIndex("costaccount");
            this.bookdateIdx = rowMeta.getFieldIndex("bookdate");
            this.beginDates = beginDates;
        }

        @Override
        public boolean test(RowX row) {
            Long costAccountId = row.getLong(costAccountIdx);
            if (costAccountId == null || !beginDates.containsKey(costAccountId)) {
                return false;
            }
            Date bookdate = row.getDate(bookdateIdx);
            Date beginDate = beginDates.get(costAccountId);
            // Example: with a begin date of the 1st, a row booked on the 1st is kept (not before)
            // and a row booked the day before is dropped.
            return bookdate == null || beginDate == null || !bookdate.before(beginDate);
        }
    }
}
