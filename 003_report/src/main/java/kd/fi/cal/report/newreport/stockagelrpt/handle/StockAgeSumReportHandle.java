/*
 * Configures a stock-age summary report for the report framework by reshaping its query context,
 * source blocks, grouping keys and display columns. setupCtx stores the StockAgeReportBplatParam
 * in reportParam, which the later hooks read. It also adds key columns, moves the user's common
 * filter from the context into that parameter, and appends fixed material filters. modifyBlocks
 * rebuilds the source-block list: it splits each cost-record, cost-adjust and cost-diff template
 * into several copies with different date windows and row transforms, and keeps only the balance
 * source that fits the active balance model. beforeGroupData sets the grouping keys, the transform
 * hooks register post-group and result transforms, and buildShowColumn adds one
 * quantity-and-amount column group per age range.
 */
package kd.fi.cal.report.newreport.stockagelrpt.handle;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.orm.query.QFilter;
import kd.bplat.scmc.report.conf.BigTableColConf;
import kd.bplat.scmc.report.conf.SrcBlockConf;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.core.tpl.IReportDataHandle;
import kd.bplat.scmc.report.core.transform.plan.GroupPlan;
import kd.bplat.scmc.report.util.ReportUtil;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.report.newreport.base.AddMaterialCategoryDataxTransform;
import kd.fi.cal.report.newreport.stockagelrpt.StandardRangePriceDataxTransform;
import kd.fi.cal.report.newreport.stockagelrpt.StockAgeReportBplatParam;
import kd.fi.cal.report.newreport.stockagelrpt.StockAgeReportUtil;
import kd.fi.cal.report.newreport.stockagelrpt.dataxtransform.AddSumClassGroupFieldDataTransform;
import kd.fi.cal.report.newreport.stockagelrpt.dataxtransform.AddSumUnClassGroupFieldDataTransform;
import kd.fi.cal.report.newreport.stockagelrpt.dataxtransform.BuildSumDataTransform;
import kd.fi.cal.report.newreport.stockagelrpt.dataxtransform.CalBalPerPeriodEndFieldDataxTransform;
import kd.fi.cal.report.newreport.stockagelrpt.dataxtransform.CalBalancePerPeriodEndFieldDataxTransform;
import kd.fi.cal.report.newreport.stockagelrpt.dataxtransform.CalInitBillFieldDataxTransform;
import kd.fi.cal.report.newreport.stockagelrpt.dataxtransform.ClassifiedMaterialDataTransform;
import kd.fi.cal.report.newreport.stockagelrpt.dataxtransform.CostAdjustBillFieldUnionDataxTransform;
import kd.fi.cal.report.newreport.stockagelrpt.dataxtransform.CostRecordFieldUnUnionDataxTransform;
import kd.fi.cal.report.newreport.stockagelrpt.dataxtransform.CostRecordFieldUnionDataxTransform;
import kd.fi.cal.report.newreport.stockagelrpt.dataxtransform.CostcostdiffBillFieldUnUnionDataxTransform;
import kd.fi.cal.report.newreport.stockagelrpt.dataxtransform.CostcostdiffBillFieldUnionDataxTransform;
import kd.fi.cal.report.newreport.stockagelrpt.dataxtransform.DealAmountFieldDataTransform;
import kd.fi.cal.report.newreport.stockagelrpt.dataxtransform.UpdateUnionFlagDataxTransform;
import kd.fi.cal.report.newreport.stocksumlrpt.BplatReportUtil;

/**
 * 库存账龄报告按汇总计算(bplat使用)
 */
public class StockAgeSumReportHandle implements IReportDataHandle{

    /**
     * Tag passed to StockAgeReportUtil.buildFilterOnlyMaterial when the cost-record blocks build
     * their base filter.
     */
    private static final String COSTRECORD = "costrecord";
    /**
     * Tag passed to buildFilterOnlyMaterial when either balance block builds its filter.
     */
    private static final String BALANCE = "balance";
    /**
     * Read once per handler instance; every cost-record block excludes rows whose biztype is in
     * this set.
     */
    private Set<Long> notUpdBalBizType = CommonSettingHelper.getNotUpdBalBizType();
    /**
     * Captions are loaded once, when the class is initialised, and shared by all instances; the
     * same quantity caption is reused under every age-range group.
     */
    private static final LocaleString locale_qty = new LocaleString(getLocale_qty());
    private static final LocaleString locale_amount = new LocaleString(getLocale_amount());
    /**
     * One fixed width shared by the overall amount column and by each range's quantity and amount
     * columns.
     */
    private static final LocaleString width =  new LocaleString("100px");
    /**
     * Read once per handler instance. When true, only cal_bal blocks become the report's source;
     * when false, only cal_balance blocks do. The choice cannot change during a run.
     */
    private boolean isNewBalance = CalBalanceModelHelper.isNewBalance();
    /**
     * Assigned in setupCtx. All other instance methods dereference it without a null check, so
     * setupCtx has to run before them.
     */
    private StockAgeReportBplatParam reportParam;

    /**
     * Localised caption for each range's quantity column, resolved through a resource key with no
     * format arguments.
     */
    private static String getLocale_qty() {
        return ResManager.loadKDString("数量", "StockAgeRptFormPlugin_7", "fi-cal-report",new Object[0]);
    }

    /**
     * 获取金额列标题
     */
    public static String getLocale_amount() {
        // Looked up through the resource manager on every call, while the static locale_amount
        // field keeps the value taken at class load.
        return ResManager.loadKDString("金额", "StockAgeRptFormPlugin_9","fi-cal-report",new Object[0]);
    }

