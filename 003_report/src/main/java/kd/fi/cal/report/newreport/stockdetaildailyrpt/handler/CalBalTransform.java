/*
 * Collapses opening-balance rows to one row per dimension group, adds the columns a balance row
 * needs, then lets CalBalMapFunc rewrite each row for the given period.
 */
package kd.fi.cal.report.newreport.stockdetaildailyrpt.handler;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.report.newreport.stockdetaildailyrpt.mapfunction.CalBalMapFunc;

public class CalBalTransform implements IDataXTransform {

    private Integer period;

    public CalBalTransform(Integer period) {
        this.period = period;
    }

    /**
     * 期初计算
     */
    @Override
    public DataSetX doTransform(DataSetX srcData) {
        // The group key is the helper's dimension field list plus year, calorg, baseunit,
        // currency, materialmodelnum and materialgroup, joined by commas.
        String dimFields = CalBalanceModelHelper.getDimFields(false)
                .concat(",").concat("year").concat(",").concat("calorg").concat(",").concat("baseunit").concat(",").concat("currency").concat(",").concat("materialmodelnum").concat(",").concat("materialgroup");
        // Within a group the quantity takes the maximum while the cost is summed: rows with qty 10
        // and 10 and cost 5 and 3 give qty 10 and cost 8.
        String[] groupSelectField = dimFields.split(",");
        //分组字段
        List<String> fixGroup = new ArrayList<>(Arrays.asList(groupSelectField));
        //期初计算
        srcData = srcData.groupBy(fixGroup.toArray(new String[fixGroup.size()]))
                .max("periodbeginqty")
                .sum("periodbeginactualcost");
        //添加字段
        List<Field> fields = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        fields.add(new Field("month",DataType.IntegerType));
        fields.add(new Field("period",DataType.IntegerType));
        fields.add(new Field("bizentityobject",DataType.StringType));
        fields.add(new Field("yearincost",DataType.BigDecimalType));
        fields.add(new Field("yearshow",DataType.StringType));
        values.add(0);
        values.add(0);
        values.add("balance");
        values.add(BigDecimal.ZERO);
        values.add("");
        // Values pair with fields by position, so month, period, bizentityobject, yearincost and
        // yearshow get 0, 0, "balance", zero and "". The row meta is read after this, so the map
        // sees them.
        srcData = srcData.addFields(fields.toArray(new Field[0]),values.toArray());
        //构建期初计算rowMapFunction
        srcData = srcData.map(new CalBalMapFunc(srcData.getRowMeta(),period));
        return srcData;
    }
}
