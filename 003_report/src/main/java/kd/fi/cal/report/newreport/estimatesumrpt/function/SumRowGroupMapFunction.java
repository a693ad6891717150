/*
 * Collapses each group of report rows into a single summary row with the same layout as the input.
 * The group's rows are loaded into a dataset sorted by period and walked once. Identifying fields
 * come from the first row, and precision, unit and currency come from the row with the highest
 * precision. Opening balances come from the earliest period, inbound and write-off figures are
 * summed, and closing balances come from the latest period. Every column the summary does not fill
 * is set to a zero or empty default for its type, and one row is collected per group.
 */
package kd.fi.cal.report.newreport.estimatesumrpt.function;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import kd.bos.algo.Algo;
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
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.resource.ResManager;

public class SumRowGroupMapFunction extends GroupReduceFunction {

	/**
	 * Layout shared by the input rows, the rebuilt dataset and the output row. Every field index
	 * in reduce is looked up here, so it must hold all the named columns as well as "period".
	 */
	private RowMeta rowMeta;

	public SumRowGroupMapFunction(RowMeta rowMeta) {
		this.rowMeta = rowMeta;
	}


	@Override
	public void reduce(Iterable<RowX> iterable, Collector collector) {
		RowX periodSumRowX = new RowX(rowMeta.getFieldCount());
		int calOrgIdx = rowMeta.getFieldIndex("calorg");
		int costAccountIdx = rowMeta.getFieldIndex("costaccount");
		int materialNumIdx = rowMeta.getFieldIndex("materialnum");
		int precisionIdx = rowMeta.getFieldIndex("precision");
		int baseunitIdx = rowMeta.getFieldIndex("baseunit");
		int amtPrecisionIdx = rowMeta.getFieldIndex("amtprecision");
		int currencyIdx = rowMeta.getFieldIndex("currency");
		int beforeperiodqtyIdx = rowMeta.getFieldIndex("beforeperiodqty");
		int beforeperiodamountIdx = rowMeta.getFieldIndex("beforeperiodamount");
		int periodinqtyIdx = rowMeta.getFieldIndex("periodinqty");
		int periodinamountIdx = rowMeta.getFieldIndex("periodinamount");
		int periodwriteoffqtyIdx = rowMeta.getFieldIndex("periodwriteoffqty");
		int periodwriteoffamountIdx = rowMeta.getFieldIndex("periodwriteoffamount");
		int periodendqtyIdx = rowMeta.getFieldIndex("periodendqty");
		int periodendamountIdx = rowMeta.getFieldIndex("periodendamount");

		Long calorg = null;
		Long costaccount = null;
		// The material number column of the summary row carries this localized label loaded from
		// resources, not a real material number.
		String materialnum = ResManager.loadKDString("总计", "StockEstimateGroupQueryPlugin_19", "fi-cal-report", new Object[0]);
		// Both precisions start at 0 and only a strictly larger value replaces them. If every row
		// has precision 0, baseunit (or currency) stays null.
		int precision = 0;
		int amtprecision = 0;
		Long baseunit = null;
		Long currency = null;
		// Null marks "not yet taken", so the first non-null value is kept. After sorting, that is
		// the opening balance of the earliest period that has one.
		BigDecimal beforeperiodqty = null;
		BigDecimal beforeperiodamount = null;
		BigDecimal periodinqty = BigDecimal.ZERO;
		BigDecimal periodinamount = BigDecimal.ZERO;
		BigDecimal periodwriteoffqty = BigDecimal.ZERO;
		BigDecimal periodwriteoffamount = BigDecimal.ZERO;
		BigDecimal periodendqty = BigDecimal.ZERO;
		BigDecimal periodendamount = BigDecimal.ZERO;
		DataSet dataSet = createDataSet(iterable, rowMeta);
		// Sorting by period lets the loop take opening balances from the first rows and closing
		// balances from the last row.
		dataSet = dataSet.orderBy(new String[]{"period"});
		for (Row row : dataSet) {
			// Rows are rebuilt in rowMeta field order so that the indexes computed above point at
			// the right values.
			RowX rowX=getRowx(row);
			if (calorg == null) {
				calorg = rowX.getLong(calOrgIdx);
			}
			if (costaccount == null) {
				costaccount = rowX.getLong(costAccountIdx);
			}
			// Keeps the highest precision together with the unit of that same row. For precisions
			// 2 (unit A), 4 (unit B) and 3 (unit C), the result is 4 with unit B.
			if (rowX.getInteger(precisionIdx) > precision) {
				precision = rowX.getInteger(precisionIdx);
				baseunit = rowX.getLong(baseunitIdx);
			}
			if (rowX.getInteger(amtPrecisionIdx) > amtprecision) {
				amtprecision = rowX.getInteger(amtPrecisionIdx);
				currency = rowX.getLong(currencyIdx);
			}
			if(beforeperiodqty == null){
				beforeperiodqty = rowX.getBigDecimal(beforeperiodqtyIdx);
			}
			if(beforeperiodamount == null){
				beforeperiodamount = rowX.getBigDecimal(beforeperiodamountIdx);
			}
			// Inbound and write-off figures are summed over all periods. For example, periodinqty
			// values of 5, 3 and 2 give 10.
			periodinqty = periodinqty.add(rowX.getBigDecimal(periodinqtyIdx));
			periodinamount = periodinamount.add(rowX.getBigDecimal(periodinamountIdx));
			periodwriteoffqty = periodwriteoffqty.add(rowX.getBigDecimal(periodwriteoffqtyIdx));
			periodwriteoffamount = periodwriteoffamount.add(rowX.getBigDecimal(periodwriteoffamountIdx));
			// Overwritten on every row, so the value from the latest period remains after the
			// loop.
			periodendqty = rowX.getBigDecimal(periodendqtyIdx);
			periodendamount = rowX.getBigDecimal(periodendamountIdx);
		}

		periodSumRowX.set(calOrgIdx,calorg);
		periodSumRowX.set(costAccountIdx,costaccount);
		periodSumRowX.set(materialNumIdx,materialnum);
		periodSumRowX.set(precisionIdx,precision);
		periodSumRowX.set(baseunitIdx,baseunit);
		periodSumRowX.set(amtPrecisionIdx,amtprecision);
		periodSumRowX.set(currencyIdx,currency);
		periodSumRowX.set(beforeperiodqtyIdx,beforeperiodqty);
		periodSumRowX.set(beforeperiodamountIdx,beforeperiodamount);
		periodSumRowX.set(periodinqtyIdx,periodinqty);
		periodSumRowX.set(periodinamountIdx,periodinamount);
		periodSumRowX.set(periodwriteoffqtyIdx,periodwriteoffqty);
		periodSumRowX.set(periodwriteoffamountIdx,periodwriteoffamount);
		periodSumRowX.set(periodendqtyIdx,periodendqty);
		periodSumRowX.set(periodendamountIdx,periodendamount);

		// Indexes already written above, which the default-filling loop below must skip.
		Set<Integer> existFieldIdSet = new HashSet<>(16);
		existFieldIdSet.add(calOrgIdx);
		existFieldIdSet.add(costAccountIdx);
		existFieldIdSet.add(materialNumIdx);
		existFieldIdSet.add(precisionIdx);
		existFieldIdSet.add(baseunitIdx);
		existFieldIdSet.add(amtPrecisionIdx);
		existFieldIdSet.add(currencyIdx);
		existFieldIdSet.add(periodinqtyIdx);
		existFieldIdSet.add(periodinamountIdx);
		existFieldIdSet.add(periodwriteoffqtyIdx);
		existFieldIdSet.add(periodwriteoffamountIdx);
		existFieldIdSet.add(periodendqtyIdx);
		existFieldIdSet.add(periodendamountIdx);
		existFieldIdSet.add(beforeperiodqtyIdx);
		existFieldIdSet.add(beforeperiodamountIdx);

		// Every other column gets a type default ("", 0, 0L or BigDecimal.ZERO, otherwise null),
		// so the summary row has no unset cells.
		for(int fieldIdx = 0; fieldIdx < rowMeta.getFieldCount(); fieldIdx++){
			if(existFieldIdSet.contains(fieldIdx))
				continue;
			DataType fieldtype = rowMeta.getField(fieldIdx).getDataType();
			if(fieldtype instanceof StringType){
				periodSumRowX.set(fieldIdx,"");
			}else if(fieldtype instanceof IntegerType){
				periodSumRowX.set(fieldIdx,0);
			}else if(fieldtype instanceof LongType){
				periodSumRowX.set(fieldIdx,0L);
			}else if(fieldtype instanceof BigDecimalType){
				periodSumRowX.set(fieldIdx,BigDecimal.ZERO);
			}else{
				periodSumRowX.set(fieldIdx,null);
			}
		}
		collector.collect(periodSumRowX);
	}

