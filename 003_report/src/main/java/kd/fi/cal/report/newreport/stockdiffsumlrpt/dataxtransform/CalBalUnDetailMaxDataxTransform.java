/*
 * Fills in rows for periods in which a record had no receipts or issues, then totals opening,
 * receipt, issue and ending quantities and amounts. The key columns come from the report
 * configuration plus the shown keys. After an optional first collapse, only accounttype 'D' rows
 * are kept, and each row's periodnumber and endperiod decide which filter periods need a copy of
 * it. unionMap gathers the fids to copy for each period; those copies are unioned back before the
 * rows are cut to the filter range and grouped. getPeriodNumberList and cacheUnionMap serve only
 * this padding step.
 */
package kd.fi.cal.report.newreport.stockdiffsumlrpt.dataxtransform;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algox.DataSetX;
import kd.bos.orm.query.QFilter;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.util.ReportUtil;
import kd.fi.cal.report.newreport.stockdiffsumlrpt.StockDiffBplatReportUtil;
import kd.fi.cal.report.newreport.stockdiffsumlrpt.StockDiffGatherSumReportParam;
import kd.fi.cal.report.newreport.stockdiffsumlrpt.function.ChangeYearAndMonthMapFuction;
import kd.fi.cal.report.newreport.stockdiffsumlrpt.function.InsertZeroInOutPeriodGroupFunction;

/**
 * 补齐无收发的期间行,并汇总期初、收、发、结存的数量和金额
 *
 */
public class CalBalUnDetailMaxDataxTransform implements IDataXTransform {
	private StockDiffGatherSumReportParam reportParam;
	private ReportDataCtx ctx;

	public CalBalUnDetailMaxDataxTransform(StockDiffGatherSumReportParam reportParam, ReportDataCtx ctx) {
		this.reportParam = reportParam;
		this.ctx = ctx;
	}

