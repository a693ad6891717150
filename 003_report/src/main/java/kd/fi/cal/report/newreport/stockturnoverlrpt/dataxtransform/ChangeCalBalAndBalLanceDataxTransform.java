/*
 * Runs a per-row map over calc-balance and balance rows. The period number and select type are
 * passed unchanged to the map function together with the current row meta.
 */
package kd.fi.cal.report.newreport.stockturnoverlrpt.dataxtransform;

import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.report.newreport.stockturnoverlrpt.function.ChangeCalBalAndBalanceMonthMapFuction;

public class ChangeCalBalAndBalLanceDataxTransform implements IDataXTransform {
	
	private Integer periodnumber;
	private String selectType;

	public ChangeCalBalAndBalLanceDataxTransform(Integer periodnumber, String selectType) {
		this.periodnumber = periodnumber;
		this.selectType = selectType;
	}

	@Override
	public DataSetX doTransform(DataSetX srcData) {
		srcData = srcData.map(new ChangeCalBalAndBalanceMonthMapFuction(srcData.getRowMeta(), periodnumber, selectType));
		return srcData;
	}
}
