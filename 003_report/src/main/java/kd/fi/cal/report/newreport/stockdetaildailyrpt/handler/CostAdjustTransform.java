/*
 * Turns cost adjustment rows into report detail rows. It adds constant tag columns, lets
 * CostAdjustMapFunc fill each row using the adjustment name and report parameters, and keeps only
 * rows with some movement.
 */
package kd.fi.cal.report.newreport.stockdetaildailyrpt.handler;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.report.newreport.stockdetaildailyrpt.StockDetailDailyRptParam;
import kd.fi.cal.report.newreport.stockdetaildailyrpt.mapfunction.CostAdjustMapFunc;

public class CostAdjustTransform implements IDataXTransform {

    /**
     * Passed with param to CostAdjustMapFunc; neither is read in this class.
     */
    private String costAdjustName;
    private StockDetailDailyRptParam param;

    public CostAdjustTransform(String costAdjustName, StockDetailDailyRptParam param) {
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
        values.add("cal_costadjust_subentity");
        values.add("1");
        values.add("costadjustbill");
        values.add(null);
        values.add(0);
        values.add("");
        // In field order each row gets bizentityobject cal_costadjust_subentity,
        // priorityorder_first 1, srcobject costadjustbill, a null audittime, month 0 and empty
        // yearshow; the map step reads the meta after this.
        srcData = srcData.addFields(fields.toArray(new Field[0]), values.toArray());
        DataSetX costAdjust = srcData.map((new CostAdjustMapFunc(srcData.getRowMeta(), costAdjustName, param)));
        // A row survives if any of the four in/out quantities or amounts is nonzero, so a row with
        // all four at 0 is dropped.
        costAdjust = costAdjust.filter("periodinqty <> 0 or periodinamount <> 0 or periodoutqty <> 0 or periodoutamount <> 0");
        return costAdjust;
    }
}
