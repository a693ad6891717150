/*
 * Builds the stock difference summary report on the report framework by preparing its context,
 * source blocks, grouping, row transforms and visible columns. setupCtx must run first: it stores
 * reportParam, and every later method except handleBigtableCols and buildShowColumn reads it.
 * Until then it is null, and those calls would throw. setupCtx and addDefaultGroupField fill the
 * sum and show keys. modifyBlocks keeps one kind of balance block, chosen by the new-balance flag.
 * beforeGroupData then rebuilds the show keys into a single group plan, and buildShowColumn sorts
 * the flat columns into four period groups with derived price columns.
 */
package kd.fi.cal.report.newreport.stockdiffsumlrpt.handle;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.bplat.scmc.report.conf.SrcBlockConf;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.core.tpl.IReportDataHandle;
import kd.bplat.scmc.report.core.transform.plan.GroupPlan;
import kd.bplat.scmc.report.util.ReportUtil;
import kd.fi.cal.report.newreport.stockdiffsumlrpt.StockDiffBplatReportUtil;
import kd.fi.cal.report.newreport.stockdiffsumlrpt.StockDiffGatherSumReportParam;
import kd.fi.cal.report.newreport.stockdiffsumlrpt.dataxtransform.AddActualDiffPriceRowDataxTransform;
import kd.fi.cal.report.newreport.base.AddMaterialCategoryDataxTransform;
import kd.fi.cal.report.newreport.stockdiffsumlrpt.dataxtransform.CalBalUnDetailMaxDataxTransform;
import kd.fi.cal.report.newreport.stockdiffsumlrpt.dataxtransform.DiffGroupByPeriodDataXTransform;
import kd.fi.cal.report.newreport.stockdiffsumlrpt.dataxtransform.DiffOnlyShowSumRowDataTransform;
import kd.fi.cal.report.newreport.stockdiffsumlrpt.dataxtransform.DiffOrderSumKeyEmptyDataxTransform;
import kd.fi.cal.report.newreport.stockdiffsumlrpt.dataxtransform.DiffUnionGroupRowDataxTransform;
import kd.fi.cal.report.newreport.stockdiffsumlrpt.dataxtransform.NoShowZeroInOutDataxTransform;
import kd.fi.cal.report.newreport.stockdiffsumlrpt.dataxtransform.UpdateBeginInOutEndPriceDataxTransform;

/**
 * 库存差异汇总表数据处理
 */
public class StockDiffGatherSumReportHandle implements IReportDataHandle {
    /**
     * Report parameters taken from the context in setupCtx. They choose the balance source, the
     * detail and period options, the extra show columns and the result transforms.
     */
    private StockDiffGatherSumReportParam reportParam;
    /**
     * Captions are resolved once per handler instance, when it is built, and buildShowColumn reads
     * them as group and column headers.
     */
    private LocaleString locale_periodBegin = new LocaleString(getLocale_periodBegin());
    private LocaleString locale_periodIn = new LocaleString(getLocale_periodIn());
    private LocaleString locale_periodOut = new LocaleString(getLocale_periodOut());
    private LocaleString locale_periodEnd = new LocaleString(getLocale_periodEnd());
    private LocaleString locale_price = new LocaleString(getLocale_price());
    private LocaleString locale_actualPrice = new LocaleString(getLocale_actualPrice());
    private LocaleString locale_enddiffactualprice = new LocaleString(getLocale_enddiffactualprice());
    private LocaleString locale_outdiffactualprice = new LocaleString(getLocale_outdiffactualprice());
    private LocaleString locale_model = new LocaleString(getLocale_model());
    /**
     * Shared width given to each derived price column that buildShowColumn creates.
     */
    private static final LocaleString width = new LocaleString("100px");

    /**
     * Each caption getter resolves its text through ResManager, using the listed resource key and
     * the fi-cal-report project.
     */
    private String getLocale_periodBegin() {
        return ResManager.loadKDString("期初结存", "StockGatherRptQueryPlugin_21",
                "fi-cal-report", new Object[0]);
    }

    private String getLocale_periodIn() {
        return ResManager.loadKDString("本期收入", "StockGatherRptQueryPlugin_22",
                "fi-cal-report", new Object[0]);
    }

