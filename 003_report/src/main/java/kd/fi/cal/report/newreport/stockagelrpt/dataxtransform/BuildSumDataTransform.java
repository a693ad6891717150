/*
 * Turns the stock-age transaction subtotal rows into one row per report grouping, holding the
 * total base quantity, standard amount and actual amount, split into age ranges counted back from
 * the report end date. doTransform drives the work: it splits the input by unionflag and datatype,
 * prices subtotals with each calculation range's average actual price and applies the owner,
 * organisation, warehouse-group, warehouse and location filters. Then, for every configured
 * interval except the last, it joins in that window's receipts, built by getIntervalRangeDataSet.
 * Cost records first pass through getAllIntervalDaysCostRecordDataSet, which uses
 * getTransBillDataSet and getTransBillByTransType to find the other side of each transfer and
 * keeps only moves that cross the grouped level. Each range takes at most what the running
 * hasbaseqty, hasstandardamount and hasactualamount columns still hold, and the last range
 * receives whatever the earlier ranges leave.
 */
package kd.fi.cal.report.newreport.stockagelrpt.dataxtransform;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.bplat.scmc.report.util.ReportUtil;
import kd.fi.cal.report.newreport.stockagelrpt.StockAgeReportBplatParam;
import kd.fi.cal.report.newreport.stockagelrpt.StockAgeReportUtil;
import kd.fi.cal.report.newreport.stockagelrpt.function.NewDealCalRangeFunction;

/**
 * description: 库龄交易小计 单据转化
 */
public class BuildSumDataTransform implements IDataTransform {

    /**
     * Report conditions read throughout: grouping sets, filter selections, interval days, end
     * date, cost accounts and the calculation-org sets that decide how standard amounts are
     * priced.
     */
    private StockAgeReportBplatParam reportParam;

    /**
     * Seven keys that identify one calculation range with its dimension values; calrangeDataSet is
     * grouped by them, and each join onto its actualprice column matches on these same seven
     * fields.
     */
    private static String[] calrangeGroupNames = new String[]{"material", "baseunit", "calrange", "dividebasisvalue", "caldimensionvalue", "caldimension", "dividebasis"};

    /**
     * Bill type id compared against the billtype column of cost records, selecting transfer-out
     * OUT rows and, together with calbilltype 'IN', in-transit rows in getTransBillDataSet.
     */
    private static long transOutBillType = 508390081774497792L;
    /**
     * Bill type id of transfer-in cost records; those that also have an OUT record of this type
     * are handled as in-transit rather than as ordinary transfer-ins.
     */
    private static long transInBillType = 474446067409107968L;

    /**
     * Report context; only its report configuration is read, to find the dynamic columns whose
     * calculation type is "A".
     */
    private ReportDataCtx ctx;
    /**
     * Largest number of entry ids placed in one query filter by getBatchIdList.
     */
    private static final int BATCH_SIZE = 500000;

    /**
     * Both arguments are stored as given and read later by doTransform; nothing is queried here.
     */
    public BuildSumDataTransform(StockAgeReportBplatParam reportParam, ReportDataCtx ctx) {
        this.reportParam = reportParam;
        this.ctx = ctx;
    }