	public DataSetX doTransform(DataSetX srcData) {
		boolean showdetail = reportParam.isShowdetail();
		String groupSelectDetail = null;
		String groupSelect = null;
        String groupSelectUndetail = null;
		StringBuilder builderDetail = new StringBuilder();
		StringBuilder builderGroup = new StringBuilder();

		Set<String> allKeyCols = ReportUtil.filterBigtableCols(ctx.getReportConf(),
				colConf -> "A".equals(colConf.getCalType()));
		// Key columns are those whose configured calculation type is A, plus the shown key
		// columns. endperiod, mversion and accounttype go into the detail grouping only, so the
		// final grouping merges rows that differ only in them.
		if (allKeyCols != null && allKeyCols.size() > 0) {
			allKeyCols.addAll(ctx.getShowKeyCols());
			for (String keyCol : allKeyCols) {
				builderDetail.append(keyCol);
				builderDetail.append(",");
				if ("endperiod".equals(keyCol) || "mversion".equals(keyCol) || "accounttype".equals(keyCol)) {
					continue;
				}
				builderGroup.append(keyCol);
				builderGroup.append(",");
			}
		}
		// Without detail, rows are first collapsed over every key column. max keeps a quantity
		// repeated on several rows of one group from being added up, while amounts are summed. The
		// cost element columns, which the grouping drops, are then put back holding a single space
		// so the row layout keeps them.
		if(!showdetail){
			// Drops the trailing comma; this relies on at least one key column having been
			// appended.
			groupSelectDetail =  builderDetail.substring(0,builderDetail.length()-1);
			srcData = srcData.groupBy(groupSelectDetail.split(",")).max("fid")
					.max("periodbeginqty").sum("periodbeginamount").sum("periodbegindifferamount").sum("periodbeginstandardamount")
					.max("periodinqty").sum("periodinamount").sum("periodindifferamount").sum("periodinstandardamount")
					.max("periodoutqty").sum("periodoutamount").sum("periodoutdifferamount").sum("periodoutstandardamount")
					.max("periodendqty").sum("periodendamount").sum("periodenddifferamount").sum("periodendstandardamount");

			List<Field> newfields = new ArrayList<>(16);
			List<Object> fieldsValues = new ArrayList<>(16);

			newfields.add(new Field("costelementnumber", DataType.StringType));
			fieldsValues.add(" ");
			newfields.add(new Field("costelementname", DataType.StringType));
			fieldsValues.add(" ");
			newfields.add(new Field("costsubelementnumer", DataType.StringType));
			fieldsValues.add(" ");
			newfields.add(new Field("costsubelementname", DataType.StringType));
			fieldsValues.add(" ");

			srcData = srcData.addFields(newfields.toArray(new Field[0]), fieldsValues.toArray());
		}
		srcData = srcData.filter("accounttype = 'D'");

		// All rows go into one group with an empty key, so the reduce function sees the whole set
		// at once; the result is materialized as a DataSet so it can be iterated row by row.
		DataSetX dataSetX1 = srcData.groupBy(new String[]{})
				.reduceGroup(new InsertZeroInOutPeriodGroupFunction(srcData.getRowMeta()));
		DataSet dataSet = StockDiffBplatReportUtil.createDataSet(ctx, dataSetX1);
		Map<Integer,StringBuilder> unionMap = new HashMap<>();
		int filter_startPeriodNumber = reportParam.getFilter_startPeriodNumber();
		int filter_endPeriodNumber = reportParam.getFilter_endPeriodNumber();
		for (Row row : dataSet) {
			int periodNumber = row.getInteger("periodnumber");
			int endPeriodNumber = row.getInteger("endperiod");
			long id = row.getLong("fid");
			//设置union关联的行
			if (periodNumber == 0 && endPeriodNumber == 999999) {
				List<Integer> periodList = getPeriodNumberList(filter_startPeriodNumber, filter_endPeriodNumber);
				for (int i = 0; i < periodList.size(); i++) {
					cacheUnionMap(id, periodList.get(i),unionMap);
				}
			}

			// periodnumber 0 with an endperiod after the filter start takes the whole filter range
			// if endperiod lies beyond the filter end. Otherwise it takes the range from filter
			// start to endperiod without the last listed entry; for example, list 1-4, filter 1-4
			// and endperiod 3 give periods 1 and 2.
			if(periodNumber == 0 && endPeriodNumber != 999999 && endPeriodNumber > filter_startPeriodNumber){
				if (filter_endPeriodNumber < endPeriodNumber) {
					List<Integer> periodList = getPeriodNumberList(filter_startPeriodNumber, filter_endPeriodNumber);
					for (int i = 0; i < periodList.size(); i++) {
						cacheUnionMap(id, periodList.get(i),unionMap);
					}
				}else{
					List<Integer> periodList = getPeriodNumberList(filter_startPeriodNumber, endPeriodNumber);
					for (int i=0; i < periodList.size() -1; i++) {
						cacheUnionMap(id, periodList.get(i),unionMap);
					}
				}
			}
			// With both bounds set, index 0 is skipped, and the last entry is skipped too when
			// endperiod is within the filter. For example, list 1-4, filter 1-4, periodnumber 1
			// and endperiod 4 give periods 2 and 3.
			if( periodNumber != 0 && endPeriodNumber != 999999){
				if ( filter_endPeriodNumber < endPeriodNumber) {
					List<Integer> periodList = getPeriodNumberList(periodNumber, filter_endPeriodNumber);
					for (int i = 1; i < periodList.size(); i++) {
						cacheUnionMap(id, periodList.get(i),unionMap);
					}
				}else{
					List<Integer> periodList = getPeriodNumberList(periodNumber, endPeriodNumber);
					for (int i=1; i < periodList.size()-1; i++) {
						cacheUnionMap(id, periodList.get(i),unionMap);
					}
				}
			}
			// endperiod 999999 with a start before the filter end takes every listed period after
			// the first, up to the filter end; for example, periodnumber 2 with filter end 4 gives
			// 3 and 4.
			if( periodNumber != 0 && endPeriodNumber == 999999 && periodNumber < filter_endPeriodNumber){
				List<Integer> periodList = getPeriodNumberList(periodNumber, filter_endPeriodNumber);
				for (int i = 1; i < periodList.size(); i++) {
					cacheUnionMap(id, periodList.get(i),unionMap);
				}
			}

		}

		// The same single-group reduction runs again on srcData, which is unchanged since
		// dataSetX1, to supply the rows to copy. For each period, the rows whose fid was cached
		// there are mapped with that period number and appended by union.
		DataSetX dataSetX2 = srcData.groupBy(new String[]{})
				.reduceGroup(new InsertZeroInOutPeriodGroupFunction(srcData.getRowMeta()));
        for ( Map.Entry<Integer, StringBuilder> entry : unionMap.entrySet()){
			String id = entry.getValue().toString();
			DataSetX zeroInOutDataSet = dataSetX2.filter("fid in ("+id+")");
			zeroInOutDataSet = zeroInOutDataSet.map(new ChangeYearAndMonthMapFuction(zeroInOutDataSet.getRowMeta(),entry.getKey()));
			srcData = srcData.union(zeroInOutDataSet);
		}

		// This range filter runs after the union, so it applies to copied rows as well as original
		// ones; both bounds are inclusive.
		QFilter q = new QFilter("periodnumber", ">=", filter_startPeriodNumber);
		q.and("periodnumber", "<=", filter_endPeriodNumber);
		srcData = srcData.filter(q.toString());
		
		// The undetail key list is cut before the cost element names are appended; builderGroup
		// already ends with a comma, so the append still yields a well-formed list.
		groupSelectUndetail = builderGroup.substring(0, builderGroup.length() - 1);
        builderGroup.append("costelementname,costelementnumber,costsubelementname,costsubelementnumer");
		groupSelect =  builderGroup.toString();
		// Without detail, the final grouping leaves out the cost element columns and again takes
		// the max of quantities; with detail, it keeps those columns and sums quantities too.
		if(!showdetail){//如果不显示详细期间
            srcData = srcData.groupBy(groupSelectUndetail.split(","))
					.max("periodbeginqty").sum("periodbeginamount").sum("periodbegindifferamount").sum("periodbeginstandardamount")
					.max("periodinqty").sum("periodinamount").sum("periodindifferamount").sum("periodinstandardamount")
					.max("periodoutqty").sum("periodoutamount").sum("periodoutdifferamount").sum("periodoutstandardamount")
					.max("periodendqty").sum("periodendamount").sum("periodenddifferamount").sum("periodendstandardamount");
		}  else{// 汇总维度最小到期间维度
			srcData = srcData.groupBy(groupSelect.split(",")).sum("periodbeginqty").sum("periodbeginamount")
					.sum("periodbegindifferamount").sum("periodbeginstandardamount").sum("periodinqty")
					.sum("periodinamount").sum("periodindifferamount").sum("periodinstandardamount")
					.sum("periodoutqty").sum("periodoutamount").sum("periodoutdifferamount").sum("periodoutstandardamount")
					.sum("periodendqty").sum("periodendamount").sum("periodenddifferamount").sum("periodendstandardamount");
		}
		return srcData;
	}

	/**
	 * Builds a comma-separated fid list per period for the later fid in (...) filter; for example,
	 * ids 5 then 9 under period 2 give "5,9". A repeated id is appended again, not skipped.
	 */
	private void cacheUnionMap(long id, int period,Map<Integer,StringBuilder> unionMap){
		if (unionMap.containsKey(period)) {
			StringBuilder sb =  unionMap.get(period);
			sb.append(",").append(id);
		}else{
			StringBuilder sb = new StringBuilder();
			sb.append(id);
			unionMap.put(period, sb);
		}
	}

	/**
	 * Returns the entries of the parameter's period list that fall between start and end
	 * inclusive, in list order. The result is empty when start exceeds end or nothing matches, and
	 * then the callers' loops add nothing.
	 */
	private List<Integer> getPeriodNumberList(int startPeriod, int endPeriod) {
		List<Integer> list = new ArrayList<>();
		List<Integer> periodNumberList = reportParam.getPeriodNumberList();
		for (Integer integer : periodNumberList) {
			int period = integer;
			if (period >= startPeriod && period <= endPeriod) {
				list.add(period);
			}
		}
		return list;
	}
}
