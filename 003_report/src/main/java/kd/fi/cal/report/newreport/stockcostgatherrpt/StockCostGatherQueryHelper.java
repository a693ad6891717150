/*
 * Turns the stock cost summary filter form into a StockCostGatherRptParam and builds the QFilter
 * that every source block shares. buildRptParam copies the form's selections onto the parameter
 * and derives the group visibility flag. It fills the receive/send column maps through
 * initRecAndSeds, then prepares the material category helper from the query filter. getFilter
 * later reads that same parameter, so buildRptParam must run first. getFilter turns multi-select
 * collections into id sets and uses a query to expand warehouse groups to the groups below them.
 */
package kd.fi.cal.report.newreport.stockcostgatherrpt;

import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.util.ReportUtil;
import kd.fi.cal.report.newreport.stocksumlrpt.BplatReportUtil;

/**
 * Builds the stock cost summary parameter from the filter form and the filters shared by its
 * source blocks. Filters use report column names; the engine maps them to each block's source
 * paths.
 */
public class StockCostGatherQueryHelper {

    /**
     * This form's showspecialbill multi-combo property supplies the labels for special bill items
     * that have no fixed case.
     */
    private static final String FORM_ID = "cal_stock_costgather_rpt";

    /**
     * Reads the filter form into a new parameter. colsStr is the chosen show key list, which
     * decides whether the material category helper is prepared.
     */
    public static StockCostGatherRptParam buildRptParam(DynamicObject dataEntity, String colsStr, ReportQueryParam queryParam) {
        StockCostGatherRptParam param = new StockCostGatherRptParam();
        param.setCalorgIdSet(getIds(dataEntity.getDynamicObjectCollection("mulcalorg")));
        // Kept in a local because the same id set also keys the start period lookup two lines
        // below.
        Set<Long> costaccountIdSet = getIds(dataEntity.getDynamicObjectCollection("mulcostaccount"));
        param.setCostaccountIdSet(costaccountIdSet);
        param.setCostAccountStartPeriodMap(PeriodHelper.getStartPeriods(costaccountIdSet));
        param.setStartdate(dataEntity.getDate("startdate"));
        param.setEnddate(dataEntity.getDate("enddate"));
        // The balance model flag and the bill types that do not update balances come from global
        // settings, not from the form.
        param.setNewBalance(CalBalanceModelHelper.isNewBalance());
        param.setNotUpdBalBizTypes(CommonSettingHelper.getNotUpdBalBizType());

        // The dimension selections are stored as raw collections; getFilter turns them into id or
        // number conditions later.
        param.setOwnerFrom(dataEntity.getDynamicObjectCollection("mulowner"));
        param.setStorageOrg(dataEntity.getDynamicObjectCollection("mulstorageorg"));
        param.setWarehouse(dataEntity.getDynamicObjectCollection("mulwarehouse"));
        param.setLocation(dataEntity.getDynamicObjectCollection("mullocation"));
        // mulmaterial is the lower end of the material range and materialto the upper end;
        // getFilter compares numbers when exactly one lower material is chosen.
        param.setMaterialFrom(dataEntity.getDynamicObjectCollection("mulmaterial"));
        param.setMaterialTo(dataEntity.getDynamicObject("materialto"));
        param.setMultracknumber(dataEntity.getDynamicObjectCollection("multracknum"));
        param.setMulwarehsgroup(dataEntity.getDynamicObjectCollection("mulwarehsgroup"));
        // This flag matters only when no warehouse group is chosen; getWarehsGroupSet then returns
        // {0}, and getFilter adds warehouse.group in {0}.
        param.setOnlyqueryemptygroup(dataEntity.getBoolean("onlyqueryemptygroup"));
        DynamicObject materialgroupstandard = dataEntity.getDynamicObject("materialgroupstandard");
        DynamicObjectCollection mulmaterialgroup = dataEntity.getDynamicObjectCollection("mulmaterialgroup");
        param.setMaterialgroupstandard(materialgroupstandard);
        param.setMulmaterialgroup(mulmaterialgroup);
        // Groups are shown only with a standard or chosen groups; the handle also shows them when
        // "group" is a show key.
        param.setNotShowMaterialGroup(materialgroupstandard == null && (mulmaterialgroup == null || mulmaterialgroup.isEmpty()));

        param.setNoShowZeroInOut(dataEntity.getBoolean("noshowzeroinout"));
        param.setShowAllZero(dataEntity.getBoolean("showallzero"));
        param.setQtyShowCondition(dataEntity.getString("qtyshowcondition"));
        param.setAmountShowCondition(dataEntity.getString("amountshowcondition"));
        param.setDisPlayIn(dataEntity.getBoolean("displayin"));
        param.setDisPlayOut(dataEntity.getBoolean("displayout"));
        // showreceiver is stored as it is and is also read again by initRecAndSeds to build the
        // column maps.
        param.setShowReceiver(dataEntity.getDynamicObjectCollection("showreceiver"));
        initRecAndSeds(param, dataEntity.getDynamicObjectCollection("showreceiver"), dataEntity.getString("showspecialbill"));

        // The material categories and the cost accounts and owners for the category helper come
        // from queryParam's filter rather than from dataEntity.
        FilterInfo filterInfo = queryParam.getFilter();
        DynamicObjectCollection categorys = filterInfo.getDynamicObjectCollection("mulmatcategory");
        param.setMatcategory(categorys);
        // The report's owners are always organisations.
        param.initMaterialCategoryHelper(categorys, colsStr, filterInfo.getDynamicObjectCollection("mulcostaccount"),
                "bos_org", filterInfo.getDynamicObjectCollection("mulowner"));
        return param;
    }

