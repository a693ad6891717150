/*
 * Builds the SQL fragments (select lists, group-by lists and order-by lists) and the QFilter
 * conditions for a stock difference summary report, plus one helper that turns a distributed
 * DataSetX into a DataSet. The select and group builders start from the dimension sets held by
 * ReportDataCtx (getShowKeyCols and getSumKeyCols) and copy them, so the context is never changed.
 * They strip the columns a summary level fixes itself and emit the rest as real values or blank
 * placeholders. A sumType code from "0" to "3" picks subtotal, period total, year total or total
 * rows, and the grand total row has its own builders. The filter builders turn the report
 * parameter's selections into conditions on the balance entity or on the opening bill entity.
 */
package kd.fi.cal.report.newreport.stockdiffsumlrpt;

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
import kd.bplat.scmc.report.core.ReportDataCtx;

/**
 * Stateless holder of static helpers with no fields. Each call depends only on its arguments and
 * on the metadata and query services it calls.
 */
public class StockDiffBplatReportUtil {

    /**
     * 当前行列中是否有该字段对应的维度
     * @param showKeyCols
     * @param keyName
     * @return
     */
    public static boolean hasGroupByName(Set<String> showKeyCols,String keyName){
        // Returns false for a null or empty set or a blank key, so callers can pass names
        // unchecked. Otherwise it is plain membership: {"calorg","year"} with "calorg" gives true.
        boolean hasGroupName = false;
        if(showKeyCols != null && showKeyCols.size() > 0 && !StringUtils.isBlank(keyName)){
            if (showKeyCols.contains(keyName)){
                hasGroupName = true;
            }
        }
        return hasGroupName;
    }

    /**
     * 如果数量=0，单价为0；不为0，单价=金额/数量
     * @param amount
     * @param qty
     * @return
     */
    public static String getPriceSelect(String amount, String qty){
        // Built by plain string concatenation, so both arguments must already be valid column
        // names or expressions. For ("amt","qty") it yields "case when qty = 0 then 0 else amt/qty
        // end ", so a zero quantity gives price 0 instead of a division by zero.
        return "case when "+qty+" = 0 then 0 else "+amount+"/"+qty+" end ";
    }

    /**
     * 库存差异汇总表不同行汇总方式的分组字段sql
     * @param sumType
     * @param reportParam
     * @param ctx
     * @return
     */
    public static String getGroupCols(String sumType, StockDiffGatherSumReportParam reportParam,ReportDataCtx ctx){
        // Returns a comma-separated group-by list for one summary level. "0" uses every sum key
        // column plus the period and currency columns, "1" uses the period, "2" the year and "3"
        // the currency. In "1" to "3", costaccount and calorg are added only when they are shown
        // dimensions.
        StringBuilder sql = new StringBuilder();
        Set<String> showKeyColsTemp = new HashSet<>(16);
        showKeyColsTemp.addAll(ctx.getShowKeyCols());
        if("0".equals(sumType)){
            Set<String> sumKeyColsTemp = new HashSet<>(16);
            sumKeyColsTemp.addAll(ctx.getSumKeyCols());
            // The period and currency columns are always added, so the set is never empty and the
            // final strip always removes a comma. Because it is a HashSet, the column order
            // follows hashing, not insertion.
            sumKeyColsTemp.add("month");
            sumKeyColsTemp.add("year");
            sumKeyColsTemp.add("periodnumber");
            sumKeyColsTemp.add("currency");
            // materialnumber joins the group whenever material does. For example, sum keys
            // {material} give material, materialnumber, month, year, periodnumber and currency, in
            // hash order.
            if(hasGroupByName(sumKeyColsTemp, "material")){
                sumKeyColsTemp.add("materialnumber");
            }
            for (String sumKeyCol : sumKeyColsTemp) {
                sql.append(sumKeyCol);
                sql.append(",");
            }
            return sql.substring(0,sql.length()-1);
        }
        else if("1".equals(sumType)){
            // Each organisation column is written only when shown and sits ahead of the fixed
            // tail. With both shown the result is
            // "costaccount,calorg,year,month,periodnumber,currency".
            if(hasGroupByName(showKeyColsTemp,"costaccount")){
                sql.append("costaccount");
                sql.append(",");
            }
            if(hasGroupByName(showKeyColsTemp,"calorg")){
                sql.append("calorg");
                sql.append(",");
            }
            sql.append("year,month,periodnumber,currency");
        }else if("2".equals(sumType)){
            if(hasGroupByName(showKeyColsTemp,"costaccount")){
                sql.append("costaccount");
                sql.append(",");
            }
            if(hasGroupByName(showKeyColsTemp,"calorg")){
                sql.append("calorg");
                sql.append(",");
            }
            // month and periodnumber are left out here, so all periods of one year fold into a row
            // per currency and organisation.
            sql.append("year,currency");
        }else if("3".equals(sumType)){
            // currency leads with a trailing comma, so the final strip also works when neither
            // organisation column is shown, leaving just "currency".
            sql.append("currency,");
            if(hasGroupByName(showKeyColsTemp,"costaccount")){
                sql.append("costaccount");
                sql.append(",");
            }
            if(hasGroupByName(showKeyColsTemp,"calorg")){
                sql.append("calorg");
                sql.append(",");
            }
            return sql.substring(0,sql.length()-1);
        }
        // Reached for "1", "2" and any unrecognised code; for an unrecognised code the builder is
        // still empty and an empty string is returned.
        return sql.toString();
    }

