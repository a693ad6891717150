/*
 * Assembles the text pieces of a stock summary report query: comma-separated select, group-by and
 * order-by column lists built from the context's shown and summed key columns, QFilter conditions
 * for balance, cost-record and initial-bill data, and helpers for business-type sets, dataset
 * materialization and extra balance dimensions. getFinalSelectFields and getAllTotalSelectFields
 * append quantity, amount and computed price columns to the column builders, and getGroupCols with
 * the same sumType lists the grouping columns for that summary level. Total and subtotal rows
 * carry sentinel year and month values (0, 99 or 9999) that place them first or last only because
 * getOrders and getEmptySumKeyOrders sort year and month ascending. State is shared through the
 * caller's objects: getGroupCols with sumType 0 can remove "group" from the context's shown-column
 * set, and the filter builders rename properties on QFilter objects in place, so call order
 * matters.
 */
package kd.fi.cal.report.newreport.stocksumlrpt;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.DataSetX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.TextProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.bplat.scmc.report.conf.SrcBlockConf;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.util.ReportUtil;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.report.newreport.base.CalBaseRptParam;

/**
 * Stateless holder of static helpers; it has no fields, so every result depends only on the
 * arguments and on the context and parameter objects passed in.
 */
public class BplatReportUtil {

    /**
     * True only when the set is non-null and non-empty, the key is not blank and the set contains
     * it; any other combination, including a null set, yields false instead of throwing.
     */
    public static boolean hasGroupByName(Set<String> showKeyCols, String keyName) {

        boolean hasGroupName = false;

        if (showKeyCols != null && showKeyCols.size() > 0 &&
                !StringUtils.isBlank(keyName) && showKeyCols.contains(keyName)) {
            hasGroupName = true;
        }

        return hasGroupName;
    }


    /**
     * Returns true as soon as one shown column lies outside the twelve fixed material,
     * organisation, period, currency and group columns, i.e. the layout shows some other analysis
     * dimension. An empty set returns false; the set must not be null.
     */
    public static boolean hasMaterialGroupOtherFlag(Set<String> showKeyCols) {

        for(String showKey:showKeyCols) {
            if(!"costaccount".equals(showKey) && !"calorg".equals(showKey)
                    && !"material".equals(showKey) && !"baseunit".equals(showKey) && !"currency".equals(showKey)
                    && !"year".equals(showKey) && !"month".equals(showKey) && !"materialnumber".equals(showKey) && !"materialmodel".equals(showKey)
                    && !"qtyprecision".equals(showKey)
                    && !"periodnumber".equals(showKey)
                    && !"group".equals(showKey)) {
                return true;
            }
        }

        return false;
    }


    /**
     * Builds an expression that divides amount by quantity but yields 0 when quantity is 0,
     * avoiding division by zero; e.g. ("a","q") gives "case when q = 0 then 0 else a/q end ", and
     * amount 100 over quantity 4 evaluates to 25.
     */
    public static String getPriceSelect(String amount, String qty){
        return "case when " + qty + " = 0 then 0 else " + amount + "/" + qty + " end ";
    }
    
    /**
     * 获得所有数据分组列和汇总列
     */
    public static String getGroupCols(String sumType, StockGatherSumReportParam reportParam, ReportDataCtx ctx) {

        // Result is a comma-separated grouping list whose shape depends on sumType; branches 0 and
        // 3 trim their trailing comma, branches 1 and 2 end on a fixed literal, and any other
        // sumType yields an empty string.
        StringBuilder sql = new StringBuilder();

        Set<String> showKeyColsTemp = new HashSet<>(16);
        showKeyColsTemp.addAll(ctx.getShowKeyCols());

        // Row-key subtotal level: the grouping list is built from the summed key columns, not the
        // shown ones, so the material columns removed here do not take part.
        if("0".equals(sumType)) { //0
            showKeyColsTemp.remove("qtyprecision");
            showKeyColsTemp.remove("material");
            showKeyColsTemp.remove("baseunit");
            showKeyColsTemp.remove("materialmodel");
            showKeyColsTemp.remove("materialnumber");


            boolean notShowMaterialGroup = reportParam.isNotShowMaterialGroup();
            boolean hasMaterialGroup = reportParam.isHasMaterialGroup();
            // When material group is neither suppressed nor already present, "group" is removed
            // from the context's own shown-column set, not only from the copy, so every later
            // builder that reads ctx.getShowKeyCols sees it gone.
            if(!notShowMaterialGroup && !hasMaterialGroup){
                showKeyColsTemp.remove("group");
                ctx.getShowKeyCols().remove("group");
            }

            Set<String> sumKeyColsTemp = new HashSet<>(16);
            sumKeyColsTemp.addAll(ctx.getSumKeyCols());

            // Period and currency columns are always added, so a subtotal never merges different
            // periods or currencies; materialmodel follows material because a material subtotal
            // keeps one model per material.
            sumKeyColsTemp.add("month");
            sumKeyColsTemp.add("year");
            sumKeyColsTemp.add("periodnumber");
            sumKeyColsTemp.add("currency");

            if (hasGroupByName(sumKeyColsTemp, "material")) {
                sumKeyColsTemp.add("materialmodel");
            }
            // Columns come out in HashSet iteration order, not insertion order; the set holds at
            // least the four columns added above, so trimming the last character always removes a
            // comma.
            for (String sumKeyCol : sumKeyColsTemp) {
                sql.append(sumKeyCol);
                sql.append(",");
            }
            return sql.substring(0, sql.length() - 1);
        } else if("1".equals(sumType)) { //1
            if (hasGroupByName(showKeyColsTemp, "costaccount")) {
                sql.append("costaccount");
                sql.append(",");
            }
            if (hasGroupByName(showKeyColsTemp, "calorg")) {
                sql.append("calorg");
                sql.append(",");
            }
            sql.append("year,month,periodnumber,currency");
        } else if("2".equals(sumType)) { //2
            if (hasGroupByName(showKeyColsTemp, "costaccount")) {
                sql.append("costaccount");
                sql.append(",");
            }
            if (hasGroupByName(showKeyColsTemp, "calorg")) {
                sql.append("calorg");
                sql.append(",");
            }
            sql.append("year,currency");
        } else if("3".equals(sumType)) { //3
            sql.append("currency,");
            if (hasGroupByName(showKeyColsTemp, "costaccount")) {
                sql.append("costaccount");
                sql.append(",");
            }
            if (hasGroupByName(showKeyColsTemp, "calorg")) {
                sql.append("calorg");
                sql.append(",");
            }
            return sql.substring(0, sql.length() - 1);
        }

        return sql.toString();
    }


