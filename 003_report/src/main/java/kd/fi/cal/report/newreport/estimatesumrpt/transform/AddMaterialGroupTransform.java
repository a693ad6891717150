/*
 * Adds material-group data to the unioned report rows, or narrows them to materials in the
 * selected groups. It first collects the material ids present and builds a group-detail filter
 * under one grouping standard. When the group column is shown with a non-zero level, it builds one
 * id column per level from each material's group long number, joins them onto the data and stores
 * the column names on the report parameter for the sum-row transform. Otherwise it joins the data
 * with group detail rows, optionally filtered by material number, keeping only the original
 * columns.
 */
package kd.fi.cal.report.newreport.estimatesumrpt.transform;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.DateType;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.input.OrmInput;
import kd.bos.algox.DataSetX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.common.util.ReportUtil;
import kd.fi.cal.report.newreport.estimatedtlrpt.EstimateDtlRptHelper;
import kd.fi.cal.report.newreport.estimatesumrpt.common.EstimateSumRptParam;

/**
 * @Description 增加物料列表或者物料分组
 *
 */
public class AddMaterialGroupTransform implements IDataXTransform {
    private ReportDataCtx ctx;
    private EstimateSumRptParam reportParam;

    /**
     * Prefix for the per-level group id columns; level i produces mgid + i, e.g. mgid2 for level
     * 2.
     */
    private String mgIdField = "mgid";

    public AddMaterialGroupTransform(EstimateSumRptParam reportParam, ReportDataCtx ctx) {
        this.ctx = ctx;
        this.reportParam = reportParam;
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        // With the group columns hidden and no group sub-total rows wanted, the data passes
        // through unchanged.
        if (reportParam.isNotShowMaterialGroup() && !reportParam.isIsshowsubrow4MatGroup()) {
            return srcData;
        }

        // Material ids are read from a DataSet built over srcData so the group queries below fetch
        // only materials that occur in the report.
        DataSet srcDs = EstimateDtlRptHelper.createDataSet(ctx, srcData);
        Set<Long> matIdSet = new HashSet<Long>(16);
        for (Row row : srcDs) {
            matIdSet.add(row.getLong("material"));
        }

        // Fixed default standard id, replaced by the parameter's grouping standard when one is
        // set; both group queries are limited to this standard.
        Object pkValue = 730148448254487552L;
        DynamicObject materialgroupstandard = reportParam.getMaterialgroupstandard();
        if (materialgroupstandard != null) {
            pkValue = materialgroupstandard.getPkValue();
        }
        QFilter groupFilter = new QFilter("standard", "=", pkValue);
        // A copy is used so the group and material conditions added next stay out of groupFilter,
        // which is later used unchanged to query all groups of the standard.
        QFilter groupDtlFilter = groupFilter.copy();
        DynamicObjectCollection materialgroup = reportParam.getMulmaterialgroup();
        if (materialgroup != null && materialgroup.size() > 0) {
            // 按所选物料分组过滤
            groupDtlFilter.and(ReportUtil.getGroupFilter(materialgroup, false, "group.longnumber"));
        }

        groupDtlFilter.and("material", "in", matIdSet);

        if (reportParam.getShowKeyCols().contains("group") && reportParam.getLevel() != 0) {// 显示物料分组字段
            String splitSign = "!";
            Map<String, Long> mgMap = new HashMap<String, Long>(1024);
            DataSet mgdDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_materialgroupdetail",
                    "material,group.number,group.longnumber", groupDtlFilter.toArray(), null);
            DataSet mgAllDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_materialgroup",
                    "id,number", groupFilter.toArray(), null);
            // Maps group number to group id for the whole standard, so each segment of a
            // material's long number can be turned into an id.
            for (Row row : mgAllDataSet) {
                mgMap.put(row.getString("number"), row.getLong("id"));
            }
            DataSet finalMgDataSet = null;
            int maxLevel = 0;
            // Iterating a copy leaves mgdDataSet available for the per-level passes below. This
            // pass finds the deepest group path, e.g. a long number A!A01!A0101 split on "!" has
            // depth 3.
            for (Row row : mgdDataSet.copy()) {
                if (row.getString("group.longnumber") == null) {
                    continue;// 物料没有物料分组
                }
                String[] longNums = row.getString("group.longnumber").split(splitSign);
                maxLevel = maxLevel > longNums.length ? maxLevel : longNums.length;
            }
            // The requested level is clamped to the deepest path; if no material has a group,
            // maxLevel is 0 and the loop below does not run.
            if (reportParam.getLevel() > maxLevel) { // 按用户输入的级次大于物料分组的最大级次
                reportParam.setLevel(maxLevel);
            }
            List<String> mgFieldList = new ArrayList<String>(16);
            // For level i each material gets the id of the i-th segment of its long number; with
            // A!A01!A0101 and i = 2, the id of group number A01 goes into mgid2. A path shorter
            // than i, or a segment missing from mgMap, yields 0.
            for (int i = 1; i <= reportParam.getLevel(); i++) {
                String fieldName = mgIdField + i;
                RowMeta rowMeta = new RowMeta(new Field[]{new Field("material", DateType.LongType), new Field(fieldName, DateType.LongType)});
                DataSetBuilder mgDataSetBuilder = Algo.create(this.getClass().getName()).createDataSetBuilder(rowMeta);
                for (Row row : mgdDataSet.copy()) {
                    if (row.getString("group.longnumber") == null) {
                        continue;// 物料没有物料分组
                    }
                    long materialId = row.getLong("material");
                    String[] longNums = row.getString("group.longnumber").split(splitSign);

                    String mgNumber = "";
                    if (longNums.length >= i) {
                        mgNumber = longNums[i - 1];
                    }
                    Long mgId = mgMap.get(mgNumber);

                    mgDataSetBuilder.append(new Object[]{materialId, mgId != null ? mgId : 0L,});
                }
                DataSet mgDataSet = mgDataSetBuilder.build();
                if (finalMgDataSet == null) {
                    finalMgDataSet = mgDataSet;
                } else {
                    // The new level table is joined on material with the accumulated one;
                    // mgFieldList holds only earlier level names at this point, so the left side
                    // keeps mgid1 to mgid(i-1) and the right side adds material and the new
                    // column.
                    finalMgDataSet = finalMgDataSet.join(mgDataSet).on("material", "material")
                            .select(mgFieldList.toArray(new String[0]), new String[]{"material", fieldName}).finish();
                }
                mgFieldList.add(fieldName);
            }
            // Reached when no level was built; an empty table with material and mgid1 is used so
            // the join below still has a group column and mgFieldList is not empty.
            if (finalMgDataSet == null) {
                List<Object[]> rowList = new ArrayList<Object[]>(16);
                Object[] obj = new Object[]{0L, 0L,};
                RowMeta rowMeta = new RowMeta(new Field[]{new Field("material", DateType.LongType),
                        new Field("mgid1", DateType.LongType),});
                mgFieldList.add("mgid1");
                Algo algo = Algo.create("AddMaterialGroupTransform-buildDS");
                finalMgDataSet = algo.createDataSet(rowList, rowMeta);
            }

