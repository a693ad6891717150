package kd.fi.cal.common.helper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.servicehelper.QueryServiceHelper;

/** Filter values for the cost records and the bills that adjust them. */
public class CostRecordQFilterHelper {

    /** Bills that carry a business bill type (field billtype): cost records, cost adjust and std-cost diff bills. */
    private static final String[] BILLTYPE_ENTITIES = { "cal_costrecord", "cal_costadjustbill", "cal_stdcostdiffbill" };

    private CostRecordQFilterHelper() {
    }

    /**
     * Bill types (bos_billtype ids) that the cost records, cost adjust bills and standard cost
     * difference bills carry, i.e. the bill types a filter on them can match.
     *
     * @param algoKey key of the queries
     */
    public static List<Long> getMatchBilltype(String algoKey) {
        // A bill type used by several of the entities is kept once, in the order it was first
        // found.
        Set<Long> billTypeIds = new LinkedHashSet<>(16);
        for (String entity : BILLTYPE_ENTITIES) {
            // Grouping by billtype yields each distinct value once per entity. The try block
            // closes the DataSet even when reading fails.
            try (DataSet ds = QueryServiceHelper.queryDataSet(algoKey, entity, "billtype", null, null)
                    .groupBy(new String[] { "billtype" }).finish()) {
                for (Row row : ds) {
                    Long billTypeId = row.getLong("billtype");
                    // Rows without a bill type (null or 0) are left out.
                    if (billTypeId != null && billTypeId != 0L) {
                        billTypeIds.add(billTypeId);
                    }
                }
            }
        }
        return new ArrayList<>(billTypeIds);
    }
}
