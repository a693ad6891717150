/*
 * Adds per-period actual unit prices and price differences to each row through three successive
 * select passes, then optionally drops rows. Each pass appends computed columns to the current
 * field list. A later pass can reference columns created by an earlier one, which is why
 * beginandinactualprice is built before the two difference prices. The report parameter supplies
 * only the switch that limits output to sum rows.
 */
package kd.fi.cal.report.newreport.stockdiffsumlrpt.dataxtransform;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.datatype.BigDecimalType;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.fi.cal.report.newreport.stockdiffsumlrpt.StockDiffGatherSumReportParam;

/**
 * 计算收发结存实际单价金额,增加期间实际单价和差异单价字段
 *
 */
public class AddActualDiffPriceRowDataxTransform implements IDataTransform {
	private StockDiffGatherSumReportParam reportParam;


	public AddActualDiffPriceRowDataxTransform(StockDiffGatherSumReportParam reportParam) {
		this.reportParam = reportParam;
	}

	public DataSet doTransform(DataSet dataSet) {
		String[] fieldNames = dataSet.getRowMeta().getFieldNames();
		List<String> fieldsList = new ArrayList<>(Arrays.asList(fieldNames));

		//期间结存实际单价
		fieldsList.add("case when periodendqty != 0 then periodendamount / periodendqty else 0 end as periodendactualprice");
		//期间期初实际单价
		fieldsList.add("case when periodbeginqty != 0 then periodbeginamount / periodbeginqty else 0 end as periodbeginactualprice");
		//期间入库实际单价
		fieldsList.add("case when periodinqty != 0 then periodinamount / periodinqty else 0 end as periodinactualprice");
		//期间出库实际单价
		fieldsList.add("case when periodoutqty != 0 then periodoutamount / periodoutqty else 0 end as periodoutactualprice");
		// Materializes the four prices so the next select can refer to them by name. Each price is
		// amount divided by quantity, or 0 when the quantity is 0; for example, amount 150 over
		// quantity 3 gives 50.
		dataSet = dataSet.select(fieldsList.toArray(new String[fieldsList.size()]));

		List<String> fieldsListStr =  new ArrayList<>(Arrays.asList(dataSet.getRowMeta().getFieldNames()));
		//期间期初入库平均实际单价
		fieldsListStr.add("case when (periodbeginqty + periodinqty) != 0 then (periodbeginamount + periodinamount) / (periodbeginqty + periodinqty) else 0 end as beginandinactualprice");

		// Weighted average of opening stock and receipts: opening 100 for 2 units plus receipts
		// 200 for 3 units gives 300 / 5 = 60.
		dataSet = dataSet.select(fieldsListStr.toArray(new String[fieldsListStr.size()]));

		fieldsListStr =  new ArrayList<>(Arrays.asList(dataSet.getRowMeta().getFieldNames()));
		//结存差异单价
		fieldsListStr.add("case when periodendqty != 0 then (periodendactualprice - beginandinactualprice) else 0 end as enddiffactualprice");
		//出库差异单价
		fieldsListStr.add("case when periodoutqty != 0 then (periodoutactualprice - beginandinactualprice) else 0 end as outdiffactualprice");
		// The differences subtract that average, so an ending price of 66 gives 66 - 60 = 6; a row
		// with zero ending or zero outbound quantity gets 0 instead.
		dataSet = dataSet.select(fieldsListStr.toArray(new String[fieldsListStr.size()]));


		dataSet.getRowMeta().getField("enddiffactualprice").setDataType(new BigDecimalType());
		dataSet.getRowMeta().getField("outdiffactualprice").setDataType(new BigDecimalType());

		boolean onlyShowSumRow = reportParam.isOnlyShowSumRow();
		// Keeps only rows with a nonzero ordercol or ordercol1; with the switch off, every row
		// passes through.
		if (onlyShowSumRow) {
			dataSet = dataSet.filter("ordercol <> 0 or ordercol1 <> 0");
		}
		return dataSet;		
	}
}
