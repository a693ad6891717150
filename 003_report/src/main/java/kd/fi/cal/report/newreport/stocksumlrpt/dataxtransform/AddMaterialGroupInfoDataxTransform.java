/*
 * Builds the extra group columns in memory and inner-joins them onto the rows, then builds one
 * subtotal data set per group level and unions them back in. doTransform first reads the group
 * numbers and the material group details of the standard, then fixes the level on the shared
 * param. getSubTotalSelect maps each detail column to its subtotal value. The hierarchy level
 * written back to reportParam is later read by AddMaterialGroupTotalDataxTransform and
 * DeleteFieldDataTransform to add or keep the same mgid columns.
 */
package kd.fi.cal.report.newreport.stocksumlrpt.dataxtransform;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.fi.cal.report.newreport.stocksumlrpt.BplatReportUtil;
import kd.fi.cal.report.newreport.stocksumlrpt.StockGatherSumReportParam;

/**
 * Shown by material group: adds the group of each level, mgid1..mgidN (N = the chosen level, or the deepest level
 * found when the chosen one is 0 or deeper; the param is updated so the columns follow it), from the "!"-separated long
 * number of the material's group under the grouping standard; materials without a group detail drop out. Then adds a
 * subtotal row ("小计", material 0) per period and group of every level and orders the rows so each subtotal follows
 * its group.
 */
public class AddMaterialGroupInfoDataxTransform implements IDataTransform {

    private static final String MGID = "mgid";
    private static final String[] MEASURES = { "periodbeginqty", "periodbeginamount", "periodinqty", "periodinamount",
            "periodoutqty", "periodoutamount", "periodendqty", "periodendamount" };

    private final StockGatherSumReportParam reportParam;

    public AddMaterialGroupInfoDataxTransform(StockGatherSumReportParam reportParam) {
        this.reportParam = reportParam;
    }

