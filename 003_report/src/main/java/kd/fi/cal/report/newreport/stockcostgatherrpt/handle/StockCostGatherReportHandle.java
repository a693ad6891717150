/*
 * Builds a period summary of stock quantities and costs, showing opening, received, sent and
 * closing figures. setupCtx reads the report parameter into shared state, adds default key columns
 * and appends fixed filters. modifyBlocks then rebuilds the source query blocks (balance, cost
 * record, cost adjustment and standard cost diff entities), each with its own filter and a data
 * transform. The transform hooks run in a fixed order: after union, after grouping, and on the
 * result. buildShowColumn arranges the output headers into begin, receive, send and end groups,
 * plus one decimal column group per receive or send entry. The later hooks that use the parameter
 * take it from the field set in setupCtx, so setupCtx must run first.
 */
package kd.fi.cal.report.newreport.stockcostgatherrpt.handle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.validate.BillStatus;
import kd.bos.orm.query.QFilter;
import kd.bplat.scmc.report.conf.SrcBlockConf;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.core.tpl.IReportDataHandle;
import kd.bplat.scmc.report.core.transform.plan.GroupPlan;
import kd.bplat.scmc.report.util.ReportUtil;
import kd.fi.cal.common.enums.AccountTypeEnum;
import kd.fi.cal.common.enums.CostAdjustBilCreateTypeEnum;
import kd.fi.cal.common.enums.CostAdjustBillDiffTypeEnum;
import kd.fi.cal.report.newreport.base.AddMaterialCategoryDataxTransform;
import kd.fi.cal.report.newreport.stockcostgatherrpt.StockCostGatherQueryHelper;
import kd.fi.cal.report.newreport.stockcostgatherrpt.StockCostGatherRptParam;
import kd.fi.cal.report.newreport.stockcostgatherrpt.transform.AddMaterialGroupTransform;
import kd.fi.cal.report.newreport.stockcostgatherrpt.transform.AddTransceiverColumnTransform;
import kd.fi.cal.report.newreport.stockcostgatherrpt.transform.CalculateEndDataTransform;
import kd.fi.cal.report.newreport.stockcostgatherrpt.transform.DisplaySettingFilterTransform;
import kd.fi.cal.report.newreport.stockcostgatherrpt.transform.FilterCostPeriodsDataxTransform;
import kd.fi.cal.report.newreport.stockcostgatherrpt.transform.ResultDataTransform;
import kd.fi.cal.report.newreport.stockcostgatherrpt.transform.StockCostGatherDataXTransform;

public class StockCostGatherReportHandle implements IReportDataHandle {

    /**
     * Entity ids handled apart from other cost record rows. When a receive/send selection is
     * active, the main cost record block excludes these ids, and a second block re-admits only
     * those named in the parameter's receive or send special-bill sets.
     */
    private static final List<String> SPBILLS = Arrays.asList("im_adjustbill","im_assembbill","im_locationtransfer","im_disassemblebill");

    /**
     * Set in setupCtx and then read by modifyBlocks, the transform hooks and buildShowColumn
     * without a null check, so setupCtx has to run before them.
     */
    private StockCostGatherRptParam reportParam;

    /**
     * Caption texts are loaded once per instance, during field initialisation, through the getters
     * below. They are reused for the group and decimal column headers built in buildShowColumn and
     * createDecimalColumn.
     */
    private LocaleString locale_periodBegin = new LocaleString(getLocale_periodBegin());

    private LocaleString locale_periodIn = new LocaleString(getLocale_periodIn());

    private LocaleString locale_periodOut = new LocaleString(getLocale_periodOut());

    private LocaleString locale_periodEnd = new LocaleString(getLocale_periodEnd());

    private LocaleString locale_qty = new LocaleString(getLocale_qty());

    private LocaleString locale_price = new LocaleString(getLocale_price());

    private LocaleString locale_amount = new LocaleString(getLocale_amount());

    /**
     * One shared width for the hidden auxiliary property column and for every qty, price and
     * amount column created in createDecimalColumn.
     */
    private static final LocaleString width = new LocaleString("100px");

    private LocaleString locale_assistProperty = new LocaleString(getLocale_assistProperty());

    private LocaleString local_baseUnit = new LocaleString(getLocal_baseUnit());

    /**
     * Each getter loads a localized text from the fi-cal-report resource group by its key, with
     * the literal as the default text; they only feed the caption fields above.
     */
    private String getLocale_periodBegin(){
        return ResManager.loadKDString("期初","StockGatherRptQueryPlugin_21","fi-cal-report",new Object[0]);
    }

