/*
 * Serves as a group reduce function of the algo dataset API and emits at most one row per group.
 * That row uses the rowMeta given to the constructor, which getResultRowMeta also returns, so
 * input and output share one layout. The amount fields come from CalDiffGroupSettingHelper on
 * every reduce call.
 */
package kd.fi.cal.mservice.groupdiffbill;

import java.math.BigDecimal;
import java.util.List;
import java.util.StringJoiner;

import kd.bos.algo.Collector;
import kd.bos.algo.GroupReduceFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.db.DB;
import kd.fi.cal.common.helper.CalDiffGroupSettingHelper;

/**
 * Merges the difference entries of one group into one row, the future merge bill: the first row's values,
 * the amounts added up, a new merge bill id in groupbillid and the merged entry ids, comma separated, in
 * diffbillids.
 */
public class GroupDiffBillGroupFunction extends GroupReduceFunction {
    private static final long serialVersionUID = 1L;
    private final RowMeta rowMeta;

    public GroupDiffBillGroupFunction(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    @Override
    public void reduce(Iterable<Row> rows, Collector collector) {
        List<String> amountFields = CalDiffGroupSettingHelper.getAmountFields();
        int fieldCount = rowMeta.getFieldCount();
        Object[] values = null;
        BigDecimal[] amounts = new BigDecimal[amountFields.size()];
        StringJoiner entryIds = new StringJoiner(",");
        for (Row row : rows) {
            if (values == null) {
                values = new Object[fieldCount];
                for (int i = 0; i < fieldCount; i++) {
                    values[i] = row.get(i);
                }
            }
            // Null amounts are skipped and a sum stays null until its first non-null value, so a
            // field that is null on every row is written as zero below.
            for (int i = 0; i < amounts.length; i++) {
                BigDecimal amount = row.getBigDecimal(amountFields.get(i));
                if (amount != null) {
                    amounts[i] = amounts[i] == null ? amount : amounts[i].add(amount);
                }
            }
            // Each row's entryid is appended in iteration order, so entries 11 and 12 give
            // '11,12'.
            entryIds.add(String.valueOf(row.getLong("entryid")));
        }
        // An empty group emits nothing.
        if (values == null) {
            return;
        }
        for (int i = 0; i < amounts.length; i++) {
            values[rowMeta.getFieldIndex(amountFields.get(i))] = amounts[i] == null ? BigDecimal.ZERO : amounts[i];
        }
        // Each merged row draws one new id from DB.genLongId for t_cal_diffgroupbill.
        values[rowMeta.getFieldIndex("groupbillid")] = DB.genLongId("t_cal_diffgroupbill");
        values[rowMeta.getFieldIndex("diffbillids")] = entryIds.toString();
        collector.collect(values);
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