    /**
     * Appends one item per shown column, each preceded by a comma, so the caller must already have
     * written at least one item. With isSelectNullField, base-data columns become "0 as col" and
     * text or ownertype columns "' ' as col", giving a total row a placeholder of matching kind;
     * other typed columns and columns missing from the property map are written by name.
     */
    private static void appendCommonGroupCols(StringBuilder sql, boolean isSelectNullField, StockGatherSumReportParam reportParam, Set<String> showKeyCols){

        if (showKeyCols != null && showKeyCols.size() > 0) {
            Map<String, IDataEntityProperty> dataTypeMap = reportParam.getDataEntityPropertyMap();
            for (String showKeyCol : showKeyCols) {
                sql.append(",");
                IDataEntityProperty dataProperty = dataTypeMap.get(showKeyCol);
                if (dataProperty != null) {
                    if (dataProperty instanceof BasedataProp) {
                        if(isSelectNullField) {
                            sql.append("0 as ");
                            sql.append(showKeyCol);
                        } else {
                            sql.append(showKeyCol);
                        }
                    } else if (dataProperty instanceof TextProp) {
                        if(isSelectNullField) {
                            sql.append("' ' as ");
                            sql.append(showKeyCol);
                        } else {
                            sql.append(showKeyCol);
                        }
                    } else if ("ownertype".equals(showKeyCol)) {
                        if(isSelectNullField) {
                            sql.append("' ' as ");
                            sql.append(showKeyCol);
                        } else {
                            sql.append(showKeyCol);
                        }
                    }else {
                        sql.append(showKeyCol);
                    }
                }else {
                    sql.append(showKeyCol);
                }
            }
        }
        // The material group column is decided by the report-wide flag rather than by the column
        // set, which callers have already stripped of "group".
        boolean hasMaterialGroup = reportParam.isHasMaterialGroup();
        if(hasMaterialGroup) {
            if(isSelectNullField) {
                sql.append(",null as group");
            } else {
                sql.append(",group");
            }
        }
    }

    /**
     * Builds the select list for the single all-data total row: material, unit, precision, cost
     * account and org are constants, currency is the default currency, and every remaining shown
     * dimension gets a placeholder.
     */
    public static String getSelectAllTotalCols(StockGatherSumReportParam reportParam, ReportDataCtx ctx) {
        StringBuilder sql = new StringBuilder();

        sql.append("null as materialmodel");
        // The default currency value is concatenated unquoted, so it is emitted as a raw value;
        // e.g. a value of 7 gives "7 as currency".
        sql.append(",0 as baseunit,0 as qtyprecision,").append(reportParam.getDefaultCurrency()).append(" as currency");

        Set<String> showKeyColsTemp = new HashSet<>(16);
        showKeyColsTemp.addAll(ctx.getShowKeyCols());
        showKeyColsTemp.remove("material");
        showKeyColsTemp.remove("materialnumber");
        showKeyColsTemp.remove("materialmodel");
        showKeyColsTemp.remove("baseunit");
        showKeyColsTemp.remove("qtyprecision");
        showKeyColsTemp.remove("currency");
        showKeyColsTemp.remove("group");

        boolean topSumRow = reportParam.isTopSumRow();
        String totalLabel = ResManager.loadKDString("总计","StockGatherRptQueryPlugin_32","fi-cal-report", new Object[0]);

        // Sentinel period values position the total row: year 0 month 0 sorts before every real
        // period when the total is shown on top, year 9999 month 99 sorts after all of them
        // otherwise.
        if (topSumRow) { //置顶显示
            sql.append(",0 as year,0 as month,null as periodnumber");
        } else {
            sql.append(",9999 as year,99 as month,null as periodnumber");
        }

        // The localized total label is written as a quoted literal into materialnumber, which is
        // how the total row shows its caption in the material number column.
        sql.append(",0 as material,'").append(totalLabel).append("' as materialnumber");
        showKeyColsTemp.remove("year");
        showKeyColsTemp.remove("month");
        showKeyColsTemp.remove("periodnumber");
        showKeyColsTemp.remove("costaccount");
        showKeyColsTemp.remove("calorg");

        sql.append(",0 as costaccount,0 as calorg");

        // Every column handled explicitly above has been removed from the copy first, so each
        // appears exactly once in the final select list.
        appendCommonGroupCols(sql, true, reportParam, showKeyColsTemp);

        boolean notShowMaterialGroup = reportParam.isNotShowMaterialGroup();
        boolean hasMaterialGroup = reportParam.isHasMaterialGroup();
        // Keeps a "group" column in the result when material group display is on but not part of
        // the data, matching the layouts produced by the other builders.
        if(!notShowMaterialGroup && !hasMaterialGroup){
            sql.append(",null as group");
        }

        return sql.toString();
    }