    /**
     * 拼接动态维度，及行列上的维度
     * @param sql
     * @param isSelectNullField
     * @param reportParam
     * @param showKeyCols
     */
	private static void appendCommonGroupCols(StringBuilder sql, boolean isSelectNullField,
			StockDiffGatherSumReportParam reportParam, Set<String> showKeyCols) {
		// Each column is appended with a leading comma, so the builder must already end with a
		// column. With isSelectNullField true, a base data column becomes "0 as col" and a text
		// column or ownertype becomes "' ' as col". Any other column, or one missing from the
		// property map, is selected as-is. With false, every column is selected as-is. Example:
		// {warehouse}, where warehouse is base data, gives ",0 as warehouse".
		if (showKeyCols != null && showKeyCols.size() > 0) {
			Map<String, IDataEntityProperty> dataTypeMap = reportParam.getDataEntityPropertyMap();
			for (String showKeyCol : showKeyCols) {
				sql.append(",");
				// The property map from the report parameter decides which placeholder type
				// applies. A column with no entry in it is treated as a plain field.
				IDataEntityProperty dataProperty = dataTypeMap.get(showKeyCol);
				if (dataProperty != null) {
					if (dataProperty instanceof BasedataProp) {
						if (isSelectNullField) {
							sql.append("0 as ").append(showKeyCol);
						} else {
							sql.append(showKeyCol);
						}
					} else if (dataProperty instanceof TextProp) {
						if (isSelectNullField) {
							sql.append("' ' as ").append(showKeyCol);
						} else {
							sql.append(showKeyCol);
						}
					} else {
						if ("ownertype".equals(showKeyCol)) {
							if (isSelectNullField) {
								sql.append("' ' as ").append(showKeyCol);
							} else {
								sql.append(showKeyCol);
							}
						} else {
							sql.append(showKeyCol);
						}
					}
				} else {
					sql.append(showKeyCol);
				}
			}
		}
	}

    /**
     * 全部合计行的select字段
     * @param reportParam
     * @param ctx
     * @return
     */
    public static String getSelectAllTotalCols(StockDiffGatherSumReportParam reportParam,ReportDataCtx ctx){
        // Builds the leading select columns of the grand total row. Unit, precision, material,
        // cost account and calorg become 0, and currency becomes the default currency value
        // written straight into the SQL text. materialnumber carries the localised total label, so
        // the row shows a caption in the material number column.
        StringBuilder sql = new StringBuilder();
        sql.append("0 as baseunit,0 as qtyprecision,").append(reportParam.getDefaultCurrency()).append(" as currency");
        Set<String> showKeyColsTemp = new HashSet<>(16);
        showKeyColsTemp.addAll(ctx.getShowKeyCols());
        showKeyColsTemp.remove("material");
        showKeyColsTemp.remove("materialnumber");
        showKeyColsTemp.remove("baseunit");
        showKeyColsTemp.remove("qtyprecision");
        showKeyColsTemp.remove("currency");
        // Year 0 and month 0 sort the total row ahead of real periods when totals go on top; 9999
        // and 99 push it after them otherwise. This works because the order-by lists built here
        // sort on year, month and periodnumber.
        boolean topSumRow = reportParam.isTopSumRow();
        final String totalLabel = ResManager.loadKDString("总计","StockGatherRptQueryPlugin_32","fi-cal-report", new Object[0]);
        if(topSumRow){
            sql.append(",0 as year,0 as month,null as periodnumber");
        }else{
            sql.append(",9999 as year,99 as month,null as periodnumber");
        }
    	sql.append(",0 as material,'").append(totalLabel).append("' as materialnumber");
        // Every column already written above is removed from the set, so appendCommonGroupCols
        // cannot emit it a second time. The cost element columns are removed because
        // getCostElementField adds them as nulls when detail is shown.
        showKeyColsTemp.remove("year");
        showKeyColsTemp.remove("month");
        showKeyColsTemp.remove("periodnumber");
        //成本要素及成本子要素，全部合计也直接为空
        showKeyColsTemp.remove("costaccount");
        showKeyColsTemp.remove("calorg");
        showKeyColsTemp.remove("costelementname");
        showKeyColsTemp.remove("costelementnumber");
        showKeyColsTemp.remove("costsubelementname");
        showKeyColsTemp.remove("costsubelementnumer");
        //核算组织和财务组织,成本账簿
        sql.append(",0 as costaccount,0 as calorg");
        // Remaining shown dimensions are emitted as placeholders (true), because a grand total
        // spans all of their values.
        appendCommonGroupCols(sql, true, reportParam, showKeyColsTemp);
        boolean showdetail = reportParam.isShowdetail();
        getCostElementField(sql, showdetail);
        return sql.toString();
    }

