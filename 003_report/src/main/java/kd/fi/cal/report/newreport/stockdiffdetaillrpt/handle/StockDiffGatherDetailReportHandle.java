/*
 * Configures a stock difference detail report for the report framework: it prepares the query
 * parameters, restricts the source data blocks, registers data transforms, and shapes the
 * displayed columns. setupCtx reads the StockDiffDetailReportParam from the context, records the
 * type-A key columns with their entity properties, initialises the material category helper and
 * adds fixed filters. modifyBlocks keeps only the cal_stdcostdiffbill and cal_costrecord blocks
 * and gives each one id mappings, a filter and a union transform. transFormAfterUnion and
 * transformResult then queue transforms that take the rows from actual cost and period-begin
 * values through to period-end and summary rows. The reportParam field is assigned in setupCtx and
 * read by every later stage, so setupCtx has to run first.
 */
package kd.fi.cal.report.newreport.stockdiffdetaillrpt.handle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.StringUtils;
import kd.bplat.scmc.report.conf.SrcBlockConf;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.core.tpl.IReportDataHandle;
import kd.bplat.scmc.report.util.ReportUtil;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.report.newreport.stockdiffdetaillrpt.StockDiffDetailBplatReportUtil;
import kd.fi.cal.report.newreport.stockdiffdetaillrpt.StockDiffDetailReportParam;
import kd.fi.cal.report.newreport.stockdiffdetaillrpt.dataxtransform.CalPeriodEndDataxTransform;
import kd.fi.cal.report.newreport.stockdiffdetaillrpt.dataxtransform.CostRecordSelectsFieldUnionDataxTransform;
import kd.fi.cal.report.newreport.stockdiffdetaillrpt.dataxtransform.DealActualCostFieldDataxTransform;
import kd.fi.cal.report.newreport.stockdiffdetaillrpt.dataxtransform.FilterByAllZeroConditionDataxTransform;
import kd.fi.cal.report.newreport.stockdiffdetaillrpt.dataxtransform.FilterStartPeriodDataxTransform;
import kd.fi.cal.report.newreport.stockdiffdetaillrpt.dataxtransform.GetPeriodBeginDataxTransform;
import kd.fi.cal.report.newreport.stockdiffdetaillrpt.dataxtransform.OnlyShowSumRowDataxTransform;
import kd.fi.cal.report.newreport.stockdiffdetaillrpt.dataxtransform.StdcostDiffSelectsFieldUnionDataxTransform;
import kd.fi.cal.report.newreport.stockdiffdetaillrpt.dataxtransform.TopSumRowDataxTransform;
import kd.fi.cal.report.newreport.stockdiffdetaillrpt.dataxtransform.UnionDetailDataxTransform;
import kd.fi.cal.report.newreport.stockdiffdetaillrpt.dataxtransform.UnionTotalDataxTransform;

public class StockDiffGatherDetailReportHandle implements IReportDataHandle {

    /**
     * Assigned only in setupCtx and read by modifyBlocks, both transform hooks, getFixedFilter and
     * buildShowColumn; before setupCtx runs it is null.
     */
    private StockDiffDetailReportParam reportParam;

    /**
     * Column captions are resolved once per handle instance during construction, through the
     * getters below, and reused by buildShowColumn and createCostDetailColumns.
     */
    private LocaleString locale_costelementNum = new LocaleString(getLocale_costelementNum());
    private LocaleString locale_costelementName = new LocaleString(getLocale_costelementName());
    private LocaleString locale_costsubelementNum = new LocaleString(getLocale_costsubelementNum());
    private LocaleString locale_costsubelementName = new LocaleString(getLocale_costsubelementName());
    private LocaleString locale_periodIn = new LocaleString(getLocale_periodIn());
    private LocaleString locale_periodOut = new LocaleString(getLocale_periodOut());
    private LocaleString locale_periodEnd = new LocaleString(getLocale_periodEnd());
    private LocaleString locale_price = new LocaleString(getLocale_price());

