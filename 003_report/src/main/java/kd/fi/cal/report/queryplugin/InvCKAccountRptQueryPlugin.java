/*
 * Compares, as of an end date, the inventory-side stock quantity with the costing-side quantity
 * for each storage org, material and chosen dimension. query first calls init, which turns the
 * report filter into rptParams and groupDims. It then gathers the inputs: an inventory opening
 * balance plus in and out bill quantities built from the loaded cal bill rules, and a costing
 * opening balance plus IN and OUT cost records. Every input yields the report dimension columns in
 * groupDims order, followed by invqty and calqty. This lets them be unioned, summed per group with
 * ediffqty = calqty - invqty, filtered, and given a grand total row. getColumns hides the
 * dimension columns the user did not choose.
 */
package kd.fi.cal.report.queryplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.helper.AccountingSysHelper;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.CalBillRuleHelper;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.model.CalBillRule;
import kd.fi.cal.common.util.DateUtils;

/**
 * 库存台帐查询插件
 */
public class InvCKAccountRptQueryPlugin extends AbstractReportListDataPlugin {

    /**
     * Filled by init from the report filter on each query call; every other helper reads it, so
     * init must run before any of them.
     */
    private InvCKAccountRptParams rptParams = null;

    /**
     * balancetype value applied to im_invbalance rows, only when the newer period balance entity
     * is not in use.
     */
    private static final String CALBAL = "2";

    /**
     * 报表中的字段名称,也是库存和核算汇总字段
     */
    private List<String> groupDims;

    /**
     * 报表字段与库存单据字段集合
     */
    private Map<String, String> rptDimCalBillDimMap = new HashMap<>(16);

    /**
     * Result of the remote isNewPeriodBal service, set in init; when true, im_cal_periodbalance is
     * read with baseqty_bal instead of im_invbalance with endbaseqty, and the balancetype filter
     * is dropped.
     */
    private Boolean isNewPeriodBal = false;

    /**
     * 入库单据条件集合
     */
    private Map<String, List<CalBillRule>> inCalBillRuleMap;

    /**
     * 出库单据条件集合
     */
    private Map<String, List<CalBillRule>> outCalBillRuleMap;


    /**
     * Returns one row per distinct combination of groupDims with summed invqty, calqty and
     * ediffqty, followed by a single total row whose qty columns hold the sums over the kept rows.
     */
    @Override
    public DataSet query(ReportQueryParam queryParam, Object paramObject) {
        init(queryParam);
        // Inventory side first; with isinit set only the opening balance input is present,
        // otherwise in and out bill inputs for the end date's month follow.
        List<OrmInput> allBillIOs = getInvBalanceDataSet();
        String[] groupFieldArray = groupDims.toArray(new String[]{});
        // Costing side; under the new balance model this list holds only cost records, and the
        // opening balance is unioned as a DataSet further down.
        List<OrmInput> calBillIOs = getCalBalanceDataSet();
        allBillIOs.addAll(calBillIOs);

        // Drops groups where both sides are zero; with isonlydiff it also drops groups whose sides
        // agree, e.g. invqty 5 and calqty 5 give ediffqty 0 and the row is removed.
        String filterStr = "(invqty <> 0 or calqty <> 0)";
        if (rptParams.isIsonlydiff()) {
            filterStr += " and ediffqty <> 0";
        }
        Algo algo = Algo.create(this.getClass().getName());
        DataSet unionDataSet = algo.createDataSet(allBillIOs.toArray(new OrmInput[allBillIOs.size()]));

        // The inventory inputs select the literal 0 as calqty, so the column type is set to
        // BigDecimal explicitly to carry the decimal costing quantities.
        unionDataSet.getRowMeta().getField("calqty").setDataType(DataType.BigDecimalType);

        boolean isNewBalance = CalBalanceModelHelper.isNewBalance();
        if (isNewBalance) {
            // Same period lookup as in getCalBalanceDataSet: the accounting period containing the
            // end date, or none when querying opening balances.
            DynamicObject periodDyc = rptParams.isIsinit() ? null : getYearPeriodByDate(rptParams.getCostAccount()
                    .getPkValue(), DateUtils.getDayStartTime(rptParams.getEnddate()));
            // Encodes the period as periodyear * 100 + periodnumber, e.g. periodnumber 3 of year Y
            // gives Y*100+3, so period ranges compare as plain integers; 1 is used when no period
            // applies.
            int yearPeriod = periodDyc == null ? 1 : periodDyc.getInt("periodyear") * 100 + periodDyc.getInt("periodnumber");
            DataSet calNewDs = getNewCalBgnDs(getOrgIds(), yearPeriod);
            unionDataSet = unionDataSet.union(calNewDs);
        }
        // union returns a new DataSet, so the type is set again on its row meta.
        unionDataSet.getRowMeta().getField("calqty").setDataType(DataType.BigDecimalType);

        // Bill inputs carry an empty ematerialnum, so the real numbers are joined in before
        // grouping; otherwise rows of one material would split into separate groups by number.
        unionDataSet = queryMatNum(unionDataSet);

        // (invqty - invqty) + calqty evaluates to calqty on each row; ediffqty is costing minus
        // inventory, e.g. calqty 10 and invqty 7 give 3.
        unionDataSet = unionDataSet.groupBy(groupFieldArray)
                .sum("invqty")
                .sum("(invqty - invqty) + calqty", "calqty")
                .sum("calqty - invqty", "ediffqty")
                .finish()
                .filter(filterStr);

        if (unionDataSet != null) {
            Field[] rptFields = unionDataSet.getRowMeta().getFields();
            List<String> sumRptfs = new ArrayList<>(rptFields.length);
            // Grouping by no fields collapses all kept rows into one row of grand totals.
            DataSet sumDataSet = unionDataSet.groupBy(new String[0]).sum("invqty").sum("calqty").sum("ediffqty").finish();
            for (Field item : rptFields) {
                String rptf = item.getName();
                // The material number column receives a localized total label, wrapped in quote
                // marks so the select expression reads it as a string literal aliased to that
                // column.
                if("ematerialnum".equals(rptf)){
                    String msg = String.format(ResManager.loadKDString("%1$s总计%2$s", "InvCKAccountRptQueryPlugin_0", "fi-cal-report"), "'", "' as " + item);
                    rptf = msg;
                }else if (!rptf.contains("qty")) {
                    rptf = "null as " + rptf;
                }
                sumRptfs.add(rptf);
            }
            // The total row is appended after the grouped rows; its select list follows the
            // grouped row meta's field order, so the union lines up column for column.
            unionDataSet = unionDataSet.union(sumDataSet.select(sumRptfs.toArray(new String[0])));
        }
        return unionDataSet;

    }

