/*
 * Builds the query pieces for the stock age report: ORM filters for the balance, cost record and
 * cost adjustment sources, grouping, join and aggregation field lists, a total-row select string,
 * a bill-type exclusion expression, and rounded row arrays from a DataSet. Most helpers share one
 * grouping hierarchy. A shown owner brings ownertype with it, and a shown group, warehouse or
 * location pulls in every coarser level above it (storageorg, group, warehouse), so joins and
 * groups line up at any depth. getCommonGroupBy and getFilterfields add names to the showKeyCols
 * set they receive, so calling them first changes what later helpers see for the same set.
 * Multi-select base data rows from StockAgeReportBplatParam are read through their fbasedataid
 * entry.
 */
package kd.fi.cal.report.newreport.stockagelrpt;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.validate.BillStatus;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.StringUtils;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.fi.cal.common.util.CommonUtils;

/**
 * 呆滞库龄工具类
 */
public class StockAgeReportUtil {
    /**
     * Form type keys matched against the formType argument. Each selects a field path prefix: none
     * for balance, entry. for costrecord and entryentity. for costadjust.
     */
    private static final String COSTADJUST = "costadjust";
    private static final String COSTRECORD = "costrecord";
    private static final String BALANCE = "balance";


    /**
     * 是否包含分组字段
     *
     * @param showKeyCols 分组字段
     * @param keyName     判断的字段名
     * @return
     */
    public static boolean hasGroupByName(Set<String> showKeyCols, String keyName) {
        // Null-safe membership test: a null or empty set, or a blank name, gives false rather than
        // throwing.
        boolean hasgroupName = false;
        if (showKeyCols != null && showKeyCols.size() > 0 && !StringUtils.isBlank(keyName)) {
            if (showKeyCols.contains(keyName)) {
                hasgroupName = true;
            }
        }
        return hasgroupName;
    }

    /**
     * Returns the comma-joined grouping columns: the shown columns plus the coarser hierarchy
     * levels they need, with isHashStor forcing storageorg in. Example: showKeyCols {location,
     * material} with isHashStor false yields storageorg, group, warehouse, location and material.
     * The order follows HashSet iteration, so callers must not rely on column order.
     */
    public static String getCommonGroupBy(boolean isHashStor, Set<String> showKeyCols) {
        StringBuilder select = new StringBuilder();
        Set<String> groupStr = new HashSet<>(16);
        //分组的优先级
        if (StockAgeReportUtil.hasGroupByName(showKeyCols, "owner")) {
            groupStr.add("owner");
            groupStr.add("ownertype");
            // Also written into the caller's showKeyCols, so later steps that read the same set
            // treat ownertype as shown.
            showKeyCols.add("ownertype");
        }
        // isHashStor puts storageorg in the grouping even when the user did not show it.
        if (StockAgeReportUtil.hasGroupByName(showKeyCols, "storageorg") || isHashStor) {
            groupStr.add("storageorg");
        }
        if (StockAgeReportUtil.hasGroupByName(showKeyCols, "group")) {
            if (!StockAgeReportUtil.hasGroupByName(showKeyCols, "storageorg") && !isHashStor) {
                groupStr.add("storageorg");
            }
            groupStr.add("group");
        }
        if (StockAgeReportUtil.hasGroupByName(showKeyCols, "warehouse")) {
            if (!StockAgeReportUtil.hasGroupByName(showKeyCols, "storageorg")
                    && !StockAgeReportUtil.hasGroupByName(showKeyCols, "group")
                    && !isHashStor) {
                groupStr.add("storageorg");
            }
            if (!StockAgeReportUtil.hasGroupByName(showKeyCols, "group")) {
                groupStr.add("group");
            }
            groupStr.add("warehouse");
        }
        // A shown location needs every level above it. Each coarser level is added only when no
        // shown level between it and location already brings it in.
        if (StockAgeReportUtil.hasGroupByName(showKeyCols, "location")) {
            if (!StockAgeReportUtil.hasGroupByName(showKeyCols, "storageorg")
                    && !StockAgeReportUtil.hasGroupByName(showKeyCols, "group")
                    && !StockAgeReportUtil.hasGroupByName(showKeyCols, "warehouse")
                    && !isHashStor) {
                groupStr.add("storageorg");
            }
            if (!StockAgeReportUtil.hasGroupByName(showKeyCols, "group")
                    && !StockAgeReportUtil.hasGroupByName(showKeyCols, "warehouse")) {
                groupStr.add("group");
            }
            if (!StockAgeReportUtil.hasGroupByName(showKeyCols, "warehouse")) {
                groupStr.add("warehouse");
            }
            groupStr.add("location");
        }
        // Every shown column is grouped too, including the ownertype added above.
        groupStr.addAll(showKeyCols);
        for (String group : groupStr) {
            select.append(group);
            select.append(",");
        }
        // Drops the trailing comma. At least one column must reach groupStr, because an empty
        // builder makes substring(0, -1) throw StringIndexOutOfBoundsException.
        return select.substring(0, select.length() - 1);
    }