    /**
     * One width shared by every column this class creates: the three price columns and the four
     * cost element columns.
     */
    private static final LocaleString width = new LocaleString("100px");

    /**
     * Each getter loads a caption from the fi-cal-report resources under its key, with the Chinese
     * text as the default.
     */
    private String getLocale_costelementNum() {
        return ResManager.loadKDString("成本要素编码", "StockDetailRptQueryPlugin_0", "fi-cal-report");
    }

    private String getLocale_costelementName() {
        return ResManager.loadKDString("成本要素名称", "StockDetailRptQueryPlugin_1", "fi-cal-report");
    }

    private String getLocale_costsubelementNum() {
        return ResManager.loadKDString("成本子要素编码", "StockDetailRptQueryPlugin_2", "fi-cal-report");
    }

    private String getLocale_costsubelementName() {
        return ResManager.loadKDString("成本子要素名称", "StockDetailRptQueryPlugin_3", "fi-cal-report");
    }

    private String getLocale_periodIn() {
        return ResManager.loadKDString("本期收入", "StockDetailRptQueryPlugin_5", "fi-cal-report");
    }

    private String getLocale_periodOut() {
        return ResManager.loadKDString("本期发出", "StockDetailRptQueryPlugin_6", "fi-cal-report");
    }

    private String getLocale_periodEnd() {
        return ResManager.loadKDString("期末结存", "StockDetailRptQueryPlugin_7", "fi-cal-report");
    }

    private String getLocale_price() {
        return ResManager.loadKDString("单价", "StockDetailRptQueryPlugin_9", "fi-cal-report");
    }


    @Override
    public void setupCtx(ReportDataCtx ctx) {
        // The parameter must be registered in the context under this class's name; if it is
        // absent, reportParam is null and the setters below throw a NullPointerException.
        reportParam = (StockDiffDetailReportParam)ctx.getParam(StockDiffDetailReportParam.class.getName());
        // Collects the keys of the big-table columns whose calculation type is "A";
        // handleBigtableCols repeats this lookup and also adds types B and C.
        Set<String> allKeyColsA = ReportUtil.filterBigtableCols(ctx.getReportConf(),colConf->"A".equals(colConf.getCalType()));//取A的计算列
        // Key columns are resolved against this entity's metadata and not against the source
        // bills.
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType("cal_stockdif_det_col_repo");
        Map<String, IDataEntityProperty> dataEntityPropertyMap  = new HashMap<>();//关键字段对应的实体属性
        Set<String> showKeyColSet = new HashSet<>(16);//显示列的关键字段
        for (String showKeyCol : allKeyColsA) {
            // Empty keys are skipped, so they appear in neither the shown set nor the property
            // map.
            if (StringUtils.isEmpty(showKeyCol)) {
                continue;
            }
            showKeyColSet.add(showKeyCol);
            // findProperty's result is stored exactly as returned, so a key that has no property
            // on the entity gets whatever value the lookup gives for a missing name.
            IDataEntityProperty property = entityType.findProperty(showKeyCol);
            dataEntityPropertyMap.put(showKeyCol,property);
        }
        reportParam.setShowKeyColSet(showKeyColSet);
        reportParam.setDataEntityPropertyMap(dataEntityPropertyMap);

        //初始化物料分类
        reportParam.initMaterialCategoryHelper(reportParam.getCategorys(), null,
                reportParam.getCostaccountCol(), reportParam.getOwnertype(), reportParam.getOwner());

        //不显示数据块实体
        ctx.setShowBlockEntity(false);
        //增加固定过滤
        List<QFilter> fixedFs = ctx.getFixedFs();
        // When the context has no fixed filters yet, it gets the new list; otherwise the filter is
        // appended, so fixed filters already present are kept.
        if(fixedFs == null){
            ctx.setFixedFs(getFixedFilter());
        }else{
            fixedFs.addAll(getFixedFilter());
        }
    }