    /**
     * Fills the per-bill-type columns. A receive/send type keys its column by its id (matched with
     * the row's tstype); type "2" (both) gets a receipt and an issue column. A special bill keys
     * its column by entity number plus direction digit, 0 receipt and 1 issue (matched with
     * entityid + recorsed).
     */
    private static void initRecAndSeds(StockCostGatherRptParam param, DynamicObjectCollection receivers, String showspecialbill) {
        // Linked maps keep the columns in selection order; AddTransceiverColumnTransform iterates
        // their keys to lay out its columns.
        Map<String, String> recs = new LinkedHashMap<>(16);
        Map<String, String> sends = new LinkedHashMap<>(16);
        // Every chosen receiver id lands here whatever its direction, even when transceiver is
        // none of 0, 1 or 2.
        Set<Long> recSedTypes = new HashSet<>(16);
        Set<String> recSpBills = new HashSet<>(16);
        Set<String> sedSpBills = new HashSet<>(16);
        if (receivers != null) {
            for (DynamicObject row : receivers) {
                DynamicObject receiver = row.getDynamicObject("fbasedataid");
                String transceiver = receiver.getString("transceiver");
                String name = receiver.getString("name");
                String key = String.valueOf(receiver.getLong("id"));
                // Example: receiver id 100 with transceiver 2 gets key "100" in both maps, with
                // its name formatted by the receipt text in recs and by the issue text in sends;
                // transceiver 0 fills only recs and 1 only sends.
                if ("2".equals(transceiver)) {
                    recs.put(key, String.format(ResManager.loadKDString("%1$s入", "StockGatherRptQueryPlugin_52", "fi-cal-report", new Object[0]), name));
                    sends.put(key, String.format(ResManager.loadKDString("%1$s出", "StockGatherRptQueryPlugin_53", "fi-cal-report", new Object[0]), name));
                } else if ("0".equals(transceiver)) {
                    recs.put(key, name);
                } else if ("1".equals(transceiver)) {
                    sends.put(key, name);
                }
                recSedTypes.add(receiver.getLong("id"));
            }
        }
        // A null or blank showspecialbill skips this block, so the two special bill sets stay
        // empty.
        if (showspecialbill != null && !showspecialbill.trim().isEmpty()) {
            MulComboProp billProp = (MulComboProp) EntityMetadataCache.getDataEntityType(FORM_ID).findProperty("showspecialbill");
            // Each item adds one column key, an entity number plus 0 or 1, to recs or sends, and
            // adds the bare entity number to the matching special bill set.
            for (String specialbill : showspecialbill.trim().split(",")) {
                // The named cases are items whose form key differs from the entity number, for
                // example transrec becomes im_adjustbill with a fixed label.
                switch (specialbill) {
                    case "transrec":
                        recs.put("im_adjustbill0", ResManager.loadKDString("形态转换入", "StockCostGatherRptQueryPlugin_0", "fi-cal-report", new Object[0]));
                        recSpBills.add("im_adjustbill");
                        break;
                    case "transsend":
                        sends.put("im_adjustbill1", ResManager.loadKDString("形态转换出", "StockCostGatherRptQueryPlugin_1", "fi-cal-report", new Object[0]));
                        sedSpBills.add("im_adjustbill");
                        break;
                    case "assembbillrec":
                        recs.put("im_assembbill0", ResManager.loadKDString("组装后", "StockCostGatherRptQueryPlugin_2", "fi-cal-report", new Object[0]));
                        recSpBills.add("im_assembbill");
                        break;
                    case "assembbillsend":
                        sends.put("im_assembbill1", ResManager.loadKDString("组装前", "StockCostGatherRptQueryPlugin_3", "fi-cal-report", new Object[0]));
                        sedSpBills.add("im_assembbill");
                        break;
                    case "locationtransferbillrec":
                        recs.put("im_locationtransfer0", ResManager.loadKDString("仓位移动调入", "StockCostGatherRptQueryPlugin_4", "fi-cal-report", new Object[0]));
                        recSpBills.add("im_locationtransfer");
                        break;
                    case "locationtransferbillsend":
                        sends.put("im_locationtransfer1", ResManager.loadKDString("仓位移动调出", "StockCostGatherRptQueryPlugin_5", "fi-cal-report", new Object[0]));
                        sedSpBills.add("im_locationtransfer");
                        break;
                    case "costadjustbillrec":
                        recs.put("cal_costadjustbill0", ResManager.loadKDString("成本调整入", "StockCostGatherRptQueryPlugin_11", "fi-cal-report", new Object[0]));
                        recSpBills.add("cal_costadjustbill");
                        break;
                    case "costadjustbillsed":
                        sends.put("cal_costadjustbill1", ResManager.loadKDString("成本调整出", "StockCostGatherRptQueryPlugin_12", "fi-cal-report", new Object[0]));
                        sedSpBills.add("cal_costadjustbill");
                        break;
                    // An item ending in none of rec, sed or send adds nothing.
                    default:
                        // Other items are entity numbers ending in rec, or sed/send.
                        if (specialbill.endsWith("rec")) {
                            // Example: the item "abc_billrec" gives the key "abc_bill0" and the
                            // entity abc_bill, with its label taken from the form's combo item of
                            // the same name.
                            recs.put(specialbill.replace("rec", "0"), billProp.getItemByName(specialbill));
                            recSpBills.add(specialbill.replace("rec", ""));
                        } else if (specialbill.endsWith("sed") || specialbill.endsWith("send")) {
                            // Both suffixes map to direction 1: "abc_billsed" and "abc_billsend"
                            // each give the key "abc_bill1" and the entity abc_bill.
                            sends.put(specialbill.replace("sed", "1").replace("send", "1"), billProp.getItemByName(specialbill));
                            sedSpBills.add(specialbill.replace("sed", "").replace("send", ""));
                        }
                        break;
                }
            }
        }
        // All five collections are set even when empty, so the receiver and special bill keys are
        // read as empty rather than absent.
        param.setRecs(recs);
        param.setSends(sends);
        param.setRecSedTypes(recSedTypes);
        param.setRecSpBills(recSpBills);
        param.setSedSpBills(sedSpBills);
    }

