package kd.fi.cal.report.newreport.stocksumlrpt.dataxtransform;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.algo.input.OrmInput;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JoinDataSetX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.common.util.ReportUtil;
import kd.fi.cal.report.newreport.stocksumlrpt.StockGatherSumReportParam;

/**
 * Fills the material group column "group" from the group details (bd_materialgroupdetail) of the chosen grouping
 * standard (the default standard when none is chosen). With chosen material groups only the materials in those groups
 * (and their child groups) are kept; otherwise rows without a group stay with an empty group. Does nothing unless
 * "group" is a show key.
 */
public class AddMaterialGroupDataxTransform implements IDataXTransform {

    /** The default material grouping standard. */
    static final long DEFAULT_STANDARD = 730148448254487552L;

    private final ReportDataCtx ctx;

    public AddMaterialGroupDataxTransform(ReportDataCtx ctx) {
        this.ctx = ctx;
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        // Without "group" among the show keys the column is never displayed, so the group detail
        // query and the join are skipped.
        if (!ctx.getShowKeyCols().contains("group")) {
            return srcData;
        }
        StockGatherSumReportParam reportParam = (StockGatherSumReportParam) ctx
                .getParam(StockGatherSumReportParam.class.getName());
        QFilter filter = new QFilter("standard", "=", getStandardId(reportParam));
        DynamicObjectCollection groups = reportParam.getMulmaterialgroup();
        // An empty collection counts as no chosen groups, so every row is kept.
        boolean byGroups = groups != null && !groups.isEmpty();
        if (byGroups) {
            // The chosen groups narrow the group details, so the inner join below keeps only
            // materials inside those groups.
            filter.and(ReportUtil.getGroupFilter(groups, false, "group.longnumber"));
        }
        DataSetX groupData = ctx.getCurrentJob().fromInput(new OrmInput(getClass().getName(),
                "bd_materialgroupdetail", "material,group", filter.toArray()));
        List<String> fields = new ArrayList<>(Arrays.asList(srcData.getRowMeta().getFieldNames()));
        // "group" is left out of the source columns so the joined group column takes its place
        // instead of appearing twice.
        fields.remove("group");
        // With chosen groups an inner join drops materials outside them. Otherwise a left join
        // keeps every row, with an empty group where the material has no detail under the
        // standard.
        JoinDataSetX join = byGroups ? srcData.join(groupData) : srcData.leftJoin(groupData);
        return join.on("material", "material").select(fields.toArray(new String[0]), new String[] { "group" });
    }

    /**
     * Shared with AddMaterialGroupInfoDataxTransform so that both transforms read groups of the
     * same standard.
     */
    static Object getStandardId(StockGatherSumReportParam reportParam) {
        DynamicObject standard = reportParam.getMaterialgroupstandard();
        return standard == null ? Long.valueOf(DEFAULT_STANDARD) : standard.getPkValue();
    }
}
