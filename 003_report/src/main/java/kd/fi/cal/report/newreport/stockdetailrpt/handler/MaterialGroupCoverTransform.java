package kd.fi.cal.report.newreport.stockdetailrpt.handler;

import kd.bos.algox.DataSetX;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.report.newreport.stockdetailrpt.StockDetailRptParam;

/**
 * When a material group standard or groups are chosen, AddMaterialGroupTransform has joined the group of the chosen
 * standard as "group"; it covers "materialgroup", so the subtotal rows carry the group the user filtered by.
 */
public class MaterialGroupCoverTransform implements IDataXTransform {

    private StockDetailRptParam param;

    /**
     * ctx is accepted but not kept.
     */
    public MaterialGroupCoverTransform(ReportDataCtx ctx, StockDetailRptParam param) {
        this.param = param;
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        DynamicObjectCollection groups = param.getMulmaterialgroup();
        // A null group collection counts as empty. Either a chosen standard or a non-empty group
        // list triggers the cover.
        boolean noGroup = param.getMaterialgroupstandard() == null && (groups == null || groups.isEmpty());
        // Both the group and materialgroup columns must exist, otherwise the data is returned
        // unchanged.
        if (noGroup || !srcData.getRowMeta().hasField("group") || !srcData.getRowMeta().hasField("materialgroup")) {
            return srcData;
        }
        String[] items = srcData.getRowMeta().getFieldNames();
        for (int i = 0; i < items.length; i++) {
            // Names are matched case-insensitively. The group column itself stays in the
            // selection.
            if ("materialgroup".equalsIgnoreCase(items[i])) {
                items[i] = "group as materialgroup";
            }
        }
        return srcData.select(items);
    }
}
