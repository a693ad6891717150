/*
 * Sums turnover figures across periods, then groups them again by period key. Rows are first
 * grouped on the shown key columns minus year, month and periodnumber, and that grouping drops
 * those three columns. They are added back with defaults of 0, 0 and an empty string. A map
 * function given the start and end periods then processes each row, and a second grouping on all
 * shown key columns sums the seven amount columns again.
 */
package kd.fi.cal.report.newreport.stockturnoverlrpt.dataxtransform;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algox.DataSetX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.report.newreport.stockturnoverlrpt.function.CalGroupByPeriodMapFuction;

public class CalGroupByPeriodDataXTransform implements IDataXTransform {

    public ReportDataCtx ctx;

    private DynamicObject startPeriod;

    private DynamicObject endPeriod;

    public CalGroupByPeriodDataXTransform(ReportDataCtx ctx, DynamicObject startPeriod, DynamicObject endPeriod) {
        this.ctx = ctx;
        this.startPeriod = startPeriod;
        this.endPeriod = endPeriod;
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        String groupSelect;
        groupSelect = null;
        Set<String> allKeyCols = ctx.getShowKeyCols();
        // With no shown key columns the input is returned unchanged.
        if (allKeyCols != null && allKeyCols.size() > 0) {
            StringBuilder builder = new StringBuilder();
            StringBuilder allbuilder = new StringBuilder();
            for (String keyCol : allKeyCols) {
                // allbuilder keeps every key for the final grouping, while builder leaves out the
                // three period columns for the first grouping.
                allbuilder.append(keyCol);
                allbuilder.append(",");
                if (!"year".equals(keyCol) && !"month".equals(keyCol)
                        && !"periodnumber".equals(keyCol)) {
                    builder.append(keyCol);
                    builder.append(",");
                }
            }
            // Needs at least one shown key besides the period columns, because the last character
            // is cut as the trailing comma.
            groupSelect = builder.substring(0, builder.length() - 1);
            srcData = srcData.groupBy(groupSelect.split(",")).sum("periodbeginamount").sum("periodendamount")
                    .sum("avgstock").sum("salecost").sum("turnrate").sum("turndays").sum("actualcost");

            //添加字段
            List<Field> newfields = new ArrayList<>(16);
            List<Object> fieldsValues = new ArrayList<>(16);
            newfields.add(new Field("year", DataType.IntegerType));
            fieldsValues.add(0);
            newfields.add(new Field("month", DataType.IntegerType));
            fieldsValues.add(0);
            newfields.add(new Field("periodnumber", DataType.StringType));
            fieldsValues.add("");
            // The first groupBy keeps only the keys and the sums, so the period fields are
            // re-added before the map is built on the new row meta.
            srcData = srcData.addFields(newfields.toArray(new Field[0]), fieldsValues.toArray());

            srcData = srcData.map(new CalGroupByPeriodMapFuction(srcData.getRowMeta(), startPeriod, endPeriod));

            groupSelect = allbuilder.substring(0, allbuilder.length() - 1);
            srcData = srcData.groupBy(groupSelect.split(",")).sum("periodbeginamount").sum("periodendamount")
                    .sum("avgstock").sum("salecost").sum("turnrate").sum("turndays").sum("actualcost");
        }

        return srcData;
    }

}
