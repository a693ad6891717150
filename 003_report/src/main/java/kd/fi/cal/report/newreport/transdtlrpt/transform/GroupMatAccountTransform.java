/*
 * Regroups voucher-linked rows by cost account and GL account, but only when rptParam's
 * group-account flag is set; otherwise rows pass through untouched. It adds a linetype column set
 * to zero, sets null ids and indexes to zero, and splits the rows. Rows with a voucher and
 * newvoucherindex 0 are reduced per costaccount and account by GroupMatAccountGroupFunction. Rows
 * without a voucher, or with newvoucherindex 1, are kept as they are and unioned back.
 */
package kd.fi.cal.report.newreport.transdtlrpt.transform;

import java.math.BigDecimal;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.report.newreport.estimatedtlrpt.function.NullToZeroMapFunction;
import kd.fi.cal.report.newreport.transdtlrpt.TransDtlRptParam;
import kd.fi.cal.report.newreport.transdtlrpt.function.GroupMatAccountGroupFunction;

public class GroupMatAccountTransform implements IDataXTransform {

    private TransDtlRptParam rptParam;

    public GroupMatAccountTransform(TransDtlRptParam reportParam) {
        this.rptParam = reportParam;
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        if (!rptParam.isgroupaccount()) {
            return srcData;
        }
        srcData = srcData
                .addFields(new Field[]{new Field("linetype", DataType.BigDecimalType)}, new Object[]{BigDecimal.ZERO});
        // Zeroing runs before the filters, so a row with a null glvoucherid becomes 0 and lands in
        // the unchanged set through glvoucherid = 0l.
        srcData = srcData.map(new NullToZeroMapFunction(srcData.getRowMeta(), new String[]{"hasvoucherbizidx","account",
                "accountsumidx", "material","mataccountsumidx", "glvoucherid", "newvoucherindex", "accountsumidx"}));
        DataSetX hasVoucherDS = srcData.filter("glvoucherid != 0l and newvoucherindex = 0");
        DataSetX otherVoucherDS = srcData.filter("glvoucherid = 0l or newvoucherindex = 1");
        hasVoucherDS = hasVoucherDS.groupBy(new String[]{"costaccount", "account"})
                .reduceGroup(new GroupMatAccountGroupFunction(hasVoucherDS.getRowMeta()));
        return hasVoucherDS.union(otherVoucherDS);
    }
}
