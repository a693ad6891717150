/*
 * Builds the multi-period inventory summary report by filling the hooks of IReportDataHandle with
 * column, filter, source-block and transform settings. setupCtx must run before any other hook,
 * because it reads StockGatherSumReportParam into the reportParam field and every later hook uses
 * that field. setupCtx also adjusts the summary and display key columns and moves the user's
 * common filter from the context onto the parameter. modifyBlocks turns each configured source
 * block into one opening, one in-period and one closing block per selected period, and into
 * receipt and issue blocks from cost records. The union, group and result hooks queue data
 * transforms in a fixed order. buildShowColumn nests the begin, in, out and end amount columns
 * under four captioned group headers.
 */
package kd.fi.cal.report.newreport.stocksumlrpt.handle;

import java.util.ArrayList;
import java.util.HashSet;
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
import kd.bplat.scmc.report.conf.BigTableColConf;
import kd.bplat.scmc.report.conf.SrcBlockConf;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.core.tpl.IReportDataHandle;
import kd.bplat.scmc.report.core.transform.plan.GroupPlan;
import kd.bplat.scmc.report.util.ReportUtil;
import kd.fi.cal.report.newreport.base.AddMaterialCategoryDataxTransform;
import kd.fi.cal.report.newreport.base.CalBaseRptParam;
import kd.fi.cal.report.newreport.stocksumlrpt.BplatReportUtil;
import kd.fi.cal.report.newreport.stocksumlrpt.StockGatherSumReportParam;
import kd.fi.cal.report.newreport.stocksumlrpt.dataxtransform.AddMaterialGroupDataxTransform;
import kd.fi.cal.report.newreport.stocksumlrpt.dataxtransform.AddMaterialGroupInfoDataxTransform;
import kd.fi.cal.report.newreport.stocksumlrpt.dataxtransform.AddMaterialGroupTotalDataxTransform;
import kd.fi.cal.report.newreport.stocksumlrpt.dataxtransform.BeginInConNoinDataxTransform;
import kd.fi.cal.report.newreport.stocksumlrpt.dataxtransform.BeginOutConNoinDataxTransform;
import kd.fi.cal.report.newreport.stocksumlrpt.dataxtransform.ChangeBalDataDataXTransform;
import kd.fi.cal.report.newreport.stocksumlrpt.dataxtransform.ChangeFiledPriceDataxTransform;
import kd.fi.cal.report.newreport.stocksumlrpt.dataxtransform.ChangeFiledYearAndMonthDataxTransform;
import kd.fi.cal.report.newreport.stocksumlrpt.dataxtransform.DeleteFieldDataTransform;
import kd.fi.cal.report.newreport.stocksumlrpt.dataxtransform.FilterCostPeriodsDataxTransform;
import kd.fi.cal.report.newreport.stocksumlrpt.dataxtransform.GroupByPeriodDataxTransform;
import kd.fi.cal.report.newreport.stocksumlrpt.dataxtransform.InConNoinDataxTransform;
import kd.fi.cal.report.newreport.stocksumlrpt.dataxtransform.OnlyShowSumRowDataTransform;
import kd.fi.cal.report.newreport.stocksumlrpt.dataxtransform.OrderSumKeyEmptyDataxTransform;
import kd.fi.cal.report.newreport.stocksumlrpt.dataxtransform.OutConNoinDataxTransform;
import kd.fi.cal.report.newreport.stocksumlrpt.dataxtransform.QtyAmountFilterDataxTransform;
import kd.fi.cal.report.newreport.stocksumlrpt.dataxtransform.QtyAmountFilterGroupByPeriodDataTransform;
import kd.fi.cal.report.newreport.stocksumlrpt.dataxtransform.UnionGroupRowDataxTransform;

/**
 * 核算-存货多期间汇总表
 */
public class StockGatherSumReportHandle implements IReportDataHandle {

    /**
     * Width shared by every material-group code and name column that buildShowColumn creates, one
     * pair per hierarchy level.
     */
    private static final LocaleString width = new LocaleString("100px");
    /**
     * Prefix for the per-level material-group id columns. buildShowColumn appends the level
     * number, so level 1 gives mgid1, and the name column mgname1 reads its text through that id
     * column.
     */
    private String mgIdField = "mgid";
    /**
     * The four captions are loaded through ResManager when the handler instance is created. They
     * become the headers of the four column groups that buildShowColumn appends.
     */
    private LocaleString locale_periodBegin = new LocaleString(getLocale_periodBegin());
    private LocaleString locale_periodIn  = new LocaleString(getLocale_periodIn());
    private LocaleString locale_periodOut = new LocaleString(getLocale_periodOut());
    private LocaleString locale_periodEnd = new LocaleString(getLocale_periodEnd());

    /**
     * Assigned in setupCtx from the context parameter map and read by every other hook, so calling
     * any of them before setupCtx fails on a null reference.
     */
    private StockGatherSumReportParam reportParam;
    /**
     * Caption for the opening-balance column group, looked up by resource key in the fi-cal-report
     * project with the Chinese literal as the default text.
     */
    private String getLocale_periodBegin() {
        return ResManager.loadKDString("期初结存", "StockGatherRptQueryPlugin_21", "fi-cal-report", new Object[0]);
    }

    /**
     * Caption for the in-period receipts column group, loaded the same way as the opening caption.
     */
    private String getLocale_periodIn() {
        return ResManager.loadKDString("本期收入", "StockGatherRptQueryPlugin_22", "fi-cal-report", new Object[0]);
    }

    /**
     * Caption for the in-period issues column group, loaded the same way as the opening caption.
     */
    private String getLocale_periodOut() {
        return ResManager.loadKDString("本期发出", "StockGatherRptQueryPlugin_23", "fi-cal-report", new Object[0]);
    }

    /**
     * Caption for the closing-balance column group, loaded the same way as the opening caption.
     */
    private String getLocale_periodEnd() {
        return ResManager.loadKDString("期末结存", "StockGatherRptQueryPlugin_24", "fi-cal-report", new Object[0]);
    }

