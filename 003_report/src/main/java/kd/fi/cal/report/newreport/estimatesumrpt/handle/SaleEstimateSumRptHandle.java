/*
 * Configures the sales estimate summary report for the scmc report framework. setupCtx reads the
 * report parameter and adds a material-category filter. modifyBlocks then splits every cost record
 * sub-entity source block into seven blocks, each with its own period filter. Every row from a
 * block carries a literal flag in the added "blockflagValue" column. After the blocks are unioned,
 * a fixed chain of transforms is registered, and the displayed columns are adjusted at the end.
 */
package kd.fi.cal.report.newreport.estimatesumrpt.handle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataType;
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
import kd.fi.cal.report.newreport.estimatesumrpt.transform.BeforePeriodDataxTransform;
import kd.fi.cal.report.newreport.estimatesumrpt.transform.CalPriceDataXTransform;
import kd.fi.cal.report.newreport.estimatesumrpt.transform.DoOrderDataSetTransfrom;
import kd.fi.cal.report.newreport.estimatesumrpt.transform.SaleSumAllBolckDataXTransform;

public class SaleEstimateSumRptHandle implements IReportDataHandle {
    /**
     * Assigned in setupCtx and read by every later hook and transform, so setupCtx has to run
     * before them.
     */
    private EstimateSumRptParam rptParam;


    @Override
    public void setupCtx(ReportDataCtx ctx) {
        // Clears the sum key columns and the count key columns, so the framework applies no
        // default key-based summing.
        ctx.setSumKeyCols(null);
        ctx.setSumKeyCols4Count(null);
        rptParam = (EstimateSumRptParam) ctx.getParam(EstimateSumRptParam.class.getName());
        List<QFilter> fixedFs = ctx.getFixedFs();
        // With no fixed filters yet, a new list is created. Otherwise the category filter is
        // appended to the existing list.
        if(fixedFs==null){
            List<QFilter> list=new ArrayList<>();
            list.add(getMatCategories());
            ctx.setFixedFs(list);
        }else{
            fixedFs.add(getMatCategories());
        }
    }

    private QFilter getMatCategories() {
        // Starts from an always-true condition, so the same filter works whether or not categories
        // were chosen. Material is restricted only when at least one category is selected.
        QFilter filter=QFilter.of("1 = 1");
        if(rptParam.getMatcategory()!=null && rptParam.getMatcategory().size()>0){
            filter.and("material", "in", rptParam.getMaterialByMaterialCategory());
        }
        return filter;
    }

    @Override
    public void modifyBlocks(List<SrcBlockConf> blockCollector, ReportDataCtx ctx) {
        String srcEntity = null;
        List<SrcBlockConf> resultBlocks = new ArrayList<>(16);
        // Registers "blockflagValue" as a string column of calc type "C", so that
        // handleBigtableCols keeps it and each block can fill it with its flag.
        List<BigTableColConf> fieldList = ctx.getReportConf().getBigTableColConf();
        BigTableColConf conf = new BigTableColConf();
        conf.setCol("blockflagValue");
        conf.setCalType("C");
        conf.setDataType(DataType.StringType);
        fieldList.add(conf);
        // Only blocks whose source entity is cal_costrecord_subentity produce output. All others
        // are dropped, because the source block list is replaced at the end.
        for (SrcBlockConf blockConf : blockCollector) {
            srcEntity = blockConf.getSrcEntity();
            if ("cal_costrecord_subentity".equals(srcEntity)) {
                 // Each filter below starts from its own copy, because these QFilter objects are
                 // modified in place and would otherwise build up each other's conditions.
                 QFilter baseQ = EstimateSumRptHelper.getBaseFilter(rptParam, true, true);

                //期间出库
                QFilter periodOutQ = EstimateSumRptHelper.getPeriodOutFilter(baseQ.copy(), rptParam);
                QFilter periodWFQ = EstimateSumRptHelper.getPeriodWFFilter(baseQ.copy(), rptParam);
                //期初余额出库
                QFilter beforePeriodOutQ = EstimateSumRptHelper.getBeforePeriodOutFilter(baseQ.copy(), rptParam, false);//期末余额不为零过滤
                QFilter beforePeriodOutWFEndZeroQ = EstimateSumRptHelper.getBeforePeriodOutFilter(baseQ.copy(), rptParam, true);//期末余额为零的期间
                QFilter beforePeriodWFQ = EstimateSumRptHelper.getBeforePeriodWFFilter(baseQ.copy(), rptParam, false);//期末余额不为零的期间
                QFilter beforePeriodWFEndZeroQ = EstimateSumRptHelper.getBeforePeriodWFFilter(baseQ.copy(), rptParam, true);//期末余额为零的期间
                //期初余额
                QFilter initQ = EstimateSumRptHelper.getInitFilter(baseQ.copy(), rptParam);

                addBlockConf(periodOutQ, "periodOut", blockConf, resultBlocks, ctx);
                addBlockConf(periodWFQ, "periodWF", blockConf, resultBlocks, ctx);
                // The non-zero and zero closing-balance variants are loaded as two separate blocks
                // under the same flag, so later transforms treat their rows as one category.
                addBlockConf(beforePeriodOutQ, "beforePDOut", blockConf, resultBlocks, ctx);//期末余额不为零
                addBlockConf(beforePeriodOutWFEndZeroQ, "beforePDOut", blockConf, resultBlocks, ctx);//期末余额为零
                addBlockConf(beforePeriodWFQ, "beforePDWF", blockConf, resultBlocks, ctx);//期末余额不为零
                addBlockConf(beforePeriodWFEndZeroQ, "beforePDWF", blockConf, resultBlocks, ctx);//期末余额为零
                addBlockConf(initQ, "periodInit", blockConf, resultBlocks, ctx);
            }
        }
        // Replaces the configured blocks with the split blocks built above.
        ctx.getReportConf().setSrcBlockConf(resultBlocks);
    }