            // Shared state: AddSumRowDataXTransform iterates this list to build one set of
            // sub-total rows per group level.
            reportParam.setMgFieldList(mgFieldList);

            DataSetX mgDataSetX = ctx.getCurrentJob().fromInput(new DataSetInput(finalMgDataSet));
            // Rows are matched on material and gain the level id columns after their original
            // columns.
            srcData = srcData.join(mgDataSetX).on("material", "material").select(srcData.getRowMeta().getFieldNames(),
                    mgFieldList.toArray(new String[0]));
            return srcData;

        } else {
            // Here group detail rows only narrow the data: after the join on material, only
            // srcData's own columns are selected.
            OrmInput input = new OrmInput("handleMaterialGroup", "bd_materialgroupdetail",
                    "group,group.number as groupnumber,material,material.number as materialnumber,material.materialtype as materialtype",
                    groupDtlFilter.toArray());
            DataSetX groupData = ctx.getCurrentJob().fromInput(input);
            QFilter materialNumberFilter = getMaterialFromToFilter();
            // The number condition is applied to groupData through its string form, so only group
            // detail rows inside the material range remain for the join.
            if (materialNumberFilter != null) {
                String materialNumberFilterStr = materialNumberFilter.toString();
                groupData = groupData.filter(materialNumberFilterStr);
            }
            srcData = srcData.join(groupData).on("material", "material").select(srcData.getRowMeta().getFieldNames(), null);
            return srcData;
        }
    }


    /**
     * Builds the material-number condition. With no from list, only an upper bound from the to
     * material is returned, or null when that is also unset; an empty from list gives null;
     * several from materials give an in-list of their numbers and ignore to; one from material
     * gives number >= from, plus number <= to when set, e.g. from M001 and to M050 give a range
     * from M001 to M050.
     */
    private QFilter getMaterialFromToFilter() {
        DynamicObjectCollection materialfrom = reportParam.getMaterialFrom();
        if (materialfrom != null) {
            if (materialfrom.size() == 0) {
                return null;// 不按物料编码过滤
            }
            if (materialfrom.size() > 1) {
                Set<Object> idSet = new HashSet<Object>();
                for (DynamicObject from : materialfrom) {
                    idSet.add(from.getDynamicObject("fbasedataid").get("number"));
                }
                return new QFilter("materialNumber", "in", idSet);
            }
            DynamicObject from = materialfrom.get(0).getDynamicObject("fbasedataid");
            DynamicObject to = reportParam.getMaterialTo();

            QFilter filter = new QFilter("materialNumber", ">=", from.get("number"));
            if (to != null) {
                filter.and("materialNumber", "<=", to.get("number"));
            }
            return filter;
        }

        DynamicObject to = reportParam.getMaterialTo();
        QFilter filter = null;
        if (to != null) {
            filter = new QFilter("materialNumber", "<=", to.get("number"));
        }
        return filter;
    }

}