    @Override
    public void setupCtx(ReportDataCtx ctx) {
        // This set is changed below through ctx.getSumKeyCols(), and the owner check reads it
        // after the first additions.
        Set<String> sumKeyCols = ctx.getSumKeyCols();
        // Cost account and calculating org are appended only when the user chose at least one
        // summary key, so rows of different accounts or orgs are not merged under one key. An
        // empty set stays empty, and transformResult later treats that as the no-summary-key case.
        if(!sumKeyCols.isEmpty()){
            ctx.getSumKeyCols().add("costaccount");
            ctx.getSumKeyCols().add("calorg");
        }

        // Whenever owner is a summary key and ownertype is not, ownertype is added as well, so
        // owners of different types are kept apart.
        if(BplatReportUtil.hasGroupByName(sumKeyCols, "owner") && !BplatReportUtil.hasGroupByName(sumKeyCols, "ownertype")){
            ctx.getSumKeyCols().add("ownertype");
        }

        // Must come before the flag logic below and before addDefaultGroupField, because both read
        // the parameter.
        reportParam = (StockGatherSumReportParam) ctx.getParam(StockGatherSumReportParam.class.getName());

        // The hide-material-group option stays on only when the user did not also pick group as a
        // display column. For example, option on with group shown gives false.
        boolean notShowMaterialGroup = reportParam.isNotShowMaterialGroup() && !BplatReportUtil.hasGroupByName(ctx.getShowKeyCols(), "group");
        reportParam.setNotShowMaterialGroup(notShowMaterialGroup); // 不显示物料分类
        // Computed before addDefaultGroupField may add group itself, so this flag records only the
        // user's own choice of display columns.
        reportParam.setHasMaterialGroup(BplatReportUtil.hasGroupByName(ctx.getShowKeyCols(), "group")); // 是否有物料分类分组
        reportParam.setSumKeyhasMaterialGroup(BplatReportUtil.hasGroupByName(ctx.getSumKeyCols(), "group")); // 汇总依据是否有物料分类分组

        // Runs after the three flags are set, because it decides from them whether to add the
        // group column.
        addDefaultGroupField(ctx);
        // 表体设置false
        ctx.setShowBlockEntity(false);

        // The fixed filter built from the report parameter is appended to any existing fixed
        // filters, or becomes the whole list when the context has none.
        List<QFilter> fixedFs = ctx.getFixedFs();
        if(fixedFs == null){
            ctx.setFixedFs(getFixedFilter());
        }else {
            fixedFs.addAll(getFixedFilter());
        }
        // The common filter is moved onto the parameter, where null stands for no filter.
        // modifyBlocks attaches it to every generated block as its user filter, so it still
        // applies after the context copy is cleared.
        if(ctx.getCommonFs() != null){
            reportParam.setCommonFilter(ctx.getCommonFs());
        }
        else{
            reportParam.setCommonFilter(null);
        }
        ctx.setCommonFs(null); // 外层过滤条件必须置空 不然参数界面的普通过滤条件 过滤不出数据
    }

    /**
     * Adds the display key columns that every row needs beyond the user's choices: unit, currency,
     * year, month, material number and model, quantity precision and period number. ownertype
     * follows owner, and group is added unless it is hidden or already chosen. With the new
     * balance flag, all big-table dimension columns of calc type A and five more columns are also
     * added.
     */
    private void addDefaultGroupField(ReportDataCtx ctx) {
        // 计量单位
        ctx.getShowKeyCols().add("baseunit");
        // 币别
        ctx.getShowKeyCols().add("currency");
        // 年
        ctx.getShowKeyCols().add("year");
        // 期间
        ctx.getShowKeyCols().add("month");
        // 物料编号
        ctx.getShowKeyCols().add("materialnumber");
        // 规格型号
        ctx.getShowKeyCols().add("materialmodel");
        // 精度
        ctx.getShowKeyCols().add("qtyprecision");
        // Kept as a display key so that rows of different periods are not grouped together.
        ctx.getShowKeyCols().add("periodnumber");

        // Mirrors the summary-key rule in setupCtx: showing owner also shows its type.
        if(BplatReportUtil.hasGroupByName(ctx.getShowKeyCols(), "owner")){
            // 货主类型
            ctx.getShowKeyCols().add("ownertype");
        }

        // Group is added only when it is neither hidden nor already among the user's columns. Both
        // flags were set in setupCtx just before this call.
        boolean notShowMaterialGroup = reportParam.isNotShowMaterialGroup();
        boolean hasMaterialGroup = reportParam.isHasMaterialGroup();
        if(!notShowMaterialGroup && !hasMaterialGroup){
            // 物料分类
            ctx.getShowKeyCols().add("group");
        }

        // Only the new balance source (cal_bal) needs the type A dimension columns from the
        // big-table configuration and the extra status, type, end-period, version and
        // configured-code keys.
        if(reportParam.isNewBalanceFlag()){
            Set<String> allKeyColsA = ReportUtil.filterBigtableCols(ctx.getReportConf(), colConf -> "A".equals(colConf.getCalType())); // 只维度字段，剔除其他字段
            ctx.getShowKeyCols().addAll(allKeyColsA);

            // 库存状态
            ctx.getShowKeyCols().add("invstatus");
            // (等同)库存类型
            ctx.getShowKeyCols().add("invtype");
            // 最终期间
            ctx.getShowKeyCols().add("endperiod");
            // 物料属性版本
            ctx.getShowKeyCols().add("mversion");
            // configuredcode is also mapped onto every cal_bal block in modifyBlocks, and
            // handleBigtableCols always keeps it.
            ctx.getShowKeyCols().add("configuredcode");
        }
    }

