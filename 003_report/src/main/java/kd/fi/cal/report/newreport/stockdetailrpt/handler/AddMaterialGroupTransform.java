/*
 * Adds a group column to report rows by joining them, on material, to material group detail
 * records. Those records are restricted to the chosen group standard, optionally to the chosen
 * groups, and optionally to a material number range. When neither a standard nor any group is
 * selected, the input dataset is returned untouched. The group records are read through the report
 * context's current job, so the transform can run only inside an active report job.
 */
package kd.fi.cal.report.newreport.stockdetailrpt.handler;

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
import kd.fi.cal.report.newreport.stockdetailrpt.StockDetailRptParam;

public class AddMaterialGroupTransform implements IDataXTransform {

    /**
     * Supplies the current job that loads the group detail input.
     */
    private ReportDataCtx ctx;

    private StockDetailRptParam param;

    public AddMaterialGroupTransform(ReportDataCtx ctx, StockDetailRptParam param) {
        this.ctx = ctx;
        this.param = param;
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        DynamicObject groupStandard = param.getMaterialgroupstandard();
        DynamicObjectCollection mulmaterialgroup = param.getMulmaterialgroup();
        // 没有选择物料分组，不用管下面的了。
        boolean notShowMaterialGroup = groupStandard == null && (mulmaterialgroup == null || mulmaterialgroup.size() < 1);
        if (notShowMaterialGroup) {
            return srcData;
        }
        // A fixed standard id is the fallback used when groups are selected without a standard.
        Object pkValue = 730148448254487552L;
        DynamicObject materialgroupstandard = param.getMaterialgroupstandard();
        if (materialgroupstandard != null) {
            pkValue = materialgroupstandard.getPkValue();
        }
        QFilter filter = new QFilter("standard", "=", pkValue);
        DynamicObjectCollection materialgroup = param.getMulmaterialgroup();
        if (materialgroup != null && materialgroup.size() > 0) {
            // Groups are matched by their long number through ReportUtil.getGroupFilter, with the
            // flag as passed here.
            filter.and(ReportUtil.getGroupFilter(materialgroup, false, "group.longnumber"));
        }
        // Material number is aliased as materialnumber so that the string filter from
        // getMaterialFromToFilter can refer to it.
        OrmInput input = new OrmInput("handleMaterialGroup", "bd_materialgroupdetail", "group,material,material.number as materialnumber", filter.toArray());
        DataSetX groupData = ctx.getCurrentJob().fromInput(input);
        groupData = groupData.orderBy(new String[] {"group desc"});
        QFilter materialNumberFilter = getMaterialFromToFilter();
        if (materialNumberFilter != null) {
            String materialNumberFilterStr = materialNumberFilter.toString();
            groupData = groupData.filter(materialNumberFilterStr);
        }

        // The output keeps every source column and adds group. A material listed under several
        // groups of the standard yields one row per group.
        srcData = srcData.join(groupData).on("material", "material").select(srcData.getRowMeta().getFieldNames(), new String[] {"group"});
        return srcData;
    }

    /**
     * With an empty from list, this returns null and ignores the to value. With several from
     * materials, it matches their numbers exactly and ignores to. With one from material, it gives
     * numbers >= from, plus <= to when to is set. With no from list, it gives <= to, or null when
     * to is also unset.
     */
    private QFilter getMaterialFromToFilter() {
        DynamicObjectCollection materialfrom = param.getMaterialFrom();
        if (materialfrom != null) {
            if (materialfrom.size() == 0) {
                return null;
            } else if (materialfrom.size() > 1) {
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