    /**
     * 按查询条件设置各来源数据块的过滤和转换
     */
    @Override
    public void modifyBlocks(List<SrcBlockConf> blockCollector, ReportDataCtx ctx) {
        // Only blocks whose source entity is cal_stdcostdiffbill or cal_costrecord go into
        // resultSrcBlocks; any other block is left out of the configuration written back.
        String srcEntity = null;
        List<SrcBlockConf> resultSrcBlocks = new ArrayList<>();
        for (SrcBlockConf blockConf : blockCollector) {
            srcEntity = blockConf.getSrcEntity();
            // For standard cost difference bills the entry id lives under entryentity, so the full
            // source path for entryid is entryentity.id, while billid maps to the header id.
            if ("cal_stdcostdiffbill".equals(srcEntity)) {
                Map<String, String> srcColMap = blockConf.getRepoColSrcColMap();
                srcColMap.put("entryid", "entryid");
                blockConf.setRepoColSrcColMap(srcColMap);

                // Two maps are kept per block, one from report column to short source column and
                // one to the full field path, and both need the entryid and billid keys.
                Map<String, String> repoColFullSrcColMap = blockConf.getRepoColFullSrcColMap();
                repoColFullSrcColMap.put("entryid", "entryentity.id");
                blockConf.setRepoColFullSrcColMap(repoColFullSrcColMap);

                srcColMap = blockConf.getRepoColSrcColMap();
                srcColMap.put("billid", "billid");
                blockConf.setRepoColSrcColMap(srcColMap);
                repoColFullSrcColMap = blockConf.getRepoColFullSrcColMap();
                repoColFullSrcColMap.put("billid", "id");
                blockConf.setRepoColFullSrcColMap(repoColFullSrcColMap);

                //按查询条件过滤
                QFilter q = new QFilter("bookdate", ">=", reportParam.getFilter_startDate());
                // The book date range includes both ends: a bill dated on the start or the end
                // date is kept.
                q.and("bookdate", "<=", reportParam.getFilter_endDate());
                String billno = reportParam.getBillno();
                // A blank bill number adds no condition; otherwise only the exact bill number
                // matches.
                if (!StringUtils.isBlank(billno)) {
                    q.and("billno", "=", billno);
                }
                // Only bills with status C that are flagged to update cost are read.
                q.and("billstatus", "=", "C");
                q.and("isupdatecost","=","1");
                // The OR condition is parsed as one QFilter and ANDed as a whole, so a row passes
                // when the entry account type is D or the cost account enables standard cost.
                q.and(QFilter.of("entryentity.accounttype = 'D' or costaccount.enablestandardcost = '1'"));
                q.and("entryentity.invtype.isforwardamount","=",true);
                // Limits entries to the material ids prepared on reportParam, which bounds the
                // block to the materials chosen for the report.
                q.and("entryentity.material","in",reportParam.getMaterialIdSet());
                // The bill type condition applies only when at least one type is selected; each
                // selected item holds the bill type under fbasedataid, and its id is collected
                // into the IN set.
                if (reportParam.getFilter_billType() != null && reportParam.getFilter_billType().size() > 0) {
                    Set<Long> set = new HashSet<>(16);
                    for (DynamicObject info : reportParam.getFilter_billType()) {
                        set.add(info.getDynamicObject("fbasedataid").getLong("id"));
                    }
                    q.and("billtype", "in", set);
                }
                // The combined filter becomes the data filter of this block.
                blockConf.setDataFs(q);

                List<IDataXTransform>dataXTransforms = blockConf.getDataTransform();
                // The union transform is appended only when the block already has a transform
                // list; with a null list the block gets no transform.
                if(dataXTransforms != null) {
                    MainEntityType adjustEntity = MetadataServiceHelper.getDataEntityType("cal_stdcostdiffbill");
                    // The combo items of the createtype field on the difference bill are passed to
                    // the transform so it can work with that field's options.
                    ComboProp createTypeProperty = (ComboProp) adjustEntity.findProperty("createtype");
                    List<ValueMapItem> propComboItems = createTypeProperty.getComboItems();
                    dataXTransforms.add(new StdcostDiffSelectsFieldUnionDataxTransform(propComboItems));
                }
                blockConf.setAllowNotMatch(true);
                resultSrcBlocks.add(blockConf);
            } else if("cal_costrecord".equals(srcEntity)){
                Map<String, String> srcColMap = blockConf.getRepoColSrcColMap();
                srcColMap.put("entryid", "entryid");
                blockConf.setRepoColSrcColMap(srcColMap);
                Map<String, String> repoColFullSrcColMap = blockConf.getRepoColFullSrcColMap();
                repoColFullSrcColMap.put("entryid", "entry.id");
                blockConf.setRepoColFullSrcColMap(repoColFullSrcColMap);
                srcColMap = blockConf.getRepoColSrcColMap();

                srcColMap.put("billid", "billid");
                blockConf.setRepoColSrcColMap(srcColMap);
                repoColFullSrcColMap = blockConf.getRepoColFullSrcColMap();
                repoColFullSrcColMap.put("billid", "id");
                blockConf.setRepoColFullSrcColMap(repoColFullSrcColMap);

                //按查询条件过滤
                QFilter q = new QFilter("bookdate", ">=", reportParam.getFilter_startDate());
                // The book date range includes both ends, as in the difference bill block.
                q.and("bookdate", "<=", reportParam.getFilter_endDate());
                // Business types that CommonSettingHelper lists as not updating the balance are
                // excluded.
                q.and("biztype", "not in", CommonSettingHelper.getNotUpdBalBizType());
                String billno = reportParam.getBillno();
                if (!StringUtils.isBlank(billno)) {
                    q.and("billno", "=", billno);
                }
                // Records created by splitting and initial records are both excluded, so only
                // records with both flags false remain.
                q.and("issplitcreate","=", Boolean.FALSE);
                q.and("isinitbill","=",Boolean.FALSE);
                q.and(QFilter.of("entry.accounttype = 'D' or costaccount.enablestandardcost = '1'"));
                q.and("entry.invtype.isforwardamount","=",true);
                q.and("billstatus", "=", "C");
                q.and("entry.material","in",reportParam.getMaterialIdSet());
                // The bill type selection is handled as in the difference bill block: no selection
                // adds no condition.
                if (reportParam.getFilter_billType() != null && reportParam.getFilter_billType().size() > 0) {
                    Set<Long> set = new HashSet<>(16);
                    for (DynamicObject info : reportParam.getFilter_billType()) {
                        set.add(info.getDynamicObject("fbasedataid").getLong("id"));
                    }
                    q.and("billtype", "in", set);
                }
                blockConf.setDataFs(q);

                List<IDataXTransform>dataXTransforms = blockConf.getDataTransform();
                if(dataXTransforms != null) {
                    // Cost records get their own union transform, which takes no combo items.
                    dataXTransforms.add(new CostRecordSelectsFieldUnionDataxTransform());
                }
                blockConf.setAllowNotMatch(true);
                resultSrcBlocks.add(blockConf);
            }
            // This runs on each pass of the loop with the same list, so the final call writes the
            // fully filtered list; if blockCollector is empty it never runs and the existing block
            // configuration is left as it was.
            ctx.getReportConf().setSrcBlockConf(resultSrcBlocks);
        }
    }