    private String getLocale_periodOut() {
        return ResManager.loadKDString("本期发出", "StockGatherRptQueryPlugin_23",
                "fi-cal-report", new Object[0]);
    }

    private String getLocale_periodEnd() {
        return ResManager.loadKDString("期末结存", "StockGatherRptQueryPlugin_24",
                "fi-cal-report", new Object[0]);
    }

    private String getLocale_price() {
        return ResManager.loadKDString("单位标准成本", "StockDifferGroupRptQueryPlugin_4",
                "fi-cal-report", new Object[0]);
    }
    private String getLocale_actualPrice() {
        return ResManager.loadKDString("单位实际成本", "StockDifferGroupRptQueryPlugin_5",
                "fi-cal-report", new Object[0]);
    }
    private String getLocale_enddiffactualprice(){
        return ResManager.loadKDString("单位实际成本差异-结存","StockDifferGroupRptQueryPlugin_6",
                "fi-cal-report", new Object[0]);
    }
    private String getLocale_outdiffactualprice() {
        return ResManager.loadKDString("单位实际成本差异-发出", "StockDifferGroupRptQueryPlugin_7",
                "fi-cal-report", new Object[0]);
    }

    private String getLocale_model() {
        return ResManager.loadKDString("规格型号", "StockGatherRptQueryPlugin_19", "fi-cal-report", new Object[0]);
    }

    /**
     * Stores the parameters and extends the context before any data is read.
     */
    public void setupCtx(ReportDataCtx ctx) {
        Set<String> sumKeyCols = ctx.getSumKeyCols();//有排序分组字段时补充成本账簿和核算组织
        // Nothing is added when no sort or group field is chosen. An empty set here keeps
        // transformResult on its empty-key branch.
        if (!sumKeyCols.isEmpty() ) {
            ctx.getSumKeyCols().add("costaccount");
            ctx.getSumKeyCols().add("calorg");
        }
        // Whenever owner is a sum key without ownertype, ownertype is added too, so both columns
        // are keyed together.
        if (StockDiffBplatReportUtil.hasGroupByName(sumKeyCols, "owner") && !StockDiffBplatReportUtil.hasGroupByName(sumKeyCols, "ownertype")) {
            ctx.getSumKeyCols().add("ownertype");
        }
        // This has to come before addDefaultGroupField, which reads the new-balance flag from
        // reportParam.
        reportParam = (StockDiffGatherSumReportParam) ctx.getParam(StockDiffGatherSumReportParam.class.getName());
        addDefaultGroupField(ctx);
        ctx.setShowBlockEntity(false);
        List<QFilter> fixedFs = ctx.getFixedFs();
        // A null list is replaced by a new one. An existing list is appended to, so filters
        // already set on the context are kept.
        if (fixedFs == null) {
            ctx.setFixedFs(getFixedFilter());
        } else {
            fixedFs.addAll(getFixedFilter());
        }
    }