    private String getLocale_periodIn(){
        return ResManager.loadKDString("收入","StockGatherRptQueryPlugin_22","fi-cal-report",new Object[0]);
    }

    private String getLocale_periodOut(){
        return ResManager.loadKDString("发出","StockGatherRptQueryPlugin_23","fi-cal-report",new Object[0]);
    }

    private String getLocale_periodEnd(){
        return ResManager.loadKDString("期末","StockGatherRptQueryPlugin_24","fi-cal-report",new Object[0]);
    }

    private String getLocale_qty(){
        return ResManager.loadKDString("数量","StockGatherRptQueryPlugin_25","fi-cal-report",new Object[0]);
    }

    private String getLocale_price(){
        return ResManager.loadKDString("单价","StockGatherRptQueryPlugin_26","fi-cal-report",new Object[0]);
    }

    private String getLocale_amount(){
        return ResManager.loadKDString("金额","StockGatherRptQueryPlugin_27","fi-cal-report",new Object[0]);
    }

    private String getLocale_assistProperty(){
        return ResManager.loadKDString("物料auxpty","StockGatherRptQueryPlugin_11","fi-cal-report",new Object[0]);
    }
    private String getLocal_baseUnit(){
        return ResManager.loadKDString("基本单位","SalesEstimateDetailRptQueryPlugin_7","fi-cal-report",new Object[0]);
    }

    @Override
    public void setupCtx(ReportDataCtx ctx) {
        // The parameter is looked up with its class name as key; the cast assumes the context
        // holds a StockCostGatherRptParam under that key.
        this.reportParam = (StockCostGatherRptParam) ctx.getParam(StockCostGatherRptParam.class.getName());
        // The user's choice to hide the material group is kept only when "group" is not already a
        // show key column. Example: flag true with "group" present gives false; flag true with
        // "group" absent stays true.
        boolean notShowMaterialGroup = this.reportParam.isNotShowMaterialGroup() && !StockCostGatherQueryHelper.hasGroupByName(ctx.getShowKeyCols(), "group");
        this.reportParam.setNotShowMaterialGroup(notShowMaterialGroup);
        // Must be set before addDefaultGroupField, which reads both flags to decide whether to add
        // "group" itself.
        this.reportParam.setHasMaterialGroup(StockCostGatherQueryHelper.hasGroupByName(ctx.getShowKeyCols(), "group"));
        addDefaultGroupField(ctx);
        ctx.setShowBlockEntity(false);
        List<QFilter> fixedFs = ctx.getFixedFs();
        // Appends to an existing fixed filter list rather than replacing it, so filters already
        // placed there are kept; only a null list is replaced by a fresh one.
        if (null == fixedFs) {
            ctx.setFixedFs(this.getFixedFilter());
        } else {
            fixedFs.addAll(this.getFixedFilter());
        }
    }

    /**
     * Adds key columns the later grouping needs: unit, currency, material number, model and
     * quantity precision are always added. "group" is added only when the user did not hide it and
     * it was not already among the show key columns.
     */
    private void addDefaultGroupField(ReportDataCtx ctx) {
        ctx.getShowKeyCols().add("baseunit");
        ctx.getShowKeyCols().add("currencyid");
        ctx.getShowKeyCols().add("materialnum");
        ctx.getShowKeyCols().add("materialmodel");
        ctx.getShowKeyCols().add("qtyprecision");
        boolean notShowMaterialGroup = this.reportParam.isNotShowMaterialGroup();
        boolean hasMaterialGroup = this.reportParam.isHasMaterialGroup();
        if (!notShowMaterialGroup && !hasMaterialGroup) {
            ctx.getShowKeyCols().add("group");
        }
    }

    /**
     * Wraps the single helper-built filter (built with the flag true) in a new list, so setupCtx
     * can either set it or addAll it.
     */
    private List<QFilter> getFixedFilter() {
        List<QFilter> fs = new ArrayList<>();
        fs.add(StockCostGatherQueryHelper.getFilter(this.reportParam, true));
        return fs;
    }