    /**
     * Queues three transforms to run on the unioned rows, in the order added: actual cost fields
     * are handled first, rows that are all zero are dropped next, and period-begin data is fetched
     * last.
     */
    @Override
    public void transFormAfterUnion(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
        //处理实际成本字段
        transCollector.add(new DealActualCostFieldDataxTransform(ctx));
        //过滤全为0的数据
        transCollector.add(new FilterByAllZeroConditionDataxTransform());

        //取期初数据
        transCollector.add(new GetPeriodBeginDataxTransform(ctx,reportParam));

    }

    /**
     * Clears the group plans on the context; the summary rows of this report are added by the
     * transforms registered in transformResult.
     */
    @Override
    public void beforeGroupData(ReportDataCtx ctx) {
        ctx.setGroupPlans(null);
    }

    /**
     * Queues the result transforms in order: period-end balance, start-period filtering, total
     * rows, detail rows, sum-row ordering and the optional sum-only view. The material category
     * helper initialised in setupCtx is closed when this method returns, so its use is bounded by
     * setupCtx and this hook.
     */
    @Override
    public void transformResult(List<IDataTransform> transCollector, ReportDataCtx ctx) {
        //计算期末结存
        transCollector.add(new CalPeriodEndDataxTransform(reportParam));
        //过滤期初期间
        transCollector.add(new FilterStartPeriodDataxTransform(reportParam));
        //汇总合计行
        transCollector.add(new UnionTotalDataxTransform(reportParam));
        //汇总明细行
        transCollector.add(new UnionDetailDataxTransform(reportParam));
        //汇总行排序
        transCollector.add(new TopSumRowDataxTransform(reportParam));
        //只显示汇总数据
        transCollector.add(new OnlyShowSumRowDataxTransform(reportParam));

        //用完之后释放
        reportParam.closeMaterialCategory();
    }