    @Override
    public void handleBigtableCols(Set<String> repoColFilter, ReportDataCtx ctx) {
        // Keeps every big-table column whose calc type is A, B or C, which includes the added
        // "blockflagValue" column.
        Set<String> allKeyColsA = ReportUtil.filterBigtableCols(ctx.getReportConf(), colConf -> "A".equals(colConf.getCalType()));
        Set<String> allKeyColsB = ReportUtil.filterBigtableCols(ctx.getReportConf(), colConf -> "B".equals(colConf.getCalType()));
        Set<String> allKeyColsC = ReportUtil.filterBigtableCols(ctx.getReportConf(), colConf -> "C".equals(colConf.getCalType()));
        repoColFilter.addAll(allKeyColsA);
        repoColFilter.addAll(allKeyColsB);
        repoColFilter.addAll(allKeyColsC);
    }

    @Override
    public void transFormAfterUnion(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
        // The transforms are appended in this order: block summary, material group and category,
        // period processing, sum row, and then price calculation.
        transCollector.add(new SaleSumAllBolckDataXTransform(rptParam));//汇总汇总数据块
        transCollector.add(new AddMaterialGroupTransform(rptParam, ctx));//添加物料分组
        transCollector.add(new AddMaterialCategoryDataxTransform(ctx, rptParam));//添加物料分类

        transCollector.add(new BeforePeriodDataxTransform(rptParam));
        transCollector.add(new AfterUnionDataxTransform(rptParam, ctx));

        transCollector.add(new AddSumRowDataXTransform(rptParam));
        transCollector.add(new CalPriceDataXTransform(rptParam));
    }

    @Override
    public void transformResult(List<IDataTransform> transCollector, ReportDataCtx ctx) {
        transCollector.add(new DoOrderDataSetTransfrom(rptParam, ctx));
    }

    @Override
    public void beforeGroupData(ReportDataCtx ctx) {
        // Clears the grouping plans, so the framework applies no grouping of its own.
        ctx.setGroupPlans(null);
    }

    @Override
    public List<AbstractReportColumn> buildShowColumn(List<AbstractReportColumn> cols, ReportDataCtx ctx) {
        for (AbstractReportColumn col : cols) {
            if (col instanceof ReportColumn) {
                ReportColumn rptCol = (ReportColumn) col;
                // Only the material column is made a hyperlink. The other columns are left
                // unchanged before the helper adds decimal and hidden columns.
                if (rptCol.getFieldKey().equals("material")) {
                    // 物料可下钻
                    rptCol.setHyperlink(true);
                }
            }
        }
        EstimateSumRptHelper.createDecimalColumns(cols, true);

        EstimateSumRptHelper.createHideColumns(cols);

        return cols;
    }

    private void addBlockConf(QFilter q, String blockFlag, SrcBlockConf blockConf, List<SrcBlockConf> resultBlocks, ReportDataCtx ctx) {
        SrcBlockConf srcBlockConf = new SrcBlockConf();
        // The new block reuses the template block's default values, column mappings, entity and
        // type, so only its filter and flag differ.
        srcBlockConf.setDefVals(blockConf.getDefVals());
        srcBlockConf.setRepoColFullSrcColMap(blockConf.getRepoColFullSrcColMap());
        srcBlockConf.setRepoColSrcColMap(blockConf.getRepoColSrcColMap());
        srcBlockConf.setSrcEntity(blockConf.getSrcEntity());
        srcBlockConf.setType(blockConf.getType());
        // This reads the data filter of the template block, so its restriction is carried over.
        QFilter uniondataFs = blockConf.getDataFs();

        // q is changed in place to add the template's own data filter.
        if (uniondataFs != null) {
            q.and(uniondataFs);
        }
        srcBlockConf.setDataFs(q);
        srcBlockConf.getDataTransform();
        // The mapping is copied because the new block shares the template's map. Putting the flag
        // into the shared map would change the template and every other block built from it.
        Map<String, String> repoColSrcColMap = new HashMap<>(srcBlockConf.getRepoColFullSrcColMap());
        // The flag is mapped as a quoted constant, so each row of this block reads, for example,
        // 'periodOut' in blockflagValue.
        repoColSrcColMap.put("blockflagValue", String.format("'%s'", blockFlag));
        srcBlockConf.setRepoColFullSrcColMap(repoColSrcColMap);
        // Lets the block load even when some report columns have no matching source column.
        srcBlockConf.setAllowNotMatch(true);
        resultBlocks.add(srcBlockConf);
    }



}
