/*
 * Builds the data set behind a tree-shaped standard cost difference report for one material. The
 * tree has five root nodes: opening balance, period inflow, cumulative, period outflow and
 * closing. query first runs init to fill the shared parameters and filters. It then builds each
 * root in turn. Each node method queries cost record entries, difference bills, balances,
 * production orders or difference calculation results, unions them into one row layout, and passes
 * them to DiffAnalysisRptHelper with parent and row ids, together with the shared group map or
 * list. Cumulative is opening plus inflow, and closing is cumulative minus the outflow summary.
 * The production-out step leaves order groups and calculation rows in fields that the WIP step
 * reads afterwards.
 */
package kd.fi.cal.report.treereport.diffanalysisrpt.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.StringType;
import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.CalDiffGroupBillHelper;
import kd.fi.cal.common.util.CommonUtils;
import kd.fi.cal.report.treereport.diffanalysisrpt.DiffAnalysisRptHelper;
import kd.fi.cal.report.treereport.diffanalysisrpt.DiffAnalysisRptParam;
import kd.fi.cal.report.treereport.diffanalysisrpt.DiffAnalysisRptRowGroup;
import kd.fi.cal.report.treereport.diffanalysisrpt.MatTrackNumGrouoInfo;
import kd.fi.cal.report.treereport.diffanalysisrpt.enums.DiffAnalysisRptBillTypeEnum;
import kd.fi.cal.report.treereport.diffanalysisrpt.enums.DiffAnalysisRptNodeEnum;

/**
 * 差异分析报表数据查询插件
 */
public class DiffAnalysisRptQueryPlugin extends AbstractReportListDataPlugin {

    /**
     * Query parameters read from the report filter by init. Every filter below takes the cost
     * account, material, period and optional dimensions from here, so init has to run before any
     * query step.
     */
    private DiffAnalysisRptParam rptParam;
    /**
     * Row layout with all dimension and measure columns. buildData uses it to turn the collected
     * row arrays into the final data set.
     */
    private RowMeta allFieldsRowMeta;
    /**
     * Metadata of the standard cost difference bill. It is used for its display name, which starts
     * the bill type labels shown on difference bill rows.
     */
    private MainEntityType diffEntity;
    /**
     * Common filter for cost record sub-entries, built from rptParam. Every getter calls copy()
     * before adding conditions, because QFilter.and changes the filter it is called on. The many
     * unassigned and() calls in this class depend on that.
     */
    private QFilter recordBaseQfilter;
    /**
     * Common filter for standard cost difference bills. The same copy-before-and rule applies as
     * for the record filter.
     */
    private QFilter diffBaseQfilter;
    /**
     * Difference calculation rows joined to production orders. The production-out step keeps this
     * copy before its own data set goes into a union, and the WIP step later filters and negates
     * it. It is null until production-out has run.
     */
    private DataSet diffCalDSCopy;
    /**
     * Material and track number grouping of production orders: parallel id lists, id-to-number
     * maps and one filter string per group. The production-out step builds it and the WIP step
     * reuses it, so both split their rows by the same groups in the same order.
     */
    private MatTrackNumGrouoInfo matTrackInfo;

    /**
     * The roots are built in a fixed order because later nodes depend on earlier ones. Cumulative
     * needs opening and inflow, closing needs cumulative and outflow, and the WIP part of outflow
     * needs fields set by its production-out part. The derived nodes receive copies of the earlier
     * summary data sets, not the data sets themselves.
     */
    @Override
    public DataSet query(ReportQueryParam param, Object paramObject) throws Throwable {
        //初始化公共参数
        init(param);
        // Tree group map shared by all root steps. Each step passes it to putTopRowGroup, and
        // buildData turns its contents into the final rows.
        Map<String, DiffAnalysisRptRowGroup> rowGroup = new HashMap<>(16);
        //添加期初树根节点
        DataSet periodBeginDS = addPeriodBeginRowGroup(rowGroup);
        //添加本期发生树根节点
        DataSet periodInDS = addPeriodInRowGroup(rowGroup);
        //添加本期累计树根节点
        DataSet periodAccrueDS = addPeriodAccrueRowGroup(periodBeginDS.copy(), periodInDS.copy(), rowGroup);
        //添加本期减少树根节点
        DataSet periodOutDS = addPeriodOutRowGroup(rowGroup);
        //添加期末树根节点
        addPeriodEndRowGroup(periodAccrueDS.copy(), periodOutDS.copy(), rowGroup);
        //整理数据
        DataSet dataSet = buildData(rowGroup);
        //差异合并单
        if (CalDiffGroupBillHelper.getIsgroupdiff()) {
            // Runs only when difference group bills are enabled. Rows tied to a matching group
            // bill then show the group bill's voucher instead of their own.
            dataSet = joinDiffGroupBillVoucher(dataSet);
        }
        return dataSet;
    }

