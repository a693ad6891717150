/*
 * Configures the stock estimate summary report for the report framework. rptParam is set in
 * setupCtx and read by every later hook, so setupCtx must run before them. modifyBlocks replaces
 * the configured source blocks: each cost record block becomes five filtered copies tagged with a
 * block flag, and the adjustment block is kept only when adjustment bills are included. After the
 * union, transforms add material groups, opening balances, summing, total rows and average prices,
 * and the final result is sorted by material group; buildShowColumn then adjusts the displayed
 * columns.
 */
package kd.fi.cal.report.newreport.estimatesumrpt.handle;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.orm.query.QFilter;
import kd.bplat.scmc.report.conf.BigTableColConf;
import kd.bplat.scmc.report.conf.SrcBlockConf;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.core.tpl.IReportDataHandle;
import kd.bplat.scmc.report.util.ReportUtil;
import kd.fi.cal.report.newreport.base.AddMaterialCategoryDataxTransform;
import kd.fi.cal.report.newreport.estimatesumrpt.common.EstimateSumRptHelper;
import kd.fi.cal.report.newreport.estimatesumrpt.common.EstimateSumRptParam;
import kd.fi.cal.report.newreport.estimatesumrpt.transform.AddMaterialGroupTransform;
import kd.fi.cal.report.newreport.estimatesumrpt.transform.AddSumRowDataXTransform;
import kd.fi.cal.report.newreport.estimatesumrpt.transform.AfterUnionDataxTransform;
import kd.fi.cal.report.newreport.estimatesumrpt.transform.AllBolckDataXTransform;
import kd.fi.cal.report.newreport.estimatesumrpt.transform.BeforePeriodDataxTransform;
import kd.fi.cal.report.newreport.estimatesumrpt.transform.CalPriceDataXTransform;
import kd.fi.cal.report.newreport.estimatesumrpt.transform.DoOrderDataSetTransfrom;

/**
 * @Description 入库暂估汇总表处理插件
 *
 */
public class StockEstimateSumRptHandle implements IReportDataHandle {
    /**
     * Report parameter taken from the context in setupCtx; it stays null until then, and every
     * hook below dereferences it.
     */
    private EstimateSumRptParam rptParam;

    @Override
    public void setupCtx(ReportDataCtx ctx) {
        // Both sum-key settings are set to null so no framework-level summing keys apply; the
        // summary comes from the columns chosen in handleBigtableCols and the transforms added in
        // transFormAfterUnion.
        ctx.setSumKeyCols(null);
        ctx.setSumKeyCols4Count(null);
        rptParam = (EstimateSumRptParam) ctx.getParam(EstimateSumRptParam.class.getName());
        List<QFilter> fixedFs = ctx.getFixedFs();
        // When the context has no fixed filter list yet, a new one is created so the category
        // filter still applies; otherwise the filter is appended to the existing list in place.
        if (fixedFs == null) {
            List<QFilter> list = new ArrayList<>();
            list.add(getMatCategories());
            ctx.setFixedFs(list);
        } else {
            fixedFs.add(getMatCategories());
        }
    }

    private QFilter getMatCategories() {
        // Starting from the always-true "1 = 1" means a filter is returned even when no category
        // is chosen, so callers can add it without a null check; with one or more categories
        // selected it narrows to the materials of those categories.
        QFilter filter = QFilter.of("1 = 1");
        if (rptParam.getMatcategory() != null && rptParam.getMatcategory().size() > 0) {
            filter.and("material", "in", rptParam.getMaterialByMaterialCategory());
        }
        return filter;
    }


