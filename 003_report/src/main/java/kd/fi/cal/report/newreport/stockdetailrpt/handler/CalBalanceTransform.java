/*
 * Widens balance rows with beginning quantity and cost, three price columns, a balance tag and an
 * empty year label. Each row then goes through CalBalanceMapFunc together with the requested
 * period. Unlike CalBalTransform, nothing is grouped first.
 */
package kd.fi.cal.report.newreport.stockdetailrpt.handler;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.report.newreport.stockdetailrpt.mapfunction.CalBalanceMapFunc;

public class CalBalanceTransform implements IDataXTransform {

    private Integer period;

    public CalBalanceTransform(Integer period) {
        this.period = period;
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        // Fields and values are paired by position, so the nth value is the default for the nth
        // field.
        List<Field> fields = new ArrayList<>(16);
        List<Object> values = new ArrayList<>(16);
        fields.add(new Field("periodbeginqty", DataType.BigDecimalType));
        fields.add(new Field("periodbeginactualcost", DataType.BigDecimalType));
        fields.add(new Field("bizentityobject", DataType.StringType));
        fields.add(new Field("periodinprice", DataType.BigDecimalType));
        fields.add(new Field("periodoutprice", DataType.BigDecimalType));
        fields.add(new Field("periodendprice", DataType.BigDecimalType));
        fields.add(new Field("yearshow", DataType.StringType));
        values.add(BigDecimal.ZERO);
        values.add(BigDecimal.ZERO);
        // Every row is tagged balance before the map function runs.
        values.add("balance");
        values.add(BigDecimal.ZERO);
        values.add(BigDecimal.ZERO);
        values.add(BigDecimal.ZERO);
        values.add("");
        srcData = srcData.addFields(fields.toArray(new Field[0]), values.toArray());

        // The map function is built from the widened meta so that it can locate the added columns.
        srcData = srcData.map(new CalBalanceMapFunc(srcData.getRowMeta(), period));
        return srcData;
    }
}