    /**
     * Must run before the other hooks because it assigns reportParam. It also decides which key
     * columns fall into the union grouping set and which do not.
     */
    @Override
    public void setupCtx(ReportDataCtx ctx){
        // The cast assumes the context holds a StockAgeReportBplatParam under this class name; any
        // other object stored there fails here with a ClassCastException.
        reportParam = (StockAgeReportBplatParam) ctx.getParam(StockAgeReportBplatParam.class.getName());
        //动态字段分组设置
        reportParam.setFilterFields(StockAgeReportUtil.getFilterfields(ctx.getShowKeyCols(), reportParam));
        // The dimension columns added from here to the snapshot below become part of the union
        // grouping set.
        ctx.getShowKeyCols().add("calrange");//计算范围
        ctx.getShowKeyCols().add("materialnumber");//物料编码
        ctx.getShowKeyCols().add("materialmodel");//物料型号
        ctx.getShowKeyCols().add("baseunit");//库存单位
        ctx.getShowKeyCols().add("currency");//本位币
        ctx.getShowKeyCols().add("amtprecision");//精度

        // The snapshot is taken at this point. The union grouping set therefore holds the user's
        // key columns plus the six added above, but none of the columns added next; later
        // additions to the context's key columns do not reach it.
        Set groupUnionStrSet = new HashSet(16);
        groupUnionStrSet.addAll(ctx.getShowKeyCols());
        reportParam.setGroupUnionStrSet(groupUnionStrSet);

        // These columns join the context's keys for the block transforms and grouping, but they
        // stay out of the union set captured above.
        ctx.getShowKeyCols().add("datatype");
        ctx.getShowKeyCols().add("unionflag");
        ctx.getShowKeyCols().add("bizbillentryid");
        ctx.getShowKeyCols().add("billtype");
        ctx.getShowKeyCols().add("bookdate");
        ctx.getShowKeyCols().add("warehouse");
        ctx.getShowKeyCols().add("group");
        ctx.getShowKeyCols().add("location");
        ctx.getShowKeyCols().add("owner");
        ctx.getShowKeyCols().add("storageorg");
        ctx.getShowKeyCols().add("calbilltype");
        ctx.getShowKeyCols().add("assist");
        ctx.getShowKeyCols().add("configuredcode");
        // When the context already has fixed filters, the new ones are appended, so filters placed
        // there earlier are kept.
        List<QFilter> fixedFs = ctx.getFixedFs();
        if(fixedFs == null){
            ctx.setFixedFs(getFixedFilter());
        }else{
            fixedFs.addAll(getFixedFilter());
        }
        // The user's common filter is moved into the parameter and then cleared from the context,
        // so the framework does not apply it globally. modifyBlocks instead hands it to selected
        // blocks as their user filter.
        if (ctx.getCommonFs() != null){
            reportParam.setCommonFilter(ctx.getCommonFs());
        }else {
            reportParam.setCommonFilter(null);
        }
        ctx.setCommonFs(null);
    }

    /**
     * 获取平台过滤器
     */
    private List<QFilter> getFixedFilter() {
        List<QFilter> fs = new ArrayList<>();
        List<QFilter> list = reportParam.getBalanceHeadFilters();
        // A null or empty balance-head list adds nothing, so the result then holds only the
        // material-category filter.
        if (list != null && list.size() > 0){
            for (QFilter qFilter : list) {
                // Renaming changes the parameter's own QFilter objects in place: "materialnumber"
                // becomes "material.number" and "materialmodel" becomes "material.modelnum". Other
                // properties pass through unchanged, and a filter that was already renamed no
                // longer matches either check.
                String property = qFilter.getProperty();
                if ("materialnumber".equals(property)) {
                    qFilter.__setProperty("material.number");
                }else if ("materialmodel".equals(property)){
                    qFilter.__setProperty("material.modelnum");
                }
                fs.add(qFilter);
            }
        }
        //物料分类
        fs.add(getMatCategories());
        return fs;
    }

    /**
     * 物料分类组装成MATERIAL过滤器
     */
    private QFilter getMatCategories() {
        // Starts from an always-true condition so the method always returns a usable filter; with
        // no categories chosen it matches every row.
        QFilter filter = QFilter.of("1 = 1");
        if (reportParam.getMatcategory() != null && reportParam.getMatcategory().size() > 0){
            // The chosen categories are resolved to the material ids they cover, so the
            // restriction is applied on material, not on category.
            filter.and("material", "in", reportParam.getMaterialByMaterialCategory());
        }
        return filter;
    }

    /**
     * Replaces the report's source blocks with a derived list. Each template is either configured
     * in place, split into several copies, or dropped, depending on its entity and the balance
     * model.
     */
    @Override
    public void modifyBlocks(List<SrcBlockConf> blockCollector, ReportDataCtx ctx) {
        String srcEntity = null;
        // Two candidate lists are filled in parallel, and only one becomes the report's source.
        // For example, with isNewBalance true, a cal_balance block matches no branch and is
        // dropped. A cal_bal block lands only in resultBalSrcBlocks, while a
        // cal_costrecord_subentity template contributes its three derived blocks to both lists.
        List<SrcBlockConf> resultBalanceSrcBlocks = new ArrayList<>();
        List<SrcBlockConf> resultBalSrcBlocks = new ArrayList<>();
        // Every template gets the user filter first. A template whose entity matches none of the
        // branches below is added to neither list and so drops out of the report.
        for (SrcBlockConf blockConf: blockCollector) {
            srcEntity = blockConf.getSrcEntity();
            // 用户定义的查询条件
            blockConf.setUserFs(reportParam.getCommonFilter());
            //日结余额表
            if("cal_balance".equals(srcEntity) && !isNewBalance){
                setCalBalanceSrcBlockConf(ctx, resultBalanceSrcBlocks, blockConf);
            }
            // cal_bal
            else if("cal_bal".equals(srcEntity) && isNewBalance){
                //解析balance带过来的维度，并加入到获取数据集合当中
                BplatReportUtil.addNewBalDimCols(ctx, blockConf, reportParam);
                // addNewBalDimCols runs first so the dimension columns it adds are on the block
                // before setCalBalSrcBlockConf reads and copies the block's column maps.
                setCalBalSrcBlockConf(ctx, resultBalSrcBlocks, blockConf);
            }
            // cal_costrecord_subentity
            else if("cal_costrecord_subentity".equals(srcEntity)){
                setCalCostRecordSrcBlockConf(ctx, resultBalanceSrcBlocks, resultBalSrcBlocks, blockConf);
            }
            // cal_costadjustbill
            else if("cal_costadjustbill".equals(srcEntity)){
                setCalCostAdjuestBillSrcBlockConf(ctx, resultBalanceSrcBlocks, resultBalSrcBlocks, blockConf);
            }
            // cal_stdcostdiffbill
            else if("cal_stdcostdiffbill".equals(srcEntity)){
                setCalCostdiffbillSrcBlockConf(ctx, resultBalanceSrcBlocks, resultBalSrcBlocks, blockConf);
            }
            // 期初单据
            else if("cal_initbill".equals(srcEntity)){
                setCalInitBillSrcBlockConf(ctx, resultBalanceSrcBlocks, resultBalSrcBlocks, blockConf);
            }
        }
        // The original blockCollector list is not used as the result; the report configuration
        // gets only the list for the active balance model.
        if (isNewBalance){
            ctx.getReportConf().setSrcBlockConf(resultBalSrcBlocks);
        }else {
            ctx.getReportConf().setSrcBlockConf(resultBalanceSrcBlocks);
        }
    }

