/*
 * Configures a stock turnover report by implementing the report framework's data hooks, with the
 * parameter read in setupCtx shared by every later hook through the reportParam field. setupCtx
 * must therefore run before the other methods, since they all dereference that field. modifyBlocks
 * expands each source block into one block per period (begin and end pairs for balance sources),
 * each with its own filter and data transforms. It keeps two candidate block lists and installs
 * one of them according to the new-balance flag. Later hooks reset the grouping keys, add the
 * turnover calculation transforms, and reshape the displayed columns.
 */
package kd.fi.cal.report.newreport.stockturnoverlrpt.handle;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.bplat.scmc.report.conf.SrcBlockConf;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.core.tpl.IReportDataHandle;
import kd.bplat.scmc.report.core.transform.plan.GroupPlan;
import kd.bplat.scmc.report.util.ReportUtil;
import kd.fi.cal.report.newreport.stockturnoverlrpt.StockTurnOverReportParam;
import kd.fi.cal.report.newreport.stockturnoverlrpt.StockTurnOverReportUtil;
import kd.fi.cal.report.newreport.stockturnoverlrpt.dataxtransform.CalBalAndBalanceGroupDataDataXTransform;
import kd.fi.cal.report.newreport.stockturnoverlrpt.dataxtransform.CalBalGroupDataDataXTransform;
import kd.fi.cal.report.newreport.stockturnoverlrpt.dataxtransform.CalCaculateAllDataXTransform;
import kd.fi.cal.report.newreport.stockturnoverlrpt.dataxtransform.CalGroupByPeriodDataXTransform;
import kd.fi.cal.report.newreport.stockturnoverlrpt.dataxtransform.ChangeCalBalAndBalLanceDataxTransform;
import kd.fi.cal.report.newreport.stockturnoverlrpt.dataxtransform.ChangeCostAdjustDataxTransform;
import kd.fi.cal.report.newreport.stockturnoverlrpt.dataxtransform.ChangeCostRecordDataxTransform;
import kd.fi.cal.report.newreport.stockturnoverlrpt.dataxtransform.DeleteFieldDataTransform;
import kd.fi.cal.report.newreport.stockturnoverlrpt.dataxtransform.TurnOverAddMaterialGroupDataxTransform;

public class StockTurnOverReportHandle implements IReportDataHandle {

    /**
     * Shared by all instances and used only as the width of the material group column inserted by
     * buildShowColumn.
     */
    private  static  final LocaleString width=new LocaleString("100px");
    /**
     * Both captions are resolved once, when the handle is constructed, so they use the locale in
     * effect at that moment.
     */
    private LocaleString locale_materialType = new LocaleString(getLocale_materialType());
    private LocaleString locale_materialNo = new LocaleString(getLocale_materialNo());

    private String getLocale_materialType() {
        return ResManager.loadKDString("物料分类","StockDetailRptQueryPlugin_19","fi-cal-report",new Object[]{});
    }
    private String getLocale_materialNo() {
        return ResManager.loadKDString("物料编码","StockDetailRptQueryPlugin_17","fi-cal-report",new Object[]{});
    }

    /**
     * Assigned only in setupCtx and read by every other hook; it stays null until setupCtx runs.
     */
    private StockTurnOverReportParam reportParam;



    @Override
    public void setupCtx(ReportDataCtx ctx) {
        // The parameter must be registered in the context under this class name; if it is absent,
        // addDefaultGroupField fails on its first reportParam call.
        reportParam = (StockTurnOverReportParam) ctx.getParam(StockTurnOverReportParam.class.getName());
        addDefaultGroupField(ctx);
        ctx.setShowBlockEntity(false);
    }

