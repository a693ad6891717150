/*
 * Maps standard cost difference bill lines into stock detail rows, using the same layout as the
 * cost adjustment mapping but with no difftype test. Code A in calbilltype becomes IN and any
 * other code becomes OUT. adjustamt reaches periodinamount or periodoutamount only when
 * accounttype is D and createtype is not C1; otherwise the amount is zero. periodinamountbak takes
 * adjustamt for every A line, and periodinqtybak is zero. Each row is stamped with entity tag
 * cal_stdcostdiffbill, source costadjustbill, priority 1 and the given bill type name.
 */
package kd.fi.cal.report.newreport.stockdetailrpt.mapfunction;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.fi.cal.report.newreport.stockdetailrpt.StockDetailUtils;

public class CostDiffMapFunc extends MapFunction {


    private static final long serialVersionUID = 877347271536998993L;

    private RowMeta rowMeta;
    private String billTypeName;

    public CostDiffMapFunc(RowMeta rowMeta, String billTypeName) {
        this.rowMeta = rowMeta;
        this.billTypeName = billTypeName;
    }

    @Override
    public RowX map(RowX rowX) {
        // Null codes are read as empty strings, so a missing code never matches A, B, D or C1.
        String biztype = StockDetailUtils.getRowValue(rowX, rowMeta, "calbilltype") == null ? "" : (String) StockDetailUtils.getRowValue(rowX, rowMeta, "calbilltype");
        String accounttype = StockDetailUtils.getRowValue(rowX, rowMeta, "accounttype") == null ? "" : (String) StockDetailUtils.getRowValue(rowX, rowMeta, "accounttype");
        String createtype = StockDetailUtils.getRowValue(rowX, rowMeta, "createtype") == null ? "" : (String) StockDetailUtils.getRowValue(rowX, rowMeta, "createtype");
        BigDecimal adjustamt = StockDetailUtils.getBigDecimalDefaultOrValue(rowX, rowMeta, "adjustamt");
        Date auditdate = StockDetailUtils.getRowValue(rowX, rowMeta, "auditdate") == null ? null : (Date) StockDetailUtils.getRowValue(rowX, rowMeta, "auditdate");
        // A null period turns into 0 for month; any other value is parsed from its text.
        Integer period = StockDetailUtils.getRowValue(rowX, rowMeta, "period") == null ? 0 : Integer.parseInt(StockDetailUtils.getRowValue(rowX, rowMeta, "period").toString());
        // IN,OUT 代表收发
        if ("A".equals(biztype)) {
            // calbilltype is rewritten here, but the later branches test the local biztype, which
            // still holds the original A or B.
            StockDetailUtils.setRowValue(rowX, rowMeta, "calbilltype", "IN");
        } else {
            StockDetailUtils.setRowValue(rowX, rowMeta, "calbilltype", "OUT");
        }
        // periodinamount 本期收入
        if ("A".equals(biztype) && "D".equals(accounttype) && !"C1".equals(createtype)) {
            //A正、差异、标准成本
            StockDetailUtils.setRowValue(rowX, rowMeta, "periodinamount", adjustamt);
        } else if ("A".equals(biztype) && !"D".equals(accounttype)) {
            StockDetailUtils.setRowValue(rowX, rowMeta, "periodinamount", BigDecimal.ZERO);
        } else {
            // Example: code A with accounttype D and createtype C1 falls through to here, giving
            // periodinamount 0 while periodinamountbak still gets adjustamt.
            StockDetailUtils.setRowValue(rowX, rowMeta, "periodinamount", BigDecimal.ZERO);
        }
        // periodoutamount 本期发出
        if ("B".equals(biztype) && "D".equals(accounttype) && !"C1".equals(createtype)) {
            //A负、差异、标准成本
            StockDetailUtils.setRowValue(rowX, rowMeta, "periodoutamount", adjustamt);
        } else if ("B".equals(biztype) && !"D".equals(accounttype)) {
            StockDetailUtils.setRowValue(rowX, rowMeta, "periodoutamount", BigDecimal.ZERO);
        } else {
            // Code B lines that fail the standard-cost test land here with 0, as do lines whose
            // code is neither A nor B.
            StockDetailUtils.setRowValue(rowX, rowMeta, "periodoutamount", BigDecimal.ZERO);
        }

        if ("A".equals(biztype)) {
            // The backup amount for A lines does not depend on accounttype or createtype.
            StockDetailUtils.setRowValue(rowX, rowMeta, "periodinamountbak", adjustamt);
        } else {
            StockDetailUtils.setRowValue(rowX, rowMeta, "periodinamountbak", BigDecimal.ZERO);
        }
        StockDetailUtils.setRowValue(rowX, rowMeta, "periodinqtybak", BigDecimal.ZERO);
        StockDetailUtils.setRowValue(rowX, rowMeta, "bizentityobject", "cal_stdcostdiffbill");
        StockDetailUtils.setRowValue(rowX, rowMeta, "srcobject", "costadjustbill");
        StockDetailUtils.setRowValue(rowX, rowMeta, "billtypename", billTypeName);
        StockDetailUtils.setRowValue(rowX, rowMeta, "priorityorder_first", "1");
        StockDetailUtils.setRowValue(rowX, rowMeta, "audittime", auditdate);
        StockDetailUtils.setRowValue(rowX, rowMeta, "month", period);
        return rowX;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