    /**
     * 关闭repoCol列
     */
    @Override
    public void handleBigtableCols(Set<String> repoColFilter, ReportDataCtx ctx) {
        //A,B,C计算列 全部关闭
        Set<String> allKeyColsA = ReportUtil.filterBigtableCols(ctx.getReportConf(),colConf->"A".equals(colConf.getCalType()));//取A的计算列
        // Every calculation column of type A, B or C is added to repoColFilter; because the filter
        // is a set, a key found under more than one type is stored once.
        Set<String> allKeyColsB = ReportUtil.filterBigtableCols(ctx.getReportConf(),colConf->"B".equals(colConf.getCalType()));//取B的计算列
        Set<String> allKeyColsC = ReportUtil.filterBigtableCols(ctx.getReportConf(),colConf->"C".equals(colConf.getCalType()));//取C的计算列
        repoColFilter.addAll(allKeyColsA);
        repoColFilter.addAll(allKeyColsB);
        repoColFilter.addAll(allKeyColsC);
    }

    /**
     * Builds a new single-element list on each call, with the filter
     * StockDiffDetailBplatReportUtil derives from reportParam, so setupCtx can either install it
     * or append its contents.
     */
    private List<QFilter> getFixedFilter(){
        List<QFilter> fs = new ArrayList<>();
        fs.add(StockDiffDetailBplatReportUtil.getFilter(reportParam));
        return fs;
    }