    /**
     * description: 生成转换后的数据集
     */
    @Override
    public DataSet doTransform(DataSet sumDataSet) {
        // 分组维度集
        List<Object[]> dataList1 = StockAgeReportUtil.getDataList(sumDataSet, null);
        // The input is read into a list by StockAgeReportUtil.getDataList and turned back into a
        // DataSet with the original row meta; every later step works on this rebuilt set.
        sumDataSet = Algo.create("fi.cal.rpt").createDataSet(dataList1.iterator(), sumDataSet.getRowMeta());
        // Grouping keys for the final rows: the show-key columns plus fixed calrange, material,
        // unit, currency and precision fields. The set itself is not changed below and is reused
        // for the final groupBy, the interval joins and getIntervalRangeDataSet.
        Set<String> groupUnionStrSet = new HashSet<>(16);
        groupUnionStrSet.addAll(this.reportParam.getShowKeyColsSet());
        groupUnionStrSet.add("calrange");
        groupUnionStrSet.add("materialnumber");
        groupUnionStrSet.add("materialmodel");
        groupUnionStrSet.add("baseunit");
        groupUnionStrSet.add("currency");
        groupUnionStrSet.add("amtprecision");
        // groupUnionStr is a comma-separated key list; the extra filter fields are appended so
        // those columns stay on the subtotal rows through the groupBy calls below.
        String groupUnionStr = StockAgeReportUtil.getCommonGroupBy(false, groupUnionStrSet);
        String filterFields = this.reportParam.getFilterFields();
        if (!StringUtils.isEmpty(filterFields)) {
            groupUnionStr = groupUnionStr + "," + filterFields;
        }


        // 分组维度集除去 安全库存策略、现在库存的属性字段，因为其作为区间起始字段处理,此处不处理
        Set<String> groupUnUnionStrSet = this.reportParam.getGroupUnUnionStrSet();
        // unionflag and datatype only split the input into its kinds, so they are removed from the
        // cost-record grouping keys; materialstandkeycol is added because getIntervalRangeDataSet
        // joins the standard price on it.
        groupUnUnionStrSet.remove("unionflag");
        groupUnUnionStrSet.remove("datatype");
        groupUnUnionStrSet.add("materialstandkeycol");

        StringBuilder groupUnUnionSb = new StringBuilder();
        for (String groupUnUnion : groupUnUnionStrSet) {
            groupUnUnionSb.append(groupUnUnion);
            groupUnUnionSb.append(",");
        }
        // Drops the trailing comma. The set holds at least materialstandkeycol, so the builder is
        // never empty when substring runs.
        String groupUnUnionStr = groupUnUnionSb.substring(0, groupUnUnionSb.length() - 1);

        // function  交易小计 对数据集补充计算范围计算维度字段集
        NewDealCalRangeFunction sumDealCalRangeFunction = new NewDealCalRangeFunction(sumDataSet.getRowMeta(), this.reportParam);
        // Rows are mapped through NewDealCalRangeFunction before splitting; the groupings and
        // joins below read dividebasis, dividebasisvalue, caldimension and caldimensionvalue from
        // the mapped rows.
        sumDataSet = sumDataSet.map(sumDealCalRangeFunction);

        // 根据交易小计 union标记 unionflag获取交易小计数据和计算范围数据
        DataSet sumDataSetT = sumDataSet.filter("unionflag =1");
        //交易小计辅助资料单位也要带出来
        DataSet sumDataSetTT = sumDataSet.filter("unionflag =2");


        // 获取动态列属性字段集合，设为分组维度
        Set<String> allKeyCols = ReportUtil.filterBigtableCols(this.ctx.getReportConf(), colConf -> "A".equals(colConf.getCalType()));
        String[] groupUnionStrs = groupUnionStr.split(",");
        for (String groupUnionS : groupUnionStrs) {
            if (StringUtils.isEmpty(groupUnionS)) {
                continue;
            }
            allKeyCols.add(groupUnionS);
        }
        allKeyCols.add("dividebasisvalue");
        allKeyCols.add("caldimensionvalue");
        allKeyCols.add("caldimension");
        allKeyCols.add("dividebasis");

        allKeyCols.add("assist");
        allKeyCols.add("configuredcode");
        StringBuilder allKeySb = new StringBuilder();
        if ((allKeyCols != null) && (allKeyCols.size() > 0)) {
            for (String allKey : allKeyCols) {
                if (StringUtils.isEmpty(allKey)) {
                    continue;
                }
                allKeySb.append(allKey);
                allKeySb.append(",");
            }
        }
        // Drops the trailing comma; the four dimension fields added above keep the builder
        // non-empty.
        String allKeyGroupStr = allKeySb.substring(0, allKeySb.length() - 1);

        // 交易小计 按分组维度取合计
        sumDataSetT = sumDataSetT.groupBy(allKeyGroupStr.split(",")).sum("baseqty").sum("actualqty").sum("actualamount").sum("standardamount").finish();
        sumDataSetTT = sumDataSetTT.groupBy(allKeyGroupStr.split(",")).sum("baseqty").sum("actualqty").sum("actualamount").sum("standardamount").finish();

        // 计算范围按分组维度及计算范围计算金额，数量总计
        // 计算范围平均成本 ：计算范围总金额 / 计算范围总数量
        // 计算范围金额：计算范围平均成本 * 交易小计数量
        // 计算范围非基本不规则维度，按分组维度 左join 计算范围信息

        // unionflag = 0 ,1交易小计 2计算范围
        DataSet rangeCostRecordSetT = sumDataSet.filter("unionflag =0 and datatype='cal_costrecord_subentity'");
        // Cost records are summed over groupUnUnionStr. Later steps read bookdate, bizbillentryid,
        // billtype, calbilltype, storageorg and calorg from these rows, so the grouping has to
        // keep those columns.
        rangeCostRecordSetT = rangeCostRecordSetT.groupBy(groupUnUnionStr.split(",")).sum("baseqty").sum("actualqty").sum("actualamount").sum("standardamount").sum("standardbaseqty").finish();

        // 范围期初
        DataSet rangeInitBillSet = sumDataSet.filter("unionflag =0 and datatype='cal_initbill'");
        // Opening-balance rows get the same grouping and sums as cost records so that the two can
        // be unioned after the transfer filter.
        rangeInitBillSet = rangeInitBillSet.groupBy(groupUnUnionStr.split(",")).sum("baseqty").sum("actualqty").sum("actualamount").sum("standardamount").sum("standardbaseqty").finish();

        // 标准成本差异单
        DataSet rangestdcostdiffSet = sumDataSet.filter("unionflag =0 and datatype='cal_stdcostdiffbill'");
        // Standard-cost-difference rows are summed the same way; getIntervalRangeDataSet adds
        // their amounts, with zero quantity, for orgs whose costs include differences.
        rangestdcostdiffSet = rangestdcostdiffSet.groupBy(groupUnUnionStr.split(",")).sum("baseqty").sum("actualqty").sum("actualamount").sum("standardamount").sum("standardbaseqty").finish();

        DataSet calrangeDataSet = sumDataSetTT;
        // function  交易小计 对数据集补充计算范围计算维度字段集
        NewDealCalRangeFunction newDealCalRangeFunction = new NewDealCalRangeFunction(calrangeDataSet.getRowMeta(), this.reportParam);
        // The price rows are mapped through NewDealCalRangeFunction again, this time with the row
        // meta of the grouped unionflag 2 set, before being grouped by the seven range keys.
        calrangeDataSet = calrangeDataSet.map(newDealCalRangeFunction);

        // Average actual price per calculation range is total amount divided by total quantity, or
        // 0 when the quantity is 0. Example: amount 1200 over quantity 40 gives 30.
        calrangeDataSet = calrangeDataSet.groupBy(calrangeGroupNames).sum("actualamount").sum("actualqty").finish();
        calrangeDataSet = calrangeDataSet.select("material" + "," + "baseunit" + "," + "calrange" + "," + "dividebasisvalue" + "," + "caldimensionvalue" + "," + "caldimension" + "," + "dividebasis"
                + "," + ("case when actualqty != 0 then actualamount / actualqty else 0 end as actualprice")
                + "," + "actualamount,actualqty");

        // Only the seven keys and actualprice are kept, so joins onto this set add just the price
        // column.
        calrangeDataSet = calrangeDataSet.select("material" + "," + "baseunit" + "," + "calrange" + "," + "dividebasisvalue" + "," + "caldimensionvalue" + "," + "caldimension" + "," + "dividebasis"
                + "," + "actualprice");


        // 交易小计 维度补充计算范围的字段
        groupUnionStr = groupUnionStr + ",dividebasisvalue,caldimensionvalue,caldimension,dividebasis";

        // The left join keeps each subtotal row, and a row with no matching calculation range gets
        // a null actualprice. copy() leaves calrangeDataSet readable for the interval loop.
        sumDataSetT = sumDataSetT.leftJoin(calrangeDataSet.copy())
                .on("material", "material")
                .on("baseunit", "baseunit")
                .on("calrange", "calrange")
                .on("dividebasisvalue", "dividebasisvalue")
                .on("caldimensionvalue", "caldimensionvalue")
                .on("caldimension", "caldimension")
                .on("dividebasis", "dividebasis")
                .select(sumDataSetT.getRowMeta().getFieldNames(), new String[]{"actualprice"}).finish();

        //select()函数能重复利用左表或右表字段多次，同时能进行四则运算及加自定义参数计算字段,groupUnionStr带了4个计算范围字段
        sumDataSetT = sumDataSetT.select(groupUnionStr + "," + "baseqty" + "," + "actualqty * actualprice as calrangeamount" + "," + "actualqty * actualprice as actualamount" + "," + "standardamount");
        sumDataSetT = sumDataSetT.groupBy(groupUnionStr.split(",")).sum("baseqty").sum("calrangeamount").sum("actualamount").sum("standardamount").finish();
        // Groups whose base quantity nets to zero are dropped here.
        sumDataSetT = sumDataSetT.filter("baseqty <> 0");
        List<Object[]> dataList = StockAgeReportUtil.getDataList(sumDataSetT, "calrangeamount");
        // Rows are read through StockAgeReportUtil.getDataList with calrangeamount as its field
        // argument and rebuilt; the next groupBy then sums without calrangeamount.
        sumDataSetT = Algo.create("fi.cal.rpt").createDataSet(dataList.iterator(), sumDataSetT.getRowMeta());

        sumDataSetT = sumDataSetT.groupBy(groupUnionStr.split(",")).sum("baseqty").sum("actualamount").sum("standardamount").finish();

        //根据过滤条件，过滤交易小计的维度字段
        QFilter q = new QFilter("1", "=", 1);
        //货主
        DynamicObjectCollection filter_owner = this.reportParam.getOwner();
        if (filter_owner != null && filter_owner.size() > 0) {
            Set<Object> set = new HashSet<>();
            for (DynamicObject info : filter_owner) {
                // Each selected entry is a multi-select row whose fbasedataid holds the chosen
                // record; that record's primary key goes into the in-list.
                set.add(info.getDynamicObject("fbasedataid").getPkValue());
            }
            q.and("owner", "in", set);
        }

        //库存组织
        DynamicObjectCollection filter_storageOrg = this.reportParam.getStorageOrg();
        if (filter_storageOrg != null && filter_storageOrg.size() > 0) {
            Set<Object> set = new HashSet<>();
            for (DynamicObject info : filter_storageOrg) {
                set.add(info.getDynamicObject("fbasedataid").getPkValue());
            }
            q.and("storageorg", "in", set);
        }

        //仓库组
        Set<Long> warehsGroupSet = this.reportParam.getWarehsGroupSet();
        // getWarehsGroupSet has to return a non-null set; a condition is added only when the set
        // is non-empty.
        if (!warehsGroupSet.isEmpty()) {
            q.and("group", "in", warehsGroupSet);
        }

        //仓库
        DynamicObjectCollection filter_warehouse = this.reportParam.getWarehouse();
        if (filter_warehouse != null && filter_warehouse.size() > 0) {
            Set<Object> set = new HashSet<>();
            for (DynamicObject info : filter_warehouse) {
                set.add(info.getDynamicObject("fbasedataid").getPkValue());
            }
            q.and("warehouse", "in", set);
        }

        //库位
        DynamicObjectCollection filter_location = this.reportParam.getLocation();
        if (filter_location != null && filter_location.size() > 0) {
            Set<Object> set = new HashSet<>();
            for (DynamicObject info : filter_location) {
                set.add(info.getDynamicObject("fbasedataid").getPkValue());
            }
            q.and("location", "in", set);
        }

        // The QFilter is rendered to a string and applied as a DataSet filter expression on the
        // grouped subtotal rows.
        sumDataSetT = sumDataSetT.filter(q.toString());
        // Regrouping by the report keys merges rows that differed only in range dimensions or
        // filter fields. The select keeps exactly the keys and three totals, matching the names
        // used for leftFields below.
        sumDataSetT = sumDataSetT.groupBy(StockAgeReportUtil.getCommonGroupBy(false, groupUnionStrSet).split(",")).sum("baseqty").sum("actualamount").sum("standardamount").finish();
        sumDataSetT = sumDataSetT.select(StockAgeReportUtil.getCommonGroupBy(false, groupUnionStrSet) + ",baseqty,actualamount,standardamount");

        //计算所有范围天数，根据结束日期和起始日期判断范围
        DataSet rangeCostRecordSet = this.getAllIntervalDaysCostRecordDataSet(rangeCostRecordSetT, groupUnionStrSet);

        //成本记录和期初合并
        String unionSelect = groupUnUnionStr + ",baseqty,standardamount,standardbaseqty,actualqty,actualamount";
        // union needs both sides to have the same columns in the same order, hence the shared
        // select list.
        rangeCostRecordSet = rangeCostRecordSet.select(unionSelect).union(rangeInitBillSet.select(unionSelect));

        //根据范围天数取分组维度对应的计算范围的的金额，数量
        String[] intervalDays = this.reportParam.getIntervalDays();
        // leftFields is the column list carried through each interval join and includes the has*
        // running remainders; tempFields omits them so that getJudgeHasField can emit fresh has*
        // values.
        StringBuilder leftFields = new StringBuilder(StockAgeReportUtil.getCommonGroupBy(false, groupUnionStrSet)).append(",baseqty,standardamount,actualamount,hasbaseqty,hasstandardamount,hasactualamount");
        StringBuilder tempFields = new StringBuilder(StockAgeReportUtil.getCommonGroupBy(false, groupUnionStrSet)).append(",baseqty,standardamount,actualamount");
        // Each has* column starts as a copy of the group total and shrinks as each range takes its
        // share, starting with the window nearest the end date.
        sumDataSetT = sumDataSetT.addField("baseqty", "hasbaseqty").addField("standardamount", "hasstandardamount").addField("actualamount", "hasactualamount");
        int sumDay = 0;
        int prevDay = 0;
        //最后一格截取根据相减，获取
        for (int i = 0; i < intervalDays.length - 1; i++) {
            // Interval lengths add up. With intervalDays {"30","60","90"} the loop runs for
            // indexes 0 and 1, giving windows of days 0-29 and 30-89 before the end date; the last
            // entry is never parsed and only supplies the name range2.
            int intervalDay = Integer.parseInt(intervalDays[i]);
            sumDay = sumDay + intervalDay;

            // copy() is passed for each reused set so the originals stay readable in later
            // iterations; prevDay then moves to this window's far edge.
            DataSet intervalSet = this.getIntervalRangeDataSet(rangeCostRecordSet.copy(), rangestdcostdiffSet.copy(), sumDay, prevDay, calrangeDataSet.copy(), groupUnionStrSet);
            prevDay = sumDay;
            String prefixField = "range" + i;
            String rightFields = "baseqty as " + prefixField + "qty," + "standardamount as " + prefixField + "standardamount,actualamount as " + prefixField + "actualamount";
            // The join matches on material and calrange, and
            // StockAgeReportUtil.getTargetJoinDataSet receives the join, the grouping set and the
            // parameters before it is finished; groups with no receipts in the window get null
            // range values.
            JoinDataSet joinDataSetT = sumDataSetT.leftJoin(intervalSet).on("material", "material").on("calrange", "calrange");
            joinDataSetT = StockAgeReportUtil.getTargetJoinDataSet(joinDataSetT, groupUnionStrSet, this.reportParam, false);
            // The select takes the left fields and the window's three totals renamed to this
            // range's column names.
            sumDataSetT = joinDataSetT.select(leftFields.toString().split(","), rightFields.split(",")).finish();
            // Null range columns become 0 first, then getJudgeHasField caps them by what the has*
            // columns still hold.
            String dealAmountField = getDealAmountField(leftFields.toString(), prefixField);
            String judgeHasField = getJudgeHasField(tempFields.toString(), prefixField);
            sumDataSetT = sumDataSetT.select(dealAmountField).select(judgeHasField);

            // The finished range's three columns join both field lists so that the next iteration
            // carries them forward.
            rightFields = prefixField + "qty," + prefixField + "standardamount," + prefixField + "actualamount";
            leftFields.append(',').append(rightFields);
            tempFields.append(',').append(rightFields);
        }

        // The last range is range(n-1) for n configured intervals; with one interval it is range0
        // and equals the whole total.
        String prefixField = "range" + (intervalDays.length - 1);

        //处理最后一个区间，大于区间最大值
        String moreXDayField = getMoreXDayField(leftFields.toString(), prefixField);
        // The last range is the totals minus each earlier range, e.g. baseqty 100 with range0qty
        // 30 and range1qty 50 leaves range2qty 20.
        sumDataSetT = sumDataSetT.select(moreXDayField);

        return sumDataSetT;
    }

