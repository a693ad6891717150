package kd.fi.cal.report.newreport.stockdiffdetaillrpt.dataxtransform;

import java.math.BigDecimal;

import kd.bos.algo.Collector;
import kd.bos.algo.DataSet;
import kd.bos.algo.GroupReduceFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.fi.cal.report.newreport.stockdiffdetaillrpt.StockDiffDetailBplatReportUtil;
import kd.fi.cal.report.newreport.stockdiffdetaillrpt.StockDiffDetailReportParam;

/**
 * Running closing balance per org, cost account and material in booking order: the period opening row
 * (ordercol_second 0) starts the balance from its backed-up opening values, every following row adds its receipts
 * and subtracts its issues (quantity, actual amount, difference and standard amount). The result keeps the
 * columns of the later steps only (as the old report's running balance does): the movement columns, the closing
 * balance, unit cost, bill link and ordercol_second; the backups, the month and the block helper columns go.
 */
public class CalPeriodEndDataxTransform implements IDataTransform {

    private static final String[] SUFFIXES = { "qty", "amount", "differamount", "standardamount" };

    private StockDiffDetailReportParam reportParam;

    public CalPeriodEndDataxTransform(StockDiffDetailReportParam reportParam) {
        this.reportParam = reportParam;
    }

    @Override
    public DataSet doTransform(DataSet dataSet) {
        // The running balance follows this order. The opening row (ordercol_second 0) must come
        // before the bill rows of its period. Bookdate, audittime, billno and entryid fix the
        // order of bills within the period.
        dataSet = dataSet.orderBy(new String[] { "calorg", "costaccount", "material", "year", "period", "ordercol_second",
                "bookdate", "audittime", "billno", "entryid" });
        // Grouping leaves out year and period, so the balance runs across periods and restarts at
        // each opening row. The reduce relies on rows arriving in the order above.
        return dataSet.groupBy(new String[] { "calorg", "costaccount", "material" })
                .reduceGroup(new PeriodEndReduceFunction(dataSet.getRowMeta()))
                .select((StockDiffDetailBplatReportUtil.getTempSelects(reportParam) + ",periodendqty,periodendamount,"
                        + "periodenddifferamount,periodendstandardamount,unitprice,billid,bizentityobject,ordercol_second").split(","));
    }

    private static class PeriodEndReduceFunction extends GroupReduceFunction {

        private static final long serialVersionUID = 1L;

        private RowMeta rowMeta;

        PeriodEndReduceFunction(RowMeta rowMeta) {
            this.rowMeta = rowMeta;
        }

        @Override
        public void reduce(Iterable<Row> rows, Collector collector) {
            BigDecimal[] end = { BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO };
            for (Row row : rows) {
                // All columns are copied, so each emitted row keeps its values with only the
                // closing columns replaced.
                Object[] values = new Object[rowMeta.getFieldCount()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = row.get(i);
                }
                // A null ordercol_second counts as a bill row, not an opening.
                boolean opening = Integer.valueOf(0).equals(row.getInteger("ordercol_second"));
                for (int i = 0; i < SUFFIXES.length; i++) {
                    if (opening) {
                        // The opening replaces the balance; it is not added to it. Example: a
                        // running qty of 10 with opening backup 12 becomes 12.
                        end[i] = value(row, "periodin" + SUFFIXES[i] + "bak");
                    } else {
                        // Example: balance 12 + receipt 5 − issue 3 = 14.
                        end[i] = end[i].add(value(row, "periodin" + SUFFIXES[i]))
                                .subtract(value(row, "periodout" + SUFFIXES[i]));
                    }
                    // Every row, the opening included, gets the balance reached after it.
                    values[rowMeta.getFieldIndex("periodend" + SUFFIXES[i])] = end[i];
                }
                collector.collect(values);
            }
        }

        private BigDecimal value(Row row, String field) {
            BigDecimal value = row.getBigDecimal(field);
            // A null amount or quantity counts as zero in the balance.
            return value == null ? BigDecimal.ZERO : value;
        }

        @Override
        public RowMeta getResultRowMeta() {
            return rowMeta;
        }
    }
}