    /**
     * 期初单据
     */
    private void setCalInitBillSrcBlockConf(ReportDataCtx ctx, List<SrcBlockConf> resultBalanceSrcBlocks, List<SrcBlockConf> resultBalSrcBlocks, SrcBlockConf blockConf) {
        QFilter dataFs = blockConf.getDataFs();
        // The cost-adjust filter helper is reused as the base condition for opening-balance bills.
        QFilter q = StockAgeReportUtil.getCostAdjustFilter(reportParam);
        // The window is applied to the source column mapped to the report's bookdate, inclusive
        // from intervalStartDate to endDate.
        String ageField = blockConf.getRepoColFullSrcColMap().get("bookdate");
        q.and(ageField,"<=", reportParam.getEndDate());//结束日期
        q.and(ageField,">=", reportParam.getIntervalStartDate());//区间起始日期

        // The new conditions are and-ed onto the template's existing data filter in place, so the
        // template's own restrictions still apply.
        if(dataFs != null){
            dataFs.and(q);
            blockConf.setDataFs(dataFs);
        }else{
            blockConf.setDataFs(q);
        }

        // The field transform is added only when the block exposes a non-null transform list.
        List<IDataXTransform> dataXTransforms = blockConf.getDataTransform();
        if (dataXTransforms != null){
            dataXTransforms.add(new CalInitBillFieldDataxTransform(reportParam));
        }
        // Every block this class builds or keeps is marked with setAllowNotMatch(true).
        blockConf.setAllowNotMatch(true);
        // Opening-balance rows are used under either balance model, so the same block object goes
        // into both lists.
        resultBalanceSrcBlocks.add(blockConf);
        resultBalSrcBlocks.add(blockConf);
    }

    /**
     * 调价单
     */
    private void setCalCostAdjuestBillSrcBlockConf(ReportDataCtx ctx, List<SrcBlockConf> resultBalanceSrcBlocks, List<SrcBlockConf> resultBalSrcBlocks, SrcBlockConf blockConf) {

        // A single QFilter object holds these shared conditions and is and-ed into both derived
        // blocks' filters.
        QFilter commonFilter = StockAgeReportUtil.getCostAdjustFilter(reportParam);
        //物料id过滤
        if(reportParam.getMaterialIds() != null && reportParam.getMaterialIds().size()>0){
            commonFilter.and("entryentity.material","in", reportParam.getMaterialIds());
        }
        // Only bills with isupdatecost equal to "1" and difftype equal to the char 'B' contribute
        // rows.
        commonFilter.and("isupdatecost","=","1");
        commonFilter.and("difftype","=",'B');
        //业务日期和期间信息
        QFilter unionQfilter = new QFilter("bookdate", ">=", reportParam.getStartDate());
        unionQfilter.and("bookdate", "<=", reportParam.getEndDate());
        unionQfilter.and(commonFilter);

        //曾经业务有发生金额
        SrcBlockConf unionFlagblockConf = new SrcBlockConf();
        unionFlagblockConf.setDefVals(blockConf.getDefVals());
        unionFlagblockConf.setRepoColFullSrcColMap(blockConf.getRepoColFullSrcColMap());
        unionFlagblockConf.setRepoColSrcColMap(blockConf.getRepoColSrcColMap());
        unionFlagblockConf.setSrcEntity(blockConf.getSrcEntity());
        unionFlagblockConf.setType(blockConf.getType());
        // This first copy carries the user's common filter; the second copy below sets none.
        unionFlagblockConf.setUserFs(reportParam.getCommonFilter());

        // The template block's own data filter, if any, is combined with the date range.
        QFilter uniondataFs = blockConf.getDataFs();
        if(uniondataFs != null){
            unionQfilter.and(uniondataFs);
        }
        unionFlagblockConf.setDataFs(unionQfilter);

        // Guarded add: with a null transform list, the block gets no field transform.
        List<IDataXTransform> dataXTransforms1 = unionFlagblockConf.getDataTransform();
        if (dataXTransforms1 != null){
            dataXTransforms1.add(new CostAdjustBillFieldUnionDataxTransform(reportParam));
        }
        unionFlagblockConf.setAllowNotMatch(true);
        // Added to both lists because cost-adjust rows feed the report under either balance model.
        resultBalanceSrcBlocks.add(unionFlagblockConf);
        resultBalSrcBlocks.add(unionFlagblockConf);

        // The second copy repeats the same date window and shared conditions, but in a separate
        // top-level filter object.
        QFilter unionTwoQfilter = new QFilter("bookdate", ">=", reportParam.getStartDate());
        unionTwoQfilter.and("bookdate", "<=", reportParam.getEndDate());
        unionTwoQfilter.and(commonFilter);

        //曾经业务发生过
        SrcBlockConf unionTwoFlagblockConf = new SrcBlockConf();
        // The second copy takes the same template properties as the first but is given no user
        // filter.
        unionTwoFlagblockConf.setDefVals(blockConf.getDefVals());
        unionTwoFlagblockConf.setRepoColFullSrcColMap(blockConf.getRepoColFullSrcColMap());
        unionTwoFlagblockConf.setRepoColSrcColMap(blockConf.getRepoColSrcColMap());
        unionTwoFlagblockConf.setSrcEntity(blockConf.getSrcEntity());
        unionTwoFlagblockConf.setType(blockConf.getType());

        QFilter unionTwodataFs = blockConf.getDataFs();
        if(unionTwodataFs != null){
            unionTwoQfilter.and(unionTwodataFs);
        }
        unionTwoFlagblockConf.setDataFs(unionTwoQfilter);

        List<IDataXTransform> dataXTransforms3 = unionTwoFlagblockConf.getDataTransform();
        if (dataXTransforms3 != null){
            dataXTransforms3.add(new CostAdjustBillFieldUnionDataxTransform(reportParam));
            // Added after the field transform. This extra step is the only difference between the
            // two copies' transform lists.
            dataXTransforms3.add(new UpdateUnionFlagDataxTransform());
        }

        unionTwoFlagblockConf.setAllowNotMatch(true);
        resultBalanceSrcBlocks.add(unionTwoFlagblockConf);
        resultBalSrcBlocks.add(unionTwoFlagblockConf);
    }