    /**
     * 分组设置后的数据集
     *
     * @param ctx
     * @param srcData
     * @return
     */
    public static DataSet createDataSet(ReportDataCtx ctx, DataSetX srcData) {
        // Materialises the DataSetX. Its output is registered under an id, the report's current
        // job is committed with a 60-minute limit, and the result is read back by that id. Order
        // matters: the output is attached before commit, and the id is read only after commit.
        DataSetOutput resultSet = new DataSetOutput(srcData.getRowMeta());
        srcData.output(resultSet);
        String resultId = resultSet.getId();
        ctx.getCurrentJob().commit(60, TimeUnit.MINUTES);
        return ctx.getCurrentJob().readDataSet(resultId);
    }

    /**
     * 分组设置后的数据集
     *
     * @param session
     * @param srcData
     * @return
     */
    public static DataSet createDataSet(JobSession session, DataSetX srcData) {
        // Same steps as the ReportDataCtx overload, but commits and reads through the JobSession
        // passed in.
        DataSetOutput resultSet = new DataSetOutput(srcData.getRowMeta());
        srcData.output(resultSet);
        String resultId = resultSet.getId();
        session.commit(60, TimeUnit.MINUTES);
        return session.readDataSet(resultId);
    }

    /**
     * 构建公共过滤条件
     *
     * @param formType    表单类型
     * @param reportParam 参数集合
     * @return
     */
    public static QFilter buildCommonFilter(String formType, StockAgeReportBplatParam reportParam) {
        // Cost account ids always restrict the query. Each later block adds a condition only when
        // its parameter has values, and the field path depends on formType. An unknown formType
        // gets only the costaccount, owner-type and storage org conditions.
        QFilter q = new QFilter("costaccount", "in", reportParam.getCostaccountIdSet());
        if (reportParam.getMaterialFrom() != null && reportParam.getMaterialFrom().size() > 0) {
            // Several selected materials are matched by id as a list, while exactly one is treated
            // as the lower bound of a number range that materialTo can close. Example: one
            // materialFrom row numbered M-010 and materialTo M-050 on balance give material.number
            // >= M-010 and material.number <= M-050.
            if (reportParam.getMaterialFrom().size() > 1) {
                Set<Long> materialSet = new HashSet<>();
                for (DynamicObject materialFrom : reportParam.getMaterialFrom()) {
                    materialSet.add(materialFrom.getDynamicObject("fbasedataid").getLong("id"));
                }
                if (BALANCE.equals(formType)) {
                    q.and("material.id", "in", materialSet);
                } else if (COSTRECORD.equals(formType)) {
                    q.and("entry.material.id", "in", materialSet);

                } else if (COSTADJUST.equals(formType)) {
                    q.and("entryentity.material.id", "in", materialSet);
                }
            } else if (reportParam.getMaterialFrom().size() == 1) {
                if (BALANCE.equals(formType)) {
                    //库存视图
                    q.and("material.number", ">=", reportParam.getMaterialFrom().get(0).getDynamicObject("fbasedataid").getString("number"));
                } else if (COSTRECORD.equals(formType)) {
                    //发生记单
                    q.and("entry.material.number", ">=", reportParam.getMaterialFrom().get(0).getDynamicObject("fbasedataid").getString("number"));
                } else if (COSTADJUST.equals(formType)) {
                    //成本调整单
                    q.and("entryentity.material.number", ">=", reportParam.getMaterialFrom().get(0).getDynamicObject("fbasedataid").getString("number"));
                }
            }
        }
        // The upper bound applies on its own too. A materialTo with no materialFrom gives a range
        // open below, and it also narrows a multi-material id list.
        if (reportParam.getMaterialTo() != null) {
            if (BALANCE.equals(formType)) {
                q.and("material.number", "<=", reportParam.getMaterialTo().getString("number"));
            } else if (COSTRECORD.equals(formType)) {
                q.and("entry.material.number", "<=", reportParam.getMaterialTo().getString("number"));

            } else if (COSTADJUST.equals(formType)) {
                q.and("entryentity.material.number", "<=", reportParam.getMaterialTo().getString("number"));
            }
        }
        //货主非常规过滤
        if (StringUtils.isNotEmpty(reportParam.getOwnertype())) {
            String entry = "";
            if (COSTRECORD.equals(formType)) {
                entry = "entry.";
            } else if (COSTADJUST.equals(formType)) {
                entry = "entryentity.";
            }
            q.and(entry + "ownertype", "=", reportParam.getOwnertype());
            if (reportParam.getOwner() != null && reportParam.getOwner().size() > 0) {
                Set<Object> set = new HashSet<>();
                for (DynamicObject info : reportParam.getOwner()) {
                    set.add(info.getDynamicObject("fbasedataid").getPkValue());
                }
                q.and(entry + "owner", "in", set);
            }
        }
        // Storage org sits on the entry only for cost adjustment. Balance and cost record filter
        // the header storageorgunit.
        if (reportParam.getStorageOrg() != null && reportParam.getStorageOrg().size() > 0) {
            Set<Object> set = new HashSet<>();
            for (DynamicObject info : reportParam.getStorageOrg()) {
                set.add(info.getDynamicObject("fbasedataid").getPkValue());
            }
            if (COSTADJUST.equals(formType)) {
                q.and("entryentity.storageorgunit", "in", set);
            } else {
                q.and("storageorgunit", "in", set);
            }
        }
        // getWarehsGroupSet must return a non-null set. Its ids are used directly, with no
        // fbasedataid unwrapping.
        if (!reportParam.getWarehsGroupSet().isEmpty()) {
            if (BALANCE.equals(formType)) {
                //库存视图
                q.and("warehouse.group", "in", reportParam.getWarehsGroupSet());
            } else if (COSTRECORD.equals(formType)) {
                //发生记单
                q.and("entry.warehouse.group", "in", reportParam.getWarehsGroupSet());
            } else if (COSTADJUST.equals(formType)) {
                //成本调整单
                q.and("entryentity.warehouse.group", "in", reportParam.getWarehsGroupSet());
            }
        }
        // Warehouse, location and track number filters follow one pattern: the primary keys of the
        // selected base data rows are collected and matched with in on the path for formType.
        if (reportParam.getWarehouse() != null && reportParam.getWarehouse().size() > 0) {
            Set<Object> set = new HashSet<>();
            for (DynamicObject info : reportParam.getWarehouse()) {
                set.add(info.getDynamicObject("fbasedataid").getPkValue());
            }
            if (BALANCE.equals(formType)) {
                q.and("warehouse", "in", set);
            } else if (COSTRECORD.equals(formType)) {
                q.and("entry.warehouse", "in", set);
            } else if (COSTADJUST.equals(formType)) {
                q.and("entryentity.warehouse", "in", set);
            }
        }
        if (reportParam.getLocation() != null && reportParam.getLocation().size() > 0) {
            Set<Object> set = new HashSet<>();
            for (DynamicObject info : reportParam.getLocation()) {
                set.add(info.getDynamicObject("fbasedataid").getPkValue());
            }
            if (BALANCE.equals(formType)) {
                q.and("location", "in", set);
            } else if (COSTRECORD.equals(formType)) {
                q.and("entry.location", "in", set);
            } else if (COSTADJUST.equals(formType)) {
                q.and("entryentity.location", "in", set);
            }
        }

        DynamicObjectCollection filter_tracknumber = reportParam.getMultracknumber();
        if (filter_tracknumber != null && filter_tracknumber.size() > 0) {
            Set<Object> set = new HashSet<>();
            for (DynamicObject info : filter_tracknumber) {
                set.add(info.getDynamicObject("fbasedataid").getPkValue());
            }
            if (BALANCE.equals(formType)) {
                q.and("tracknumber", "in", set);
            } else if (COSTRECORD.equals(formType)) {
                q.and("entry.tracknumber", "in", set);
            } else if (COSTADJUST.equals(formType)) {
                q.and("entryentity.tracknumber", "in", set);
            }
        }
        return q;
    }

