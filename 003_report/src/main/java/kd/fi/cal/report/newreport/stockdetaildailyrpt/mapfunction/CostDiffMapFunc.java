/*
 * Converts each cost-difference bill row, in place, into the stock detail daily report's row
 * layout. It reads every raw field it needs first. It then overwrites calbilltype with IN or OUT
 * and fills the in and out amounts from adjustamt according to the direction, account type and
 * create type. Next it tags the row as opening or in-period by comparing its book date with the
 * end of the day before the query begin date. Last, it stamps fixed source and display fields. The
 * read-before-write order matters because calbilltype is both an input code and an output value.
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

/**
 * 成本差异单-字段赋值
 */
public class CostDiffMapFunc extends MapFunction {
    private static final long serialVersionUID = 877347271536998993L;
    /**
     * The same layout is returned by getResultRowMeta, so output rows keep the input's fields and
     * only their values are rewritten.
     */
    private RowMeta rowMeta;
    private String billTypeName;
    private StockDetailDailyRptParam param;

    public CostDiffMapFunc(RowMeta rowMeta, String billTypeName, StockDetailDailyRptParam param) {
        this.rowMeta = rowMeta;
        this.billTypeName = billTypeName;
        this.param = param;
    }

    @Override
    public RowX map(RowX rowX) {

        // All reads must stay before the writes below, because calbilltype is overwritten with IN
        // or OUT; a later read would no longer see the raw A or B code.
        String biztype = StockDetailDailyReportUtils.getRowValue(rowX, rowMeta, "calbilltype") == null ? "" : (String)StockDetailDailyReportUtils.getRowValue(rowX, rowMeta, "calbilltype");
        String accounttype = StockDetailDailyReportUtils.getRowValue(rowX, rowMeta, "accounttype") == null ? "" : (String)StockDetailDailyReportUtils.getRowValue(rowX, rowMeta, "accounttype");
        String createtype = StockDetailDailyReportUtils.getRowValue(rowX, rowMeta, "createtype") == null ? "" : (String)StockDetailDailyReportUtils.getRowValue(rowX, rowMeta, "createtype");
        BigDecimal adjustamt = StockDetailDailyReportUtils.getBigDecimalDefaultOrValue(rowX, rowMeta, "adjustamt");
        Date auditdate = StockDetailDailyReportUtils.getRowValue(rowX, rowMeta, "auditdate") == null ? null : (Date)StockDetailDailyReportUtils.getRowValue(rowX, rowMeta, "auditdate");
        // The period value is parsed from its string form whatever its type, so a non-numeric
        // value throws NumberFormatException; a null period becomes 0.
        Integer period = StockDetailDailyReportUtils.getRowValue(rowX, rowMeta, "period") == null ? 0 : Integer.parseInt(StockDetailDailyReportUtils.getRowValue(rowX, rowMeta, "period").toString());
        String year = StockDetailDailyReportUtils.getRowValue(rowX, rowMeta, "year") == null ? "" : StockDetailDailyReportUtils.getRowValue(rowX, rowMeta, "year").toString();
        Date bookdate = StockDetailDailyReportUtils.getRowValue(rowX, rowMeta, "bookdate") == null ? null : (Date)StockDetailDailyReportUtils.getRowValue(rowX, rowMeta, "bookdate");

        // Every code other than A, including an empty or null one, is treated as outbound.
        if ("A".equals(biztype)) {//入
            StockDetailDailyReportUtils.setRowValue(rowX, rowMeta, "calbilltype", "IN");
        } else {//出
            StockDetailDailyReportUtils.setRowValue(rowX, rowMeta, "calbilltype", "OUT");
        }

        // Only an inbound row with account type D and a create type other than C1 carries
        // adjustamt. A/D/empty gives adjustamt, A/D/C1 gives 0, and A/X gives 0.
        if ("A".equals(biztype) && "D".equals(accounttype) && !"C1".equals(createtype) ) {//入  标准成本核算类型不取标准差异单
            StockDetailDailyReportUtils.setRowValue(rowX, rowMeta, "periodinamount", adjustamt);
        }
        else if ("A".equals(biztype) && !"D".equals(accounttype) ) {//入  实际成本核算类型不取
            StockDetailDailyReportUtils.setRowValue(rowX, rowMeta, "periodinamount", BigDecimal.ZERO);
        }else{//出
            StockDetailDailyReportUtils.setRowValue(rowX, rowMeta, "periodinamount", BigDecimal.ZERO);
        }

        if ("B".equals(biztype) && "D".equals(accounttype) && !"C1".equals(createtype)) {//出
            StockDetailDailyReportUtils.setRowValue(rowX, rowMeta, "periodoutamount", adjustamt);
        }
        else if ("B".equals(biztype) && !"D".equals(accounttype)) {//出 实际成本核算类型不取
            StockDetailDailyReportUtils.setRowValue(rowX, rowMeta, "periodoutamount", BigDecimal.ZERO);
        }else {//入
            StockDetailDailyReportUtils.setRowValue(rowX, rowMeta, "periodoutamount", BigDecimal.ZERO);
        }

        // Unlike periodinamount, the backup amount takes adjustamt for every A row, whatever the
        // account type or create type.
        if("A".equals(biztype)){
            StockDetailDailyReportUtils.setRowValue(rowX, rowMeta, "periodinamountbak", adjustamt);
        }else{
            StockDetailDailyReportUtils.setRowValue(rowX, rowMeta, "periodinamountbak", BigDecimal.ZERO);
        }
        // A row with no book date keeps whatever bizentityobject it already had.
        if(bookdate != null) {
            // The comparison is <=, so a book date equal to the cutoff counts as opening. With a
            // begin date at 10:00 on the 5th, the cutoff is 23:59:59 on the 4th. The begin date
            // must be non-null, because Calendar.setTime dereferences it.
            if(bookdate.compareTo(getPreDayDate(param.getBeginDate())) <= 0) {//如果入账时间<= 查询期初时间，期初数据
                StockDetailDailyReportUtils.setRowValue(rowX, rowMeta, "bizentityobject", "cal_stdcostdiffbill_pre");
            } else {//如果入账时间> 查询期初时间，期间数据
                StockDetailDailyReportUtils.setRowValue(rowX, rowMeta, "bizentityobject", "cal_stdcostdiffbill_next");
            }
        }
        StockDetailDailyReportUtils.setRowValue(rowX, rowMeta, "periodinqtybak", BigDecimal.ZERO);
        StockDetailDailyReportUtils.setRowValue(rowX, rowMeta, "srcobject", "costadjustbill");
        StockDetailDailyReportUtils.setRowValue(rowX, rowMeta, "billtypename", billTypeName);
        StockDetailDailyReportUtils.setRowValue(rowX, rowMeta, "priorityorder_first", "1");
        StockDetailDailyReportUtils.setRowValue(rowX, rowMeta, "audittime", auditdate);
        StockDetailDailyReportUtils.setRowValue(rowX, rowMeta, "month", period);
        StockDetailDailyReportUtils.setRowValue(rowX, rowMeta, "yearshow", year);
        return rowX;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }

    /**
     * The cutoff is rebuilt from the parameter on every call, in the default time zone of
     * Calendar.getInstance.
     */
    private Date getPreDayDate(Date date) {
        Calendar instance = Calendar.getInstance();
        instance.setTime(date);
        instance.add(Calendar.DATE, -1); //开始时间的前一天,期初
        // Calendar.HOUR_OF_DAY is the 24-hour field, so the cutoff is 23:59:59 of the previous
        // day whatever the time of day of the begin date.
        instance.set(Calendar.HOUR_OF_DAY, 23);
        instance.set(Calendar.MINUTE, 59);
        instance.set(Calendar.SECOND, 59);
        return instance.getTime();
    }
}
