package kd.fi.cal.report.newreport.stocksumlrpt.dataxtransform;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.report.newreport.stocksumlrpt.BplatReportUtil;

/**
 * Sets the opening, receipt, issue and closing unit prices of the grouped rows to amount / quantity, and to 0 where
 * the quantity is 0.
 */
public class ChangeFiledPriceDataxTransform implements IDataXTransform {

    private static final String[] PREFIXES = { "periodbegin", "periodin", "periodout", "periodend" };

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        List<String> items = new ArrayList<>(32);
        for (String field : srcData.getRowMeta().getFieldNames()) {
            // Existing period prices are dropped and recomputed below; after grouping they no
            // longer match the summed amounts. The price columns therefore move to the end of the
            // row.
            if (!field.endsWith("price") || !field.startsWith("period")) {
                items.add(field);
            }
        }
        for (String prefix : PREFIXES) {
            items.add(BplatReportUtil.getPriceSelect(prefix + "amount", prefix + "qty") + " as " + prefix + "price");
        }
        return srcData.select(items.toArray(new String[0]));
    }
}