    /** The report shares its column entity (cal_stock_std_col_repo) with the stock summary report. */
    public static List<QFilter> getBalanceHeadFilters(List<QFilter> headFilters) {
        // Delegating keeps the head filter rewrite identical to the stock summary report's.
        return BplatReportUtil.getBalanceHeadFilters(headFilters);
    }

    /**
     * The filter every source block gets: cost accounts, organisations, owners, storage
     * organisations, warehouse groups, warehouses, locations, materials, track numbers and
     * material categories; with balanceHeadFilter also the rewritten head filters.
     */
    public static QFilter getFilter(StockCostGatherRptParam param, boolean balanceHeadFilter) {
        // Unlike the other dimensions, the cost account and organisation conditions are added even
        // when their id sets are empty.
        QFilter q = new QFilter("costaccount", "in", param.getCostaccountIdSet());
        q.and("calorg", "in", param.getCalorgIdSet());
        addIdFilter(q, "owner", param.getOwnerFrom());
        addIdFilter(q, "storageorgunit", param.getStorageOrg());
        // The group condition is on warehouse.group and is added independently of any chosen
        // warehouses; both can apply together.
        Set<Long> warehsGroupSet = getWarehsGroupSet(param);
        if (!warehsGroupSet.isEmpty()) {
            q.and("warehouse.group", "in", warehsGroupSet);
        }
        addIdFilter(q, "warehouse", param.getWarehouse());
        addIdFilter(q, "location", param.getLocation());
        DynamicObjectCollection materialFrom = param.getMaterialFrom();
        // Several materials are matched by id; a single one is the lower end of a number range.
        if (materialFrom != null && materialFrom.size() > 1) {
            addIdFilter(q, "material", materialFrom);
        } else if (materialFrom != null && materialFrom.size() == 1) {
            // Example: one chosen material numbered M100 with materialto M200 gives
            // material.number >= M100 and <= M200; with several chosen materials the upper bound
            // still applies on top of the id filter.
            q.and("material.number", ">=", materialFrom.get(0).getDynamicObject("fbasedataid").getString("number"));
        }
        if (param.getMaterialTo() != null) {
            q.and("material.number", "<=", param.getMaterialTo().getString("number"));
        }
        addIdFilter(q, "tracknumber", param.getMultracknumber());
        // Uses the material ids resolved by the category helper, which buildRptParam prepared
        // through initMaterialCategoryHelper.
        if (param.getMatcategory() != null && !param.getMatcategory().isEmpty()) {
            q.and("material", "in", param.getMaterialByMaterialCategory());
        }
        List<QFilter> headFilters = param.getBalanceHeadFilters();
        // Head filters are added only when the caller asks for them and the parameter holds a
        // list.
        if (balanceHeadFilter && headFilters != null) {
            for (QFilter headFilter : headFilters) {
                q.and(headFilter);
            }
        }
        return q;
    }

