package kd.fi.cal.report.newreport.stockcostgatherrpt.transform;

import java.util.Arrays;

import kd.bos.algo.input.OrmInput;
import kd.bos.algox.DataSetX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.common.util.ReportUtil;
import kd.fi.cal.report.newreport.stockcostgatherrpt.StockCostGatherRptParam;

/**
 * Sets each row's material group ("group") from the group details of the chosen group standard
 * (the product classification standard when none is chosen). The join is inner, so rows whose
 * material lies outside the chosen groups are dropped. Nothing changes when groups are not shown.
 */
public class AddMaterialGroupTransform implements IDataXTransform {

    private final ReportDataCtx ctx;

    public AddMaterialGroupTransform(ReportDataCtx ctx) {
        this.ctx = ctx;
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        StockCostGatherRptParam param = (StockCostGatherRptParam) ctx.getParam(StockCostGatherRptParam.class.getName());
        // Rows pass unchanged, so the group column keeps whatever the block set.
        if (param.isNotShowMaterialGroup()) {
            return srcData;
        }
        // Default standard id, replaced by the chosen standard's primary key.
        Object standardId = 730148448254487552L;
        DynamicObject standard = param.getMaterialgroupstandard();
        if (standard != null) {
            standardId = standard.getPkValue();
        }
        QFilter filter = new QFilter("standard", "=", standardId);
        DynamicObjectCollection groups = param.getMulmaterialgroup();
        if (groups != null && !groups.isEmpty()) {
            // Keeps only details under the chosen groups' long numbers, so materials outside them
            // find no detail and their rows drop out of the inner join.
            filter.and(ReportUtil.getGroupFilter(groups, false, "group.longnumber"));
        }
        DataSetX groupData = ctx.getCurrentJob().fromInput(new OrmInput("handleMaterialGroup", "bd_materialgroupdetail",
                "group,material", filter.toArray()));
        // The source's own group column is dropped so that the joined one takes its place. A
        // material with several details in the standard yields one row per detail.
        String[] srcFields = Arrays.stream(srcData.getRowMeta().getFieldNames()).filter(f -> !"group".equals(f)).toArray(String[]::new);
        return srcData.join(groupData).on("material", "material").select(srcFields, new String[] {"group"});
    }
}