    /**
     * Attaches the other side of each transfer to the cost records and keeps the rows that move
     * stock across the finest grouped level.
     */
    private DataSet getAllIntervalDaysCostRecordDataSet(DataSet rangeSet, Set<String> groupUnionStrSet) {
        DataSet transBillSet = this.getTransBillDataSet(rangeSet.copy());
        String transdirFields = "transtype,ingroup,outgroup,inwarehouse,outwarehouse,inlocation,outlocation,inowner,outowner,outcostaccount,outcalrange";
        String[] rangeFields = rangeSet.getRowMeta().getFieldNames();
        // Left join on bizbillentryid and material; records that are not transfers get null in and
        // out fields.
        rangeSet = rangeSet.leftJoin(transBillSet).on("bizbillentryid", "bizbillentryid").on("material", "material").select(rangeFields, transdirFields.split(",")).finish();

        // Only the finest grouped level is tested, in the order location, warehouse, group,
        // storageorg, owner, material. Each condition keeps rows whose in and out sides differ or
        // are missing, so non-transfer rows, with all in/out fields null, stay, while a transfer
        // between two equal locations (or warehouses, and so on) is dropped.
        String filterString = null;
        if (StockAgeReportUtil.hasGroupByName(groupUnionStrSet, "location")) {
            filterString = "(inlocation = null and outlocation <> null) or (inlocation <> null and outlocation = null)"
                    + " or (inlocation = null and outlocation = null and (inwarehouse = null or outwarehouse = null "
                    + "or (inwarehouse <> null and outwarehouse <> null and inwarehouse <> outwarehouse))) "
                    + "or (inlocation <> null and outlocation <> null and inlocation <> outlocation)";
        } else if (StockAgeReportUtil.hasGroupByName(groupUnionStrSet, "warehouse")) {
            filterString = "inwarehouse = null or outwarehouse = null or (inwarehouse <> null "
                    + "and outwarehouse <> null and inwarehouse <> outwarehouse)";
        } else if (StockAgeReportUtil.hasGroupByName(groupUnionStrSet, "group")) {
            // At group level, transtype 'A' with equal groups is dropped; 'A' is the value the
            // in-transit branch assigns when the in and out storage orgs match.
            filterString = "transtype <> 'A' or ingroup = null or outgroup = null or "
                    + "(ingroup <> null and outgroup <> null and ingroup <> outgroup)";
        } else if (StockAgeReportUtil.hasGroupByName(groupUnionStrSet, "storageorg")) {
            filterString = "transtype = null or transtype <> 'A'";
        } else if (StockAgeReportUtil.hasGroupByName(groupUnionStrSet, "owner")) {
            filterString = "inowner = null or outowner = null "
                    + "or (inowner <> null and outowner <> null and inowner <> outowner)";
        } else if (StockAgeReportUtil.hasGroupByName(groupUnionStrSet, "material")) {
            // At material level, the record's own costaccount is compared with the cost account of
            // the matching out record.
            filterString = "costaccount = null or outcostaccount = null "
                    + "or  (costaccount <> outcostaccount)";
        }
        // A differing out calculation range also keeps a row. When none of the listed levels is
        // grouped, no transfer filter runs.
        if (filterString != null) {
            String calrangeFilterString = " or (calrange <> null and outcalrange <> null and calrange <> outcalrange)";
            rangeSet = rangeSet.filter(filterString + calrangeFilterString);
        }
        // 不按库位分组时剔除该单据类型
        if (!StockAgeReportUtil.hasGroupByName(groupUnionStrSet, "location")) {
            // Without location grouping, rows of this bill type are removed entirely.
            rangeSet = rangeSet.filter("billtype <> 757727698490869760");
        }
        return rangeSet;
    }

