/*
 * Configures a sales estimate detail report by taking one cost record sub-entity source and
 * splitting it into several filtered source blocks, each tagged with a block flag. setupCtx must
 * run first: it reads the report parameter into a field that every later method uses, builds the
 * final group field list and adds a material category filter to the context's fixed filters. After
 * the blocks are unioned, a fixed chain of row transforms runs, then a final ordering, and the
 * material category state on the parameter is closed.
 */
package kd.fi.cal.report.newreport.estimatedtlrpt.handle;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.orm.query.QFilter;
import kd.bplat.scmc.report.conf.SrcBlockConf;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.core.tpl.IReportDataHandle;
import kd.bplat.scmc.report.util.ReportUtil;
import kd.fi.cal.common.util.CommonUtils;
import kd.fi.cal.report.newreport.base.AddMaterialCategoryDataxTransform;
import kd.fi.cal.report.newreport.estimatedtlrpt.EstimateDtlRptHelper;
import kd.fi.cal.report.newreport.estimatedtlrpt.EstimateDtlRptParam;
import kd.fi.cal.report.newreport.stockdetaildailyrpt.handler.FinalDataOrderTansform;
import kd.fi.cal.report.newreport.estimatedtlrpt.transform.AddMaterialGroupTransform;
import kd.fi.cal.report.newreport.estimatedtlrpt.transform.AddSumRowDataxTransfrom;
import kd.fi.cal.report.newreport.estimatedtlrpt.transform.AllBolckDataXTransform;
import kd.fi.cal.report.newreport.estimatedtlrpt.transform.BeforePeriodAndInitDataxTransform;
import kd.fi.cal.report.newreport.estimatedtlrpt.transform.CalPriceDataXTransform;
import kd.fi.cal.report.newreport.estimatedtlrpt.transform.PeriodNotWFDataxTransform;

public class SaleEstimateDtlRptHandle implements IReportDataHandle {

    /**
     * Set only in setupCtx; every other method reads it, so calling them before setupCtx would
     * fail on null.
     */
    private EstimateDtlRptParam rptParam;
    /**
     * Sort keys for the final rows in priority order: rows group by calorg, costaccount and
     * material, then sumrow and period, with beginrow sorted descending; entryid is the last
     * tiebreak.
     */
    private final static String[] order = new String[]{"calorg", "costaccount", "material", "sumrow", "period", "beginrow desc", "periodsumrow", "bookdate", "auditdate", "billno", "entryid"};


    @Override
    public void setupCtx(ReportDataCtx ctx) {
        ctx.setSumKeyCols(null);
        ctx.setSumKeyCols(null);
        ctx.setSumKeyCols4Count(null);
        rptParam = (EstimateDtlRptParam) ctx.getParam(EstimateDtlRptParam.class.getName());

        // Only big-table columns whose calType is "A" feed the group field list, in the set's
        // iteration order.
        Set<String> dimFieldSet = ReportUtil.filterBigtableCols(ctx.getReportConf(), (colConf) -> "A".equals(colConf.getCalType()));
        StringBuilder fieldBuild = new StringBuilder();
        for (String dimField : dimFieldSet) {
            fieldBuild.append(dimField);
            fieldBuild.append(',');
        }
        // For A columns {calorg, material} the loop yields "calorg,material,", which goes to
        // trimComma before ",group" and ",entryid" are appended.
        String finalGroupFields = CommonUtils.trimComma(fieldBuild.toString());
        if(!rptParam.isNotShowMaterialGroup()){
            // 不勾选“是否显示物料组”，groupplans中需要有物料组
            finalGroupFields = finalGroupFields + ",group";
        }
        // entryid is always appended last, so rows from different entries are kept apart even when
        // all dimension fields match.
        finalGroupFields = finalGroupFields + ",entryid";
        rptParam.setFinalGroupFields(finalGroupFields);
        List<QFilter> fixedFs = ctx.getFixedFs();
        // When the context has no fixed filter list yet, a new one is created; otherwise the
        // material filter is appended to the existing list in place.
        if (fixedFs == null) {
            List<QFilter> list = new ArrayList<>();
            list.add(getMatCategories());
            ctx.setFixedFs(list);
        } else {
            fixedFs.add(getMatCategories());
        }
    }

    /**
     * 获得物料分类过滤条件， 单据只需要过滤一次物料分类，后续所有的实体的数据过滤都需要使用这个条件
     */
    private QFilter getMatCategories() {
        // "1 = 1" matches every row, so without chosen material categories this filter leaves the
        // data unchanged.
        QFilter filter = QFilter.of("1 = 1");
        // A non-empty category selection narrows rows to the materials returned for those
        // categories.
        if (rptParam.getMatcategory() != null && rptParam.getMatcategory().size() > 0) {
            filter.and("material", "in", rptParam.getMaterialByMaterialCategory());
        }
        return filter;
    }