    /**
     * 成本调整单过滤
     *
     * @return
     */
    public static QFilter getCostAdjustFilter(StockAgeReportBplatParam reportParam) {
        // Starts from the shared cost adjustment conditions, then narrows to the given costing
        // orgs, bills in status C, and entry rows whose invtype has isforwardamount set.
        QFilter q = buildCommonFilter(COSTADJUST, reportParam);
        q.and("calorg", "in", reportParam.getCalOrgIdSet());
        q.and("billstatus", "=", BillStatus.C);
        q.and("entryentity.invtype.isforwardamount", "=", true);
        return q;
    }

    /**
     * 构建只有物料编号过滤条件
     *
     * @param formType
     * @param reportParam
     * @return
     */
    public static QFilter buildFilterOnlyMaterial(String formType, StockAgeReportBplatParam reportParam) {

        // A reduced form of buildCommonFilter: costaccount, calorg, the material range and owner
        // type only. Owner, storage org, warehouse group, warehouse, location and track number
        // selections are ignored. calorg is always added here at header level, whatever formType
        // is.
        QFilter q = new QFilter("costaccount", "in", reportParam.getCostaccountIdSet());
        q.and("calorg","in",reportParam.getCalOrgIdSet());
        DynamicObjectCollection filter_materialFrom = reportParam.getMaterialFrom();
        if (filter_materialFrom != null && filter_materialFrom.size() > 0) {
            // Same material rules as buildCommonFilter: many selections match by id, and one sets
            // a lower number bound.
            if (filter_materialFrom.size() > 1) {
                Set<Long> materialSet = new HashSet<>();
                for (DynamicObject materialFrom : filter_materialFrom) {
                    materialSet.add(materialFrom.getDynamicObject("fbasedataid").getLong("id"));
                }
                if (BALANCE.equals(formType)) {
                    q.and("material.id", "in", materialSet);
                } else if (COSTRECORD.equals(formType)) {
                    q.and("entry.material.id", "in", materialSet);
                } else if (COSTADJUST.equals(formType)) {
                    q.and("entryentity.material.id", "in", materialSet);
                }
            } else if (filter_materialFrom.size() == 1) {
                if (BALANCE.equals(formType)) {
                    //库存视图
                    q.and("material.number", ">=", filter_materialFrom.get(0).getDynamicObject("fbasedataid").getString("number"));
                } else if (COSTRECORD.equals(formType)) {
                    //发生记单
                    q.and("entry.material.number", ">=", filter_materialFrom.get(0).getDynamicObject("fbasedataid").getString("number"));
                } else if (COSTADJUST.equals(formType)) {
                    //成本调整单
                    q.and("entryentity.material.number", ">=", filter_materialFrom.get(0).getDynamicObject("fbasedataid").getString("number"));
                }
            }
        }
        DynamicObject filter_materialTo = reportParam.getMaterialTo();
        if (filter_materialTo != null) {
            if (BALANCE.equals(formType)) {
                q.and("material.number", "<=", filter_materialTo.getString("number"));
            } else if (COSTRECORD.equals(formType)) {
                q.and("entry.material.number", "<=", filter_materialTo.getString("number"));

            } else if (COSTADJUST.equals(formType)) {
                q.and("entryentity.material.number", "<=", filter_materialTo.getString("number"));
            }
        }
        // Only the owner type is matched here; the selected owners are not.
        String filter_ownertype = reportParam.getOwnertype();
        if (StringUtils.isNotEmpty(filter_ownertype)) {
            String entry = "";
            if (COSTRECORD.equals(formType)) {
                entry = "entry.";
            } else if (COSTADJUST.equals(formType)) {
                entry = "entryentity.";
            }
            q.and(entry + "ownertype", "=", filter_ownertype);
        }

        return q;
    }

