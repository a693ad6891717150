/*
 * Converts each cost record row, in place, into the stock detail daily report layout. Unlike the
 * cost-difference mapper, it expects calbilltype to arrive as IN or OUT, and it only reads that
 * field. Base quantity goes to the in or out quantity by direction. Amounts and the unit price use
 * standard cost for account type D and actual cost otherwise. The book date is compared with the
 * end of the day before the query begin date to tag the row as opening or in-period, and fixed
 * source fields are then stamped.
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

public class CostRecordMapFunc extends MapFunction {
    private static final long serialVersionUID = 9106535641384786437L;
    private RowMeta rowMeta;
    private StockDetailDailyRptParam param;

    public CostRecordMapFunc(RowMeta rowMeta, StockDetailDailyRptParam param) {
        this.rowMeta = rowMeta;
        this.param = param;
    }

    public RowX map(RowX row) {
        String calBillType = StockDetailDailyReportUtils.getRowValue(row, rowMeta, "calbilltype") == null ? "" : (String)StockDetailDailyReportUtils.getRowValue(row, rowMeta, "calbilltype");
        String accountType = StockDetailDailyReportUtils.getRowValue(row, rowMeta, "accounttype") == null ? "" : (String)StockDetailDailyReportUtils.getRowValue(row, rowMeta, "accounttype");
        BigDecimal baseqty = StockDetailDailyReportUtils.getBigDecimalDefaultOrValue(row, rowMeta, "baseqty");
        BigDecimal standardcost = StockDetailDailyReportUtils.getBigDecimalDefaultOrValue(row, rowMeta, "standardcost");
        BigDecimal actualcost = StockDetailDailyReportUtils.getBigDecimalDefaultOrValue(row, rowMeta, "actualcost");

        BigDecimal unitstandardcost = StockDetailDailyReportUtils.getBigDecimalDefaultOrValue(row, rowMeta, "unitstandardcost");
        BigDecimal unitactualcost = StockDetailDailyReportUtils.getBigDecimalDefaultOrValue(row, rowMeta, "unitactualcost");
        Date auditdate = StockDetailDailyReportUtils.getRowValue(row, rowMeta, "auditdate") == null ? null : (Date)StockDetailDailyReportUtils.getRowValue(row, rowMeta, "auditdate");
        // A null period becomes 0; any other value is parsed from its string form and throws if it
        // is not numeric.
        Integer period = StockDetailDailyReportUtils.getRowValue(row, rowMeta, "period") == null ? 0 : Integer.parseInt(StockDetailDailyReportUtils.getRowValue(row, rowMeta, "period").toString());
        Date bookdate = StockDetailDailyReportUtils.getRowValue(row, rowMeta, "bookdate") == null ? null : (Date)StockDetailDailyReportUtils.getRowValue(row, rowMeta, "bookdate");
        String year = StockDetailDailyReportUtils.getRowValue(row, rowMeta, "year") == null ? "" : StockDetailDailyReportUtils.getRowValue(row, rowMeta, "year").toString();

        // A row whose calbilltype is neither IN nor OUT gets no quantity or amount written, so its
        // existing values are left as they were.
        if ("IN".equals(calBillType)) {//入
            StockDetailDailyReportUtils.setRowValue(row, rowMeta, "periodinqty",  baseqty);
            // Only inbound rows have backup copies of quantity and amount; outbound rows get none
            // here.
            StockDetailDailyReportUtils.setRowValue(row, rowMeta, "periodinqtybak",  baseqty);

        }
        if("OUT".equals(calBillType)){//出
            StockDetailDailyReportUtils.setRowValue(row, rowMeta, "periodoutqty",  baseqty);
        }
        if ("IN".equals(calBillType)) {//入
            // Any account type other than D, including an empty one, falls to actual cost.
            if ("D".equals(accountType)) {//标准核算
                StockDetailDailyReportUtils.setRowValue(row, rowMeta, "periodinamount", standardcost);
                StockDetailDailyReportUtils.setRowValue(row, rowMeta, "periodinamountbak", standardcost);

            } else {
                StockDetailDailyReportUtils.setRowValue(row, rowMeta, "periodinamount", actualcost);
                StockDetailDailyReportUtils.setRowValue(row, rowMeta, "periodinamountbak", actualcost);
            }
        }else if("OUT".equals(calBillType)){//出
            if ("D".equals(accountType)) {//标准核算
                StockDetailDailyReportUtils.setRowValue(row, rowMeta, "periodoutamount", standardcost );
            }else{
                StockDetailDailyReportUtils.setRowValue(row, rowMeta, "periodoutamount", actualcost );
            }
        }

        // The unit price is set for every row, whatever its direction. FinalDataPriceMapFunc later
        // prefers this value over the amount/quantity ratio.
        if ("D".equals(accountType)) {//标准核算
            StockDetailDailyReportUtils.setRowValue(row, rowMeta, "unitprice", unitstandardcost);
        }else {
            StockDetailDailyReportUtils.setRowValue(row, rowMeta, "unitprice", unitactualcost);
        }
        // A null book date leaves bizentityobject unchanged.
        if(bookdate != null) {
            // These tags differ from the cost-difference ones, so each source's opening and
            // in-period rows stay distinguishable.
            if(bookdate.compareTo(getPreDayDate(param.getBeginDate())) <= 0) {//如果入账时间<= 查询期初时间，期初数据
                StockDetailDailyReportUtils.setRowValue(row, rowMeta, "bizentityobject", "cal_costrecord_subentity_pre");
            } else {//如果入账时间> 查询期初时间，期间数据
                StockDetailDailyReportUtils.setRowValue(row, rowMeta, "bizentityobject", "cal_costrecord_subentity_next");
            }
        }
        StockDetailDailyReportUtils.setRowValue(row, rowMeta, "srcobject", "costrecord");
        StockDetailDailyReportUtils.setRowValue(row, rowMeta, "priorityorder_first", "1");
        StockDetailDailyReportUtils.setRowValue(row, rowMeta, "audittime", auditdate);
        StockDetailDailyReportUtils.setRowValue(row, rowMeta, "yearshow", year);
        StockDetailDailyReportUtils.setRowValue(row, rowMeta, "month", period);

        return row;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }

    /**
     * The cutoff is 23:59:59 on the day before the begin date, in the default time zone. The begin
     * date must not be null.
     */
    private Date getPreDayDate(Date date) {
        Calendar instance = Calendar.getInstance();
        instance.setTime(date);
        instance.add(Calendar.DATE, -1); //开始时间的前一天,期初
        // HOUR_OF_DAY is the 24-hour field, so the cutoff is 23:59:59 of the previous day.
        instance.set(Calendar.HOUR_OF_DAY, 23);
        instance.set(Calendar.MINUTE, 59);
        instance.set(Calendar.SECOND, 59);
        return instance.getTime();
    }
}