    /** The chosen warehouse groups with all groups below them; id 0 alone when only rows without a group are wanted. */
    private static Set<Long> getWarehsGroupSet(StockCostGatherRptParam param) {
        Set<Long> groupIds = new HashSet<>(8);
        DynamicObjectCollection groups = param.getMulwarehsgroup();
        if (groups != null && !groups.isEmpty()) {
            // Starts from an always-false condition so that each chosen group can be ORed in.
            QFilter subGroupF = QFilter.of("1!=1");
            for (DynamicObject row : groups) {
                DynamicObject group = row.getDynamicObject("fbasedataid");
                groupIds.add(group.getLong("id"));
                // The prefix match on longnumber finds the chosen group itself and groups whose
                // long number starts with its own, for example 01.02 under 01.
                subGroupF.or("longnumber", "like", group.getString("longnumber") + "%");
            }
            // A single query fetches the matching ids; ids that repeat the chosen groups collapse
            // in the set.
            for (DynamicObject group : QueryServiceHelper.query("bd_warehousegroup", "id", new QFilter[] {subGroupF})) {
                groupIds.add(group.getLong("id"));
            }
        } else if (param.isOnlyqueryemptygroup()) {
            groupIds.add(0L);
        }
        return groupIds;
    }

    /**
     * An empty or null selection adds no condition, so that dimension stays unfiltered.
     */
    private static void addIdFilter(QFilter q, String property, DynamicObjectCollection rows) {
        if (rows != null && !rows.isEmpty()) {
            q.and(property, "in", getIds(rows));
        }
    }

    /** Ids of the base data held by multi-select rows (fbasedataid). */
    private static Set<Long> getIds(DynamicObjectCollection rows) {
        // Null rows give an empty set rather than null, and repeated base data collapse to one id.
        Set<Long> ids = new HashSet<>(16);
        if (rows != null) {
            for (DynamicObject row : rows) {
                ids.add(row.getDynamicObject("fbasedataid").getLong("id"));
            }
        }
        return ids;
    }

    /** The regular period of the cost account's period type that contains the date. */
    public static DynamicObject getYearPeriodByDate(long costAccountId, Date date) {
        return ReportUtil.getYearPeriodByDate(costAccountId, date);
    }

    /**
     * Delegates with the same arguments, so both reports share one implementation of this check.
     */
    public static boolean hasGroupByName(Set<String> showKeyCols, String keyName) {
        return BplatReportUtil.hasGroupByName(showKeyCols, keyName);
    }
}