    /**
     * @param joinDataSet
     * @param showKeyCols     展示的字段
     * @param reportParam
     * @param isNeedFilterFields
     * @return
     */
    public static JoinDataSet getTargetJoinDataSet(JoinDataSet joinDataSet, Set<String> showKeyCols, StockAgeReportBplatParam reportParam, boolean isNeedFilterFields) {
        // Collects join keys with the same hierarchy as getCommonGroupBy, without isHashStor, then
        // adds every shown column. Each key joins both sides on equal names. Example: showKeyCols
        // {warehouse, lot} joins on storageorg, group, warehouse and lot.
        Set<String> JoinDataSetOnFields = new HashSet<>(16);
        //分组的优先级
        if (StockAgeReportUtil.hasGroupByName(showKeyCols, "owner")) {
            JoinDataSetOnFields.add("owner");
            JoinDataSetOnFields.add("ownertype");
        }
        if (StockAgeReportUtil.hasGroupByName(showKeyCols, "storageorg")) {
            JoinDataSetOnFields.add("storageorg");
        }
        if (StockAgeReportUtil.hasGroupByName(showKeyCols, "group")) {
            if (!StockAgeReportUtil.hasGroupByName(showKeyCols, "storageorg")) {
                JoinDataSetOnFields.add("storageorg");
            }
            JoinDataSetOnFields.add("group");
        }
        if (StockAgeReportUtil.hasGroupByName(showKeyCols, "warehouse")) {
            if (!StockAgeReportUtil.hasGroupByName(showKeyCols, "storageorg")
                    && !StockAgeReportUtil.hasGroupByName(showKeyCols, "group")) {
                JoinDataSetOnFields.add("storageorg");
            }
            if (!StockAgeReportUtil.hasGroupByName(showKeyCols, "group")) {
                JoinDataSetOnFields.add("group");
            }
            JoinDataSetOnFields.add("warehouse");
        }
        if (StockAgeReportUtil.hasGroupByName(showKeyCols, "location")) {
            if (!StockAgeReportUtil.hasGroupByName(showKeyCols, "storageorg")
                    && !StockAgeReportUtil.hasGroupByName(showKeyCols, "group")
                    && !StockAgeReportUtil.hasGroupByName(showKeyCols, "warehouse")) {
                JoinDataSetOnFields.add("storageorg");
            }
            if (!StockAgeReportUtil.hasGroupByName(showKeyCols, "group")
                    && !StockAgeReportUtil.hasGroupByName(showKeyCols, "warehouse")) {
                JoinDataSetOnFields.add("group");
            }
            if (!StockAgeReportUtil.hasGroupByName(showKeyCols, "warehouse")) {
                JoinDataSetOnFields.add("warehouse");
            }
            JoinDataSetOnFields.add("location");
        }
        if (StockAgeReportUtil.hasGroupByName(showKeyCols, "lot")) {
            JoinDataSetOnFields.add("lot");
        }
        if (StockAgeReportUtil.hasGroupByName(showKeyCols, "assist")) {
            JoinDataSetOnFields.add("assist");
        }
        if (StockAgeReportUtil.hasGroupByName(showKeyCols, "tracknumber")) {
            JoinDataSetOnFields.add("tracknumber");
        }
        if (StockAgeReportUtil.hasGroupByName(showKeyCols, "project")) {
            JoinDataSetOnFields.add("project");
        }
        JoinDataSetOnFields.addAll(showKeyCols);
        // Empty names are skipped, so a blank column never becomes a join key. Reassigning
        // joinDataSet keeps the chained result for the next key.
        for (String name : JoinDataSetOnFields) {
            if (!StringUtils.isEmpty(name)) {
                joinDataSet = joinDataSet.on(name, name);
            }
        }
        // Filter fields are a comma-separated list, such as the one getFilterfields returns. When
        // isNeedFilterFields is set, each name becomes an extra join key.
        if(isNeedFilterFields && !StringUtils.isEmpty(reportParam.getFilterFields())){
            for (String name : reportParam.getFilterFields().split(",")) {
                joinDataSet = joinDataSet.on(name, name);
            }
        }

        return joinDataSet;
    }