    /**
     * 原样返回列
     */
    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) {
        // Columns are returned unchanged. The data layout comes from allFieldsRowMeta in query.
        return columns;
    }

    /**
     * 整理树形分组数据
     * @param rowGroup
     * @return
     */
    private DataSet buildData(Map<String, DiffAnalysisRptRowGroup> rowGroup) {
        //最终数据
        List<Object[]> rowList = new ArrayList<>(16);
        //添加最终数据
        DiffAnalysisRptHelper.buildGroupData(rowList, rowGroup, allFieldsRowMeta);
        //最终数据DS
        Algo algo = Algo.create("DiffAnalysisRptQueryPlugin-buildFinalDS");
        // The data set schema is exactly allFieldsRowMeta, so every row array added by
        // buildGroupData has to follow that column order.
        return algo.createDataSet(rowList, allFieldsRowMeta);
    }

    /**
     * Sets rptParam, both base filters, the difference bill metadata and the full row layout. All
     * later query steps read these, which is why query calls this first.
     */
    private void init(ReportQueryParam param) {
        //初始化公共参数
        rptParam = DiffAnalysisRptHelper.initQueryParam(param);
        diffBaseQfilter =
            DiffAnalysisRptHelper.buildCommonFilter("cal_stdcostdiffbill", rptParam);
        recordBaseQfilter =
            DiffAnalysisRptHelper.buildCommonFilter("cal_costrecord_subentity", rptParam);
        diffEntity = MetadataServiceHelper.getDataEntityType("cal_stdcostdiffbill");
        //创建所有维度 + 度量的RowMeta
        allFieldsRowMeta = DiffAnalysisRptHelper.getAllFieldsRowMeta();
    }

    /**
     * 获取期初节点数据
     * @param rowGroupMap
     * @return
     */
    private DataSet addPeriodBeginRowGroup(Map<String, DiffAnalysisRptRowGroup> rowGroupMap) {
        //期初结存
        DataSet balanceBeginDS = getBalanceDS4PeriodBegin();
        //期初调整
        DataSet diffBeginDS = getDiffDS4PeriodBegin();
        //合并期初结存和期初调整
        DataSet dtlDs = balanceBeginDS.union(diffBeginDS);
        //顶级节点
        String pid = "0";
        // Root ids come from the node enum, and pid "0" marks a root. Opening combines balances
        // with opening adjustments and passes no child group list, so the putTopRowGroup overload
        // without children is used.
        String rowId = DiffAnalysisRptNodeEnum.PERIODBEGIN.getValue();
        String rowType = DiffAnalysisRptNodeEnum.PERIODBEGIN.getDesc();
        return DiffAnalysisRptHelper.putTopRowGroup(pid, rowId, rowType, dtlDs, rowGroupMap);
    }

    /**
     * 查询本期发生节点
     * @param rowGroupMap
     * @return
     */
    private DataSet addPeriodInRowGroup(Map<String, DiffAnalysisRptRowGroup> rowGroupMap) {
        //本期发生树节点明细数据
        List<DiffAnalysisRptRowGroup> sonGroups = new ArrayList<>(16);
        //由采购入库的分组数据
        DataSet purInDS = addPeriodIn4PurInRowGroup(sonGroups);
        //由调拨入库的分组数据
        DataSet transInDS = addPeriodIn4TransInRowGroup(sonGroups);
        //由产品入库的分组数据
        DataSet produceInDS = addPeriodIn4ProduceInRowGroup(sonGroups);
        //其他入库的分组数据
        DataSet otherInDS = addPeriodIn4OtherInRowGroup(sonGroups);
        //特殊入库的分组数据
        DataSet specialInDS = addPeriodIn4SpecialInRowGroup(sonGroups);
        //合并所有入库单据
        DataSet purInSumDS = purInDS
            .union(transInDS).union(produceInDS).union(otherInDS).union(specialInDS);
        //添加一级汇总节点，并添加二级父节点
        String pid = "0";
        // The inflow children are gathered in sonGroups in this order: purchase, transfer,
        // production, other, special. The union of their returned data sets is the detail under
        // the inflow root.
        String rowId = DiffAnalysisRptNodeEnum.PERIODIN.getValue();
        String rowType = DiffAnalysisRptNodeEnum.PERIODIN.getDesc();
        DataSet sumDS =
            DiffAnalysisRptHelper.putTopRowGroup(pid, rowId, rowType, purInSumDS, sonGroups, rowGroupMap);
        return sumDS;
    }

    /**
     * 添加本期累积节点数据
     * @param periodBeginDS 期初数据
     * @param periodInDS 本期发生数据
     * @param rowGroup
     * @return
     */
    private DataSet addPeriodAccrueRowGroup(DataSet periodBeginDS, DataSet periodInDS,
        Map<String, DiffAnalysisRptRowGroup> rowGroup) {
        //本期累积树节点数据
        DataSet periodAccrue = periodBeginDS.union(periodInDS);
        //添加本期累积节点
        String pid = "0";
        // Cumulative is the row union of the opening and inflow data sets. No child list is given
        // (null), so it appears as a root without sub-nodes.
        String rowId = DiffAnalysisRptNodeEnum.PERIODACCRUE.getValue();
        String rowType = DiffAnalysisRptNodeEnum.PERIODACCRUE.getDesc();
        periodAccrue = DiffAnalysisRptHelper.putTopRowGroup(pid, rowId, rowType, periodAccrue, null, rowGroup);
        return periodAccrue;
    }

    /**
     * 添加期末余额明细数据
     * @param periodAccureDS
     * @param periodOutDS
     * @param rowGroup
     * @return
     */
    private DataSet addPeriodEndRowGroup(DataSet periodAccureDS, DataSet periodOutDS,
        Map<String, DiffAnalysisRptRowGroup> rowGroup) {
        // Outflow totals default to zero. A null or zero field in the summary row leaves its total
        // at zero, so nothing is subtracted for it.
        BigDecimal standAmt = BigDecimal.ZERO;
        BigDecimal actualAmt = BigDecimal.ZERO;
        BigDecimal qty = BigDecimal.ZERO;
        //期末 = 本期累计 - 本期减少汇总行
        if (periodOutDS.iterator().hasNext()) {
            // Only the first row of the outflow data set is read, as the outflow summary row.
            // Example: an outflow row with qty 10, standardamt 100 and actualamt 120 sets qty=10,
            // standAmt=100 and actualAmt=120.
            Row periotOutSumRow = periodOutDS.next();
            BigDecimal rowStandardAmt =
                periotOutSumRow.getBigDecimal("standardamt");
            BigDecimal rowActualAmt = periotOutSumRow.getBigDecimal("actualamt");
            BigDecimal rowQty = periotOutSumRow.getBigDecimal("qty");
            if (rowStandardAmt != null && rowStandardAmt.compareTo(BigDecimal.ZERO) != 0) {
                standAmt = rowStandardAmt;
            }
            if (rowActualAmt != null && rowActualAmt.compareTo(BigDecimal.ZERO) != 0) {
                actualAmt = rowActualAmt;
            }
            if (rowQty != null && rowQty.compareTo(BigDecimal.ZERO) != 0) {
                qty = rowQty;
            }
        }
        // Subtraction runs only when at least one outflow total is non-zero. Otherwise the
        // cumulative rows become the closing rows unchanged.
        if (qty.compareTo(BigDecimal.ZERO) != 0 || standAmt.compareTo(BigDecimal.ZERO) != 0
            || actualAmt.compareTo(BigDecimal.ZERO) != 0) {
            // Each measure column is rewritten to subtract the outflow total, written into the
            // expression as a number. Example: cumulative qty 50, standardamt 500 and actualamt
            // 560, minus the totals above, give qty 40, standardamt 400 and actualamt 440.
            Map<String, String> replaceMap = new HashMap<>(16);
            replaceMap.put("qty",
                "qty - " + qty + " as qty");
            replaceMap.put("standardamt", "standardamt - " + standAmt
                + " as standardamt");
            replaceMap.put("actualamt", "actualamt - " + actualAmt
                + " as actualamt");
            String billSelect =
                DiffAnalysisRptHelper.getSelectByRowMeta(replaceMap, periodAccureDS.getRowMeta());
            // This first select has to be applied before the second map is built. diff and the
            // prices are computed from the already reduced columns, not from the cumulative ones.
            periodAccureDS = periodAccureDS.select(billSelect);
            //清空替换字段
            replaceMap.clear();
            //差异金额、标准单价，实际单价也需要根据数量的变化而变化，需要重新计算
            replaceMap.put("diff",
                "actualamt - standardamt as diff");
            // Continuing the example: diff = 440 - 400 = 40, standprice = 400 / 40 = 10,
            // actualprice = 440 / 40 = 11. When qty is 0 the price is 0 and no division takes
            // place.
            replaceMap.put("standprice",
                "case when qty = 0 then 0 else standardamt /  qty end as standprice");
            replaceMap.put("actualprice",
                "case when qty = 0 then 0 else actualamt /  qty end as actualprice");
            billSelect = DiffAnalysisRptHelper.getSelectByRowMeta(replaceMap, periodAccureDS.getRowMeta());
            periodAccureDS = periodAccureDS.select(billSelect);
        }
        String pid = "0";
        String rowId = DiffAnalysisRptNodeEnum.PERIODEND.getValue();
        String rowType = DiffAnalysisRptNodeEnum.PERIODEND.getDesc();
        // Closing is added as a root without children, built from the adjusted cumulative rows.
        periodAccureDS =
            DiffAnalysisRptHelper.putTopRowGroup(pid, rowId, rowType, periodAccureDS, null, rowGroup);
        return periodAccureDS;
    }

    /**
     * 本期减少节点汇总生成
     * @param rowGroupMap
     * @return
     */
    private DataSet addPeriodOutRowGroup(Map<String, DiffAnalysisRptRowGroup> rowGroupMap) {
        //本期减少树节点明细数据
        List<DiffAnalysisRptRowGroup> sonGroups = new ArrayList<>(16);
        //由销售出库的分组数据
        DataSet saleOutDS = addPeriodOut4SaleOutRowGroup(sonGroups);
        //由生产出库的分组数据
        DataSet produceOutDS = addPeriodOut4ProduceOutRowGroup(sonGroups);
        //由成本中心的分组数据
        DataSet costCenterDS = addPeriodOut4CostCenterRowGroup(sonGroups);
        //由调拨出库的分组数据
        DataSet transOutDS = addPeriodOut4TransOutRowGroup(sonGroups);

        // 由在产品生成的数据，依赖生产出库收集的物料跟踪号信息
        DataSet WIPDS = null;
        // WIP reuses the order groups and calculation rows stored by the production-out call just
        // above. It has to run after that call, and it is skipped when either field was never set.
        if (matTrackInfo != null && diffCalDSCopy != null) {
            WIPDS = addPeriodOut4WIPRowGroup(sonGroups);
        }
        //其他出库的分组数据
        DataSet otherOutDS = addPeriodOut4OtherOutRowGroup(sonGroups);
        //合并所有减少单据
        DataSet allOutSumDS = transOutDS.union(otherOutDS);
        // Sale-out and cost center return null when they produced no split group, so they join the
        // union only when present. Transfer-out and other-out are not null-checked and form the
        // base of the union.
        if (saleOutDS != null) {
            allOutSumDS = allOutSumDS.union(saleOutDS);
        }
        if (produceOutDS != null) {
            // Production-out rows carry the extra production order columns added by its joins.
            // Selecting the base union's field names drops those columns so both sides of the
            // union match.
            produceOutDS = produceOutDS.select(allOutSumDS.getRowMeta().getFieldNames());
            allOutSumDS = allOutSumDS.union(produceOutDS);
        }
        if (costCenterDS != null) {
            allOutSumDS = allOutSumDS.union(costCenterDS);
        }

        // 合并在产品减少的数据
        if (WIPDS != null) {
            // WIP rows come from the same joined calculation results, so they are cut to the same
            // columns before the union.
            WIPDS = WIPDS.select(allOutSumDS.getRowMeta().getFieldNames());
            allOutSumDS = allOutSumDS.union(WIPDS);
        }
        //添加一级汇总节点，并添加二级父节点
        String pid = "0";
        String rowId = DiffAnalysisRptNodeEnum.PERIODOUT.getValue();
        String rowType = DiffAnalysisRptNodeEnum.PERIODOUT.getDesc();
        // Every outflow child group collected in sonGroups by the steps above hangs under this
        // root.
        allOutSumDS =
            DiffAnalysisRptHelper.putTopRowGroup(pid, rowId, rowType, allOutSumDS, sonGroups, rowGroupMap);
        return allOutSumDS;
    }

    /**
     * 添加由采购入库的数据到本期发生节点
     * @param sonGroups
     * @return
     */
    private DataSet addPeriodIn4PurInRowGroup(List<DiffAnalysisRptRowGroup> sonGroups) {
        //1、查询差异采购入库数据
        DataSet diffDS = getDiffDS4PurIn();
        //2、查询成本记录采购入库数据
        DataSet reocrdDS = getRecordDS4PurIn();
        //合并差异和成本记录表
        DataSet sumDS = diffDS.union(reocrdDS);
        //添加本期发生子节点
        String pid = DiffAnalysisRptNodeEnum.PERIODIN.getValue();
        // Purchase inflow puts difference bill rows and cost record rows into one detail group
        // directly under the inflow node.
        String rowId = DiffAnalysisRptNodeEnum.PERIODIN_PURIN.getValue();
        String rowType = DiffAnalysisRptNodeEnum.PERIODIN_PURIN.getDesc();
        sumDS = DiffAnalysisRptHelper.collectRowGroup4DtlData(pid, rowId, rowType, sumDS, sonGroups);
        return sumDS;
    }

    /**
     * 按是否同组织查询调拨入库的数据
     * @param sonGroups 本期发生所有明细分组数据集合
     * @return
     */
    private DataSet addPeriodIn4TransInRowGroup(List<DiffAnalysisRptRowGroup> sonGroups) {
        //调拨业务
        DataSet transInDS = getDS4Trans(true);
        //按transtype分为两组
        DataSet[] splitDataSet = transInDS
            .splitByFilter(new String[] {new QFilter("transtype", "=", "A").toString(),
                new QFilter("transtype", "=", "B").toString()}, false);
        //同一组织
        DataSet sameOrgDS = splitDataSet[0];
        // splitByFilter is read by position: index 0 holds transtype A (same organisation) and
        // index 1 holds B (cross organisation). Rows with any other transtype fall into neither.
        // Each part is then sorted by business object and bill number.
        sameOrgDS = sameOrgDS.orderBy(new String[] {"bizobject", "billno"});
        //跨组织
        DataSet crossOrgDS = splitDataSet[1];
        crossOrgDS = crossOrgDS.orderBy(new String[] {"bizobject", "billno"});
        //二级分组存储
        List<DiffAnalysisRptRowGroup> sonRowGroups = new ArrayList<>(16);
        // Builds a two-level subtree. The same-organisation and cross-organisation detail groups
        // go into sonRowGroups under the transfer-in node, and that node is then added to the
        // inflow children.
        String pid, rowId, rowType;
        //添加三级数据及分组信息
        pid = DiffAnalysisRptNodeEnum.PERIODIN_TRANSIN.getValue();
        rowId = DiffAnalysisRptNodeEnum.PERIODIN_TRANSIN_SAMEORG.getValue();
        rowType = DiffAnalysisRptNodeEnum.PERIODIN_TRANSIN_SAMEORG.getDesc();
        sameOrgDS = DiffAnalysisRptHelper.collectRowGroup4DtlData(pid, rowId, rowType, sameOrgDS, sonRowGroups);
        rowId = DiffAnalysisRptNodeEnum.PERIODIN_TRANSIN_CROSSORG.getValue();
        rowType = DiffAnalysisRptNodeEnum.PERIODIN_TRANSIN_CROSSORG.getDesc();
        crossOrgDS = DiffAnalysisRptHelper.collectRowGroup4DtlData(pid, rowId, rowType, crossOrgDS, sonRowGroups);
        //合并数据及收集二级分组数据
        DataSet sumDS = sameOrgDS.union(crossOrgDS);
        //添加本期发生子节点
        pid = DiffAnalysisRptNodeEnum.PERIODIN.getValue();
        rowId = DiffAnalysisRptNodeEnum.PERIODIN_TRANSIN.getValue();
        rowType = DiffAnalysisRptNodeEnum.PERIODIN_TRANSIN.getDesc();
        // collectRowGroup4SumData gets both the local child list and the caller's sonGroups. This
        // links transfer-in to its two detail groups and to the inflow root.
        transInDS = DiffAnalysisRptHelper.collectRowGroup4SumData(pid, rowId, rowType, sumDS, sonRowGroups,
                sonGroups);
        return transInDS;
    }

    /**
     * 添加生产入库的数据子节点到本期发生父节点下
     * @param sonGroups 本期发生所有明细分组数据集合
     * @return
     */
    private DataSet addPeriodIn4ProduceInRowGroup(List<DiffAnalysisRptRowGroup> sonGroups) {
        //产品入库
        DataSet produceInDS = getDS4ProduceIn();
        // Production inflow is a single detail group directly under the inflow node. Its rows come
        // from getDS4ProduceIn.
        String pid = DiffAnalysisRptNodeEnum.PERIODIN.getValue();
        String rowId = DiffAnalysisRptNodeEnum.PERIODIN_PRODUCE.getValue();
        String rowType = DiffAnalysisRptNodeEnum.PERIODIN_PRODUCE.getDesc();
        produceInDS = DiffAnalysisRptHelper.collectRowGroup4DtlData(pid, rowId, rowType, produceInDS, sonGroups);
        return produceInDS;
    }

    /**
     * 添加其他入库的数据子节点到本期发生父节点下
     * @param sonGroups 本期发生所有明细分组数据集合
     * @return
     */
    private DataSet addPeriodIn4OtherInRowGroup(List<DiffAnalysisRptRowGroup> sonGroups) {
        //其他入库
        DataSet otherInDS = getDS4Other(true);
        // Other inflow comes from getDS4Other(true), which selects IN records and biztype A
        // difference bills.
        String pid = DiffAnalysisRptNodeEnum.PERIODIN.getValue();
        String rowId = DiffAnalysisRptNodeEnum.PERIODIN_OTHERIN.getValue();
        String rowType = DiffAnalysisRptNodeEnum.PERIODIN_OTHERIN.getDesc();
        otherInDS = DiffAnalysisRptHelper.collectRowGroup4DtlData(pid, rowId, rowType, otherInDS, sonGroups);
        return otherInDS;
    }

    /**
     * 添加特殊入库的数据子节点到本期发生父节点下
     * @param sonGroups 本期发生所有明细分组数据集合
     * @return
     */
    private DataSet addPeriodIn4SpecialInRowGroup(List<DiffAnalysisRptRowGroup> sonGroups) {
        //特殊入库
        DataSet specialInDS = getDS4SpecialIn();
        // Special inflow uses sale-out bill rows with queue type "0". Sale-out rows with queue
        // type "1" belong to the outflow node instead.
        String pid = DiffAnalysisRptNodeEnum.PERIODIN.getValue();
        String rowId = DiffAnalysisRptNodeEnum.PERIODIN_SPECIALIN.getValue();
        String rowType = DiffAnalysisRptNodeEnum.PERIODIN_SPECIALIN.getDesc();
        specialInDS = DiffAnalysisRptHelper.collectRowGroup4DtlData(pid, rowId, rowType, specialInDS, sonGroups);
        return specialInDS;
    }

    /**
     * 销售出库汇总节点
     * @param parentGroups 本期减少所有明细分组数据集合
     * @return
     */
    private DataSet addPeriodOut4SaleOutRowGroup(List<DiffAnalysisRptRowGroup> parentGroups) {
        //销售出库
        DataSet saleOutDS = getDS4SaleOut();
        //按跟踪号分组
        DataSet trackNumDSCopy = saleOutDS.copy().groupBy(new String[] {"tracknumber", "tracknumberid"}).finish();
        //跟踪号ID集合
        List<Long> trackNumIdList = new ArrayList<>(16);
        //过滤条件集合
        List<String> filterStringList = new ArrayList<>(16);
        //跟踪号ID及跟踪号编号的Map
        Map<Long, String> trackNumMap = new HashMap<>(16);
        //标志是否有空跟踪号，防止分组之后有多条空跟踪号记录
        boolean hasNullTracknum = false;
        // Fills three structures in the same order: the id list, the filter strings and the
        // id-to-number map. The split index below relies on this to map each split back to its
        // track number.
        for (Row row : trackNumDSCopy) {
            Long tracknumId = row.getLong("tracknumberid");
            //单独处理空跟踪号，直接放最后一组
            if (tracknumId.compareTo(0L) == 0) {
                hasNullTracknum = true;
                continue;
            }
            String tracknumber = row.getString("tracknumber");
            trackNumIdList.add(tracknumId);
            QFilter q = new QFilter("tracknumberid", "=", tracknumId);
            filterStringList.add(q.toString());
            trackNumMap.put(tracknumId, tracknumber);
        }
        if (hasNullTracknum) {
            //存放在数组的最后一组
            trackNumIdList.add(0L);
            QFilter q = new QFilter("tracknumberid", "=", 0L);
            filterStringList.add(q.toString());
            // The empty track number is shown with a localised label.
            trackNumMap.put(0L, ResManager.loadKDString("空", "DiffAnalysisRptQueryPlugin_0", "fi-cal-report"));
        }
        // Produces one split per filter string, in list order. With no sale-out rows the filter
        // list is empty; an empty split array returns null, and the caller then leaves sale-out
        // out of the union.
        DataSet[] splitDataSet = saleOutDS.splitByFilter(filterStringList.toArray(new String[] {}), false);
        //没数据，不需要处理了
        if (splitDataSet.length == 0) {
            return null;
        }
        //二级分组存储
        List<DiffAnalysisRptRowGroup> sonRowGroups = new ArrayList<>(16);
        DataSet sumDS = null;
        int i = 0;
        for (DataSet trackNumDS : splitDataSet) {
            // i indexes trackNumIdList in step with splitDataSet.
            Long trackNumId = trackNumIdList.get(i);
            String trackNum = trackNumMap.get(trackNumId);
            String pid = DiffAnalysisRptNodeEnum.PERIODOUT_SALEOUT.getValue();
            //这里加上序号作为节点的唯一标识，区别于其他同名的节点，不展示
            String rowId = i + DiffAnalysisRptNodeEnum.PERIODOUT_SALEOUT_TRACKNUM.getValue();
            // The index prefix keeps the row ids of same-named nodes distinct, for example "0" and
            // "1" followed by the enum value. The label is the enum description, ": " and the
            // track number.
            String rowType = DiffAnalysisRptNodeEnum.PERIODOUT_SALEOUT_TRACKNUM.getDesc() + ": " + trackNum;
            trackNumDS = DiffAnalysisRptHelper.collectRowGroup4DtlData(pid, rowId, rowType, trackNumDS, sonRowGroups);
            // The group data sets are unioned into one detail set for the sale-out summary.
            if (sumDS == null) {
                sumDS = trackNumDS;
            } else {
                sumDS = sumDS.union(trackNumDS);
            }
            i++;
        }
        //添加本期减少子节点
        String pid = DiffAnalysisRptNodeEnum.PERIODOUT.getValue();
        // The sale-out summary goes under the outflow root, with the track number groups as its
        // children.
        String rowId = DiffAnalysisRptNodeEnum.PERIODOUT_SALEOUT.getValue();
        String rowType = DiffAnalysisRptNodeEnum.PERIODOUT_SALEOUT.getDesc();
        sumDS = DiffAnalysisRptHelper.collectRowGroup4SumData(pid, rowId, rowType, sumDS, sonRowGroups,
                parentGroups);
        return sumDS;
    }

    /**
     * 生产出库汇总节点 成本记录单 - 差异处理单 - 生产订单 (物料/跟踪号)
     *
     * @param parentGroups 父节点组
     * @return
     */
    private DataSet addPeriodOut4ProduceOutRowGroup(List<DiffAnalysisRptRowGroup> parentGroups) {

        // ********************* 从成本记录单中查询生产出库相关单据
        DataSet recoerdDS = getRecordDS4ProduceOut();

        // ********************* 从生产订单中获取物料和跟踪号 (存储分录id 是为了过滤差异核算单时使用)
        Set<Long> orderEntryIdSet = new HashSet<>(16);
        // orderEntryIdSet is filled as a side effect from the record rows and later limits the
        // difference calculation query. A copy is passed because recoerdDS is used again in the
        // join below.
        DataSet orderBillDS = getProduceOrderDS(orderEntryIdSet, recoerdDS.copy());

        // ********************* 成本记录单 + 生产订单 (获取dataSet的字段 + 生产订单的字段)
        recoerdDS = recoerdDS
            .join(orderBillDS.copy()).on("srcbillid", "orderid")
            .on("srcbillentryid", "orderentryid")
            .select(recoerdDS.getRowMeta().getFieldNames(), orderBillDS.getRowMeta().getFieldNames())
            .finish();

        // ********************* 差异处理单 + 生产订单 leftJoin 防止丢数据
        DataSet diffDS = getDiffDS4ProduceOut();
        // The left join keeps difference bill rows whose source entry has no matching production
        // record. Their order columns stay null, and later they fall into the no-order group.
        // Matching uses the source bill id and entry id against the joined record rows, which
        // already carry the order columns.
        diffDS = diffDS.leftJoin(recoerdDS.copy())
            .on("srcbillid", "billid").on("srcbillentryid", "id")
            .select(diffDS.getRowMeta().getFieldNames(), orderBillDS.getRowMeta().getFieldNames())
            .finish();

        // ********************* 差异核算单 + 生产订单
        DataSet diffCalDS = getDiffCalDS(orderEntryIdSet);
        // Calculation results are matched to order entries through the probill id stored in
        // srcbillentryid. This is an inner join, so results without a matching order entry are
        // dropped.
        diffCalDS = diffCalDS
            .join(orderBillDS.copy()).on("srcbillentryid", "orderentryid")
            .select(diffCalDS.getRowMeta().getFieldNames(), orderBillDS.getRowMeta().getFieldNames())
            .finish();

        // On calculation rows, billid becomes the production order id and bizobject becomes the
        // order entity name (pom_mftorder or om_mftorder). These rows therefore point at the
        // order, not at the result bill.
        Map<String, String> replaceMap = new HashMap<>(16);
        replaceMap.put("billid", "orderid as billid");
        replaceMap.put("bizobject", "orderentitynum as bizobject");
        String billSelect = DiffAnalysisRptHelper.getSelectByRowMeta(replaceMap, diffCalDS.getRowMeta());
        diffCalDS = diffCalDS.select(billSelect);

        // Kept for the WIP step before diffCalDS is consumed by the union below.
        diffCalDSCopy = diffCalDS.copy();

        // ********************* 生成明细节点数据 (按生产订单的物料跟踪号分类)
        //按ID分组 (物料 + 跟踪号)
        orderBillDS = orderBillDS.groupBy(new String[] {"ordermatnum", "ordermatid", "ordertracknum", "ordertracknumid"}).finish();
        //按编号排序 (汇总以物料编码 + 跟踪号编号来分)
        orderBillDS = orderBillDS.orderBy(new String[] {"ordermatnum", "ordertracknum"});
        //物料跟踪号ID集合
        List<Long> matIdList = new ArrayList<>(16);
        List<Long> trackIdList = new ArrayList<>(16);
        //物料ID及编号、跟踪号ID及编号的Map
        Map<Long, String> matIdAndNumMap = new HashMap<>(16);
        Map<Long, String> trackIdAndNumMap = new HashMap<>(16);
        //过滤集合
        List<String> filterStringList = new ArrayList<>(16);

        //这里可以按照物料编码 + 物料跟踪号 来分类
        for (Row row : orderBillDS) {

            // Each distinct material and track number pair from the orders becomes one group,
            // sorted by material number and then track number. Each group's filter matches on both
            // ids.
            Long matId = row.getLong("ordermatid");
            Long trackId = row.getLong("ordertracknumid");

            String matNum = row.getString("ordermatnum");
            String trackNum = row.getString("ordertracknum");
            // A null track number gets a localised fallback label for display only. The filter
            // still uses trackId.
            if (trackNum == null) {
                trackNum = ResManager.loadKDString("无跟踪号", "DiffAnalysisRptQueryPlugin_0", "fi-cal-report");
            }

            QFilter q = new QFilter("ordermatid", "=", matId);
            q.and("ordertracknumid", "=", trackId);

            filterStringList.add(q.toString());

            matIdList.add(matId);
            trackIdList.add(trackId);

            // These maps are keyed by id alone, which is enough for the label lookups in the split
            // loop and in the WIP step.
            matIdAndNumMap.put(matId, matNum);
            trackIdAndNumMap.put(trackId, trackNum);

        }

        // Stored in a field rather than returned, so the WIP step can split its rows by exactly
        // these groups in this order.
        matTrackInfo = new MatTrackNumGrouoInfo();
        matTrackInfo.setMatIdList(matIdList);
        matTrackInfo.setTrackIdList(trackIdList);
        matTrackInfo.setMatIdAndNumMap(matIdAndNumMap);
        matTrackInfo.setTrackIdAndNumMap(trackIdAndNumMap);
        matTrackInfo.setFilterStringList(filterStringList);

        //****** 合并上面的三样数据
        recoerdDS = recoerdDS.union(diffDS).union(diffCalDS);

        // The first split holds rows with an order material. The second holds rows without one,
        // such as difference bill rows whose left join found no order.
        DataSet[] dSArray =
            recoerdDS.splitByFilter(
                new String[] {new QFilter("ordermatid", "!=", null).toString(),
                    new QFilter("ordermatid", "=", null).toString()},
                false);

        DataSet hasOrderDS = dSArray[0];
        DataSet noOrderDS = dSArray[1];
        // Nothing to build when neither split exists.
        if (hasOrderDS == null && noOrderDS == null) {
            return null;
        }
        //****** 有生产订单物料的分组数据
        DataSet sumDS = null;
        //二级分组存储
        List<DiffAnalysisRptRowGroup> sonRowGroups = new ArrayList<>(16);

        if (hasOrderDS != null) {

            // ********************** 剥离出不同的物料跟踪号的行，生成对应的数据集合
            DataSet[] splitDataSet = hasOrderDS.splitByFilter(filterStringList.toArray(new String[] {}), false);

            // Each split lines up by index with matIdList and trackIdList, because all of them
            // were filled in one pass over the sorted order groups.
            if (splitDataSet.length != 0) {

                int i = 0;

                for (DataSet groupDS : splitDataSet) {
                    Long matId = matIdList.get(i);
                    String matNum = matIdAndNumMap.get(matId);

                    Long trackId = trackIdList.get(i);
                    String trackNum = trackIdAndNumMap.get(trackId);

                    String pid = DiffAnalysisRptNodeEnum.PERIODOUT_PRODUCEOUT.getValue();
                    //这里加上序号作为节点的唯一标识，区别于其他同名的节点，不展示
                    String rowId = i + DiffAnalysisRptNodeEnum.PERIODOUT_PERIODOUT_MATTRACK.getValue();
                    // The label is the material number with the track number in brackets, for
                    // example "M1 (T1)". The row id is the index followed by the enum value, which
                    // keeps it unique.
                    String rowType = matNum + " (" + trackNum + ")";

                    groupDS = DiffAnalysisRptHelper.collectRowGroup4DtlData(pid, rowId, rowType, groupDS,
                        sonRowGroups);

                    if (sumDS == null) {
                        sumDS = groupDS;
                    } else {
                        sumDS = sumDS.union(groupDS);
                    }
                    i++;
                }

            }

        }

        // *************************** 没有生产订单物料的数据
        if (noOrderDS != null) {

            // Rows without an order material are collected in one fixed group after all the
            // material groups.
            String pid = DiffAnalysisRptNodeEnum.PERIODOUT_PRODUCEOUT.getValue();
            String rowId = DiffAnalysisRptNodeEnum.PERIODOUT_PERIODOUT_MATTRACK_NULL.getValue();
            String rowType = DiffAnalysisRptNodeEnum.PERIODOUT_PERIODOUT_MATTRACK_NULL.getDesc();

            noOrderDS = DiffAnalysisRptHelper.collectRowGroup4DtlData(pid, rowId, rowType, noOrderDS, sonRowGroups);
            if (sumDS == null) {
                sumDS = noOrderDS;
            } else {
                sumDS = sumDS.union(noOrderDS);
            }
        }

        // ************************** 添加本期减少子节点

        String pid = DiffAnalysisRptNodeEnum.PERIODOUT.getValue();
        String rowId = DiffAnalysisRptNodeEnum.PERIODOUT_PRODUCEOUT.getValue();
        // The production-out summary node goes under the outflow root, with the material/track
        // groups and the no-order group as its children.
        String rowType = DiffAnalysisRptNodeEnum.PERIODOUT_PRODUCEOUT.getDesc();

        // 汇总行，分组信息加入到父节点组
        sumDS = DiffAnalysisRptHelper
            .collectRowGroup4SumData(pid, rowId, rowType, sumDS, sonRowGroups, parentGroups);

        return sumDS;
    }

    /**
     * 成本中心汇总节点
     * @param parentGroups 本期减少所有明细分组数据集合
     * @return
     */
    private DataSet addPeriodOut4CostCenterRowGroup(List<DiffAnalysisRptRowGroup> parentGroups) {
        //成本中心
        DataSet costCenterDS = getDS4CostCenter();
        //按成本中心分组
        DataSet centerDSCopy =
            costCenterDS.copy().groupBy(new String[] {"costcenternum", "costcentername"}).finish();

        //成本中心编号集合
        List<String> centerNumList = new ArrayList<>(16);
        //过滤条件集合
        List<String> filterStringList = new ArrayList<>(16);
        //成本中心编号及名称的Map
        Map<String, String> centerNumNameMap = new HashMap<>(16);
        // One group per distinct cost center number and name pair, in the order the grouping
        // returns them. The number list and the filter list stay parallel.
        for (Row row : centerDSCopy) {
            String centerNum = row.getString("costcenternum");
            String centerName = row.getString("costcentername");
            centerNumList.add(centerNum);
            QFilter q = new QFilter("costcenternum", "=", centerNum);
            filterStringList.add(q.toString());
            centerNumNameMap.put(centerNum, centerName);
        }

        // With no cost center rows the filter list is empty. An empty split array returns null,
        // and the outflow union then skips this node.
        DataSet[] splitDataSet = costCenterDS.splitByFilter(filterStringList.toArray(new String[] {}), false);
        //没数据，不需要处理了
        if (splitDataSet.length == 0) {
            return null;
        }
        //二级分组存储
        List<DiffAnalysisRptRowGroup> sonRowGroups = new ArrayList<>(16);
        DataSet sumDS = null;
        int i = 0;
        for (DataSet centerDS : splitDataSet) {
            String centerNum = centerNumList.get(i);
            String centerName = centerNumNameMap.get(centerNum);

            String pid = DiffAnalysisRptNodeEnum.PERIODOUT_COSTCENTER.getValue();
            //这里加上序号作为节点的唯一标识，区别于其他同名的节点，不展示
            String rowId = i + DiffAnalysisRptNodeEnum.PERIODOUT_COSTCENTER_CENTERNUM.getValue();

            // The enum description is used as a format pattern and filled with the center number
            // and name.
            String rowType = String
                .format(DiffAnalysisRptNodeEnum.PERIODOUT_COSTCENTER_CENTERNUM.getDesc(), centerNum, centerName);

            centerDS = DiffAnalysisRptHelper.collectRowGroup4DtlData(pid, rowId, rowType, centerDS, sonRowGroups);
            if (sumDS == null) {
                sumDS = centerDS;
            } else {
                sumDS = sumDS.union(centerDS);
            }
            i++;

        }

        //添加本期减少节点
        String pid = DiffAnalysisRptNodeEnum.PERIODOUT.getValue();
        String rowId = DiffAnalysisRptNodeEnum.PERIODOUT_COSTCENTER.getValue();
        // The cost center summary goes under the outflow root, with one child group per center.
        String rowType = DiffAnalysisRptNodeEnum.PERIODOUT_COSTCENTER.getDesc();
        //汇总行数据
        sumDS = DiffAnalysisRptHelper
            .collectRowGroup4SumData(pid, rowId, rowType, sumDS, sonRowGroups, parentGroups);
        return sumDS;
    }

    /**
     * 按是否同组织查询调拨出库的数据
     * @param sonGroups 本期减少所有明细分组数据集合
     * @return
     */
    private DataSet addPeriodOut4TransOutRowGroup(List<DiffAnalysisRptRowGroup> sonGroups) {
        //调拨业务
        DataSet transOutDS = getDS4Trans(false);
        //按transtype分为两组
        DataSet[] splitDataSet = transOutDS
            .splitByFilter(new String[] {new QFilter("transtype", "=", "A").toString(),
                new QFilter("transtype", "=", "B").toString()}, false);
        //同一组织
        DataSet sameOrgDS = splitDataSet[0];
        // Same split as transfer-in: index 0 is transtype A and index 1 is B. Each part is sorted
        // by business object and bill number.
        sameOrgDS = sameOrgDS.orderBy(new String[] {"bizobject", "billno"});
        //跨组织
        DataSet crossOrgDS = splitDataSet[1];
        crossOrgDS = crossOrgDS.orderBy(new String[] {"bizobject", "billno"});
        //二级分组存储
        List<DiffAnalysisRptRowGroup> sonRowGroups = new ArrayList<>(16);
        // Mirrors transfer-in but uses OUT records and biztype B bills, and hangs under the
        // outflow node.
        String pid, rowId, rowType;
        pid = DiffAnalysisRptNodeEnum.PERIODOUT_TRANSOUT.getValue();
        rowId = DiffAnalysisRptNodeEnum.PERIODOUT_TRANSOUT_SAMEORG.getValue();
        rowType = DiffAnalysisRptNodeEnum.PERIODOUT_TRANSOUT_SAMEORG.getDesc();
        sameOrgDS = DiffAnalysisRptHelper.collectRowGroup4DtlData(pid, rowId, rowType, sameOrgDS, sonRowGroups);
        rowId = DiffAnalysisRptNodeEnum.PERIODOUT_TRANSOUT_CROSSORG.getValue();
        rowType = DiffAnalysisRptNodeEnum.PERIODOUT_TRANSOUT_CROSSORG.getDesc();
        crossOrgDS = DiffAnalysisRptHelper.collectRowGroup4DtlData(pid, rowId, rowType, crossOrgDS, sonRowGroups);
        //合并数据
        DataSet sumDS = sameOrgDS.union(crossOrgDS);
        //添加本期减少节点
        pid = DiffAnalysisRptNodeEnum.PERIODOUT.getValue();
        rowId = DiffAnalysisRptNodeEnum.PERIODOUT_TRANSOUT.getValue();
        rowType = DiffAnalysisRptNodeEnum.PERIODOUT_TRANSOUT.getDesc();
        transOutDS = DiffAnalysisRptHelper.collectRowGroup4SumData(pid, rowId, rowType, sumDS, sonRowGroups,
                sonGroups);
        return transOutDS;
    }

    /**
     * 由在产品生成的OUT
     *
     * @param parentGroups 父节点组
     * @return
     */
    private DataSet addPeriodOut4WIPRowGroup(List<DiffAnalysisRptRowGroup> parentGroups) {

        // Reads the groups stored by production-out. The lists and filter strings are in the same
        // order, so the split index maps to the same material and track number.
        List<Long> matIdList = matTrackInfo.getMatIdList();
        List<Long> trackIdList = matTrackInfo.getTrackIdList();

        Map<Long, String> matIdAndNumMap = matTrackInfo.getMatIdAndNumMap();
        Map<Long, String> trackIdAndNumMap = matTrackInfo.getTrackIdAndNumMap();

        List<String> filterStringList = matTrackInfo.getFilterStringList();

        //****** 移除掉物料为空的单据
        diffCalDSCopy = diffCalDSCopy.filter("ordermatid != null and ordermatid != 0l");

        // Rows without an order material are removed first, since WIP groups exist only per order
        // material. The bill type name becomes the WIP description.
        String billTypeName = "'" + DiffAnalysisRptBillTypeEnum.WIPBILL.getDesc() + "' as billtypename";

        Map<String, String> replaceMap = new HashMap<>(16);

        replaceMap.put("billtypename", billTypeName);
        // Quantity, amounts and diff are negated. The calculation query already negated them on
        // read, so WIP shows them with the opposite sign to production-out. Example: endqty2 5
        // shows as -5 under production-out and 5 under WIP. The prices are not in this map and
        // keep their values.
        replaceMap
            .put("qty", "qty * -1 as qty");
        replaceMap.put("standardamt", "standardamt * -1 as standardamt");
        replaceMap.put("actualamt", "actualamt * -1 as actualamt");
        replaceMap.put("diff", "diff * -1 as diff");
        String billSelect = DiffAnalysisRptHelper.getSelectByRowMeta(replaceMap, diffCalDSCopy.getRowMeta());

        diffCalDSCopy = diffCalDSCopy.select(billSelect);

        // Split by the same filter strings as production-out. An empty split array returns null,
        // and the caller then leaves WIP out of the union.
        DataSet[] splitDataSet = diffCalDSCopy.splitByFilter(filterStringList.toArray(new String[] {}), false);

        if (splitDataSet.length == 0) {
            return null;
        }
        //二级分组存储
        List<DiffAnalysisRptRowGroup> sonRowGroups = new ArrayList<>(16);
        DataSet sumDS = null;

        int i = 0;

        for (DataSet groupDS : splitDataSet) {

            Long matId = matIdList.get(i);
            String matNum = matIdAndNumMap.get(matId);

            Long trackId = trackIdList.get(i);
            String trackNum = trackIdAndNumMap.get(trackId);

            String pid = DiffAnalysisRptNodeEnum.PERIODOUT_WIP.getValue();
            //这里加上序号作为节点的唯一标识，区别于其他同名的节点，不展示
            String rowId = i + DiffAnalysisRptNodeEnum.PERIODOUT_WIP_MATTRACK.getValue();
            // Labels and ids follow the production-out material groups, with the index prefix
            // keeping row ids unique.
            String rowType = matNum + " (" + trackNum + ")";

            groupDS = DiffAnalysisRptHelper.collectRowGroup4DtlData(pid, rowId, rowType, groupDS,
                sonRowGroups);

            if (sumDS == null) {
                sumDS = groupDS;
            } else {
                sumDS = sumDS.union(groupDS);
            }
            i++;

        }

        String pid = DiffAnalysisRptNodeEnum.PERIODOUT.getValue();
        // The WIP summary hangs under the outflow root, with its material/track groups as
        // children.
        String rowId = DiffAnalysisRptNodeEnum.PERIODOUT_WIP.getValue();
        String rowType = DiffAnalysisRptNodeEnum.PERIODOUT_WIP.getDesc();
        sumDS = DiffAnalysisRptHelper
            .collectRowGroup4SumData(pid, rowId, rowType, sumDS, sonRowGroups, parentGroups);

        return sumDS;
    }

    /**
     * 其他出库的数据子节点到本期减少父节点下
     * @param sonGroups 本期减少所有明细分组数据集合
     * @return
     */
    private DataSet addPeriodOut4OtherOutRowGroup(List<DiffAnalysisRptRowGroup> sonGroups) {
        //其他出库
        DataSet otherOutDS = getDS4Other(false);
        // Other outflow comes from getDS4Other(false). It is one detail group directly under the
        // outflow node.
        String pid = DiffAnalysisRptNodeEnum.PERIODOUT.getValue();
        String rowId = DiffAnalysisRptNodeEnum.PERIODOUT_OTHER.getValue();
        String rowType = DiffAnalysisRptNodeEnum.PERIODOUT_OTHER.getDesc();
        otherOutDS = DiffAnalysisRptHelper.collectRowGroup4DtlData(pid, rowId, rowType, otherOutDS, sonGroups);
        return otherOutDS;
    }

    /*---------------------------------明细数据过滤---------------------------------*/

    /**
     * 期初结存
     **/
    private DataSet getBalanceDS4PeriodBegin() {
        // The cost account and material always apply, and the other dimensions only when set. Rows
        // must have period below and endperiod at or above the report period. Example: for report
        // period 5, a row with period 3 and endperiod 5 is read, but a row with period 5 is not.
        QFilter balanceQ = new QFilter("costaccount", "=", rptParam.getCostAccountId());
        balanceQ.and("material", "=", rptParam.getMaterialId());
        balanceQ.and("period", "<", rptParam.getPeriodInt());
        balanceQ.and("endperiod", ">=", rptParam.getPeriodInt());
        if (rptParam.getStorageOrgId() != null) {
            balanceQ.and("storageorgunit", "=", rptParam.getStorageOrgId());
        }
        if (rptParam.getTracknumberId() != null) {
            balanceQ.and("tracknumber", "=", rptParam.getTracknumberId());
        }
        if (rptParam.getProjectId() != null) {
            balanceQ.and("project", "=", rptParam.getProjectId());
        }
        if (rptParam.getConfiguredcodeId() != null) {
            balanceQ.and("configuredcode", "=", rptParam.getConfiguredcodeId());
        }
        DataSet calBalanceSet = null;
        // New balance model: reads the dimension fields plus the _bal columns renamed to the old
        // column names. It first groups by all dimensions, unit and currency, taking the max
        // quantity and id and summing the costs, so both branches reach the common grouping below
        // with the same columns.
        if (CalBalanceModelHelper.isNewBalance()) {
            String newBalSelect = CalBalanceModelHelper.getDimFields(true)
                + ",id,currency,baseunit,baseqty_bal as periodendqty,standardcost_bal as periodendstandardcost,costdiff_bal as periodendcostdiff,actualcost_bal as periodendactualcost";
            String[] groupSelect = (CalBalanceModelHelper.getDimFields(false) + ",baseunit,currency").split(",");
            calBalanceSet = QueryServiceHelper
                .queryDataSet(this.getClass().getName(), "cal_bal", newBalSelect, new QFilter[]{balanceQ}, null);
            calBalanceSet = calBalanceSet.groupBy(groupSelect).max("periodendqty").max("id").sum("periodendstandardcost")
                .sum("periodendcostdiff").sum("periodendactualcost").finish();
        } else {
            calBalanceSet = QueryServiceHelper
                .queryDataSet(this.getClass().getName(), "cal_balance",
                    "id,material,baseunit,currency,periodendqty,periodendstandardcost,periodendcostdiff,periodendactualcost",
                    new QFilter[] {balanceQ}, null);
        }

        // Both models end here with one row per material, unit and currency. Quantity and costs
        // are summed and the largest id is kept.
        calBalanceSet = calBalanceSet.groupBy(new String[] {"material", "baseunit", "currency"}).max("id").sum("periodendqty")
            .sum("periodendstandardcost").sum("periodendcostdiff").sum("periodendactualcost").finish();

        // Maps the balance onto the difference bill row layout so it can be unioned with the
        // opening adjustments. Empty bill number, literal zero ids and null dates fill the columns
        // a balance does not have.
        StringBuilder balanceSelectBuilder = new StringBuilder();
        //把期初结存数据转换到成本差异调整单的字段
        balanceSelectBuilder.append("id,null as bookdate,null as auditdate,");
        balanceSelectBuilder.append("'' as bizobject,");
        balanceSelectBuilder.append("id as billid,");
        balanceSelectBuilder.append("0l as groupbillid,");
        balanceSelectBuilder.append("material,");
        balanceSelectBuilder.append("'");
        balanceSelectBuilder.append(DiffAnalysisRptHelper.getBeginBillTypeName(rptParam));
        balanceSelectBuilder.append("' as billtypename,");
        //单据编号置为空
        balanceSelectBuilder.append("'' as billno,");
        balanceSelectBuilder.append("' ' as vouchernum,");
        balanceSelectBuilder.append("0l as voucherid,");
        balanceSelectBuilder.append("periodendqty as qty,");
        balanceSelectBuilder.append("baseunit,");
        balanceSelectBuilder.append("currency,");
        balanceSelectBuilder.append("periodendstandardcost as standardamt,");
        // Prices are cost divided by quantity, or 0 when quantity is 0. Example: quantity 4 and
        // standard cost 100 give standprice 25.
        balanceSelectBuilder.append(
            "case when periodendqty != 0 then periodendstandardcost / periodendqty else 0 end as standprice,");
        balanceSelectBuilder.append("periodendactualcost as actualamt,");
        balanceSelectBuilder.append("case when periodendqty != 0 then periodendactualcost / periodendqty else 0 end as actualprice,");
        balanceSelectBuilder.append("periodendcostdiff as diff");

        return calBalanceSet.select(balanceSelectBuilder.toString());
    }

    private DataSet getDiffDS4PeriodBegin() {
        // Opening adjustments are difference bills with createtype C1 whose entry queue type is
        // "0".
        QFilter diffQ = diffBaseQfilter.copy();
        diffQ.and("createtype", "=", "C1");
        //过滤期初的调整类型单据
        diffQ.and("entryentity.queuetype", "=", "0");
        // The shown bill type is the difference bill display name followed by the calculation
        // update description.
        String billTypeName = diffEntity.getDisplayName() + DiffAnalysisRptBillTypeEnum.DIFF_CALUPDATE.getDesc();
        String diffSelect = DiffAnalysisRptHelper.getDiffBill4PdBeginSelect(billTypeName);
        return QueryServiceHelper
            .queryDataSet("PDBEGIN-QUERYDIFF", "cal_stdcostdiffbill", diffSelect, diffQ.toArray(), null);
    }

    private DataSet getDiffDS4PurIn() {
        // Difference bills from purchase and outsourced purchase inbound bills with biztype A.
        QFilter diffQ = diffBaseQfilter.copy();
        Set<String> billtypeSet = new HashSet<>(16);
        billtypeSet.add("im_purinbill");
        billtypeSet.add("im_ospurinbill");
        diffQ.and("billtype.billformid", "in", billtypeSet);
        diffQ.and("biztype", "=", "A");
        // A bill is accepted when isupdatecost is true and createtype is neither X nor W, or when
        // isupdatecost is false and createtype is not A.
        QFilter updateCostQfilter = new QFilter("isupdatecost", "=", true);
        updateCostQfilter.and("createtype", "!=", "X");
        updateCostQfilter.and("createtype", "!=", "W");
        QFilter notUpdateCostQfilter = new QFilter("isupdatecost", "=", false);
        notUpdateCostQfilter.and("createtype", "!=", "A");
        diffQ.and(updateCostQfilter.or(notUpdateCostQfilter));
        // The bill type label is the bill display name followed by the no-share description.
        String billTypeName = diffEntity.getDisplayName() + DiffAnalysisRptBillTypeEnum.DIFF_NOSHARE.getDesc();
        String diffSelect = DiffAnalysisRptHelper.getDiffBill4PurInSelect(billTypeName);
        DataSet diffDS =
            QueryServiceHelper.queryDataSet("PURIN-QUERYDIFF", "cal_stdcostdiffbill", diffSelect,
                diffQ.toArray(), null);
        return diffDS;
    }

    private DataSet getRecordDS4PurIn() {
        // The cost record side also accepts im_mdc_ominbill, which the difference bill side above
        // does not list. Only IN records that are neither initial bills nor split-created are
        // read.
        QFilter recordQ = recordBaseQfilter.copy();
        Set<String> billtypeSet = new HashSet<>(16);
        billtypeSet.add("im_purinbill");
        billtypeSet.add("im_ospurinbill");
        billtypeSet.add("im_mdc_ominbill");
        recordQ.and("bizentityobject", "in", billtypeSet);
        recordQ.and("isinitbill", "=", false);
        recordQ.and("issplitcreate", "=", false);
        recordQ.and("calbilltype", "=", "IN");
        String recordSelect = DiffAnalysisRptHelper.getRecordBillBaseSelect();
        DataSet recordDS =
            QueryServiceHelper.queryDataSet("PURIN-QUERYRECORD", "cal_costrecord_subentity",
                recordSelect, recordQ.toArray(), null);
        return recordDS;
    }

    private DataSet getDS4ProduceIn() {
        //1、查询生产入库数据
        Set<String> produceInBills = new HashSet<>(16);
        produceInBills.add("im_mdc_mftmanuinbill");//生产汇报单
        produceInBills.add("im_mdc_mftreturnbill");//生产退料单
        produceInBills.add("im_mdc_omcmplinbill");//标准委外汇报单
        produceInBills.add("im_productinbill");//产品入库单
        //成本记录filter
        QFilter recordQ = recordBaseQfilter.copy();
        recordQ.and("bizentityobject", "in", produceInBills);
        recordQ.and("isinitbill", "=", false);
        recordQ.and("issplitcreate", "=", false);
        recordQ.and("calbilltype", "=", "IN");
        String recordSelect = DiffAnalysisRptHelper.getRecordBillBaseSelect();
        // mainbillnumber is read only to extend the bill type label and is dropped again below.
        recordSelect = recordSelect + ",entry.mainbillnumber as mainbillnum";
        DataSet recordDS =
                QueryServiceHelper
                        .queryDataSet(this.getClass().getName(), "cal_costrecord_subentity",
                                recordSelect, recordQ.toArray(), null);
        StringBuilder sBuilder = new StringBuilder();
        // Rebuilds the select list. billtypename gets the main bill number in brackets when that
        // number is not empty; for example, label L with number N1 becomes L(N1). mainbillnum
        // itself is skipped, so the record set goes into the union with difference bills without
        // that extra column.
        for (String fieldName : recordDS.getRowMeta().getFieldNames()) {
            if ("billtypename".equals(fieldName)) {
                fieldName = "case when mainbillnum = '' then billtypename else billtypename + '(' + mainbillnum + ')' end as billtypename";
            }
            if (!"mainbillnum".equals(fieldName)) {
                sBuilder.append(fieldName);
                sBuilder.append(",");
            }
        }
        //删除最后的","
        recordDS = recordDS.select(CommonUtils.trimComma(sBuilder.toString()));
        // Difference bills for the same production bills: biztype A, createtype not X, and either
        // isupdatecost false with createtype not A, or isupdatecost true.
        QFilter diffQ = diffBaseQfilter.copy();
        diffQ.and("billtype.billformid", "in", produceInBills);
        diffQ.and("biztype", "=", "A");
        diffQ.and("createtype", "!=", "X");
        QFilter notUpdateCostQfilter = new QFilter("isupdatecost", "=", false);
        notUpdateCostQfilter.and("createtype", "!=", "A");
        notUpdateCostQfilter.or("isupdatecost", "=", true);
        diffQ.and(notUpdateCostQfilter);

        String diffSelect = DiffAnalysisRptHelper.getDiffBill4ProduceSelect();
        DataSet diffDS =
                QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_stdcostdiffbill",
                        diffSelect, diffQ.toArray(), null);

        //2、合并成本记录表和差异处理单
        return recordDS.union(diffDS);
    }

    /**
     * Shared by other inflow and other outflow. isInBill selects the in or out bill type, IN or
     * OUT records, and biztype A or B difference bills.
     */
    private DataSet getDS4Other(boolean isInBill) {
        List<OrmInput> billIOs = new ArrayList<>(16);
        //1、其他出入库相关单据
        Set<String> otherInBills = new HashSet<>(16);
        otherInBills.add("im_assembbill");//组装单
        otherInBills.add("im_disassemblebill");//拆卸单
        otherInBills.add("im_adjustbill");//调整单
        otherInBills.add("im_locationtransfer");//库位调整单
        otherInBills.add("im_osmaterialreqoutbill");

        if (isInBill) {
            otherInBills.add("im_otherinbill");
        } else {
            otherInBills.add("im_otheroutbill");
        }
        //成本记录filter
        QFilter recordQ = recordBaseQfilter.copy();
        // QFilter.and changes recordQ in place, so these conditions apply to both record inputs
        // built below.
        recordQ.and("isinitbill", "=", false);
        recordQ.and("issplitcreate", "=", false);
        if (isInBill) {
            recordQ.and("calbilltype", "=", "IN");
        } else {
            recordQ.and("calbilltype", "=", "OUT");
        }

        //领料出库单，不含领用成本中心职能为4、5的领料
        QFilter recordReOutQ = new QFilter("bizentityobject", "=", "im_materialreqoutbill");
        // Material requisition rows count here only when the receiving cost center duty is not 4
        // or 5. Rows with duty 4 or 5 are read by the cost center node.
        recordReOutQ.and("entry.ecostcenter.orgduty", "not in", new int[] {4, 5});

        String recordSelect = DiffAnalysisRptHelper.getRecordBillBaseSelect();
        //差异处理单filter
        QFilter diffQ = diffBaseQfilter.copy();
        diffQ.and("createtype", "!=", "X");
        QFilter notUpdateCostQfilter = new QFilter("isupdatecost", "=", false);
        notUpdateCostQfilter.and("createtype", "!=", "A");
        notUpdateCostQfilter.or("isupdatecost", "=", true);
        diffQ.and(notUpdateCostQfilter);
        if (isInBill) {
            diffQ.and("biztype", "=", "A");
        } else {
            diffQ.and("biztype", "=", "B");
        }

        //领料出库单，不含领用成本中心职能为4、5的领料
        QFilter diffReOutQ = new QFilter("billtype.billformid", "=", "im_materialreqoutbill");
        diffReOutQ.and("entryentity.ecostcenter.orgduty", "not in", new int[] {4, 5});
        String diffSelect = DiffAnalysisRptHelper.getDiffBill4OtherInSelect();
        // recordQ.copy() is taken before the next input calls recordQ.and. This keeps the bill
        // type list condition and the requisition condition in separate inputs.
        OrmInput recordInput =
                new OrmInput(this.getClass().getName(), "cal_costrecord_subentity", recordSelect,
                        recordQ.copy().and("bizentityobject", "in", otherInBills).toArray());
        OrmInput recordInputReOut =
                new OrmInput(this.getClass().getName(), "cal_costrecord_subentity", recordSelect,
                        recordQ.and(recordReOutQ).toArray());
        // The same split for the difference side: the copy takes the bill type list, and the
        // original diffQ then receives the requisition condition.
        OrmInput diffInput =
                new OrmInput(this.getClass().getName(), "cal_stdcostdiffbill", diffSelect,
                        diffQ.copy().and("billtype.billformid", "in", otherInBills).toArray());
        OrmInput diffInputReOut =
                new OrmInput(this.getClass().getName(), "cal_stdcostdiffbill", diffSelect,
                        diffQ.and(diffReOutQ).toArray());
        // Four inputs, two from each table, are read into one data set, and the amount columns
        // then go through setAmountFieldsType.
        billIOs.add(recordInput);
        billIOs.add(recordInputReOut);
        billIOs.add(diffInput);
        billIOs.add(diffInputReOut);
        //合并分录表和差异处理单
        Algo algo = Algo.create(this.getClass().getName());
        DataSet otherInDS = algo.createDataSet(billIOs.toArray(new OrmInput[billIOs.size()]));
        otherInDS = DiffAnalysisRptHelper.setAmountFieldsType(otherInDS);
        return otherInDS;
    }

    private DataSet getDS4SpecialIn() {
        List<OrmInput> billIOs = new ArrayList<>(16);
        //成本记录filter
        QFilter recordQ = recordBaseQfilter.copy();
        // Special inflow reads sale-out bills with queue type "0" on both the record side and the
        // difference bill side.
        recordQ.and("bizentityobject", "=", "im_saloutbill");
        recordQ.and("isinitbill", "=", false);
        recordQ.and("issplitcreate", "=", false);
        recordQ.and("entry.queuetype", "=", "0");

        String recordSelect = DiffAnalysisRptHelper.getRecordBill4SpecialInBaseSelect();
        //差异处理单
        QFilter diffQ = diffBaseQfilter.copy();
        diffQ.and("billtype.billformid", "=", "im_saloutbill");
        diffQ.and("entryentity.queuetype", "=", "0");
        diffQ.and("createtype", "!=", "X");
        QFilter notUpdateCostQfilter = new QFilter("isupdatecost", "=", false);
        notUpdateCostQfilter.and("createtype", "!=", "A");
        notUpdateCostQfilter.or("isupdatecost", "=", true);
        diffQ.and(notUpdateCostQfilter);

        String diffSelect = DiffAnalysisRptHelper.getDiffBill4SpecialInSelect();
        OrmInput recordInput =
                new OrmInput(this.getClass().getName(), "cal_costrecord_subentity", recordSelect,
                        recordQ.toArray());
        OrmInput diffInput =
                new OrmInput(this.getClass().getName(), "cal_stdcostdiffbill", diffSelect,
                        diffQ.toArray());
        billIOs.add(recordInput);
        billIOs.add(diffInput);
        Algo algo = Algo.create(this.getClass().getName());
        DataSet specialInDS = algo.createDataSet(billIOs.toArray(new OrmInput[billIOs.size()]));
        specialInDS = DiffAnalysisRptHelper.setAmountFieldsType(specialInDS);
        return specialInDS;
    }

    private DataSet getDS4SaleOut() {
        List<OrmInput> billIOs = new ArrayList<>(16);
        //成本记录filter
        QFilter recordQ = recordBaseQfilter.copy();
        // Sale-out reads the same bill with queue type "1". Its selects must provide tracknumber
        // and tracknumberid, because the sale-out node groups on those columns.
        recordQ.and("bizentityobject", "=", "im_saloutbill");
        recordQ.and("isinitbill", "=", false);
        recordQ.and("issplitcreate", "=", false);
        recordQ.and("entry.queuetype", "=", "1");

        String recordSelect = DiffAnalysisRptHelper.getRecordBill4SaleOutSelect();
        //差异处理单
        QFilter diffQ = diffBaseQfilter.copy();
        diffQ.and("billtype.billformid", "=", "im_saloutbill");
        diffQ.and("entryentity.queuetype", "=", "1");
        diffQ.and("createtype", "!=", "X");
        QFilter notUpdateCostQfilter = new QFilter("isupdatecost", "=", false);
        notUpdateCostQfilter.and("createtype", "!=", "A");
        notUpdateCostQfilter.or("isupdatecost", "=", true);
        diffQ.and(notUpdateCostQfilter);

        String diffSelect = DiffAnalysisRptHelper.getDiffBill4SaleOutSelect();
        OrmInput recordInput =
                new OrmInput(this.getClass().getName(), "cal_costrecord_subentity", recordSelect,
                        recordQ.toArray());
        OrmInput diffInput =
                new OrmInput(this.getClass().getName(), "cal_stdcostdiffbill", diffSelect,
                        diffQ.toArray());
        billIOs.add(recordInput);
        billIOs.add(diffInput);
        Algo algo = Algo.create(this.getClass().getName());
        DataSet saleOutDS = algo.createDataSet(billIOs.toArray(new OrmInput[billIOs.size()]));
        saleOutDS = DiffAnalysisRptHelper.setAmountFieldsType(saleOutDS);
        return saleOutDS;
    }

    private DataSet getRecordDS4ProduceOut() {
        Set<String> entityNums = new HashSet<>(16);
        // The six production order entities. The same six appear in the difference bill query
        // below, and getProduceOrderDS sends three of them to pom_mftorder and the rest to
        // om_mftorder.
        entityNums.add("im_mdc_mftproorder");//生产订单
        entityNums.add("im_mdc_mftfeedorder");//生产倒冲订单
        entityNums.add("im_mdc_mftreturnorder");//生产退料订单
        entityNums.add("im_mdc_omoutbill");//标准委外生产订单
        entityNums.add("im_mdc_omfeedbill");//标准委外倒冲领料
        entityNums.add("im_mdc_omreturnbill");//标准委外退料
        //1、查询生产出库相关数据
        QFilter recordQ = recordBaseQfilter.copy();
        recordQ.and("bizentityobject", "in", entityNums);
        recordQ.and("isinitbill", "=", false);
        recordQ.and("issplitcreate", "=", false);
        recordQ.and("calbilltype", "=", "OUT");
        String recordSelect = DiffAnalysisRptHelper.getRecordBill4ProduceOutSelect();
        DataSet recordProduceDS =
                QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord_subentity",
                        recordSelect, recordQ.toArray(), null);
        return recordProduceDS;
    }

    private DataSet getDiffDS4ProduceOut() {
        Set<String> entityNums = new HashSet<>(16);
        entityNums.add("im_mdc_mftproorder");//生产订单
        entityNums.add("im_mdc_mftfeedorder");//生产倒冲订单
        entityNums.add("im_mdc_mftreturnorder");//生产退料订单
        entityNums.add("im_mdc_omoutbill");//标准委外生产订单
        entityNums.add("im_mdc_omfeedbill");//标准委外倒冲领料
        entityNums.add("im_mdc_omreturnbill");//标准委外退料
        //查询差异处理单数据
        QFilter diffQ = diffBaseQfilter.copy();
        diffQ.and("billtype.billformid", "in", entityNums);
        // Difference bills of the production order entities with biztype B, createtype not X, and
        // either isupdatecost false with createtype not A, or isupdatecost true.
        diffQ.and("biztype", "=", "B");
        diffQ.and("createtype", "!=", "X");
        QFilter notUpdateCostQfilter = new QFilter("isupdatecost", "=", false);
        notUpdateCostQfilter.and("createtype", "!=", "A");
        notUpdateCostQfilter.or("isupdatecost", "=", true);
        diffQ.and(notUpdateCostQfilter);

        String diffSelect = DiffAnalysisRptHelper.getDiffBill4ProduceOutSelect();
        DataSet diffDS =
                QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_stdcostdiffbill",
                        diffSelect, diffQ.toArray(), null);
        return diffDS;
    }

    /**
     * 查询出来的数据带出了分组的字段 ： 订单id, 订单分录id, 物料编号, 物料id, 跟踪号编号, 跟踪号id, 订单实体编码
     *
     * @param orderEntryIdSet 收集到的订单分录id
     * @param recoerdDS
     * @return
     */
    private DataSet getProduceOrderDS(Set<Long> orderEntryIdSet, DataSet recoerdDS) {

        Set<Long> pomBillIDSet = new HashSet<>(16);
        Set<Long> pomBillEntryIDSet = new HashSet<>(16);

        Set<Long> omBillIDSet = new HashSet<>(16);
        Set<Long> omBillEntryIDSet = new HashSet<>(16);

        // Distinct triples of entity, source bill and source entry. Rows with source bill id 0 are
        // skipped and never reach orderEntryIdSet.
        DataSet mainBillDS = recoerdDS.groupBy(new String[] {"bizentityobject", "srcbillid", "srcbillentryid"}).finish();

        for (Row row : mainBillDS) {
            String entityNum = row.getString("bizentityobject");

            Long mainBillID = row.getLong("srcbillid");
            Long mainBillEntryID = row.getLong("srcbillentryid");

            // 跳过没有源单的记录
            if (mainBillID.compareTo(0L) == 0) {
                continue;
            }

            orderEntryIdSet.add(mainBillEntryID);

            // These three entities map to pom_mftorder, and every other entity maps to
            // om_mftorder.
            if (entityNum.equals("im_mdc_mftproorder") || entityNum.equals("im_mdc_mftfeedorder")
                || entityNum.equals("im_mdc_mftreturnorder")) {
                pomBillIDSet.add(mainBillID);
                pomBillEntryIDSet.add(mainBillEntryID);
            } else {
                omBillIDSet.add(mainBillID);
                omBillEntryIDSet.add(mainBillEntryID);
            }

        }

        // ************* 没有订单时返回同结构的空数据集
        if (orderEntryIdSet.isEmpty()) {
            // The 1 != 1 filter returns no rows, but the select has the same columns as the real
            // queries. The caller's joins and selects on order fields therefore still find their
            // columns.
            StringBuilder orderEntryIdSetBuilder = new StringBuilder();
            orderEntryIdSetBuilder.append("id as orderid,");
            orderEntryIdSetBuilder.append("treeentryentity.id as orderentryid,");
            orderEntryIdSetBuilder.append("treeentryentity.material.masterid.number as ordermatnum,");
            orderEntryIdSetBuilder.append("treeentryentity.material.masterid as ordermatid,");
            orderEntryIdSetBuilder.append("treeentryentity.tracknumber.number as ordertracknum,");
            orderEntryIdSetBuilder.append("treeentryentity.tracknumber as ordertracknumid,");
            orderEntryIdSetBuilder.append("'' as orderentitynum");
            return QueryServiceHelper.queryDataSet(this.getClass().getName(), "pom_mftorder",
                    orderEntryIdSetBuilder.toString(), QFilter.of("1 != 1", new Object[0]).toArray(), null);
        }

        List<OrmInput> orderBillIOs = new ArrayList<>(16);

        // ******************** 查询 pom_mftorder
        if (!pomBillIDSet.isEmpty()) {

            QFilter pomQ = new QFilter("id", "in", pomBillIDSet);
            pomQ.and("treeentryentity.id", "in", pomBillEntryIDSet);

            StringBuilder pomBillIDSetBuilder = new StringBuilder();
            pomBillIDSetBuilder.append("id as orderid,");
            pomBillIDSetBuilder.append("treeentryentity.id as orderentryid,");
            pomBillIDSetBuilder.append("treeentryentity.material.masterid.number as ordermatnum,");
            pomBillIDSetBuilder.append("treeentryentity.material.masterid as ordermatid,");
            pomBillIDSetBuilder.append("treeentryentity.tracknumber.number as ordertracknum,");
            pomBillIDSetBuilder.append("treeentryentity.tracknumber as ordertracknumid,");
            // The entity name is written as a literal, so each row records which order table it
            // came from. The caller later uses it as bizobject.
            pomBillIDSetBuilder.append("'" + "pom_mftorder" + "' as orderentitynum");
            String pomSelect = pomBillIDSetBuilder.toString();

            OrmInput pomInput = new OrmInput(this.getClass().getName(), "pom_mftorder", pomSelect, pomQ.toArray());
            orderBillIOs.add(pomInput);

        }
        // ******************** 查询 om_mftorder
        if (!omBillIDSet.isEmpty()) {

            QFilter omQ = new QFilter("id", "in", omBillIDSet);
            omQ.and("treeentryentity.id", "in", omBillEntryIDSet);

            StringBuilder omBillIDSetBuilder = new StringBuilder();
            omBillIDSetBuilder.append("id as orderid,");
            omBillIDSetBuilder.append("treeentryentity.id as orderentryid,");
            omBillIDSetBuilder.append("treeentryentity.material.masterid.number as ordermatnum,");
            omBillIDSetBuilder.append("treeentryentity.material.masterid as ordermatid,");
            omBillIDSetBuilder.append("treeentryentity.tracknumber.number as ordertracknum,");
            omBillIDSetBuilder.append("treeentryentity.tracknumber as ordertracknumid,");
            omBillIDSetBuilder.append("'" + "om_mftorder" + "' as orderentitynum");
            String omSelect = omBillIDSetBuilder.toString();

            OrmInput omInput = new OrmInput(this.getClass().getName(), "om_mftorder", omSelect, omQ.toArray());
            orderBillIOs.add(omInput);

        }

        Algo algo = Algo.create(this.getClass().getName());
        // Reads the one or two order queries into one data set.
        DataSet orderBillDS = algo.createDataSet(orderBillIOs.toArray(new OrmInput[orderBillIOs.size()]));

        //统一orderentitynum字段类型为字符串
        orderBillDS.getRowMeta().getField("orderentitynum").setDataType(new StringType());

        return orderBillDS;

    }

    /**
     * Reads the period's difference calculation results for the report material. Only cost objects
     * whose probill is a collected order entry, and only entries with non-zero end quantity, are
     * included.
     */
    private DataSet getDiffCalDS(Set<Long> orderEntryIdSet) {
        QFilter q = new QFilter("costaccount", "=", rptParam.getCostAccountId());
        q.and("org", "=", rptParam.getCalOrgId());
        q.and("period", "=", rptParam.getPeriodId());
        q.and("costobject.probill", "in", orderEntryIdSet);
        q.and("entryentity2.material2", "=", rptParam.getMaterialId());
        q.and("entryentity2.endqty2", "!=", BigDecimal.ZERO);

        StringBuilder selectBuilder = new StringBuilder();

        selectBuilder.append("entryentity2.id as id,null as bookdate,null as auditdate,");
        selectBuilder.append("'' as bizobject,");
        selectBuilder.append("id as billid,");
        selectBuilder.append("0l as groupbillid,");
        selectBuilder.append("entryentity2.material2 as material,");
        selectBuilder.append("'");
        selectBuilder.append(DiffAnalysisRptBillTypeEnum.ORDERBILL.getDesc());
        selectBuilder.append("' as billtypename,");
        selectBuilder.append("costobject.srcbillnumber as billno,");
        selectBuilder.append("'' as vouchernum,");
        selectBuilder.append("0l as voucherid,");
        //数量取负
        selectBuilder.append("entryentity2.endqty2  * -1 as qty,");
        selectBuilder.append("entryentity2.baseunit2 as baseunit,");
        selectBuilder.append("currency,");
        // The standard amount is negated like the quantity, while standprice divides the unsigned
        // end amount by the end quantity.
        selectBuilder.append("entryentity2.endamt2 * -1 as standardamt,");
        selectBuilder.append(
            "case when entryentity2.endqty2 != 0 then entryentity2.endamt2 / entryentity2.endqty2 else 0 end as standprice,");
        //实际金额和单价先占位，下面按标准 + 差异重算
        selectBuilder.append("entryentity2.enddiffqty2 as actualamt,");
        selectBuilder.append("entryentity2.enddiffqty2 as actualprice,");
        // diff is the negated sum of the ten end difference columns.
        selectBuilder.append(
            "(entryentity2.enddiffqty2 + entryentity2.endmadediff2 + entryentity2.endmadeupamt2 + entryentity2.endunjoindiffamt2 +");
        selectBuilder.append(
            " entryentity2.endstdcostupamt2 + entryentity2.endorddiff2 + entryentity2.endinvoicediff2 + entryentity2.endfeediff2 +");
        selectBuilder.append(" entryentity2.endfalldiff2 " + " + entryentity2.endotherdiff2" + ") * -1 as diff,");
        // Empty entity, zero source bill id, and probill as source entry id give these rows the
        // production-out record columns. The order join then runs on srcbillentryid.
        selectBuilder.append("'' as bizentityobject,");
        selectBuilder.append("0l as srcbillid,");
        selectBuilder.append("costobject.probill as srcbillentryid");

        DataSet diffCalDS =
            QueryServiceHelper
                .queryDataSet(this.getClass().getName(), "sca_diffcalcresult", selectBuilder.toString(), q.toArray(),
                        null);
        Map<String, String> replaceMap = new HashMap<>(16);
        //实际金额 = 标准 + 差异
        replaceMap.put("actualamt", "standardamt + diff as actualamt");
        // actualamt and actualprice are recomputed as standard plus diff. Example: endqty2 4,
        // endamt2 100 and differences summing to 20 give qty -4, standardamt -100, diff -20,
        // actualamt -120, standprice 25 and actualprice 30.
        replaceMap.put("actualprice",
            "case when qty != 0 then (standardamt + diff) / qty else 0 end" + " as " + "actualprice");
        String calSelect = DiffAnalysisRptHelper.getSelectByRowMeta(replaceMap, diffCalDS.getRowMeta());
        diffCalDS = diffCalDS.select(calSelect);
        return diffCalDS;
    }

    private DataSet getDS4CostCenter() {
        List<OrmInput> billIOs = new ArrayList<>(16);
        //成本记录中成本中心的领料
        QFilter recordQ = recordBaseQfilter.copy();
        // Cost center data is material requisition rows whose cost center duty is 4 or 5. It comes
        // from OUT cost records and biztype B difference bills.
        recordQ.and("bizentityobject", "=", "im_materialreqoutbill");
        recordQ.and("isinitbill", "=", false);
        recordQ.and("issplitcreate", "=", false);
        recordQ.and("calbilltype", "=", "OUT");
        recordQ.and("entry.ecostcenter.orgduty", "in", new int[] {4, 5});
        String recordSelect = DiffAnalysisRptHelper.getRecordBill4CostCenterSelect();
        //差异处理单中成本中心的领料
        QFilter diffQ = diffBaseQfilter.copy();
        diffQ.and("billtype.billformid", "=", "im_materialreqoutbill");
        diffQ.and("biztype", "=", "B");
        diffQ.and("entryentity.ecostcenter.orgduty", "in", new int[] {4, 5});
        diffQ.and("createtype", "!=", "X");
        QFilter notUpdateCostQfilter = new QFilter("isupdatecost", "=", false);
        notUpdateCostQfilter.and("createtype", "!=", "A");
        notUpdateCostQfilter.or("isupdatecost", "=", true);
        diffQ.and(notUpdateCostQfilter);

        String diffSelect = DiffAnalysisRptHelper.getDiffBill4SCostCenterSelect();
        OrmInput recordInput =
            new OrmInput(this.getClass().getName(), "cal_costrecord_subentity", recordSelect,
                recordQ.toArray());
        OrmInput diffInput =
            new OrmInput(this.getClass().getName(), "cal_stdcostdiffbill", diffSelect,
                diffQ.toArray());
        billIOs.add(recordInput);
        billIOs.add(diffInput);
        Algo algo = Algo.create(this.getClass().getName());
        DataSet saleOutDS = algo.createDataSet(billIOs.toArray(new OrmInput[billIOs.size()]));
        saleOutDS = DiffAnalysisRptHelper.setAmountFieldsType(saleOutDS);
        return saleOutDS;
    }

    private DataSet getDS4Trans(boolean isInBill) {
        List<OrmInput> billIOs = new ArrayList<>(16);
        // Transfer rows from transfer in, transfer out and direct transfer bills. isInBill selects
        // IN records with biztype A, or OUT records with biztype B.
        Set<String> entityNums = new HashSet<>(16);
        entityNums.add("im_transinbill");
        entityNums.add("im_transoutbill");
        entityNums.add("im_transdirbill");
        //1、查询成本记录表调拨业务相关分录
        QFilter recordQ = recordBaseQfilter.copy();
        recordQ.and("bizentityobject", "in", entityNums);
        recordQ.and("isinitbill", "=", false);
        recordQ.and("issplitcreate", "=", false);
        if (isInBill) {
            recordQ.and("calbilltype", "=", "IN");
        } else {
            recordQ.and("calbilltype", "=", "OUT");

        }
        // transtype is added to the record select so the callers can split same-organisation and
        // cross-organisation rows. The difference select comes from getDiffBill4TransInSelect in
        // both directions.
        String recordSelect = DiffAnalysisRptHelper.getRecordBillBaseSelect();
        //借用transtype来区分同组织和跨组织的
        recordSelect = recordSelect + ",transtype";
        //2.查询差异处理单的调拨业务数据
        QFilter diffQ = diffBaseQfilter.copy();
        diffQ.and("billtype.billformid", "in", entityNums);
        if (isInBill) {
            diffQ.and("biztype", "=", "A");
        } else {
            diffQ.and("biztype", "=", "B");
        }
        diffQ.and("createtype", "!=", "X");
        QFilter notUpdateCostQfilter = new QFilter("isupdatecost", "=", false);
        notUpdateCostQfilter.and("createtype", "!=", "A");
        notUpdateCostQfilter.or("isupdatecost", "=", true);
        diffQ.and(notUpdateCostQfilter);

        String diffSelect = DiffAnalysisRptHelper.getDiffBill4TransInSelect();
        OrmInput recordInput =
            new OrmInput(this.getClass().getName(), "cal_costrecord_subentity", recordSelect,
                recordQ.toArray());
        OrmInput diffInput =
            new OrmInput(this.getClass().getName(), "cal_stdcostdiffbill", diffSelect,
                diffQ.toArray());
        billIOs.add(recordInput);
        billIOs.add(diffInput);

        Algo algo = Algo.create(this.getClass().getName());
        DataSet transDS = algo.createDataSet(billIOs.toArray(new OrmInput[billIOs.size()]));
        transDS = DiffAnalysisRptHelper.setAmountFieldsType(transDS);
        return transDS;
    }

    private DataSet joinDiffGroupBillVoucher(DataSet dataSet) {
        // Reads group bills with the report's cost account, org, period and material, billstatus C
        // and isvoucher true. The optional dimensions apply only when set.
        QFilter q = new QFilter("costaccount", "=", rptParam.getCostAccountId());
        q.and("billstatus", "=", "C");
        q.and("calorg", "=", rptParam.getCalOrgId());
        q.and("period", "=", rptParam.getPeriodId());
        q.and("material", "=", rptParam.getMaterialId());
        if (rptParam.getStorageOrgId() != null) {
            q.and("storageorgunit", "=", rptParam.getStorageOrgId());
        }
        if (rptParam.getTracknumberId() != null) {
            q.and("tracknumber", "=", rptParam.getTracknumberId());
        }
        if (rptParam.getProjectId() != null) {
            q.and("project", "=", rptParam.getProjectId());
        }
        if (rptParam.getConfiguredcodeId() != null) {
            q.and("configuredcode", "=", rptParam.getConfiguredcodeId());
        }
        q.and("isvoucher", "=", true);
        String diffGroupSelect = "id as groupbillid,voucherid as groupvoucherid,vouchernum as groupvouchernum";

        DataSet groupDS =
            QueryServiceHelper.queryDataSet("PDBEGIN-QUERYDIFFGROUP", "cal_costdiffgroupbill", diffGroupSelect,
                    q.toArray(), null);
        // The left join on groupbillid keeps every report row. Rows with groupbillid 0, such as
        // balance and calculation rows, can match only a group bill whose id is 0.
        dataSet = dataSet.leftJoin(groupDS).on("groupbillid", "groupbillid")
            .select(dataSet.getRowMeta().getFieldNames(), new String[] {"groupvoucherid", "groupvouchernum"})
            .finish();

        // The group voucher id and number replace the row's own values when the join found a group
        // bill. Otherwise the row keeps its own voucher.
        Map<String, String> replaceMap = new HashMap<>(16);
        replaceMap
            .put("voucherid", "case when groupvoucherid != null then groupvoucherid else "
                + "voucherid" + " end" + " as voucherid");
        replaceMap.put("vouchernum", "case when groupvouchernum != null then groupvouchernum else vouchernum end as vouchernum");
        String billSelect = DiffAnalysisRptHelper.getSelectByRowMeta(replaceMap, dataSet.getRowMeta());
        dataSet = dataSet.select(billSelect);
        return dataSet;
    }
}
