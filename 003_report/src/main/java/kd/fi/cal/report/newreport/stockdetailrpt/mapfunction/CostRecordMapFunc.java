/*
 * Maps cost record lines into stock detail rows, splitting quantity and amount into receipt and
 * issue columns by calbilltype, which here already holds IN or OUT. For accounttype D, amount and
 * unit price come from the standard cost figures; otherwise they come from the actual cost
 * figures. Receipts also fill periodinqtybak and periodinamountbak, while issues fill only the out
 * columns. Fixed entity, source and priority tags are added, and audittime, month and yearshow are
 * copied from auditdate, period and year.
 */
package kd.fi.cal.report.newreport.stockdetailrpt.mapfunction;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.fi.cal.report.newreport.stockdetailrpt.StockDetailUtils;

public class CostRecordMapFunc extends MapFunction {


    private static final long serialVersionUID = 9106535641384786437L;

    private RowMeta rowMeta;

    public CostRecordMapFunc(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    @Override
    public RowX map(RowX row) {
        // A null calbilltype becomes an empty string, which matches neither IN nor OUT.
        String calBillType = StockDetailUtils.getRowValue(row, rowMeta, "calbilltype") == null ? "" : (String) StockDetailUtils.getRowValue(row, rowMeta, "calbilltype");
        String accountType = StockDetailUtils.getRowValue(row, rowMeta, "accounttype") == null ? "" : (String) StockDetailUtils.getRowValue(row, rowMeta, "accounttype");
        BigDecimal baseqty = StockDetailUtils.getBigDecimalDefaultOrValue(row, rowMeta, "baseqty");
        BigDecimal standardcost = StockDetailUtils.getBigDecimalDefaultOrValue(row, rowMeta, "standardcost");
        BigDecimal actualcost = StockDetailUtils.getBigDecimalDefaultOrValue(row, rowMeta, "actualcost");
        BigDecimal unitstandardcost = StockDetailUtils.getBigDecimalDefaultOrValue(row, rowMeta, "unitstandardcost");
        BigDecimal unitactualcost = StockDetailUtils.getBigDecimalDefaultOrValue(row, rowMeta, "unitactualcost");
        Date auditdate = StockDetailUtils.getRowValue(row, rowMeta, "auditdate") == null ? null : (Date) StockDetailUtils.getRowValue(row, rowMeta, "auditdate");
        // A null period gives month 0 and a null year gives an empty yearshow; other values are
        // converted through their text.
        Integer period = StockDetailUtils.getRowValue(row, rowMeta, "period") == null ? 0 : Integer.parseInt(StockDetailUtils.getRowValue(row, rowMeta, "period").toString());
        String year = StockDetailUtils.getRowValue(row, rowMeta, "year") == null ? "" : StockDetailUtils.getRowValue(row, rowMeta, "year").toString();


        // 数量
        if ("IN".equals(calBillType)) {
            // Only IN lines feed the backup quantity; OUT lines leave periodinqtybak as it was.
            StockDetailUtils.setRowValue(row, rowMeta, "periodinqty", baseqty);
            StockDetailUtils.setRowValue(row, rowMeta, "periodinqtybak", baseqty);
        }
        // A line that is neither IN nor OUT gets no quantity or amount column set and keeps
        // whatever the row already held.
        if ("OUT".equals(calBillType)) {
            StockDetailUtils.setRowValue(row, rowMeta, "periodoutqty", baseqty);
        }
        // 金额
        if ("IN".equals(calBillType)) {
            // Example: an IN line with accounttype D, standardcost 80 and actualcost 95 gets
            // periodinamount and periodinamountbak of 80; with any other accounttype both would be
            // 95.
            if ("D".equals(accountType)) {
                StockDetailUtils.setRowValue(row, rowMeta, "periodinamount", standardcost);
                StockDetailUtils.setRowValue(row, rowMeta, "periodinamountbak", standardcost);
            } else {
                StockDetailUtils.setRowValue(row, rowMeta, "periodinamount", actualcost);
                StockDetailUtils.setRowValue(row, rowMeta, "periodinamountbak", actualcost);
            }
        } else if ("OUT".equals(calBillType)) {
            if ("D".equals(accountType)) {
                StockDetailUtils.setRowValue(row, rowMeta, "periodoutamount", standardcost);
            } else {
                StockDetailUtils.setRowValue(row, rowMeta, "periodoutamount", actualcost);
            }
        }
        // 单价
        if ("D".equals(accountType)) {
            // Unit price depends on accounttype alone, so it is set for every line, including
            // lines that are neither IN nor OUT.
            StockDetailUtils.setRowValue(row, rowMeta, "unitprice", unitstandardcost);
        } else {
            StockDetailUtils.setRowValue(row, rowMeta, "unitprice", unitactualcost);
        }
        StockDetailUtils.setRowValue(row, rowMeta, "bizentityobject", "cal_costrecord_subentity");
        StockDetailUtils.setRowValue(row, rowMeta, "srcobject", "costrecord");
        StockDetailUtils.setRowValue(row, rowMeta, "priorityorder_first", "1");
        StockDetailUtils.setRowValue(row, rowMeta, "audittime", auditdate);
        StockDetailUtils.setRowValue(row, rowMeta, "month", period);
        StockDetailUtils.setRowValue(row, rowMeta, "yearshow", year);
        return row;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
