/*
 * Turns cost record entries into report rows. It adds nine default columns tagged
 * cal_costrecord_subentity and costrecord, fills them through CostRecordMapFunc, and drops rows
 * with no in or out movement. When a not-join-sum range is set in the report parameters, it
 * applies NoInOutCostRecordFilterFunction as a further filter. The zero-movement filter runs
 * first, so the range filter sees only rows that moved.
 */
package kd.fi.cal.report.newreport.stockdetailrpt.handler;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algox.DataSetX;
import kd.bos.util.StringUtils;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.report.newreport.stockdetailrpt.StockDetailRptParam;
import kd.fi.cal.report.newreport.stockdetailrpt.mapfunction.CostRecordMapFunc;
import kd.fi.cal.report.newreport.stockdetailrpt.mapfunction.NoInOutCostRecordFilterFunction;

public class CostRecordTransform implements IDataXTransform {

    /**
     * Supplies the not-join-sum range and the whole parameter set to the range filter.
     */
    private StockDetailRptParam stockDetailParam;

    public CostRecordTransform(ReportDataCtx ctx, StockDetailRptParam stockDetailParam) {
        this.stockDetailParam = stockDetailParam;
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        // Fields and values are paired by position, so the nth value is the default for the nth
        // field.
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
        // Audit time starts as null and month as zero until the map function sets them.
        values.add(null);
        values.add(0);
        values.add(BigDecimal.ZERO);
        values.add(BigDecimal.ZERO);
        values.add("");
        srcData = srcData.addFields(fields.toArray(new Field[0]), values.toArray());
        // 进出数量和金额都为0的行去掉
        DataSetX costRecord = srcData.map(new CostRecordMapFunc(srcData.getRowMeta()));
        // A row is kept if any of the four movement values is non-zero, so a quantity-free amount
        // change still appears.
        costRecord = costRecord.filter("periodinqty <> 0 or periodinamount <> 0 or periodoutqty <> 0 or periodoutamount <> 0");
        // 按不参与汇总范围过滤
        String mulnojoinsumrange = stockDetailParam.getMulnojoinsumrange();
        // A null or empty range skips the extra filter, and every row with movement is returned.
        if(StringUtils.isNotEmpty(mulnojoinsumrange)){
            // The filter is built from the meta after mapping and filtering, which carries the
            // added columns.
            costRecord = costRecord.filter(new NoInOutCostRecordFilterFunction(costRecord.getRowMeta(), stockDetailParam));
        }
        return costRecord;
    }

}