    /**
     * Rebuilds the block list so that only one source entity survives: cal_bal when the
     * new-balance flag is set, cal_balance_subentity otherwise. Every other block is dropped, and
     * if none match, the report gets an empty block list. Each kept block maps the report column
     * fid to the source fid and to the full source column id. It also allows unmatched rows.
     */
    public void modifyBlocks(List<SrcBlockConf> blockCollector, ReportDataCtx ctx) {
        String srcEntity = null;

        List<SrcBlockConf> resultBalanceSrcBlocks = new ArrayList();
        List<SrcBlockConf> resultBalSrcBlocks = new ArrayList();
        for (SrcBlockConf blockConf : blockCollector) {
            srcEntity = blockConf.getSrcEntity();
            // The flag and the entity name must both match. For example, a cal_balance_subentity
            // block is discarded when the new-balance flag is true.
            if ("cal_balance_subentity".equals(srcEntity) && !this.reportParam.isNewBalanceFlag()) {
                Map<String, String> srcColMap = blockConf.getRepoColSrcColMap();
                srcColMap.put("fid", "fid");
                blockConf.setRepoColSrcColMap(srcColMap);
                Map<String, String> repoColFullSrcColMap = blockConf.getRepoColFullSrcColMap();
                repoColFullSrcColMap.put("fid", "id");
                blockConf.setRepoColFullSrcColMap(repoColFullSrcColMap);
                List<IDataXTransform> dataXTransforms = blockConf.getDataTransform();
                // If the block has no transform list, no list is created and the max-detail
                // transform is skipped for that block.
                if (dataXTransforms != null) {
                    dataXTransforms.add(new CalBalUnDetailMaxDataxTransform(this.reportParam, ctx));
                }
                blockConf.setAllowNotMatch(true);
                resultBalanceSrcBlocks.add(blockConf);
            } else if ("cal_bal".equals(srcEntity) && this.reportParam.isNewBalanceFlag() ){
                Map<String, String> srcColMap = blockConf.getRepoColSrcColMap();
                srcColMap.put("fid", "fid");
                blockConf.setRepoColSrcColMap(srcColMap);
                Map<String, String> repoColFullSrcColMap = blockConf.getRepoColFullSrcColMap();
                repoColFullSrcColMap.put("fid", "id");
                blockConf.setRepoColFullSrcColMap(repoColFullSrcColMap);
                List<IDataXTransform> dataXTransforms = blockConf.getDataTransform();
                if (dataXTransforms != null) {
                    dataXTransforms.add(new CalBalUnDetailMaxDataxTransform(this.reportParam, ctx));
                }
                blockConf.setAllowNotMatch(true);
                resultBalSrcBlocks.add(blockConf);
            }
        }
        // Swaps in the filtered list, so the blocks collected earlier stop being used.
        if (reportParam.isNewBalanceFlag()){
            ctx.getReportConf().setSrcBlockConf(resultBalSrcBlocks);
        }else {
            ctx.getReportConf().setSrcBlockConf(resultBalanceSrcBlocks);
        }
    }

    /**
     * Resets the show keys before grouping. The keys added in setupCtx through
     * addDefaultGroupField (accounttype, endperiod and the new-balance columns) are cleared here,
     * and they return only if listed in colsStr.
     */
    public void beforeGroupData(ReportDataCtx ctx) {
        ctx.getShowKeyCols().clear();
        ctx.getShowKeyCols().add("periodnumber");
        ctx.getShowKeyCols().add("year");
        ctx.getShowKeyCols().add("month");
        ctx.getShowKeyCols().add("baseunit");
        ctx.getShowKeyCols().add("currency");
        ctx.getShowKeyCols().add("materialnumber");
        ctx.getShowKeyCols().add("qtyprecision");
        boolean showdetail = this.reportParam.isShowdetail();
        // In detail mode the cost element and sub-element name and number columns become grouping
        // keys too, so rows split per element.
        if (showdetail) {
            ctx.getShowKeyCols().add("costelementname");
            ctx.getShowKeyCols().add("costelementnumber");
            ctx.getShowKeyCols().add("costsubelementname");
            ctx.getShowKeyCols().add("costsubelementnumer");
        }
        // The user column string is split on commas, and empty pieces are skipped. For example,
        // "material,,warehouse" adds material and warehouse only.
        String[] colsStrs = this.reportParam.getColsStr().split(",");
        for (String col : colsStrs) {
            if (!StringUtils.isEmpty(col)) {
                ctx.getShowKeyCols().add(col);
            }
        }
        // A single plan groups by every show key collected above and aggregates the show quantity
        // columns.
        ctx.setGroupPlans(new GroupPlan[]{new GroupPlan(ctx.getShowKeyCols(), ctx.getShowQtyCols())});
    }

    /**
     * After grouping, the material category is added first and the per-section prices are
     * recalculated second.
     */
    public void transFormAfterGroup(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
        transCollector.add(new AddMaterialCategoryDataxTransform(ctx, this.reportParam));//增加物料分类
        transCollector.add(new UpdateBeginInOutEndPriceDataxTransform());//更新期初、本期收入、本期发出、期末单价
    }