    /**
     * These keys are in place only until beforeGroupData clears them, so they shape how the
     * context is set up, not the final grouping.
     */
    private void addDefaultGroupField(ReportDataCtx ctx){
        ctx.getShowKeyCols().add("baseunit");
        ctx.getShowKeyCols().add("currency");
        ctx.getShowKeyCols().add("year");
        ctx.getShowKeyCols().add("month");
        ctx.getShowKeyCols().add("periodnumber");
        ctx.getShowKeyCols().add("isstandard");
        ctx.getShowKeyCols().add("costelement");
        ctx.getShowKeyCols().add("costsubelement");

        // Owner type is added only when StockTurnOverReportUtil finds owner among the current show
        // keys, so the two columns travel together.
        if (StockTurnOverReportUtil.hasGroupByName(ctx.getShowKeyCols(), "owner"))
            ctx.getShowKeyCols().add("ownertype");


        // In new-balance mode, every bigtable column whose calType is "A" becomes a key, plus
        // inventory status, inventory type and mversion.
        if (reportParam.isNewBalanceFlag()){
            Set<String> allKeyCols = ReportUtil.filterBigtableCols(ctx.getReportConf(),
                    colConf -> "A".equals(colConf.getCalType()));
            ctx.getShowKeyCols().addAll(allKeyCols);
            ctx.getShowKeyCols().add("invstatus");
            ctx.getShowKeyCols().add("invtype");
            ctx.getShowKeyCols().add("mversion");

        }

    }