    @Override
    public void modifyBlocks(List<SrcBlockConf> blockCollector, ReportDataCtx ctx) {
        String srcEntity = null;
        // Only blocks built here end up in the report, because this list replaces the whole block
        // configuration at the end; templates from other source entities are dropped.
        List<SrcBlockConf> resultBlocks = new ArrayList<>(16);
        for (SrcBlockConf blockConf : blockCollector) {
            srcEntity = blockConf.getSrcEntity();
            if ("cal_costrecord_subentity".equals(srcEntity)) {
                // Each derived filter gets its own copy of the base filter, so conditions added
                // for one block cannot carry into another.
                QFilter baseQ = EstimateDtlRptHelper.getBaseFilter(rptParam, true, true);
                QFilter periodOutQ = EstimateDtlRptHelper.getPeriodOutFilter(baseQ.copy(), rptParam);
                QFilter periodWFQ = EstimateDtlRptHelper.getPeriodWFFilter(baseQ.copy(), rptParam);
                // Each pair below differs only in the boolean argument, and both filters in a pair
                // are given the same block flag.
                QFilter periodNotWFQ = EstimateDtlRptHelper.getPeriodNotWFFilter(baseQ.copy(), rptParam, false);
                QFilter periodNotWFZeroQ = EstimateDtlRptHelper.getPeriodNotWFFilter(baseQ.copy(), rptParam, true);
                QFilter periodSonWFWFQ = EstimateDtlRptHelper.getPeriodSonWFFilter(baseQ.copy(), rptParam, false);
                QFilter periodSonWFWFZeroQ = EstimateDtlRptHelper.getPeriodSonWFFilter(baseQ.copy(), rptParam, true);
                QFilter beforePeriodOutAQ = EstimateDtlRptHelper.getBeforePeriodOutAFilter(baseQ.copy(), rptParam, false);
                QFilter beforePeriodOutAZeroQ = EstimateDtlRptHelper.getBeforePeriodOutAFilter(baseQ.copy(), rptParam, true);
                QFilter beforePeriodWFAQ = EstimateDtlRptHelper.getBeforePeriodWFAFilter(baseQ.copy(), rptParam, false);
                QFilter beforePeriodWFAZeroQ = EstimateDtlRptHelper.getBeforePeriodWFAFilter(baseQ.copy(), rptParam, true);
                QFilter initQ = EstimateDtlRptHelper.getInitFilter(baseQ.copy(), rptParam);
                // entryid and billid are mapped onto the template before any copies are made, so
                // every generated block carries them; entryid is also used in the group fields and
                // the final order.
                Map<String, String> srcColMap = blockConf.getRepoColSrcColMap();
                srcColMap.put("entryid", "entryid");
                blockConf.setRepoColSrcColMap(srcColMap);
                Map<String, String> repoColFullSrcColMap =  blockConf.getRepoColFullSrcColMap();
                repoColFullSrcColMap.put("entryid", "entry.id");
                blockConf.setRepoColFullSrcColMap(repoColFullSrcColMap);
                srcColMap = blockConf.getRepoColSrcColMap();
                srcColMap.put("billid", "billid");
                blockConf.setRepoColSrcColMap(srcColMap);
                repoColFullSrcColMap =  blockConf.getRepoColFullSrcColMap();
                repoColFullSrcColMap.put("billid", "id");
                blockConf.setRepoColFullSrcColMap(repoColFullSrcColMap);
                // One template yields eleven blocks, added in this order.
                addBlockConf(periodOutQ, "periodOut", blockConf, resultBlocks, ctx);

                addBlockConf(periodWFQ, "periodWF", blockConf, resultBlocks, ctx);

                addBlockConf(periodNotWFQ, "periodNotWF", blockConf, resultBlocks, ctx);
                addBlockConf(periodNotWFZeroQ, "periodNotWF", blockConf, resultBlocks, ctx);

                addBlockConf(periodSonWFWFQ, "periodSonWF", blockConf, resultBlocks, ctx);
                addBlockConf(periodSonWFWFZeroQ, "periodSonWF", blockConf, resultBlocks, ctx);

                addBlockConf(beforePeriodOutAQ, "beforePDOut", blockConf, resultBlocks, ctx);
                addBlockConf(beforePeriodOutAZeroQ, "beforePDOut", blockConf, resultBlocks, ctx);

                addBlockConf(beforePeriodWFAQ, "beforePDWF", blockConf, resultBlocks, ctx);
                addBlockConf(beforePeriodWFAZeroQ, "beforePDWF", blockConf, resultBlocks, ctx);

                addBlockConf(initQ, "periodInit", blockConf, resultBlocks, ctx);
            }
        }
        // This replaces the source blocks with the generated list; if no cal_costrecord_subentity
        // template exists, the list is empty.
        ctx.getReportConf().setSrcBlockConf(resultBlocks);
    }