    /**
     * 根据不同的分组汇总方式拼接出select
     * @param sumType
     * @param reportParam
     * @param ctx
     * @return
     */
    public static String getSelectByGroupCols(String sumType, StockDiffGatherSumReportParam reportParam,ReportDataCtx ctx){
        // Builds the leading select columns for one summary level. "0" builds its own list in
        // sqlZero and returns early, "1" to "3" extend the shared builder, and an unknown code
        // returns only "baseunit,qtyprecision,currency". Unit, precision and currency are always
        // selected as real values.
        boolean showdetail = reportParam.isShowdetail();
        Set<String> showKeyColsTemp = new HashSet<>(16);
        showKeyColsTemp.addAll(ctx.getShowKeyCols());
        StringBuilder sql = new StringBuilder();
        sql.append("baseunit,qtyprecision,").append("currency");
        // Columns this method writes explicitly, and the cost element columns handled by
        // getCostElementField, are dropped from the working copy first, so nothing is listed
        // twice.
        showKeyColsTemp.remove("material");
        showKeyColsTemp.remove("materialnumber");
        showKeyColsTemp.remove("baseunit");
        showKeyColsTemp.remove("qtyprecision");
        showKeyColsTemp.remove("currency");
        showKeyColsTemp.remove("costelementnumber");
        showKeyColsTemp.remove("costelementname");
        //成本子要素序号和名称，小计、本期合计、本年合计，全部合计都是直接为空
        showKeyColsTemp.remove("costsubelementnumer");
        showKeyColsTemp.remove("costsubelementname");
        boolean topSumRow = reportParam.isTopSumRow();
        if("0".equals(sumType)){
            // Subtotal rows: a dimension that is a sum key keeps its real value, and a shown
            // dimension that is not becomes a placeholder. Example: sum keys {material, warehouse}
            // and shown {material, warehouse, location} give material, the subtotal label as
            // materialnumber, 0 costaccount, 0 calorg, year, month and periodnumber. Then
            // warehouse follows as a real column and location as a placeholder.
            Set<String> sumKeyColsTemp = new HashSet<>(16);
            sumKeyColsTemp.addAll(ctx.getSumKeyCols());
            //小计行
            Set<String> showKeyColsZero = new HashSet<>(16);
            showKeyColsZero.addAll(showKeyColsTemp);
            StringBuilder sqlZero = new StringBuilder();
            sqlZero.append("baseunit,qtyprecision,").append("currency");
            final String subtotalLabel = ResManager.loadKDString("小计","StockGatherRptQueryPlugin_29","fi-cal-report", new Object[0]);
            // material stays real only when it is a sum key. Otherwise every subtotal row reads
            // material 0.
            if(hasGroupByName(sumKeyColsTemp, "material")){
                sqlZero.append(",material,'");
            }else{
            	sqlZero.append(",0 as material,'");
            }
            sumKeyColsTemp.remove("material");
            sqlZero.append(subtotalLabel).append("' as materialnumber");
            if(hasGroupByName(sumKeyColsTemp, "costaccount")){
                sqlZero.append(",costaccount");
            }else{
            	sqlZero.append(",0 as costaccount");
            }
            // costaccount and calorg are taken out of both sets once written, so the later appends
            // cannot repeat them.
            showKeyColsZero.remove("costaccount");
            sumKeyColsTemp.remove("costaccount");
            //核算组织/财务组织/成本账簿
            if(hasGroupByName(sumKeyColsTemp, "calorg")){
                sqlZero.append(",calorg");
            }else{
            	sqlZero.append(",0 as calorg");
            }
            //核算组织/财务组织/成本账簿
            sumKeyColsTemp.remove("calorg");
            showKeyColsZero.remove("calorg");
            sqlZero.append(",year,month,periodnumber");
            showKeyColsZero.remove("year");
            showKeyColsZero.remove("month");
            showKeyColsZero.remove("periodnumber");
            appendSumKeyGroupCols(sqlZero, false, reportParam, sumKeyColsTemp);
            // Subtracting the sum keys leaves the dimensions that are shown but not summed, and
            // the three-argument overload always blanks those.
            showKeyColsZero.removeAll(sumKeyColsTemp);
            appendSumKeyGroupCols(sqlZero, reportParam, showKeyColsZero);
            getCostElementField(sqlZero, showdetail);
            return sqlZero.toString();
        }
        else if("1".equals(sumType)){
            //本期合计
            final String periodTotalLabel = ResManager.loadKDString("本期合计","StockGatherRptQueryPlugin_30","fi-cal-report", new Object[0]);
            // Period total: material is 0 with the period total label, and year, month and
            // periodnumber are real. costaccount and calorg are real only when shown, and every
            // other shown dimension is blanked.
            sql.append(",0 as material,'").append(periodTotalLabel).append("' as materialnumber");
            sql.append(",year,month,periodnumber");
            showKeyColsTemp.remove("year");
            showKeyColsTemp.remove("month");
            showKeyColsTemp.remove("periodnumber");
            if(hasGroupByName(showKeyColsTemp,"costaccount")){
                sql.append(",");
                sql.append("costaccount");
                showKeyColsTemp.remove("costaccount");
            }
            if(hasGroupByName(showKeyColsTemp,"calorg")){
                sql.append(",");
                sql.append("calorg");
                showKeyColsTemp.remove("calorg");
            }
            appendCommonGroupCols(sql, true, reportParam, showKeyColsTemp);
            getCostElementField(sql, showdetail);
        }
        else if("2".equals(sumType)){
            //本年合计
            final String yearTotalLabel = ResManager.loadKDString("本年合计","StockGatherRptQueryPlugin_31","fi-cal-report", new Object[0]);
            // Year total: periodnumber is filled with the year and month is 0 or 99, so the row
            // sorts before the first or after the last month of its year depending on topSumRow.
            // For example, with totals at the bottom, year Y gives year Y, month 99 and
            // periodnumber Y.
            if(topSumRow){
                sql.append(",year,0 as month,year as periodnumber");
            }else{
                sql.append(",year,99 as month,year as periodnumber");
            }
        	sql.append(",0 as material,'").append(yearTotalLabel).append("' as materialnumber");
            showKeyColsTemp.remove("year");
            showKeyColsTemp.remove("month");
            showKeyColsTemp.remove("periodnumber");
            if(hasGroupByName(showKeyColsTemp,"costaccount")){
                sql.append(",");
                sql.append("costaccount");
                showKeyColsTemp.remove("costaccount");
            }
            if(hasGroupByName(showKeyColsTemp,"calorg")){
                sql.append(",");
                sql.append("calorg");
                showKeyColsTemp.remove("calorg");
            }
            appendCommonGroupCols(sql, true, reportParam, showKeyColsTemp);
            getCostElementField(sql, showdetail);
        }
        else if("3".equals(sumType)){
            //合计
            final String totalLabel = ResManager.loadKDString("合计","StockGatherRptQueryPlugin_32","fi-cal-report", new Object[0]);
            // Total: uses the same constant year and month as the grand total, but costaccount and
            // calorg stay real when shown. Together with getGroupCols("3"), which groups by
            // currency and those columns, this gives one total row per currency and organisation
            // combination.
            if(topSumRow){
                sql.append(",0 as year,0 as month,null as periodnumber");
            }else{
                sql.append(",9999 as year,99 as month,null as periodnumber");
            }
        	sql.append(",0 as material,'").append(totalLabel).append("' as materialnumber");
            showKeyColsTemp.remove("year");
            showKeyColsTemp.remove("month");
            showKeyColsTemp.remove("periodnumber");
            if(hasGroupByName(showKeyColsTemp,"costaccount")){
                sql.append(",");
                sql.append("costaccount");
                showKeyColsTemp.remove("costaccount");
            }
            if(hasGroupByName(showKeyColsTemp,"calorg")){
                sql.append(",");
                sql.append("calorg");
                showKeyColsTemp.remove("calorg");
            }
            appendCommonGroupCols(sql, true, reportParam, showKeyColsTemp);
            getCostElementField(sql, showdetail);
        }
        return sql.toString();
    }

    /**
     * 显示明细时，汇总行的成本要素及成本子要素字段直接为空
     * @param sql
     * @param showdetail
     */
	private static void getCostElementField(StringBuilder sql, Boolean showdetail) {
		// Adds the four cost element columns as nulls only when detail is shown; without detail
		// they are not part of the row at all. Every caller in this class passes a primitive
		// boolean, so the unboxing never sees null.
		if(showdetail) {
		    sql.append(",null as costelementnumber");
		    sql.append(",null as costelementname");
		    sql.append(",null as costsubelementnumer");
		  	sql.append(",null as costsubelementname");
		}
	}

