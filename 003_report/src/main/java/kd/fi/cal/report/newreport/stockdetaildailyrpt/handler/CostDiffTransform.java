/*
 * Handles standard cost difference rows the way the cost adjustment transform handles adjustments:
 * it adds constant tag columns, lets CostDiffMapFunc fill each row from the adjustment name and
 * parameters, and drops rows with no movement.
 */
package kd.fi.cal.report.newreport.stockdetaildailyrpt.handler;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.report.newreport.stockdetaildailyrpt.StockDetailDailyRptParam;
import kd.fi.cal.report.newreport.stockdetaildailyrpt.mapfunction.CostDiffMapFunc;

public class CostDiffTransform implements IDataXTransform {

    private String costAdjustName;
    private StockDetailDailyRptParam param;

    public CostDiffTransform(String costAdjustName, StockDetailDailyRptParam param) {
        this.costAdjustName = costAdjustName;
        this.param = param;
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        List<Field> fields = new ArrayList<>(16);
        List<Object> values = new ArrayList<>(16);
        fields.add(new Field("bizentityobject", DataType.StringType));
        fields.add(new Field("priorityorder_first", DataType.StringType));
        fields.add(new Field("srcobject", DataType.StringType));
        fields.add(new Field("audittime", DataType.DateType));
        fields.add(new Field("month", DataType.IntegerType));
        fields.add(new Field("yearshow", DataType.StringType));
        // bizentityobject is cal_stdcostdiffbill, but srcobject stays costadjustbill, the same
        // source tag the cost adjustment rows carry.
        values.add("cal_stdcostdiffbill");
        values.add("1");
        values.add("costadjustbill");
        values.add(null);
        values.add(0);
        values.add("");
        srcData = srcData.addFields(fields.toArray(new Field[0]), values.toArray());
        // CostDiffMapFunc gets the row meta taken after addFields, so the six new columns are
        // visible to it.
        DataSetX costAdjust = srcData.map((new CostDiffMapFunc(srcData.getRowMeta(), costAdjustName, param)));
        // The filter runs on mapped values: rows whose periodinqty, periodinamount, periodoutqty
        // and periodoutamount are all zero are removed.
        costAdjust = costAdjust.filter("periodinqty <> 0 or periodinamount <> 0 or periodoutqty <> 0 or periodoutamount <> 0");
        return costAdjust;
    }
}
