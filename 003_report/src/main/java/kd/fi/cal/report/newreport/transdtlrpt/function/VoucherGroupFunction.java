/*
 * Collapses each group into its first row: debitlocal and creditlocal become the group sums with
 * nulls counted as zero, and assgrp and description come from the first row, or from the earliest
 * later row with a non-null assgrp. Every other column keeps the first row's values.
 */
package kd.fi.cal.report.newreport.transdtlrpt.function;

import java.math.BigDecimal;
import java.util.Iterator;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;

/**
 * 同组凭证行合并为一行：借贷金额求和，辅助核算取首个非空值
 *
 */
public class VoucherGroupFunction extends GroupReduceFunction {

	private RowMeta rowMeta;

	public VoucherGroupFunction(RowMeta rowMeta) {
		this.rowMeta = rowMeta;
	}

	@Override
	public void reduce(Iterable<RowX> iterable, Collector collector) {
		Iterator<RowX> iterator = iterable.iterator();
		RowX firstRowX = iterator.next();

		int assgrpIdx = rowMeta.getFieldIndex("assgrp");
		int descriptionIdx = rowMeta.getFieldIndex("description");
		int debitlocalIdx = rowMeta.getFieldIndex("debitlocal");
		int creditlocalIdx = rowMeta.getFieldIndex("creditlocal");
		Long assgrp = firstRowX.getLong(assgrpIdx);
		String description = firstRowX.getString(descriptionIdx);
		// Starts at zero instead of the first row's null, so e.g. debits null, 40, 60 sum to 100.
		BigDecimal debitlocal = BigDecimal.ZERO;
		if (firstRowX.getBigDecimal(debitlocalIdx) != null) {
			debitlocal = firstRowX.getBigDecimal(debitlocalIdx);
		}
		BigDecimal creditlocal = BigDecimal.ZERO;
		if (firstRowX.getBigDecimal(creditlocalIdx) != null) {
			creditlocal = firstRowX.getBigDecimal(creditlocalIdx);
		}
		while (iterator.hasNext()) {
			RowX rowX = iterator.next();
			// While assgrp is still null each row overwrites both fields, so if no row has an
			// assgrp, description ends as the last row's; e.g. rows (null,a), (null,b), (7,c) give
			// 7 and c.
			if (assgrp == null) {
				assgrp = rowX.getLong(assgrpIdx);
				description = rowX.getString(descriptionIdx);
			}

			if (rowX.getBigDecimal(debitlocalIdx) != null) {
				debitlocal = debitlocal.add(rowX.getBigDecimal(debitlocalIdx));
			}
			if (rowX.getBigDecimal(creditlocalIdx) != null) {
				creditlocal = creditlocal.add(rowX.getBigDecimal(creditlocalIdx));
			}
		}

		firstRowX.set(assgrpIdx, assgrp);
		firstRowX.set(descriptionIdx, description);
		firstRowX.set(creditlocalIdx, creditlocal);
		firstRowX.set(debitlocalIdx, debitlocal);
		collector.collect(firstRowX);
	}

	@Override
	public RowMeta getResultRowMeta() {
		return rowMeta;
	}

}
