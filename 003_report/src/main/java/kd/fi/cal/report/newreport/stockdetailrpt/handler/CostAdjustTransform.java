/*
 * Turns cost adjustment rows into report rows. It adds nine default columns tagged
 * cal_costadjust_subentity and costadjustbill, applies CostAdjustMapFunc with the given adjustment
 * name, then drops rows in which every in and out quantity and amount is zero.
 */
package kd.fi.cal.report.newreport.stockdetailrpt.handler;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.report.newreport.stockdetailrpt.mapfunction.CostAdjustMapFunc;

public class CostAdjustTransform implements IDataXTransform {

    private String costAdjustName;

    public CostAdjustTransform(String costAdjustName) {
        this.costAdjustName = costAdjustName;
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
        values.add("cal_costadjust_subentity");
        values.add("1");
        values.add("costadjustbill");
        // Audit time starts as null and month as zero until the map function sets them.
        values.add(null);
        values.add(0);
        values.add(BigDecimal.ZERO);
        values.add(BigDecimal.ZERO);
        values.add("");
        srcData = srcData.addFields(fields.toArray(new Field[0]), values.toArray());
        // The map function receives the widened meta and the adjustment name passed to the
        // constructor.
        DataSetX costAdjust = srcData.map(new CostAdjustMapFunc(srcData.getRowMeta(), costAdjustName));
        // A row survives if any of the four movement values is non-zero. For example, an
        // amount-only adjustment with zero quantity is kept.
        costAdjust = costAdjust.filter("periodinqty <> 0 or periodinamount <> 0 or periodoutqty <> 0 or periodoutamount <> 0");
        return costAdjust;
    }
}
