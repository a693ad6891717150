/*
 * Restricts report rows to materials listed in the material group details once a group standard or
 * a group list is chosen. It reads bd_materialgroupdetail through the current job's ORM input,
 * filtered by standard and, when given, by the chosen groups' long numbers. It then narrows that
 * data by the from/to material numbers and joins the source rows to it on material. With neither a
 * standard nor groups chosen, the input is returned unchanged.
 */
package kd.fi.cal.report.newreport.stockdetaildailyrpt.mapfunction;

import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.input.OrmInput;
import kd.bos.algox.DataSetX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.common.util.ReportUtil;
import kd.fi.cal.report.newreport.stockdetaildailyrpt.StockDetailDailyRptParam;

/**
 * 物料分组转换
 *
 */
public class AddMaterialGroupTransform implements IDataXTransform {
    private ReportDataCtx ctx;
    private StockDetailDailyRptParam param;

    public AddMaterialGroupTransform(StockDetailDailyRptParam param, ReportDataCtx ctx){
        this.ctx = ctx;
        this.param = param;
    }
    @Override
    public DataSetX doTransform(DataSetX srcData) {
        DynamicObject materialgroupstandard1 = param.getMaterialgroupstandard();
        DynamicObjectCollection mulmaterialgroup = param.getMulmaterialgroup();
        // True only when no standard is set and the group list is null or empty.
        boolean notShowMaterialGroup = (materialgroupstandard1 == null && (mulmaterialgroup == null || mulmaterialgroup.size() < 1));

        if (notShowMaterialGroup) {
            return srcData;
        }

        // Fixed standard id used when only groups are chosen; replaced by the chosen standard's
        // primary key when one is set.
        Object pkValue = 730148448254487552L;
        DynamicObject materialgroupstandard = param.getMaterialgroupstandard();
        if (materialgroupstandard != null) {
            pkValue = materialgroupstandard.getPkValue();
        }
        QFilter filter = new QFilter("standard", "=", pkValue);
        DynamicObjectCollection materialgroup = param.getMulmaterialgroup();
        if (materialgroup != null && materialgroup.size() > 0) {
            filter.and(ReportUtil.getGroupFilter(materialgroup, false, "group.longnumber"));
        }
        OrmInput input = new OrmInput("handleMaterialGroup", "bd_materialgroupdetail", "group,group.number as groupnumber,material,material.number as materialnumber,material.materialtype as materialtype", filter.toArray());
        DataSetX groupData = ctx.getCurrentJob().fromInput(input);

        groupData = groupData.orderBy(new String[]{"group desc"});

        QFilter materialNumberFilter = this.getMaterialFromToFilter();
        if (materialNumberFilter != null) {
            // The filter is applied in its string form against the materialnumber alias selected
            // in the ORM input above.
            String materialNumberFilterStr = materialNumberFilter.toString();
            groupData = groupData.filter(materialNumberFilterStr);
        }

        // Selecting srcData's own field names means none of the group columns are added to the
        // output.
        srcData = srcData.join(groupData).on("material", "material").select(srcData.getRowMeta().getFieldNames());
        return srcData;
    }

    /**
     * Builds the material number filter. An empty from list gives no filter, even when a to
     * material is set. Several from materials give an in filter on their numbers and ignore the to
     * material. One from material gives number >= from, plus <= to when set. No from list gives
     * only <= to, or null without a to.
     */
    private QFilter getMaterialFromToFilter() {
        DynamicObjectCollection materialfrom = param.getMaterialFrom();
        if (materialfrom != null) {
            if (materialfrom.size() == 0) {
                return null;
            }
            if (materialfrom.size() > 1) {
                Set<Object> idSet = new HashSet<>();
                for (DynamicObject from : materialfrom) {
                    idSet.add(from.get("number"));
                }
                return new QFilter("materialnumber", "in", idSet);
            } else {
                DynamicObject from = materialfrom.get(0);
                DynamicObject to = param.getMaterialTo();
                QFilter filter = new QFilter("materialnumber", ">=", from.get("number"));
                if (to != null) {
                    filter.and("materialnumber", "<=", to.get("number"));
                }
                return filter;
            }
        } else {
            DynamicObject to = param.getMaterialTo();
            QFilter filter = null;
            if (to != null) {
                filter = new QFilter("materialnumber", "<=", to.get("number"));
            }
            return filter;
        }
    }
}