    /**
     * 修改/新增要读取的数据源
     *
     * @param blockCollector
     * @param ctx
     */
    @Override
    public void modifyBlocks(List<SrcBlockConf> blockCollector, ReportDataCtx ctx) {
        String srcEntity = null;
        // resultBlocks replaces the configured list at the end, so any entity not matched below,
        // and the adjustment entity when adjustment bills are excluded, is dropped from the query.
        List<SrcBlockConf> resultBlocks = new ArrayList<SrcBlockConf>(16);
        for (SrcBlockConf blockConf : blockCollector) {
            srcEntity = blockConf.getSrcEntity();
            // Runs before the entity check so the adjustment block's column maps already contain
            // supplier when addBlockConf copies them.
            setMoreBlockField(srcEntity, blockConf);
            if ("cal_costrecord_subentity".equals(srcEntity)) {
                QFilter baseQ = EstimateSumRptHelper.getBaseFilter(rptParam, true, false);
                // Each derived filter starts from a copy of baseQ because addBlockConf ANDs into
                // the filter it receives; one shared instance would carry every block's conditions
                // into all five blocks.
                QFilter periodInQ = EstimateSumRptHelper.getPeriodInFilter(baseQ.copy(), rptParam);
                QFilter periodWFQ = EstimateSumRptHelper.getPeriodWFFilter(baseQ.copy(), rptParam);
                QFilter beforePeriodInQ = EstimateSumRptHelper.getBeforePeriodInFilter(baseQ.copy(), rptParam);
                QFilter beforePeriodWFQ = EstimateSumRptHelper.getBeforePeriodWFFilter(baseQ.copy(), rptParam);
                QFilter initQ = EstimateSumRptHelper.getInitFilter(baseQ.copy(), rptParam);
                // One cost record block yields five blocks over the same entity, each with its own
                // filter; the flag string is passed to the AllBolckDataXTransform attached to that
                // block.
                addBlockConf(periodInQ, "periodOut", blockConf, resultBlocks, ctx);
                addBlockConf(periodWFQ, "periodWF", blockConf, resultBlocks, ctx);
                addBlockConf(beforePeriodInQ, "beforePDOut", blockConf, resultBlocks, ctx);
                addBlockConf(beforePeriodWFQ, "beforePDWF", blockConf, resultBlocks, ctx);
                addBlockConf(initQ, "periodInit", blockConf, resultBlocks, ctx);
            } else if ("cal_costadjust_subentity".equals(srcEntity) && rptParam.Iscontainadjustbill()) {
                QFilter adjustQ = EstimateSumRptHelper.getBaseFilter(rptParam, false, false);
                addBlockConf(adjustQ, "adjustbill", blockConf, resultBlocks, ctx);
            }
        }
        ctx.getReportConf().setSrcBlockConf(resultBlocks);
    }


    /**
     * 重新计算大宽表的主键，即：实现汇总
     *
     * @param repoColFilter
     * @param ctx
     */
    @Override
    public void handleBigtableCols(Set<String> repoColFilter, ReportDataCtx ctx) {
        // Columns whose calType is A, B or C are all added to the column filter; repoColFilter is
        // modified in place and keeps its earlier contents.
        Set<String> allKeyColsA = ReportUtil.filterBigtableCols(ctx.getReportConf(), (BigTableColConf colConf) -> "A".equals(colConf.getCalType()));
        Set<String> allKeyColsB = ReportUtil.filterBigtableCols(ctx.getReportConf(), (BigTableColConf colConf) -> "B".equals(colConf.getCalType()));
        Set<String> allKeyColsC = ReportUtil.filterBigtableCols(ctx.getReportConf(), (BigTableColConf colConf) -> "C".equals(colConf.getCalType()));
        repoColFilter.addAll(allKeyColsA);
        repoColFilter.addAll(allKeyColsB);
        repoColFilter.addAll(allKeyColsC);
    }


    @Override
    public void transFormAfterUnion(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
        // AddMaterialGroupTransform stores mgFieldList on rptParam, which AddSumRowDataXTransform
        // reads to build sub-total rows per group level, so it stays ahead of it in this list.
        transCollector.add(new AddMaterialGroupTransform(rptParam, ctx));// 分录：物料分组
        transCollector.add(new AddMaterialCategoryDataxTransform(ctx, rptParam));// 分录：物料类别
        transCollector.add(new BeforePeriodDataxTransform(rptParam));// 本期期初：数量 金额
        transCollector.add(new AfterUnionDataxTransform(rptParam, ctx));// 汇总
        transCollector.add(new AddSumRowDataXTransform(rptParam));// 加汇总行
        transCollector.add(new CalPriceDataXTransform(rptParam)); // 计算均价
    }

