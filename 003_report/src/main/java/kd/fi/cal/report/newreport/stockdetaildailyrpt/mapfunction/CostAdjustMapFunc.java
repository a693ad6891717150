/*
 * Maps each cost adjustment row onto the report's inbound/outbound layout. It reads the row's type
 * fields first, then rewrites calbilltype to IN or OUT. It places adjustamt into the in or out
 * amount only for certain account, difference and creation type combinations. Finally it tags the
 * row as a pre- or next-period cost adjustment by comparing its book date with the end of the day
 * before the report's begin date.
 */
package kd.fi.cal.report.newreport.stockdetaildailyrpt.mapfunction;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.fi.cal.report.newreport.stockdetaildailyrpt.StockDetailDailyReportUtils;
import kd.fi.cal.report.newreport.stockdetaildailyrpt.StockDetailDailyRptParam;

public class CostAdjustMapFunc extends MapFunction {
    private static final long serialVersionUID = 877347271536998993L;
    private RowMeta rowMeta;
    private String billTypeName;
    private StockDetailDailyRptParam param;

    public CostAdjustMapFunc(RowMeta rowMeta, String billTypeName, StockDetailDailyRptParam param) {
        this.rowMeta = rowMeta;
        this.billTypeName = billTypeName;
        this.param = param;
    }

