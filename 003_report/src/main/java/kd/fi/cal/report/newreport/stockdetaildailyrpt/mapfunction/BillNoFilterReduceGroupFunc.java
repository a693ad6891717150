/*
 * Filters whole groups by bill. When the report parameter names bill numbers or bill types, a
 * group is emitted in full only if at least one of its rows has a bizentityobject in the given
 * entity list; otherwise the whole group is dropped. Without such criteria every row passes
 * straight through.
 */
package kd.fi.cal.report.newreport.stockdetaildailyrpt.mapfunction;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.util.StringUtils;
import kd.fi.cal.report.newreport.stockdetaildailyrpt.StockDetailDailyReportUtils;
import kd.fi.cal.report.newreport.stockdetaildailyrpt.StockDetailDailyRptParam;

public class BillNoFilterReduceGroupFunc extends GroupReduceFunction {
    private RowMeta rowMeta;
    private StockDetailDailyRptParam param;
    /**
     * bizentityobject values that mark a group as matching.
     */
    private List<String> billEntity;

    public BillNoFilterReduceGroupFunc(RowMeta rowMeta, StockDetailDailyRptParam param, List<String> billEntity) {
        this.rowMeta = rowMeta;
        this.param = param;
        this.billEntity = billEntity;
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        Iterator<RowX> iterator = iterable.iterator();
        // Both sets are rebuilt from the parameter on every reduce call.
        boolean billNoFilter = !this.getBillNos().isEmpty() || !this.getBillTypes().isEmpty();
        List<RowX> cur = new ArrayList<>();
        boolean hasData = false;
        while (iterator.hasNext()) {
            RowX row = iterator.next();
            String bizEntityObject = (String) StockDetailDailyReportUtils.getRowValue(row, rowMeta, "bizentityobject");
            if (billNoFilter) {
                if (billEntity.contains(bizEntityObject)) {
                    hasData = true;
                }
                // Rows are buffered because the keep decision is known only after the whole group
                // has been seen.
                cur.add(row);
            } else {
                collector.collect(row);
            }
        }

        if (billNoFilter && hasData) {
            for (RowX rowX : cur) {
                collector.collect(rowX);
            }
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }

    /**
     * Collects the id of each selected bill type; a null collection gives an empty set.
     */
    private Set<Long> getBillTypes() {
        Set<Long> billTypes = new HashSet<>();
        DynamicObjectCollection billtypes = param.getBilltypes();
        if (billtypes != null) {
            for (DynamicObject billtype : billtypes) {
                billTypes.add(billtype.getLong("id"));
            }
        }
        return billTypes;
    }

    /**
     * Splits the comma-separated bill number text and skips empty pieces without trimming, so
     * "A,,B" gives {A, B} and " B" keeps its leading space.
     */
    private Set<String> getBillNos() {
        Set<String> cur = new HashSet<>();
        String billno = param.getBillno();
        if (!StringUtils.isEmpty(billno)) {
            String[] billNoVal = billno.split(",");
            for(String billNo : billNoVal) {
                if (!StringUtils.isEmpty(billNo)) {
                    cur.add(billNo);
                }
            }
        }
        return cur;
    }
}
