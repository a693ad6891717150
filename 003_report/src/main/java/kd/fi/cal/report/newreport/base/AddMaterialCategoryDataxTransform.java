package kd.fi.cal.report.newreport.base;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import kd.bos.algo.input.DataSetInput;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JoinDataSetX;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;

/**
 * Adds the materialcategory column: left-joins the param's category rows on material and calorg
 * (and owner when owner is shown). Does nothing unless materialcategory is a shown key column.
 */
public class AddMaterialCategoryDataxTransform implements IDataXTransform {
    private final ReportDataCtx ctx;
    private final CalBaseRptParam reportParam;

    public AddMaterialCategoryDataxTransform(ReportDataCtx ctx, CalBaseRptParam param) {
        this.ctx = ctx;
        this.reportParam = param;
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        Set<String> showKeyCols = ctx.getShowKeyCols();
        // A null key-column set counts as not showing the column, and the input goes out
        // unchanged.
        if (showKeyCols == null || !showKeyCols.contains("materialcategory")) {
            return srcData;
        }
        // The incoming materialcategory is replaced by the joined one.
        List<String> list = new ArrayList<>(Arrays.asList(srcData.getRowMeta().getFieldNames()));
        // Dropped from the left side so the result carries only the joined materialcategory.
        list.remove("materialcategory");
        // The param's data set is null when it prepared no category helper.
        DataSetX groupData = ctx.getCurrentJob().fromInput(new DataSetInput(reportParam.getMaterialCategoryDataSet()));
        // A left join keeps rows without a category; their materialcategory is null.
        JoinDataSetX join = srcData.leftJoin(groupData).on("material", "material").on("calorg", "calorg");
        // Matches the param, which keys category rows by calorg only when owner is not shown.
        if (showKeyCols.contains("owner")) {
            join.on("owner", "owner");
        }
        return join.select(list.toArray(new String[0]), new String[]{"materialcategory"});
    }
}
