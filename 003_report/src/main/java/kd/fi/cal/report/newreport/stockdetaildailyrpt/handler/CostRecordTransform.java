/*
 * Prepares cost record rows for the daily detail report. It adds nine columns with fixed starting
 * values, lets CostRecordMapFunc fill them using the report parameters, and keeps only rows with a
 * nonzero in or out quantity or amount.
 */
package kd.fi.cal.report.newreport.stockdetaildailyrpt.handler;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.report.newreport.stockdetaildailyrpt.StockDetailDailyRptParam;
import kd.fi.cal.report.newreport.stockdetaildailyrpt.mapfunction.CostRecordMapFunc;

public class CostRecordTransform implements IDataXTransform {

    /**
     * Handed to CostRecordMapFunc for use on every row.
     */
    private StockDetailDailyRptParam param;

    public CostRecordTransform(ReportDataCtx ctx, StockDetailDailyRptParam param) {
        this.param = param;
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        List<Field> fields = new ArrayList<>(16);
        List<Object> values = new ArrayList<>(16);
        fields.add(new Field("unitprice", DataType.BigDecimalType));
        fields.add(new Field("bizentityobject", DataType.StringType));
        fields.add(new Field("priorityorder_first", DataType.StringType));
        fields.add(new Field("srcobject", DataType.StringType));
        fields.add(new Field("audittime", DataType.DateType));
        fields.add(new Field("month", DataType.IntegerType));
        fields.add(new Field("periodinamountbak", DataType.BigDecimalType));
        fields.add(new Field("periodinqtybak", DataType.BigDecimalType));
        fields.add(new Field("yearshow", DataType.StringType));
        values.add(BigDecimal.ZERO);
        values.add("cal_costrecord_subentity");
        values.add("1");
        values.add("costrecord");
        values.add(null);
        values.add(0);
        values.add(BigDecimal.ZERO);
        values.add(BigDecimal.ZERO);
        values.add("");
        // unitprice, periodinamountbak and periodinqtybak start at zero, audittime at null,
        // bizentityobject at cal_costrecord_subentity and srcobject at costrecord. Values match
        // fields by position, so a new field needs its value at the same index.
        srcData = srcData.addFields(fields.toArray(new Field[0]), values.toArray());
        DataSetX costRecord = srcData.map(new CostRecordMapFunc(srcData.getRowMeta(), param));
        // Filtering follows mapping, so a row whose mapped in and out quantities and amounts are
        // all zero is dropped.
        costRecord = costRecord.filter("periodinqty <> 0 or periodinamount <> 0 or periodoutqty <> 0 or periodoutamount <> 0");
        return costRecord;
    }
}