    /**
     * Blocks whose source entity matches no branch, or matches a branch whose flag condition
     * fails, are dropped, because neither result list receives them. For example, with periods [3,
     * 4], a cal_balance_subentity block in old-balance mode yields four blocks (begin and end for
     * each period), and a cal_costrecord block adds two more.
     */
    @Override
    public void modifyBlocks(List<SrcBlockConf> blockCollector, ReportDataCtx ctx) {
        String srcEntity = null;
        List<SrcBlockConf> resultBalanceSrcBlocks = new  ArrayList<SrcBlockConf>();
        List<SrcBlockConf> resultBalSrcBlocks= new  ArrayList<SrcBlockConf>();
        for (SrcBlockConf blockConf:blockCollector) {
            srcEntity = blockConf.getSrcEntity();
            // An empty period list produces no blocks for this source at all.
            List<Integer> periodNumberList = reportParam.getPeriodNumberList();
            if ("cal_balance_subentity".equals(srcEntity) && !reportParam.isNewBalanceFlag()){
                for (Integer periodNumber:periodNumberList) {
                    // Only defaults, column maps, entity and type are copied from the template.
                    // The transform list comes from the new block itself, so transforms are added
                    // only when that list is non-null.
                    SrcBlockConf beginblockConf = new SrcBlockConf();
                    beginblockConf.setDefVals(blockConf.getDefVals());
                    beginblockConf.setRepoColFullSrcColMap(blockConf.getRepoColFullSrcColMap());
                    beginblockConf.setRepoColSrcColMap(blockConf.getRepoColSrcColMap());
                    beginblockConf.setSrcEntity(blockConf.getSrcEntity());
                    beginblockConf.setType(blockConf.getType());
                    // The base filter is built with false here and with true for cost records;
                    // then the begin-of-period condition for this period is ANDed on.
                    QFilter q = StockTurnOverReportUtil.getFilter(this.reportParam, false);
                    QFilter beginQ = StockTurnOverReportUtil.getBeginFilter(periodNumber);
                    q = q.and(beginQ);
                    beginblockConf.setDataFs(q);
                    List<IDataXTransform> dataXTransforms = beginblockConf.getDataTransform();
                    if(dataXTransforms != null){
                        // The begin block passes "0" and the end block passes "1" to the same
                        // transform, together with the period number.
                        dataXTransforms.add(new ChangeCalBalAndBalLanceDataxTransform(periodNumber,"0"));
                        dataXTransforms.add(new CalBalAndBalanceGroupDataDataXTransform(ctx));
                    }
                    // Every generated block sets this flag to true, as the cost record and cost
                    // adjust blocks do too.
                    beginblockConf.setAllowNotMatch(true);
                    resultBalanceSrcBlocks.add(beginblockConf);

                    SrcBlockConf endblockConf = new SrcBlockConf();
                    endblockConf.setDefVals(blockConf.getDefVals());
                    endblockConf.setRepoColFullSrcColMap(blockConf.getRepoColFullSrcColMap());
                    endblockConf.setRepoColSrcColMap(blockConf.getRepoColSrcColMap());
                    endblockConf.setSrcEntity(blockConf.getSrcEntity());
                    endblockConf.setType(blockConf.getType());
                    QFilter endq =  StockTurnOverReportUtil.getFilter(this.reportParam, false);
                    QFilter endQ = StockTurnOverReportUtil.getEndFilter(periodNumber);
                    endq = endq.and(endQ);
                    endblockConf.setDataFs(endq);
                    List<IDataXTransform> enddataXTransforms = endblockConf.getDataTransform();
                    if(enddataXTransforms != null){
                        enddataXTransforms.add(new ChangeCalBalAndBalLanceDataxTransform(periodNumber,"1"));
                        enddataXTransforms.add(new CalBalAndBalanceGroupDataDataXTransform(ctx));
                    }
                    endblockConf.setAllowNotMatch(true);
                    resultBalanceSrcBlocks.add(endblockConf);

                }
            }else if ("cal_bal".equals(srcEntity) && reportParam.isNewBalanceFlag()) {
                for (Integer periodNumber:periodNumberList) {
                    SrcBlockConf beginblockConf = new SrcBlockConf();
                    beginblockConf.setDefVals(blockConf.getDefVals());
                    beginblockConf.setRepoColFullSrcColMap(blockConf.getRepoColFullSrcColMap());
                    beginblockConf.setRepoColSrcColMap(blockConf.getRepoColSrcColMap());
                    beginblockConf.setSrcEntity(blockConf.getSrcEntity());
                    beginblockConf.setType(blockConf.getType());
                    QFilter q = StockTurnOverReportUtil.getFilter(this.reportParam, false);
                    QFilter beginQ = StockTurnOverReportUtil.getBeginFilter(periodNumber);
                    q = q.and(beginQ);
                    beginblockConf.setDataFs(q);
                    List<IDataXTransform> dataXTransforms = beginblockConf.getDataTransform();
                    if(dataXTransforms != null){
                        dataXTransforms.add(new ChangeCalBalAndBalLanceDataxTransform(periodNumber,"0"));
                        dataXTransforms.add(new CalBalGroupDataDataXTransform(ctx));
                        dataXTransforms.add(new CalBalAndBalanceGroupDataDataXTransform(ctx));
                    }
                    beginblockConf.setAllowNotMatch(true);
                    resultBalSrcBlocks.add(beginblockConf);

                    SrcBlockConf endblockConf = new SrcBlockConf();
                    endblockConf.setDefVals(blockConf.getDefVals());
                    endblockConf.setRepoColFullSrcColMap(blockConf.getRepoColFullSrcColMap());
                    endblockConf.setRepoColSrcColMap(blockConf.getRepoColSrcColMap());
                    endblockConf.setSrcEntity(blockConf.getSrcEntity());
                    endblockConf.setType(blockConf.getType());
                    QFilter endq =  StockTurnOverReportUtil.getFilter(this.reportParam, false);
                    QFilter endQ = StockTurnOverReportUtil.getEndFilter(periodNumber);
                    endq = endq.and(endQ);
                    endblockConf.setDataFs(endq);
                    List<IDataXTransform> enddataXTransforms = endblockConf.getDataTransform();
                    if(enddataXTransforms != null){
                        enddataXTransforms.add(new ChangeCalBalAndBalLanceDataxTransform(periodNumber,"1"));
                        enddataXTransforms.add(new CalBalGroupDataDataXTransform(ctx));
                        enddataXTransforms.add(new CalBalAndBalanceGroupDataDataXTransform(ctx));
                    }
                    endblockConf.setAllowNotMatch(true);
                    resultBalSrcBlocks.add(endblockConf);

                }

            }else if ("cal_costrecord".equals(srcEntity)){
                for (Integer periodNumber:periodNumberList) {
                    SrcBlockConf endblockConf = new SrcBlockConf();
                    endblockConf.setDefVals(blockConf.getDefVals());
                    endblockConf.setRepoColFullSrcColMap(blockConf.getRepoColFullSrcColMap());
                    endblockConf.setRepoColSrcColMap(blockConf.getRepoColSrcColMap());
                    endblockConf.setSrcEntity(blockConf.getSrcEntity());
                    endblockConf.setType(blockConf.getType());
                    // The period id comes from the parameter's map. The period record is loaded
                    // only to read its begin and end dates for the bookdate range.
                    Long periodId = reportParam.getPeriodIdMap().get(periodNumber);
                    MainEntityType entityType = EntityMetadataCache.getDataEntityType("bd_period");
                    DynamicObject period = BusinessDataServiceHelper.loadSingle(periodId, entityType);
                    QFilter q = StockTurnOverReportUtil.getFilter(this.reportParam, true);
                    // Restricts rows to those with issplitcreate "0", sales outbound bill type,
                    // this period, bookdate inside the period's inclusive range, and bill status
                    // "C".
                    q.and("issplitcreate", "=", "0");
                    q.and("billtype.billformid", "=", "im_saloutbill");
                    q.and("period", "=", periodId);
                    q.and("bookdate", "<=", period.getDate("enddate"));
                    q.and("bookdate", ">=", period.getDate("begindate"));
                    QFilter billStatusf = new QFilter("billstatus", "=", "C");
                    q.and(billStatusf);
                    endblockConf.setDataFs(q);
                    List<IDataXTransform> dataXTransforms = endblockConf.getDataTransform();
                    if(dataXTransforms != null){
                        dataXTransforms.add(new ChangeCostRecordDataxTransform(periodNumber, ctx));
                    }
                    endblockConf.setAllowNotMatch(true);
                    resultBalSrcBlocks.add(endblockConf);
                    // The same object sits in both lists, so changing one entry changes the other.
                    resultBalanceSrcBlocks.add(endblockConf);
                }
            }else if ("cal_costadjustbill".equals(srcEntity)){
                for (Integer periodNumber:periodNumberList) {
                    SrcBlockConf endblockConf = new SrcBlockConf();
                    endblockConf.setDefVals(blockConf.getDefVals());
                    endblockConf.setRepoColFullSrcColMap(blockConf.getRepoColFullSrcColMap());
                    endblockConf.setRepoColSrcColMap(blockConf.getRepoColSrcColMap());
                    endblockConf.setSrcEntity(blockConf.getSrcEntity());
                    endblockConf.setType(blockConf.getType());
                    QFilter q = StockTurnOverReportUtil.getAdjustFilter(this.reportParam);
                    q.and("billtype.billformid","=","im_saloutbill");
                    q.and("period","=",reportParam.getPeriodIdMap().get(periodNumber));
                    q.and("billstatus", "=", "C");
                    // Entry rows pass when accounttype is not "D". They also pass when it is "D"
                    // and createtype is not "M", or when it is "D", createtype is "M" and
                    // billsrctype is "D".
                    QFilter actualQ = new QFilter("entryentity.accounttype", "!=", "D");
                    QFilter standardQ1 = new QFilter("entryentity.accounttype", "=", "D");
                    standardQ1.and("createtype", "!=", "M");
                    QFilter standardQ2 = new QFilter("entryentity.accounttype", "=", "D");
                    standardQ2.and("createtype", "=", "M");
                    standardQ2.and("billsrctype", "=", "D");
                    // The three alternatives are ORed together and the result is ANDed onto the
                    // base filter.
                    q.and(actualQ.or(standardQ1).or(standardQ2));
                    endblockConf.setDataFs(q);
                    List<IDataXTransform> dataXTransforms = endblockConf.getDataTransform();
                    if(dataXTransforms != null){
                        dataXTransforms.add(new ChangeCostAdjustDataxTransform(periodNumber,ctx));
                    }
                    endblockConf.setAllowNotMatch(true);
                    resultBalSrcBlocks.add(endblockConf);
                    resultBalanceSrcBlocks.add(endblockConf);
                }
            }
        }

        // Installing the list replaces the framework's original blocks entirely.
        if (reportParam.isNewBalanceFlag())
            ctx.getReportConf().setSrcBlockConf(resultBalSrcBlocks);
        else
            ctx.getReportConf().setSrcBlockConf(resultBalanceSrcBlocks);
    }