    @Override
    public void modifyBlocks(List<SrcBlockConf> blockCollector, ReportDataCtx ctx) {
        // Only blocks added to this list survive. It replaces the report conf's block list at the
        // end, so any source entity not matched below, or skipped by its condition, is dropped.
        List<SrcBlockConf> resultSrcBlockConf = new ArrayList<>();
        //启用新的成本余额表
        boolean isNewBalance = this.reportParam.isNewBalance();
        Set<Long> costaccountIdSet = this.reportParam.getCostaccountIdSet();
        // Only the first cost account the set yields is used to find the period that contains the
        // start date; an empty set falls back to 0.
        long costaccountId = costaccountIdSet.stream().findFirst().orElse(0L);
        DynamicObject periodDyc = StockCostGatherQueryHelper.getYearPeriodByDate(costaccountId, this.reportParam.getStartdate());
        Date periodBeginDate = periodDyc == null ? null : periodDyc.getDate("begindate");
        // Encodes the period as year*100+number; for example, periodyear 10 and periodnumber 7
        // give 1007, so numeric comparison orders periods. If no period is found, the value is 1
        // and periodBeginDate stays null, which leaves out every bookdate lower bound below.
        int yearPeriod = periodDyc == null ? 1 : periodDyc.getInt("periodyear") * 100 + periodDyc.getInt("periodnumber");
        Date endDate = this.reportParam.getEnddate();
        // Picks balance rows whose range covers the start period: beginning before it and ending
        // at or after it. Both balance entities use this same filter.
        QFilter periodf = new QFilter("period", "<", yearPeriod);
        periodf.and(new QFilter("endperiod", ">=", yearPeriod));
        // Ids of the receive/send types chosen for display. If this set or either special-bill set
        // is non-empty, the adjustment and cost record blocks switch into selection mode.
        DynamicObjectCollection receiverColl = this.reportParam.getShowReceiver();
        Set<Long> recSedTypes = new HashSet<>(16);
        if (receiverColl != null && receiverColl.size() != 0) {
            for (DynamicObject receiver : receiverColl) {
                recSedTypes.add(receiver.getDynamicObject("fbasedataid").getLong("id"));
            }
        }
        Set<String> sedSpBills = this.reportParam.getSedSpBills();
        Set<String> recSpBills = this.reportParam.getRecSpBills();
        for (SrcBlockConf srcBlockConf : blockCollector) {
            String srcEntity = srcBlockConf.getSrcEntity();
            switch (srcEntity) {
                // The old balance entity is kept only when the new balance is off, and cal_bal
                // only when it is on, so the two are never both kept.
                case "cal_balance":
                    if (!isNewBalance) {
                        srcBlockConf.setDataFs(periodf);
                        srcBlockConf.setAllowNotMatch(true);
                        resultSrcBlockConf.add(srcBlockConf);
                    }
                    break;
                case "cal_stdcostdiffbill":
                    // With no receive/send selection the blocks are always built. With a
                    // selection, they are built only if the receive special-bill set names this
                    // entity itself.
                    boolean showRecSedTypeOrSpBillsStdDiff = (recSedTypes.size() > 0 || recSpBills.size() > 0 || sedSpBills.size() > 0);
                    boolean showCostAdjBillRecSpStdDiff = (showRecSedTypeOrSpBillsStdDiff && recSpBills.contains(srcEntity));
                    if ((!showRecSedTypeOrSpBillsStdDiff || showCostAdjBillRecSpStdDiff)) {
                        DynamicObjectCollection storageOrgs = this.reportParam.getStorageOrg();
                        // Storage orgs come from the parameter's multi-select entries; an empty
                        // selection adds no org condition, so every org passes.
                        Set<Long> storageOrgSet = new HashSet<>(16);
                        if (storageOrgs != null && !storageOrgs.isEmpty()) {
                            for (DynamicObject storageOrg : storageOrgs) {
                                storageOrgSet.add(storageOrg.getDynamicObject("fbasedataid").getLong("id"));
                            }
                        }

                        // Builds one block per business type, A and B. Each copies the configured
                        // block's column maps, defaults, entity and type, but carries its own
                        // filter; the configured block itself is not kept.
                        String[] costAdjustCalBillTypes = new String[]{"A", "B"};
                        for (String calBillType : costAdjustCalBillTypes) {
                            QFilter filter1 = new QFilter("biztype", "=", calBillType);
                            // Filter: audited bills (status C) of the chosen cost accounts,
                            // standard-cost lines not created by standard change, booked from the
                            // start period's begin date to the end date, and flagged as updating
                            // cost.
                            filter1.and(new QFilter("billstatus", "=", BillStatus.C));
                            filter1.and(new QFilter("costaccount", "in", costaccountIdSet));
                            if (!storageOrgSet.isEmpty()) {
                                filter1.and(new QFilter("entryentity.storageorgunit", "in", storageOrgSet));
                            }
                            QFilter standf = new QFilter("entryentity.accounttype", "=", AccountTypeEnum.STANDARDCOST.getValue());
                            standf.and(new QFilter("createtype", "<>", CostAdjustBilCreateTypeEnum.STAND_CHANGE.getValue()));
                            filter1.and(standf);
                            if (periodBeginDate != null) {
                                filter1.and(new QFilter("bookdate", ">=", periodBeginDate));
                            }
                            filter1.and(new QFilter("bookdate", "<=", endDate));
                            filter1.and("isupdatecost", "=", "1");

                            SrcBlockConf blockConf = new SrcBlockConf();
                            // The original's data transform list is not copied; the new block only
                            // gets StockCostGatherDataXTransform added to its own list.
                            blockConf.setDefVals(srcBlockConf.getDefVals());
                            blockConf.setRepoColFullSrcColMap(srcBlockConf.getRepoColFullSrcColMap());
                            blockConf.setRepoColSrcColMap(srcBlockConf.getRepoColSrcColMap());
                            blockConf.setSrcEntity(srcBlockConf.getSrcEntity());
                            blockConf.setType(srcBlockConf.getType());
                            blockConf.setDataFs(filter1);
                            List<IDataXTransform> dataTransform = blockConf.getDataTransform();
                            dataTransform.add(new StockCostGatherDataXTransform(ctx, this.reportParam, srcEntity));
                            blockConf.setAllowNotMatch(true);
                            resultSrcBlockConf.add(blockConf);
                        }
                    }
                    break;
                case "cal_costadjustbill":
                    // Same selection rule as for the standard cost diff bill above.
                    boolean showRecSedTypeOrSpBills = recSedTypes.size() > 0 || recSpBills.size() > 0 || sedSpBills.size() > 0;
                    boolean showCostAdjBillRecSp = showRecSedTypeOrSpBills && recSpBills.contains(srcEntity);
                    if ((!showRecSedTypeOrSpBills || showCostAdjBillRecSp)) {
                        // Same storage org handling as for the standard cost diff bill: no
                        // selected org means no org condition.
                        DynamicObjectCollection storageOrgs = this.reportParam.getStorageOrg();
                        Set<Long> storageOrgSet = new HashSet<>(16);
                        if (storageOrgs != null && !storageOrgs.isEmpty()) {
                            for (DynamicObject storageOrg : storageOrgs) {
                                storageOrgSet.add(storageOrg.getDynamicObject("fbasedataid").getLong("id"));
                            }
                        }

                        String[] costAdjustCalBillTypes = new String[]{"A", "B"};
                        for (String calBillType : costAdjustCalBillTypes) {
                            QFilter filter1 = new QFilter("biztype", "=", calBillType);
                            filter1.and(new QFilter("billstatus", "=", BillStatus.C));
                            filter1.and(new QFilter("costaccount", "in", costaccountIdSet));
                            if (!storageOrgSet.isEmpty()) {
                                filter1.and(new QFilter("entryentity.storageorgunit", "in", storageOrgSet));
                            }
                            // Keeps two kinds of lines: standard-cost lines that are not
                            // actual-cost diffs and were not created by standard change or bill
                            // sync, or non-standard-cost lines whose diff type is actual cost. The
                            // two branches are OR-ed and then AND-ed into the base filter.
                            QFilter standf = new QFilter("entryentity.accounttype", "=", AccountTypeEnum.STANDARDCOST.getValue());
                            standf.and(new QFilter("difftype", "<>", CostAdjustBillDiffTypeEnum.ACT_COST.getValue()));
                            standf.and(new QFilter("createtype", "<>", CostAdjustBilCreateTypeEnum.STAND_CHANGE.getValue()));
                            standf.and(new QFilter("createtype", "<>", CostAdjustBilCreateTypeEnum.BILL_SYNC.getValue()));
                            QFilter notStandf = new QFilter("entryentity.accounttype", "<>", AccountTypeEnum.STANDARDCOST.getValue());
                            notStandf.and(new QFilter("difftype", "=", CostAdjustBillDiffTypeEnum.ACT_COST.getValue()));
                            filter1.and(standf.or(notStandf));
                            if (periodBeginDate != null) {
                                filter1.and(new QFilter("bookdate", ">=", periodBeginDate));
                            }
                            filter1.and(new QFilter("bookdate", "<=", endDate));
                            filter1.and("isupdatecost", "=", "1");

                            // Same field-by-field copy as in the standard cost diff case, with
                            // this entity's filter.
                            SrcBlockConf blockConf = new SrcBlockConf();
                            blockConf.setDefVals(srcBlockConf.getDefVals());
                            blockConf.setRepoColFullSrcColMap(srcBlockConf.getRepoColFullSrcColMap());
                            blockConf.setRepoColSrcColMap(srcBlockConf.getRepoColSrcColMap());
                            blockConf.setSrcEntity(srcBlockConf.getSrcEntity());
                            blockConf.setType(srcBlockConf.getType());
                            blockConf.setDataFs(filter1);
                            List<IDataXTransform> dataTransform = blockConf.getDataTransform();
                            dataTransform.add(new StockCostGatherDataXTransform(ctx, this.reportParam, srcEntity));
                            blockConf.setAllowNotMatch(true);
                            resultSrcBlockConf.add(blockConf);
                        }
                    }
                    break;
                case "cal_costrecord":
                    // Builds a block for each direction, IN and OUT. In selection mode each
                    // direction also gets a block for special bills, so this case yields two or
                    // four blocks.
                    String[] calBillTypes = {"IN", "OUT"};
                    for (String calBillType : calBillTypes) {
                        // Base filter: not split-created, not initial bills, booked within the
                        // period range, of this direction, in the chosen cost accounts and
                        // audited. Business types marked as not updating the balance are excluded
                        // whenever that set is non-empty.
                        QFilter filter1 = new QFilter("issplitcreate", "=", Boolean.FALSE);
                        filter1.and(new QFilter("isinitbill", "=", Boolean.FALSE));
                        if (periodBeginDate != null) {
                            filter1.and(new QFilter("bookdate", ">=", periodBeginDate));
                        }
                        filter1.and(new QFilter("bookdate", "<=", endDate));
                        filter1.and(new QFilter("calbilltype", "=", calBillType));
                        filter1.and(new QFilter("costaccount", "in", costaccountIdSet));
                        filter1.and("billstatus", "=", "C");
                        Set<Long> notUpdBalBizTypes = this.reportParam.getNotUpdBalBizTypes();
                        if (!notUpdBalBizTypes.isEmpty())
                            filter1.and("biztype", "not in", notUpdBalBizTypes);
                        // 此处判断为接收节点
                        boolean isRec = calBillType.equals("IN");
                        // In selection mode the general block is limited to the chosen
                        // receive/send types.
                        if (recSedTypes.size() > 0 || recSpBills.size() > 0 || sedSpBills.size() > 0) {
                            filter1.and(new QFilter("invscheme.transceivertype", "in", recSedTypes));
                        }

                        SrcBlockConf spBillsBlockConf = new SrcBlockConf();
                        spBillsBlockConf.setDefVals(srcBlockConf.getDefVals());
                        spBillsBlockConf.setRepoColFullSrcColMap(srcBlockConf.getRepoColFullSrcColMap());
                        spBillsBlockConf.setRepoColSrcColMap(srcBlockConf.getRepoColSrcColMap());
                        spBillsBlockConf.setSrcEntity(srcBlockConf.getSrcEntity());
                        spBillsBlockConf.setType(srcBlockConf.getType());
                        // Without a selection, the filter starts from an always-true condition, so
                        // the base filter alone applies. With one, bills whose entity is in
                        // SPBILLS are excluded here and are handled by the second block.
                        QFilter q = QFilter.of("1=1");
                        if (recSedTypes.size() > 0 || recSpBills.size() > 0 || sedSpBills.size() > 0) {
                            q = new QFilter("bizentityobject.id", "not in", SPBILLS);
                        }
                        q.and(filter1);
                        spBillsBlockConf.setDataFs(q);
                        List<IDataXTransform> dataTransform = spBillsBlockConf.getDataTransform();
                        dataTransform.add(new StockCostGatherDataXTransform(ctx, this.reportParam, srcEntity));
                        spBillsBlockConf.setAllowNotMatch(true);
                        resultSrcBlockConf.add(spBillsBlockConf);
                        if (recSedTypes.size() > 0 || recSpBills.size() > 0 || sedSpBills.size() > 0) {
                            // Second block, for the excluded special bills: receive bills for IN
                            // and send bills for OUT, chosen by entity id rather than by
                            // transceiver type.
                            SrcBlockConf spBillsBlockConf1 = new SrcBlockConf();
                            spBillsBlockConf1.setDefVals(srcBlockConf.getDefVals());
                            spBillsBlockConf1.setRepoColFullSrcColMap(srcBlockConf.getRepoColFullSrcColMap());
                            spBillsBlockConf1.setRepoColSrcColMap(srcBlockConf.getRepoColSrcColMap());
                            spBillsBlockConf1.setSrcEntity(srcBlockConf.getSrcEntity());
                            spBillsBlockConf1.setType(srcBlockConf.getType());
                            QFilter q1;
                            if (isRec) {
                                q1 = new QFilter("bizentityobject.id", "in", recSpBills);
                            } else {
                                q1 = new QFilter("bizentityobject.id", "in", sedSpBills);
                            }
                            // The base filter is rebuilt instead of reusing filter1, because
                            // filter1 already carries the transceiver-type condition, which must
                            // not apply to these bills.
                            QFilter filter11 = new QFilter("issplitcreate", "=", Boolean.FALSE);
                            filter11.and(new QFilter("isinitbill", "=", Boolean.FALSE));
                            if (periodBeginDate != null) {
                                filter11.and(new QFilter("bookdate", ">=", periodBeginDate));
                            }
                            filter11.and(new QFilter("bookdate", "<=", endDate));
                            filter11.and(new QFilter("calbilltype", "=", calBillType));
                            filter11.and(new QFilter("costaccount", "in", costaccountIdSet));
                            filter11.and("billstatus", "=", "C");
                            if (!notUpdBalBizTypes.isEmpty())
                                filter11.and("biztype", "not in", notUpdBalBizTypes);
                            q1.and(filter11);
                            spBillsBlockConf1.setDataFs(q1);
                            List<IDataXTransform> dataTransform1 = spBillsBlockConf1.getDataTransform();
                            dataTransform1.add(new StockCostGatherDataXTransform(ctx, this.reportParam, srcEntity));
                            spBillsBlockConf1.setAllowNotMatch(true);
                            resultSrcBlockConf.add(spBillsBlockConf1);
                        }
                    }
                    break;
                case "cal_bal":
                    // The new balance entity uses the same period filter. It also maps mversion
                    // into both column maps so that the field is read from the source;
                    // handleBigtableCols lists mversion as well.
                    if (isNewBalance) {
                        srcBlockConf.setDataFs(periodf);
                        // 增加参与计算字段
                        Map<String, String> srcColMap = srcBlockConf.getRepoColSrcColMap();
                        srcColMap.put("mversion", "mversion");
                        srcBlockConf.setRepoColSrcColMap(srcColMap);
                        Map<String, String> repoColFullSrcColMap = srcBlockConf.getRepoColFullSrcColMap();
                        repoColFullSrcColMap.put("mversion", "mversion");
                        srcBlockConf.setRepoColFullSrcColMap(repoColFullSrcColMap);
                        List<IDataXTransform> calBalDataTransform = srcBlockConf.getDataTransform();
                        calBalDataTransform.add(new StockCostGatherDataXTransform(ctx, this.reportParam, srcEntity));

                        srcBlockConf.setAllowNotMatch(true);
                        resultSrcBlockConf.add(srcBlockConf);
                    }
                // cal_bal falls through to here, which only breaks; every other unmatched entity
                // also lands here and is dropped.
                default:
                    break;
            }
        }
        ctx.getReportConf().setSrcBlockConf(resultSrcBlockConf);
    }

