/*
 * Runs per calorg, costaccount and material group. Rows flagged beforePDOut or beforePDWF are
 * folded into a running opening balance and periodInit rows into per-period opening additions, and
 * neither is emitted. All other rows are passed on while their in minus written-off values are
 * accumulated per period. The reducer then walks the account's periods, loaded by getPeriods from
 * cal_bd_costaccount and bd_period when the transform is built, and emits one opening row per
 * period carrying the balance into it. newRow and value are shared helpers that the sum-row
 * transform also uses.
 */
package kd.fi.cal.report.newreport.estimatedtlrpt.transform;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.BigDecimalType;
import kd.bos.algo.datatype.IntegerType;
import kd.bos.algo.datatype.LongType;
import kd.bos.algo.datatype.StringType;
import kd.bos.algox.Collector;
import kd.bos.algox.DataSetX;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.report.newreport.estimatedtlrpt.EstimateDtlRptParam;

/**
 * Builds the opening ("beginrow") rows: for every material of a cost account and every period of the query range,
 * the balance at the start of that period = estimates booked before the start period minus their earlier write-offs
 * (beforePDOut - beforePDWF), plus opening bills of that period or earlier (periodInit), plus the in minus written-off
 * values of the earlier periods of the range. The earlier-period and opening-bill rows are consumed; the other rows
 * stay as detail rows with beginrow 0.
 */
public class BeforePeriodAndInitDataxTransform implements IDataXTransform {

    /** Rows are summed per these keys; the sort order of the reports is calorg, costaccount, material. */
    static final String[] SUM_KEYS = { "calorg", "costaccount", "material" };

    private EstimateDtlRptParam rptParam;

    public BeforePeriodAndInitDataxTransform(EstimateDtlRptParam rptParam, ReportDataCtx ctx) {
        this.rptParam = rptParam;
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        // beginrow is added with 0 before grouping, so passed-through detail rows carry 0 and the
        // reducer's row meta already has the column it sets to 1 on opening rows.
        srcData = srcData.addFields(new Field[] { new Field("beginrow", DataType.IntegerType) }, new Object[] { 0 });
        // The period lists are queried once here and carried by the reducer, which issues no query
        // of its own.
        return srcData.groupBy(SUM_KEYS).reduceGroup(new BeginRowReduceFunction(srcData.getRowMeta(),
                getPeriods(rptParam.getCostAccountIdSet(), rptParam.getStartPeriodNumber(), rptParam.getEndPeriodNumber())));
    }

    /**
     * Period ids per cost account from start to end period number (periodyear*100+periodnumber), in period order,
     * adjustment periods left out.
     */
    public static HashMap<Long, List<Long>> getPeriods(Set<Long> costAccountIds, int startPeriodNumber, int endPeriodNumber) {
        String algoKey = BeforePeriodAndInitDataxTransform.class.getName();
        Map<Long, Set<Long>> accountsByType = new HashMap<>(16);
        // Accounts are grouped by the period type of their calculation policy, so one bd_period
        // query serves them all and each period found is fanned out to every account of its type.
        DataSet accounts = QueryServiceHelper.queryDataSet(algoKey, "cal_bd_costaccount",
                "id,calpolicy.periodtype as periodtype", new QFilter("id", "in", costAccountIds).toArray(), null);
        for (Row account : accounts) {
            accountsByType.computeIfAbsent(account.getLong("periodtype"), k -> new HashSet<>()).add(account.getLong("id"));
        }
        // A period is compared as periodyear*100+periodnumber: period 3 of year y becomes y*100+3,
        // so a range from y*100+1 to y*100+3 takes three periods.
        QFilter q = QFilter.of("periodyear*100+periodnumber >= ?", startPeriodNumber);
        q.and(QFilter.of("periodyear*100+periodnumber <= ?", endPeriodNumber));
        q.and("periodtype", "in", accountsByType.keySet());
        q.and("isadjustperiod", "=", false);
        HashMap<Long, List<Long>> periods = new HashMap<>(16);
        // The result is sorted by periodyear, periodnumber, so each account's list is in time
        // order, which the running balance in reduce relies on.
        DataSet periodSet = QueryServiceHelper.queryDataSet(algoKey, "bd_period", "id,periodtype",
                q.toArray(), "periodyear,periodnumber");
        for (Row period : periodSet) {
            // get never returns null here, because the filter limits periodtype to this map's key
            // set.
            for (Long accountId : accountsByType.get(period.getLong("periodtype"))) {
                periods.computeIfAbsent(accountId, k -> new ArrayList<>()).add(period.getLong("id"));
            }
        }
        // An account with no period in the range has no entry at all.
        return periods;
    }

    /** A row laid out as rowMeta with the key values of template and neutral values elsewhere. */
    static RowX newRow(RowMeta rowMeta, RowX template, String[] keys) {
        // Columns of types other than the four listed stay null; the keys are copied after the
        // defaults, so they override them.
        RowX row = new RowX(rowMeta.getFieldCount());
        for (int i = 0; i < rowMeta.getFieldCount(); i++) {
            DataType type = rowMeta.getField(i).getDataType();
            if (type instanceof StringType) {
                row.set(i, "");
            } else if (type instanceof IntegerType) {
                row.set(i, 0);
            } else if (type instanceof LongType) {
                row.set(i, 0L);
            } else if (type instanceof BigDecimalType) {
                row.set(i, BigDecimal.ZERO);
            }
        }
        for (String key : keys) {
            int idx = rowMeta.getFieldIndex(key);
            row.set(idx, template.get(idx));
        }
        return row;
    }

