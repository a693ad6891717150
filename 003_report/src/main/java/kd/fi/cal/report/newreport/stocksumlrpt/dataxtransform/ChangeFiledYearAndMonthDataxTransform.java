package kd.fi.cal.report.newreport.stocksumlrpt.dataxtransform;

import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.report.newreport.stockdiffsumlrpt.function.ChangeYearAndMonthMapFuction;

/**
 * Tags every row of a balance block copy with the report period it stands for (year * 100 + period):
 * periodnumber, year and month, so the copies of different periods stay apart after the union.
 */
public class ChangeFiledYearAndMonthDataxTransform implements IDataXTransform {

    private final Integer periodNumber;

    public ChangeFiledYearAndMonthDataxTransform(Integer periodNumber) {
        this.periodNumber = periodNumber;
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        // E.g. 202403 tags the rows as periodnumber 202403, year 2024, month 3.
        return srcData.map(new ChangeYearAndMonthMapFuction(srcData.getRowMeta(), periodNumber));
    }
}
