/*
 * Turns the per-block rows into a running opening balance per period. Rows are grouped by the sum
 * key without period, so one reduce sees every period of a key. Earlier-period rows fold into one
 * starting balance. Opening-bill rows and the in minus written-off movement are bucketed per
 * period, and the in and write-off rows are emitted as they come. The cost account's period list
 * is then walked in order: each period emits an opening row and then adds its own movement. For
 * example, a balance of 100 before the range, with init 20, in 50 and written off 30 in the first
 * period, gives opening rows of 120 and then 140.
 */
package kd.fi.cal.report.newreport.estimatesumrpt.transform;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.DataSetX;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.report.newreport.estimatedtlrpt.transform.BeforePeriodAndInitDataxTransform;
import kd.fi.cal.report.newreport.estimatesumrpt.common.EstimateSumRptHelper;
import kd.fi.cal.report.newreport.estimatesumrpt.common.EstimateSumRptParam;

/**
 * Opening quantity and amount of every period: per sum key (without period) the balance at the start of a period is
 * the estimates booked before the start period less their earlier write-offs, plus opening bills of that period or
 * earlier, plus in minus written off of the earlier periods of the range. The earlier-period and opening-bill rows
 * are replaced by one opening row per period; in and write-off rows pass unchanged.
 */
public class BeforePeriodDataxTransform implements IDataXTransform {

    private EstimateSumRptParam rptParam;

    public BeforePeriodDataxTransform(EstimateSumRptParam rptParam) {
        this.rptParam = rptParam;
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        // Costaccount is always added because the period list is looked up per cost account. Only
        // columns present in srcData stay in the key.
        Set<String> keys = new HashSet<>(Arrays.asList(EstimateSumRptHelper.getSumFieldsNoPeriod(rptParam)));
        keys.add("costaccount");
        keys.retainAll(Arrays.asList(srcData.getRowMeta().getFieldNames()));
        // The running balance below adds up in the order of each account's list, so that list must
        // run from the earliest period to the latest.
        HashMap<Long, List<Long>> periods = BeforePeriodAndInitDataxTransform.getPeriods(rptParam.getCostAccountIdSet(),
                rptParam.getStartPeriodNumber(), rptParam.getEndPeriodNumber());
        return srcData.groupBy(keys.toArray(new String[0]))
                .reduceGroup(new OpeningReduceFunction(srcData.getRowMeta(), periods));
    }

    private static class OpeningReduceFunction extends GroupReduceFunction {

        private static final long serialVersionUID = 1L;

        private RowMeta rowMeta;
        private HashMap<Long, List<Long>> periods;

        OpeningReduceFunction(RowMeta rowMeta, HashMap<Long, List<Long>> periods) {
            this.rowMeta = rowMeta;
            this.periods = periods;
        }

        @Override
        public void reduce(Iterable<RowX> rows, Collector collector) {
            int flagIdx = rowMeta.getFieldIndex("blockflag");
            int periodIdx = rowMeta.getFieldIndex("period");
            BigDecimal qty = BigDecimal.ZERO;
            BigDecimal amount = BigDecimal.ZERO;
            // per period: [init qty, init amount, in - written off qty, in - written off amount]
            Map<Long, BigDecimal[]> moves = new HashMap<>(16);
            // The template supplies the key and other column values copied into each opening row.
            // Every row of the group sets it, so it is null only for an empty group.
            RowX template = null;
            for (RowX row : rows) {
                String flag = row.getString(flagIdx);
                if ("beforePDOut".equals(flag) || "beforePDWF".equals(flag)) {
                    qty = qty.add(value(row, "beforeperiodqty"));
                    amount = amount.add(value(row, "beforeperiodamount"));
                    template = template == null ? row : template;
                    continue;
                }
                // Rows of any other flag, such as periodOut, periodWF or adjustbill, count as
                // movement of their own period.
                BigDecimal[] move = moves.computeIfAbsent(row.getLong(periodIdx), k -> new BigDecimal[] {
                        BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO });
                if ("periodInit".equals(flag)) {
                    move[0] = move[0].add(value(row, "initqty"));
                    move[1] = move[1].add(value(row, "initamount"));
                    template = template == null ? row : template;
                    continue;
                }
                move[2] = move[2].add(value(row, "periodinqty")).subtract(value(row, "periodwriteoffqty"));
                move[3] = move[3].add(value(row, "periodinamount")).subtract(value(row, "periodwriteoffamount"));
                collector.collect(row);
                template = row;
            }
            if (template == null) {
                return;
            }
            List<Long> accountPeriods = periods.get(template.getLong(rowMeta.getFieldIndex("costaccount")));
            // An account with no periods in range gets no opening rows. Its earlier and
            // opening-bill rows are then dropped, while in and write-off rows are already
            // collected.
            if (accountPeriods == null) {
                return;
            }
            // Opening bills of periods missing from the list never reach the balance.
            for (Long period : accountPeriods) {
                BigDecimal[] move = moves.get(period);
                // The init of a period is added before its opening row is written, so an opening
                // bill counts in the opening of its own period.
                if (move != null) {
                    qty = qty.add(move[0]);
                    amount = amount.add(move[1]);
                }
                // A period whose quantity and amount are both zero gets no opening row.
                if (qty.signum() != 0 || amount.signum() != 0) {
                    // The values are copied, so the template, which may already have been
                    // collected, keeps its own values.
                    RowX opening = new RowX(template.values().clone());
                    for (String field : AllBolckDataXTransform.VALUE_FIELDS) {
                        opening.set(rowMeta.getFieldIndex(field), BigDecimal.ZERO);
                    }
                    opening.set(periodIdx, period);
                    opening.set(flagIdx, "beforePeriod");
                    opening.set(rowMeta.getFieldIndex("beforeperiodqty"), qty);
                    opening.set(rowMeta.getFieldIndex("beforeperiodamount"), amount);
                    collector.collect(opening);
                }
                // The period's net movement is added only after its opening row, so it first shows
                // in the next period's opening.
                if (move != null) {
                    qty = qty.add(move[2]);
                    amount = amount.add(move[3]);
                }
            }
        }

        private BigDecimal value(RowX row, String field) {
            BigDecimal value = row.getBigDecimal(rowMeta.getFieldIndex(field));
            return value == null ? BigDecimal.ZERO : value;
        }

        @Override
        public RowMeta getResultRowMeta() {
            return rowMeta;
        }
    }
}