    /**
     * description:处理计算金额字段
     *
     * @param leftFields  金额计算字段
     * @param prefixField prefix
     * @return {@link String}
     **/
    private String getDealAmountField(String leftFields, String prefixField) {
        // Appends the three range columns to leftFields with null turned into 0; the quantity test
        // is written as '= null' and the amount tests as '<> null', and both forms give 0 for null
        // and the value otherwise. Example: a null range0qty becomes 0.
        String qtyField = prefixField + "qty";
        String standardAmountField = prefixField + "standardamount";
        String actualAmountField = prefixField + "actualamount";
        return leftFields + ", case when " + qtyField + "= null then 0 else " + qtyField + " end as " + qtyField + ", case when " + standardAmountField + " <> null  then  " + standardAmountField + " else 0 end as " + standardAmountField + ", case when " + actualAmountField + " <> null then " + actualAmountField + " else 0 end as " + actualAmountField;
    }

    /**
     * description:如果有剩余数量，则剩余数量金额需要减去
     *
     * @param leftFields  areFields
     * @param prefixField prefix
     * @return {@link String}
     **/
    private String getJudgeHasField(String leftFields, String prefixField) {
        // Caps the range at what remains. Quantity: with hasbaseqty 100 and range0qty 30,
        // range0qty stays 30 and hasbaseqty becomes 70; with hasbaseqty 20, range0qty becomes 20
        // and hasbaseqty 0. Standard amount is capped the same way on its own. Actual amount
        // follows quantity: once the quantity is used up, the range takes all of hasactualamount,
        // otherwise it is capped like the others. Every expression reads the incoming row, so the
        // has* values are those before this range.
        String qtyField = prefixField + "qty";
        String standardAmountField = prefixField + "standardamount";
        String actualAmountField = prefixField + "actualamount";
        return leftFields + " ,case when hasbaseqty > " + qtyField + " then hasbaseqty - " + qtyField + " else 0  end as hasbaseqty " + " ,case when hasbaseqty > " + qtyField + " then " + qtyField + " else hasbaseqty  end as " + qtyField + " ,case when hasstandardamount > " + standardAmountField + " then hasstandardamount - " + standardAmountField + " else 0  end as hasstandardamount " + " ,case when hasstandardamount > " + standardAmountField + " then " + standardAmountField + " else hasstandardamount  end as " + standardAmountField + " ,case when hasbaseqty <= " + qtyField + " then 0  " + " when hasactualamount > " + actualAmountField + " then hasactualamount - " + actualAmountField + " else 0  end as hasactualamount " + " ,case when hasbaseqty <= " + qtyField + " then hasactualamount   " + " when hasactualamount > " + actualAmountField + " then " + actualAmountField + " else hasactualamount  end as " + actualAmountField;
    }

    /**
     * description:获取大于最后一个范围字段
     *
     * @param leftFields  leftFields
     * @param prefixField prefix
     * @return {@link String}
     **/
    private String getMoreXDayField(String leftFields, String prefixField) {
        // Builds 'baseqty - range0qty - range1qty ... as rangeNqty', and the same for both
        // amounts, after leftFields; with a single interval the loop adds nothing and the last
        // range equals the totals.
        String qtyField = prefixField + "qty";
        String standardAmountField = prefixField + "standardamount";
        String actualAmountField = prefixField + "actualamount";
        StringBuilder resultStr = new StringBuilder(leftFields).append(",");
        String[] intervalDays = this.reportParam.getIntervalDays();
        StringBuilder qtyStr = new StringBuilder("baseqty");
        StringBuilder standardStr = new StringBuilder("standardamount");
        StringBuilder actualStr = new StringBuilder("actualamount");
        for (int i = 0; i < intervalDays.length - 1; i++) {
            String prevPrefixField = "range" + i;
            qtyStr = qtyStr.append(" - ").append(prevPrefixField).append("qty");
            standardStr = standardStr.append(" - ").append(prevPrefixField).append("standardamount");
            actualStr = actualStr.append(" - ").append(prevPrefixField).append("actualamount");
        }
        resultStr.append(qtyStr).append(" as ").append(qtyField).append(',');
        resultStr.append(standardStr).append(" as ").append(standardAmountField).append(',');
        resultStr.append(actualStr).append(" as ").append(actualAmountField);
        return resultStr.toString();
    }

