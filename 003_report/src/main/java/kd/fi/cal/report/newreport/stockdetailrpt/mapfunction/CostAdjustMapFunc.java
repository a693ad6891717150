/*
 * Maps cost adjustment bill lines into stock detail rows. The raw calbilltype code A becomes IN
 * and any other value becomes OUT. adjustamt is routed into periodinamount or periodoutamount by
 * the mix of calbilltype, accounttype, difftype and createtype. periodinamountbak receives
 * adjustamt for every A line, whatever the other codes are, and periodinqtybak is always zero
 * because the line carries no quantity. Fixed entity, source and priority tags are added, along
 * with the bill type name given at construction.
 */
package kd.fi.cal.report.newreport.stockdetailrpt.mapfunction;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.fi.cal.report.newreport.stockdetailrpt.StockDetailUtils;

public class CostAdjustMapFunc extends MapFunction {


    private static final long serialVersionUID = 877347271536998993L;

    private RowMeta rowMeta;
    /**
     * Display name written to billtypename on every row; it comes from the caller, not from the
     * row.
     */
    private String billTypeName;

    public CostAdjustMapFunc(RowMeta rowMeta, String billTypeName) {
        this.rowMeta = rowMeta;
        this.billTypeName = billTypeName;
    }

    @Override
    public RowX map(RowX rowX) {
        // Missing codes become empty strings, so every equals test below simply fails for them
        // instead of throwing.
        String biztype = StockDetailUtils.getRowValue(rowX, rowMeta, "calbilltype") == null ? "" : (String) StockDetailUtils.getRowValue(rowX, rowMeta, "calbilltype");
        String accounttype = StockDetailUtils.getRowValue(rowX, rowMeta, "accounttype") == null ? "" : (String) StockDetailUtils.getRowValue(rowX, rowMeta, "accounttype");
        String difftype = StockDetailUtils.getRowValue(rowX, rowMeta, "difftype") == null ? "" : (String) StockDetailUtils.getRowValue(rowX, rowMeta, "difftype");
        String createtype = StockDetailUtils.getRowValue(rowX, rowMeta, "createtype") == null ? "" : (String) StockDetailUtils.getRowValue(rowX, rowMeta, "createtype");

        BigDecimal adjustamt = StockDetailUtils.getBigDecimalDefaultOrValue(rowX, rowMeta, "adjustamt");

        Date auditdate = StockDetailUtils.getRowValue(rowX, rowMeta, "auditdate") == null ? null : (Date) StockDetailUtils.getRowValue(rowX, rowMeta, "auditdate");
        // A null period becomes 0; otherwise its text form is parsed, so a non-numeric value
        // throws NumberFormatException.
        Integer period = StockDetailUtils.getRowValue(rowX, rowMeta, "period") == null ? 0 : Integer.parseInt(StockDetailUtils.getRowValue(rowX, rowMeta, "period").toString());
        String year = StockDetailUtils.getRowValue(rowX, rowMeta, "year") == null ? "" : StockDetailUtils.getRowValue(rowX, rowMeta, "year").toString();

        // IN,OUT 代表收发
        if ("A".equals(biztype)) {
            // The original code stays in biztype while calbilltype is overwritten, so the branches
            // below still test A and B rather than IN and OUT.
            StockDetailUtils.setRowValue(rowX, rowMeta, "calbilltype", "IN");
        } else {
            StockDetailUtils.setRowValue(rowX, rowMeta, "calbilltype", "OUT");
        }
        // periodinamount本期收入
        if ("A".equals(biztype) && "D".equals(accounttype) && !"B".equals(difftype) && !"C1".equals(createtype)) {
            //A正、调增差异、标准成本
            StockDetailUtils.setRowValue(rowX, rowMeta, "periodinamount", adjustamt);
        } else if ("A".equals(biztype) && !"D".equals(accounttype) && "B".equals(difftype)) {
            //A正、调增实际成本
            StockDetailUtils.setRowValue(rowX, rowMeta, "periodinamount", adjustamt);
        } else {
            // Reached by every line that matches neither branch. For example, code A with
            // accounttype D and difftype B fails the first test on difftype and the second on
            // accounttype, so periodinamount is 0 while periodinamountbak below still gets
            // adjustamt.
            StockDetailUtils.setRowValue(rowX, rowMeta, "periodinamount", BigDecimal.ZERO);
        }

        // periodoutamount本期发出
        if ("B".equals(biztype) && "D".equals(accounttype) && !"B".equals(difftype) && !"C1".equals(createtype)) {
            //A负、调减差异、标准成本
            StockDetailUtils.setRowValue(rowX, rowMeta, "periodoutamount", adjustamt);
        } else if ("B".equals(biztype) && !"D".equals(accounttype) && "B".equals(difftype)) {
            //A负、调减实际成本
            StockDetailUtils.setRowValue(rowX, rowMeta, "periodoutamount", adjustamt);
        } else {
            // Mirrors the receipt rule for code B. Lines whose code is neither A nor B end up with
            // both amounts zero but are still labelled OUT.
            StockDetailUtils.setRowValue(rowX, rowMeta, "periodoutamount", BigDecimal.ZERO);
        }

        // Unlike periodinamount, the backup amount ignores accounttype, difftype and createtype,
        // so it carries every A adjustment.
        if ("A".equals(biztype)) {
            StockDetailUtils.setRowValue(rowX, rowMeta, "periodinamountbak", adjustamt);
        } else {
            StockDetailUtils.setRowValue(rowX, rowMeta, "periodinamountbak", BigDecimal.ZERO);
        }
        StockDetailUtils.setRowValue(rowX, rowMeta, "periodinqtybak", BigDecimal.ZERO);

        StockDetailUtils.setRowValue(rowX, rowMeta, "bizentityobject", "cal_costadjust_subentity");
        StockDetailUtils.setRowValue(rowX, rowMeta, "srcobject", "costadjustbill");
        StockDetailUtils.setRowValue(rowX, rowMeta, "billtypename", billTypeName);
        StockDetailUtils.setRowValue(rowX, rowMeta, "priorityorder_first", "1");
        StockDetailUtils.setRowValue(rowX, rowMeta, "audittime", auditdate);
        StockDetailUtils.setRowValue(rowX, rowMeta, "month", period);
        // yearshow gets the year text, or an empty string when year is null.
        StockDetailUtils.setRowValue(rowX, rowMeta, "yearshow", year);
        return rowX;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
