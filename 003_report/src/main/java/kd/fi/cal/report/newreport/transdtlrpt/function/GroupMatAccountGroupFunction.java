/*
 * Reduces one group of rows into its detail rows plus one summary row. Each input row is emitted
 * after hasvoucherbizidx is set to 1, while five amount columns are summed over the group and also
 * per material through addMatValue. After the loop a new row carries the group's calorg,
 * costaccount, account and localcurrency, a localized label in materialname, the five totals and
 * fixed marker values. It is collected last, so it follows the group's detail rows, and it uses
 * the same RowMeta as the input.
 */
package kd.fi.cal.report.newreport.transdtlrpt.function;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.resource.ResManager;

/**
 *
 * 明细数据原样输出，并增加科目合计行
 */
public class GroupMatAccountGroupFunction extends GroupReduceFunction {

    private RowMeta rowMeta;

    public GroupMatAccountGroupFunction(RowMeta rowMeta){
        this.rowMeta = rowMeta;
    }
    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        int matIdx = rowMeta.getFieldIndex("material");
        int linetypeIdx = rowMeta.getFieldIndex("linetype");
        int hasvoucherbizIdx = rowMeta.getFieldIndex("hasvoucherbizidx");
        int newvoucherIdx = rowMeta.getFieldIndex("newvoucherindex");
        int accountsumIdx = rowMeta.getFieldIndex("accountsumidx");
        int calorgIdx = rowMeta.getFieldIndex("calorg");
        int costAccountIdx = rowMeta.getFieldIndex("costaccount");
        int accountIdx = rowMeta.getFieldIndex("account");
        int materialnameIdx = rowMeta.getFieldIndex("materialname");
        int localcurrencyIdx = rowMeta.getFieldIndex("localcurrency");
        int baseqtyIdx = rowMeta.getFieldIndex("baseqty");
        int standardcostIdx = rowMeta.getFieldIndex("standardcost");
        int actualcostIdx = rowMeta.getFieldIndex("actualcost");
        int debitlocalIdx = rowMeta.getFieldIndex("debitlocal");
        int creditlocalIdx = rowMeta.getFieldIndex("creditlocal");
        // Each dimension is taken from the first row whose value is non-null and later rows never
        // overwrite it, so if rows differ only that first value reaches the summary row.
        Long calorg = null;
        Long costAccount = null;
        Long account = null;
        Long localcurrency = null;
        // Totals start at zero and skip null cells, so a column that is null on every row sums to
        // 0 rather than null; e.g. baseqty 5, null, 3 gives 8.
        BigDecimal allQty = BigDecimal.ZERO;
        BigDecimal allStandardcost = BigDecimal.ZERO;
        BigDecimal allActualcost = BigDecimal.ZERO;
        BigDecimal allDebitlocal = BigDecimal.ZERO;
        BigDecimal allCreditlocal = BigDecimal.ZERO;
        Map<Long, BigDecimal> matQtyMap = new HashMap<>(16);
        Map<Long, BigDecimal> matStandardcostMap = new HashMap<>(16);
        Map<Long, BigDecimal> matActualcostMap = new HashMap<>(16);
        Map<Long, BigDecimal> matDebitlocalMap = new HashMap<>(16);
        Map<Long, BigDecimal> matCreditlocalMap = new HashMap<>(16);

        Iterator<RowX> iterator = iterable.iterator();
        while (iterator.hasNext()) {
            RowX rowX = iterator.next();
            Long matId = rowX.getLong(matIdx);
            if (calorg == null) {
                calorg = rowX.getLong(calorgIdx);
            }
            if (costAccount == null) {
                costAccount = rowX.getLong(costAccountIdx);
            }
            if (account == null) {
                account = rowX.getLong(accountIdx);
            }
            if (localcurrency == null) {
                localcurrency = rowX.getLong(localcurrencyIdx);
            }

            BigDecimal baseQty = rowX.getBigDecimal(baseqtyIdx);
            BigDecimal standardcost = rowX.getBigDecimal(standardcostIdx);
            BigDecimal actualcost = rowX.getBigDecimal(actualcostIdx);
            BigDecimal debitlocal = rowX.getBigDecimal(debitlocalIdx);
            BigDecimal creditlocal = rowX.getBigDecimal(creditlocalIdx);
            if (baseQty != null) {
                allQty = allQty.add(baseQty);
                addMatValue(matQtyMap, matId, baseQty);
            }
            if (standardcost != null) {
                allStandardcost = allStandardcost.add(standardcost);
                addMatValue(matStandardcostMap, matId, standardcost);
            }
            if (actualcost != null) {
                allActualcost = allActualcost.add(actualcost);
                addMatValue(matActualcostMap, matId, actualcost);
            }
            if (debitlocal != null) {
                allDebitlocal = allDebitlocal.add(debitlocal);
                addMatValue(matDebitlocalMap, matId, debitlocal);
            }
            if (creditlocal != null) {
                allCreditlocal = allCreditlocal.add(creditlocal);
                addMatValue(matCreditlocalMap, matId, creditlocal);
            }
            // Set on every detail row, and again on the summary row, so the whole group carries 1
            // in this column.
            rowX.set(hasvoucherbizIdx, 1);
            // 输出明细行
            collector.collect(rowX);
        }
        // 加入科目汇总行数据
        RowX accountSumRowX = new RowX(rowMeta.getFieldCount());
        accountSumRowX.set(calorgIdx, calorg);
        accountSumRowX.set(costAccountIdx, costAccount);
        accountSumRowX.set(accountIdx, account);
        accountSumRowX.set(localcurrencyIdx, localcurrency);
        // The label is loaded through ResManager under key StockEstimateGroupQueryPlugin_19 in
        // fi-cal-report.
        accountSumRowX.set(materialnameIdx, ResManager.loadKDString("科目总计",
                "StockEstimateGroupQueryPlugin_19", "fi-cal-report", new Object[0]));
        accountSumRowX.set(baseqtyIdx, allQty);
        accountSumRowX.set(standardcostIdx, allStandardcost);
        accountSumRowX.set(actualcostIdx, allActualcost);
        accountSumRowX.set(debitlocalIdx, allDebitlocal);
        accountSumRowX.set(creditlocalIdx, allCreditlocal);
        // accountsumidx 1 and newvoucherindex 0 mark this row as the summary; detail rows keep
        // whatever these columns already held.
        accountSumRowX.set(accountsumIdx, 1);
        accountSumRowX.set(newvoucherIdx, 0);
        accountSumRowX.set(hasvoucherbizIdx, 1);
        // linetype is stored as BigDecimal.ONE, so readers of this column must expect a BigDecimal
        // here.
        accountSumRowX.set(linetypeIdx, BigDecimal.ONE);
        collector.collect(accountSumRowX);
    }

    @Override
    public RowMeta getResultRowMeta() {
        return this.rowMeta;
    }


    /**
     * 累加物料维度的金额
     */
    private void addMatValue(Map<Long, BigDecimal> matMap, Long matId, BigDecimal value) {
        // The first value for a material is stored as-is and later ones are added; e.g. 4 then 6
        // for one id leaves 10. A null matId is a valid HashMap key, so rows without a material
        // are summed under null.
        BigDecimal matValue = matMap.get(matId);
        if (matValue == null) {
            matValue = value;
        } else {
            matValue = matValue.add(value);
        }
        matMap.put(matId, matValue);
    }

}