    /**
     * description: 查询成本记录对应的直接调拨单、调入单、调出单及在途数据
     *
     * @param costRecordSet
     * @return kd.bos.algo.DataSet
     */
    private DataSet getTransBillDataSet(DataSet costRecordSet) {
        // Builds one set of transfer rows, in allFields column order, from four sources: direct
        // transfers, transfer-ins without an out record, in-transit transfers and transfer-outs.
        // Entry ids and bookdate bounds come from the cost records, which are read through copy()
        // until their last use in the transfer-out filter.
        Set<Long> bizBillEntryIdList = new HashSet<>(16);
        Set<Long> transZaiTuEntryIdSet = new HashSet<>(16);
        Set<Long> transOutEntryIdSet = new HashSet<>(16);
        Set<Long> transInEntryIdSet = new HashSet<>(16);
        Set<Long> transInZaiTuIdSet = new HashSet<>(16);
        Date mindate = null;
        Date maxdate = null;
        Set<Long> storageorgIds = new HashSet<>(16);
        // The bookdate bounds narrow the out-record query; they stay null only when there are no
        // rows, and in that case the empty-filter branch never reads them.
        for (Row row : costRecordSet.copy()) {
            Long bizbillentryid = row.getLong("bizbillentryid");
            bizBillEntryIdList.add(bizbillentryid);
            Date bookdate = row.getDate("bookdate");
            if (mindate == null || mindate.after(bookdate)) {
                mindate = bookdate;
            }
            if (maxdate == null || maxdate.before(bookdate)) {
                maxdate = bookdate;
            }
            Long storageorgId = row.getLong("storageorg");
            storageorgIds.add(storageorgId);
        }

        // 找到其对应的直接调拨单
        String fields = "transtype,billentry.id as bizbillentryid,billentry.material.masterid as material,billentry.warehouse.group as ingroup,billentry.outwarehouse.group as outgroup,billentry.warehouse as inwarehouse,billentry.outwarehouse as outwarehouse,billentry.location as inlocation,billentry.outlocation as outlocation,billentry.owner as inowner,billentry.outowner as outowner";
        // Ids are split into batches of up to BATCH_SIZE, with one OrmInput per batch. With no
        // ids, a '1 <> 1' input still yields an empty set with the expected columns, so the joins
        // and unions below still work.
        List<Set<Long>> batchList = getBatchIdList(bizBillEntryIdList);
        List<OrmInput> transdirBillIOs = new ArrayList<>(16);
        if (batchList != null && batchList.size() > 0) {
            for (Set<Long> entryIdSetSplit : batchList) {
                QFilter entryIdf = new QFilter("billentry.id", "in", entryIdSetSplit);
                OrmInput billIO = new OrmInput(this.getClass().getName(), "im_transdirbill", fields, new QFilter[]{entryIdf});
                transdirBillIOs.add(billIO);
            }
        } else {
            QFilter entryIdf = QFilter.of("1 <> 1");
            OrmInput billIO = new OrmInput(this.getClass().getName(), "im_transdirbill", fields, new QFilter[]{entryIdf});
            transdirBillIOs.add(billIO);
        }

        Algo algo = Algo.create(this.getClass().getName());
        DataSet transdirBillSet = algo.createDataSet(transdirBillIOs.toArray(new OrmInput[transdirBillIOs.size()]));

        // 查询出库成本记录的成本账簿和计算范围
        List<OrmInput> dirCostRecordIOs = new ArrayList<>(16);
        // Out-direction cost records with billstatus C, of the selected cost accounts and in the
        // same date span, supply the out cost account and out calculation range.
        if (batchList != null && batchList.size() > 0) {
            for (Set<Long> entryIdSetSplit : batchList) {

                QFilter outBillFilter = new QFilter("entry.bizbillentryid", "in", entryIdSetSplit);
                outBillFilter.and("calbilltype", "=", "OUT");
                QFilter billStatusf = new QFilter("billstatus", "=", "C");
                outBillFilter.and(billStatusf);
                outBillFilter.and("costaccount", "in", this.reportParam.getCostaccountIdSet());
                //在结束日期和起始日期之间
                outBillFilter.and("bookdate", "<=", maxdate);
                outBillFilter.and("bookdate", ">=", mindate);

                OrmInput billIO = new OrmInput(this.getClass().getName(), "cal_costrecord_subentity", "entry.bizbillentryid as bizbillentryid,costaccount as outcostaccount,entry.calrange as outcalrange", new QFilter[]{outBillFilter});
                dirCostRecordIOs.add(billIO);
            }
        } else {
            QFilter entryIdf = QFilter.of("1 <> 1");
            OrmInput billIO = new OrmInput(this.getClass().getName(), "cal_costrecord_subentity", "entry.bizbillentryid as bizbillentryid,costaccount as outcostaccount,entry.calrange as outcalrange", new QFilter[]{entryIdf});
            dirCostRecordIOs.add(billIO);
        }
        Algo algo1 = Algo.create(this.getClass().getName());
        DataSet dirCostRecordSet = algo1.createDataSet(dirCostRecordIOs.toArray(new OrmInput[dirCostRecordIOs.size()]));
        // The left join keeps direct transfers that lack an out record, leaving outcostaccount and
        // outcalrange null.
        transdirBillSet = transdirBillSet.leftJoin(dirCostRecordSet).on("bizbillentryid", "bizbillentryid").select(transdirBillSet.getRowMeta().getFieldNames(), new String[]{"outcostaccount", "outcalrange"}).finish();
        String allFields = "transtype,bizbillentryid,material,ingroup,outgroup,inwarehouse,outwarehouse,inlocation,outlocation,inowner,outowner,outcostaccount,outcalrange";
        // allFields fixes the column order shared by all four sources so that they can be unioned.
        transdirBillSet = transdirBillSet.select(allFields);



        // 调入单对应的成本记录
        DataSet transInInDateSet = costRecordSet.copy().filter("billtype = " + transInBillType);
        // The bounds and org ids are recomputed for the transfer-in records only.
        mindate = null;
        maxdate = null;
        storageorgIds = new HashSet<>(16);
        for (Row row : transInInDateSet) {
            Long bizbillentryid = row.getLong("bizbillentryid");
            transInEntryIdSet.add(bizbillentryid);
            Date bookdate = row.getDate("bookdate");
            if (mindate == null || mindate.after(bookdate)) {
                mindate = bookdate;
            }
            if (maxdate == null || maxdate.before(bookdate)) {
                maxdate = bookdate;
            }
            Long storageorgId = row.getLong("storageorg");
            storageorgIds.add(storageorgId);
        }
        // Transfer-in entries that also have an OUT cost record of the same bill type are gathered
        // here as in-transit entries.
        List<Set<Long>> transInEntryIdList = getBatchIdList(transInEntryIdSet);
        List<OrmInput> transInEntryBillIOs = new ArrayList<>(16);
        if (transInEntryIdList != null && transInEntryIdList.size() > 0) {
            for (Set<Long> entryIdSetSplit : transInEntryIdList) {
                QFilter transInFilter = new QFilter("entry.bizbillentryid", "in", entryIdSetSplit);
                transInFilter.and("calbilltype", "=", "OUT");
                transInFilter.and("billtype.id", "=", transInBillType);
                transInFilter.and("costaccount", "in", this.reportParam.getCostaccountIdSet());
                transInFilter.and("bookdate", "<=", maxdate);
                transInFilter.and("bookdate", ">=", mindate);
                OrmInput billIO = new OrmInput(this.getClass().getName(), "cal_costrecord_subentity", "entry.bizbillentryid as bizbillentryid", new QFilter[]{transInFilter});
                transInEntryBillIOs.add(billIO);
            }
        } else {
            QFilter entryIdf = QFilter.of("1 <> 1");
            OrmInput billIO = new OrmInput(this.getClass().getName(), "cal_costrecord_subentity", "entry.bizbillentryid as bizbillentryid", new QFilter[]{entryIdf});
            transInEntryBillIOs.add(billIO);
        }
        Algo algo2 = Algo.create(this.getClass().getName());
        DataSet transInOutSet = algo2.createDataSet(transInEntryBillIOs.toArray(new OrmInput[transInEntryBillIOs.size()]));
        // These in-transit ids are then removed from the ordinary transfer-in lookup.
        for (Row row : transInOutSet) {
            Long bizbillentryid = row.getLong("bizbillentryid");
            transInZaiTuIdSet.add(bizbillentryid);
        }

        //在记录表中存在出库记录的明细id,直接剔除
        transInEntryIdSet.removeAll(transInZaiTuIdSet);

        // The remaining transfer-in entries get their out side from the source document's cost
        // record.
        DataSet transInBillSet = this.getTransBillByTransType(transInEntryIdSet, "IN", storageorgIds, maxdate, mindate);

        // 在途数据：关联其出库成本记录
        String ZaiTuIdSetString = transInZaiTuIdSet.toString();
        // Set.toString gives '[11, 12]'; stripping the brackets leaves '11, 12' for the in-list,
        // while an empty set leaves '' and the branch is skipped.
        ZaiTuIdSetString = ZaiTuIdSetString.substring(1, ZaiTuIdSetString.length() - 1);
        DataSet transZaiTUDataSet = null;
        if (ZaiTuIdSetString != null && !"".equals(ZaiTuIdSetString)) {
            // Read with 'and' binding tighter than 'or', this selects transfer-out IN records or
            // any row whose entry id is in-transit.
            String filterString = "billtype = " + transOutBillType + " and calbilltype = 'IN' or bizbillentryid in (" + ZaiTuIdSetString + ")";
            transZaiTUDataSet = costRecordSet.copy().filter(filterString);
            String transOutInFields = "material,warehouse as inwarehouse,group as ingroup,location as inlocation,owner as inowner,storageorg as instorageorg,bizbillentryid";
            String transOutOutFields = "entry.warehouse as outwarehouse,entry.warehouse.group as outgroup,entry.location as outlocation,entry.owner as outowner,storageorgunit as outstorageorg,entry.bizbillentryid as bizbillentryid,costaccount as outcostaccount,entry.calrange as outcalrange";
            transZaiTUDataSet = transZaiTUDataSet.select(transOutInFields);
            for (Row row : transZaiTUDataSet.copy()) {
                Long bizbillentryid = row.getLong("bizbillentryid");
                transZaiTuEntryIdSet.add(bizbillentryid);
            }
            QFilter transOutFilter = new QFilter("entry.bizbillentryid", "in", transZaiTuEntryIdSet);
            transOutFilter.and("calbilltype", "=", "OUT");
            transOutFilter.and("costaccount", "in", this.reportParam.getCostaccountIdSet());
            DataSet transOutOutSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord_subentity", transOutOutFields, transOutFilter.toArray(), null);

            String transLeftFields = "material,inwarehouse,ingroup,inlocation,inowner,instorageorg,bizbillentryid";
            String transRightFields = "outwarehouse,outgroup,outlocation,outowner,outstorageorg,outcostaccount,outcalrange";
            String transOutFinalFields = "material,ingroup,inwarehouse,inlocation,inowner,outwarehouse,outgroup,outlocation,outowner,case when instorageorg=outstorageorg then 'A' else 'B' end as transtype,bizbillentryid,outcostaccount,outcalrange";

            // Inner join, so in-transit rows without an OUT cost record are dropped; transtype
            // becomes 'A' when both storage orgs match and 'B' otherwise.
            transZaiTUDataSet = transZaiTUDataSet.join(transOutOutSet).on("bizbillentryid", "bizbillentryid").select(transLeftFields.split(","), transRightFields.split(",")).finish();
            transZaiTUDataSet = transZaiTUDataSet.select(transOutFinalFields).select(allFields);


        }



        // 调出单对应的出库成本记录
        DataSet transOutDataSet = costRecordSet.filter("billtype = " + transOutBillType + " and calbilltype = 'OUT'");
        // The transfer-out filter works on costRecordSet itself, which is its last use in this
        // method.
        mindate = null;
        maxdate = null;
        storageorgIds = new HashSet<>(16);
        for (Row row : transOutDataSet) {
            Long bizbillentryid = row.getLong("bizbillentryid");
            transOutEntryIdSet.add(bizbillentryid);
            Date bookdate = row.getDate("bookdate");
            if (mindate == null || mindate.after(bookdate)) {
                mindate = bookdate;
            }
            if (maxdate == null || maxdate.before(bookdate)) {
                maxdate = bookdate;
            }
            Long storageorgId = row.getLong("storageorg");
            storageorgIds.add(storageorgId);
        }
        DataSet transOutBillSet = this.getTransBillByTransType(transOutEntryIdSet, "OUT", storageorgIds, maxdate, mindate);


        // The sources are unioned as they are; the in-transit set is added only when it was built.
        DataSet transBillSet = transdirBillSet.union(transInBillSet).union(transOutBillSet);
        if (transZaiTUDataSet != null) {
            transBillSet = transBillSet.union(transZaiTUDataSet);
        }
        return transBillSet;
    }