    /**
     * Rebuilds the source block list from the configured templates. With the new balance flag off,
     * cal_balance templates are used; with it on, cal_bal templates are used. The first matching
     * template yields opening blocks, the second in-period blocks and the third closing blocks,
     * one per selected period. cal_costrecord templates yield receipt and issue blocks, and
     * optionally earlier transfer blocks. Templates of any other entity, balance templates beyond
     * the third, and balance templates of the unused source are dropped, because only the two
     * result lists are written back.
     */
    @Override
    public void modifyBlocks(List<SrcBlockConf> blockCollector, ReportDataCtx ctx) {
        String srcEntity = null;
        // These flags turn the branches into a sequence. Each matching balance template fills the
        // next stage still open, and once all three are set, later balance templates match no
        // branch and are dropped.
        boolean hasBalanceBeginData = false, hasBalanceInData = false, hasBalanceEndData = false;
        boolean hasCalBeginData = false, hasCalInData = false, hasCalEndData = false;
        // Blocks meant for the cal_balance source. The second list holds blocks for cal_bal.
        // Cost-record blocks go into both lists, and the new balance flag picks one list at the
        // end.
        List<SrcBlockConf> resultBalanceSrcBlocks = new ArrayList<>();
        List<SrcBlockConf> resultBalSrcBlocks = new ArrayList<>();
        for (SrcBlockConf blockConf : blockCollector) {
            srcEntity = blockConf.getSrcEntity();
            // One period list drives all three stages, so each stage yields one block per period.
            // An empty list yields no balance blocks but still marks the stage as done.
            List<Integer> periodNumberList = reportParam.getPeriodNumberList();
            if("cal_balance".equals(srcEntity) && !reportParam.isNewBalanceFlag()){
                if(!hasBalanceBeginData){
                    for (Integer periodNumber : periodNumberList) {
                        SrcBlockConf beginblockConf = new SrcBlockConf();
                        // Each copy takes the template's default values, column maps, entity and
                        // type, plus the user's common filter that setupCtx saved on the
                        // parameter.
                        beginblockConf.setDefVals(blockConf.getDefVals());
                        beginblockConf.setRepoColFullSrcColMap(blockConf.getRepoColFullSrcColMap());
                        beginblockConf.setRepoColSrcColMap(blockConf.getRepoColSrcColMap());
                        beginblockConf.setSrcEntity(blockConf.getSrcEntity());
                        beginblockConf.setType(blockConf.getType());
                        beginblockConf.setUserFs(reportParam.getCommonFilter());

                        // Opening balance for period p: rows that start before p and whose
                        // endperiod is at least p. With p = 5, a row with period 3 and endperiod 5
                        // is included, and a row with period 3 and endperiod 4 is not.
                        QFilter q = new QFilter("period", "<", periodNumber);
                        q.and(new QFilter("endperiod", ">=", periodNumber));
                        // q is handed to the shared cal_balance condition helper before it becomes
                        // the block's data filter, so any conditions the helper adds to it apply
                        // to this block.
                        BplatReportUtil.getCommonQFilter(reportParam, q, "cal_balance");
                        beginblockConf.setDataFs(q);

                        // The period transform is added only when the new block already has a
                        // transform list. With a null list, the block runs without it.
                        List<IDataXTransform> dataXTransforms = beginblockConf.getDataTransform();
                        if(dataXTransforms != null){
                            // Built with this block's period number, so each per-period copy
                            // carries its own period.
                            dataXTransforms.add(new ChangeFiledYearAndMonthDataxTransform(periodNumber));
                        }

                        beginblockConf.setAllowNotMatch(true);
                        resultBalanceSrcBlocks.add(beginblockConf);
                    }
                    // Set even when the period list was empty. The continue moves on to the next
                    // template, so one template never feeds two stages.
                    hasBalanceBeginData = true;
                    continue;
                }
                if(!hasBalanceInData){
                    for (Integer periodNumber : periodNumberList) {
                        SrcBlockConf inblockConf = new SrcBlockConf();
                        inblockConf.setDefVals(blockConf.getDefVals());
                        inblockConf.setRepoColFullSrcColMap(blockConf.getRepoColFullSrcColMap());
                        inblockConf.setRepoColSrcColMap(blockConf.getRepoColSrcColMap());
                        inblockConf.setSrcEntity(blockConf.getSrcEntity());
                        inblockConf.setType(blockConf.getType());
                        inblockConf.setUserFs(reportParam.getCommonFilter());

                        // In-period movement for p: only rows whose period equals p, with no
                        // endperiod condition.
                        QFilter q = new QFilter("period", "=", periodNumber);
                        BplatReportUtil.getCommonQFilter(reportParam, q, "cal_balance");
                        inblockConf.setDataFs(q);

                        List<IDataXTransform> dataXTransforms = inblockConf.getDataTransform();
                        if(dataXTransforms != null){
                            dataXTransforms.add(new ChangeFiledYearAndMonthDataxTransform(periodNumber));
                        }

                        inblockConf.setAllowNotMatch(true);
                        resultBalanceSrcBlocks.add(inblockConf);
                    }
                    hasBalanceInData = true;
                    continue;
                }
                if(!hasBalanceEndData){
                    for (Integer periodNumber : periodNumberList) {
                        SrcBlockConf endblockConf = new SrcBlockConf();
                        endblockConf.setDefVals(blockConf.getDefVals());
                        endblockConf.setRepoColFullSrcColMap(blockConf.getRepoColFullSrcColMap());
                        endblockConf.setRepoColSrcColMap(blockConf.getRepoColSrcColMap());
                        endblockConf.setSrcEntity(blockConf.getSrcEntity());
                        endblockConf.setType(blockConf.getType());
                        endblockConf.setUserFs(reportParam.getCommonFilter());


                        // Closing balance for p: rows that start at or before p and whose
                        // endperiod is after p. With p = 5, the row with period 3 and endperiod 5
                        // counts as opening for 5 but not as closing, while a row with period 5
                        // and endperiod 6 counts as closing.
                        QFilter q = new QFilter("period", "<=", periodNumber);
                        q.and(new QFilter("endperiod", ">", periodNumber));
                        BplatReportUtil.getCommonQFilter(reportParam, q, "cal_balance");
                        endblockConf.setDataFs(q);

                        List<IDataXTransform> dataXTransforms = endblockConf.getDataTransform();
                        if(dataXTransforms != null){
                            dataXTransforms.add(new ChangeFiledYearAndMonthDataxTransform(periodNumber));
                        }

                        endblockConf.setAllowNotMatch(true);
                        resultBalanceSrcBlocks.add(endblockConf);
                    }
                    // This is the last stage, so no continue is needed; the template falls through
                    // to the next loop turn.
                    hasBalanceEndData = true;
                }
            }else if("cal_bal".equals(srcEntity) && reportParam.isNewBalanceFlag()){
                if(!hasCalBeginData){
                    for (Integer periodNumber : periodNumberList) {

                        // The template's column maps gain configuredcode before each copy is made,
                        // so the copies read that column from cal_bal.
                        Map<String, String> srcColMap = blockConf.getRepoColSrcColMap();
                        srcColMap.put("configuredcode", "configuredcode"); // 所属方案编码
                        blockConf.setRepoColSrcColMap(srcColMap);
                        Map<String, String> repoColFullSrcColMap = blockConf.getRepoColFullSrcColMap();
                        repoColFullSrcColMap.put("configuredcode", "configuredcode"); // 所属方案编码
                        blockConf.setRepoColFullSrcColMap(repoColFullSrcColMap);

                        SrcBlockConf beginblockConf = new SrcBlockConf();
                        beginblockConf.setDefVals(blockConf.getDefVals());
                        beginblockConf.setRepoColFullSrcColMap(blockConf.getRepoColFullSrcColMap());
                        beginblockConf.setRepoColSrcColMap(blockConf.getRepoColSrcColMap());
                        beginblockConf.setSrcEntity(blockConf.getSrcEntity());
                        beginblockConf.setType(blockConf.getType());
                        beginblockConf.setUserFs(reportParam.getCommonFilter());

                        QFilter q = new QFilter("period", "<", periodNumber);
                        q.and(new QFilter("endperiod", ">=", periodNumber));
                        // Same condition helper as the old source, called with the cal_bal entity
                        // name.
                        BplatReportUtil.getCommonQFilter(reportParam, q, "cal_bal");
                        beginblockConf.setDataFs(q);

                        List<IDataXTransform> dataXTransforms = beginblockConf.getDataTransform();
                        if(dataXTransforms != null){
                            dataXTransforms.add(new ChangeFiledYearAndMonthDataxTransform(periodNumber));
                            // cal_bal blocks also get ChangeBalDataDataXTransform, built with the
                            // report context and added after the period transform.
                            dataXTransforms.add(new ChangeBalDataDataXTransform(ctx));
                        }

                        beginblockConf.setAllowNotMatch(true);
                        resultBalSrcBlocks.add(beginblockConf);
                    }
                    hasCalBeginData = true;
                    continue;
                }
                // In-period stage for cal_bal, matching the cal_balance rule of period equal to p.
                if(!hasCalInData){
                    for (Integer periodNumber : periodNumberList) {
                        Map<String, String> srcColMap = blockConf.getRepoColSrcColMap();
                        srcColMap.put("configuredcode", "configuredcode"); // 所属方案编码
                        blockConf.setRepoColSrcColMap(srcColMap);
                        Map<String, String> repoColFullSrcColMap = blockConf.getRepoColFullSrcColMap();
                        repoColFullSrcColMap.put("configuredcode", "configuredcode"); // 所属方案编码
                        blockConf.setRepoColFullSrcColMap(repoColFullSrcColMap);

                        SrcBlockConf inblockConf = new SrcBlockConf();
                        inblockConf.setDefVals(blockConf.getDefVals());
                        inblockConf.setRepoColFullSrcColMap(blockConf.getRepoColFullSrcColMap());
                        inblockConf.setRepoColSrcColMap(blockConf.getRepoColSrcColMap());
                        inblockConf.setSrcEntity(blockConf.getSrcEntity());
                        inblockConf.setType(blockConf.getType());
                        inblockConf.setUserFs(reportParam.getCommonFilter());

                        QFilter q = new QFilter("period", "=", periodNumber);
                        BplatReportUtil.getCommonQFilter(reportParam, q, "cal_bal");
                        inblockConf.setDataFs(q);

                        List<IDataXTransform> dataXTransforms = inblockConf.getDataTransform();
                        if(dataXTransforms != null){
                            dataXTransforms.add(new ChangeFiledYearAndMonthDataxTransform(periodNumber));
                            dataXTransforms.add(new ChangeBalDataDataXTransform(ctx));
                        }

                        inblockConf.setAllowNotMatch(true);
                        resultBalSrcBlocks.add(inblockConf);
                    }
                    hasCalInData = true;
                    continue;
                }
                // Closing stage for cal_bal, using the same period and endperiod rule as
                // cal_balance.
                if(!hasCalEndData){
                    for (Integer periodNumber : periodNumberList) {
                        Map<String, String> srcColMap = blockConf.getRepoColSrcColMap();
                        srcColMap.put("configuredcode", "configuredcode"); // 所属方案编码
                        blockConf.setRepoColSrcColMap(srcColMap);
                        Map<String, String> repoColFullSrcColMap = blockConf.getRepoColFullSrcColMap();
                        repoColFullSrcColMap.put("configuredcode", "configuredcode"); // 所属方案编码
                        blockConf.setRepoColFullSrcColMap(repoColFullSrcColMap);

                        SrcBlockConf endblockConf = new SrcBlockConf();
                        endblockConf.setDefVals(blockConf.getDefVals());
                        endblockConf.setRepoColFullSrcColMap(blockConf.getRepoColFullSrcColMap());
                        endblockConf.setRepoColSrcColMap(blockConf.getRepoColSrcColMap());
                        endblockConf.setSrcEntity(blockConf.getSrcEntity());
                        endblockConf.setType(blockConf.getType());
                        endblockConf.setUserFs(reportParam.getCommonFilter());

                        QFilter q = new QFilter("period", "<=", periodNumber);
                        q.and(new QFilter("endperiod", ">", periodNumber));
                        BplatReportUtil.getCommonQFilter(reportParam, q, "cal_bal");
                        endblockConf.setDataFs(q);

                        List<IDataXTransform> dataXTransforms = endblockConf.getDataTransform();
                        if(dataXTransforms != null){
                            dataXTransforms.add(new ChangeFiledYearAndMonthDataxTransform(periodNumber));
                            dataXTransforms.add(new ChangeBalDataDataXTransform(ctx));
                        }

                        endblockConf.setAllowNotMatch(true);
                        resultBalSrcBlocks.add(endblockConf);
                    }
                    hasCalEndData = true;
                }
            }else if("cal_costrecord".equals(srcEntity)){
                // When the range value is empty, the cost-record template yields no blocks at all.
                String mulnojoinsumrange = reportParam.getMulnojoinsumrange();
                if(StringUtils.isNotEmpty(mulnojoinsumrange)){
                    // The range value is checked for the letters A and B, and each letter found
                    // becomes a transtype filter value. A value containing both gives {A, B}, and
                    // a value with neither gives an empty set.
                    Set<String> transtypeSet = new HashSet<>(16);
                    if(mulnojoinsumrange.contains("A")){
                        transtypeSet.add("A");
                    }
                    if(mulnojoinsumrange.contains("B")){
                        transtypeSet.add("B");
                    }

                    /****************************    收入 begin      *****************************/
                    SrcBlockConf inblockConf = new SrcBlockConf();
                    inblockConf.setDefVals(blockConf.getDefVals());
                    inblockConf.setRepoColFullSrcColMap(blockConf.getRepoColFullSrcColMap());
                    inblockConf.setRepoColSrcColMap(blockConf.getRepoColSrcColMap());
                    inblockConf.setSrcEntity(blockConf.getSrcEntity());
                    inblockConf.setType(blockConf.getType());
                    inblockConf.setUserFs(reportParam.getCommonFilter());

                    // Base conditions shared by the in-period receipt and issue blocks: book date
                    // inside the filter range, not split-created, not an initial bill, billstatus
                    // C, plus the material conditions added by the helper.
                    QFilter commonFilter = new QFilter("bookdate", ">=", reportParam.getFilter_startDate());
                    commonFilter.and("bookdate", "<=", reportParam.getFilter_endDate());
                    commonFilter.and("issplitcreate", "=", Boolean.FALSE);
                    commonFilter.and("isinitbill", "=", Boolean.FALSE);
                    commonFilter.and("billstatus", "=", "C");
                    // 物料过滤
                    BplatReportUtil.getCostRecordQFilter(reportParam, commonFilter, "cal_costrecord");

                    QFilter commonInFilter = QFilter.of("1 = 1");

                    // First branch: IN records of the transfer business entities whose transtype
                    // is in the set. It is limited to the chosen business types when any were
                    // chosen. With an empty set, it becomes 1 <> 1 and matches nothing.
                    QFilter commonInFilter1 = QFilter.of("1 = 1");
                    // When this set is non-empty, it restricts every cost-record filter below to
                    // records whose biztype is in it. Null or empty adds no condition.
                    Set<Long> mulnosumbiztypeIdSet = reportParam.getMulnosumbiztypeIdSet(); // 不参与汇总业务类型
                    if(!transtypeSet.isEmpty()){
                        commonInFilter1.and("calbilltype", "=", "IN");

                        if(mulnosumbiztypeIdSet != null && mulnosumbiztypeIdSet.size() > 0){
                            commonInFilter1.and("biztype", "in", mulnosumbiztypeIdSet);
                        }
                        commonInFilter1.and("bizentityobject", "in", BplatReportUtil.getTransBizentityobjectSet()); // 业务单据
                        commonInFilter1.and("transtype", "in", transtypeSet);
                    }else{
                        commonInFilter1 = QFilter.of("1 <> 1");
                    }

                    // Second branch: IN records of the business entities that BplatReportUtil
                    // derives from the range value. If that set is null or empty, the branch is 1
                    // <> 1 and matches nothing.
                    QFilter commonInFilter2 = QFilter.of("1 = 1");
                    Set<String> mulbizbillstrSet = BplatReportUtil.getOtherBizentityobjectSet(mulnojoinsumrange); // 业务单据
                    if(mulbizbillstrSet != null && mulbizbillstrSet.size() > 0){
                        commonInFilter2.and("calbilltype", "=", "IN");

                        if(mulnosumbiztypeIdSet != null && mulnosumbiztypeIdSet.size() > 0){
                            commonInFilter2.and("biztype", "in", mulnosumbiztypeIdSet);
                        }
                        commonInFilter2.and("bizentityobject", "in", mulbizbillstrSet);
                    }else{
                        commonInFilter2 = QFilter.of("1 <> 1");
                    }

                    // Final shape is (branch1 OR branch2) AND base. For example, a range holding
                    // only A with no other entities leaves branch 2 empty, so only IN transfer
                    // records of transtype A within the date range pass.
                    commonInFilter = commonInFilter1.or(commonInFilter2).and(commonFilter);
                    inblockConf.setDataFs(commonInFilter);

                    List<IDataXTransform> dataXTransformsIn = inblockConf.getDataTransform();
                    if(dataXTransformsIn != null){
                        dataXTransformsIn.add(new InConNoinDataxTransform());
                    }
                    inblockConf.setAllowNotMatch(true);
                    // Added to both result lists, so receipts are included whichever balance
                    // source is chosen.
                    resultBalSrcBlocks.add(inblockConf);
                    resultBalanceSrcBlocks.add(inblockConf);
                    /****************************    收入 end      *****************************/


                    /****************************    发出  begin    *****************************/
                    SrcBlockConf outblockConf = new SrcBlockConf();
                    outblockConf.setDefVals(blockConf.getDefVals());
                    outblockConf.setRepoColFullSrcColMap(blockConf.getRepoColFullSrcColMap());
                    outblockConf.setRepoColSrcColMap(blockConf.getRepoColSrcColMap());
                    outblockConf.setSrcEntity(blockConf.getSrcEntity());
                    outblockConf.setType(blockConf.getType());
                    outblockConf.setUserFs(reportParam.getCommonFilter());


                    // The issue block mirrors the receipt block with calbilltype OUT. It reuses
                    // the transtype set, the business-type set, the derived entity set and the
                    // base conditions.
                    QFilter commonOutFilter = QFilter.of("1 = 1");
                    QFilter commonOutFilter1 = QFilter.of("1 = 1");

                    if(!transtypeSet.isEmpty()){
                        commonOutFilter1.and("calbilltype", "=", "OUT");
                        if(mulnosumbiztypeIdSet != null && mulnosumbiztypeIdSet.size() > 0){
                            commonOutFilter1.and("biztype", "in", mulnosumbiztypeIdSet);
                        }
                        commonOutFilter1.and("bizentityobject", "in", BplatReportUtil.getTransBizentityobjectSet()); // 业务单据
                        commonOutFilter1.and("transtype", "in", transtypeSet);
                    }else{
                        // With no A or B in the range, the transfer branch of the issue side also
                        // matches nothing.
                        commonOutFilter1 = QFilter.of("1 <> 1");
                    }

                    QFilter commonOutFilter2 = QFilter.of("1 = 1");
                    if(mulbizbillstrSet != null && mulbizbillstrSet.size() > 0){
                        commonOutFilter2.and("calbilltype", "=", "OUT");
                        if(mulnosumbiztypeIdSet != null && mulnosumbiztypeIdSet.size() > 0){
                            commonOutFilter2.and("biztype", "in", mulnosumbiztypeIdSet);
                        }
                        commonOutFilter2.and("bizentityobject", "in", mulbizbillstrSet); // 业务单据
                    }else{
                        commonOutFilter2 = QFilter.of("1 <> 1");
                    }
                    // Same (branch1 OR branch2) AND base shape as the receipt side, with the same
                    // base filter object combined in.
                    commonOutFilter = commonOutFilter1.or(commonOutFilter2).and(commonFilter);

                    outblockConf.setDataFs(commonOutFilter);
                    List<IDataXTransform> dataXTransformsOut = outblockConf.getDataTransform();
                    if(dataXTransformsOut != null){
                        dataXTransformsOut.add(new OutConNoinDataxTransform());
                    }
                    outblockConf.setAllowNotMatch(true);
                    resultBalSrcBlocks.add(outblockConf);
                    resultBalanceSrcBlocks.add(outblockConf);/****************************    发出  end    *****************************/

                    /****************************    期初收入 begin      *****************************/

                    boolean mulbeginconoutnoindata = reportParam.isMulbeginconoutnoindata();
                    // Optional blocks for transfer records booked before getFilter_endStartDate.
                    // They are built only when the option is on and the range contains A or B.
                    if(mulbeginconoutnoindata){
                        if(mulnojoinsumrange.contains("A") || mulnojoinsumrange.contains("B")){
                            // entryid is added to the template's maps, mapped to the entry.id
                            // path, before these two blocks copy the maps.
                            Map<String, String> srcColMap = blockConf.getRepoColSrcColMap();
                            srcColMap.put("entryid", "entryid");
                            blockConf.setRepoColSrcColMap(srcColMap);
                            Map<String, String> repoColFullSrcColMap = blockConf.getRepoColFullSrcColMap();
                            repoColFullSrcColMap.put("entryid", "entry.id");
                            blockConf.setRepoColFullSrcColMap(repoColFullSrcColMap);

                            SrcBlockConf beginInblockConf = new SrcBlockConf();
                            beginInblockConf.setDefVals(blockConf.getDefVals());
                            beginInblockConf.setRepoColFullSrcColMap(blockConf.getRepoColFullSrcColMap());
                            beginInblockConf.setRepoColSrcColMap(blockConf.getRepoColSrcColMap());
                            beginInblockConf.setSrcEntity(blockConf.getSrcEntity());
                            beginInblockConf.setType(blockConf.getType());
                            beginInblockConf.setUserFs(reportParam.getCommonFilter());

                            // Unlike the in-period blocks, this filter has no lower date bound:
                            // every approved, non-split, non-initial record before
                            // getFilter_endStartDate can pass.
                            QFilter commonBeginInFilter = new QFilter("bookdate", "<", reportParam.getFilter_endStartDate());
                            commonBeginInFilter.and("issplitcreate", "=", Boolean.FALSE);
                            commonBeginInFilter.and("isinitbill", "=", Boolean.FALSE);
                            commonBeginInFilter.and("billstatus", "=", "C");

                            // Fixed to the three transfer bill entities, whatever the range value
                            // holds.
                            Set<String> bizbillstrSet = new HashSet<>(16);
                            bizbillstrSet.add("im_transdirbill");
                            bizbillstrSet.add("im_transoutbill");
                            bizbillstrSet.add("im_transinbill");
                            commonBeginInFilter.and("bizentityobject", "in", bizbillstrSet);
                            commonBeginInFilter.and("calbilltype", "=", "IN");
                            if(mulnosumbiztypeIdSet != null && mulnosumbiztypeIdSet.size() > 0){
                                commonBeginInFilter.and("biztype", "in", mulnosumbiztypeIdSet);
                            }
                            // An empty set would add no condition here. Because of the A-or-B
                            // check above, the set always holds A, B or both when this code runs.
                            if(!transtypeSet.isEmpty()){
                                commonBeginInFilter.and("transtype", "in", transtypeSet);
                            }
                            // 物料过滤
                            BplatReportUtil.getCostRecordQFilter(reportParam, commonBeginInFilter, "cal_costrecord");

                            beginInblockConf.setDataFs(commonBeginInFilter);

                            List<IDataXTransform> dataXTransformsBeginIn = beginInblockConf.getDataTransform();
                            if(dataXTransformsBeginIn != null){
                                // Unlike the in-period transforms, this transform receives the
                                // report parameter.
                                dataXTransformsBeginIn.add(new BeginInConNoinDataxTransform(reportParam));
                            }

                            beginInblockConf.setAllowNotMatch(true);
                            resultBalSrcBlocks.add(beginInblockConf);
                            resultBalanceSrcBlocks.add(beginInblockConf);
                            /****************************    期初收入end      *****************************/

                            SrcBlockConf beginOutblockConf = new SrcBlockConf();
                            beginOutblockConf.setDefVals(blockConf.getDefVals());
                            beginOutblockConf.setRepoColFullSrcColMap(blockConf.getRepoColFullSrcColMap());
                            beginOutblockConf.setRepoColSrcColMap(blockConf.getRepoColSrcColMap());
                            beginOutblockConf.setSrcEntity(blockConf.getSrcEntity());
                            beginOutblockConf.setType(blockConf.getType());
                            beginOutblockConf.setUserFs(reportParam.getCommonFilter());


                            // Same conditions as the opening receipt block, but for OUT records,
                            // with the same three transfer entities.
                            QFilter commonBeginOutFilter = new QFilter("bookdate", "<", reportParam.getFilter_endStartDate());
                            commonBeginOutFilter.and("issplitcreate", "=", Boolean.FALSE);
                            commonBeginOutFilter.and("isinitbill", "=", Boolean.FALSE);
                            commonBeginOutFilter.and("billstatus", "=", "C");
                            bizbillstrSet.add("im_transdirbill");
                            bizbillstrSet.add("im_transoutbill");
                            bizbillstrSet.add("im_transinbill");
                            commonBeginOutFilter.and("bizentityobject", "in", bizbillstrSet);
                            commonBeginOutFilter.and("calbilltype", "=", "OUT");
                            if(mulnosumbiztypeIdSet != null && mulnosumbiztypeIdSet.size() > 0){
                                commonBeginOutFilter.and("biztype", "in", mulnosumbiztypeIdSet);
                            }
                            if(!transtypeSet.isEmpty()){
                                commonBeginOutFilter.and("transtype", "in", transtypeSet);
                            }
                            // 物料过滤
                            BplatReportUtil.getCostRecordQFilter(reportParam, commonBeginOutFilter, "cal_costrecord");

                            beginOutblockConf.setDataFs(commonBeginOutFilter);
                            List<IDataXTransform> dataXTransformsBeginOut = beginOutblockConf.getDataTransform();
                            if(dataXTransformsBeginOut != null){
                                // Built with the report parameter, like the opening receipt
                                // transform.
                                dataXTransformsBeginOut.add(new BeginOutConNoinDataxTransform(reportParam));
                            }

                            beginOutblockConf.setAllowNotMatch(true);
                            resultBalSrcBlocks.add(beginOutblockConf);
                            resultBalanceSrcBlocks.add(beginOutblockConf);
                        }
                    }
                }
            }
        }

        // Only one list is installed, so blocks built for the other balance source are discarded.
        if(reportParam.isNewBalanceFlag()){
            ctx.getReportConf().setSrcBlockConf(resultBalSrcBlocks);
        }else{
            ctx.getReportConf().setSrcBlockConf(resultBalanceSrcBlocks);

        }
    }