    @Override
    public void transFormAfterUnion(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
        // 存货类别 收发存
        transCollector.add(new AddMaterialGroupTransform(ctx));
        // Runs after the blocks are unioned, in the order added; FilterCostPeriodsDataxTransform
        // is the only one given the parameter rather than the context.
        transCollector.add(new AddTransceiverColumnTransform(ctx));
        transCollector.add(new FilterCostPeriodsDataxTransform(this.reportParam));
    }

    @Override
    public void beforeGroupData(ReportDataCtx ctx) {
        // Groups by the show key columns, which by now include the defaults added in setupCtx, and
        // aggregates the show quantity columns.
        ctx.setGroupPlans(new GroupPlan(ctx.getShowKeyCols(), ctx.getShowQtyCols()));
    }

    @Override
    public void transFormAfterGroup(List<IDataXTransform> transCollector, ReportDataCtx ctx) {

        // 存货大类
        transCollector.add(new AddMaterialCategoryDataxTransform(ctx, this.reportParam));
        // Registered after the category transform and before the display setting filter, so the
        // end data calculation works on grouped rows.
        transCollector.add(new CalculateEndDataTransform(ctx));
        transCollector.add(new DisplaySettingFilterTransform(ctx));

    }

    @Override
    public void transformResult(List<IDataTransform> transCollector, ReportDataCtx ctx) {
        transCollector.add(new ResultDataTransform(ctx));
        // The parameter's material category is closed right after the result transform is
        // registered.
        this.reportParam.closeMaterialCategory();
    }