    /**
     * @param groupDataSet
     * @param showKeyCols     展示的字段
     * @param reportParam
     * @return
     */
    public static GroupbyDataSet getGroupDataSet(GroupbyDataSet groupDataSet, Set<String> showKeyCols, StockAgeReportBplatParam reportParam) {
        // Builds the same hierarchy of grouping names as getTargetJoinDataSet, plus lot and
        // assist. It does not add the remaining shown columns, project or tracknumber. For each
        // name it chains maxP with actualamount as the first argument.
        Set<String> groupFields = new HashSet<>(16);
        //分组的优先级
        if (StockAgeReportUtil.hasGroupByName(showKeyCols, "owner")) {
            groupFields.add("owner");
            groupFields.add("ownertype");
        }
        if (StockAgeReportUtil.hasGroupByName(showKeyCols, "storageorg")) {
            groupFields.add("storageorg");
        }
        if (StockAgeReportUtil.hasGroupByName(showKeyCols, "group")) {
            if (!StockAgeReportUtil.hasGroupByName(showKeyCols, "storageorg")) {
                groupFields.add("storageorg");
            }
            groupFields.add("group");
        }
        if (StockAgeReportUtil.hasGroupByName(showKeyCols, "warehouse")) {
            if (!StockAgeReportUtil.hasGroupByName(showKeyCols, "storageorg")
                    && !StockAgeReportUtil.hasGroupByName(showKeyCols, "group")) {
                groupFields.add("storageorg");
            }
            if (!StockAgeReportUtil.hasGroupByName(showKeyCols, "group")) {
                groupFields.add("group");
            }
            groupFields.add("warehouse");
        }
        if (StockAgeReportUtil.hasGroupByName(showKeyCols, "location")) {
            if (!StockAgeReportUtil.hasGroupByName(showKeyCols, "storageorg")
                    && !StockAgeReportUtil.hasGroupByName(showKeyCols, "group")
                    && !StockAgeReportUtil.hasGroupByName(showKeyCols, "warehouse")) {
                groupFields.add("storageorg");
            }
            if (!StockAgeReportUtil.hasGroupByName(showKeyCols, "group")
                    && !StockAgeReportUtil.hasGroupByName(showKeyCols, "warehouse")) {
                groupFields.add("group");
            }
            if (!StockAgeReportUtil.hasGroupByName(showKeyCols, "warehouse")) {
                groupFields.add("warehouse");
            }
            groupFields.add("location");
        }
        if (StockAgeReportUtil.hasGroupByName(showKeyCols, "lot")) {
            groupFields.add("lot");
        }
        if (StockAgeReportUtil.hasGroupByName(showKeyCols, "assist")) {
            groupFields.add("assist");
        }

        for (String name : groupFields) {
            if (!StringUtils.isEmpty(name)) {
                groupDataSet = groupDataSet.maxP("actualamount",name);
            }
        }
        // Filter fields are always applied here; there is no flag as in getTargetJoinDataSet.
        if(!StringUtils.isEmpty(reportParam.getFilterFields())){
            for (String name : reportParam.getFilterFields().split(",")) {
                groupDataSet = groupDataSet.maxP("actualamount",name);
            }
        }

        return groupDataSet;
    }