    @Override
    public void handleBigtableCols(Set<String> repoColFilter, ReportDataCtx ctx) {

        // Columns of calType A, B and C are all added, so the big table keeps the dimension
        // columns as well as the B and C columns.
        Set<String> allKeyColsA = ReportUtil.filterBigtableCols(ctx.getReportConf(), (colConf) -> "A".equals(colConf.getCalType()));
        Set<String> allKeyColsB = ReportUtil.filterBigtableCols(ctx.getReportConf(), (colConf) -> "B".equals(colConf.getCalType()));
        Set<String> allKeyColsC = ReportUtil.filterBigtableCols(ctx.getReportConf(), (colConf) -> "C".equals(colConf.getCalType()));

        repoColFilter.addAll(allKeyColsA);
        repoColFilter.addAll(allKeyColsB);
        repoColFilter.addAll(allKeyColsC);
    }

    @Override
    public void transFormAfterUnion(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
        // Six transforms are appended in this order after the union: material group, material
        // category, periodNotWF rows, prior period and init rows, sum rows, then price
        // calculation.
        transCollector.add(new AddMaterialGroupTransform(rptParam, ctx));
        transCollector.add(new AddMaterialCategoryDataxTransform(ctx, rptParam));
        transCollector.add(new PeriodNotWFDataxTransform(rptParam, ctx));
        transCollector.add(new BeforePeriodAndInitDataxTransform(rptParam, ctx));
        transCollector.add(new AddSumRowDataxTransfrom(rptParam, ctx));
        transCollector.add(new CalPriceDataXTransform(rptParam, ctx));
    }

    @Override
    public void transformResult(List<IDataTransform> transCollector, ReportDataCtx ctx) {
        // The final ordering transform uses the fixed order array.
        transCollector.add(new FinalDataOrderTansform(order));
        // Closes the material category state on the parameter once the result transforms are
        // registered.
        rptParam.closeMaterialCategory();
    }

    @Override
    public void beforeGroupData(ReportDataCtx ctx) {
        //采用预汇总列
        ctx.setGroupPlans(null);
    }

    @Override
    public List<AbstractReportColumn> buildShowColumn(List<AbstractReportColumn> cols, ReportDataCtx ctx) {
        for(AbstractReportColumn col:cols){
            if(col instanceof ReportColumn){
                ReportColumn rptCol = (ReportColumn)col;
                // Only the billno column becomes a hyperlink.
                if(rptCol.getFieldKey().equals("billno")){
                    rptCol.setHyperlink(true);
                }
            }
        }
        // The helper adds decimal and hidden columns to the same list that is returned.
        EstimateDtlRptHelper.createDecimalColumns(cols, true);
        EstimateDtlRptHelper.createHideColumns(cols);

        return cols;
    }

    /**
     * 为拆分的实体而消耗的过滤条件
     */
    private void addBlockConf(QFilter q, String blockFlag, SrcBlockConf blockConf, List<SrcBlockConf> resultBlocks, ReportDataCtx ctx) {
        // The new block copies the template's default values, column maps, source entity and type;
        // only the filter, the flag transform and allowNotMatch are set separately.
        SrcBlockConf srcBlockConf = new SrcBlockConf();
        srcBlockConf.setDefVals(blockConf.getDefVals());
        srcBlockConf.setRepoColFullSrcColMap(blockConf.getRepoColFullSrcColMap());
        srcBlockConf.setRepoColSrcColMap(blockConf.getRepoColSrcColMap());
        srcBlockConf.setSrcEntity(blockConf.getSrcEntity());
        srcBlockConf.setType(blockConf.getType());
        // The block's filter ends up as q, combined with the template block's data filter when it
        // is not null.
        QFilter uniondataFs = blockConf.getDataFs();
        if (uniondataFs != null) {
            // q itself is changed here, so a filter passed in must not be reused for another
            // block.
            q.and(uniondataFs);
        }
        srcBlockConf.setDataFs(q);
        // The flag transform is added only when the new block already provides a transform list;
        // if that list is null, the block gets no AllBolckDataXTransform.
        List<IDataXTransform> periodOutTransForm = srcBlockConf.getDataTransform();
        if (periodOutTransForm != null) {
            periodOutTransForm.add(new AllBolckDataXTransform(rptParam, blockFlag, ctx));
        }
        // Every generated block allows unmatched rows.
        srcBlockConf.setAllowNotMatch(true);
        resultBlocks.add(srcBlockConf);
    }
}