    /**
     * 获取查询Select列(分组合计列）
     * @return
     */
    public static String getSelectByGroupCols(String sumType, StockGatherSumReportParam reportParam, ReportDataCtx ctx) {

        // Works on a copy of the shown columns so removals here never change the context; sumType
        // 0 builds its own list and returns early, while 1 to 3 extend the shared prefix below.
        Set<String> showKeyColsTemp = new HashSet<>(16);
        showKeyColsTemp.addAll(ctx.getShowKeyCols());

        StringBuilder sql = new StringBuilder();
        // Common prefix for sumType 1 to 3: model is blanked, while unit, precision and currency
        // are taken from the data.
        sql.append("null as materialmodel");
        sql.append(",baseunit,qtyprecision,").append("currency");

        showKeyColsTemp.remove("material");
        showKeyColsTemp.remove("materialnumber");
        showKeyColsTemp.remove("materialmodel");
        showKeyColsTemp.remove("baseunit");
        showKeyColsTemp.remove("qtyprecision");
        showKeyColsTemp.remove("currency");

        boolean topSumRow = reportParam.isTopSumRow();

        /**
         *
         * 0:按rowKey汇总
         * 1:按币别、年、月、期间合计
         * 2:按币别、年合计
         * 3:按币别合计
         */
        if("0".equals(sumType)) {
            // Row-key subtotal: columns in the summed key set keep their real values, shown
            // columns outside it get placeholders, and the localized subtotal label fills
            // materialnumber.
            Set<String> sumKeyColsTemp = new HashSet<>(16);
            sumKeyColsTemp.addAll(ctx.getSumKeyCols());

            Set<String> showKeyColsZero = new HashSet<>(16);
            showKeyColsZero.addAll(showKeyColsTemp);

            StringBuilder sqlZero = new StringBuilder();
            // Material and model are kept only when material is a summed key; otherwise constants
            // are selected, since one subtotal row then spans many materials.
            if (hasGroupByName(sumKeyColsTemp, "material")) {
                sqlZero.append("materialmodel");
            } else {
                sqlZero.append("null as materialmodel");
            }

            sqlZero.append(",baseunit,qtyprecision,").append("currency");
            String subtotalLabel = ResManager.loadKDString("小计","StockGatherRptQueryPlugin_29","fi-cal-report", new Object[0]);

            if (hasGroupByName(sumKeyColsTemp, "material")) {
                sqlZero.append(",material,'");
            } else {
                sqlZero.append(",0 as material,'");
            }

            // Each column handled explicitly is removed from the summed copy so
            // appendSumKeyGroupCols does not emit it a second time.
            sumKeyColsTemp.remove("material");
            sqlZero.append(subtotalLabel).append("' as materialnumber");

            if (hasGroupByName(sumKeyColsTemp, "costaccount")) {
                sqlZero.append(",costaccount");
            } else {
                sqlZero.append(",0 as costaccount");
            }

            showKeyColsZero.remove("costaccount");
            sumKeyColsTemp.remove("costaccount");
            if (hasGroupByName(sumKeyColsTemp, "calorg")) {
                sqlZero.append(",calorg");
            } else {
                sqlZero.append(",0 as calorg");
            }

            sumKeyColsTemp.remove("calorg");
            showKeyColsZero.remove("calorg");

            // Year, month and period are always real values here, because subtotals are taken
            // within each period.
            sqlZero.append(",year,month,periodnumber");

            showKeyColsZero.remove("year");
            showKeyColsZero.remove("month");
            showKeyColsZero.remove("periodnumber");

            sumKeyColsTemp.remove("group");

            // "group" was removed above, so the helper adds it exactly once, driven by
            // isSumKeyhasMaterialGroup.
            appendSumKeyGroupCols(sqlZero,false,reportParam,sumKeyColsTemp);

            boolean notShowMaterialGroup = reportParam.isNotShowMaterialGroup();
            boolean hasMaterialGroup = reportParam.isHasMaterialGroup();
            if(!notShowMaterialGroup && !hasMaterialGroup){

                sqlZero.append(",null as group");
            }

            // Shown columns that are also summed keys have just been written with real values;
            // removing them leaves only the non-grouped dimensions, which the three-argument
            // overload fills with placeholders.
            showKeyColsZero.removeAll(sumKeyColsTemp);
            if(reportParam.isSumKeyhasMaterialGroup()){
                showKeyColsZero.remove("group");
            }

            //不分组的 其他分析维度
            appendSumKeyGroupCols(sqlZero,reportParam,showKeyColsZero);

            // Returning here skips the closing group append at the end of the method, which this
            // branch has already handled itself.
            return sqlZero.toString();
        } else if("1".equals(sumType)) {
            // Period total: real year, month and period with the localized period-total label;
            // costaccount and calorg keep real values when shown, everything else gets
            // placeholders.
            String periodSumLabel = ResManager.loadKDString("本期合计","StockGatherRptQueryPlugin_30","fi-cal-report", new Object[0]);

            sql.append(",0 as material,'").append(periodSumLabel).append("' as materialnumber");
            sql.append(",year,month,periodnumber");

            showKeyColsTemp.remove("year");
            showKeyColsTemp.remove("month");
            showKeyColsTemp.remove("periodnumber");
            showKeyColsTemp.remove("group");

            if(hasGroupByName(showKeyColsTemp,"costaccount")) {
                sql.append(",");
                sql.append("costaccount");
                showKeyColsTemp.remove("costaccount");
            }

            if(hasGroupByName(showKeyColsTemp,"calorg")) {
                sql.append(",");
                sql.append("calorg");
                showKeyColsTemp.remove("calorg");
            }

            // appendCommonGroupCols may add ",null as group" when material group is present,
            // because "group" was removed from the copy beforehand.
            appendCommonGroupCols(sql, true, reportParam, showKeyColsTemp);
        } else if("2".equals(sumType)) {
            showKeyColsTemp.remove("group");

            String yearSumLabel = ResManager.loadKDString("本年合计","StockGatherRptQueryPlugin_31","fi-cal-report", new Object[0]);

            // Year total keeps the real year but sets month to 0 or 99 so the row sorts before or
            // after that year's months; periodnumber carries the year value.
            if(topSumRow) {
                sql.append(",year,0 as month,year as periodnumber");
            } else {
                sql.append(",year,99 as month,year as periodnumber");
            }
            sql.append(",0 as material,'").append(yearSumLabel).append("' as materialnumber");

            showKeyColsTemp.remove("year");
            showKeyColsTemp.remove("month");
            showKeyColsTemp.remove("periodnumber");

            if(hasGroupByName(showKeyColsTemp,"costaccount")) {
                sql.append(",");
                sql.append("costaccount");
                showKeyColsTemp.remove("costaccount");
            }

            if(hasGroupByName(showKeyColsTemp,"calorg")) {
                sql.append(",");
                sql.append("calorg");
                showKeyColsTemp.remove("calorg");
            }

            appendCommonGroupCols(sql, true, reportParam, showKeyColsTemp);
        } else if("3".equals(sumType)) {

            showKeyColsTemp.remove("group");

            // Grand total per currency uses the same sentinel year and month as the all-data total
            // row, so it sorts to the top or bottom in the same way.
            String totalLabel = ResManager.loadKDString("合计","StockGatherRptQueryPlugin_32","fi-cal-report", new Object[0]);
            if(topSumRow) {
                sql.append(",0 as year,0 as month,null as periodnumber");
            } else {
                sql.append(",9999 as year,99 as month,null as periodnumber");
            }
            sql.append(",0 as material,'").append(totalLabel).append("' as materialnumber");

            showKeyColsTemp.remove("year");
            showKeyColsTemp.remove("month");
            showKeyColsTemp.remove("periodnumber");

            if(hasGroupByName(showKeyColsTemp,"costaccount")) {
                sql.append(",");
                sql.append("costaccount");
                showKeyColsTemp.remove("costaccount");
            }

            if(hasGroupByName(showKeyColsTemp,"calorg")) {
                sql.append(",");
                sql.append("calorg");
                showKeyColsTemp.remove("calorg");
            }

            appendCommonGroupCols(sql, true, reportParam, showKeyColsTemp);
        }

        // Shared closing step for sumType 1 to 3 and for any unmatched sumType.
        boolean notShowMaterialGroup = reportParam.isNotShowMaterialGroup();
        boolean hasMaterialGroup = reportParam.isHasMaterialGroup();
        if(!notShowMaterialGroup && !hasMaterialGroup){
            sql.append(",null as group");
        }

        return sql.toString();
    }


    /**
     * 获取最终Select字段
     *
     * @return
     */
    public static String getFinalSelectFields(String sumType, StockGatherSumReportParam reportParam, ReportDataCtx ctx) {
        // The group part has no trailing comma, so the measure list starts with its own comma;
        // each price comes from getPriceSelect, e.g. end amount 50 over end quantity 0 gives price
        // 0.
        String select = getSelectByGroupCols(sumType, reportParam, ctx);
        select = select + ",periodbeginqty,periodbeginamount," + getPriceSelect("periodbeginamount","periodbeginqty") + " as periodbeginprice,"
                + "periodinqty,periodinamount," + getPriceSelect("periodinamount","periodinqty") +" as periodinprice,"
                + "periodoutqty,periodoutamount," + getPriceSelect("periodoutamount","periodoutqty") + " as periodoutprice,";

        // The four blocks are begin, in, out and end, each as quantity, amount and derived price,
        // so column order is identical to the other select builders.
        select = select + "periodendqty,periodendamount," + getPriceSelect("periodendamount","periodendqty") +" as periodendprice";

        return select;
    }

