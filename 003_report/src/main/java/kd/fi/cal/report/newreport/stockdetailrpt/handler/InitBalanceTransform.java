package kd.fi.cal.report.newreport.stockdetailrpt.handler;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;

/**
 * Init bill rows ("initbalance"): they add nothing to a period; their receipts and issues of the year before the
 * start (cost plus cost difference) later go into the year subtotal. They get the same helper fields as the other
 * blocks, with month taken from the period.
 */
public class InitBalanceTransform implements IDataXTransform {

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        Field[] fields = { new Field("unitprice", DataType.BigDecimalType), new Field("bizentityobject", DataType.StringType),
                new Field("priorityorder_first", DataType.StringType), new Field("srcobject", DataType.StringType),
                new Field("audittime", DataType.DateType), new Field("periodinamountbak", DataType.BigDecimalType),
                new Field("periodinqtybak", DataType.BigDecimalType), new Field("yearshow", DataType.StringType) };
        // These values are in the same order as the fields above. audittime stays null and
        // yearshow empty.
        Object[] values = { BigDecimal.ZERO, "initbalance", "1", "initbill", null, BigDecimal.ZERO, BigDecimal.ZERO, "" };
        srcData = srcData.addFields(fields, values);
        RowMeta rowMeta = srcData.getRowMeta();
        List<String> items = new ArrayList<>(Arrays.asList(rowMeta.getFieldNames()));
        // Removing an absent month is a no-op. Either way month is re-added at the end of the
        // column list.
        items.remove("month");
        items.add(rowMeta.hasField("period") ? "period as month" : "0 as month");
        if (rowMeta.hasField("yearinactualcost") && rowMeta.hasField("yearincost") && rowMeta.hasField("yearincostdiff")) {
            // Actual cost is replaced only when all three columns exist. For example, yearincost
            // 100 and yearincostdiff -5 give yearinactualcost 95.
            items.set(items.indexOf("yearinactualcost"), "yearincost + yearincostdiff as yearinactualcost");
        }
        if (rowMeta.hasField("yearissueactualcost") && rowMeta.hasField("yearissuecost") && rowMeta.hasField("yearissuecostdiff")) {
            items.set(items.indexOf("yearissueactualcost"), "yearissuecost + yearissuecostdiff as yearissueactualcost");
        }
        return srcData.select(items.toArray(new String[0]));
    }
}