    /**
     * 列的构建逻辑
     *
     * @param cols 原始列
     * @param ctx  上下文
     * @return 列集合
     */
    @Override
    public List<AbstractReportColumn> buildShowColumn(List<AbstractReportColumn> cols, ReportDataCtx ctx) {
        //分以下几部分列
        //IN：本期收入、OUT：本期发出、END：期末结存
        List<AbstractReportColumn> reslutcols = new ArrayList<>(cols.size());
        // Buckets for the three column groups: period in, period out and period end.
        List<AbstractReportColumn> periodincols = new ArrayList<>();
        List<AbstractReportColumn> periodOutcols = new ArrayList<>();
        List<AbstractReportColumn> periodEndcols = new ArrayList<>();

        for (AbstractReportColumn col : cols) {
            // Each incoming column is cast to ReportColumn, so cols must hold only ReportColumn
            // instances; a column group would cause a ClassCastException.
            ReportColumn reportCol = (ReportColumn) col;

            String fieldKey = reportCol.getFieldKey();
            // Bucketing uses contains, and within a bucket only four exact keys are kept. For
            // example, a key such as periodinfoo enters this branch, matches none of the names,
            // and is dropped from the result.
            if(fieldKey.contains("periodin")){
                reportCol.setNoDisplayScaleZero(false);
                reportCol.setZeroShow(false);
                // A new price column is placed right after the quantity column. If the source
                // order is qty, standard amount, difference amount, amount, the group shows qty,
                // price, standard amount, difference amount, amount.
                if("periodinqty".equals(fieldKey)){
                    reportCol.setFieldType("qty");
                    reportCol.setMeasureUnitField("baseunit");
                    periodincols.add(reportCol);
                    //构建单价列
                    ReportColumn periodinprice = new ReportColumn();
                    periodinprice.setCaption(locale_price);
                    periodinprice.setWidth(width);
                    // The periodinprice key must be provided by the row data, because it is not a
                    // source column.
                    periodinprice.setFieldKey("periodinprice");
                    periodinprice.setFieldType("price");
                    periodinprice.setCurrencyField("currency");
                    periodincols.add(periodinprice);
                }else if("periodinstandardamount".equals(fieldKey)){
                    reportCol.setFieldType("amount");
                    reportCol.setCurrencyField("currency");
                    periodincols.add(reportCol);
                }else if("periodindifferamount".equals(fieldKey)){
                    reportCol.setFieldType("amount");
                    reportCol.setCurrencyField("currency");
                    periodincols.add(reportCol);
                }else if("periodinamount".equals(fieldKey)){
                    reportCol.setFieldType("amount");
                    reportCol.setCurrencyField("currency");
                    periodincols.add(reportCol);
                }
            }else if(fieldKey.contains("periodout")){
                reportCol.setNoDisplayScaleZero(false);
                reportCol.setZeroShow(false);
                // The out group follows the same layout: qty, then a new price column, then the
                // amounts in source order.
                if("periodoutqty".equals(fieldKey)){
                    reportCol.setFieldType("qty");
                    reportCol.setMeasureUnitField("baseunit");
                    periodOutcols.add(reportCol);
                    //构建单价列
                    ReportColumn periodoutprice = new ReportColumn();
                    periodoutprice.setCaption(locale_price);
                    periodoutprice.setWidth(width);
                    periodoutprice.setFieldKey("periodoutprice");
                    periodoutprice.setFieldType("price");
                    periodoutprice.setCurrencyField("currency");
                    periodOutcols.add(periodoutprice);
                }else if("periodoutstandardamount".equals(fieldKey)){
                    reportCol.setFieldType("amount");
                    reportCol.setCurrencyField("currency");
                    periodOutcols.add(reportCol);
                }
                else if("periodoutdifferamount".equals(fieldKey)){
                    reportCol.setFieldType("amount");
                    reportCol.setCurrencyField("currency");
                    periodOutcols.add(reportCol);
                }
                else if("periodoutamount".equals(fieldKey)){
                    reportCol.setFieldType("amount");
                    reportCol.setCurrencyField("currency");
                    periodOutcols.add(reportCol);
                }
            }else if(fieldKey.contains("periodend")){
                reportCol.setNoDisplayScaleZero(false);
                reportCol.setZeroShow(false);
                // The end group follows the same layout, with periodendprice after periodendqty.
                if("periodendqty".equals(fieldKey)){
                    reportCol.setFieldType("qty");
                    reportCol.setMeasureUnitField("baseunit");
                    periodEndcols.add(reportCol);
                    //构建单价列
                    ReportColumn periodendprice = new ReportColumn();
                    periodendprice.setCaption(locale_price);
                    periodendprice.setWidth(width);
                    periodendprice.setFieldKey("periodendprice");
                    periodendprice.setFieldType("price");
                    periodendprice.setCurrencyField("currency");
                    periodEndcols.add(periodendprice);
                }else if("periodendstandardamount".equals(fieldKey)){
                    reportCol.setFieldType("amount");
                    reportCol.setCurrencyField("currency");
                    periodEndcols.add(reportCol);
                }else if("periodenddifferamount".equals(fieldKey)){
                    reportCol.setFieldType("amount");
                    reportCol.setCurrencyField("currency");
                    periodEndcols.add(reportCol);
                }
                else if("periodendamount".equals(fieldKey)){
                    reportCol.setFieldType("amount");
                    reportCol.setCurrencyField("currency");
                    periodEndcols.add(reportCol);
                }
            }else if("currency".equals(fieldKey)||"baseunit".equals(fieldKey)||"billid".equals(fieldKey)||"bizentityobject".equals(fieldKey)){
                //这几个字段默认隐藏
                reportCol.setHide(true);
                reslutcols.add(reportCol);
            }else{
                // Any other column keeps its place, ahead of the cost element columns and the
                // groups.
                reslutcols.add(reportCol);
            }
        }
        boolean showdetail = reportParam.isShowdetail();
        boolean onlyShowSumRow = reportParam.isOnlyShowSumRow();

        // Cost element columns are added only when detail is shown and the sum-only view is off,
        // and they come after the plain columns and before the groups.
        if(showdetail && !onlyShowSumRow){//显示明细且不只显示汇总行时，增加成本要素列
            createCostDetailColumns(reslutcols);
        }
        //分组列本期收入
        ReportColumnGroup ingroupCol = new ReportColumnGroup();
        ingroupCol.setCaption(locale_periodIn);
        ingroupCol.setFieldKey("periodin");
        // The group is also appended to the input list cols, but the caller receives reslutcols.
        // That list reads: plain columns, optional cost element columns, then the In, Out and End
        // groups.
        cols.add(ingroupCol);
        // Children keep their bucket order, so a group with no matching columns is still added,
        // empty.
        for (AbstractReportColumn inCol : periodincols) {
            ingroupCol.getChildren().add(inCol);
        }
        reslutcols.add(ingroupCol);

        //本期发出
        ReportColumnGroup outgroupCol = new ReportColumnGroup();
        // The out group is built like the in group: its caption and the periodout key, then its
        // bucketed children.
        outgroupCol.setCaption(locale_periodOut);
        outgroupCol.setFieldKey("periodout");
        cols.add(outgroupCol);
        for (AbstractReportColumn outCol : periodOutcols) {
            outgroupCol.getChildren().add(outCol);
        }
        reslutcols.add(outgroupCol);
        //期末
        ReportColumnGroup endgroupCol = new ReportColumnGroup();
        // The end group closes the column list, after In and Out.
        endgroupCol.setCaption(locale_periodEnd);
        endgroupCol.setFieldKey("periodend");
        cols.add(endgroupCol);
        for (AbstractReportColumn endCol : periodEndcols) {
            endgroupCol.getChildren().add(endCol);
        }
        reslutcols.add(endgroupCol);
        return reslutcols;
    }