    /**
     * 获取最终Select字段(所有数据合计行)
     *
     * @return
     */
    public static String getAllTotalSelectFields(StockGatherSumReportParam reportParam, ReportDataCtx ctx) {
        // Same measure list as getFinalSelectFields, appended after the all-data total columns so
        // both select lists line up column for column.
        String select = getSelectAllTotalCols(reportParam, ctx);
        select = select + ",periodbeginqty,periodbeginamount," + getPriceSelect("periodbeginamount","periodbeginqty") + " as periodbeginprice,"
                + "periodinqty,periodinamount," + getPriceSelect("periodinamount","periodinqty") +" as periodinprice,"
                + "periodoutqty,periodoutamount," + getPriceSelect("periodoutamount","periodoutqty") + " as periodoutprice,";

        select = select + "periodendqty,periodendamount," + getPriceSelect("periodendamount","periodendqty") +" as periodendprice";

        return select;
    }


    /**
     * 获得所有数据分组列和汇总列
     */
    public static String getGroupCols(StockGatherSumReportParam reportParam,ReportDataCtx ctx){

        // Lists every shown column, each followed by a comma; the trailing comma is kept because
        // getFinalSelectFields concatenates the measure list directly after it, and an empty set
        // yields "".
        boolean notShowMaterialGroup = reportParam.isNotShowMaterialGroup();
        boolean hasMaterialGroup = reportParam.isHasMaterialGroup();
        StringBuilder sql = new StringBuilder();

        Set<String> showKeyCols = ctx.getShowKeyCols();

        Set<String> showKeyColsTemp = new HashSet<>(16);
        showKeyColsTemp.addAll(showKeyCols);

        if(!notShowMaterialGroup && !hasMaterialGroup){
            showKeyColsTemp.remove("group");
        }

        // HashSet order, so column order may differ between runs; consumers must refer to columns
        // by name.
        for (String showKeyCol : showKeyColsTemp) {
            sql.append(showKeyCol);
            sql.append(",");
        }

        return sql.toString();
    }

    /**
     * 获得所有数据分组列和汇总列
     */
    public static String getGroupIsGroupByPeriodStr(StockGatherSumReportParam reportParam,ReportDataCtx ctx){

        // Grouping list without period columns, i.e. totals across all periods; "group" is dropped
        // under the same condition as in getGroupCols.
        boolean notShowMaterialGroup = reportParam.isNotShowMaterialGroup();
        boolean hasMaterialGroup = reportParam.isHasMaterialGroup();
        StringBuilder sql = new StringBuilder();
        Set<String> showKeyColsTemp = new HashSet<>(16);
        showKeyColsTemp.addAll(ctx.getShowKeyCols());
        showKeyColsTemp.remove("year");
        showKeyColsTemp.remove("month");
        showKeyColsTemp.remove("periodnumber");
        if(!notShowMaterialGroup && !hasMaterialGroup) {
            showKeyColsTemp.remove("group");
        }


        for (String showKeyCol : showKeyColsTemp) {
            sql.append(showKeyCol);
            sql.append(",");
        }
        // At least one column must remain after the removals; with none, substring(0, -1) throws
        // StringIndexOutOfBoundsException.
        return sql.substring(0, sql.length() - 1);
    }

    /**
     * 获取最终Select字段
     *
     * @return
     */
    public static String getFinalSelectFields(StockGatherSumReportParam reportParam,ReportDataCtx ctx){
        // Relies on getGroupCols leaving a trailing comma before the measure list.
        String select = getGroupCols(reportParam, ctx);

        //期初数量、 期初金额、 期初单价、
        //收入数量、 收入金额、 收入单价、
        //发出数量、 发出金额、 发出单价、
        //期末数量、 期末金额、 期末单价
        select = select + "periodbeginqty,periodbeginamount," + getPriceSelect("periodbeginamount","periodbeginqty") + " as periodbeginprice,"
                + "periodinqty,periodinamount," + getPriceSelect("periodinamount","periodinqty") +" as periodinprice,"
                + "periodoutqty,periodoutamount," + getPriceSelect("periodoutamount","periodoutqty") + " as periodoutprice,"
                + "periodendqty,periodendamount," + getPriceSelect("periodendamount","periodendqty") +" as periodendprice";

        return select;
    }

    //排序列
    public static String getOrders(StockGatherSumReportParam reportParam,ReportDataCtx ctx){
        // Order-by list for rows with summed keys: organisation, period, ordercol, summed
        // dimensions, ordercol1, then material columns. The ordercol and ordercol1 columns are not
        // produced by any select builder in this file, so the sorted data must already contain
        // them.
        StringBuilder sql = new StringBuilder();

        boolean topSumRow = reportParam.isTopSumRow();
        boolean notShowMaterialGroup = reportParam.isNotShowMaterialGroup();
        boolean hasMaterialGroup = reportParam.isHasMaterialGroup();

        Set<String> showKeyColsTemp = new HashSet<>(16);
        // Starts from the summed key columns; "group" is removed so the helper below adds it once
        // according to isSumKeyhasMaterialGroup.
        showKeyColsTemp.addAll(ctx.getSumKeyCols());
        showKeyColsTemp.remove("group");

        if(hasGroupByName(showKeyColsTemp,"costaccount")) { // 核算体系
            sql.append("costaccount,");
            showKeyColsTemp.remove("costaccount");
        }

        if(hasGroupByName(showKeyColsTemp,"calorg")) { //核算组织
            sql.append("calorg,");
            showKeyColsTemp.remove("calorg");
        }

        sql.append("year,month,periodnumber");

        // Both helper order columns switch to descending when totals are on top, in step with the
        // 0 or 9999 sentinel years chosen in the select builders.
        if(topSumRow) {
            sql.append(",ordercol desc");
        } else {
            sql.append(",ordercol");
        }

        // Passing false writes the plain column names, which is what an order-by list needs.
        appendSumKeyGroupCols(sql,false,reportParam,showKeyColsTemp);

        if(topSumRow) {
            sql.append(",ordercol1 desc");
        } else {
            sql.append(",ordercol1");
        }

        sql.append(",materialnumber,materialmodel,baseunit,currency");

        if(!notShowMaterialGroup && !hasMaterialGroup){
            sql.append(",group");
        }

        return sql.toString();
    }