    /**
     * Finds the filtered dimensions that no shown column already covers and returns them
     * comma-joined. A dimension counts as covered when it or a finer level is shown; for example,
     * a storage org filter is skipped when warehouse is shown. Each added name also goes into the
     * caller's showKeyCols, so later grouping and join helpers treat it as shown. Returns null
     * when nothing is added or showKeyCols is null.
     */
    public static String getFilterfields(Set<String> showKeyCols, StockAgeReportBplatParam stockAgeReportBplatParam) {
        StringBuilder fields = new StringBuilder();
        DynamicObjectCollection filter_owner = stockAgeReportBplatParam.getOwner();
        if (showKeyCols != null) {
            if (filter_owner != null && filter_owner.size() > 0) {
                // Owner is checked only against a shown owner column, and ownertype is not added
                // here.
                if (!hasGroupByName(showKeyCols, "owner")) {
                    fields.append("owner");
                    fields.append(',');
                    showKeyCols.add("owner");
                }
            }
            DynamicObjectCollection filter_storageOrg = stockAgeReportBplatParam.getStorageOrg();
            if (filter_storageOrg != null && filter_storageOrg.size() > 0
                    && !hasGroupByName(showKeyCols, "storageorg")
                    && !hasGroupByName(showKeyCols, "group")
                    && !hasGroupByName(showKeyCols, "warehouse")
                    && !hasGroupByName(showKeyCols, "location")
            ) {
                fields.append("storageorg");
                fields.append(',');
                showKeyCols.add("storageorg");
            }
            Set<Long> warehsGroupSet = stockAgeReportBplatParam.getWarehsGroupSet();
            if (!warehsGroupSet.isEmpty()
                    && !hasGroupByName(showKeyCols, "group")
                    && !hasGroupByName(showKeyCols, "warehouse")
                    && !hasGroupByName(showKeyCols, "location")
            ) {
                fields.append("group");
                fields.append(',');
                showKeyCols.add("group");
            }
            DynamicObjectCollection filter_warehouse = stockAgeReportBplatParam.getWarehouse();
            if (filter_warehouse != null && filter_warehouse.size() > 0
                    && !hasGroupByName(showKeyCols, "warehouse")
                    && !hasGroupByName(showKeyCols, "location")
            ) {
                fields.append("warehouse");
                fields.append(',');
                showKeyCols.add("warehouse");
            }
            DynamicObjectCollection filter_location = stockAgeReportBplatParam.getLocation();
            if (filter_location != null && filter_location.size() > 0
                    && !hasGroupByName(showKeyCols, "location")
            ) {
                fields.append("location");
                fields.append(',');
                showKeyCols.add("location");
            }
        }

        // When anything was added, the builder ends with a comma, and the string is passed to
        // CommonUtils.trimComma. An empty builder returns null.
        if (fields.length() > 0) {
            return CommonUtils.trimComma(fields.toString());
        } else {
            return null;
        }
    }

    /**
     * 排除单据库存属性项库龄统计非转换规则为否的过滤条件
     *
     * @param reportParam
     * @return
     */
    public static String getNoStatisticalFilterStr(StockAgeReportBplatParam reportParam) {
        // Each comma-separated entry is billtype[:biztype[:invscheme]] ids and becomes one OR
        // group that excludes rows matching all given parts. Example: 101:202,303 gives 1=1 and (
        // billtype <> 101 or biztype <> 202) and ( billtype <> 303).
        String nostatistical = reportParam.getNostatistical();
        // 1=1 lets every entry be appended with and. A null or empty parameter returns just 1=1.
        StringBuilder filterStr = new StringBuilder("1=1");
        //不为空
        if (nostatistical != null && !nostatistical.isEmpty()) {
            String[] nostatisticalArray = nostatistical.split(",");
            for (int i = 0; i < nostatisticalArray.length; i++) {
                String tmp = nostatisticalArray[i];
                String[] tmps = tmp.split(":");
                if (tmps.length > 0) {
                    String billTypeId = tmps[0];
                    filterStr.append(" and ( billtype <> ").append(billTypeId);
                    if (tmps.length > 1) {
                        // biztype and invscheme go through Long.parseLong, so a non-numeric part
                        // throws NumberFormatException. The billtype part is appended as given.
                        long biztypeId = Long.parseLong(tmps[1]);
                        filterStr.append(" or biztype <> ").append(biztypeId);
                        if (tmps.length > 2) {
                            long invschemeId = Long.parseLong(tmps[2]);
                            filterStr.append(" or invscheme <> ").append(invschemeId);
                        }
                    }
                    // Closing the parenthesis keeps each entry's OR terms apart from the ANDs
                    // between entries.
                    filterStr.append(')');
                }
            }
        }
        return filterStr.toString();
    }

    /**
     * 根据dataset获取list数据
     *
     * @param dataSet
     * @return list
     */
    public static List<Object[]> getDataList(DataSet dataSet, String fieldName) {
        // Copies each row into an Object[] in row-meta order. It then overwrites fieldName, when
        // given, and standardamount with values rounded half-up to the row's amtprecision.
        // Example: amtprecision 2 and standardamount 10.125 store 10.13. The loop runs over
        // dataSet.copy() rather than dataSet itself.
        int fieldLength = dataSet.getRowMeta().getFields().length;
        DataSet dataSetCopy = dataSet.copy();
        List<Object[]> dataList = new ArrayList<>();
        for (Row row : dataSetCopy) {
            // Every row must carry amtprecision, which sets the scale for both rounded columns.
            int amtprecision = row.getInteger("amtprecision");
            Object[] RowData = new Object[fieldLength];
            for (int i = 0; i < fieldLength; i++) {
                RowData[i] = row.get(i);
            }
            if (!StringUtils.isEmpty(fieldName)) {
                BigDecimal actualamount = row.getBigDecimal(fieldName);
                if (actualamount != null) {
                    actualamount = actualamount.setScale(amtprecision, BigDecimal.ROUND_HALF_UP);
                }
                // getListFieldIndex scans dataSet's row meta, so fieldName must be a column there.
                // A missing name gives index -1, which the array cannot take.
                RowData[getListFieldIndex(fieldName, dataSet)] = actualamount;
            }
            BigDecimal standardamount = row.getBigDecimal("standardamount");
            if (standardamount != null) {
                standardamount = standardamount.setScale(amtprecision, BigDecimal.ROUND_HALF_UP);
            }
            // standardamount is always rewritten, so it must be a column even when fieldName is
            // empty. A null amount stays null.
            RowData[getListFieldIndex("standardamount", dataSet)] = standardamount;
            dataList.add(RowData);
        }
        return dataList;
    }


