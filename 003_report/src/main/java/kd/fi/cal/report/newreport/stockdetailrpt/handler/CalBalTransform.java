/*
 * Collapses balance rows to one row per dimension key, adds balance-row columns with defaults, and
 * passes each row through CalBalMapFunc together with the requested period. Grouping happens
 * before the fields are added, so the map function sees only the group keys, the two aggregates
 * and the new columns.
 */
package kd.fi.cal.report.newreport.stockdetailrpt.handler;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.report.newreport.stockdetailrpt.mapfunction.CalBalMapFunc;

public class CalBalTransform implements IDataXTransform {

    private Integer period;

    public CalBalTransform(Integer period) {
        this.period = period;
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {

        // The group key is the balance model's dimension fields plus year, calorg, baseunit,
        // currency, materialmodelnum and materialgroup.
        String dimFields = CalBalanceModelHelper.getDimFields(false).concat(",").concat("year").concat(",").concat("calorg").concat(",").concat("baseunit").concat(",").concat("currency")
            .concat(",").concat("materialmodelnum").concat(",").concat("materialgroup");
        String[] groupSelectField = dimFields.split(",");
        List<String> fixGroup = new ArrayList<>(Arrays.asList(groupSelectField));
        // Within each key, the largest beginning quantity is kept while beginning actual cost is
        // summed. For example, two rows with quantity 5 and cost 100 and 20 become one row with 5
        // and 120.
        srcData = srcData.groupBy(fixGroup.toArray(new String[fixGroup.size()])).max("periodbeginqty").sum("periodbeginactualcost");

        List<Field> fields = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        fields.add(new Field("month", DataType.IntegerType));
        fields.add(new Field("period", DataType.IntegerType));
        fields.add(new Field("bizentityobject", DataType.StringType));
        fields.add(new Field("yearincost", DataType.BigDecimalType));
        fields.add(new Field("yearshow", DataType.StringType));
        // Month and period start at zero and bizentityobject is fixed to balance for every row.
        values.add(0);
        values.add(0);
        values.add("balance");
        values.add(BigDecimal.ZERO);
        values.add("");
        srcData = srcData.addFields(fields.toArray(new Field[0]), values.toArray());

        // Meta is read after addFields so that the map function can locate month, period and the
        // other new columns.
        srcData = srcData.map(new CalBalMapFunc(srcData.getRowMeta(), period));
        return srcData;
    }
}