    /**
     * 库存汇总表查询过滤条件（cal_balance）
     *  @param reportParam
     * @param balanceHeadFilter 是否取表头过滤条件
     * @param newBalanceFlag 是否是新余额
     */
    public static QFilter getFilter(StockGatherSumReportParam reportParam,boolean balanceHeadFilter,boolean newBalanceFlag) {
        // Starts with mandatory cost-account and calculation-org in-conditions, then ANDs optional
        // conditions only for the criteria the parameter actually holds.
        QFilter q = new QFilter("costaccount", "in", reportParam.getCostaccountIdSet());
        q.and("calorg", "in", reportParam.getCalorgIdSet());

        List<Object> auxptyIds = reportParam.getAuxptyIds();
        // Only null skips the auxiliary-property condition; any non-null list, even an empty one,
        // is added as an in-condition.
        if (auxptyIds != null) {
            q.and("assist", "in", auxptyIds);
        }

        // Several selected materials become an exact id list; a single one becomes a lower bound
        // on material number, which together with the material-to bound below forms a range, e.g.
        // from "M01" to "M05" inclusive.
        if (reportParam.getMaterialFrom() != null && reportParam.getMaterialFrom().size() > 0) {

            if(reportParam.getMaterialFrom().size() > 1) {
                Set<Long> materialSet = new HashSet<>();
                for (DynamicObject materialFrom : reportParam.getMaterialFrom()){
                    materialSet.add(materialFrom.getDynamicObject("fbasedataid").getLong("id"));
                }
                q.and("material", "in", materialSet);
            } else if(reportParam.getMaterialFrom().size() == 1) {
                q.and("material.number", ">=", reportParam.getMaterialFrom().get(0).getDynamicObject("fbasedataid").getString("number"));
            }

        }

        if (reportParam.getMaterialTo() != null) {
            q.and("material.number", "<=", reportParam.getMaterialTo().getString("number"));
        }

        // A material category narrows by the material ids the parameter resolves for those
        // categories, ANDed with any material condition above.
        if (reportParam.getMatcategory() != null && reportParam.getMatcategory().size() > 0) {
            q.and("material", "in", reportParam.getMaterialByMaterialCategory());
        }

        // Head filters are renamed from report column names to balance paths; the rename changes
        // the parameter's own QFilter objects, and a second call leaves them as they are because
        // the names no longer match.
        if(balanceHeadFilter) {
            List<QFilter> list = reportParam.getBalanceHeadFilters();
            if (list != null && list.size() > 0) {

                for (QFilter qFilter : list) {
                    String property = qFilter.getProperty();
                    if ("materialnumber".equals(property)) {
                        qFilter.__setProperty("material.number");
                    } else if("materialmodel".equals(property)) {
                        qFilter.__setProperty("material.modelnum");
                    }

                    q.and(qFilter);
                }
            }
        }


        return q;
    }

    /**
     * 通用部分Filter过滤条件
     */
    public static void getCommonQFilter(StockGatherSumReportParam reportParam,QFilter q,String entityName) {


        //货主
        if (reportParam.getOwnerFrom() != null && reportParam.getOwnerFrom().size() == 0) {
            // getOwnerFilter treats an empty collection like null, so both branches add only the
            // owner-type condition unless owners are actually selected.
            getOwnerFilter(q, reportParam.getOwnertype(), null,entityName);
        } else {
            getOwnerFilter(q, reportParam.getOwnertype(), reportParam.getOwnerFrom(),entityName);
        }


        //库存组织
        if (reportParam.getStorageOrg() != null && reportParam.getStorageOrg().size() > 0) {
            // Each selected base-data row holds the referenced record under fbasedataid; its id is
            // what the in-condition compares against.
            Set<Long> set = new HashSet<>(16);

            for (DynamicObject info : reportParam.getStorageOrg()) {
                set.add(info.getDynamicObject("fbasedataid").getLong("id"));
            }
            q.and("storageorgunit", "in", set);
        }


        //仓库分组
        Set<Long> warehsGroupSet = new HashSet<>(8);
        // The helper already includes descendants of each selected warehouse group, or only id 0
        // when the empty-group-only flag is set.
        warehsGroupSet = getWarehsGroupSet(reportParam);
        if (!warehsGroupSet.isEmpty()) {
            q.and("warehouse.group", "in", warehsGroupSet);
        }

        //仓库
        if (reportParam.getWarehouse() != null && reportParam.getWarehouse().size() > 0) {
            Set<Long> set = new HashSet<>(16);
            for (DynamicObject info : reportParam.getWarehouse()) {
                set.add(info.getDynamicObject("fbasedataid").getLong("id"));
            }
            q.and("warehouse", "in", set);
        }

        //仓位
        if (reportParam.getLocation() != null && reportParam.getLocation().size() > 0) {
            Set<Long> set = new HashSet<>(16);
            for (DynamicObject info : reportParam.getLocation()) {
                set.add(info.getDynamicObject("fbasedataid").getLong("id"));
            }
            q.and("location", "in", set);
        }



        //勾稽范围
        if (reportParam.getMulcalrange() != null && reportParam.getMulcalrange().size() > 0) {
            Set<Long> calrangeIds = new HashSet<>();
            for (DynamicObject dynamicObject : reportParam.getMulcalrange()) {
                calrangeIds.add(dynamicObject.getDynamicObject("fbasedataid").getLong("id"));
            }
            q.and("calrange", "in", calrangeIds);
        }

        //台账类型
        if(StringUtils.isNotEmpty(reportParam.getMulaccounttype())) {
            Set<String> accounttypes = new HashSet<>(16);
            // Account types arrive as one comma-separated string; empty tokens are skipped, e.g.
            // "a,,b" gives {a, b}, and no condition is added if nothing remains.
            for(String accountType:reportParam.getMulaccounttype().split(",")) {
                if(StringUtils.isNotEmpty(accountType)) {
                    accounttypes.add(accountType);
                }
            }

            if(!accounttypes.isEmpty()) {
                q.and("accounttype", "in", accounttypes);
            }
        }

    }

    /**
     * 收发存Filter过滤条件
     */
    public static void getCostRecordQFilter(StockGatherSumReportParam reportParam,QFilter q,String entityName) {

        // Same criteria as getCommonQFilter, but warehouse, location, calc range and account type
        // are read through the "entry." sub-entity, while storage org stays on the header field.
        if (reportParam.getOwnerFrom() != null && reportParam.getOwnerFrom().size() == 0) {
            getOwnerFilter(q, reportParam.getOwnertype(), null,entityName);
        } else {
            getOwnerFilter(q, reportParam.getOwnertype(), reportParam.getOwnerFrom(),entityName);
        }


        //库存组织
        if (reportParam.getStorageOrg() != null && reportParam.getStorageOrg().size() > 0) {
            Set<Long> set = new HashSet<>(16);

            for (DynamicObject info : reportParam.getStorageOrg()) {
                set.add(info.getDynamicObject("fbasedataid").getLong("id"));
            }
            q.and("storageorgunit", "in", set);
        }


        //仓库分组
        Set<Long> warehsGroupSet = new HashSet<>(8);
        warehsGroupSet = getWarehsGroupSet(reportParam);
        if (!warehsGroupSet.isEmpty()) {
            // The entity name passed to getOwnerFilter decides the owner prefix; the prefixes here
            // are hard-coded for the cost-record entry.
            q.and("entry.warehouse.group", "in", warehsGroupSet);
        }

        //仓库
        if (reportParam.getWarehouse() != null && reportParam.getWarehouse().size() > 0) {
            Set<Long> set = new HashSet<>(16);
            for (DynamicObject info : reportParam.getWarehouse()) {
                set.add(info.getDynamicObject("fbasedataid").getLong("id"));
            }
            q.and("entry.warehouse", "in", set);
        }

        //仓位
        if (reportParam.getLocation() != null && reportParam.getLocation().size() > 0) {
            Set<Long> set = new HashSet<>(16);
            for (DynamicObject info : reportParam.getLocation()) {
                set.add(info.getDynamicObject("fbasedataid").getLong("id"));
            }
            q.and("entry.location", "in", set);
        }



        //勾稽范围
        if (reportParam.getMulcalrange() != null && reportParam.getMulcalrange().size() > 0) {
            Set<Long> calrangeIds = new HashSet<>();
            for (DynamicObject dynamicObject : reportParam.getMulcalrange()) {
                calrangeIds.add(dynamicObject.getDynamicObject("fbasedataid").getLong("id"));
            }
            q.and("entry.calrange", "in", calrangeIds);
        }

        //台账类型
        if(StringUtils.isNotEmpty(reportParam.getMulaccounttype())) {
            Set<String> accounttypes = new HashSet<>(16);
            for(String accountType:reportParam.getMulaccounttype().split(",")) {
                if(StringUtils.isNotEmpty(accountType)) {
                    accounttypes.add(accountType);
                }
            }

            if(!accounttypes.isEmpty()) {
                q.and("entry.accounttype", "in", accounttypes);
            }
        }

    }