    /**
     * 获取list中字段对应的下标
     *
     * @param field
     * @param dataSet
     * @return
     */
    private static int getListFieldIndex(String field, DataSet dataSet) {
        // Linear lookup by exact name that returns -1 when absent. getDataList calls it up to
        // twice per row, so cost grows with rows times fields.
        Field[] fields = dataSet.getRowMeta().getFields();
        for (int i = 0; i < fields.length; i++) {
            if (field.equals(fields[i].getName())) {
                return i;
            }
        }
        return -1;
    }


    /**
     * 计算合计行字段
     *
     * @param reportParam
     * @return
     */
    public static String getSumRowFields(StockAgeReportBplatParam reportParam) {
        // Builds the select list for the total row. costaccount, calorg, baseqty, amount and
        // currency pass through. material is zeroed, with its number replaced by the localized
        // total label, and every hierarchy level that the shown columns imply becomes a zero
        // constant. Each handled name is removed from showSumRowKeyCols, so only the rest is
        // filled by property type below.
        Set<String> showKeyCols = reportParam.getGroupUnionStrSet();
        Set<String> showSumRowKeyCols = new HashSet<>(16);
        // Working on a copy keeps the removals from touching the set returned by
        // getGroupUnionStrSet.
        showSumRowKeyCols.addAll(showKeyCols);
        StringBuilder select = new StringBuilder();
        // Loaded through ResManager, so the label follows the resource for the current language.
        String sumString = ResManager.loadKDString("合计", "StockAgeRptQueryPlugin_1", "fi-cal-report");
        //分组字段
        select.append("costaccount").append(",").append("calorg");
        showSumRowKeyCols.remove("costaccount");
        showSumRowKeyCols.remove("calorg");
        // 0l is a long literal. The label is embedded in single quotes as materialnumber, so it
        // must not contain a quote.
        select.append(",0l as material").append( ",'" ).append( sumString ).append( "' as materialnumber" ).append(",0l as baseunit");
        showSumRowKeyCols.remove("material");
        showSumRowKeyCols.remove("materialnumber");
        showSumRowKeyCols.remove("baseunit");
        //分组的优先级
        if (StockAgeReportUtil.hasGroupByName(showKeyCols, "owner")) {
            select.append(",0l as owner").append(",' ' as ownertype");
            showSumRowKeyCols.remove("owner");
            showSumRowKeyCols.remove("ownertype");
        }
        if (StockAgeReportUtil.hasGroupByName(showKeyCols, "storageorg")) {
            select.append(",0l as storageorg");
            showSumRowKeyCols.remove("storageorg");
        }
        if (StockAgeReportUtil.hasGroupByName(showKeyCols, "group")) {
            if (!StockAgeReportUtil.hasGroupByName(showKeyCols, "storageorg")) {
                select.append(",0l as storageorg");
                showSumRowKeyCols.remove("storageorg");
            }
            select.append(",0l as ").append("group");
            showSumRowKeyCols.remove("group");
        }
        if (StockAgeReportUtil.hasGroupByName(showKeyCols, "warehouse")) {
            if (!StockAgeReportUtil.hasGroupByName(showKeyCols, "storageorg")
                    && !StockAgeReportUtil.hasGroupByName(showKeyCols, "group")) {
                select.append(",0l as storageorg");
                showSumRowKeyCols.remove("storageorg");
            }
            if (!StockAgeReportUtil.hasGroupByName(showKeyCols, "group")) {
                select.append(",0l as ").append("group");
                showSumRowKeyCols.remove("group");
            }
            select.append(",0l as warehouse");
            showSumRowKeyCols.remove("warehouse");
        }
        // As in the grouping helpers, a shown location also zeroes storageorg, group and
        // warehouse, unless a shown level already emitted them. Each implied level therefore
        // appears exactly once.
        if (StockAgeReportUtil.hasGroupByName(showKeyCols, "location")) {
            if (!StockAgeReportUtil.hasGroupByName(showKeyCols, "storageorg")
                    && !StockAgeReportUtil.hasGroupByName(showKeyCols, "group")
                    && !StockAgeReportUtil.hasGroupByName(showKeyCols, "warehouse")) {
                select.append(",0l as storageorg");
                showSumRowKeyCols.remove("storageorg");
            }
            if (!StockAgeReportUtil.hasGroupByName(showKeyCols, "group")
                    && !StockAgeReportUtil.hasGroupByName(showKeyCols, "warehouse")) {
                select.append(",0l as ").append("group");
                showSumRowKeyCols.remove("group");
            }
            if (!StockAgeReportUtil.hasGroupByName(showKeyCols, "warehouse")) {
                select.append(",0l as warehouse");
                showSumRowKeyCols.remove("warehouse");
            }
            select.append(",0l as location");
            showSumRowKeyCols.remove("location");
        }
        if (StockAgeReportUtil.hasGroupByName(showKeyCols, "assist")) {
            select.append(",0l as assist");
            showSumRowKeyCols.remove("assist");
        }
        // calrange is zeroed, materialmodel blanked and amtprecision set to 0. baseqty, amount and
        // currency keep their source values.
        select.append(",0l as calrange");
        select.append(",baseqty");
        select.append(",amount");
        select.append(",currency");
        select.append(",' ' as materialmodel");
        select.append(",0 as amtprecision");
        showSumRowKeyCols.remove("calrange");
        showSumRowKeyCols.remove("baseqty");
        showSumRowKeyCols.remove("amount");
        showSumRowKeyCols.remove("currency");
        showSumRowKeyCols.remove("materialmodel");
        showSumRowKeyCols.remove("amtprecision");

        //其余字段按属性类型补默认值
        if (showSumRowKeyCols != null && showSumRowKeyCols.size() > 0) {
            Map<String, IDataEntityProperty> dataTypeMap = reportParam.getDataEntityPropertyMap();
            for (String showKeyCol : showSumRowKeyCols) {
                select.append(",");
                IDataEntityProperty dataProperty = dataTypeMap.get(showKeyCol);
                if (dataProperty != null) {
                    if (dataProperty instanceof BasedataProp) {
                        select.append("0 as ");
                        select.append(showKeyCol);
                        // This continue and the one below both skip the pass-through append at the
                        // end of the loop.
                        continue;
                    } else if (dataProperty instanceof TextProp) {
                        select.append("' ' as ");
                        select.append(showKeyCol);
                    } else {
                        // Removes only the comma added at the top of this iteration, so the column
                        // is omitted.
                        select.setLength(select.length() - 1);
                    }
                    continue;
                }
                select.append(showKeyCol);
            }
        }
        return select.toString();
    }

