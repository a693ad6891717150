/*
 * Sorts the final report rows. Both orders start with newvoucherindex, calorg and costaccount, and
 * end with bookdate, audittime, billnumber, billno and entryseq. When rptParam's group-account
 * flag is set, hasvoucherbizidx (descending), account, accountsumidx and material are sorted after
 * costaccount.
 */
package kd.fi.cal.report.newreport.transdtlrpt.transform;

import kd.bos.algo.DataSet;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.fi.cal.report.newreport.transdtlrpt.TransDtlRptParam;

public class DoOrderTransfrom implements IDataTransform {

    private TransDtlRptParam rptParam;

    public DoOrderTransfrom(TransDtlRptParam reportParam) {
        this.rptParam = reportParam;
    }

    @Override
    public DataSet doTransform(DataSet dataSet) {
        if (rptParam.isgroupaccount()) {
            dataSet = dataSet.orderBy(new String[]{
                    "newvoucherindex", "calorg", "costaccount","hasvoucherbizidx desc", "account","accountsumidx" , "material", "bookdate", "audittime", "billnumber", "billno", "entryseq"});
        } else {
            dataSet = dataSet.orderBy(new String[]{
                    "newvoucherindex", "calorg", "costaccount", "bookdate", "audittime", "billnumber", "billno", "entryseq"});
        }

        return dataSet;
    }
}