    /**
     * 创建成本要素明细列
     */
    private void createCostDetailColumns(List<AbstractReportColumn> cols) {
        //成本要素编码
        ReportColumn costelementNum = new ReportColumn();
        // Four text columns are appended to the list in this order: element number, element name,
        // sub-element number, sub-element name. The row data must supply their keys.
        costelementNum.setCaption(locale_costelementNum);
        costelementNum.setWidth(width);
        costelementNum.setFieldKey("costelementnumber");
        costelementNum.setFieldType("text");
        cols.add(costelementNum);
        //成本要素名称
        ReportColumn costelementName = new ReportColumn();
        costelementName.setCaption(locale_costelementName);
        costelementName.setWidth(width);
        costelementName.setFieldKey("costelementname");
        costelementName.setFieldType("text");
        cols.add(costelementName);
        //成本子要素编码
        ReportColumn costsubelementNum = new ReportColumn();
        costsubelementNum.setCaption(locale_costsubelementNum);
        costsubelementNum.setWidth(width);
        costsubelementNum.setFieldKey("costsubelementnumber");
        costsubelementNum.setFieldType("text");
        cols.add(costsubelementNum);
        //成本子要素名称
        ReportColumn costsubelementName = new ReportColumn();
        costsubelementName.setCaption(locale_costsubelementName);
        costsubelementName.setWidth(width);
        costsubelementName.setFieldKey("costsubelementname");
        costsubelementName.setFieldType("text");
        cols.add(costsubelementName);
    }
}