    @Override
    public void handleBigtableCols(Set<String> repoColFilter, ReportDataCtx ctx) {
        // Source columns the big-table query must always fetch: the cost, quantity, type, date and
        // version fields used by the block filters and transforms.
        repoColFilter.add("adjustamt");
        repoColFilter.add("baseqty");
        repoColFilter.add("standardcost");
        repoColFilter.add("actualcost");
        repoColFilter.add("calbilltype");
        repoColFilter.add("recorsed");
        repoColFilter.add("accounttype");
        repoColFilter.add("biztype");
        repoColFilter.add("bookdate");
        repoColFilter.add("entityid");
        repoColFilter.add("tstype");
        repoColFilter.add("costadjusttype");
        repoColFilter.add("invstatus");
        repoColFilter.add("invtype");
        repoColFilter.add("mversion");

        // 追加计算类型为 A 的大表列
        Set<String> allKeyCols = ReportUtil.filterBigtableCols(ctx.getReportConf(), (colConf) -> {
            return (Objects.equals("A", colConf.getCalType()));
        });
        repoColFilter.addAll(allKeyCols);
    }

    /**
     * 构建结果列头
     *
     * @param cols 原始列
     * @param ctx  上下文
     */
    @Override
    public List<AbstractReportColumn> buildShowColumn(List<AbstractReportColumn> cols, ReportDataCtx ctx) {

        // Output order: hidden aux property column, non-period columns in input order, begin
        // group, receive group, receive entry groups, send group, send entry groups, end group.
        List<AbstractReportColumn> resultcols = new ArrayList(cols.size());
        List<AbstractReportColumn> periodbegincols = new ArrayList(16);
        List<AbstractReportColumn> periodincols = new ArrayList(16);
        List<AbstractReportColumn> periodOutcols = new ArrayList(16);
        List<AbstractReportColumn> periodEndcols = new ArrayList(16);
        Set<String> unableShowFields = new HashSet<>(16);
        unableShowFields.add("qtyprecision");
        // A hidden base-data column over bd_material is always placed first, with the shared
        // width.
        ReportColumn materialauxpty = new ReportColumn();
        materialauxpty.setCaption(locale_assistProperty);
        materialauxpty.setWidth(width);
        materialauxpty.setFieldKey("materialauxpty");
        materialauxpty.setFieldType("basedata");
        materialauxpty.setEntityId("bd_material");
        materialauxpty.setHide(true);
        resultcols.add(materialauxpty);
        for (AbstractReportColumn col : cols) {
            ReportColumn reportCol = (ReportColumn) col;
            String fieldKey = reportCol.getFieldKey();
            // Period columns are sorted by substring, checked as bgn_, rec_, sed_, end_, so a key
            // containing two markers goes to the first match. Each sorted column has both
            // zero-display flags set to false.
            if (fieldKey.contains("bgn_")) {
                reportCol.setZeroShow(false);
                reportCol.setNoDisplayScaleZero(false);
                periodbegincols.add(col);
                continue;
            } else if (fieldKey.contains("rec_")) {
                reportCol.setZeroShow(false);
                reportCol.setNoDisplayScaleZero(false);
                periodincols.add(col);
                continue;
            } else if (fieldKey.contains("sed_")) {
                reportCol.setZeroShow(false);
                reportCol.setNoDisplayScaleZero(false);
                periodOutcols.add(col);
                continue;
            } else if (fieldKey.contains("end_")) {
                reportCol.setZeroShow(false);
                reportCol.setNoDisplayScaleZero(false);
                periodEndcols.add(col);
                continue;
            }
            // qtyprecision is only a grouping key and is kept out of the output; baseunit gets the
            // localized base unit caption.
            if (!unableShowFields.contains(fieldKey)) {
                if (fieldKey.equals("baseunit")) {
                    col.setCaption(this.local_baseUnit);
                }
                resultcols.add(col);
            }
        }
        ReportColumnGroup begingroupCol = new ReportColumnGroup();
        begingroupCol.setCaption(locale_periodBegin);
        begingroupCol.setFieldKey("bgn_");
        // Each group is also appended to the incoming cols list; this happens after the loop, so
        // iterating cols is not disturbed.
        cols.add(begingroupCol);
        for (AbstractReportColumn beginCol : periodbegincols) {
            begingroupCol.getChildren().add(beginCol);
        }
        resultcols.add(begingroupCol);

        // 收入
        if (reportParam.isDisPlayIn()) {
            ReportColumnGroup ingroupCol = new ReportColumnGroup();
            ingroupCol.setCaption(locale_periodIn);
            ingroupCol.setFieldKey("rec_");
            cols.add(ingroupCol);
            for (AbstractReportColumn inCol : periodincols) {
                ingroupCol.getChildren().add(inCol);
            }
            resultcols.add(ingroupCol);
        }
        // Adds one decimal group per receive entry, keyed "rec" plus the entry key and captioned
        // with the entry value. These groups are added even when the receive group itself is
        // hidden.
        Map<String, String> recs = this.reportParam.getRecs();
        for (Map.Entry<String, String> entry : recs.entrySet()) {
            this.createDecimalColumn(resultcols, entry.getValue(), "rec" + entry.getKey());
        }
        // 发出
        if (reportParam.isDisPlayOut()) {
            ReportColumnGroup outgroupCol = new ReportColumnGroup();
            outgroupCol.setCaption(locale_periodOut);
            outgroupCol.setFieldKey("sed_");
            cols.add(outgroupCol);
            for (AbstractReportColumn outCol : periodOutcols) {
                outgroupCol.getChildren().add(outCol);
            }
            resultcols.add(outgroupCol);
        }
        // Send entries get the same treatment, with keys prefixed "sed".
        Map<String, String> sends = this.reportParam.getSends();
        for (Map.Entry<String, String> entry : sends.entrySet()) {
            this.createDecimalColumn(resultcols, entry.getValue(), "sed" + entry.getKey());
        }

        // The begin and end groups are always shown, even when they have no children.
        ReportColumnGroup endgroupCol = new ReportColumnGroup();
        endgroupCol.setCaption(locale_periodEnd);
        endgroupCol.setFieldKey("end_");
        cols.add(endgroupCol);
        for (AbstractReportColumn endCol : periodEndcols) {
            endgroupCol.getChildren().add(endCol);
        }
        resultcols.add(endgroupCol);
        return resultcols;
    }