    /**
     * Does nothing when no owner type is given, so owner ids alone never filter. Owner fields are
     * prefixed "entry." for cal_costrecord, "entryentity." for cal_costadjustbill and left
     * unprefixed for any other entity name.
     */
    public static void getOwnerFilter(QFilter q, String filter_ownertype, DynamicObjectCollection filter_owner,String entityName) {
        if (StringUtils.isEmpty(filter_ownertype))
            return;
        String entry = "";
        if ("cal_costrecord".equals(entityName)) {
            entry = "entry.";
        } else if ("cal_costadjustbill".equals(entityName)) {
            entry = "entryentity.";
        }
        //货主类型
        q.and(entry + "ownertype", "=", filter_ownertype);
        // Owner ids are taken with getPkValue rather than getLong, so the set holds whatever key
        // type the owner record uses.
        if (filter_owner != null && filter_owner.size() > 0) {
            Set<Object> set = new HashSet<>(8);
            for (DynamicObject info : filter_owner) {
                set.add(info.getDynamicObject("fbasedataid").getPkValue());
            }
            q.and(entry + "owner", "in", set);
        }
    }



    /**
     * 初始化单过滤条件（cal_costadjustbill）
     * @param reportParam
     * @param newBalanceFlag 是否是新余额
     */
    public static QFilter getInitBillFilter(StockGatherSumReportParam reportParam,boolean newBalanceFlag) {
        // Filter for initial-bill data: header cost account and org, then every other condition on
        // the "entryentity." rows. Unlike getFilter it adds batch numbers but no auxiliary
        // properties, material categories or head filters.
        QFilter q = new QFilter("costaccount", "in", reportParam.getCostaccountIdSet());
        q.and("calorg", "in", reportParam.getCalorgIdSet());

        //货主
        if (reportParam.getOwnerFrom() !=null && reportParam.getOwnerFrom().size() == 0) {
            // newBalanceFlag only selects the owner prefix: "entryentity." for the adjust-bill
            // entity, none for cal_balance.
            if(newBalanceFlag) {
                getOwnerFilter(q, reportParam.getOwnertype(), null,"cal_costadjustbill");
            } else {
                getOwnerFilter(q, reportParam.getOwnertype(), null,"cal_balance");
            }

        } else {
            if(newBalanceFlag) {
                getOwnerFilter(q, reportParam.getOwnertype(), reportParam.getOwnerFrom(),"cal_costadjustbill");
            } else {
                getOwnerFilter(q, reportParam.getOwnertype(), reportParam.getOwnerFrom(),"cal_balance");
            }
        }

        //库存组织
        if (reportParam.getStorageOrg() != null && reportParam.getStorageOrg().size() > 0) {
            Set<Long> set = new HashSet<>(16);

            for (DynamicObject info : reportParam.getStorageOrg()) {
                set.add(info.getDynamicObject("fbasedataid").getLong("id"));
            }
            q.and("entryentity.storageorgunit", "in", set);
        }


        //仓库分组
        Set<Long> warehsGroupSet = new HashSet<>(8);
        warehsGroupSet = getWarehsGroupSet(reportParam);
        if (!warehsGroupSet.isEmpty()) {
            q.and("entryentity.warehouse.group", "in", warehsGroupSet);
        }

        //仓库
        if (reportParam.getWarehouse() != null && reportParam.getWarehouse().size() > 0) {
            Set<Long> set = new HashSet<>(16);
            for (DynamicObject info : reportParam.getWarehouse()) {
                set.add(info.getDynamicObject("fbasedataid").getLong("id"));
            }
            q.and("entryentity.warehouse", "in", set);
        }

        //仓位
        if (reportParam.getLocation() != null && reportParam.getLocation().size() > 0) {
            Set<Long> set = new HashSet<>(16);
            for (DynamicObject info : reportParam.getLocation()) {
                set.add(info.getDynamicObject("fbasedataid").getLong("id"));
            }
            q.and("entryentity.location", "in", set);
        }

        //物料
        if (reportParam.getMaterialFrom() != null && reportParam.getMaterialFrom().size() > 0) {


            // Same material rule as getFilter, but the id list compares entryentity.material.id
            // and the bounds use entryentity.material.number.
            if(reportParam.getMaterialFrom().size() > 1) {
                Set<Long> materialSet = new HashSet<>();
                for (DynamicObject materialFrom : reportParam.getMaterialFrom()){
                    materialSet.add(materialFrom.getDynamicObject("fbasedataid").getLong("id"));
                }
                q.and("entryentity.material.id", "in", materialSet);
            } else if(reportParam.getMaterialFrom().size() == 1) {
                q.and("entryentity.material.number", ">=", reportParam.getMaterialFrom().get(0).getDynamicObject("fbasedataid").getString("number"));
            }
        }

        if (reportParam.getMaterialTo() != null) {
            q.and("entryentity.material.number", "<=", reportParam.getMaterialTo().getString("number"));
        }



        //勾稽范围
        if (reportParam.getMulcalrange() != null && reportParam.getMulcalrange().size() > 0) {
            Set<Long> calrangeIds = new HashSet<>();
            for (DynamicObject dynamicObject : reportParam.getMulcalrange()) {
                calrangeIds.add(dynamicObject.getDynamicObject("fbasedataid").getLong("id"));
            }
            q.and("entryentity.calrange", "in", calrangeIds);
        }


        //批号
        if (reportParam.getMultracknumber() != null && reportParam.getMultracknumber().size() > 0) {
            // Batch-number ids are collected the same way as the other base-data selections.
            Set<Long> trackNumIds = new HashSet<>();
            for (DynamicObject dynamicObject : reportParam.getMultracknumber()) {
                trackNumIds.add(dynamicObject.getDynamicObject("fbasedataid").getLong("id"));
            }
            q.and("entryentity.tracknumber", "in", trackNumIds);
        }

        //台账类型
        if(StringUtils.isNotEmpty(reportParam.getMulaccounttype())) {
            Set<String> accounttypes = new HashSet<>(16);
            for(String accountType:reportParam.getMulaccounttype().split(",")) {
               if(StringUtils.isNotEmpty(accountType)) {
                   accounttypes.add(accountType);
               }
            }

            if(!accounttypes.isEmpty()) {
                q.and("entryentity.accounttype", "in", accounttypes);
            }
        }

        return q;
    }