    /**
     * 库存视图对过滤条件做特殊处理
     * @param headFilters
     * @return
     */
    public static List<QFilter> getBalanceHeadFilters(List<QFilter> headFilters) {
        // Rewrites head filters for the balance source against the cal_stock_age_col_repo
        // metadata. Filters on properties it does not know are dropped, and base data properties
        // get their display property appended, e.g. warehouse becomes warehouse.<display
        // property>. The QFilter objects are changed in place, and the same instances are returned
        // in a new list. A null list gives an empty one.
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType("cal_stock_age_col_repo");
        List<QFilter> newHeadFilters = new ArrayList<>(16);
        if(headFilters != null){
            for (QFilter q : headFilters) {
                String property = q.getProperty();
                IDataEntityProperty p = entityType.findProperty(property);
                if (null == p) {
                    continue;
                }
                if (p instanceof BasedataProp) {
                    String field = ((BasedataProp) p).getDisplayProp();
                    property = property + "." + field;
                }
                q.__setProperty(property);
                // Only the direct nested filters are rewritten, because rebuildBalanceHeadFilter
                // does not look into their own nests. Nested filters also get the material number
                // and model mapping, which this loop does not apply to the top filter.
                List<QFilter.QFilterNest> nests = q.getNests(true);
                for (QFilter.QFilterNest net : nests) {
                    QFilter netFilter = net.getFilter();
                    rebuildBalanceHeadFilter(netFilter, entityType);
                }
                newHeadFilters.add(q);
            }
        }
        return newHeadFilters;

    }

    /**
     * Rewrites one nested filter's property. materialnumber maps to material.number and
     * materialmodel to material.modelnum; other base data properties get their display property
     * appended, and unknown properties are left unchanged. The named mappings are checked before
     * the base data test, so they win even when the property is base data.
     */
    private static void rebuildBalanceHeadFilter(QFilter filter, MainEntityType entityType) {
        String property = filter.getProperty();
        IDataEntityProperty p = entityType.findProperty(property);
        if (null == p) {
            return;
        }
        if ("materialnumber".equals(property)) {
            property = "material.number";
        } else if ("materialmodel".equals(property)){
            property = "material.modelnum";
        } else if (p instanceof BasedataProp) {
            String field = ((BasedataProp) p).getDisplayProp();
            property = property + "." + field;
        }
        filter.__setProperty(property);
    }
}