    /**
     * Builds a group captioned with the given name and keyed with fieldKey, containing child
     * columns named fieldKey plus _qty, _price and _amount, and appends it to cols.
     */
    private void createDecimalColumn(List<AbstractReportColumn> cols, String name, String fieldKey) {
        LocaleString groupName = new LocaleString(name);
        ReportColumnGroup groupCol = new ReportColumnGroup();
        groupCol.setCaption(groupName);
        groupCol.setFieldKey(fieldKey);

        // Keys that contain cal_costadjustbill get only the amount column. For example, "rec" plus
        // key K gives recK_qty, recK_price and recK_amount, while "reccal_costadjustbill" gets
        // only reccal_costadjustbill_amount.
        boolean isCostAdj = fieldKey.contains("cal_costadjustbill");
        if (!isCostAdj) {
            ReportColumn qty = new ReportColumn();
            qty.setCaption(locale_qty);
            qty.setWidth(width);
            qty.setFieldKey(fieldKey + "_qty");
            qty.setFieldType("qty");
            // Quantity is formatted by the row's baseunit field, while price and amount are
            // formatted by currencyid.
            qty.setMeasureUnitField("baseunit");
            groupCol.getChildren().add(qty);

            ReportColumn price = new ReportColumn();
            price.setCaption(locale_price);
            price.setWidth(width);
            price.setFieldKey(fieldKey + "_price");
            price.setFieldType("price");
            price.setCurrencyField("currencyid");
            groupCol.getChildren().add(price);
        }

        ReportColumn amount = new ReportColumn();
        amount.setCaption(locale_amount);
        amount.setWidth(width);
        amount.setFieldKey(fieldKey + "_amount");
        amount.setFieldType("amount");
        amount.setCurrencyField("currencyid");
        groupCol.getChildren().add(amount);
        cols.add(groupCol);
    }

}