    @Override
    public RowX map(RowX rowX) {
        // All inputs are read before any field is written, because calbilltype is overwritten
        // below while the conditions still need its original value held in biztype.
        String biztype = StockDetailDailyReportUtils.getRowValue(rowX, rowMeta, "calbilltype") == null ? "" : (String) StockDetailDailyReportUtils.getRowValue(rowX, rowMeta, "calbilltype");
        String accounttype = StockDetailDailyReportUtils.getRowValue(rowX, rowMeta, "accounttype") == null ? "" : (String) StockDetailDailyReportUtils.getRowValue(rowX, rowMeta, "accounttype");
        String difftype = StockDetailDailyReportUtils.getRowValue(rowX, rowMeta, "difftype") == null ? "" : (String) StockDetailDailyReportUtils.getRowValue(rowX, rowMeta, "difftype");
        String createtype = StockDetailDailyReportUtils.getRowValue(rowX, rowMeta, "createtype") == null ? "" : (String) StockDetailDailyReportUtils.getRowValue(rowX, rowMeta, "createtype");
        BigDecimal adjustamt = StockDetailDailyReportUtils.getBigDecimalDefaultOrValue(rowX, rowMeta, "adjustamt");
        Date auditdate = StockDetailDailyReportUtils.getRowValue(rowX, rowMeta, "auditdate") == null ? null : (Date) StockDetailDailyReportUtils.getRowValue(rowX, rowMeta, "auditdate");
        // A non-null period is parsed from its text, so a non-numeric value throws
        // NumberFormatException; null becomes 0.
        Integer period = StockDetailDailyReportUtils.getRowValue(rowX, rowMeta, "period") == null ? 0 : Integer.parseInt(StockDetailDailyReportUtils.getRowValue(rowX, rowMeta, "period").toString());
        Date bookdate = StockDetailDailyReportUtils.getRowValue(rowX, rowMeta, "bookdate") == null ? null : (Date) StockDetailDailyReportUtils.getRowValue(rowX, rowMeta, "bookdate");
        String year = StockDetailDailyReportUtils.getRowValue(rowX, rowMeta, "year") == null ? "" : StockDetailDailyReportUtils.getRowValue(rowX, rowMeta, "year").toString();

        // Anything other than A, including null or empty, counts as outbound.
        if ("A".equals(biztype)) {
            StockDetailDailyReportUtils.setRowValue(rowX, rowMeta, "calbilltype", "IN");
        } else {
            StockDetailDailyReportUtils.setRowValue(rowX, rowMeta, "calbilltype", "OUT");
        }

        // For example, biztype A, accounttype X and difftype B takes the second branch:
        // periodinamount gets adjustamt, while the out branch below gives zero.
        if ("A".equals(biztype) && "D".equals(accounttype) && !"B".equals(difftype) && !"C1".equals(createtype)) {
            StockDetailDailyReportUtils.setRowValue(rowX, rowMeta, "periodinamount", adjustamt);
        } else if ("A".equals(biztype) && !"D".equals(accounttype) && "B".equals(difftype)) {
            StockDetailDailyReportUtils.setRowValue(rowX, rowMeta, "periodinamount", adjustamt);
        } else {
            StockDetailDailyReportUtils.setRowValue(rowX, rowMeta, "periodinamount", BigDecimal.ZERO);
        }


        // Mirrors the in-amount rules for biztype B; a row of any other type gets zero in both
        // amount fields.
        if ("B".equals(biztype) && "D".equals(accounttype) && !"B".equals(difftype) && !"C1".equals(createtype)) {
            StockDetailDailyReportUtils.setRowValue(rowX, rowMeta, "periodoutamount", adjustamt);
        } else if ("B".equals(biztype) && !"D".equals(accounttype) && "B".equals(difftype)) {
            StockDetailDailyReportUtils.setRowValue(rowX, rowMeta, "periodoutamount", adjustamt);
        } else {
            StockDetailDailyReportUtils.setRowValue(rowX, rowMeta, "periodoutamount", BigDecimal.ZERO);
        }

        // Unlike periodinamount, this backup keeps adjustamt for every A row, whatever its
        // account, difference or creation type.
        if ("A".equals(biztype)) {
            StockDetailDailyReportUtils.setRowValue(rowX, rowMeta, "periodinamountbak", adjustamt);
        } else {
            StockDetailDailyReportUtils.setRowValue(rowX, rowMeta, "periodinamountbak", BigDecimal.ZERO);
        }

        StockDetailDailyReportUtils.setRowValue(rowX, rowMeta, "periodinqtybak", BigDecimal.ZERO);
        // A null book date leaves bizentityobject unchanged; a non-null one needs a non-null begin
        // date, since Calendar.setTime fails on null.
        if (bookdate != null) {
            // A book date at or before 23:59:59 of the day before the begin date is pre-period;
            // anything later, such as midnight of the begin date itself, is next-period.
            if (bookdate.compareTo(getPreDayDate(param.getBeginDate())) <= 0) {
                StockDetailDailyReportUtils.setRowValue(rowX, rowMeta, "bizentityobject", "cal_costadjust_subentity_pre");
            } else {
                StockDetailDailyReportUtils.setRowValue(rowX, rowMeta, "bizentityobject", "cal_costadjust_subentity_next");
            }
        }
        StockDetailDailyReportUtils.setRowValue(rowX, rowMeta, "srcobject", "costadjustbill");
        StockDetailDailyReportUtils.setRowValue(rowX, rowMeta, "billtypename", billTypeName);
        StockDetailDailyReportUtils.setRowValue(rowX, rowMeta, "priorityorder_first", "1");
        StockDetailDailyReportUtils.setRowValue(rowX, rowMeta, "audittime", auditdate);
        // month gets the raw period value, not period % 100.
        StockDetailDailyReportUtils.setRowValue(rowX, rowMeta, "month", period);
        StockDetailDailyReportUtils.setRowValue(rowX, rowMeta, "yearshow", year);
        return rowX;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return this.rowMeta;
    }

    /**
     * Local time zone. The result is 23:59:59 of the previous day; milliseconds are kept.
     */
    private Date getPreDayDate(Date date) {
        Calendar instance = Calendar.getInstance();
        instance.setTime(date);
        instance.add(Calendar.DATE, -1);

        // Only hour, minute and second are set, so the time of day of the input no longer matters
        // beyond its milliseconds.
        instance.set(Calendar.HOUR_OF_DAY, 23);
        instance.set(Calendar.MINUTE, 59);
        instance.set(Calendar.SECOND, 59);
        return instance.getTime();
    }
}
