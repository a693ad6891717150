/*
 * Adds linetype and sumrow columns, both zero on every row. It then reduces rows by the report's
 * group fields, using the detail or the non-detail diff function depending on isShowdetail.
 * Finally it appends one grand-total row built by AddSumRowGroupFunction.
 */
package kd.fi.cal.report.newreport.invaccountrpt.transform;

import java.math.BigDecimal;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.report.newreport.invaccountrpt.InvAccountRptParam;
import kd.fi.cal.report.newreport.invaccountrpt.function.CalDetailDiffGroupFunction;
import kd.fi.cal.report.newreport.invaccountrpt.function.CalDiffGroupFunction;

/**
 * 计算差异数量并添加合计行
 */
public class CalDiffQtyDataXTransform implements IDataXTransform {

    private InvAccountRptParam rptParam;

    public CalDiffQtyDataXTransform(InvAccountRptParam rptParam, ReportDataCtx ctx) {
        this.rptParam = rptParam;
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        //添加lineType、sumrow列，lineType 0 普通行 1合计行
        srcData = srcData.addFields(new Field[]{new Field("linetype", DataType.BigDecimalType), new Field("sumrow", DataType.BigDecimalType)}
                , new Object[]{BigDecimal.ZERO, BigDecimal.ZERO});

        //是否显示明细
        if (rptParam.isShowdetail()) {
            srcData = srcData.groupBy(rptParam.getGroupFieldSet().toArray(new String[0])).reduceGroup(new CalDetailDiffGroupFunction(srcData.getRowMeta(), rptParam));
        } else {
            srcData = srcData.groupBy(rptParam.getGroupFieldSet().toArray(new String[0])).reduceGroup(new CalDiffGroupFunction(srcData.getRowMeta(), rptParam));
        }
        //合计行
        DataSetX sumDataX = srcData.groupBy(new String[0]).reduceGroup(new AddSumRowGroupFunction(srcData.getRowMeta(), rptParam));
        // The union only appends the total row to the data set; its final position is set by the
        // ordering in ResultDataTransform.
        srcData = srcData.union(sumDataX);
        return srcData;
    }
}
