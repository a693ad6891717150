package kd.fi.cal.report.newreport.stockturnoverlrpt;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.fi.cal.report.newreport.stocksumlrpt.BplatReportUtil;

/**
 * Source filters of the stock turnover report. hasGroupByName and createDataSet are the shared
 * ones of the stock summary report.
 */
public class StockTurnOverReportUtil extends BplatReportUtil {

    /**
     * Filter of the balance blocks (head fields) or, with isCostRecord, of the cost record block
     * (dimensions on the entry "entry").
     */
    public static QFilter getFilter(StockTurnOverReportParam param, boolean isCostRecord) {
        // Balance blocks filter on head fields. Cost records keep storageorgunit on the head but
        // read the other dimensions from "entry.".
        return getDimFilter(param, isCostRecord ? "entry." : "", "");
    }

    /** Filter of the cost adjustment block: dimensions on the entry "entryentity". */
    public static QFilter getAdjustFilter(StockTurnOverReportParam param) {
        // Cost adjustments hold storageorgunit and all other dimensions on "entryentity.".
        return getDimFilter(param, "entryentity.", "entryentity.");
    }

    /** Opening balance of a period: the balance row starts before it and is still valid at it. */
    public static QFilter getBeginFilter(Integer periodNumber) {
        // A row with period 202401 and endperiod 202403 is the opening of 202402 and 202403.
        QFilter q = new QFilter("period", "<", periodNumber);
        q.and(new QFilter("endperiod", ">=", periodNumber));
        return q;
    }

    /** Closing balance of a period: the row starts at or before it and stays valid after it. */
    public static QFilter getEndFilter(Integer periodNumber) {
        // The same row is the closing of 202401 and 202402, so the closing of one period equals
        // the opening of the next.
        QFilter q = new QFilter("period", "<=", periodNumber);
        q.and(new QFilter("endperiod", ">", periodNumber));
        return q;
    }

    /**
     * @param entry prefix of the dimension fields
     * @param orgEntry prefix of storageorgunit (on the head of balances and cost records)
     */
    private static QFilter getDimFilter(StockTurnOverReportParam param, String entry, String orgEntry) {
        QFilter q = new QFilter("costaccount", "in", param.getCostaccountIdSet());
        if (param.getCalorgIdSet() != null) {
            q.and("calorg", "in", param.getCalorgIdSet());
        }
        addIn(q, entry + "owner", param.getOwnerFrom());
        addIn(q, orgEntry + "storageorgunit", param.getStorageOrg());
        addIn(q, entry + "warehouse", param.getWarehouse());
        addIn(q, entry + "location", param.getLocation());
        DynamicObjectCollection materialFrom = param.getMaterialFrom();
        // Several materials filter by id; a single one is the lower bound of a number range.
        if (materialFrom != null && materialFrom.size() > 1) {
            addIn(q, entry + "material", materialFrom);
        } else if (materialFrom != null && materialFrom.size() == 1) {
            // With one material and no materialTo, every material number from it upward is
            // included.
            q.and(entry + "material.number", ">=", materialFrom.get(0).getDynamicObject("fbasedataid").getString("number"));
        }
        if (param.getMaterialTo() != null) {
            q.and(entry + "material.number", "<=", param.getMaterialTo().getString("number"));
        }
        return q;
    }

    /** Multi-select rows hold the chosen base data under fbasedataid. */
    private static void addIn(QFilter q, String field, DynamicObjectCollection rows) {
        if (rows == null || rows.isEmpty()) {
            return;
        }
        Set<Long> ids = new HashSet<>(16);
        for (DynamicObject row : rows) {
            // Duplicate selections collapse in the set.
            ids.add(row.getDynamicObject("fbasedataid").getLong("id"));
        }
        q.and(field, "in", ids);
    }
}