    /**
     * 拼接最终输出的select字段
     * @param sumType
     * @param reportParam
     * @param ctx
     * @return
     */
    public static String getFinalSelectFields(String sumType, StockDiffGatherSumReportParam reportParam,ReportDataCtx ctx){
        // Appends four measure groups: opening, inbound, outbound and closing. Each group has
        // quantity, amount, difference amount and standard amount, followed by a unit price
        // computed as standard amount divided by quantity. Example: a standard amount of 100 over
        // a quantity of 4 gives a price of 25, and a quantity of 0 gives 0. The first group starts
        // with a comma because the prefix never ends with one.
        String select = getSelectByGroupCols(sumType, reportParam, ctx);
        //期初数量	期初金额	金额差异	标准金额	期初单价
        select+= ",periodbeginqty,periodbeginamount,periodbegindifferamount,periodbeginstandardamount,";
        select+= getPriceSelect("periodbeginstandardamount", "periodbeginqty");
        select+= " as periodbeginprice";
        //期中入库数量	期中入库成本	金额差异	标准金额	期中入库单价
        select+= ",periodinqty,periodinamount,periodindifferamount,periodinstandardamount,";
        select+= getPriceSelect("periodinstandardamount", "periodinqty");
        select+= " as periodinprice";
        //期中出库数量	期中出库成本	金额差异	标准金额	期中出库单价
        select+= ",periodoutqty,periodoutamount,periodoutdifferamount,periodoutstandardamount,";
        select+= getPriceSelect("periodoutstandardamount", "periodoutqty");
        // This trailing comma pairs with the closing group, which starts without one. The two must
        // change together.
        select+= " as periodoutprice,";
        //期末数量	期末成本	金额差异	标准金额	期末结存单价
        select+= "periodendqty,periodendamount,periodenddifferamount,periodendstandardamount,";
        select+= getPriceSelect("periodendstandardamount", "periodendqty");
        select+= " as periodendprice";
        return select;
    }

    /**
     * 拼接全部合计行的最终输出的select字段
     * @param reportParam
     * @param ctx
     * @return
     */
    public static String getAllTotalSelectFields(StockDiffGatherSumReportParam reportParam,ReportDataCtx ctx){
        // Same measure and price list as getFinalSelectFields, placed after the grand total prefix
        // instead of a summary level prefix.
        String select = getSelectAllTotalCols(reportParam, ctx);
        //期初数量	期初金额	金额差异	标准金额	期初单价
        select+= ",periodbeginqty,periodbeginamount,periodbegindifferamount,periodbeginstandardamount,";
        select+= getPriceSelect("periodbeginstandardamount", "periodbeginqty");
        select+= " as periodbeginprice";
        //期中入库数量	期中入库成本	金额差异	标准金额	期中入库单价
        select+= ",periodinqty,periodinamount,periodindifferamount,periodinstandardamount,";
        select+= getPriceSelect("periodinstandardamount", "periodinqty");
        select+= " as periodinprice";
        //期中出库数量	期中出库成本	金额差异	标准金额	期中出库单价
        select+= ",periodoutqty,periodoutamount,periodoutdifferamount,periodoutstandardamount,";
        select+= getPriceSelect("periodoutstandardamount", "periodoutqty");
        select+= " as periodoutprice,";
        //期末数量	期末成本	金额差异	标准金额	期末结存单价
        select+= "periodendqty,periodendamount,periodenddifferamount,periodendstandardamount,";
        select+= getPriceSelect("periodendstandardamount", "periodendqty");
        select+= " as periodendprice";
        return select;
    }

    /**
     * 串联所有分组字段，成sql格式
     * @param reportParam
     * @param ctx
     * @return
     */
    public static String getGroupCols(StockDiffGatherSumReportParam reportParam,ReportDataCtx ctx){
        // Lists every shown dimension followed by a comma, including a trailing comma, in hash
        // order. getFinalSelectFields(reportParam, ctx) and getFinalSelectFieldsWithNoQty rely on
        // that trailing comma because their measure list starts without one. With no shown
        // dimensions the result is an empty string.
        StringBuilder sql = new StringBuilder();
        Set<String> showKeyCols = ctx.getShowKeyCols();
        Set<String> showKeyColsTemp = new HashSet<>(16);
        showKeyColsTemp.addAll(showKeyCols);
        for (String showKeyCol : showKeyColsTemp) {
            sql.append(showKeyCol);
            sql.append(",");
        }
        return sql.toString();
    }

    /**
     * 分组字段中去掉年月期间，按其他维度分组
     * @param reportParam
     * @param ctx
     * @return
     */
    public static String getGroupIsGroupByPeriodStr(StockDiffGatherSumReportParam reportParam,ReportDataCtx ctx){
        // Gives the shown dimensions without year, month and periodnumber, comma separated with
        // the trailing comma cut. At least one other dimension must be shown: with none left the
        // builder is empty and substring(0, -1) throws StringIndexOutOfBoundsException.
        StringBuilder sql = new StringBuilder();
        Set<String> showKeyColsTemp = new HashSet<>(16);
        showKeyColsTemp.addAll(ctx.getShowKeyCols());
        showKeyColsTemp.remove("year");
        showKeyColsTemp.remove("month");
        showKeyColsTemp.remove("periodnumber");
        for (String showKeyCol : showKeyColsTemp) {
            sql.append(showKeyCol);
            sql.append(",");
        }
        return sql.substring(0, sql.length() - 1);
    }

    /**
     * 拼接最终输出的select字段，包括所有分组字段
     * @param reportParam
     * @param ctx
     * @return
     */
    public static String getFinalSelectFields(StockDiffGatherSumReportParam reportParam,ReportDataCtx ctx){
        // The getGroupCols prefix already ends in a comma or is empty, so the first measure group
        // starts without one. For example, shown {warehouse} gives "warehouse,periodbeginqty,...".
        // Prices are computed as in the sumType overload.
        String select = getGroupCols(reportParam, ctx);
        //期初数量	期初金额	金额差异	标准金额	期初单价
        select += "periodbeginqty,periodbeginamount,periodbegindifferamount,periodbeginstandardamount,"
                + getPriceSelect("periodbeginstandardamount","periodbeginqty")
                +" as periodbeginprice";
        //期中入库数量	期中入库成本	金额差异	标准金额	期中入库单价
        select += ",periodinqty,periodinamount,periodindifferamount,periodinstandardamount,"
                + getPriceSelect("periodinstandardamount","periodinqty")
                +" as periodinprice";
        //期中出库数量	期中出库成本	金额差异	标准金额	期中出库单价
        select += ",periodoutqty,periodoutamount,periodoutdifferamount,periodoutstandardamount,"
                + getPriceSelect("periodoutstandardamount","periodoutqty")
                +" as periodoutprice,";
        //期末数量	期末成本	金额差异	标准金额	期末结存单价
        select +="periodendqty,periodendamount,periodenddifferamount,periodendstandardamount,"
                + getPriceSelect("periodendstandardamount","periodendqty")+" as periodendprice";
        return select;
    }