    @Override
    public DataSet doTransform(DataSet dataSet) {
        Set<Long> materials = new HashSet<>(1024);
        // Reads a copy so that dataSet itself is still unread for the join below.
        for (Row row : dataSet.copy()) {
            materials.add(row.getLong("material"));
        }
        Object standard = AddMaterialGroupDataxTransform.getStandardId(reportParam);
        Map<String, Long> groupIds = new HashMap<>(1024);
        // Maps group number to id; each "!"-separated segment of a long number is later looked up
        // here.
        for (Row row : QueryServiceHelper.queryDataSet(getClass().getName(), "bd_materialgroup", "id,number",
                new QFilter("standard", "=", standard).toArray(), null)) {
            groupIds.put(row.getString("number"), row.getLong("id"));
        }
        QFilter detailFilter = new QFilter("standard", "=", standard);
        detailFilter.and("material", "in", materials);
        List<Object[]> details = new ArrayList<>(materials.size());
        int maxLevel = 0;
        for (Row row : QueryServiceHelper.queryDataSet(getClass().getName(), "bd_materialgroupdetail",
                "material,group.longnumber as longnumber", detailFilter.toArray(), null)) {
            String longNumber = row.getString("longnumber");
            // A detail without a long number adds no row, so its material is dropped by the inner
            // join.
            if (longNumber == null) {
                continue;
            }
            String[] numbers = longNumber.split("!");
            maxLevel = Math.max(maxLevel, numbers.length);
            details.add(new Object[] { row.getLong("material"), numbers });
        }
        int level = reportParam.getHierarchylevel();
        // E.g. chosen 5 with paths at most 3 deep gives 3. With no details at all, maxLevel and
        // level stay 0, no mgid column is built and the join yields no rows.
        if (level > maxLevel || level <= 0) {
            level = maxLevel;
        }
        reportParam.setHierarchylevel(level);

        Field[] fields = new Field[level + 1];
        fields[0] = new Field("materialid", DataType.LongType);
        String[] mgFields = new String[level];
        for (int i = 1; i <= level; i++) {
            mgFields[i - 1] = MGID + i;
            fields[i] = new Field(MGID + i, DataType.LongType);
        }
        List<Object[]> rows = new ArrayList<>(details.size());
        for (Object[] detail : details) {
            String[] numbers = (String[]) detail[1];
            Object[] values = new Object[level + 1];
            values[0] = detail[0];
            for (int i = 1; i <= level; i++) {
                // A path shorter than i, or a segment with no group under this standard, gives 0.
                // E.g. level 3 with "01!0102" gives ids of 01 and 0102, then 0.
                Long id = numbers.length >= i ? groupIds.get(numbers[i - 1]) : null;
                values[i] = id == null ? Long.valueOf(0L) : id;
            }
            rows.add(values);
        }
        DataSet groupData = Algo.create(getClass().getName()).createDataSet(rows.iterator(), new RowMeta(fields));
        DataSet detailData = dataSet.join(groupData).on("material", "materialid")
                .select(dataSet.getRowMeta().getFieldNames(), mgFields).finish();

        List<String> keys = new ArrayList<>(16);
        // Only the key columns present in the rows are used, so the grouping keys follow the
        // chosen show columns.
        for (String key : new String[] { "periodnumber", "costaccount", "calorg", "year", "month" }) {
            if (detailData.getRowMeta().hasField(key)) {
                keys.add(key);
            }
        }
        String[] detailFields = detailData.getRowMeta().getFieldNames();
        List<DataSet> subTotals = new ArrayList<>(level);
        // keys grows by one level each pass, so the level i+1 subtotal is grouped by
        // mgid1..mgid(i+1). Rows whose group is shallower than that level have mgid 0 there and
        // are left out. detailData is copied each time because it is read again later.
        for (int i = 0; i < level; i++) {
            keys.add(mgFields[i]);
            DataSet subTotal = UnionGroupRowDataxTransform.finish(UnionGroupRowDataxTransform.sumAll(
                    detailData.copy().where(mgFields[i] + " <> 0").groupBy(keys.toArray(new String[0]))),
                    keys.toArray(new String[0]), detailData.getRowMeta());
            subTotals.add(subTotal.select(getSubTotalSelect(detailFields, keys)));
        }
        for (int i = 1; i < level; i++) {
            // mgid1 stays ascending, deeper levels and material go descending. Subtotals carry 0
            // in their deeper levels and in material, so they sort after the rows of their group.
            // E.g. rows (10,20,mat 5), then subtotal (10,20,0), then (10,0,0).
            keys.set(keys.size() - level + i, mgFields[i] + " desc");
        }
        keys.add("material desc");
        return detailData.union(subTotals.toArray(new DataSet[0])).orderBy(keys.toArray(new String[0]));
    }

    /** The detail columns for a subtotal row: keys and sums as grouped, prices recomputed, the rest emptied. */
    private String[] getSubTotalSelect(String[] detailFields, List<String> keys) {
        List<String> measures = Arrays.asList(MEASURES);
        String subtotalLabel = ResManager.loadKDString("小计", "StockGatherRptQueryPlugin_29", "fi-cal-report",
                new Object[0]);
        String[] items = new String[detailFields.length];
        for (int i = 0; i < detailFields.length; i++) {
            String field = detailFields[i];
            // Checked first, so the mgid levels that are keys keep their values. Only the deeper
            // levels reach the 0L branch below.
            if (keys.contains(field) || measures.contains(field) || "qtyprecision".equals(field)
                    || "baseunit".equals(field)) {
                items[i] = field;
            } else if (field.startsWith("period") && field.endsWith("price")) {
                String prefix = field.substring(0, field.length() - "price".length());
                items[i] = BplatReportUtil.getPriceSelect(prefix + "amount", prefix + "qty") + " as " + field;
            } else if ("material".equals(field) || "currency".equals(field) || field.startsWith(MGID)) {
                items[i] = "0L as " + field;
            } else if ("materialnumber".equals(field)) {
                items[i] = "'" + subtotalLabel + "' as materialnumber";
            } else {
                items[i] = "null as " + field;
            }
        }
        return items;
    }
}