    private static Set<Long> getWarehsGroupSet(StockGatherSumReportParam reportParam) {
        // Returns the selected warehouse group ids together with the ids of every group whose long
        // number starts with a selected group's long number, read from bd_warehousegroup.
        Set<Long> warehsGroupSet = new HashSet<>(8);
        DynamicObjectCollection filter_warehsgroup = reportParam.getMulwarehsgroup();
        if (filter_warehsgroup != null && filter_warehsgroup.size() > 0) {
            // The chain starts from an always-false condition so each OR adds one prefix match and
            // nothing else passes.
            QFilter warehsGroupF = QFilter.of("1!=1");
            for (DynamicObject info : filter_warehsgroup) {
                warehsGroupSet.add(info.getDynamicObject("fbasedataid").getLong("id"));
                warehsGroupF.or("longnumber", "like", info.getDynamicObject("fbasedataid").getString("longnumber") + "%");
            }
            if (!warehsGroupSet.isEmpty()) {
                // The query also returns the selected groups themselves; the set drops the
                // duplicates.
                DynamicObjectCollection warehsGroupColl = QueryServiceHelper.query("bd_warehousegroup", "id", new QFilter[] { warehsGroupF });
                for (DynamicObject warehsGroup : warehsGroupColl) {
                    warehsGroupSet.add(Long.valueOf(warehsGroup.getLong("id")));
                }
            }
        } else if (reportParam.isOnlyqueryemptygroup()) {
            // With no group selected and the empty-group-only flag set, the single id 0 restricts
            // callers to rows whose group id is 0; otherwise the set stays empty and callers add
            // no condition.
            warehsGroupSet.add(Long.valueOf(0L));
        }
        return warehsGroupSet;
    }

