package kd.fi.cal.report.queryplugin;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.util.DateUtils;

/**
 * The stock cost detail report by dates (cal_stockcostdetailrpt), for the current material: the stock detail report's
 * rows over the periods that hold the start and end dates, the records before the start date folded into the opening
 * (as the stock cost summary report folds them), the records up to the end date, and one total row for the dates.
 */
public class StockCostDetailRptQueryPlugin extends StockDetailRptQueryPlugin {

    /**
     * Quantity and amount pairs for in, out and closing. The sums and the arguments of setFigures
     * follow this order.
     */
    private static final String[] FIGURES = {"periodinqty", "periodinamount", "periodoutqty", "periodoutamount", "periodendqty", "periodendamount"};
    /**
     * One price per pair of FIGURES, in the same order.
     */
    private static final String[] PRICES = {"periodinprice", "periodoutprice", "periodendprice"};

    /**
     * Records before the start date are folded into the opening, and the closing is kept as a
     * running balance. With no opening row the result has no rows.
     */
    @Override
    public DataSet query(ReportQueryParam param, Object paramObject) throws Throwable {
        FilterInfo filter = param.getFilter();
        // The start is the start of its day and the end is the end of its day, so records booked
        // on the end date still count.
        Date start = DateUtils.getDayStartTime(filter.getDate("startdate"));
        Date end = DateUtils.getDayEndTime(filter.getDate("enddate"));
        long costAccountId = filter.getDynamicObject("costaccount").getLong("id");
        // Both flags are read here, before they are overwritten for the super query below.
        boolean topSumRow = filter.getBoolean("topsumrow");
        boolean onlyShowSumRow = filter.getBoolean("onlyshowsumrow");
        // the stock detail rows of the periods that hold the dates; the sum rows are made here
        setItem(filter, "startperiod", PeriodHelper.getPeriodByDate(start, costAccountId));
        setItem(filter, "endperiod", PeriodHelper.getPeriodByDate(DateUtils.getDayStartTime(end), costAccountId));
        // The super query must not add its own sum rows, because the one total row is built here.
        setItem(filter, "showpartition", Boolean.TRUE);
        setItem(filter, "topsumrow", Boolean.FALSE);
        setItem(filter, "onlyshowsumrow", Boolean.FALSE);
        DataSet rows = super.query(param, paramObject);
        RowMeta meta = rows.getRowMeta();
        // The opening row is found by this localized bill type text, the same key the stock detail
        // report uses.
        String openingType = ResManager.loadKDString("期初余额", "StockDetailRptQueryPlugin_14", "fi-cal-report", new Object[0]);
        Object[] opening = null;
        List<Object[]> bills = new ArrayList<>();
        // Indexes 0 to 3 hold in and out within the dates only. Indexes 4 and 5 hold a running
        // closing that starts from the opening.
        BigDecimal[] sums = {BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO};
        try {
            for (Row row : rows) {
                Date bookdate = row.getDate("bookdate");
                // Rows that come before the first opening row are skipped.
                if (opening == null && openingType.equals(row.getString("billtype"))) {
                    // the start period's opening row comes first
                    opening = values(row, meta);
                    sums[4] = row.getBigDecimal("periodendqty");
                    sums[5] = row.getBigDecimal("periodendamount");
                } else if (opening != null && bookdate != null && !bookdate.after(end)) {
                    // The closing runs over every record up to the end date, including those
                    // before the start date.
                    sums[4] = sums[4].add(row.getBigDecimal("periodinqty")).subtract(row.getBigDecimal("periodoutqty"));
                    sums[5] = sums[5].add(row.getBigDecimal("periodinamount")).subtract(row.getBigDecimal("periodoutamount"));
                    // Example: an opening of 20 / 200 plus 10 / 100 on the 3rd, with a start on
                    // the 10th, gives an opening of 30 / 300 with no in or out.
                    if (bookdate.before(start)) {
                        // a record of the start period before the start date goes into the opening
                        setFigures(opening, meta, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, sums[4], sums[5]);
                    } else {
                        bills.add(values(row, meta));
                        for (int i = 0; i < 4; i++) {
                            sums[i] = sums[i].add(row.getBigDecimal(FIGURES[i]));
                        }
                    }
                }
            }
        } finally {
            // Closed even when reading a row fails.
            rows.close();
        }
        List<Object[]> result = new ArrayList<>();
        if (opening != null) {
            // A shallow copy, so the total keeps the opening's other columns.
            Object[] total = opening.clone();
            total[meta.getFieldIndex("billtype")] = ResManager.loadKDString("本期合计", "StockDetailRptQueryPlugin_15", "fi-cal-report", new Object[0]);
            setFigures(total, meta, sums);
            if (!onlyShowSumRow) {
                result.add(opening);
                result.addAll(bills);
            }
            // With topsumrow the total goes first, otherwise last. With onlyshowsumrow it is the
            // only row.
            result.add(topSumRow ? 0 : result.size(), total);
        }
        return Algo.create(getClass().getName()).createDataSet(result, meta);
    }

    private static void setItem(FilterInfo filter, String name, Object value) {
        // Replaces the value of an item the filter already has, otherwise adds one.
        if (filter.getFilterItem(name) != null) {
            filter.getFilterItem(name).setValue(value);
        } else {
            filter.addFilterItem(name, value);
        }
    }

    private static Object[] values(Row row, RowMeta meta) {
        // Copies by position, so meta must be the meta of the row's own dataset.
        Object[] values = new Object[meta.getFieldCount()];
        for (int i = 0; i < values.length; i++) {
            values[i] = row.get(i);
        }
        return values;
    }

    /** In, out and closing quantities and amounts, with their prices (amount / quantity, 0 without quantity). */
    private static void setFigures(Object[] values, RowMeta meta, BigDecimal... figures) {
        for (int i = 0; i < FIGURES.length; i++) {
            values[meta.getFieldIndex(FIGURES[i])] = figures[i];
        }
        for (int i = 0; i < PRICES.length; i++) {
            // Example: 280 / 27 gives 10.37037037037037037037037037037037, which is 34 significant
            // digits. Without quantity the price is 0, whatever the amount.
            BigDecimal qty = figures[2 * i];
            values[meta.getFieldIndex(PRICES[i])] = qty.signum() == 0 ? BigDecimal.ZERO : figures[2 * i + 1].divide(qty, MathContext.DECIMAL128);
        }
    }
}