    /**
     * 差异分摊
     */
    private void setCalCostdiffbillSrcBlockConf(ReportDataCtx ctx, List<SrcBlockConf> resultBalanceSrcBlocks, List<SrcBlockConf> resultBalSrcBlocks, SrcBlockConf blockConf) {

        // Same pattern as the cost-adjust blocks, without the difftype condition, plus a third
        // block with a longer date window.
        QFilter commonFilter = StockAgeReportUtil.getCostAdjustFilter(reportParam);
        //物料id过滤
        if(reportParam.getMaterialIds() != null && reportParam.getMaterialIds().size()>0){
            commonFilter.and("entryentity.material","in", reportParam.getMaterialIds());
        }
        commonFilter.and("isupdatecost", "=", "1");
        //业务日期和期间信息
        QFilter unionQfilter = new QFilter("bookdate", ">=", reportParam.getStartDate());
        unionQfilter.and("bookdate", "<=", reportParam.getEndDate());
        unionQfilter.and(commonFilter);

        //曾经业务有发生金额
        SrcBlockConf unionFlagblockConf = new SrcBlockConf();
        // The first copy carries the user's common filter and only the union field transform.
        unionFlagblockConf.setDefVals(blockConf.getDefVals());
        unionFlagblockConf.setRepoColFullSrcColMap(blockConf.getRepoColFullSrcColMap());
        unionFlagblockConf.setRepoColSrcColMap(blockConf.getRepoColSrcColMap());
        unionFlagblockConf.setSrcEntity(blockConf.getSrcEntity());
        unionFlagblockConf.setType(blockConf.getType());
        unionFlagblockConf.setUserFs(reportParam.getCommonFilter());

        QFilter uniondataFs = blockConf.getDataFs();
        if(uniondataFs != null){
            unionQfilter.and(uniondataFs);
        }
        unionFlagblockConf.setDataFs(unionQfilter);

        List<IDataXTransform> dataXTransforms1 = unionFlagblockConf.getDataTransform();
        if (dataXTransforms1 != null){
            dataXTransforms1.add(new CostcostdiffBillFieldUnionDataxTransform(reportParam));
        }
        unionFlagblockConf.setAllowNotMatch(true);
        resultBalanceSrcBlocks.add(unionFlagblockConf);
        resultBalSrcBlocks.add(unionFlagblockConf);

        // The third copy, unlike the other two, filters on the mapped source column for bookdate
        // and starts at intervalStartDate instead of startDate.
        String ageField = blockConf.getRepoColFullSrcColMap().get("bookdate");
        QFilter unUnionQfilter = new QFilter(ageField,">=", reportParam.getIntervalStartDate());
        unUnionQfilter.and(ageField,"<=", reportParam.getEndDate());
        unUnionQfilter.and(commonFilter);
        //曾经业务无发生金额
        SrcBlockConf unUnionblockConf = new SrcBlockConf();
        unUnionblockConf.setDefVals(blockConf.getDefVals());
        unUnionblockConf.setRepoColFullSrcColMap(blockConf.getRepoColFullSrcColMap());
        unUnionblockConf.setRepoColSrcColMap(blockConf.getRepoColSrcColMap());
        unUnionblockConf.setSrcEntity(blockConf.getSrcEntity());
        unUnionblockConf.setType(blockConf.getType());
        unUnionblockConf.setUserFs(reportParam.getCommonFilter());

        QFilter unUniondataFs = blockConf.getDataFs();
        if(unUniondataFs != null){
            unUnionQfilter.and(unUniondataFs);
        }
        unUnionblockConf.setDataFs(unUnionQfilter);

        List<IDataXTransform> dataXTransforms2 = unUnionblockConf.getDataTransform();
        if (dataXTransforms2 != null){
            // This is the only one of the three cost-diff blocks that uses the un-union field
            // transform.
            dataXTransforms2.add(new CostcostdiffBillFieldUnUnionDataxTransform(reportParam));
        }
        unUnionblockConf.setAllowNotMatch(true);
        // Each cost-diff template therefore yields three blocks, and each one goes into both
        // lists.
        resultBalanceSrcBlocks.add(unUnionblockConf);
        resultBalSrcBlocks.add(unUnionblockConf);

        // The last copy reuses the report window and the shared conditions, without a user filter.
        QFilter unionTwoQfilter = new QFilter("bookdate", ">=", reportParam.getStartDate());
        unionTwoQfilter.and("bookdate", "<=", reportParam.getEndDate());
        unionTwoQfilter.and(commonFilter);

        //曾经业务发生过
        SrcBlockConf unionTwoFlagblockConf = new SrcBlockConf();
        unionTwoFlagblockConf.setDefVals(blockConf.getDefVals());
        unionTwoFlagblockConf.setRepoColFullSrcColMap(blockConf.getRepoColFullSrcColMap());
        unionTwoFlagblockConf.setRepoColSrcColMap(blockConf.getRepoColSrcColMap());
        unionTwoFlagblockConf.setSrcEntity(blockConf.getSrcEntity());
        unionTwoFlagblockConf.setType(blockConf.getType());

        QFilter unionTwodataFs = blockConf.getDataFs();
        if(unionTwodataFs != null){
            unionTwoQfilter.and(unionTwodataFs);
        }
        unionTwoFlagblockConf.setDataFs(unionTwoQfilter);

        List<IDataXTransform> dataXTransforms3 = unionTwoFlagblockConf.getDataTransform();
        if (dataXTransforms3 != null){
            dataXTransforms3.add(new CostcostdiffBillFieldUnionDataxTransform(reportParam));
            // As with cost-adjust bills, this copy differs from the first only by the union-flag
            // step appended after the field transform.
            dataXTransforms3.add(new UpdateUnionFlagDataxTransform());
        }
        unionTwoFlagblockConf.setAllowNotMatch(true);
        resultBalanceSrcBlocks.add(unionTwoFlagblockConf);
        resultBalSrcBlocks.add(unionTwoFlagblockConf);
    }