    @Override
    public void transFormAfterUnion(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
        transCollector.add(new AddMaterialGroupDataxTransform(ctx)); // 填充物料分类编号
    }

    @Override
    public void beforeGroupData(ReportDataCtx ctx) {
        ctx.getShowKeyCols().clear();
        // 计量单位
        ctx.getShowKeyCols().add("baseunit");
        // 币别
        ctx.getShowKeyCols().add("currency");
        // 年
        ctx.getShowKeyCols().add("year");
        // 期间
        ctx.getShowKeyCols().add("month");

        ctx.getShowKeyCols().add("materialnumber");
        // 规格型号
        ctx.getShowKeyCols().add("materialmodel");
        // 精度
        ctx.getShowKeyCols().add("qtyprecision");
        ctx.getShowKeyCols().add("periodnumber");

        // Same group rule as addDefaultGroupField, using the flags set in setupCtx.
        boolean notShowMaterialGroup = reportParam.isNotShowMaterialGroup();
        boolean hasMaterialGroup = reportParam.isHasMaterialGroup();
        if(!notShowMaterialGroup && !hasMaterialGroup){
            // 物料分类
            ctx.getShowKeyCols().add("group");
        }

        // The string is split on commas and empty pieces are skipped, so "a,,b" adds a and b.
        String[] colsStrs = reportParam.getColsStr().split(",");
        for (String col : colsStrs) {
            if(!StringUtils.isEmpty(col)){
                ctx.getShowKeyCols().add(col);
            }
        }

        // Grouping uses exactly the key set built above, so any column left out of it is not a
        // grouping key.
        ctx.setGroupPlans(new GroupPlan( ctx.getShowKeyCols(),ctx.getShowQtyCols()));
    }