    static BigDecimal value(RowX row, RowMeta rowMeta, String field) {
        // A null cell reads as zero, so sums never meet a null operand.
        BigDecimal value = row.getBigDecimal(rowMeta.getFieldIndex(field));
        return value == null ? BigDecimal.ZERO : value;
    }

    /** Emits the detail rows of one material and its opening row per period. */
    private static class BeginRowReduceFunction extends GroupReduceFunction {

        private static final long serialVersionUID = 1L;

        private RowMeta rowMeta;
        private HashMap<Long, List<Long>> periods;

        BeginRowReduceFunction(RowMeta rowMeta, HashMap<Long, List<Long>> periods) {
            this.rowMeta = rowMeta;
            this.periods = periods;
        }

        @Override
        public void reduce(Iterable<RowX> rows, Collector collector) {
            int flagIdx = rowMeta.getFieldIndex("blockflag");
            int periodIdx = rowMeta.getFieldIndex("period");
            BigDecimal openQty = BigDecimal.ZERO;
            BigDecimal openAmount = BigDecimal.ZERO;
            // per period: [init qty, init amount, in - written off qty, in - written off amount]
            Map<Long, BigDecimal[]> moves = new HashMap<>(16);
            Set<Long> detailPeriods = new HashSet<>(16);
            RowX template = null;
            for (RowX row : rows) {
                template = template == null ? row : template;
                String flag = row.getString(flagIdx);
                Long period = row.getLong(periodIdx);
                // Pre-range estimates and their earlier write-offs go straight into the opening
                // balance of the first period of the range.
                if ("beforePDOut".equals(flag) || "beforePDWF".equals(flag)) {
                    openQty = openQty.add(value(row, rowMeta, "beforeperiodqty")).subtract(value(row, rowMeta, "beforeperiodwfqty"));
                    openAmount = openAmount.add(value(row, rowMeta, "beforeperiodamount"))
                            .subtract(value(row, rowMeta, "beforeperiodwfamount"));
                    continue;
                }
                // Every remaining row gets a moves entry for its period, even a row whose values
                // are all zero.
                BigDecimal[] move = moves.computeIfAbsent(period, k -> new BigDecimal[] { BigDecimal.ZERO,
                        BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO });
                // Opening bills raise the opening row of their own period and of every later one,
                // but not earlier ones.
                if ("periodInit".equals(flag)) {
                    move[0] = move[0].add(value(row, rowMeta, "initqty"));
                    move[1] = move[1].add(value(row, rowMeta, "initamount"));
                    continue;
                }
                // Detail rows shift the balance only from the next period on: in 5 and written off
                // 2 in period P add 3 to the opening of the period after P.
                move[2] = move[2].add(value(row, rowMeta, "periodinqty")).subtract(value(row, rowMeta, "periodwriteoffqty"));
                move[3] = move[3].add(value(row, rowMeta, "periodinamount"))
                        .subtract(value(row, rowMeta, "periodwriteoffamount"));
                // A period with detail rows gets an opening row even when its balance is zero.
                detailPeriods.add(period);
                collector.collect(row);
            }
            if (template == null) {
                return;
            }
            // The first row's cost account serves the whole group, since costaccount is a grouping
            // key.
            List<Long> accountPeriods = periods.get(template.getLong(rowMeta.getFieldIndex("costaccount")));
            if (accountPeriods == null) {
                // An account outside the queried periods keeps its detail rows but gets no opening
                // rows.
                return;
            }
            BigDecimal qty = openQty;
            BigDecimal amount = openAmount;
            // Worked example: opening 10, period P1 with init 4 and detail in 5, written off 2,
            // then P2. P1 opens at 10 + 4 = 14 and P2 at 14 + 3 = 17.
            for (Long period : accountPeriods) {
                BigDecimal[] move = moves.get(period);
                if (move != null) {
                    qty = qty.add(move[0]);
                    amount = amount.add(move[1]);
                }
                // When the balance is zero and the period has no detail rows, no opening row is
                // written for that period.
                if (qty.signum() != 0 || amount.signum() != 0 || detailPeriods.contains(period)) {
                    RowX begin = newRow(rowMeta, template, SUM_KEYS);
                    begin.set(periodIdx, period);
                    begin.set(rowMeta.getFieldIndex("beginrow"), 1);
                    // blockflag "beginrow" marks the generated row alongside the numeric beginrow
                    // flag.
                    begin.set(flagIdx, "beginrow");
                    begin.set(rowMeta.getFieldIndex("beforeperiodqty"), qty);
                    begin.set(rowMeta.getFieldIndex("beforeperiodamount"), amount);
                    // Display columns are taken from the group's first row when the layout has
                    // them.
                    copyIfPresent(begin, template, "group", "currency", "baseunit");
                    collector.collect(begin);
                }
                // The period's own movement is added after its opening row is written, so it
                // affects only later periods.
                if (move != null) {
                    qty = qty.add(move[2]);
                    amount = amount.add(move[3]);
                }
            }
        }

        private void copyIfPresent(RowX target, RowX template, String... fields) {
            for (String field : fields) {
                // A field that is absent from the layout is skipped, not reported as an error.
                if (rowMeta.hasField(field)) {
                    target.set(rowMeta.getFieldIndex(field), template.get(rowMeta.getFieldIndex(field)));
                }
            }
        }

        @Override
        public RowMeta getResultRowMeta() {
            return rowMeta;
        }
    }
}