    /**
     * 拼接order by字段
     * @param reportParam
     * @param ctx
     * @return
     */
    public static String getOrders(StockDiffGatherSumReportParam reportParam,ReportDataCtx ctx){
    	    // Builds the order-by from the sum key columns. The order is costaccount and calorg
    	    // first (when they are sum keys), then year, month, periodnumber and ordercol, then
    	    // the remaining sum keys as real columns, then ordercol1, and finally materialnumber,
    	    // baseunit and currency. ordercol and ordercol1 are not produced by the select
    	    // builders here, so the data set being sorted must already carry them.
    	    StringBuilder sql = new StringBuilder();
        boolean topSumRow = reportParam.isTopSumRow();
        Set<String> showKeyColsTemp = new HashSet<>(16);
        showKeyColsTemp.addAll(ctx.getSumKeyCols());
        //财务核算组织	财务组织	成本账簿
        if (hasGroupByName(showKeyColsTemp, "costaccount")) {
            sql.append("costaccount,");
            showKeyColsTemp.remove("costaccount");
        }
        //核算组织/财务组织/成本账簿
        if (hasGroupByName(showKeyColsTemp, "calorg")) {
            sql.append("calorg,");
            showKeyColsTemp.remove("calorg");
        }
        //年 月 期间
        sql.append("year,month,periodnumber");
        // topSumRow flips both ordering columns to descending, while the dimension and period
        // columns stay ascending.
        if(topSumRow) {
            sql.append(",ordercol desc");
        }else{
            sql.append(",ordercol");
        }
        // The remaining sum keys are written as-is (false), each with a leading comma, which fits
        // after ordercol.
        if(showKeyColsTemp.size() > 0){
            appendSumKeyGroupCols(sql, false, reportParam, showKeyColsTemp);
        }
        if(topSumRow) {
            sql.append(",ordercol1 desc");
        }else{
            sql.append(",ordercol1");
        }
        sql.append(",materialnumber,baseunit,currency");
        return sql.toString();
    }

    /**
     * 拼接库存差异、期初差异分析表 所用的库存余额表的过滤条件
     * @param reportParam
     * @param balanceHeadFilter 是否表头过滤
     * @param newBalanceFlag 是否有新版调整单
     * @return
     */
    public static QFilter getFilter(StockDiffGatherSumReportParam reportParam,boolean balanceHeadFilter,boolean newBalanceFlag){
        // Builds the filter on the balance entity, with every condition and-ed onto q. The cost
        // account and calorg id sets and invtype.isforwardamount = true are always applied. Each
        // optional selection below adds a condition only when present.
        QFilter q = new QFilter("costaccount", "in", reportParam.getCostaccountIdSet());
        q.and("invtype.isforwardamount", "=", true);
        q.and("calorg", "in", reportParam.getCalorgIdSet());
        List<Object> auxptyIds = reportParam.getAuxptyIds();
        // A null list skips the auxiliary property condition. Any non-null list, even an empty
        // one, adds it.
        if(auxptyIds != null){
            q.and("assist","in",auxptyIds);
        }
        if(reportParam.getMulcalrange()!=null && reportParam.getMulcalrange().size()>0){
            Set<Long> calrangeIds=new HashSet<>();
            // Each selected base data row holds the chosen record under fbasedataid, and that
            // record's id is what the condition compares.
            for(DynamicObject dynamicObject:reportParam.getMulcalrange()){
                calrangeIds.add(dynamicObject.getDynamicObject("fbasedataid").getLong("id"));
            }
            q.and("calrange","in",calrangeIds);
        }
        // An empty owner selection is passed as null, so only ownertype is filtered. A null or
        // non-empty selection is passed through, and getOwnerFilter ignores a null one.
        // newBalanceFlag switches the entity name, which sets the field prefix: entryentity. for
        // cal_costadjustbill, none for cal_balance.
        if (reportParam.getOwnerFrom() != null && reportParam.getOwnerFrom().size() == 0) {
            if (newBalanceFlag) {
                getOwnerFilter(q, reportParam.getOwnertype(), null, "cal_costadjustbill");
            } else {
                getOwnerFilter(q, reportParam.getOwnertype(), null, "cal_balance");
            }
        } else {
            if (newBalanceFlag) {
                getOwnerFilter(q, reportParam.getOwnertype(), reportParam.getOwnerFrom(), "cal_costadjustbill");
            } else {
                getOwnerFilter(q, reportParam.getOwnertype(), reportParam.getOwnerFrom(), "cal_balance");
            }
        }
        if (reportParam.getStorageOrg() != null && reportParam.getStorageOrg().size() > 0) {
            Set<Long> set = new HashSet<>(16);
            for (DynamicObject info : reportParam.getStorageOrg()) {
                set.add(info.getDynamicObject("fbasedataid").getLong("id"));
            }
            q.and("storageorgunit", "in", set);
        }
        //库存组过滤
        Set<Long> warehsGroupSet = new HashSet<>(8);
        // The set holds each selected warehouse group plus every group whose long number starts
        // with a selected one, so lower groups match too. An empty result adds no condition.
        warehsGroupSet = getWarehsGroupSet(reportParam);
        if (!warehsGroupSet.isEmpty()) {
            q.and("warehouse.group", "in", warehsGroupSet);
        }
        if (reportParam.getWarehouse() != null && reportParam.getWarehouse().size() > 0) {
            Set<Long> set = new HashSet<>(16);
            for (DynamicObject info : reportParam.getWarehouse()) {
                set.add(info.getDynamicObject("fbasedataid").getLong("id"));
            }
            q.and("warehouse", "in", set);
        }
        if (reportParam.getLocation() != null && reportParam.getLocation().size() > 0) {
            Set<Long> set = new HashSet<>(16);
            for (DynamicObject info : reportParam.getLocation()) {
                set.add(info.getDynamicObject("fbasedataid").getLong("id"));
            }
            q.and("location", "in", set);
        }
        // Several selected materials become an id list. A single one becomes a lower bound on the
        // material number, which forms a number range together with materialTo. For example, from
        // A10 to A20 keeps numbers A10 through A20 in string order.
        if (reportParam.getMaterialFrom() != null && reportParam.getMaterialFrom().size() > 0) {
            if(reportParam.getMaterialFrom().size() > 1){
                Set<Long> materialSet = new HashSet<>();
                for (DynamicObject materialFrom : reportParam.getMaterialFrom()) {
                    materialSet.add(materialFrom.getDynamicObject("fbasedataid").getLong("id"));
                }
                q.and("material","in",materialSet);
            }else{
                if(reportParam.getMaterialFrom().size() == 1){
                    q.and("material.number", ">=", reportParam.getMaterialFrom().get(0).getDynamicObject("fbasedataid").getString("number"));
                }
            }
        }
        if (reportParam.getMaterialTo() != null) {
            q.and("material.number", "<=", reportParam.getMaterialTo().getString("number"));
        }
        //物料分类
        if(reportParam.getMatcategory()!=null && reportParam.getMatcategory().size()>0){
            // The category condition is and-ed with any material range, so a row must satisfy
            // both.
            q.and("material","in",reportParam.getMaterialByMaterialCategory());
        }
        if (reportParam.getFilter_invType() != null && reportParam.getFilter_invType().size() > 0) {
            Set<Long> set = new HashSet<>(16);
            for (DynamicObject info : reportParam.getFilter_invType()) {
                set.add(info.getDynamicObject("fbasedataid").getLong("id"));
            }
            q.and("invtype", "in", set);
        }
        if (reportParam.getFilter_invStatus() != null && reportParam.getFilter_invStatus().size() > 0) {
            Set<Long> set = new HashSet<>(16);
            for (DynamicObject info : reportParam.getFilter_invStatus()) {
                set.add(info.getDynamicObject("fbasedataid").getLong("id"));
            }
            q.and("invstatus", "in", set);
        }

        //处理跨期间的情况
        QFilter q1 = new QFilter("period", "<=", reportParam.getFilter_endPeriodNumber());
        q1.and(new QFilter("endperiod", ">=", reportParam.getFilter_startPeriodNumber()));
        q.and(q1);
        return q;
    }

