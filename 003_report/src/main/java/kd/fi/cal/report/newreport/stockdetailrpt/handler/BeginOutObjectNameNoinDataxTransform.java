/*
 * Prepares begin-out cost record rows. It appends nine default columns, tagging every row with
 * cal_costrecord_begin_out and srcobject costrecord, then runs BeginOutObjectNameMapFunction to
 * fill them per row.
 */
package kd.fi.cal.report.newreport.stockdetailrpt.handler;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.report.newreport.stockdetailrpt.mapfunction.BeginOutObjectNameMapFunction;

public class BeginOutObjectNameNoinDataxTransform implements IDataXTransform {

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        // Fields and values are paired by position: the nth value is the default for the nth
        // field, so both lists must stay in the same order and length.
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
        values.add("cal_costrecord_begin_out");
        values.add("1");
        values.add("costrecord");
        // Audit time starts as null and month as zero until the map function sets them.
        values.add(null);
        values.add(0);
        values.add(BigDecimal.ZERO);
        values.add(BigDecimal.ZERO);
        values.add("");
        srcData = srcData.addFields(fields.toArray(new Field[0]), values.toArray());
        // The map function is built from the widened meta so that it can find the columns just
        // added.
        srcData = srcData.map(new BeginOutObjectNameMapFunction(srcData.getRowMeta()));
        return srcData;
    }
}