    @Override
    public void transFormAfterGroup(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
        // The parameter is fetched from the context again and cast to its base type for this
        // transform.
        transCollector.add(new AddMaterialCategoryDataxTransform(ctx, (CalBaseRptParam) ctx.getParam(StockGatherSumReportParam.class.getName()))); // 填充物料分类编号、名称
        boolean isGroupByPeriod = reportParam.isGroupByPeriod();
        if(!isGroupByPeriod){
            transCollector.add(new QtyAmountFilterDataxTransform(reportParam)); //数量、金额不响应零值、负负得正，但是按期间分组时，将按期间分组的场景下响应零值、负负得正
        }
        transCollector.add(new ChangeFiledPriceDataxTransform()); // 数量等于零时价格字段作为零
        transCollector.add(new FilterCostPeriodsDataxTransform(reportParam)); // 计算多期间汇总数量
    }

    @Override
    public void transformResult(List<IDataTransform> transCollector, ReportDataCtx ctx) {
        // Null or empty means the user chose no summary keys, because setupCtx adds cost account
        // and org only to a non-empty set.
        Set<String> sumKeyColsSet = ctx.getSumKeyCols();

        boolean isGroupByPeriod = reportParam.isGroupByPeriod();
        // When grouping by period, the period reshaping transform is queued before its filter,
        // which works on the grouped layout.
        if(isGroupByPeriod){
            transCollector.add(new GroupByPeriodDataxTransform(reportParam, ctx)); // 按期间分组时 将期初结存等字段放到同一个字段
            transCollector.add(new QtyAmountFilterGroupByPeriodDataTransform(reportParam)); // 按期间分组的场景下响应零值、负负得正
        }

        boolean hasMaterialGroup = reportParam.isHasMaterialGroup();
        // Material-group totals are used only when group is a user display key and
        // hasMaterialGroupOtherFlag finds none of the other group columns in the keys. Otherwise
        // rows are merged by key, and a separate ordering step is used when no summary key exists.
        if(hasMaterialGroup && !BplatReportUtil.hasMaterialGroupOtherFlag(ctx.getShowKeyCols())){ // 物料分类/[物料分类]父级/[物料分类]顶级父级
            transCollector.add(new AddMaterialGroupInfoDataxTransform(reportParam)); // 填充分类信息
            transCollector.add(new AddMaterialGroupTotalDataxTransform(reportParam, ctx)); //汇总物料分类
        }else{ // 其他维度合并相同行
            if(sumKeyColsSet == null || sumKeyColsSet.size() <= 0){
                transCollector.add(new OrderSumKeyEmptyDataxTransform(reportParam, ctx));
            }else{
                transCollector.add(new UnionGroupRowDataxTransform(reportParam, ctx)); // 合并相同的行
            }

        }

        boolean onlyShowSumRow = reportParam.isOnlyShowSumRow();
        if(onlyShowSumRow){
            transCollector.add(new OnlyShowSumRowDataTransform()); // 只显示合计行数据 期初期初结存信息、期间收入、期间发出、期末结存
        }

        // Queued last, after every other result step.
        transCollector.add(new DeleteFieldDataTransform(ctx, reportParam)); // 删除字段

        reportParam.closeMaterialCategory();
    }