    private static void getOwnerFilter(QFilter q, String filter_ownertype,
									   DynamicObjectCollection filter_owner, String entityName) {
        // A blank ownertype returns without any condition, even when owners are selected. The
        // field prefix follows the entity: entry. for cal_costrecord, entryentity. for
        // cal_costadjustbill and cal_initbill, and none otherwise. Owners are compared by primary
        // key value.
        if(StringUtils.isEmpty(filter_ownertype)) {
            return;
        }
        String entry = "";
        if("cal_costrecord".equals(entityName)) {
            entry = "entry.";
        }else if ("cal_costadjustbill".equals(entityName) || "cal_initbill".equals(entityName)) {
            entry = "entryentity.";
        }
        q.and(entry + "ownertype", "=", filter_ownertype);
        if (filter_owner!=null && filter_owner.size()>0) {
            Set<Object> set = new HashSet<>(8);
            for (DynamicObject info : filter_owner) {
                set.add(info.getDynamicObject("fbasedataid").getPkValue());
            }
            q.and(entry + "owner", "in", set);
        }
    }

    /**
     * 拼接库存组
     * @param reportParam
     * @return
     */
    private static Set<Long> getWarehsGroupSet(StockDiffGatherSumReportParam reportParam){
        Set<Long> warehsGroupSet = new HashSet<>(8);
        DynamicObjectCollection filter_warehsgroup = reportParam.getMulwarehsgroup();
        if (filter_warehsgroup!=null && filter_warehsgroup.size()>0) {
            // The chain starts from 1!=1, so the or-chain matches only the like clauses added in
            // the loop. Each selected group adds its own id and a prefix match on its long number.
            // The bd_warehousegroup query then adds the ids of every group that matches, so a
            // selection of nothing returns an empty set.
            QFilter warehsGroupF = QFilter.of("1!=1");
            for (DynamicObject info : filter_warehsgroup) {
                warehsGroupSet.add(info.getDynamicObject("fbasedataid").getLong("id"));
                warehsGroupF.or("longnumber", "like", info.getDynamicObject("fbasedataid").getString("longnumber") + "%");
            }
            if (!warehsGroupSet.isEmpty()) {
                //查出下级成员
                DynamicObjectCollection warehsGroupColl = QueryServiceHelper.query(
                        "bd_warehousegroup", "id", new QFilter[] {warehsGroupF});
                for(DynamicObject warehsGroup : warehsGroupColl) {
                    warehsGroupSet.add(warehsGroup.getLong("id"));
                }
            }
        }
        return warehsGroupSet;
    }