    /**
     * Takes the default columns and hides those for dimensions the user left out of the grouping.
     */
    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        List<AbstractReportColumn> cols = super.getColumns(columns);
        createHideColumns(cols);
        return cols;
    }

    /**
     * Returns the report dimensions in a fixed order: the four that are always present, then each
     * optional one whose show flag is set; showing the owner adds both eownertype and eowner. With
     * only showwarehs and showlot set, the result is estorageorg, ematerial, ematerialnum,
     * ebaseunit, ewarehs, elot.
     */
    protected String[] getGroupFields() {
        StringBuilder sb = new StringBuilder(16);
        sb.append("estorageorg,ematerial,ematerialnum,ebaseunit");
        if (rptParams.isShowwarehs()) {
            sb.append(",ewarehs");
        }
        if (rptParams.isShowlocation()) {
            sb.append(",elocation");
        }
        if (rptParams.isShowowner()) {
            sb.append(",eownertype,eowner");
        }
        if (rptParams.isShowinvtype()) {
            sb.append(",einvtype");
        }
        if (rptParams.isShowinvstatus()) {
            sb.append(",einvstatus");
        }
        if (rptParams.isShowauxpty()) {
            sb.append(",eauxpty");
        }
        if (rptParams.isShowproject()) {
            sb.append(",eproject");
        }
        if (rptParams.isShowlot()) {
            sb.append(",elot");
        }
        return sb.toString().split(",");
    }

    /**
     * 查询字段
     */
    private String getInvBalanceSelector() {
        // Maps each report dimension to its inventory balance field; only dimensions in groupDims
        // are selected, in groupDims order, which the other selectors follow too so the unioned
        // inputs share one column layout.
        Map<String, String> rptDimBillDimMap = new HashMap<>(16);
        rptDimBillDimMap.put("estorageorg", "org");
        rptDimBillDimMap.put("ematerial", "material");
        rptDimBillDimMap.put("ematerialnum", "material.number");
        rptDimBillDimMap.put("ebaseunit", "baseunit");
        rptDimBillDimMap.put("ewarehs", "warehouse");
        rptDimBillDimMap.put("elocation", "location");
        rptDimBillDimMap.put("eownertype", "ownertype");
        rptDimBillDimMap.put("eowner", "owner");
        rptDimBillDimMap.put("einvtype", "invtype");
        rptDimBillDimMap.put("einvstatus", "invstatus");
        rptDimBillDimMap.put("eauxpty", "auxpty");
        rptDimBillDimMap.put("eproject", "project");
        rptDimBillDimMap.put("elot", "lotnumber");
        StringBuilder sb = new StringBuilder();
        for (String dim : groupDims) {
            sb.append(rptDimBillDimMap.get(dim));
            sb.append(" as ");
            sb.append(dim);
            sb.append(",");
        }
        // Quantity columns always come last; the inventory side supplies invqty and a zero calqty.
        if(isNewPeriodBal){
            sb.append("baseqty_bal as invqty, 0 as calqty");
        }else{
            sb.append("endbaseqty as invqty, 0 as calqty");
        }
        return sb.toString();
    }

    /**
     * Select list for costing balances, read from cal_balance under the old model and from the
     * grouped cal_bal rows under the new one.
     */
    protected String getCalBalanceSelector() {
        Map<String, String> rptDimBillDimMap = new HashMap<>(16);
        rptDimBillDimMap.put("estorageorg", "storageorgunit");
        rptDimBillDimMap.put("ematerial", "material");
        rptDimBillDimMap.put("ematerialnum", "material.number");
        rptDimBillDimMap.put("ebaseunit", "baseunit");
        rptDimBillDimMap.put("ewarehs", "warehouse");
        rptDimBillDimMap.put("elocation", "location");
        rptDimBillDimMap.put("eownertype", "ownertype");
        rptDimBillDimMap.put("eowner", "owner");
        rptDimBillDimMap.put("einvtype", "invtype");
        rptDimBillDimMap.put("einvstatus", "invstatus");
        rptDimBillDimMap.put("eauxpty", "assist");
        rptDimBillDimMap.put("eproject", "project");
        rptDimBillDimMap.put("elot", "lot");
        StringBuilder sb = new StringBuilder();
        for (String dim : groupDims) {
            // ematerialnum is skipped here and written directly after ematerial below; groupDims
            // always lists ematerialnum right after ematerial, so the column keeps the same
            // position as in the other selectors.
            if ("ematerialnum".equals(dim)) {
                continue;
            }
            sb.append(rptDimBillDimMap.get(dim));
            sb.append(" as ");
            sb.append(dim);
            sb.append(",");

            if ("ematerial".equals(dim)){
                sb.append(rptDimBillDimMap.get(dim));
                sb.append(".number as ematerialnum,");
            }
        }
        // The quantity field depends on the balance model: baseqty_bal for the new model,
        // periodendqty otherwise; invqty is always 0 on this side.
        boolean isNewBalance = CalBalanceModelHelper.isNewBalance();
        if (isNewBalance) {
            sb.append("0 as invqty,baseqty_bal as calqty");
        }else{
            sb.append("0 as invqty,periodendqty as calqty");
        }
        return sb.toString();
    }

    /**
     * Collects the inventory-side inputs: the opening balance always, plus in and out bills of the
     * end date's month unless isinit is set.
     */
    protected List<OrmInput> getInvBalanceDataSet() {
        List<OrmInput> invBillIOs = new ArrayList<>(16);
        OrmInput invBalIO = getInvBgnQtyDataSet();
        invBillIOs.add(invBalIO);

        if (!rptParams.isIsinit()) {
            // Loads the bill rules again before the bill inputs are built; getInvRecQtyDataSet and
            // getInvSedQtyDataSet read the rule maps it fills.
            initCalBillRules();
            List<OrmInput> invRecBillIOs = getInvRecQtyDataSet();
            invBillIOs.addAll(invRecBillIOs);
            List<OrmInput> invSedBillIOs = getInvSedQtyDataSet();
            invBillIOs.addAll(invSedBillIOs);
        }
        return invBillIOs;
    }

    /**
     * Fills rptDimCalBillDimMap and the in and out rule maps; nothing is loaded for
     * opening-balance queries, and the rule maps stay null.
     */
    private void initCalBillRules() {
        if (rptParams.isIsinit()) {
            return;
        }
        initCalDimMap();
        CalBillRuleHelper calBillRuleHelper = new CalBillRuleHelper();
        calBillRuleHelper.loadAllRules();
        inCalBillRuleMap = calBillRuleHelper.getInCalBillRuleMap();
        outCalBillRuleMap = calBillRuleHelper.getOutCalBillRuleMap();
    }

    /**
     * Keys are report dimensions and values are field keys of the costing bill model; each
     * CalBillRule's getCalBizFieldMap translates these into fields of the concrete inventory bill.
     * ematerialnum has no entry and is skipped by appendBizBillDim.
     */
    private void initCalDimMap() {
        rptDimCalBillDimMap.put("estorageorg", "org");
        rptDimCalBillDimMap.put("ematerial", "material");
        rptDimCalBillDimMap.put("ebaseunit", "baseunit");
        rptDimCalBillDimMap.put("ewarehs", "warehouse");
        rptDimCalBillDimMap.put("elocation", "location");
        rptDimCalBillDimMap.put("eownertype", "ownertype");
        rptDimCalBillDimMap.put("eowner", "owner");
        rptDimCalBillDimMap.put("einvtype", "invtype");
        rptDimCalBillDimMap.put("einvstatus", "invstatus");
        rptDimCalBillDimMap.put("eauxpty", "assistproperty");
        rptDimCalBillDimMap.put("eproject", "project");
        rptDimCalBillDimMap.put("elot", "lot");
    }

    /**
     * Only under the old balance model is the opening balance added here; cost records from the
     * accounting period's begin date through the end date are added unless isinit is set.
     */
    protected List<OrmInput> getCalBalanceDataSet() {
        List<Object> orgIds = getOrgIds();
        DynamicObject periodDyc = rptParams.isIsinit() ? null : getYearPeriodByDate(rptParams.getCostAccount()
                .getPkValue(), DateUtils.getDayStartTime(rptParams.getEnddate()));
        int yearPeriod = periodDyc == null ? 1 : periodDyc.getInt("periodyear") * 100 + periodDyc.getInt("periodnumber");
        // Without a period, no lower bookdate bound is applied in getCalRecOrSedDs.
        Date periodBeginDate = periodDyc == null ? null : periodDyc.getDate("begindate");
        List<OrmInput> calBillIOs = new ArrayList<>(16);

        boolean isNewBalance = CalBalanceModelHelper.isNewBalance();
        if (!isNewBalance) {
            OrmInput calBalIO = getCalBgnDs(orgIds, yearPeriod);
            calBillIOs.add(calBalIO);
        }
        if (!rptParams.isIsinit()) {
            OrmInput calRecBillIO = getCalRecOrSedDs(orgIds, periodBeginDate, true);
            calBillIOs.add(calRecBillIO);
            OrmInput calSedBillIO = getCalRecOrSedDs(orgIds, periodBeginDate, false);
            calBillIOs.add(calSedBillIO);
        }
        return calBillIOs;
    }

    /**
     * Old-model opening balance from cal_balance: rows of the selected orgs and cost account whose
     * period range starts before yearPeriod and ends at or after it.
     */
    protected OrmInput getCalBgnDs(List<Object> orgIds, int yearPeriod) {
        String selectFields = getCalBalanceSelector();
        QFilter filter = new QFilter("storageorgunit", QCP.in, orgIds.toArray());
        QFilter periodf = new QFilter("period", QCP.less_than, yearPeriod);
        periodf.and(new QFilter("endperiod", QCP.large_equals, yearPeriod));
        filter.and(periodf);
        filter.and(new QFilter("costaccount", QCP.equals, rptParams.getCostAccount().getPkValue()));
        filter.and(new QFilter("ownertype", QCP.equals, "bos_org"));
        // Owners come from the cost account through AccountingSysHelper, and only owner type
        // bos_org is counted.
        filter.and(new QFilter("owner", QCP.in, rptParams.getOwners()));
        // An empty warehouse or material selection adds no filter, so all warehouses or materials
        // match.
        List<Object> warehouseIds = getDycsIds(rptParams.getWarehouse());
        if (warehouseIds.size() > 0) {
            filter.and(new QFilter("warehouse", QCP.in, warehouseIds));
        }
        List<Object> matIds = getDycsIds(rptParams.getMaterialIds());
        if (matIds.size() > 0) {
            filter.and(new QFilter("material", QCP.in, matIds));
        }
        OrmInput billIO = new OrmInput(InvCKAccountRptQueryPlugin.class + "getCalBgnDs", "cal_balance",
                selectFields, new QFilter[]{filter});
        return billIO;
    }

    /**
     * New-model opening balance from cal_bal, with the same filters as getCalBgnDs. It is returned
     * as a DataSet rather than an OrmInput because rows are first grouped on all dimension fields,
     * keeping max baseqty_bal, and are then reshaped by getCalBalanceSelector into the common
     * column layout.
     */
    protected DataSet getNewCalBgnDs(List<Object> orgIds, int yearPeriod) {
        String selectFields = getCalBalanceSelector();

        QFilter filter = new QFilter("storageorgunit", QCP.in, orgIds.toArray());
        QFilter periodf = new QFilter("period", QCP.less_than, yearPeriod);
        periodf.and(new QFilter("endperiod", QCP.large_equals, yearPeriod));
        filter.and(periodf);
        filter.and(new QFilter("costaccount", QCP.equals, rptParams.getCostAccount().getPkValue()));
        filter.and(new QFilter("ownertype", QCP.equals, "bos_org"));
        filter.and(new QFilter("owner", QCP.in, rptParams.getOwners()));
        List<Object> warehouseIds = getDycsIds(rptParams.getWarehouse());
        if (warehouseIds.size() > 0) {
            filter.and(new QFilter("warehouse", QCP.in, warehouseIds));
        }
        List<Object> matIds = getDycsIds(rptParams.getMaterialIds());
        if (matIds.size() > 0) {
            filter.and(new QFilter("material", QCP.in, matIds));
        }

        String dimStr = CalBalanceModelHelper.getDimFields(false);
        String selects = dimStr + ",material.number,baseqty_bal,baseunit";
        DataSet calBalDs = QueryServiceHelper.queryDataSet(InvCKAccountRptQueryPlugin.class + "getCalBgnDs", "cal_bal", selects,
                new QFilter[]{filter}, null);

        // Grouping keys are the model's dimension fields plus material number and base unit, which
        // is every selected field except baseqty_bal.
        List<String> groupDims = new ArrayList<>(Arrays.asList(dimStr.split(",")));
        groupDims.add("material.number");
        groupDims.add("baseunit");
        calBalDs = calBalDs.groupBy(groupDims.toArray(new String[]{})).max("baseqty_bal").finish().select(selectFields);

        return calBalDs;
    }

    /**
     * Builds one cost record input for IN records (isRec true) or OUT records. It is limited to
     * audited, non-split, non-initial records booked from the period begin date through the end
     * date, whose business type is not in the no-balance-update list.
     */
    private OrmInput getCalRecOrSedDs(List<Object> orgIds, Date periodBeginDate, boolean isRec) {
        String selectFields = getCalRecordSelector(isRec);

        QFilter filter = new QFilter("storageorgunit", QCP.in, orgIds.toArray());
        filter.and(new QFilter("issplitcreate", QCP.equals, false));
        filter.and(new QFilter("isinitbill", QCP.equals, false));
        if (periodBeginDate != null) {
            filter.and(new QFilter("bookdate", QCP.large_equals, periodBeginDate));
        }
        filter.and(new QFilter("bookdate", QCP.less_equals, rptParams.getEnddate()));
        filter.and(new QFilter("costaccount", QCP.equals, rptParams.getCostAccount().getPkValue()));
        filter.and(new QFilter("calbilltype", QCP.equals, isRec ? "IN" : "OUT"));
        filter.and(new QFilter("entry.ownertype", QCP.equals, "bos_org"));
        filter.and(new QFilter("entry.owner", QCP.in, rptParams.getOwners()));
        filter.and("biztype", QCP.not_in, CommonSettingHelper.getNotUpdBalBizType());
        List<Object> warehouseIds = getDycsIds(rptParams.getWarehouse());
        if (warehouseIds.size() > 0) {
            filter.and(new QFilter("entry.warehouse", QCP.in, warehouseIds));
        }
        List<Object> matIds = getDycsIds(rptParams.getMaterialIds());
        if (matIds.size() > 0) {
            filter.and(new QFilter("entry.material", QCP.in, matIds));
        }
        QFilter billStatusf = new QFilter("billstatus", QCP.equals, "C");//审核是单据状态为C
        filter.and(billStatusf);
        OrmInput billIO = new OrmInput(InvCKAccountRptQueryPlugin.class + "getCalRecOrSedDs", "cal_costrecord",
                selectFields, new QFilter[]{filter});
        return billIO;
    }

    /**
     * 隐藏字段
     *
     * @param cols
     */
    private void createHideColumns(List<AbstractReportColumn> cols) {
        // Hides each optional dimension column whose show flag is off; eownertype has no flag of
        // its own and is hidden together with eowner. Every column must be a ReportColumn, or the
        // cast throws.
        boolean isHiedOwenType = false;
        int owenTypeIndex = 0;
        for (int i = 0; i < cols.size(); i++) {
            ReportColumn column = (ReportColumn) cols.get(i);
            String columnName = column.createColumn().get("dataIndex").toString();
            if ("ewarehs".equals(columnName) && !rptParams.isShowwarehs()) {
                column.setHide(true);
            } else if ("elocation".equals(columnName) && !rptParams.isShowlocation()) {
                column.setHide(true);
            } else if ("eowner".equals(columnName) && !rptParams.isShowowner()) {
                column.setHide(true);
                isHiedOwenType = true;
            } else if ("einvtype".equals(columnName) && !rptParams.isShowinvtype()) {
                column.setHide(true);
            } else if ("einvstatus".equals(columnName) && !rptParams.isShowinvstatus()) {
                column.setHide(true);
            } else if ("eproject".equals(columnName) && !rptParams.isShowproject()) {
                column.setHide(true);
            } else if ("elot".equals(columnName) && !rptParams.isShowlot()) {
                column.setHide(true);
            } else if ("eauxpty".equals(columnName) && !rptParams.isShowauxpty()) {
                column.setHide(true);
            } else if ("eownertype".equals(columnName)) {
                // Only the position is recorded here; hiding waits until the loop ends because
                // eownertype and eowner may appear in either order.
                owenTypeIndex = i;
            }
        }
        if (isHiedOwenType) {
            ((ReportColumn) cols.get(owenTypeIndex)).setHide(true);
        }
    }

    /**
     * Reads every filter value into a fresh rptParams and derives groupDims; it must run before
     * all other helpers. The end date passes through DateUtils.getDayEndTime and becomes the upper
     * bookdate bound used everywhere.
     */
    private void init(ReportQueryParam param) {
        rptParams = new InvCKAccountRptParams();
        FilterInfo filterInfo = param.getFilter();
        rptParams.setStorageOrgUnit(filterInfo.getDynamicObjectCollection("storageorg"));
        rptParams.setCostAccount(filterInfo.getDynamicObject("costaccount"));
        rptParams.setWarehouse(filterInfo.getDynamicObjectCollection("warehouse"));
        rptParams.setMaterialIds(filterInfo.getDynamicObjectCollection("material"));

        rptParams.setShowwarehs(filterInfo.getBoolean("showwarehs"));
        rptParams.setShowlocation(filterInfo.getBoolean("showlocation"));
        rptParams.setShowowner(filterInfo.getBoolean("showowner"));
        rptParams.setShowauxpty(filterInfo.getBoolean("showauxpty"));
        rptParams.setShowproject(filterInfo.getBoolean("showproject"));
        rptParams.setShowlot(filterInfo.getBoolean("showlot"));
        rptParams.setShowinvtype(filterInfo.getBoolean("showinvtype"));
        rptParams.setShowinvstatus(filterInfo.getBoolean("showinvstatus"));
        rptParams.setEnddate(DateUtils.getDayEndTime(filterInfo.getDate("enddate")));
        rptParams.setIsonlydiff(filterInfo.getBoolean("isonlydiff"));

        rptParams.setIsinit(filterInfo.getBoolean("isinit"));//查询期初余额
        // Reading id from the cost account requires the costaccount filter to be filled.
        rptParams.setOwners(AccountingSysHelper.getOwners(rptParams.getCostAccount().getLong("id")));
        groupDims = new ArrayList<>(Arrays.asList(getGroupFields()));

        initCalBillRules();
        // Remote call into the inventory service; its result chooses which inventory balance
        // entity and quantity field are read.
        isNewPeriodBal = (Boolean)DispatchServiceHelper.invokeBizService("scmc", "im", "InvBalanceService", "isNewPeriodBal"
                , new Object[]{});
    }

    /**
     * Primary keys of the selected storage orgs, used as the org filter of every input.
     */
    protected List<Object> getOrgIds() {
        List<Object> orgIds = new ArrayList<>();
        for (DynamicObject item : rptParams.getStorageOrgUnit()) {
            orgIds.add(item.getPkValue());
        }
        return orgIds;
    }

    /**
     * 获取期间
     */
    public DynamicObject getYearPeriodByDate(Object costAccountId, Date date) {
        // Reads the cost account's calculation policy period type, then loads the non-adjustment
        // bd_period of that type whose begin and end dates enclose date; returns null when the
        // cost account is not found.
        DynamicObject periodDyc = null;
        QFilter filter = new QFilter("id", QCP.equals, costAccountId);
        DynamicObject calAcctDyc = QueryServiceHelper.queryOne("cal_bd_costaccount",
                "calpolicy,calpolicy.periodtype",
                new QFilter[]{filter});
        if (calAcctDyc != null) {
            QFilter beginDate = new QFilter("begindate", QCP.less_equals, date);
            QFilter endDatef = new QFilter("enddate", QCP.large_equals, date);
            QFilter periodTypef = new QFilter("periodtype", QCP.equals, calAcctDyc.getLong("calpolicy.periodtype"));
            QFilter notAdjPeriodf = new QFilter("isadjustperiod", QCP.equals, false);
            periodDyc = BusinessDataServiceHelper.loadSingle("bd_period", "periodyear,periodnumber,begindate,enddate",
                    new QFilter[]{beginDate, endDatef, periodTypef, notAdjPeriodf});
        }
        return periodDyc;
    }

    /**
     * Cost record select list: report dimensions map to entry fields, and OUT records negate the
     * quantity, e.g. an entry of 4 contributes calqty -4, so summing IN and OUT gives the net
     * movement.
     */
    private String getCalRecordSelector(boolean isRec) {
        Map<String, String> rptDimBillDimMap = new HashMap<>(16);
        rptDimBillDimMap.put("estorageorg", "storageorgunit");
        rptDimBillDimMap.put("ematerial", "entry.material");
        rptDimBillDimMap.put("ematerialnum", "entry.material.number");
        rptDimBillDimMap.put("ebaseunit", "entry.baseunit");
        rptDimBillDimMap.put("ewarehs", "entry.warehouse");
        rptDimBillDimMap.put("elocation", "entry.location");
        rptDimBillDimMap.put("eownertype", "entry.ownertype");
        rptDimBillDimMap.put("eowner", "entry.owner");
        rptDimBillDimMap.put("einvtype", "entry.invtype");
        rptDimBillDimMap.put("einvstatus", "entry.invstatus");
        rptDimBillDimMap.put("eauxpty", "entry.assist");
        rptDimBillDimMap.put("eproject", "entry.project");
        rptDimBillDimMap.put("elot", "entry.lot");
        StringBuilder sb = new StringBuilder();
        for (String dim : groupDims) {
            sb.append(rptDimBillDimMap.get(dim));
            sb.append(" as ");
            sb.append(dim);
            sb.append(",");
        }
        sb.append("0 as invqty,");
        sb.append(isRec ? "entry.baseqty as calqty" : "0 - entry.baseqty as calqty");
        return sb.toString();
    }

    /**
     * The period is year * 100 + month of the end date (an end date in month 3 gives year*100+3),
     * or 1 for isinit; rows whose period range starts before it and ends at or after it are read.
     */
    protected OrmInput getInvBgnQtyDataSet() {
        String selectFields = getInvBalanceSelector();

        QFilter filter = new QFilter("org", QCP.in, getOrgIds());
        filter.and(new QFilter("ownertype", QCP.equals, "bos_org"));
        int period = 1;
        if (!rptParams.isIsinit()) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(rptParams.getEnddate());
            int year = calendar.get(Calendar.YEAR);
            // Calendar.MONTH is zero-based, hence the + 1.
            int month = calendar.get(Calendar.MONTH) + 1;
            period = year * 100 + month;
        }
        QFilter periodf = new QFilter("period", QCP.less_than, period);
        periodf.and(new QFilter("endperiod", QCP.large_equals, period));
        filter.and(periodf);
        if (!isNewPeriodBal){
            filter.and(new QFilter("balancetype", QCP.equals, CALBAL));
        }
        filter.and(new QFilter("ownertype", QCP.equals, "bos_org"));
        filter.and(new QFilter("owner", QCP.in, rptParams.getOwners()));
        List<Object> warehouseIds = getDycsIds(rptParams.getWarehouse());
        if (warehouseIds.size() > 0) {
            filter.and(new QFilter("warehouse", QCP.in, warehouseIds));
        }
        List<Object> matIds = getDycsIds(rptParams.getMaterialIds());
        if (matIds.size() > 0) {
            filter.and(new QFilter("material", QCP.in, matIds));
        }
        // The entity switches with isNewPeriodBal in step with getInvBalanceSelector, which reads
        // baseqty_bal or endbaseqty to match.
        String entityName = "im_invbalance";
        if(isNewPeriodBal){
            entityName = "im_cal_periodbalance";
        }
        OrmInput billIO = new OrmInput(this.getClass().getName() + "getInvBalanceDataSet", entityName,
                selectFields, new QFilter[]{filter});
        return billIO;
    }

    /**
     * One input per in rule of each bill form; bill quantities count positively toward invqty,
     * limited to audited bills of the end date's month.
     */
    protected List<OrmInput> getInvRecQtyDataSet() {
        List<OrmInput> billsIO = new ArrayList<>(inCalBillRuleMap.size());
        for (Map.Entry<String, List<CalBillRule>> item : inCalBillRuleMap.entrySet()) {
            String formId = item.getKey();
            for (CalBillRule inCalBillRule : item.getValue()) {
                StringBuilder sb = new StringBuilder();
                Map<String, String> calBillFieldBizBillFieldMap = inCalBillRule.getCalBizFieldMap();
                appendBizBillDim(calBillFieldBizBillFieldMap, sb);
                sb.append(calBillFieldBizBillFieldMap.get("baseqty"));
                sb.append(" as invqty,0 as calqty");
                List<QFilter> filters = getInvBaseFilter(calBillFieldBizBillFieldMap);
                filters.addAll(inCalBillRule.getBillFilters());
                filters.add(new QFilter("billstatus", QCP.equals, "C"));
                //针对M表情况
                if (formId.contains("im_mdc_")) {
                    // For forms whose id contains im_mdc_, rows are further narrowed to bill types
                    // whose form number equals that id.
                    filters.add(new QFilter("billtype.billformid.number", QCP.equals, formId));
                }
                // The rule map's key serves both as part of the input name and as the queried
                // entity.
                OrmInput billIO = new OrmInput(this.getClass().getName() + item.getKey(), item.getKey(),
                        sb.toString(), filters.toArray(new QFilter[0]));
                billsIO.add(billIO);
            }
        }
        return billsIO;
    }

    /**
     * Mirrors getInvRecQtyDataSet for out rules; quantities are negated with 0 - baseqty, so a
     * bill of 6 contributes invqty -6.
     */
    protected List<OrmInput> getInvSedQtyDataSet() {
        List<OrmInput> billsIO = new ArrayList<>(outCalBillRuleMap.size());
        for (Map.Entry<String, List<CalBillRule>> item : outCalBillRuleMap.entrySet()) {
            String formId = item.getKey();
            for (CalBillRule outCalBillRule : item.getValue()) {
                Map<String, String> calBizFieldMap = outCalBillRule.getCalBizFieldMap();
                StringBuilder sb = new StringBuilder();
                appendBizBillDim(calBizFieldMap, sb);
                sb.append("0 - ");
                sb.append(calBizFieldMap.get("baseqty"));
                sb.append(" as invqty, 0 as calqty");
                List<QFilter> filters = getInvBaseFilter(calBizFieldMap);
                filters.addAll(outCalBillRule.getBillFilters());
                filters.add(new QFilter("billstatus", QCP.equals, "C"));
                //针对M表情况
                if (formId.contains("im_mdc_")) {
                    filters.add(new QFilter("billtype.billformid.number", QCP.equals, formId));
                }
                OrmInput billIO = new OrmInput(this.getClass().getName() + item.getKey(), item.getKey(),
                        sb.toString(), filters.toArray(new QFilter[0]));
                billsIO.add(billIO);
            }
        }
        return billsIO;
    }

    /**
     * Each report dimension is translated through rptDimCalBillDimMap and then through the rule's
     * field map. When the bill has no such field, a literal 0 for a basedata property or an empty
     * string for a text property of cal_incalbill is selected, so the column still exists.
     * ematerialnum is written as an empty string right after ematerial, keeping column order, and
     * queryMatNum fills it later.
     */
    private void appendBizBillDim(Map<String, String> calBillFieldBizBillFieldMap, StringBuilder sb) {
        for (String dim : groupDims) {
            if("ematerialnum".equals(dim)){
                continue;
            }
            String key = rptDimCalBillDimMap.get(dim);
            String bizBillField = calBillFieldBizBillFieldMap.get(key);
            if (StringUtils.isEmpty(bizBillField)) {
                DynamicProperty property = EntityMetadataCache.getDataEntityType("cal_incalbill")
                        .getProperty(key);
                if (property instanceof BasedataProp) {
                    sb.append("0");
                } else if (property instanceof TextProp) {
                    sb.append("''");
                } else {
                    sb.append(bizBillField);
                }
            } else {
                if ("ematerial".equals(dim)) {
                    // Material fields matching the two masterid paths in getInvMaterialMasterId
                    // are rewritten before use.
                    bizBillField = getInvMaterialMasterId(bizBillField);
                }
                sb.append(bizBillField);
            }
            sb.append(" as ");
            sb.append(dim);
            sb.append(",");

            if("ematerial".equals(dim)){
                sb.append("'' as ematerialnum,");
            }
        }
    }

    /**
     * Builds the filters shared by every inventory bill input, with field names taken from the
     * rule's map. They cover the selected orgs and bookdate from the first day of the end date's
     * month through the end date. They also cover business types outside the no-update list and
     * non-initial bills when the bill has that flag. The rest are org owners of the cost account
     * and the optional warehouse and material selections.
     */
    private List<QFilter> getInvBaseFilter(Map<String, String> calFieldBizFieldMap) {
        List<QFilter> baseFilters = new ArrayList<>(16);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(rptParams.getEnddate());
        // An end date on the 17th becomes the 1st of the same month; getDayStartTime below is
        // applied to that date for the lower bound.
        calendar.set(Calendar.DATE, 1);//设置为日期
        Date firstDayOfMonth = calendar.getTime();//就是这个月第一天的日期

        String orgField = calFieldBizFieldMap.get("org");
        baseFilters.add(new QFilter(orgField, QCP.in, getOrgIds()));

        String bizTimeField = calFieldBizFieldMap.get("bookdate");
        baseFilters.add(new QFilter(bizTimeField, QCP.less_equals, rptParams.getEnddate()));
        baseFilters.add(new QFilter(bizTimeField, QCP.large_equals, DateUtils.getDayStartTime(firstDayOfMonth)));

        String bizTypeField = calFieldBizFieldMap.get("biztype");
        baseFilters.add(new QFilter(bizTypeField, QCP.not_in, CommonSettingHelper.getNotUpdBalBizType()));

        String isInitBillField = calFieldBizFieldMap.get("isinitbill");
        if (StringUtils.isNotEmpty(isInitBillField)) {
            baseFilters.add(new QFilter(isInitBillField, QCP.equals, false));
        }

        String ownerField = calFieldBizFieldMap.get("owner");
        baseFilters.add(new QFilter(ownerField, QCP.in, rptParams.getOwners()));

        String ownerTypeField = calFieldBizFieldMap.get("ownertype");
        baseFilters.add(new QFilter(ownerTypeField, QCP.equals, "bos_org"));

        List<Object> warehouseIds = getDycsIds(rptParams.getWarehouse());
        if (warehouseIds.size() > 0) {
            String warehouseField = calFieldBizFieldMap.get("warehouse");
            baseFilters.add(new QFilter(warehouseField, QCP.in, warehouseIds));
        }
        List<Object> matIds = getDycsIds(rptParams.getMaterialIds());
        if (matIds.size() > 0) {
            String materialField = calFieldBizFieldMap.get("material");
            // The material filter applies the same field rewriting as appendBizBillDim, so it
            // tests the same field the select list reads.
            materialField = getInvMaterialMasterId(materialField);
            baseFilters.add(new QFilter(materialField, QCP.in, matIds));
        }
        return baseFilters;
    }

    private DataSet unionDataSet(DataSet oneDataSet, DataSet otherDataSet) {
        if (oneDataSet == null) {
            oneDataSet = otherDataSet;
        } else {
            oneDataSet = otherDataSet == null ? oneDataSet : oneDataSet.union(otherDataSet);
        }
        return oneDataSet;
    }

    /**
     * Primary keys of a selection; null yields an empty list, which callers treat as no
     * restriction.
     */
    private List<Object> getDycsIds(DynamicObjectCollection dycs) {
        List<Object> ids = new ArrayList<>();
        if (dycs != null) {
            for (DynamicObject item : dycs) {
                ids.add(item.getPkValue());
            }
        }
        return ids;
    }

    /**
     * im库存大类master
     *
     * @param materialField
     * @return
     */
    private String getInvMaterialMasterId(String materialField) {
        // Only these two paths are rewritten; any other field name is returned unchanged.
        if (materialField.contains("billentry.material.masterid")) {
            materialField = "billentry.materialmasterid";
        }else if (materialField.contains("billentry.afterentity.material1.masterid")) {
            materialField = "billentry.afterentity.materialmasterid1";
        }
        return materialField;
    }

    /**
     * Replaces ematerialnum with the number from bd_material by joining on the material id. copy()
     * is taken so reading the distinct ids does not consume unionDataSet, which is still needed
     * for the join.
     */
    private DataSet queryMatNum(DataSet unionDataSet){
        DataSet ematerialDs = unionDataSet.copy().groupBy(new String[]{"ematerial"}).finish();
        Set<Object> matIds = new HashSet<>(16);
        QFilter matFilter = QFilter.of("1=1");
        for(Row row : ematerialDs){
            matIds.add(row.get("ematerial"));
        }
        // With 500000 or more distinct materials, the id filter is dropped and all bd_material
        // rows are read instead.
        if(matIds.size() < 500000){
            matFilter = new QFilter("id", QCP.in, matIds);
        }
        DataSet matDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_material", "id,number", new QFilter[]{matFilter}, null);

        String[] fieldNames = unionDataSet.getRowMeta().getFieldNames();
        List<String> newFieldNames = new ArrayList<>(fieldNames.length);
        // Keeps the original column order and only swaps ematerialnum for the joined number.
        for(String item : fieldNames){
            if(item.equals("ematerialnum")){
                item = "number as ematerialnum";
            }
            newFieldNames.add(item);
        }

        unionDataSet = unionDataSet.join(matDs).on("ematerial","id").select(newFieldNames.toArray(new String[0])).finish();

        return unionDataSet;
    }
}