    /**
     * Returns a one-element list holding BplatReportUtil.getFilter with flags true and false.
     * setupCtx either appends it to the context's fixed filters or installs it as the list.
     */
    private List<QFilter> getFixedFilter() {
        List<QFilter> fs = new ArrayList<>();
        fs.add(BplatReportUtil.getFilter(reportParam, true, false));
        return fs;
    }

    @Override
    public List<AbstractReportColumn> buildShowColumn(List<AbstractReportColumn> cols, ReportDataCtx ctx) {

        // Same condition as the totals branch in transformResult, so the level columns appear only
        // when group totals are computed.
        if (reportParam.isHasMaterialGroup() && !BplatReportUtil.hasMaterialGroupOtherFlag(ctx.getShowKeyCols())) {

            // Levels run from 1 to hierarchylevel inclusive, so 0 adds nothing. With 2, the
            // columns mgid1, mgname1, mgid2 and mgname2 are appended in that order.
            int hierarchylevel = reportParam.getHierarchylevel();
            for (int i = 1; i <= hierarchylevel ; i++) {
                ReportColumn materialGroupId = new ReportColumn();

                String msg = String.format(ResManager.loadKDString("%1$s级物料分类编码", "StockGatherRptQueryPlugin_50", "fi-cal-report", new Object[0]), i);
                LocaleString locale_materialGroupNum = new LocaleString(msg);
                materialGroupId.setCaption(locale_materialGroupNum);
                materialGroupId.setWidth(width);
                // mgid
                materialGroupId.setFieldKey(mgIdField + i);
                // FieldType basedata
                materialGroupId.setFieldType("basedata");
                // EntityId bd_materialgroup
                materialGroupId.setEntityId("bd_materialgroup");
                // DisplayProp number
                materialGroupId.setDisplayProp("number");
                // The name column shows the name property of the basedata held in the id column of
                // the same level.
                ReportColumn materialGroupName = ReportColumn.createBaseDataPropColumn("mgname" + i, mgIdField + i, "name");

                String msg1 = String.format(ResManager.loadKDString("%1$s级物料分类名称", "StockGatherRptQueryPlugin_51", "fi-cal-report", new Object[0]), i);
                LocaleString locale_materialGroupName = new LocaleString(msg1);
                materialGroupName.setCaption(locale_materialGroupName);
                materialGroupName.setWidth(width);
                cols.add(materialGroupId);
                cols.add(materialGroupName);
            }
        }

        // Columns are sorted by field key. A key containing periodbegin, periodin, periodout or
        // periodend goes to that list, tested in that order, and every other key stays in the
        // result list in original order.
        List<AbstractReportColumn> reslutcols = new ArrayList<>(cols.size());

        List<AbstractReportColumn> periodbegincols = new ArrayList<>();
        List<AbstractReportColumn> periodincols = new ArrayList<>();
        List<AbstractReportColumn> periodOutcols = new ArrayList<>();
        List<AbstractReportColumn> periodEndcols = new ArrayList<>();

        for (AbstractReportColumn col : cols) {
            // Every column must be a ReportColumn here, including the group columns added above,
            // or the cast throws.
            ReportColumn reportCol = (ReportColumn) col;
            String fieldKey = reportCol.getFieldKey();
            // Columns in each period group get the same zero-display settings. Only the exact qty,
            // price and amount keys also get a field type with a unit or currency field; for
            // example, periodinqty becomes a qty column tied to baseunit.
            if (fieldKey.contains("periodbegin")) {
                reportCol.setNoDisplayScaleZero(false);
                reportCol.setZeroShow(false);
                if ("periodbeginqty".equals(fieldKey)) {
                    reportCol.setFieldType("qty");
                    reportCol.setMeasureUnitField("baseunit");
                }else if("periodbeginprice".equals(fieldKey)){
                    reportCol.setFieldType("price");
                    reportCol.setCurrencyField("currency");
                }else if("periodbeginamount".equals(fieldKey)){
                    reportCol.setFieldType("amount");
                    reportCol.setCurrencyField("currency");
                }
                periodbegincols.add(reportCol);
            } else if (fieldKey.contains("periodin")) {
                reportCol.setNoDisplayScaleZero(false);
                reportCol.setZeroShow(false);
                if ("periodinqty".equals(fieldKey)) {
                    reportCol.setFieldType("qty");
                    reportCol.setMeasureUnitField("baseunit");
                }else if("periodinprice".equals(fieldKey)){
                    reportCol.setFieldType("price");
                    reportCol.setCurrencyField("currency");
                }else if("periodinamount".equals(fieldKey)){
                    reportCol.setFieldType("amount");
                    reportCol.setCurrencyField("currency");
                }
                periodincols.add(reportCol);
            } else if (fieldKey.contains("periodout")) {
                reportCol.setNoDisplayScaleZero(false);
                reportCol.setZeroShow(false);
                if ("periodoutqty".equals(fieldKey)) {
                    reportCol.setFieldType("qty");
                    reportCol.setMeasureUnitField("baseunit");
                }else if("periodoutprice".equals(fieldKey)){
                    reportCol.setFieldType("price");
                    reportCol.setCurrencyField("currency");
                }else if("periodoutamount".equals(fieldKey)){
                    reportCol.setFieldType("amount");
                    reportCol.setCurrencyField("currency");
                }
                periodOutcols.add(reportCol);
            } else if (fieldKey.contains("periodend")) {
                reportCol.setNoDisplayScaleZero(false);
                reportCol.setZeroShow(false);
                if ("periodendqty".equals(fieldKey)) {
                    reportCol.setFieldType("qty");
                    reportCol.setMeasureUnitField("baseunit");
                }else if("periodendprice".equals(fieldKey)){
                    reportCol.setFieldType("price");
                    reportCol.setCurrencyField("currency");
                }else if("periodendamount".equals(fieldKey)){
                    reportCol.setFieldType("amount");
                    reportCol.setCurrencyField("currency");
                }
                periodEndcols.add(reportCol);
            } else {
                // Material-group level columns and dimension columns end up here, ahead of the
                // four group headers.
                reslutcols.add(reportCol);
            }
        }

        // All four headers are appended in the order begin, in, out, end, even when a list is
        // empty. They are added to cols as well, but the caller receives reslutcols.
        ReportColumnGroup begingroupCol = new ReportColumnGroup();
        begingroupCol.setCaption(locale_periodBegin);
        begingroupCol.setFieldKey("periodbegin");
        cols.add(begingroupCol);
        for (AbstractReportColumn beginCol : periodbegincols) {
            begingroupCol.getChildren().add(beginCol);
        }
        reslutcols.add(begingroupCol);

        ReportColumnGroup ingroupCol = new ReportColumnGroup();
        ingroupCol.setCaption(locale_periodIn);
        ingroupCol.setFieldKey("periodin");
        cols.add(ingroupCol);
        for (AbstractReportColumn inCol : periodincols) {
            ingroupCol.getChildren().add(inCol);
        }
        reslutcols.add(ingroupCol);

        ReportColumnGroup outgroupCol = new ReportColumnGroup();
        outgroupCol.setCaption(locale_periodOut);
        outgroupCol.setFieldKey("periodout");
        cols.add(outgroupCol);
        for (AbstractReportColumn outCol : periodOutcols) {
            outgroupCol.getChildren().add(outCol);
        }
        reslutcols.add(outgroupCol);

        ReportColumnGroup endgroupCol = new ReportColumnGroup();
        endgroupCol.setCaption(locale_periodEnd);
        endgroupCol.setFieldKey("periodend");
        cols.add(endgroupCol);
        for (AbstractReportColumn endCol : periodEndcols) {
            endgroupCol.getChildren().add(endCol);
        }
        reslutcols.add(endgroupCol);

        // The returned list has the non-period columns followed by exactly four group headers.
        return reslutcols;
    }

    @Override
    public void handleBigtableCols(Set<String> repoColFilter, ReportDataCtx ctx) {
        Set<String> allKeyColsA = ReportUtil.filterBigtableCols(ctx.getReportConf(), (BigTableColConf colConf) -> "A".equals(colConf.getCalType()));
        Set<String> allKeyColsB = ReportUtil.filterBigtableCols(ctx.getReportConf(), (BigTableColConf colConf) -> "B".equals(colConf.getCalType()));
        Set<String> allKeyColsC = ReportUtil.filterBigtableCols(ctx.getReportConf(), (BigTableColConf colConf) -> "C".equals(colConf.getCalType()));
        repoColFilter.addAll(allKeyColsA);
        repoColFilter.addAll(allKeyColsB);
        repoColFilter.addAll(allKeyColsC);
        repoColFilter.add("configuredcode");
    }
}