    /**
     * Clearing discards the keys added in setupCtx, so grouping uses only the five fixed keys plus
     * the columns named in colsStr. For example, "material,,lot" adds material and lot, and the
     * empty piece is skipped. colsStr must be non-null.
     */
    @Override
    public void beforeGroupData(ReportDataCtx ctx) {

        ctx.getShowKeyCols().clear();
        ctx.getShowKeyCols().add("baseunit");
        ctx.getShowKeyCols().add("currency");
        ctx.getShowKeyCols().add("year");
        ctx.getShowKeyCols().add("month");
        ctx.getShowKeyCols().add("periodnumber");
        String[] colsStrs = reportParam .getColsStr().split(",");
        for (String col:colsStrs) {
            if(!StringUtils.isEmpty(col))
                ctx.getShowKeyCols().add(col);
        }
        // The plan is built from the key list as it now stands and from the quantity columns
        // already in the context.
        ctx.setGroupPlans(new GroupPlan(ctx.getShowKeyCols(), ctx.getShowQtyCols()));
    }

    /**
     * Transforms run in the order they are added: optional per-period grouping over the start and
     * end period, then the calculation using the turnover days, then the material group step.
     */
    @Override
    public void transFormAfterGroup(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
        boolean isGroupByPeriod = reportParam.isGroupByPeriod();
        if (isGroupByPeriod)
            transCollector.add(new CalGroupByPeriodDataXTransform(ctx,reportParam.getStartPeriod(),reportParam.getEndPeriod()));

        transCollector.add(new CalCaculateAllDataXTransform(ctx,reportParam.getTurnOverDays()));

        transCollector.add(new TurnOverAddMaterialGroupDataxTransform(ctx));



    }

