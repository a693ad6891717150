/*
 * Tags every incoming row as a balance row with a zero opening quantity and blank year text, then
 * lets CalBalanceMapFunc rewrite it for the given period.
 */
package kd.fi.cal.report.newreport.stockdetaildailyrpt.handler;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.report.newreport.stockdetaildailyrpt.mapfunction.CalBalanceMapFunc;

/**
 * 期初数据转换
 */
public class CalBalanceTransform implements IDataXTransform {

    private Integer period;

    public CalBalanceTransform(Integer period) {
        this.period = period;
    }

    /**
     * 期初计算
     */
    @Override
    public DataSetX doTransform(DataSetX srcData) {
        List<Field> fields = new ArrayList<>(16);
        List<Object> values = new ArrayList<>(16);
        fields.add(new Field("periodbeginqty", DataType.BigDecimalType));
        fields.add(new Field("bizentityobject", DataType.StringType));
        fields.add(new Field("yearshow", DataType.StringType));
        values.add(BigDecimal.ZERO);
        values.add("balance");
        values.add("");
        // The row meta is taken after this call, so CalBalanceMapFunc sees the three added
        // columns; the values list must stay in the same order as the fields.
        srcData = srcData.addFields(fields.toArray(new Field[0]), values.toArray());
        //构建期初计算rowMapFunction
        srcData = srcData.map(new CalBalanceMapFunc(srcData.getRowMeta(), period));
        return srcData;
    }
}