    /**
     * 核算成本记录
     */
    private void setCalCostRecordSrcBlockConf(ReportDataCtx ctx,List<SrcBlockConf> resultBalanceSrcBlocks, List<SrcBlockConf> resultBalSrcBlocks, SrcBlockConf blockConf) {
        // Base filter for all three cost-record blocks. Each condition appended below is and-ed
        // onto this one object, which every block then includes.
        QFilter commonFilter = StockAgeReportUtil.buildFilterOnlyMaterial(COSTRECORD,reportParam);
        // 非拆单生成
        commonFilter.and("issplitcreate","=",false);
        //是否期初
        commonFilter.and("isinitbill","=",false);
        // Records whose business type is in the set read at construction are left out of every
        // cost-record block.
        commonFilter.and("biztype","not in", notUpdBalBizType);
        //库存变动视角
        commonFilter.and("entry.invtype.isforwardamount", "=", true);
        // Only records whose billstatus is "C" are read.
        QFilter billStatusf = new QFilter("billstatus", "=", "C");
        commonFilter.and(billStatusf);

        //业务日期和期间信息
        //期末结余
        QFilter unionQfilter = new QFilter("bookdate", "<=", new Timestamp(reportParam.getEndDate().getTime()));


        //曾经业务有发生金额
        unionQfilter.and("bookdate", ">=", reportParam.getStartDate());
        // The first block covers startDate to endDate on bookdate and carries the user's common
        // filter.
        unionQfilter.and(commonFilter);

        SrcBlockConf unionFlagblockConf = new SrcBlockConf();
        unionFlagblockConf.setDefVals(blockConf.getDefVals());
        unionFlagblockConf.setRepoColFullSrcColMap(blockConf.getRepoColFullSrcColMap());
        unionFlagblockConf.setRepoColSrcColMap(blockConf.getRepoColSrcColMap());
        unionFlagblockConf.setSrcEntity(blockConf.getSrcEntity());
        unionFlagblockConf.setType(blockConf.getType());
        unionFlagblockConf.setUserFs(reportParam.getCommonFilter());

        QFilter uniondataFs = blockConf.getDataFs();
        if(uniondataFs != null){
            unionQfilter.and(uniondataFs);
        }
        unionFlagblockConf.setDataFs(unionQfilter);

        List<IDataXTransform> dataXTransforms1 = unionFlagblockConf.getDataTransform();
        if (dataXTransforms1 != null){
            // This transform also receives the context, unlike the un-union transform used by the
            // second block.
            dataXTransforms1.add(new CostRecordFieldUnionDataxTransform(reportParam, ctx));
        }
        unionFlagblockConf.setAllowNotMatch(true);
        resultBalanceSrcBlocks.add(unionFlagblockConf);
        resultBalSrcBlocks.add(unionFlagblockConf);


        // The second block filters on the mapped source column for bookdate and reaches back to
        // intervalStartDate.
        String ageField = blockConf.getRepoColFullSrcColMap().get("bookdate");
        QFilter unUnionQfilter = new QFilter(ageField,"<=", reportParam.getEndDate());
        unUnionQfilter.and(ageField,">=",reportParam.getIntervalStartDate());
        // Only this block adds an explicit condition on entry.material for the chosen material
        // ids.
        if(reportParam.getMaterialIds() != null && reportParam.getMaterialIds().size()>0){
            unUnionQfilter.and("entry.material","in", reportParam.getMaterialIds());
        }
        // 只取数量为正的入库单和数量为负的出库单
        QFilter billTypeFilter = QFilter.of("calbilltype = 'IN' and entry.baseqty > 0");
        billTypeFilter.or(QFilter.of("calbilltype = 'OUT' and entry.baseqty < 0"));
        unUnionQfilter.and(billTypeFilter);
        // The shared base conditions are added last, after the window, material and direction
        // conditions.
        unUnionQfilter.and(commonFilter);
        //曾经业务无发生金额
        SrcBlockConf unUnionblockConf = new SrcBlockConf();
        unUnionblockConf.setDefVals(blockConf.getDefVals());
        unUnionblockConf.setRepoColFullSrcColMap(blockConf.getRepoColFullSrcColMap());
        unUnionblockConf.setRepoColSrcColMap(blockConf.getRepoColSrcColMap());
        unUnionblockConf.setSrcEntity(blockConf.getSrcEntity());
        unUnionblockConf.setType(blockConf.getType());
        unUnionblockConf.setUserFs(reportParam.getCommonFilter());

        QFilter unUniondataFs = blockConf.getDataFs();
        if(unUniondataFs != null){
            unUnionQfilter.and(unUniondataFs);
        }
        unUnionblockConf.setDataFs(unUnionQfilter);

        List<IDataXTransform> dataXTransforms2 = unUnionblockConf.getDataTransform();
        if (dataXTransforms2 != null){
            // The un-union transform is built from the parameter alone, without the context.
            dataXTransforms2.add(new CostRecordFieldUnUnionDataxTransform(reportParam));
        }
        unUnionblockConf.setAllowNotMatch(true);
        resultBalanceSrcBlocks.add(unUnionblockConf);
        resultBalSrcBlocks.add(unUnionblockConf);

        // The third block repeats the first block's window and shared conditions in a new filter
        // object, without a user filter.
        QFilter unionTwoQfilter = new QFilter("bookdate", "<=", new Timestamp(reportParam.getEndDate().getTime()));
        unionTwoQfilter.and("bookdate", ">=", reportParam.getStartDate());
        unionTwoQfilter.and(commonFilter);

        //曾经业务发生过
        SrcBlockConf unionFlagTwoblockConf = new SrcBlockConf();
        unionFlagTwoblockConf.setDefVals(blockConf.getDefVals());
        unionFlagTwoblockConf.setRepoColFullSrcColMap(blockConf.getRepoColFullSrcColMap());
        unionFlagTwoblockConf.setRepoColSrcColMap(blockConf.getRepoColSrcColMap());
        unionFlagTwoblockConf.setSrcEntity(blockConf.getSrcEntity());
        unionFlagTwoblockConf.setType(blockConf.getType());

        QFilter unionTwodataFs = blockConf.getDataFs();
        if(unionTwodataFs != null){
            unionTwoQfilter.and(unionTwodataFs);
        }
        unionFlagTwoblockConf.setDataFs(unionTwoQfilter);

        List<IDataXTransform> dataXTransforms3 = unionFlagTwoblockConf.getDataTransform();
        if (dataXTransforms3 != null){
            // Same field transform as the first block, followed by the union-flag step that only
            // this copy has.
            dataXTransforms3.add(new CostRecordFieldUnionDataxTransform(reportParam,ctx));
            dataXTransforms3.add(new UpdateUnionFlagDataxTransform());
        }

        unionFlagTwoblockConf.setAllowNotMatch(true);
        resultBalanceSrcBlocks.add(unionFlagTwoblockConf);
        resultBalSrcBlocks.add(unionFlagTwoblockConf);
    }