    /**
     * Result transforms run in the order they are added: optional grouping by period, hiding zero
     * in and out rows, the sum row transform, actual difference price rows, and finally the
     * optional filter that keeps only sum rows.
     */
    public void transformResult(List<IDataTransform> transCollector, ReportDataCtx ctx) {
        Set<String> sumKeyColsSet = ctx.getSumKeyCols();
        boolean groupByPeriodFlag = this.reportParam.isGroupByPeriod();
        if (groupByPeriodFlag) {
            transCollector.add(new DiffGroupByPeriodDataXTransform(ctx, this.reportParam));
        }
        transCollector.add(new NoShowZeroInOutDataxTransform(this.reportParam));
        // Null or empty sum keys select the transform for a report without sort fields. Because
        // setupCtx adds costaccount and calorg only to a non-empty set, this case stays reachable.
        if ((sumKeyColsSet == null) || (sumKeyColsSet.size() <= 0)) {//排序分组字段为空时
            transCollector.add(new DiffOrderSumKeyEmptyDataxTransform(this.reportParam, ctx));
        } else { //排序分组字段非空时
            transCollector.add(new DiffUnionGroupRowDataxTransform(this.reportParam, ctx));
        }
        transCollector.add(new AddActualDiffPriceRowDataxTransform(this.reportParam));
        boolean onlyShowSumRow = this.reportParam.isOnlyShowSumRow();
        if (onlyShowSumRow) {
            transCollector.add(new DiffOnlyShowSumRowDataTransform());
        }
        // Closes the material category on the parameters once all result transforms are
        // registered.
        this.reportParam.closeMaterialCategory();
    }

    /**
     * Adds to the column filter every big-table column whose calculation type is A, B or C, by
     * filtering the report config three times. Columns of any other type are not added.
     */
    public void handleBigtableCols(Set<String> repoColFilter, ReportDataCtx ctx) {
        Set<String> allKeyColsA = ReportUtil.filterBigtableCols(ctx.getReportConf(), colConf -> "A".equals(colConf.getCalType()));
        Set<String> allKeyColsB = ReportUtil.filterBigtableCols(ctx.getReportConf(), colConf -> "B".equals(colConf.getCalType()));
        Set<String> allKeyColsC = ReportUtil.filterBigtableCols(ctx.getReportConf(), colConf -> "C".equals(colConf.getCalType()));
        repoColFilter.addAll(allKeyColsA);
        repoColFilter.addAll(allKeyColsB);
        repoColFilter.addAll(allKeyColsC);
    }

    /**
     * Adds the default show keys used while reading data. ownertype follows owner as it does for
     * the sum keys. beforeGroupData clears and replaces this set later.
     */
    private void addDefaultGroupField(ReportDataCtx ctx) {
        ctx.getShowKeyCols().add("baseunit");
        ctx.getShowKeyCols().add("currency");
        ctx.getShowKeyCols().add("accounttype");
        ctx.getShowKeyCols().add("periodnumber");
        ctx.getShowKeyCols().add("year");
        ctx.getShowKeyCols().add("month");
        ctx.getShowKeyCols().add("materialnumber");
        ctx.getShowKeyCols().add("qtyprecision");
        ctx.getShowKeyCols().add("endperiod");
        if (StockDiffBplatReportUtil.hasGroupByName(ctx.getShowKeyCols(), "owner")) {
            ctx.getShowKeyCols().add("ownertype");
        }
        // With the new balance source, every big-table column of calculation type A is also kept
        // as a key, along with the material version, inventory status and inventory type.
        if (reportParam.isNewBalanceFlag()){
            Set<String> allKeyCols = ReportUtil.filterBigtableCols(ctx.getReportConf(),
                    colConf -> "A".equals(colConf.getCalType()));
            ctx.getShowKeyCols().addAll(allKeyCols);
            ctx.getShowKeyCols().add("mversion");
            ctx.getShowKeyCols().add("invstatus");
            ctx.getShowKeyCols().add("invtype");
        }
    }
    /**
     * Returns a new list each call holding one filter built by the util from reportParam with the
     * flags true and false, so appending it to the context list does not share state.
     */
    private List<QFilter> getFixedFilter(){
        List<QFilter> fs = new ArrayList();
        fs.add(StockDiffBplatReportUtil.getFilter(this.reportParam, true, false));
        return fs;
    }