    /**
     * description:获取区间记录数据集
     *
     * @param rangeCostRecordSet 计算维度计算范围成本记录
     * @param sumDay             当期范围
     * @param calrangeDataSet    计算单价
     * @param groupUnionStrSet   分组维度集
     * @return {@link DataSet}
     **/
    private DataSet getIntervalRangeDataSet(DataSet rangeCostRecordSet, DataSet rangestdcostdiffSet, int sumDay, int prevDay, DataSet calrangeDataSet, Set<String> groupUnionStrSet) {
        // Returns, per report key, the quantity and amounts received in the window from
        // endDate-(sumDay-1) to endDate-prevDay days, both ends included. Standard amount is
        // either recorded or recalculated from the standard price, depending on the org; actual
        // amount is actualqty times the range average price, plus difference-bill amounts for orgs
        // whose costs include differences.
        Set<String> divGroupUninonStrs = new HashSet<>(groupUnionStrSet);
        divGroupUninonStrs.add("dividebasisvalue");
        divGroupUninonStrs.add("caldimensionvalue");
        divGroupUninonStrs.add("caldimension");
        divGroupUninonStrs.add("dividebasis");
        divGroupUninonStrs.add("materialstandkeycol");

        //范围日期的区间，包括起始日期和结束日期
        Date endRangeDate = getTargetDateBySubDay(this.reportParam.getEndDate(), prevDay);
        // Example: with prevDay 30 and sumDay 90 the window runs from 89 to 30 days before the end
        // date; both ends count because only year, month and day are compared.
        Date startRangeDate = getTargetDateBySubDay(this.reportParam.getEndDate(), sumDay - 1);

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String filterStr = "date(year(bookdate),month(bookdate),day(bookdate)) <= date(year(%1$s),month(%1$s),day(%1$s)) "
                + " and date(year(bookdate),month(bookdate),day(bookdate)) >= "
                + " date(year(%2$s),month(%2$s),day(%2$s))";
        String endDateStr = "to_date('" + sdf.format(endRangeDate) + "','yyyy-MM-dd')";
        String startDateStr = "to_date('" + sdf.format(startRangeDate) + "','yyyy-MM-dd')";
        filterStr = String.format(filterStr, endDateStr, startDateStr);
        String[] groupStrs = StockAgeReportUtil.getCommonGroupBy(true, divGroupUninonStrs).split(",");
        // Records inside the window are summed per extended key before pricing.
        rangeCostRecordSet = rangeCostRecordSet.filter(filterStr).groupBy(groupStrs).sum("baseqty").sum("standardamount").sum("standardbaseqty").sum("actualqty").sum("actualamount").finish();


        //拆分多工厂差异处理方案和差异结转方案
        DataSet rangeCostRecordSetMulFacTrue = null;
        DataSet rangeCostRecordSetMulFacFalse = null;
        // Orgs in the multi-factory-true set match standard prices by material, keycol and storage
        // org, those in the false set by material and keycol only. Once either set is non-empty,
        // rows of an org in neither set are left out.
        Set<Long> multifactoryTrueCalOrgIdSet = this.reportParam.getMultifactoryTrueCalOrgIdSet();
        if (multifactoryTrueCalOrgIdSet != null && multifactoryTrueCalOrgIdSet.size() > 0) {
            QFilter qFilter = new QFilter("calorg", "in", multifactoryTrueCalOrgIdSet);
            rangeCostRecordSetMulFacTrue = rangeCostRecordSet.filter(qFilter.toString());
        }
        Set<Long> multifactoryFalseCalOrgIdSet = this.reportParam.getMultifactoryFalseCalOrgIdSet();
        if (multifactoryFalseCalOrgIdSet != null && multifactoryFalseCalOrgIdSet.size() > 0) {
            QFilter qFilter = new QFilter("calorg", "in", multifactoryFalseCalOrgIdSet);
            rangeCostRecordSetMulFacFalse = rangeCostRecordSet.filter(qFilter.toString());
        }
        // One standard-price set, summed over cost elements and taken at the latest effective
        // date, serves both joins.
        DataSet costInfoSet = this.getStandardPriceDataSet();
        if (rangeCostRecordSetMulFacTrue != null) {
            rangeCostRecordSetMulFacTrue = rangeCostRecordSetMulFacTrue.leftJoin(costInfoSet).on("materialstandkeycol", "keycol").on("material", "material").on("storageorg", "storageorgunit").select(rangeCostRecordSet.getRowMeta().getFieldNames(), "standardprice".split(",")).finish();
        }

        if (rangeCostRecordSetMulFacFalse != null) {
            rangeCostRecordSetMulFacFalse = rangeCostRecordSetMulFacFalse.leftJoin(costInfoSet).on("materialstandkeycol", "keycol").on("material", "material").select(rangeCostRecordSet.getRowMeta().getFieldNames(), "standardprice".split(",")).finish();
        }
        // If both sets are empty, rangeCostRecordSet keeps its grouped rows without a
        // standardprice column.
        if (rangeCostRecordSetMulFacFalse != null && rangeCostRecordSetMulFacTrue != null) {
            rangeCostRecordSet = rangeCostRecordSetMulFacFalse.union(rangeCostRecordSetMulFacTrue);
        } else if (null == rangeCostRecordSetMulFacTrue && rangeCostRecordSetMulFacFalse != null) {
            rangeCostRecordSet = rangeCostRecordSetMulFacFalse;
        } else if (null == rangeCostRecordSetMulFacFalse && rangeCostRecordSetMulFacTrue != null) {
            rangeCostRecordSet = rangeCostRecordSetMulFacTrue;
        }

        DataSet rangeCostRecordSetDifferTrue = null;
        DataSet rangeCostRecordSetDifferFalse = null;
        // Orgs whose costs contain differences keep the recorded standardamount; the others
        // recompute it as standardbaseqty * standardprice, e.g. 10 * 4.5 = 45.
        Set<Long> differTrueCalOrgIdSet = this.reportParam.getContainDifferTrueCalOrgIdSet();
        if (differTrueCalOrgIdSet != null && differTrueCalOrgIdSet.size() > 0) {
            QFilter qFilter = new QFilter("calorg", "in", differTrueCalOrgIdSet);
            rangeCostRecordSetDifferTrue = rangeCostRecordSet.filter(qFilter.toString());
            String finalField = StockAgeReportUtil.getCommonGroupBy(true, divGroupUninonStrs) + ",baseqty,actualqty,standardamount,actualamount";
            rangeCostRecordSetDifferTrue = rangeCostRecordSetDifferTrue.select(finalField);
        }
        Set<Long> differFalseCalOrgIdSet = this.reportParam.getContainDifferFalseCalOrgIdSet();
        if (differFalseCalOrgIdSet != null && differFalseCalOrgIdSet.size() > 0) {
            QFilter qFilter = new QFilter("calorg", "in", differFalseCalOrgIdSet);
            rangeCostRecordSetDifferFalse = rangeCostRecordSet.filter(qFilter.toString());
            String finalField = StockAgeReportUtil.getCommonGroupBy(true, divGroupUninonStrs) + ",baseqty,actualqty,standardbaseqty * standardprice as standardamount,actualamount";
            rangeCostRecordSetDifferFalse = rangeCostRecordSetDifferFalse.select(finalField);
        }

        if (rangeCostRecordSetDifferTrue != null && rangeCostRecordSetDifferFalse != null) {
            rangeCostRecordSet = rangeCostRecordSetDifferTrue.union(rangeCostRecordSetDifferFalse);
        } else if (null == rangeCostRecordSetDifferTrue && rangeCostRecordSetDifferFalse != null) {
            rangeCostRecordSet = rangeCostRecordSetDifferFalse;
        } else if (null == rangeCostRecordSetDifferFalse && rangeCostRecordSetDifferTrue != null) {
            rangeCostRecordSet = rangeCostRecordSetDifferTrue;
        }

        // Regrouping merges the two halves back on the extended keys.
        rangeCostRecordSet = rangeCostRecordSet.groupBy(groupStrs).sum("baseqty").sum("actualqty").sum("standardamount").sum("actualamount").finish();

        // Left join with the range price, after which actual amount becomes actualqty times
        // actualprice; a range with no price gives a null amount.
        rangeCostRecordSet = rangeCostRecordSet.leftJoin(calrangeDataSet).on("material", "material").on("baseunit", "baseunit").on("calrange", "calrange").on("dividebasisvalue", "dividebasisvalue").on("caldimensionvalue", "caldimensionvalue").on("caldimension", "caldimension").on("dividebasis", "dividebasis").select(rangeCostRecordSet.getRowMeta().getFieldNames(), new String[]{"actualprice"}).finish();
        rangeCostRecordSet = rangeCostRecordSet.select(StockAgeReportUtil.getCommonGroupBy(true, divGroupUninonStrs) + ",baseqty,actualqty * actualprice as actualamount,standardamount");
        String[] totalGroupStrs = StockAgeReportUtil.getCommonGroupBy(false, groupUnionStrSet).split(",");

        // 含差异的核算组织，合并标准成本差异单的金额
        if (differTrueCalOrgIdSet != null && differTrueCalOrgIdSet.size() > 0) {
            // Difference bills in the same date window add amounts with zero quantity, so they
            // change value but not the quantity the ranges are capped against.
            QFilter qFilter = new QFilter("calorg", "in", differTrueCalOrgIdSet);
            String costAdjustField = StockAgeReportUtil.getCommonGroupBy(true, divGroupUninonStrs) + ",0 as baseqty,actualamount,standardamount";
            rangestdcostdiffSet = rangestdcostdiffSet.filter(filterStr).groupBy(groupStrs).sum("standardamount").sum("actualamount").finish();
            rangestdcostdiffSet = rangestdcostdiffSet.select(costAdjustField);
            rangestdcostdiffSet = rangestdcostdiffSet.filter(qFilter.toString());
            rangeCostRecordSet = rangeCostRecordSet.union(rangestdcostdiffSet);
        }
        // Final sums per report key, which are then read through getDataList with actualamount as
        // its field argument and rebuilt.
        DataSet intervalRangeDataSet = rangeCostRecordSet.groupBy(totalGroupStrs).sum("baseqty").sum("actualamount").sum("standardamount").finish();
        List<Object[]> dataList = StockAgeReportUtil.getDataList(intervalRangeDataSet, "actualamount");
        intervalRangeDataSet = Algo.create("fi.cal.rpt").createDataSet(dataList.iterator(), intervalRangeDataSet.getRowMeta());
        return intervalRangeDataSet;
    }