    /**
     * 取即时余额表的cal_bal，新库存余额表
     */
    private void setCalBalSrcBlockConf(ReportDataCtx ctx,List<SrcBlockConf> resultBalSrcBlocks, SrcBlockConf blockConf) {

        // Read before the period conditions below are added, so a null value means the template
        // had no data filter.
        QFilter dataFs = blockConf.getDataFs();
        Map<String, String> srcColMap = blockConf.getRepoColSrcColMap();
        // mversion is mapped to itself in both column maps. The maps are changed in place and
        // written back, so the copy built below also gets this mapping.
        srcColMap.put("mversion","mversion");
        blockConf.setRepoColSrcColMap(srcColMap);
        Map<String, String> repoColFullSrcColMap = blockConf.getRepoColFullSrcColMap();
        repoColFullSrcColMap.put("mversion","mversion");
        blockConf.setRepoColFullSrcColMap(repoColFullSrcColMap);

        // Selects balance rows whose validity spans the start period: period must lie before it
        // and endperiod at or after it. For example, with start period 5, a row with period 3 and
        // endperiod 7 matches, while one with period 5 or with endperiod 4 does not.
        QFilter q = StockAgeReportUtil.buildFilterOnlyMaterial(BALANCE,reportParam);
        q.and("period", "<", Integer.valueOf(reportParam.getStartPeriod()));
        q.and("endperiod", ">=", Integer.valueOf(reportParam.getStartPeriod()));
        //库存变动视角
        q.and("invtype.isforwardamount", "=", true);

        // The period conditions are and-ed onto the template's own filter in place when it has
        // one; otherwise they become the block's filter.
        if (dataFs != null) {
            dataFs.and(q);
            blockConf.setDataFs(dataFs);
        } else {
            blockConf.setDataFs(q);
        }

        List<IDataXTransform> dataXTransforms = blockConf.getDataTransform();
        if (dataXTransforms != null){
            // The template itself is kept as the first cal_bal block, with only the period-end
            // field transform.
            dataXTransforms.add(new CalBalPerPeriodEndFieldDataxTransform(reportParam, ctx));
        }
        blockConf.setAllowNotMatch(true);
        resultBalSrcBlocks.add(blockConf);

        // The second block reads the same cal_bal rows. It is given the very filter object now on
        // blockConf, so a later change to that object affects both blocks.
        SrcBlockConf unUnionblockConf = new SrcBlockConf();
        unUnionblockConf.setDefVals(blockConf.getDefVals());
        unUnionblockConf.setRepoColFullSrcColMap(blockConf.getRepoColFullSrcColMap());
        unUnionblockConf.setRepoColSrcColMap(blockConf.getRepoColSrcColMap());
        unUnionblockConf.setSrcEntity(blockConf.getSrcEntity());
        unUnionblockConf.setType(blockConf.getType());
        unUnionblockConf.setDataFs(blockConf.getDataFs());

        List<IDataXTransform> dataXTransforms1 = unUnionblockConf.getDataTransform();
        if (dataXTransforms1 != null){
            dataXTransforms1.add(new CalBalPerPeriodEndFieldDataxTransform(reportParam, ctx));
            // Only this copy gets the union-flag step after the period-end field transform.
            dataXTransforms1.add(new UpdateUnionFlagDataxTransform());
        }
        unUnionblockConf.setAllowNotMatch(true);
        // Both cal_bal blocks go only to the new-model list.
        resultBalSrcBlocks.add(unUnionblockConf);
    }