    /**
     * 处理表头过滤条件，按 cal_stock_std_col_repo 实体的属性重建过滤字段
     *
     * @param headFilters
     * @return
     */
    public static List<QFilter> getBalanceHeadFilters(List<QFilter> headFilters) {
        // Rewrites head filters against the cal_stock_std_col_repo entity: filters whose property
        // that entity lacks are dropped, base-data properties gain their display property, and
        // nested filters are rebuilt one level deep. Input filters are changed in place; null
        // input yields an empty list.
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType("cal_stock_std_col_repo");
        List<QFilter> newHeadFilters = new ArrayList<>(16);
        if (headFilters != null) {
            for (QFilter q : headFilters) {
                String property = q.getProperty();
                IDataEntityProperty p = entityType.findProperty(property);
                if (null == p) {
                    continue;
                }

                // E.g. if the base-data property "warehouse" has display property "number", the
                // filter compares "warehouse.number" instead of the id.
                if (p instanceof BasedataProp) {
                    String field = ((BasedataProp) p).getDisplayProp();
                    property = property + "." + field;
                }
                q.__setProperty(property);
                // Only the direct nests are rebuilt; filters nested inside those keep their
                // properties.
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
     * Unknown nested properties are left unchanged rather than dropped, unlike top-level filters;
     * materialnumber and materialmodel map to material paths before the generic base-data rule
     * applies.
     */
    private static void rebuildBalanceHeadFilter(QFilter filter, MainEntityType entityType) {
        String property = filter.getProperty();
        IDataEntityProperty p = entityType.findProperty(property);
        if (null == p) {
            return;
        }
        if ("materialnumber".equals(property)) {
            property = "material.number";
        } else if ("materialmodel".equals(property)) {
            property = "material.modelnum";
        } else if (p instanceof BasedataProp) {
            String field = ((BasedataProp) p).getDisplayProp();
            property = property + "." + field;
        }
        filter.__setProperty(property);
    }

    /**
     * Same placeholder logic as appendCommonGroupCols, but the group column is governed by
     * isSumKeyhasMaterialGroup, i.e. whether "group" is one of the summed keys.
     */
    private static void appendSumKeyGroupCols(StringBuilder sql, boolean isSelectNullField, StockGatherSumReportParam reportParam, Set<String> sumKeyCols){

        if (sumKeyCols != null && sumKeyCols.size() > 0) {
            Map<String, IDataEntityProperty> dataTypeMap = reportParam.getDataEntityPropertyMap();
            for (String showKeyCol : sumKeyCols) {
                sql.append(",");
                IDataEntityProperty dataProperty = dataTypeMap.get(showKeyCol);
                if (dataProperty != null) {
                    if (dataProperty instanceof BasedataProp) {
                        if(isSelectNullField) {
                            sql.append("0 as ");
                            sql.append(showKeyCol);
                        } else {
                            sql.append(showKeyCol);
                        }
                    } else if (dataProperty instanceof TextProp) {
                        if(isSelectNullField) {
                            sql.append("' ' as ");
                            sql.append(showKeyCol);
                        } else {
                            sql.append(showKeyCol);
                        }
                    } else if ("ownertype".equals(showKeyCol)) {
                        if(isSelectNullField) {
                            sql.append("' ' as ");
                            sql.append(showKeyCol);
                        } else {
                            sql.append(showKeyCol);
                        }
                    }else {
                        sql.append(showKeyCol);
                    }
                }else {
                    sql.append(showKeyCol);
                }
            }
        }
        // Callers remove "group" from the set first, so this flag is the only source of the group
        // column.
        boolean hasMaterialGroup = reportParam.isSumKeyhasMaterialGroup();
        if(hasMaterialGroup) {
            if(isSelectNullField) {
                sql.append(",null as group");
            } else {
                sql.append(",group");
            }
        }
    }

    /**
     * 不参与分组的分析维度列，基础资料补0，文本及货主类型补 ' '
     */
    private static void appendSumKeyGroupCols(StringBuilder sql, StockGatherSumReportParam reportParam, Set<String> sumKeyCols){

        // No flag here, so every typed column is a placeholder; columns of other types or missing
        // from the property map are still written by name and must exist in the source.
        if (sumKeyCols != null && sumKeyCols.size() > 0) {
            Map<String, IDataEntityProperty> dataTypeMap = reportParam.getDataEntityPropertyMap();
            for (String showKeyCol : sumKeyCols) {
                sql.append(",");
                IDataEntityProperty dataProperty = dataTypeMap.get(showKeyCol);
                if (dataProperty != null) {
                    if (dataProperty instanceof BasedataProp) {
                        sql.append("0 as ");
                        sql.append(showKeyCol);
                    } else if (dataProperty instanceof TextProp) {
                        sql.append("' ' as ");
                        sql.append(showKeyCol);
                    } else if ("ownertype".equals(showKeyCol)) {
                        sql.append("' ' as ");
                        sql.append(showKeyCol);
                    }else {
                        sql.append(showKeyCol);
                    }
                }else {
                    sql.append(showKeyCol);
                }
            }
        }
    }

    /**
     * 获取排序列
     * @param reportParam
     * @param ctx
     * @return
     */
    public static String getEmptySumKeyOrders(StockGatherSumReportParam reportParam, ReportDataCtx ctx) {
        // Order-by list used when no summed keys exist: organisation, period, remaining shown
        // dimensions, then material columns; unlike getOrders it has no ordercol columns.
        StringBuilder sql = new StringBuilder();

        boolean notShowMaterialGroup = reportParam.isNotShowMaterialGroup();
        boolean hasMaterialGroup = reportParam.isHasMaterialGroup();

        Set<String> showKeyColsTemp = new HashSet<>(16);
        showKeyColsTemp.addAll(ctx.getShowKeyCols());
        showKeyColsTemp.remove("year");
        showKeyColsTemp.remove("month");
        showKeyColsTemp.remove("periodnumber");
        showKeyColsTemp.remove("materialnumber");
        showKeyColsTemp.remove("materialmodel");
        showKeyColsTemp.remove("baseunit");
        showKeyColsTemp.remove("currency");
        showKeyColsTemp.remove("qtyprecision");
        showKeyColsTemp.remove("material");
        showKeyColsTemp.remove("group");

        if(hasGroupByName(showKeyColsTemp,"costaccount")) { // 核算体系
            sql.append("costaccount,");
            showKeyColsTemp.remove("costaccount");
        }

        if(hasGroupByName(showKeyColsTemp,"calorg")) { //核算组织
            sql.append("calorg,");
            showKeyColsTemp.remove("calorg");
        }

        sql.append("year,month,periodnumber");

        // appendCommonGroupCols adds ",group" when material group is present; the append below
        // covers the opposite case, so "group" is ordered on at most once.
        appendCommonGroupCols(sql,false,reportParam,showKeyColsTemp);

        sql.append(",materialnumber,materialmodel,baseunit,currency");

        if(!notShowMaterialGroup && !hasMaterialGroup){
            sql.append(",group");
        }

        return sql.toString();
    }

    /**
     * 将不参与合计的范围解析为单据类型集合，A、B 对应调拨类单据
     * @param mulnojoinsumrangeStr
     * @param mulnosumbiztypeSet
     */
    public static void setMulNoSumBiztypeSet(String mulnojoinsumrangeStr, Set<String> mulnosumbiztypeSet) {
        // Adds into the caller's set: "A" or "B" expands to the three transfer bill entities,
        // other non-empty tokens are added as they are, e.g. "A,,X" adds the three transfer names
        // plus "X".
        if(StringUtils.isNotEmpty(mulnojoinsumrangeStr)) {
            String[] mulnojoinsumrangeStrs = mulnojoinsumrangeStr.split(",");
            for(String mulnojoinsumrange:mulnojoinsumrangeStrs) {
                if(StringUtils.isNotEmpty(mulnojoinsumrange)) {
                    if("A".equals(mulnojoinsumrange) || "B".equals(mulnojoinsumrange)) {
                        mulnosumbiztypeSet.add("im_transdirbill");
                        mulnosumbiztypeSet.add("im_transoutbill");
                        mulnosumbiztypeSet.add("im_transinbill");
                    } else {
                        mulnosumbiztypeSet.add(mulnojoinsumrange);
                    }
                }
            }
        }
    }

    /**
     * 获取调拨单集合
     * @return
     */
    public static Set<String> getTransBizentityobjectSet() {
        // Returns a fresh set on each call; it holds the same three names that
        // setMulNoSumBiztypeSet adds for "A" or "B", so the two must change together.
        Set<String> transBizentityobjectSet = new HashSet<>(16);
        transBizentityobjectSet.add("im_transdirbill");
        transBizentityobjectSet.add("im_transoutbill");
        transBizentityobjectSet.add("im_transinbill");
        return transBizentityobjectSet;
    }


    /**
     * 获取非调拨单据的单据类型
     * @param mulnojoinsumrangeStr
     * @return
     */
    public static Set<String> getOtherBizentityobjectSet(String mulnojoinsumrangeStr) {
        // Complement of the transfer expansion: keeps every non-empty token except "A" and "B";
        // empty or null input yields an empty set.
        Set<String> otherBizentityobjectSet = new HashSet<>(16);
        if(StringUtils.isNotEmpty(mulnojoinsumrangeStr)) {
            String[] mulnojoinsumrangeStrs = mulnojoinsumrangeStr.split(",");
            for(String mulnojoinsumrange:mulnojoinsumrangeStrs) {
                if(StringUtils.isNotEmpty(mulnojoinsumrange)
                        && !"A".equals(mulnojoinsumrange) && !"B".equals(mulnojoinsumrange)) {
                    otherBizentityobjectSet.add(mulnojoinsumrange);
                }
            }
        }

        return otherBizentityobjectSet;
    }

    public static DataSet createDataSet(ReportDataCtx ctx, DataSetX srcData) {
        // Registers an output for the distributed data set, commits the current job with a
        // 60-minute limit, then reads the result back by the output id; the output must be
        // registered before commit and the read must follow it.
        DataSetOutput resultSet = new DataSetOutput(srcData.getRowMeta());
        srcData.output(resultSet);
        String resultId = resultSet.getId();

        ctx.getCurrentJob().commit(60, TimeUnit.MINUTES);
        return ctx.getCurrentJob().readDataSet(resultId);
    }

    public static Set<String> addNewBalDimCols(ReportDataCtx ctx, SrcBlockConf blockConf, CalBaseRptParam baseRptParam) {
        // Finds balance dimension fields that no bigtable column of calc type A, B or C covers,
        // maps each to itself in the block's source-column maps and records them on the report
        // parameter.
        Set<String> otherBalDims = new HashSet<>(16);
        Set<String> newBalDimFields = CalBalanceModelHelper.getDimField();
        Set<String> allKeyColsA = ReportUtil.filterBigtableCols(ctx.getReportConf(), colConf -> "A".equals(colConf.getCalType()));
        Set<String> allKeyColsB = ReportUtil.filterBigtableCols(ctx.getReportConf(), colConf -> "B".equals(colConf.getCalType()));
        Set<String> allKeyColsC = ReportUtil.filterBigtableCols(ctx.getReportConf(), colConf -> "C".equals(colConf.getCalType()));
        // A dimension is kept only when all three column sets lack it.
        for (String dim : newBalDimFields) {
            if (!allKeyColsA.contains(dim) && !allKeyColsB.contains(dim) && !allKeyColsC.contains(dim) ) {
                otherBalDims.add(dim);
            }
        }
        Map<String, String> srcColMap = blockConf.getRepoColSrcColMap();
        Map<String, String> repoColFullSrcColMap = blockConf.getRepoColFullSrcColMap();
        // Identity mappings make each extra dimension read from a source column of the same name.
        if (!otherBalDims.isEmpty()) {
            for (String dim : otherBalDims) {
                srcColMap.put(dim, dim);
                repoColFullSrcColMap.put(dim, dim);
            }
        }
        // The maps obtained from the getters are modified and then set back, and the same set of
        // extra dimensions is both stored on the parameter and returned.
        blockConf.setRepoColSrcColMap(srcColMap);
        blockConf.setRepoColFullSrcColMap(repoColFullSrcColMap);
        baseRptParam.setOtherBalDims(otherBalDims);
        return otherBalDims;
    }
}
