/*
 * Appends a string column, materialstandkeycol, holding the constant "1" on every row. It then
 * maps each row through StandardCostPriceMapFunction with the report parameters to set the
 * standard cost price.
 */
package kd.fi.cal.report.newreport.stockagelrpt;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.report.newreport.stockagelrpt.function.StandardCostPriceMapFunction;

/**
 * @description: 标准成本价格设置
 */
public class StandardRangePriceDataxTransform implements IDataXTransform {
    private StockAgeReportBplatParam reportParam;

    public StandardRangePriceDataxTransform(StockAgeReportBplatParam reportParam){
        this.reportParam = reportParam;
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        // 构造物料关键字
        List<Field> materialstandkeycolfields = new ArrayList<>(16);
        // Field and value lists are parallel, so the value at each position fills the field at the
        // same position.
        List<Object> materialstandkeycolvalues = new ArrayList<>(16);
        materialstandkeycolfields.add(new Field("materialstandkeycol", DataType.StringType));
        materialstandkeycolvalues.add("1");
        srcData = srcData.addFields(materialstandkeycolfields.toArray(new Field[0]), materialstandkeycolvalues.toArray());
        //设置标准成本价格
        srcData = srcData.map(new StandardCostPriceMapFunction(srcData.getRowMeta(),reportParam));
        return srcData;
    }
}