	/**
	 * Wraps the group's rows as Object[] arrays so that Algo can build a DataSet with the given
	 * layout, which can then be sorted.
	 */
	public DataSet createDataSet(Iterable<RowX> iterable, RowMeta rowMeta){
		Algo algo = Algo.create("kd.fi.cal.report.newreport.saleestimaterpt.function.SumRowGroupMapFunction");
		Iterator<RowX> funcIterator = iterable.iterator();
		return algo.createDataSet(new RowXIterator(funcIterator), rowMeta);
	}

	/**
	 * The output layout is the input layout, so the summary row can be unioned with detail rows.
	 */
	@Override
	public RowMeta getResultRowMeta() {
		return rowMeta;
	}

	/**
	 * Adapts an iterator of RowX to the Object[] iterator that Algo.createDataSet accepts, by
	 * passing on each row's values array.
	 */
	private static class RowXIterator implements Iterator<Object[]>, Serializable {
		private static final long serialVersionUID = -8990351274825611328L;
		private Iterator<RowX> iterable;


		RowXIterator(Iterator<RowX> iterable) {
			this.iterable = iterable;
		}

		@Override
		public boolean hasNext() {
			return iterable.hasNext();
		}

		@Override
		public Object[] next() {
			return iterable.next().values();
		}
	}
	/**
	 * Copies each field by name into a RowX, in the order of the result layout.
	 */
	private RowX getRowx(Row row){
		//row转RowX
		Field[] fields = getResultRowMeta().getFields();
		Object[] values = new Object[fields.length];
		for(int i=0;i<fields.length;i++){
			values[i]=row.get(fields[i].getName());
		}
		return new RowX(values);
	}

}