    /**
     * description:根据减去日期，获取结束日期
     *
     * @param endDate        结束日期
     * @param sumIntervalDay 减去日期
     * @return {@link Date}
     **/
    private Date getTargetDateBySubDay(Date endDate, int sumIntervalDay) {
        // Steps back a fixed 86,400,000 ms per day, so 30 days is 2,592,000,000 ms; a null endDate
        // throws.
        long endDateTime = endDate.getTime();
        long endPeriodDateTime = endDateTime - (86400000L * sumIntervalDay);
        return new Date(endPeriodDateTime);
    }


    /**
     * description:获取物料标准成本数据集
     *
     * @return {@link DataSet}
     **/
    private DataSet getStandardPriceDataSet() {
        // Finds the cost types linked to the selected cost accounts on the end date, then their
        // material standard costs that are enabled, have status C and are valid on that date,
        // keyed by storage org, material, cost type and keycol.
        QFilter orgFilter = new QFilter("costaccount", "in", this.reportParam.getCostaccountIdSet());
        QFilter baseFilter = new QFilter("bizstatus", "=", "1");
        QFilter timeFilter = new QFilter("effectdate", "<=", this.reportParam.getEndDate());
        timeFilter.and("invaliddate", ">", this.reportParam.getEndDate());
        DataSet costTypeOrgs = QueryServiceHelper.queryDataSet("", "cal_bd_costtypeorg", "storageorgunit.id as storageorgunit,costtype.id as costtype", new QFilter[]{orgFilter, baseFilter, timeFilter}, null);
        Set<Long> costTypeIds = new HashSet<>(16);
        // Cost type 1 is always searched for, but its prices survive the join below only if some
        // cost-type-org row also lists it.
        costTypeIds.add(1L);
        for (Row costTypeOrg : costTypeOrgs.copy()) {
            costTypeIds.add(costTypeOrg.getLong("costtype"));
        }
        QFilter q = new QFilter("enable", "=", '1');
        q.and("effectdate", "<=", this.reportParam.getEndDate());
        q.and("expdate", ">=", this.reportParam.getEndDate());
        q.and("costtype", "in", costTypeIds);
        q.and("status", "=", "C");
        String field = "costtype.id as costtype,keycol,effectdate,material.id as material,entryentity.standardcost as standardprice,entryentity.element as element,entryentity.subelement as subelement";
        DataSet costInfoSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cad_matcostinfo", field, q.toArray(), null);
        // Prices are attached to each storage org of their cost type, and rows left with no org
        // are removed.
        JoinDataSet joinDataSet = costInfoSet.leftJoin(costTypeOrgs).on("costtype", "costtype");
        costInfoSet = joinDataSet.select(costInfoSet.getRowMeta().getFieldNames(), new String[]{"storageorgunit"}).finish().filter("storageorgunit is not null");
        //根据库存组织、物料、生效日期、成本类型分组求和各要素金额
        costInfoSet = costInfoSet.groupBy(new String[]{"storageorgunit", "material", "effectdate", "costtype", "keycol"}).sum("standardprice").finish();
        //根据库存组织、物料、成本类型取生效日期最大的标准价
        costInfoSet = costInfoSet.groupBy(new String[]{"storageorgunit", "material", "costtype", "keycol"}).maxP("effectdate", "standardprice").finish();
        // Element costs are summed per effective date first, and then the latest date wins: with
        // prices 10 then 12 on two dates, 12 is kept.
        return costInfoSet;
    }


