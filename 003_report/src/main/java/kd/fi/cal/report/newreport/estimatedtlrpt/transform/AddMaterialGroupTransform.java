package kd.fi.cal.report.newreport.estimatedtlrpt.transform;

import kd.bos.algo.input.OrmInput;
import kd.bos.algox.DataSetX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.common.util.ReportUtil;
import kd.fi.cal.report.newreport.estimatedtlrpt.EstimateDtlRptParam;

/**
 * Adds the material group column ("group") of the chosen group standard and keeps only materials in the chosen
 * groups. Nothing is done when neither a standard nor groups are chosen (the group column is then not shown).
 */
public class AddMaterialGroupTransform implements IDataXTransform {

    /** Group standard used when the parameter names none (same default as the estimate summary). */
    private static final long DEFAULT_STANDARD = 730148448254487552L;

    private EstimateDtlRptParam rptParam;
    private ReportDataCtx ctx;

    public AddMaterialGroupTransform(EstimateDtlRptParam rptParam, ReportDataCtx ctx) {
        this.rptParam = rptParam;
        this.ctx = ctx;
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        if (rptParam.isNotShowMaterialGroup()) {
            return srcData;
        }
        DynamicObject standard = rptParam.getMaterialgroupstandard();
        QFilter groupFilter = new QFilter("standard", "=", standard == null ? DEFAULT_STANDARD : standard.getPkValue());
        DynamicObjectCollection groups = rptParam.getMulmaterialgroup();
        // With no groups chosen, only the standard restricts, so every material with a group of
        // that standard is kept.
        if (groups != null && !groups.isEmpty()) {
            groupFilter.and(ReportUtil.getGroupFilter(groups, false, "group.longnumber"));
        }
        DataSetX groupData = ctx.getCurrentJob().fromInput(new OrmInput(getClass().getName(),
                "bd_materialgroupdetail", "material as mgmaterial,group", groupFilter.toArray()));
        // The old group column is dropped so that the select takes "group" only from groupData.
        if (srcData.getRowMeta().hasField("group")) {
            srcData = srcData.removeFields(new String[] { "group" });
        }
        // Materials with no group detail row under the filter drop out, which applies the group
        // choice. A material in more than one matching group yields one row per group.
        return srcData.join(groupData).on("material", "mgmaterial")
                .select(srcData.getRowMeta().getFieldNames(), new String[] { "group" });
    }
}