    @Override
    public void transformResult(List<IDataTransform> transCollector, ReportDataCtx ctx) {
        transCollector.add(new DoOrderDataSetTransfrom(rptParam, ctx));//根据物料分组排序
    }

    @Override
    public void beforeGroupData(ReportDataCtx ctx) {
        // Group plans are cleared so no grouping plan is applied before the data is grouped.
        ctx.setGroupPlans(null);
    }


    /**
     * 对要显示的列，增强处理
     *
     * @param cols
     * @param ctx
     * @return
     */
    @Override
    public List<AbstractReportColumn> buildShowColumn(List<AbstractReportColumn> cols, ReportDataCtx ctx) {
        // Only the material column becomes a hyperlink; columns that are not ReportColumn
        // instances are skipped.
        for (AbstractReportColumn col : cols) {
            if (col instanceof ReportColumn) {
                ReportColumn rptCol = (ReportColumn) col;
                if (rptCol.getFieldKey().equals("material")) {
                    rptCol.setHyperlink(true);//设置可超链接
                }
            }
        }
        // The helpers change the same list in place, and that same list is returned.
        EstimateSumRptHelper.createMatGoupColumns(rptParam, cols);//增加物料分组
        EstimateSumRptHelper.createDecimalColumns(cols, false);//增加小数位
        EstimateSumRptHelper.createHideColumns(cols);// 隐藏列
        return cols;
    }

    /**
     * Builds a new block with the source block's default values, column maps, entity and type, and
     * sets q as its data filter after the AND below; q is changed in place. Every derived block
     * allows unmatched rows.
     */
    private void addBlockConf(QFilter q, String blockFlag, SrcBlockConf blockConf, List<SrcBlockConf> resultBlocks, ReportDataCtx ctx) {
        SrcBlockConf srcBlockConf = new SrcBlockConf();
        srcBlockConf.setDefVals(blockConf.getDefVals());
        srcBlockConf.setRepoColFullSrcColMap(blockConf.getRepoColFullSrcColMap());
        srcBlockConf.setRepoColSrcColMap(blockConf.getRepoColSrcColMap());
        srcBlockConf.setSrcEntity(blockConf.getSrcEntity());
        srcBlockConf.setType(blockConf.getType());
        // The source block's own data filter, if any, is ANDed into q.
        QFilter uniondataFs = blockConf.getDataFs();
        if (uniondataFs != null) {
            q.and(uniondataFs);
        }
        srcBlockConf.setDataFs(q);
        // The block-flag transform is added only when the new block returns a transform list; if
        // it returns null, the block carries no flag transform.
        List<IDataXTransform> periodOutTransForm = srcBlockConf.getDataTransform();
        if (periodOutTransForm != null) {
            periodOutTransForm.add(new AllBolckDataXTransform(rptParam, blockFlag));
        }
        srcBlockConf.setAllowNotMatch(true);
        resultBlocks.add(srcBlockConf);
    }


    /**
     * Only for the adjustment entity: supplier is mapped to supplier in the short map and to
     * custsupplier in the full map. The maps are changed in place and set back on blockConf; other
     * entities are left unchanged.
     */
    private void setMoreBlockField(String entityNum, SrcBlockConf blockConf) {
        String adjustSupplierName = "custsupplier";
        if ("cal_costadjust_subentity".equals(entityNum)) {// 补充字段供下面操作
            Map<String, String> srcColMap = blockConf.getRepoColSrcColMap();
            srcColMap.put("supplier", "supplier");
            blockConf.setRepoColSrcColMap(srcColMap);
            Map<String, String> repoColFullSrcColMap = blockConf.getRepoColFullSrcColMap();
            repoColFullSrcColMap.put("supplier", adjustSupplierName);
            blockConf.setRepoColFullSrcColMap(repoColFullSrcColMap);
        }
    }



}