    /**
     * description: 查询调入、调出单据数据集
     */
    private DataSet getTransBillByTransType(Set<Long> transEntryIdSet, String type, Set<Long> storageorgIds, Date maxdate, Date mindate) {
        // Looks up transfer-in (type "IN") or transfer-out bills by entry id and finds each bill's
        // source cost record; the bill supplies its own side and the source record the opposite
        // side, plus the out cost account and range. Any type other than "IN" is handled as out.
        String allFields = "transtype,bizbillentryid,material,ingroup,outgroup,inwarehouse,outwarehouse,inlocation,outlocation,inowner,outowner,outcostaccount,outcalrange";

        String entityNum;
        String selectFields;
        String recordFields;
        String transRecordLeftFields;
        String transRecordRightFields;
        // For IN the bill's warehouse is the in side and the source record supplies the out side;
        // for OUT the roles swap.
        if ("IN".equals(type)) {
            entityNum = "im_transinbill";
            selectFields = "transtype,billentry.material.masterid as material,billentry.warehouse as inwarehouse,billentry.warehouse.group as ingroup, billentry.location as inlocation,billentry.owner as inowner,billentry.srcbillentryid as srcbillentryid,billentry.srcbillid as srcbillid,billentry.id as bizbillentryid";
            recordFields = "entry.warehouse as outwarehouse,entry.warehouse.group as outgroup,entry.location as outlocation,entry.owner as outowner,entry.bizbillentryid as entryid,costaccount as outcostaccount,entry.calrange as outcalrange";
            transRecordLeftFields = "transtype,material,inwarehouse,ingroup,inlocation,inowner,bizbillentryid";
            transRecordRightFields = "outwarehouse,outgroup,outlocation,outowner,outcostaccount,outcalrange";
        } else {
            entityNum = "im_transoutbill";
            selectFields = "transtype,billentry.material.masterid as material,billentry.warehouse as outwarehouse,billentry.warehouse.group as outgroup, billentry.location as outlocation,billentry.owner as outowner,billentry.srcbillentryid as srcbillentryid,billentry.srcbillid as srcbillid,billentry.id as bizbillentryid";
            recordFields = "entry.warehouse as inwarehouse,entry.warehouse.group as ingroup,entry.location as inlocation,entry.owner as inowner,entry.bizbillentryid as entryid,costaccount as outcostaccount,entry.calrange as outcalrange";
            transRecordLeftFields = "transtype,material,outwarehouse,outgroup,outlocation,outowner,bizbillentryid";
            transRecordRightFields = "inwarehouse,ingroup,inlocation,inowner,outcostaccount,outcalrange";
        }
        // 根据分录id过滤单据
        List<Set<Long>> batchList = getBatchIdList(transEntryIdSet);
        // Bills are matched by entry id, by storage org among the cost records' orgs, and by
        // bookdate between the given bounds.
        List<OrmInput> transdirBillIOs = new ArrayList<>(16);
        if (batchList != null && batchList.size() > 0) {
            for (Set<Long> entryIdSetSplit : batchList) {
                QFilter transQ = new QFilter("billentry.id", "in", entryIdSetSplit);
                transQ.and("org", "in", storageorgIds);
                //在结束日期和起始日期之间
                transQ.and("bookdate", "<=", maxdate);
                transQ.and("bookdate", ">=", mindate);
                OrmInput billIO = new OrmInput(this.getClass().getName(), entityNum, selectFields, new QFilter[]{transQ});
                transdirBillIOs.add(billIO);
            }
        } else {
            QFilter entryIdf = QFilter.of("1 <> 1");
            OrmInput billIO = new OrmInput(this.getClass().getName(), entityNum, selectFields, new QFilter[]{entryIdf});
            transdirBillIOs.add(billIO);
        }

        Algo algo = Algo.create(this.getClass().getName());
        DataSet transBillSet = algo.createDataSet(transdirBillIOs.toArray(new OrmInput[transdirBillIOs.size()]));

        // 找到其源单
        Set<Long> bizBillEntryIds = new HashSet<>(16);
        Set<Long> bizBillIds = new HashSet<>(16);
        // The source entry and bill ids of the bills found are collected, and both filter the
        // cost-record query.
        for (Row row : transBillSet.copy()) {
            Long srcbillEntryId = row.getLong("srcbillentryid");
            Long srcbillId = row.getLong("srcbillid");
            bizBillEntryIds.add(srcbillEntryId);
            bizBillIds.add(srcbillId);
        }
        //同时按源单分录和源单过滤，保证关联唯一
        QFilter transRecordFilter = new QFilter("entry.bizbillentryid", "in", bizBillEntryIds);
        // Filtering on both entry id and bill id keeps each match tied to one source document.
        transRecordFilter.and("costaccount", "in", this.reportParam.getCostaccountIdSet());
        transRecordFilter.and("bizbillid", "in", bizBillIds);
        DataSet transOutBillSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord_subentity", recordFields, transRecordFilter.toArray(), null);
        // Left join on the source entry id, so a bill without a source cost record keeps null
        // opposite-side fields.
        transBillSet = transBillSet.leftJoin(transOutBillSet).on("srcbillentryid", "entryid").select(transRecordLeftFields.split(","), transRecordRightFields.split(",")).finish();
        transBillSet = transBillSet.select(allFields);
        return transBillSet;
    }

    /**
     * Splits the ids into sets of at most BATCH_SIZE in iteration order, e.g. 1,200,000 ids give
     * sets of 500,000, 500,000 and 200,000; an empty input gives an empty list.
     */
    private List<Set<Long>> getBatchIdList(Set<Long> ids) {
        List<Set<Long>> balIdsArray = new ArrayList<>(16);
        Set<Long> balIds = null;
        long index = 0;
        for (Long id : ids) {
            // A new set starts at index 0 and again after each BATCH_SIZE ids, so balIds is
            // already set before its first add.
            if (index % BATCH_SIZE == 0) {
                balIds = new HashSet<Long>();
                balIdsArray.add(balIds);
            }
            if (balIds != null) {
                balIds.add(id);
            }
            index++;
        }
        return balIdsArray;
    }
}