    /**
     * 将表头过滤条件的属性转换为库存余额表可用的属性
     * @param headFilters
     * @return
     */
    public static List<QFilter> getBalanceHeadFilters(List<QFilter> headFilters){
        // Rewrites header filter properties from the field names of cal_stockdif_sum_col_repo to
        // paths on the balance data. materialnumber becomes material.number, and a base data field
        // gets its display property appended; for example, warehouse with display property name
        // becomes warehouse.name. Filters whose property is not on that entity are dropped. The
        // QFilter objects are changed in place and returned as the same instances. A null list
        // yields an empty list.
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType("cal_stockdif_sum_col_repo");
        List<QFilter> newHeadFilters = new ArrayList<>(16);
        if(headFilters != null){
            for (QFilter q : headFilters) {
                String property = q.getProperty();
                IDataEntityProperty p = entityType.findProperty(property);
                if(null == p){
                    continue;
                }
                if("materialnumber".equals(property)){
                    property = "material.number";
                }else if (p instanceof BasedataProp) {
                    String field = ((BasedataProp) p).getDisplayProp();
                    property = property + "." + field;
                }
                q.__setProperty(property);
                // Nested filters get the same rename one level deep. rebuildBalanceHeadFilter does
                // not descend into their own nests, and it leaves a nested property unchanged when
                // the entity lacks it.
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
     * Single-filter form of the rename used for nested filters. It returns without change when the
     * property is not on the entity.
     */
    private static void rebuildBalanceHeadFilter(QFilter filter, MainEntityType entityType) {
        String property = filter.getProperty();
        IDataEntityProperty p = entityType.findProperty(property);
        if(null == p){
            return;
        }
        if("materialnumber".equals(property)){
            property = "material.number";
        }else if (p instanceof BasedataProp) {
            String field = ((BasedataProp) p).getDisplayProp();
            property = property + "." + field;
        }
        filter.__setProperty(property);
    }

    /**
     * 期初单据过滤条件
     * @param reportParam
     * @param newBalanceFlag 是否有新版调整单
     * @return
     */
    public static QFilter getInitBillFilter(StockDiffGatherSumReportParam reportParam,boolean newBalanceFlag){
        // Builds the filter on the opening bill, following getFilter but with entry-level fields
        // under entryentity. It has no invtype.isforwardamount condition and no period range.
        // Several materials are matched on entryentity.material.id. The owner prefix comes from
        // cal_initbill or cal_costadjustbill, as chosen by newBalanceFlag.
        QFilter q = new QFilter("costaccount", "in", reportParam.getCostaccountIdSet());
        q.and("calorg", "in", reportParam.getCalorgIdSet());
        if (reportParam.getOwnerFrom() != null && reportParam.getOwnerFrom().size() == 0) {
            if (newBalanceFlag) {
                getOwnerFilter(q, reportParam.getOwnertype(), null, "cal_costadjustbill");
            } else {
                getOwnerFilter(q, reportParam.getOwnertype(), null, "cal_initbill");
            }
        } else {
            if (newBalanceFlag) {
                getOwnerFilter(q, reportParam.getOwnertype(), reportParam.getOwnerFrom(), "cal_costadjustbill");
            } else {
                getOwnerFilter(q, reportParam.getOwnertype(), reportParam.getOwnerFrom(), "cal_initbill");
            }
        }
        if (reportParam.getStorageOrg() != null && reportParam.getStorageOrg().size() > 0) {
            Set<Long> set = new HashSet<>(16);
            for (DynamicObject info : reportParam.getStorageOrg()) {
                set.add(info.getDynamicObject("fbasedataid").getLong("id"));
            }
            q.and("entryentity.storageorgunit", "in", set);
        }
        //库存组过滤
        Set<Long> warehsGroupSet = new HashSet<>(8);
        warehsGroupSet = getWarehsGroupSet(reportParam);
        if (!warehsGroupSet.isEmpty()) {
            q.and("entryentity.warehouse.group", "in", warehsGroupSet);
        }
        if (reportParam.getWarehouse() != null && reportParam.getWarehouse().size() > 0) {
            Set<Long> set = new HashSet<>(16);
            for (DynamicObject info : reportParam.getWarehouse()) {
                set.add(info.getDynamicObject("fbasedataid").getLong("id"));
            }
            q.and("entryentity.warehouse", "in", set);
        }
        if (reportParam.getLocation() != null && reportParam.getLocation().size() > 0) {
            Set<Long> set = new HashSet<>(16);
            for (DynamicObject info : reportParam.getLocation()) {
                set.add(info.getDynamicObject("fbasedataid").getLong("id"));
            }
            q.and("entryentity.location", "in", set);
        }
        if (reportParam.getMaterialFrom() != null && reportParam.getMaterialFrom().size() > 0) {
            if(reportParam.getMaterialFrom().size() > 1){
                Set<Long> materialSet = new HashSet<>();
                for (DynamicObject materialFrom : reportParam.getMaterialFrom()) {
                    materialSet.add(materialFrom.getDynamicObject("fbasedataid").getLong("id"));
                }
                q.and("entryentity.material.id","in",materialSet);
            }else{
                if(reportParam.getMaterialFrom().size() == 1){
                    q.and("entryentity.material.number", ">=", reportParam.getMaterialFrom().get(0).getDynamicObject("fbasedataid").getString("number"));
                }
            }
        }
        if (reportParam.getMaterialTo() != null) {
            q.and("entryentity.material.number", "<=", reportParam.getMaterialTo().getString("number"));
        }
        if(reportParam.getMulcalrange()!=null && reportParam.getMulcalrange().size()>0){
            Set<Long> calrangeIds=new HashSet<>();
            for(DynamicObject dynamicObject:reportParam.getMulcalrange()){
                calrangeIds.add(dynamicObject.getDynamicObject("fbasedataid").getLong("id"));
            }
            q.and("entryentity.calrange","in",calrangeIds);
        }
        if (reportParam.getFilter_invType() != null && reportParam.getFilter_invType().size() > 0) {
            Set<Long> set = new HashSet<>(16);
            for (DynamicObject info : reportParam.getFilter_invType()) {
                set.add(info.getDynamicObject("fbasedataid").getLong("id"));
            }
            q.and("entryentity.invtype", "in", set);
        }
        if (reportParam.getFilter_invStatus() != null && reportParam.getFilter_invStatus().size() > 0) {
            Set<Long> set = new HashSet<>(16);
            for (DynamicObject info : reportParam.getFilter_invStatus()) {
                set.add(info.getDynamicObject("fbasedataid").getLong("id"));
            }
            q.and("entryentity.invstatus", "in", set);
        }
        return q;
    }

    /**
     * 拼接维度字段,小计行用到的
     * @param sql
     * @param isSelectNullField 为true时按空值拼接字段
     * @param reportParam
     * @param sumKeyCols
     */
	private static void appendSumKeyGroupCols(StringBuilder sql, boolean isSelectNullField,
			StockDiffGatherSumReportParam reportParam, Set<String> sumKeyCols) {
		// Same rules as appendCommonGroupCols: each column gets a leading comma. With
		// isSelectNullField true, base data becomes 0 and text or ownertype becomes a blank
		// string, while other or unmapped columns stay as-is. Every call in this class passes
		// false, so columns are written unchanged.
		if (sumKeyCols != null && sumKeyCols.size() > 0) {
			Map<String, IDataEntityProperty> dataTypeMap = reportParam.getDataEntityPropertyMap();
			for (String showKeyCol : sumKeyCols) {
				sql.append(",");
				IDataEntityProperty dataProperty = dataTypeMap.get(showKeyCol);
				if (dataProperty != null) {
					if (dataProperty instanceof BasedataProp) {
						if (isSelectNullField) {
							sql.append("0 as ").append(showKeyCol);
						} else {
							sql.append(showKeyCol);
						}
					} else if (dataProperty instanceof TextProp) {
						if (isSelectNullField) {
							sql.append("' ' as ").append(showKeyCol);
						} else {
							sql.append(showKeyCol);
						}
					} else {
						if ("ownertype".equals(showKeyCol)) {
							if (isSelectNullField) {
								sql.append("' ' as ").append(showKeyCol);
							} else {
								sql.append(showKeyCol);
							}
						} else {
							sql.append(showKeyCol);
						}
					}
				} else {
					sql.append(showKeyCol);
				}
			}
		}
	}

    /**
     * 拼接维度字段，基础资料、文本及货主类型维度都置为空值
     * @param sql
     * @param reportParam
     * @param sumKeyCols
     */
    private static void appendSumKeyGroupCols(StringBuilder sql,StockDiffGatherSumReportParam reportParam,Set<String> sumKeyCols){
        // Always-placeholder form: base data becomes 0, text and ownertype become ' ', and other
        // or unmapped columns stay as-is. Used on subtotal rows for shown dimensions that are not
        // sum keys.
        if(sumKeyCols!=null&&sumKeyCols.size()>0){
            Map<String, IDataEntityProperty> dataTypeMap=reportParam.getDataEntityPropertyMap();
            for(String showKeyCol:sumKeyCols){
                sql.append(",");
                IDataEntityProperty dataProperty=dataTypeMap.get(showKeyCol);
                if(dataProperty!=null){
                    if(dataProperty instanceof BasedataProp){
                        sql.append("0 as ").append(showKeyCol);
                    }else if(dataProperty instanceof TextProp){
                        sql.append("' ' as ").append(showKeyCol);
                    }else{
                        if("ownertype".equals(showKeyCol)) {
                            sql.append("' ' as ").append(showKeyCol);
                        }else{
                            sql.append(showKeyCol);
                        }
                    }
                }else{
                    sql.append(showKeyCol);
                }
            }
        }
    }

    /**
     * 全部合计行的order by
     * @param reportParam
     * @param ctx
     * @return
     */
    public static String getEmptySumKeyOrders(StockDiffGatherSumReportParam reportParam,ReportDataCtx ctx){
        // Order-by for the case without sum keys, built from the shown dimensions. The order is
        // costaccount and calorg first when shown, then year, month, periodnumber, then the other
        // shown dimensions as-is, then materialnumber, baseunit and currency. When detail is
        // shown, the cost element and sub-element numbers come right after materialnumber.
        // Explicitly written columns are removed first so none is listed twice.
        StringBuilder sql = new StringBuilder();
        Set<String> showKeyColsTemp = new HashSet<>(16);
        showKeyColsTemp.addAll(ctx.getShowKeyCols());
        showKeyColsTemp.remove("year");
        showKeyColsTemp.remove("month");
        showKeyColsTemp.remove("periodnumber");
        showKeyColsTemp.remove("materialnumber");
        showKeyColsTemp.remove("baseunit");
        showKeyColsTemp.remove("currency");
        showKeyColsTemp.remove("qtyprecision");
        showKeyColsTemp.remove("material");
        showKeyColsTemp.remove("costelementname");
        showKeyColsTemp.remove("costelementnumber");
        showKeyColsTemp.remove("costsubelementname");
        showKeyColsTemp.remove("costsubelementnumer");
        //财务核算组织	财务组织	成本账簿
        if (hasGroupByName(showKeyColsTemp, "costaccount")) {
            sql.append("costaccount,");
            showKeyColsTemp.remove("costaccount");
        }
        //核算组织/财务组织/成本账簿
        if (hasGroupByName(showKeyColsTemp, "calorg")) {
            sql.append("calorg,");
            showKeyColsTemp.remove("calorg");
        }
        //年 月 期间
        sql.append("year,month,periodnumber");
        if(showKeyColsTemp.size() > 0){
            appendCommonGroupCols(sql, false, reportParam, showKeyColsTemp);
        }
        boolean showdetail = reportParam.isShowdetail();
        if(showdetail){
            sql.append(",materialnumber,costelementnumber,costsubelementnumer,baseunit,currency");
        }else{
            sql.append(",materialnumber,baseunit,currency");
        }
        return sql.toString();
    }

    /**
     * 将TABLE转为DataSet
     * @param ctx
     * @param srcData
     * @return
     */
    public static DataSet createDataSet(ReportDataCtx ctx,DataSetX srcData){
        // The DataSetX is wired to a DataSetOutput built from its row metadata, the current job is
        // committed with a 60-minute limit, and only then is the output read back by its id. The
        // steps must stay in this order: output before commit, read after commit.
        DataSetOutput resultSet = new DataSetOutput(srcData.getRowMeta());//结果集
        srcData.output(resultSet);//输出结果集
        String resultId = resultSet.getId();
        ctx.getCurrentJob().commit(60, TimeUnit.MINUTES);//结果集提交
        DataSet endDataSet = ctx.getCurrentJob().readDataSet(resultId);//结果集读出
        return endDataSet;
    }

    /**
     * 拼接最终输所有字段，数量全部置为0
     * @param reportParam
     * @param ctx
     * @return
     */
    public static String getFinalSelectFieldsWithNoQty(StockDiffGatherSumReportParam reportParam,ReportDataCtx ctx){
        // Same column list as getFinalSelectFields(reportParam, ctx), but every quantity and price
        // column is the constant 0, while the amount, difference amount and standard amount
        // columns keep their values.
        String select = getGroupCols(reportParam, ctx);
        //期初数量	期初金额	金额差异	标准金额	期初单价
        select += "0 as periodbeginqty,periodbeginamount,periodbegindifferamount,periodbeginstandardamount,0 as periodbeginprice";
        //期中入库数量	期中入库成本	金额差异	标准金额	期中入库单价
        select += ",0 as periodinqty,periodinamount,periodindifferamount,periodinstandardamount,0 as periodinprice";
        //期中出库数量	期中出库成本	金额差异	标准金额	期中出库单价
        select += ",0 as periodoutqty,periodoutamount,periodoutdifferamount,periodoutstandardamount,0 as periodoutprice";
        //期末数量	期末成本	金额差异	标准金额	期末结存单价
        select +=",0 as periodendqty,periodendamount,periodenddifferamount,periodendstandardamount,0 as periodendprice";
        return select;
    }
}