    /**
     * Sorts columns by field key into the begin, in, out and end sections, tested in that order,
     * with the first substring match winning. Each input column must be a ReportColumn, or the
     * cast fails. A key that contains a section name but is none of that section's four known
     * keys, such as periodbeginxyz, is dropped from the result. All other columns keep their input
     * order ahead of the groups.
     */
    public List<AbstractReportColumn> buildShowColumn(List<AbstractReportColumn> cols, ReportDataCtx ctx) {
        List<AbstractReportColumn> reslutcols = new ArrayList(cols.size());
        List<AbstractReportColumn> periodbegincols = new ArrayList();
        List<AbstractReportColumn> periodincols = new ArrayList();
        List<AbstractReportColumn> periodOutcols = new ArrayList();
        List<AbstractReportColumn> periodEndcols = new ArrayList();
        // Within a section, the columns keep their input order. A unit standard price is put just
        // before the standard amount, and a unit actual price just after the actual amount.
        for (Iterator colIterator = cols.iterator(); colIterator.hasNext(); ) {
            AbstractReportColumn col = (AbstractReportColumn) colIterator.next();
            ReportColumn reportCol = (ReportColumn) col;
            String fieldKey = reportCol.getFieldKey();
            ReportColumn periodbeginprice;
            ReportColumn actualPrice;
            if (fieldKey.contains("periodbegin")) {
                // Section columns show zero values instead of blanks and do not trim zero
                // decimals.
                reportCol.setNoDisplayScaleZero(false);
                reportCol.setZeroShow(false);
                if ("periodbeginqty".equals(fieldKey)) {
                    reportCol.setFieldType("qty");
                    reportCol.setMeasureUnitField("baseunit");
                    periodbegincols.add(reportCol);
                } else if ("periodbeginstandardamount".equals(fieldKey)) {
                    // The standard price column shares the standard amount's currency field. Its
                    // key, such as periodbeginprice, has to match a row value filled by the row
                    // transforms.
                    periodbeginprice = new ReportColumn();
                    periodbeginprice.setCaption(locale_price);
                    periodbeginprice.setWidth(width);
                    periodbeginprice.setFieldKey("periodbeginprice");
                    periodbeginprice.setFieldType("price");
                    periodbeginprice.setCurrencyField("currency");
                    periodbegincols.add(periodbeginprice);
                    reportCol.setFieldType("amount");
                    reportCol.setCurrencyField("currency");
                    periodbegincols.add(reportCol);
                } else if ("periodbegindifferamount".equals(fieldKey)) {
                    reportCol.setFieldType("amount");
                    reportCol.setCurrencyField("currency");
                    periodbegincols.add(reportCol);
                } else if ("periodbeginamount".equals(fieldKey)) {
                    // The actual price is created before the amount column but added after it, so
                    // it appears to the right of periodbeginamount.
                    actualPrice = new ReportColumn();
                    actualPrice.setCaption(locale_actualPrice);
                    actualPrice.setWidth(width);
                    actualPrice.setFieldKey("periodbeginactualprice");
                    actualPrice.setFieldType("price");
                    actualPrice.setCurrencyField("currency");
                    reportCol.setFieldType("amount");
                    reportCol.setCurrencyField("currency");
                    periodbegincols.add(reportCol);
                    periodbegincols.add(actualPrice);
                }
            } else if (fieldKey.contains("periodin")) {
                reportCol.setNoDisplayScaleZero(false);
                reportCol.setZeroShow(false);
                if ("periodinqty".equals(fieldKey)) {
                    reportCol.setFieldType("qty");
                    reportCol.setMeasureUnitField("baseunit");
                    periodincols.add(reportCol);
                } else if ("periodinstandardamount".equals(fieldKey)) {
                    // The variable named periodbeginprice is reused here for the receipt section's
                    // own standard price column, periodinprice.
                    periodbeginprice = new ReportColumn();
                    periodbeginprice.setCaption(locale_price);
                    periodbeginprice.setWidth(width);
                    periodbeginprice.setFieldKey("periodinprice");
                    periodbeginprice.setFieldType("price");
                    periodbeginprice.setCurrencyField("currency");
                    periodincols.add(periodbeginprice);
                    reportCol.setFieldType("amount");
                    reportCol.setCurrencyField("currency");
                    periodincols.add(reportCol);
                } else if ("periodindifferamount".equals(fieldKey)) {
                    reportCol.setFieldType("amount");
                    reportCol.setCurrencyField("currency");
                    periodincols.add(reportCol);
                } else if ("periodinamount".equals(fieldKey)) {
                    // The key periodinactualprice follows the same section-prefix pattern as the
                    // other actual price columns.
                    actualPrice = new ReportColumn();
                    actualPrice.setCaption(locale_actualPrice);
                    actualPrice.setWidth(width);
                    actualPrice.setFieldKey("periodinactualprice");
                    actualPrice.setFieldType("price");
                    actualPrice.setCurrencyField("currency");
                    reportCol.setFieldType("amount");
                    reportCol.setCurrencyField("currency");
                    periodincols.add(reportCol);
                    periodincols.add(actualPrice);
                }
            } else if (fieldKey.contains("periodout")) {
                reportCol.setNoDisplayScaleZero(false);
                reportCol.setZeroShow(false);
                if ("periodoutqty".equals(fieldKey)) {
                    reportCol.setFieldType("qty");
                    reportCol.setMeasureUnitField("baseunit");
                    periodOutcols.add(reportCol);
                } else if ("periodoutstandardamount".equals(fieldKey)) {
                    // In the issue section the standard price goes ahead of
                    // periodoutstandardamount, as in the other sections.
                    periodbeginprice = new ReportColumn();
                    periodbeginprice.setCaption(locale_price);
                    periodbeginprice.setWidth(width);
                    periodbeginprice.setFieldKey("periodoutprice");
                    periodbeginprice.setFieldType("price");
                    periodbeginprice.setCurrencyField("currency");
                    periodOutcols.add(periodbeginprice);
                    reportCol.setFieldType("amount");
                    reportCol.setCurrencyField("currency");
                    periodOutcols.add(reportCol);
                } else if ("periodoutdifferamount".equals(fieldKey)) {
                    reportCol.setFieldType("amount");
                    reportCol.setCurrencyField("currency");
                    periodOutcols.add(reportCol);
                } else if ("periodoutamount".equals(fieldKey)) {
                    // The issue actual price column is placed directly after periodoutamount.
                    actualPrice = new ReportColumn();
                    actualPrice.setCaption(locale_actualPrice);
                    actualPrice.setWidth(width);
                    actualPrice.setFieldKey("periodoutactualprice");
                    actualPrice.setFieldType("price");
                    actualPrice.setCurrencyField("currency");
                    reportCol.setFieldType("amount");
                    reportCol.setCurrencyField("currency");
                    periodOutcols.add(reportCol);
                    periodOutcols.add(actualPrice);
                }
            } else if (fieldKey.contains("periodend")) {
                reportCol.setNoDisplayScaleZero(false);
                reportCol.setZeroShow(false);
                if ("periodendqty".equals(fieldKey)) {
                    reportCol.setFieldType("qty");
                    reportCol.setMeasureUnitField("baseunit");
                    periodEndcols.add(reportCol);
                } else if ("periodendstandardamount".equals(fieldKey)) {
                    // In the closing section, periodendprice is placed ahead of
                    // periodendstandardamount.
                    periodbeginprice = new ReportColumn();
                    periodbeginprice.setCaption(locale_price);
                    periodbeginprice.setWidth(width);
                    periodbeginprice.setFieldKey("periodendprice");
                    periodbeginprice.setFieldType("price");
                    periodbeginprice.setCurrencyField("currency");
                    periodEndcols.add(periodbeginprice);
                    reportCol.setFieldType("amount");
                    reportCol.setCurrencyField("currency");
                    periodEndcols.add(reportCol);
                } else if ("periodenddifferamount".equals(fieldKey)) {
                    reportCol.setFieldType("amount");
                    reportCol.setCurrencyField("currency");
                    periodEndcols.add(reportCol);
                } else if ("periodendamount".equals(fieldKey)) {
                    // The closing actual price column is placed directly after periodendamount.
                    actualPrice = new ReportColumn();
                    actualPrice.setCaption(locale_actualPrice);
                    actualPrice.setWidth(width);
                    actualPrice.setFieldKey("periodendactualprice");
                    actualPrice.setFieldType("price");
                    actualPrice.setCurrencyField("currency");
                    reportCol.setFieldType("amount");
                    reportCol.setCurrencyField("currency");
                    periodEndcols.add(reportCol);
                    periodEndcols.add(actualPrice);
                }
            } else {
                // These columns stay in the data as show keys, but they are hidden from view.
                if ("baseunit".equals(fieldKey) || "year".equals(fieldKey) || "month".equals(fieldKey) || "qtyprecision".equals(fieldKey)) {
                    reportCol.setHide(true);
                }
                // The model number column is relabelled with the localized specification caption.
                if ("material_ref_modelnum".equals(fieldKey)) {
                    reportCol.setCaption(locale_model);
                }
                reslutcols.add(reportCol);
            }
        }
        // Each group is built even when its section is empty. It is also appended to the caller's
        // cols list, so that list grows by four groups on every call.
        ReportColumnGroup begingroupCol = new ReportColumnGroup();
        begingroupCol.setCaption(locale_periodBegin);
        begingroupCol.setFieldKey("periodbegin");
        cols.add(begingroupCol);
        Iterator beginIterator = periodbegincols.iterator();
        while (beginIterator.hasNext()) {
            AbstractReportColumn beginCol = (AbstractReportColumn) beginIterator.next();
            begingroupCol.getChildren().add(beginCol);
        }
        reslutcols.add(begingroupCol);
        // The receipt group comes second and holds the in-section columns in their sorted order.
        ReportColumnGroup ingroupCol = new ReportColumnGroup();
        ingroupCol.setCaption(locale_periodIn);
        ingroupCol.setFieldKey("periodin");
        cols.add(ingroupCol);
        Iterator inIterator = periodincols.iterator();
        while (inIterator.hasNext()) {
            AbstractReportColumn inCol = (AbstractReportColumn) inIterator.next();
            ingroupCol.getChildren().add(inCol);
        }
        reslutcols.add(ingroupCol);
        // The issue group comes third and holds the out-section columns.
        ReportColumnGroup outgroupCol = new ReportColumnGroup();
        outgroupCol.setCaption(locale_periodOut);
        outgroupCol.setFieldKey("periodout");
        cols.add(outgroupCol);
        Iterator outIterator = periodOutcols.iterator();
        while (outIterator.hasNext()) {
            AbstractReportColumn outCol = (AbstractReportColumn) outIterator.next();
            outgroupCol.getChildren().add(outCol);
        }
        reslutcols.add(outgroupCol);
        // The closing group comes last among the four sections.
        ReportColumnGroup endgroupCol = new ReportColumnGroup();
        endgroupCol.setCaption(locale_periodEnd);
        endgroupCol.setFieldKey("periodend");
        cols.add(endgroupCol);
        Iterator endIterator = periodEndcols.iterator();
        while (endIterator.hasNext()) {
            AbstractReportColumn endCol = (AbstractReportColumn) endIterator.next();
            endgroupCol.getChildren().add(endCol);
        }
        reslutcols.add(endgroupCol);
        // Two difference price columns are always added after the groups, outside any section, for
        // the closing balance and for issues.
        ReportColumn enddiffactualprice = new ReportColumn();
        enddiffactualprice.setCaption(locale_enddiffactualprice);
        enddiffactualprice.setWidth(width);
        enddiffactualprice.setFieldKey("enddiffactualprice");
        enddiffactualprice.setFieldType("price");
        enddiffactualprice.setCurrencyField("currency");

        reslutcols.add(enddiffactualprice);
        // The issue difference price uses the same width, type and currency settings as the
        // closing one.
        ReportColumn outdiffactualprice = new ReportColumn();
        outdiffactualprice.setCaption(locale_outdiffactualprice);
        outdiffactualprice.setWidth(width);
        outdiffactualprice.setFieldKey("outdiffactualprice");
        outdiffactualprice.setFieldType("price");
        outdiffactualprice.setCurrencyField("currency");
        reslutcols.add(outdiffactualprice);
        return reslutcols;
    }
}
