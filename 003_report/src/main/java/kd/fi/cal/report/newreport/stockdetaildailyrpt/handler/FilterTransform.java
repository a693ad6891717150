/*
 * Runs three grouped reduce passes over the report rows: a business object filter, then a
 * parameter-driven filter, both grouped by the same key, then a bill number check grouped by its
 * own key.
 */
package kd.fi.cal.report.newreport.stockdetaildailyrpt.handler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.report.newreport.stockdetaildailyrpt.StockDetailDailyRptParam;
import kd.fi.cal.report.newreport.stockdetaildailyrpt.mapfunction.BillNoFilterReduceGroupFunc;
import kd.fi.cal.report.newreport.stockdetaildailyrpt.mapfunction.BizObjectFilterGroupFunc;
import kd.fi.cal.report.newreport.stockdetaildailyrpt.mapfunction.FilterGroupFunc;

/**
 * 对数据做业务过滤
 */
public class FilterTransform implements IDataXTransform {

    private String[] group;
    private StockDetailDailyRptParam param;
    // 单据编号数据合法性过滤分组
    private String[] billNoDataLegalFilterGroup;

    public FilterTransform(StockDetailDailyRptParam param, String[] group, String[] billNoDataLegalFilterGroup, ReportDataCtx ctx) {
        this.param = param;
        this.group = group;
        this.billNoDataLegalFilterGroup = billNoDataLegalFilterGroup;
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        // Row meta is read from the current srcData before each pass, so each function is built
        // from the columns the previous pass produced.
        srcData = srcData.groupBy(group).reduceGroup(new BizObjectFilterGroupFunc(srcData.getRowMeta()));

        srcData = srcData.groupBy(group).reduceGroup(new FilterGroupFunc(srcData.getRowMeta(), param));
        // These four entity tags, including total rows, go to BillNoFilterReduceGroupFunc; the
        // first three match the bizentityobject values set by the cost record, cost adjustment and
        // cost difference transforms.
        List<String> billEntity = new ArrayList<>(Arrays.asList(new String[]{"cal_costrecord_subentity",
                "cal_costadjust_subentity", "cal_stdcostdiffbill", "total"}));
        srcData = srcData.groupBy(billNoDataLegalFilterGroup).reduceGroup(new BillNoFilterReduceGroupFunc(srcData.getRowMeta(), param, billEntity));
        return srcData;
    }
}