    @Override
    public void transformResult(List<IDataTransform> transCollector, ReportDataCtx ctx) {
        // Runs on the final result, after all the after-group transforms.
        transCollector.add(new DeleteFieldDataTransform(ctx));
    }

    /**
     * Every incoming column must be a ReportColumn, or the cast throws. The columns are returned
     * in their original order; currency is hidden, material is recaptioned, and a text
     * materialgroup column is inserted after each column whose key contains both "material" and
     * "name".
     */
    @Override
    public List<AbstractReportColumn> buildShowColumn(List<AbstractReportColumn> cols, ReportDataCtx ctx) {

        List<AbstractReportColumn> reslutcols=new ArrayList<>(cols.size());

        for (AbstractReportColumn col : cols) {
            ReportColumn reportCol = (ReportColumn) col;
            String fieldKey = reportCol.getFieldKey();

            if ("currency".equals(fieldKey)){
                reportCol.setHide(true);
            }
            // The contains test is implied by the equality, so only the key exactly equal to
            // "material" gets the material-number caption.
            if (fieldKey.contains("material")&& "material".equals(fieldKey)){
                reportCol.setCaption(locale_materialNo);
            }
            reslutcols.add(col);
            // A key such as "materialname" matches. If several keys match, each one gets its own
            // materialgroup column with the same field key.
            if (fieldKey.contains("material") && fieldKey.contains("name")) {
                ReportColumn materialgroup = new ReportColumn();
                materialgroup.setCaption(locale_materialType);
                materialgroup.setWidth(width);
                materialgroup.setFieldKey("materialgroup");
                materialgroup.setFieldType("text");
                reslutcols.add(materialgroup);

            }
        }

        return reslutcols;
    }

    /**
     * Bigtable columns of calType "A", "B" and "C" are all added to the filter set; a column found
     * by more than one query appears only once because the target is a Set.
     */
    @Override
    public void handleBigtableCols(Set<String> repoColFilter, ReportDataCtx ctx) {
        Set<String> allKeyColsA = ReportUtil.filterBigtableCols(ctx.getReportConf(),
                colConf -> "A".equals(colConf.getCalType()));
        Set<String> allKeyColsB = ReportUtil.filterBigtableCols(ctx.getReportConf(),
                colConf -> "B".equals(colConf.getCalType()));
        Set<String> allKeyColsC = ReportUtil.filterBigtableCols(ctx.getReportConf(),
                colConf -> "C".equals(colConf.getCalType()));
        repoColFilter.addAll(allKeyColsA);
        repoColFilter.addAll(allKeyColsB);
        repoColFilter.addAll(allKeyColsC);

    }
}