    /**
     * 取即时余额表的cal_balance，现有库存余额表
     */
    private void setCalBalanceSrcBlockConf(ReportDataCtx ctx, List<SrcBlockConf> resultBalanceSrcBlocks, SrcBlockConf blockConf) {
        // Same two-block pattern as cal_bal, for the existing balance table, without the mversion
        // mapping and using CalBalancePerPeriodEndFieldDataxTransform.
        QFilter dataFs = blockConf.getDataFs();
        QFilter q = StockAgeReportUtil.buildFilterOnlyMaterial(BALANCE,reportParam);
        q.and("period", "<", Integer.valueOf(reportParam.getStartPeriod()));
        q.and("endperiod", ">=", Integer.valueOf(reportParam.getStartPeriod()));
        //库存变动视角
        q.and("invtype.isforwardamount", "=", true);

        if (dataFs != null) {
            dataFs.and(q);
            blockConf.setDataFs(dataFs);
        } else {
            blockConf.setDataFs(q);
        }
        List<IDataXTransform> dataXTransforms = blockConf.getDataTransform();
        if (dataXTransforms != null){
            dataXTransforms.add(new CalBalancePerPeriodEndFieldDataxTransform(reportParam, ctx));
        }
        blockConf.setAllowNotMatch(true);
        // The template becomes the first cal_balance block and goes only to the list used when
        // isNewBalance is false.
        resultBalanceSrcBlocks.add(blockConf);
        SrcBlockConf unUnionblockConf = new SrcBlockConf();

        unUnionblockConf.setDefVals(blockConf.getDefVals());
        unUnionblockConf.setRepoColFullSrcColMap(blockConf.getRepoColFullSrcColMap());
        unUnionblockConf.setRepoColSrcColMap(blockConf.getRepoColSrcColMap());
        unUnionblockConf.setSrcEntity(blockConf.getSrcEntity());
        unUnionblockConf.setType(blockConf.getType());
        // The copy shares the template's filter object, which already includes the period
        // conditions added above.
        unUnionblockConf.setDataFs(blockConf.getDataFs());

        List<IDataXTransform> dataXTransforms1 = unUnionblockConf.getDataTransform();
        if (dataXTransforms1 != null){
            dataXTransforms1.add(new CalBalancePerPeriodEndFieldDataxTransform(reportParam, ctx));
            // As with cal_bal, only this copy appends the union-flag step.
            dataXTransforms1.add(new UpdateUnionFlagDataxTransform());
        }
        unUnionblockConf.setAllowNotMatch(true);
        resultBalanceSrcBlocks.add(unUnionblockConf);
    }

    /**
     * Completes the grouping keys and installs the group plan. Keys added to the context after
     * this hook are not part of the plan.
     */
    @Override
    public void beforeGroupData(ReportDataCtx ctx) {
        //获取公共分组字段
        String groupStr = StockAgeReportUtil.getCommonGroupBy(false,ctx.getShowKeyCols());
        // The filter-field keys computed in setupCtx are appended to the common group-by list.
        String filterFields = reportParam.getFilterFields();
        if (!StringUtils.isEmpty(filterFields)){
            groupStr = groupStr + "," + filterFields;
        }
        // For example, an empty common list and filterFields "lot" give ",lot", which splits into
        // "" and "lot"; the empty piece is skipped, so only "lot" is added as a key.
        String [] groups = groupStr.split(",");
        for(String group : groups){
            if (!StringUtils.isEmpty(group)){
                ctx.getShowKeyCols().add(group);
            }
        }
        //获取横向取数放到分组时推送
        Set<String> allKeyCols =  ReportUtil.filterBigtableCols(ctx.getReportConf(), cl -> {
            // Only big-table columns whose calType is "A" become grouping keys here;
            // handleBigtableCols also admits "B" and "C" columns to the column filter.
            BigTableColConf col =  (BigTableColConf) cl;
            return "A".equals(col.getCalType());
        });

        ctx.getShowKeyCols().addAll(allKeyCols);
        // These value and dimension columns are grouped on too, so rows that differ in them stay
        // separate.
        ctx.getShowKeyCols().add("dividebasisvalue");
        ctx.getShowKeyCols().add("caldimensionvalue");
        //取两个维度
        ctx.getShowKeyCols().add("caldimension");
        ctx.getShowKeyCols().add("dividebasis");

        // This second snapshot is taken after all keys above are added, so it holds them on top of
        // whatever key columns the context had at setupCtx.
        Set groupUnUnionStrSet = new HashSet(16);
        groupUnUnionStrSet.addAll(ctx.getShowKeyCols());
        reportParam.setGroupUnUnionStrSet(groupUnUnionStrSet);

        // The plan is built from the context's final key and quantity columns.
        ctx.setGroupPlans(new GroupPlan(ctx.getShowKeyCols(), ctx.getShowQtyCols()));
    }

    /**
     * Registers the post-group transforms, with the price transform ahead of the material-category
     * transform.
     */
    @Override
    public void transFormAfterGroup(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
        transCollector.add(new StandardRangePriceDataxTransform(reportParam));
        transCollector.add(new AddMaterialCategoryDataxTransform(ctx, reportParam));
    }

    @Override
    public void handleBigtableCols(Set<String> repoColFilter, ReportDataCtx ctx) {
        // Big-table columns of calType "A", "B" and "C" are all admitted to the column filter.
        Set<String> allKeyColsA =  ReportUtil.filterBigtableCols(ctx.getReportConf(), cl -> {
            BigTableColConf col =  (BigTableColConf) cl;
            return "A".equals(col.getCalType());
        });
        //取横向分类
        Set<String> allKeyColsB =  ReportUtil.filterBigtableCols(ctx.getReportConf(), cl -> {
            BigTableColConf col =  (BigTableColConf) cl;
            return "B".equals(col.getCalType());
        });
        //获取计算列
        Set<String> allKeyColsC =  ReportUtil.filterBigtableCols(ctx.getReportConf(), cl -> {
            BigTableColConf col =  (BigTableColConf) cl;
            return "C".equals(col.getCalType());
        });

        repoColFilter.addAll(allKeyColsA);
        repoColFilter.addAll(allKeyColsB);
        repoColFilter.addAll(allKeyColsC);
        // mversion is always admitted, matching the mapping that setCalBalSrcBlockConf adds to
        // cal_bal blocks.
        repoColFilter.add("mversion");
        //现有库存和新库存其它维度
        repoColFilter.addAll(reportParam.getOtherBalDims());
    }

    /**
     * Registers the result transforms in a fixed order: sum rows, amount fields, material
     * classification, then one group-field transform.
     */
    @Override
    public void transformResult(List<IDataTransform> transCollector, ReportDataCtx ctx) {
        //对于合计项的数据做出调整
        transCollector.add(new BuildSumDataTransform(reportParam, ctx));
        //处理金额字段
        transCollector.add(new DealAmountFieldDataTransform(reportParam));
        //增加物料分类数据显示
        transCollector.add(new ClassifiedMaterialDataTransform(reportParam));
        
        // Exactly one group-field transform is registered, always last: the classified variant
        // when only summary rows are shown, otherwise the unclassified one.
        boolean onlyShowSumRow = reportParam.isOnlyShowSumRow();
        if(onlyShowSumRow){
            transCollector.add(new AddSumClassGroupFieldDataTransform(reportParam));
        }else {
            transCollector.add(new AddSumUnClassGroupFieldDataTransform(reportParam));
        }
        // Called once all result transforms have been registered.
        reportParam.closeMaterialCategory();
    }

    /**
     * Adds the overall amount column and the age-range groups to the given columns, then hides the
     * currency and precision columns.
     */
    @Override
    public List<AbstractReportColumn> buildShowColumn(List<AbstractReportColumn> cols , ReportDataCtx ctx) {
        //动态参数分组
        Map<String, String> rangeColumns = getFieldKey(reportParam.getSbInvageGroup(), "range");
        //添加动态分组列
        addColums(cols,rangeColumns);
        //隐藏币别和精度列
        for(AbstractReportColumn col : cols){
            // The hide check runs after the range columns are added and looks only at top-level
            // ReportColumn entries, so the quantity and amount children inside each
            // ReportColumnGroup are not examined.
            if(col instanceof ReportColumn){
                ReportColumn column = (ReportColumn) col;
                if("currency".equals(column.getFieldKey()) || "amtprecision".equals(column.getFieldKey())){
                    column.setHide(true);
                }
            }
        }
        // Returns the same list it received, changed in place.
        return cols;
    }

    /**
     * 动态参数分组取值
     */
    private Map<String, String> getFieldKey(StringBuffer sbInvageGroup, String setFieldKeyPrefix) {
        // A null buffer yields null, which addColums treats as having no ranges.
        if(sbInvageGroup == null)
            return null;
        // For example, "0-30,31-60,>60" maps range0 to "0-30", range1 to "31-60" and range2 to
        // ">60".
        String[] captions = sbInvageGroup.toString().split(",");
        if(captions.length==0)
            return null;
        int length = captions.length;
        // The TreeMap orders keys as strings, so with eleven or more ranges range10 sorts before
        // range2. addColums reads by index rather than map order, so the column order still
        // follows the caption order.
        Map<String, String> fieldKeyAndNameMap = new TreeMap<>();

        for (int i=0;i<length;i++) {

            fieldKeyAndNameMap.put(setFieldKeyPrefix + i, captions[i]);
        }
        return fieldKeyAndNameMap;
    }

    /**
     * 动态参数分组列生成
     */
    private List<AbstractReportColumn> addColums(List<AbstractReportColumn> columns,
                                                 Map<String, String> fieldKeyAndNameMap) {
        // The overall amount column is always added first, even when no range map is given.
        ReportColumn amount = new ReportColumn();
        amount.setCaption(locale_amount);
        amount.setWidth(width);
        amount.setFieldKey("amount");
        amount.setFieldType("amount");
        amount.setZeroShow(false);
        amount.setNoDisplayScaleZero(false);
        amount.setCurrencyField("currency");
        columns.add(amount);
        if (fieldKeyAndNameMap != null) {
            String prefix = "range";
            // Keys are rebuilt as range0 to range(n-1) and must use the same prefix that
            // buildShowColumn passes to getFieldKey; any other prefix would find only null
            // captions.
            for (int i = 0; i < fieldKeyAndNameMap.size(); i++) {
                String entryKey = prefix + i;
                String entryVal = fieldKeyAndNameMap.get(entryKey);
                ReportColumnGroup groupCol = new ReportColumnGroup();
                groupCol.setCaption(new LocaleString(entryVal));
                groupCol.setFieldKey(entryKey);
                columns.add(groupCol);

                // Each range's group column, keyed rangeN, gets two children: rangeNqty, shown in
                // the baseunit field's unit, and rangeNamount, shown in the currency field's
                // currency. For example, range0 holds range0qty and range0amount.
                ReportColumn qty = new ReportColumn();
                qty.setCaption(locale_qty);
                qty.setWidth(width);
                qty.setFieldKey(entryKey + "qty");
                qty.setFieldType("qty");
                qty.setZeroShow(false);
                qty.setNoDisplayScaleZero(false);
                qty.setMeasureUnitField("baseunit");
                ReportColumn actualAmount = new ReportColumn();
                actualAmount.setCaption(locale_amount);
                actualAmount.setWidth(width);
                actualAmount.setFieldKey(entryKey + "amount");
                actualAmount.setFieldType("amount");
                actualAmount.setZeroShow(false);
                actualAmount.setNoDisplayScaleZero(false);
                actualAmount.setCurrencyField("currency");
                groupCol.getChildren().add(qty);
                groupCol.getChildren().add(actualAmount);
            }
        }
        // The same list is returned; buildShowColumn ignores the return value and relies on the
        // in-place changes.
        return columns;
    }

}
