/*
 * Reconciles completed inventory bills, line by line, against accounting cost records and, on
 * request, against cost-side output and material allocation bills. query calls init first, which
 * parses the report filter into rptParams and loads the initial, receipt and issue bill rule maps.
 * Every other builder reads that shared state, so none of them may run before init. Each rule
 * yields one query input over a business bill, and each ruled entity yields inputs over the cost
 * records, all selecting the same ordered columns. query combines these inputs, folds rows that
 * share entry keys, joins cost bills when asked, and adds balance and difference columns.
 */
package kd.fi.cal.report.queryplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.DateType;
import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.helper.AccountingSysHelper;
import kd.fi.cal.common.helper.CalBillRuleHelper;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.model.CalBillRule;
import kd.fi.cal.common.util.DateUtils;

/**
 * Report data plugin whose fields are set by init at the start of each query call and then read by
 * all the select and filter builders, so one instance carries the state of the latest query.
 */
public class InvCKCostCKCalRptQueryPlugin extends AbstractReportListDataPlugin {

    /**
     * Parsed report filter: orgs, cost account, currency, date range, bill numbers, material
     * range, cost objects and the two display flags. It stays null until init runs, and every
     * builder reads it directly.
     */
    private InvCKCostCKCalRptParams rptParams = null;

    /**
     * Dimension column names from getGroupFields, filled by init and read by appendBizBillDim when
     * it writes select items.
     */
    private List<String> groupDims;


    /**
     * Receipt and issue rules keyed by business bill entity form id. The key serves as the entity
     * to query, as the quoted ebilltype literal and as the bizentityobject value matched on cost
     * records. Each rule under a key yields its own query input. init replaces both maps with the
     * ones the rule helper builds.
     */
    private Map<String, List<CalBillRule>> inCalBillRuleMap = new HashMap<>(16);
    private Map<String, List<CalBillRule>> outCalBillRuleMap = new HashMap<>(16);
    /**
     * Initial balance rules, kept in the same form. Besides driving getInvInitQtyDataSet, a
     * non-empty map is what makes getCalBalanceDataSet add the cal_initbill input.
     */
    private Map<String, List<CalBillRule>> initCalBillRuleMap = new HashMap<>(16);

    /**
     * Maps a report dimension to an accounting bill field name. initCalDimMap fills it, and
     * appendBizBillDim uses each value as the key into a rule's field map to find the business
     * bill's own field path.
     */
    private Map<String, String> rptDimCalBillDimMap = new HashMap<>(16);

    @Override
    public DataSet query(ReportQueryParam queryParam, Object o) {
        // Must run first, because the builders below read rptParams and the three rule maps that
        // init sets up.
        init(queryParam);
        // The inventory side comes first (initial, receipt and issue bills), then the accounting
        // side (cal_initbill and cal_costrecord). The list order matters below.
        List<OrmInput> invBillIOs = getInvBillDataSet();
        List<OrmInput> calBillIOs = getCalBalanceDataSet();
        // This Algo instance, named after the class, creates the combined data set and, in the
        // cost branch, the cost data set.
        Algo algo = Algo.create(this.getClass().getName());

        // No inventory input means no rules were loaded for any business bill. Nothing is queried,
        // and an empty data set with two long columns is returned, so accounting rows alone are
        // never shown.
        if (invBillIOs.size() == 0) {
            RowMeta rowMeta = new RowMeta(new Field[]{
                    new Field("storageorgunit", DateType.LongType),
                    new Field("ematerial", DateType.LongType)
            });
            return Algo.create(this.getClass().getName()).createDataSetBuilder(rowMeta).build();
        }
        // Accounting inputs go after the inventory ones, so element 0 is an inventory input, and
        // its entity and select text decide the shared row layout.
        invBillIOs.addAll(calBillIOs);

        // Collects the rebuilt inputs, which then replace the originals.
        List<OrmInput> newInvBillIOs = new ArrayList<>(16);
        OrmInput firstOrmInput = invBillIOs.get(0);
        // One row meta for all inputs, typed to match setFieldType. Expressions such as "id - id"
        // or a quoted form id otherwise take their types from the source, so fixing them here
        // means every input, whatever entity it reads, delivers the same types.
        RowMeta rowMeta = ORM.create().createRowMeta(firstOrmInput.getEntityName(), firstOrmInput.getSelectFields());
        rowMeta.getField("ebiztype").setDataType(DataType.LongType);
        rowMeta.getField("einvscheme").setDataType(DataType.LongType);
        rowMeta.getField("invqty").setDataType(DataType.BigDecimalType);
        rowMeta.getField("eseq").setDataType(DataType.IntegerType);
        rowMeta.getField("calqty").setDataType(DataType.BigDecimalType);
        rowMeta.getField("calprice").setDataType(DataType.BigDecimalType);
        rowMeta.getField("calamount").setDataType(DataType.BigDecimalType);
        rowMeta.getField("ebilltype").setDataType(DataType.StringType);
        // Each input is rebuilt with the same key, entity, select text and filters; only the
        // shared row meta is swapped in.
        for (OrmInput invBillIO : invBillIOs) {
            OrmInput curInput = new OrmInput(invBillIO.getAlgoKey(),
                    invBillIO.getEntityName(), invBillIO.getSelectFields(), invBillIO.getFilters(), rowMeta);
            newInvBillIOs.add(curInput);
        }
        invBillIOs = newInvBillIOs;

        // All inventory and accounting rows land in one data set, each row holding invqty from one
        // side and the cal figures from the other.
        DataSet invUnionCalDataSet = algo.createDataSet(invBillIOs.toArray(new OrmInput[invBillIOs.size()]));
        // inouttype is a quoted literal, 'IN' or 'OUT', in every select, so it is read as text.
        invUnionCalDataSet.getRowMeta().getField("inouttype").setDataType(DataType.StringType);
        // Inventory rows and cost-record rows for the same entry share every key (bill number,
        // entry id, bill type, in/out direction). Grouping folds them into one row. Each side
        // fills the other side's figures with zero, so sum() keeps the real invqty from the
        // inventory row and the real calqty, calprice and calamount from the cost record row,
        // whatever their sign.
        invUnionCalDataSet = invUnionCalDataSet.groupBy(new String[]{"estorageorg", "ematerial", "ematerialnum", "ebaseunit", "bizbillno", "einvtype",
                "eownertype", "eowner", "ewarehs", "elocation", "ebilltype", "eentryid", "inouttype", "calbillno"})
                .max("ebiztype")
                .max("einvscheme")
                .sum("invqty")
                .max("eseq")
                .sum("calqty")
                .sum("calprice")
                .sum("calamount").finish();
        // After the fold, an entry with inventory quantity 10 and accounting quantity 10 gets '1',
        // and with accounting 8 it gets '0'. An inventory entry with no cost record keeps calqty 0
        // from its own zero column, so it also shows '0'.
        invUnionCalDataSet = invUnionCalDataSet.addField("case when calqty <> invqty then '0' else '1' end", "balance");

        //存货核算-期初核对val1
        invUnionCalDataSet = invUnionCalDataSet.addField("case when calqty is not null then invqty - calqty else invqty end", "invcalcheck");
        // invcalcheck is invqty minus calqty, so 10 and 8 give 2. Both new columns are retyped
        // after addField so the result shows balance as text and the difference as a decimal.
        invUnionCalDataSet.getRowMeta().getField("balance").setDataType(DataType.StringType);
        invUnionCalDataSet.getRowMeta().getField("invcalcheck").setDataType(DataType.BigDecimalType);

        // The cost comparison is built only when showcostdata is set; otherwise each row keeps
        // just the inventory and accounting columns.
        if (rptParams.isShowcostdata()) {
            // Two inputs, completed output bills and material allocations, each selecting
            // costbillno, sourcebillentry, ecostobject, costprice, costamount and costqty.
            List<OrmInput> costBillIOs = getCostDataSet();
            DataSet costDataSet = algo.createDataSet(costBillIOs.toArray(new OrmInput[costBillIOs.size()]));
            // costqty is a grouping key, not a sum, while price and amount are summed. Two rows of
            // the same bill, source entry and cost object with quantity 5 and amounts 30 and 20
            // fold into one row of quantity 5 and amount 50. Rows with different quantities stay
            // apart.
            costDataSet = costDataSet.groupBy(new String[]{"costbillno", "sourcebillentry", "ecostobject", "costqty"})
                    .sum("costprice").sum("costamount").finish();

            // The left join keeps every reconciled entry, and entries with no cost bill get null
            // cost columns. An entry linked to several cost rows, for example two cost objects,
            // appears once per cost row. The two select lists name the columns kept from each
            // side.
            invUnionCalDataSet = invUnionCalDataSet.leftJoin(costDataSet).on("eentryid", "sourcebillentry")
                    .select(new String[]{"estorageorg", "ematerial", "ematerialnum", "ebaseunit", "bizbillno", "einvtype",
                            "eownertype", "eowner", "ewarehs", "elocation", "ebiztype", "einvscheme", "invqty", "ebilltype", "eentryid", "inouttype", "eseq", "calbillno", "calqty", "calprice", "calamount"},
                            new String[]{"costqty", "costbillno", "ecostobject", "costprice", "costamount"}).finish();

            //存货核算-成本核算val1

            invUnionCalDataSet = invUnionCalDataSet.addField(
                    "case when calqty <> invqty or costqty <> invqty or costqty <> calqty or calamount <> costamount then '0' else '1' end", "balance");
            //存货核算-期初核对val1
            invUnionCalDataSet = invUnionCalDataSet.addField("case when calqty is not null then invqty - calqty else invqty end", "invcalcheck");
            //存货核算期初核对val2
            invUnionCalDataSet = invUnionCalDataSet.addField("case when costqty is not null then invqty - costqty else invqty end", "invcostxcheck");
            //成本计算库存核对val1
            invUnionCalDataSet = invUnionCalDataSet.addField("case when costqty is not null then costqty - calqty else calqty end", "costcalckamount");
            //成本计算金额核对val2
            invUnionCalDataSet = invUnionCalDataSet.addField("case when costamount is not null then costamount - calamount else calamount end", "costcalckprice");

            // In the cost branch, balance compares four pairs and three more differences are
            // added. When costqty is null, the differences fall back to invqty, calqty and
            // calamount. Example: invqty 10, calqty 10, costqty 9, calamount 100 and costamount 95
            // give invcostxcheck 1, costcalckamount -1 and costcalckprice -5.
            invUnionCalDataSet.getRowMeta().getField("balance").setDataType(DataType.StringType);
            invUnionCalDataSet.getRowMeta().getField("invcalcheck").setDataType(DataType.BigDecimalType);
            invUnionCalDataSet.getRowMeta().getField("invcostxcheck").setDataType(DataType.BigDecimalType);
            invUnionCalDataSet.getRowMeta().getField("costcalckamount").setDataType(DataType.BigDecimalType);
            invUnionCalDataSet.getRowMeta().getField("costcalckprice").setDataType(DataType.BigDecimalType);

            // Applied only in the cost branch and only when at least one cost object is chosen. It
            // keeps rows whose joined ecostobject id is in the chosen set.
            DynamicObjectCollection costobjectDys = rptParams.getCostobject();
            if (costobjectDys != null && !costobjectDys.isEmpty()) {
                // Gathers the ids of the chosen cost objects into a set for the "in" filter.
                Set<Long> costobjectSet = new HashSet<>();
                for (DynamicObject costobject : costobjectDys) {
                    costobjectSet.add(costobject.getLong("id"));
                }
                invUnionCalDataSet = invUnionCalDataSet.filter(new QFilter("ecostobject", "in", costobjectSet).toString());
            }
        }

        // The error-only filter repeats the conditions that set balance to '0'. The cost
        // comparisons are used only when cost data is shown.
        if (rptParams.isOnlyshowerror()) {
            // 只展示不平的
            if (rptParams.isShowcostdata()) {
                //是否展示成本数据
                invUnionCalDataSet = invUnionCalDataSet.filter("calqty <> invqty or costqty <> invqty or costqty <> calqty or calamount <> costamount");
            } else {
                invUnionCalDataSet = invUnionCalDataSet.filter("calqty <> invqty");
            }
        }

        // Types are set again after the filters and the join, so the final layout shows ebilltype
        // as text and einvscheme as long.
        invUnionCalDataSet.getRowMeta().getField("ebilltype").setDataType(DataType.StringType);
        invUnionCalDataSet.getRowMeta().getField("einvscheme").setDataType(DataType.LongType);
        // The currency chosen in the filter is added to every row as a constant long column. The
        // filter must carry a currency, because its id is read directly.
        invUnionCalDataSet = invUnionCalDataSet.addField(String.valueOf(rptParams.getCurrency().getLong("id")), "currencyid");
        invUnionCalDataSet.getRowMeta().getField("currencyid").setDataType(DataType.LongType);

        return invUnionCalDataSet;
    }

    /**
     * The order is initial, receipt, issue. query takes its row layout from the first input, so
     * when no initial rules exist the first receipt input decides it.
     */
    protected List<OrmInput> getInvBillDataSet() {
        List<OrmInput> invBillIOs = new ArrayList<>(16);
        //获取期初
        List<OrmInput> invInitBillIOs = getInvInitQtyDataSet();
        invBillIOs.addAll(invInitBillIOs);
        //获取入库单数据
        List<OrmInput> invRecBillIOs = getInvRecQtyDataSet();
        invBillIOs.addAll(invRecBillIOs);
        //获取出库单数据
        List<OrmInput> invSedBillIOs = getInvSedQtyDataSet();
        invBillIOs.addAll(invSedBillIOs);

        return invBillIOs;
    }

    /**
     * Builds one select per initial balance rule. Column names pass through two maps:
     * rptShowFieldCalBillFieldMap turns a report column into an accounting field name, and the
     * rule's calBizFieldMap turns that into the business bill's own field path. For example,
     * ematerial gives material, which gives the path the rule lists for material.
     */
    protected List<OrmInput> getInvInitQtyDataSet() {
        List<OrmInput> billsIO = new ArrayList<>(initCalBillRuleMap.size());
        List<String> orderShowFields = getOrderShowFields();
        Map<String, String> rptShowFieldCalBillFieldMap = new HashMap<>(16);
        // Initial bills use storageorgunit as the org field, while receipt and issue bills use
        // org. getInvBaseFilter makes the same split for its org filter.
        rptShowFieldCalBillFieldMap.put("estorageorg", "storageorgunit");
        rptShowFieldCalBillFieldMap.put("ematerial", "material");
        rptShowFieldCalBillFieldMap.put("ebaseunit", "baseunit");
        rptShowFieldCalBillFieldMap.put("bizbillno", "billno");
        rptShowFieldCalBillFieldMap.put("einvtype", "invtype");
        rptShowFieldCalBillFieldMap.put("eownertype", "ownertype");
        rptShowFieldCalBillFieldMap.put("eowner", "owner");
        rptShowFieldCalBillFieldMap.put("ewarehs", "warehouse");
        rptShowFieldCalBillFieldMap.put("elocation", "location");
        rptShowFieldCalBillFieldMap.put("invqty", "baseqty");
        // Both bill number columns read the business bill number. The accounting selects also fill
        // bizbillno and calbillno from one field, so the grouping keys can agree.
        rptShowFieldCalBillFieldMap.put("calbillno", "billno");

        for (Map.Entry<String, List<CalBillRule>> item : initCalBillRuleMap.entrySet()) {
            for (CalBillRule initCalBillRule : item.getValue()) {
                StringBuilder sb = new StringBuilder();
                Map<String, String> initCalBizFieldMap = initCalBillRule.getCalBizFieldMap();

                for (String orderShowField : orderShowFields) {
                    // ematerialnum gets no item of its own. The ematerial branch writes it right
                    // after ematerial, which keeps the column order of getOrderShowFields.
                    if ("ematerialnum".equals(orderShowField)) {
                        //暂不处理
                        continue;
                    }
                    // The rule's entity form id, quoted, becomes ebilltype. Cost records carry the
                    // same value in bizentityobject, so the two sides share this key when grouped.
                    if ("ebilltype".equals(orderShowField)) {
                        sb.append("'");
                        sb.append(item.getKey());
                        sb.append("'");
                        sb.append(" as ebilltype,");
                        continue;
                    }
                    // Initial bills select no business type or scheme. "id - id" gives a zero of
                    // id's type, and max() in query then keeps the larger value of any paired row.
                    if ("ebiztype".equals(orderShowField)) {
                        sb.append("id - id as ebiztype,");
                        continue;
                    }

                    // The seq path is derived from the rule's baseqty path: every '1' character is
                    // removed, then "baseqty" becomes "seq". A path such as "billentry.baseqty"
                    // becomes "billentry.seq", so the sequence is read from the same entry as the
                    // quantity.
                    if ("eseq".equals(orderShowField)) {
                        sb.append(initCalBizFieldMap.get("baseqty").replace("1", "").replace("baseqty", "seq"));
                        sb.append(" as eseq,");
                        continue;
                    }
                    // The same derivation ending in "id" gives the entry's id. The accounting
                    // selects carry this id as bizbillentryid, and the cost join matches it
                    // against sourcebillentry.
                    if ("eentryid".equals(orderShowField)) {
                        sb.append(initCalBizFieldMap.get("baseqty").replace("1", "").replace("baseqty", "id"));
                        sb.append(" as eentryid,");
                        continue;
                    }
                    // Initial balances always count as incoming.
                    if ("inouttype".equals(orderShowField)) {
                        sb.append("'IN' as inouttype,");
                        continue;
                    }
                    // The material id and the material number come from the same mapped path, the
                    // number through its ".number" sub-field.
                    if ("ematerial".equals(orderShowField)) {
                        String matField = initCalBizFieldMap.get(rptShowFieldCalBillFieldMap.get("ematerial"));
                        sb.append(matField);
                        sb.append(" as ");
                        sb.append(orderShowField);
                        sb.append(",");
                        sb.append(matField);
                        sb.append(".number as ematerialnum,");
                        continue;
                    }
                    if ("einvscheme".equals(orderShowField)) {
                        sb.append("id - id as einvscheme,");
                        continue;
                    }
                    // The inventory side has no accounting values, so calprice, calqty and
                    // calamount are written as "baseqty - baseqty". That gives a zero of the
                    // quantity's numeric type, and the later sum() merge then takes the real value
                    // from the cost record row.
                    if ("calprice".equals(orderShowField)) {
                        String baseQtyField = initCalBizFieldMap.get("baseqty");
                        sb.append(baseQtyField);
                        sb.append(" - ");
                        sb.append(baseQtyField);
                        sb.append(" as calprice,");
                        continue;
                    }
                    if ("calqty".equals(orderShowField)) {
                        String baseQtyField = initCalBizFieldMap.get("baseqty");
                        sb.append(baseQtyField);
                        sb.append(" - ");
                        sb.append(baseQtyField);
                        sb.append(" as calqty,");
                        continue;
                    }
                    if ("calamount".equals(orderShowField)) {
                        String baseQtyField = initCalBizFieldMap.get("baseqty");
                        sb.append(baseQtyField);
                        sb.append(" - ");
                        sb.append(baseQtyField);
                        sb.append(" as calamount,");
                        continue;
                    }
                    // 其他的都是字符串或者长整型
                    String calBillField = rptShowFieldCalBillFieldMap.get(orderShowField);
                    String invBillField = initCalBizFieldMap.get(calBillField);
                    if (StringUtils.isEmpty(invBillField)) {
                        // 核算单的 内部和外部维度，用库存期初单的规则取代入
                        DynamicProperty property = EntityMetadataCache.getDataEntityType("cal_initbill").getProperty(calBillField);
                        if (property instanceof BasedataProp) {
                            sb.append("0");
                        } else if (property instanceof TextProp) {
                            sb.append("''");
                        } else {
                            // 核算单的 内部和外部维度，用库存期初单的规则取代入
                            sb.append(invBillField);
                        }
                    } else {
                        sb.append(invBillField);
                    }
                    sb.append(" as ");
                    sb.append(orderShowField);
                    sb.append(",");
                }

                // Drops the comma after the last item.
                sb.deleteCharAt(sb.length() - 1);

                // true selects storageorgunit as the org field. The rule's own filters and the
                // completed-status condition are added on top.
                List<QFilter> filters = getInvBaseFilter(initCalBizFieldMap, true);
                filters.addAll(initCalBillRule.getBillFilters());
                filters.add(new QFilter("billstatus", "=", "C"));
                // The key is the class name plus the form id, so several rules of one entity
                // produce inputs with equal keys.
                OrmInput billIO = new OrmInput(this.getClass().getName() + item.getKey(), item.getKey(),
                        sb.toString(), filters.toArray(new QFilter[]{}));
                // Types are also set on each input's own meta, matching the shared meta that query
                // gives all inputs.
                setFieldType(billIO);
                billsIO.add(billIO);
            }
        }
        return billsIO;
    }

    /**
     * Forces the eight columns whose select item is an expression or a literal to the types query
     * expects. This list must match the type list in query, so that each input's meta and the
     * shared meta agree.
     */
    private void setFieldType(OrmInput billIO) {
        billIO.getRowMeta().getField("ebiztype").setDataType(DataType.LongType);
        billIO.getRowMeta().getField("einvscheme").setDataType(DataType.LongType);
        billIO.getRowMeta().getField("invqty").setDataType(DataType.BigDecimalType);
        billIO.getRowMeta().getField("eseq").setDataType(DataType.IntegerType);
        billIO.getRowMeta().getField("calqty").setDataType(DataType.BigDecimalType);
        billIO.getRowMeta().getField("calprice").setDataType(DataType.BigDecimalType);
        billIO.getRowMeta().getField("calamount").setDataType(DataType.BigDecimalType);
        billIO.getRowMeta().getField("ebilltype").setDataType(DataType.StringType);
    }

    /**
     * Receipt bills follow the initial bill pattern with three differences. The org column maps to
     * org, business type and scheme are read from the bill through the rule, and bills of im_mdc_
     * forms get a bill type filter.
     */
    protected List<OrmInput> getInvRecQtyDataSet() {
        List<OrmInput> billsIO = new ArrayList<>(inCalBillRuleMap.size());
        List<String> orderShowFields = getOrderShowFields();
        Map<String, String> rptShowFieldCalBillFieldMap = new HashMap<>(16);
        rptShowFieldCalBillFieldMap.put("estorageorg", "org");
        rptShowFieldCalBillFieldMap.put("ematerial", "material");
        rptShowFieldCalBillFieldMap.put("ebaseunit", "baseunit");
        rptShowFieldCalBillFieldMap.put("bizbillno", "billno");
        rptShowFieldCalBillFieldMap.put("einvtype", "invtype");
        rptShowFieldCalBillFieldMap.put("eownertype", "ownertype");
        rptShowFieldCalBillFieldMap.put("eowner", "owner");
        rptShowFieldCalBillFieldMap.put("ewarehs", "warehouse");
        rptShowFieldCalBillFieldMap.put("elocation", "location");
        // Mapped here, unlike on initial bills, so these two columns reach the generic branch and
        // read the rule's biztype and invscheme paths.
        rptShowFieldCalBillFieldMap.put("ebiztype", "biztype");
        rptShowFieldCalBillFieldMap.put("einvscheme", "invscheme");
        rptShowFieldCalBillFieldMap.put("invqty", "baseqty");
        rptShowFieldCalBillFieldMap.put("calbillno", "billno");


        for (Map.Entry<String, List<CalBillRule>> item : inCalBillRuleMap.entrySet()) {
            String formId = item.getKey();
            for (CalBillRule inCalBillRule : item.getValue()) {
                StringBuilder sb = new StringBuilder();
                Map<String, String> initCalBillInitInvBillFieldMap = inCalBillRule.getCalBizFieldMap();

                for (String orderShowField : orderShowFields) {
                    if ("ematerialnum".equals(orderShowField)) {
                        //暂不处理
                        continue;
                    }
                    if ("ebilltype".equals(orderShowField)) {
                        sb.append("'");
                        sb.append(item.getKey());
                        sb.append("'");
                        sb.append(" as ebilltype,");
                        continue;
                    }
                    // Same seq derivation as for initial bills: '1' characters are removed and
                    // baseqty is swapped for seq.
                    if ("eseq".equals(orderShowField)) {
                        sb.append(initCalBillInitInvBillFieldMap.get("baseqty").replace("1", "").replace("baseqty", "seq"));
                        sb.append(" as eseq,");
                        continue;
                    }
                    if ("eentryid".equals(orderShowField)) {
                        sb.append(initCalBillInitInvBillFieldMap.get("baseqty").replace("1", "").replace("baseqty", "id"));
                        sb.append(" as eentryid,");
                        continue;
                    }
                    if ("inouttype".equals(orderShowField)) {
                        sb.append("'IN' as inouttype,");
                        continue;
                    }
                    if ("ematerial".equals(orderShowField)) {
                        String matField = initCalBillInitInvBillFieldMap.get(rptShowFieldCalBillFieldMap.get("ematerial"));
                        sb.append(matField);
                        sb.append(" as ");
                        sb.append(orderShowField);
                        sb.append(",");
                        sb.append(initCalBillInitInvBillFieldMap.get(rptShowFieldCalBillFieldMap.get("ematerial")));
                        sb.append(".number as ematerialnum,");
                        continue;
                    }
                    // Written as baseqty minus baseqty, the same typed zero as on initial bills,
                    // so the real figure comes from the paired cost record row.
                    if ("calprice".equals(orderShowField)) {
                        String baseQtyField = initCalBillInitInvBillFieldMap.get("baseqty");
                        sb.append(baseQtyField);
                        sb.append(" - ");
                        sb.append(baseQtyField);
                        sb.append(" as calprice,");
                        continue;
                    }
                    if ("calqty".equals(orderShowField)) {
                        String baseQtyField = initCalBillInitInvBillFieldMap.get("baseqty");
                        sb.append(baseQtyField);
                        sb.append(" - ");
                        sb.append(baseQtyField);
                        sb.append(" as calqty,");
                        continue;
                    }
                    if ("calamount".equals(orderShowField)) {
                        String baseQtyField = initCalBillInitInvBillFieldMap.get("baseqty");
                        sb.append(baseQtyField);
                        sb.append(" - ");
                        sb.append(baseQtyField);
                        sb.append(" as calamount,");
                        continue;
                    }
                    // 其他的都是字符串或者长整型
                    String calBillField = rptShowFieldCalBillFieldMap.get(orderShowField);
                    String invBillField = initCalBillInitInvBillFieldMap.get(calBillField);
                    if (StringUtils.isEmpty(invBillField)) {
                        // 核算单的 内部和外部维度，用库存期初单的规则取代入
                        DynamicProperty property = EntityMetadataCache.getDataEntityType("cal_initbill").getProperty(calBillField);
                        if (property instanceof BasedataProp) {
                            sb.append("0");
                        } else if (property instanceof TextProp) {
                            sb.append("''");
                        } else {
                            // 核算单的 内部和外部维度，用库存期初单的规则取代入
                            sb.append(invBillField);
                        }
                    } else {
                        sb.append(invBillField);
                    }
                    sb.append(" as ");
                    sb.append(orderShowField);
                    sb.append(",");
                }

                sb.deleteCharAt(sb.length() - 1);

                // false picks the org field instead of storageorgunit.
                List<QFilter> filters = getInvBaseFilter(initCalBillInitInvBillFieldMap, false);
                filters.addAll(inCalBillRule.getBillFilters());
                // For forms whose id contains "im_mdc_", rows are narrowed to bills whose bill
                // type's form number equals the form id.
                if (formId.contains("im_mdc_")) {
                    filters.add(new QFilter("billtype.billformid.number", "=", formId));
                }
                filters.add(new QFilter("billstatus", "=", "C"));
                OrmInput billIO = new OrmInput(this.getClass().getName() + item.getKey(), item.getKey(),
                        sb.toString(), filters.toArray(new QFilter[]{}));
                setFieldType(billIO);
                billsIO.add(billIO);
            }

        }
        return billsIO;
    }

    /**
     * Issue bills use the same select and filter build as receipt bills. The only change is
     * inouttype 'OUT', so issue rows pair with cost records selected as outgoing.
     */
    protected List<OrmInput> getInvSedQtyDataSet() {
        List<OrmInput> billsIO = new ArrayList<>(outCalBillRuleMap.size());
        List<String> orderShowFields = getOrderShowFields();
        Map<String, String> rptShowFieldCalBillFieldMap = new HashMap<>(16);
        rptShowFieldCalBillFieldMap.put("estorageorg", "org");
        rptShowFieldCalBillFieldMap.put("ematerial", "material");
        rptShowFieldCalBillFieldMap.put("ebaseunit", "baseunit");
        rptShowFieldCalBillFieldMap.put("bizbillno", "billno");
        rptShowFieldCalBillFieldMap.put("einvtype", "invtype");
        rptShowFieldCalBillFieldMap.put("eownertype", "ownertype");
        rptShowFieldCalBillFieldMap.put("eowner", "owner");
        rptShowFieldCalBillFieldMap.put("ewarehs", "warehouse");
        rptShowFieldCalBillFieldMap.put("elocation", "location");
        rptShowFieldCalBillFieldMap.put("ebiztype", "biztype");
        rptShowFieldCalBillFieldMap.put("einvscheme", "invscheme");
        rptShowFieldCalBillFieldMap.put("invqty", "baseqty");
        rptShowFieldCalBillFieldMap.put("calbillno", "billno");

        for (Map.Entry<String, List<CalBillRule>> item : outCalBillRuleMap.entrySet()) {
            String formId = item.getKey();
            for (CalBillRule outCalBillRule : item.getValue()) {
                StringBuilder sb = new StringBuilder();
                Map<String, String> initCalBizFieldMap = outCalBillRule.getCalBizFieldMap();
                for (String orderShowField : orderShowFields) {


                    if ("ematerialnum".equals(orderShowField)) {
                        //暂不处理
                        continue;
                    }
                    if ("ebilltype".equals(orderShowField)) {
                        sb.append("'");
                        sb.append(item.getKey());
                        sb.append("'");
                        sb.append(" as ebilltype,");
                        continue;
                    }

                    if ("eseq".equals(orderShowField)) {
                        sb.append(initCalBizFieldMap.get("baseqty").replace("1", "").replace("baseqty", "seq"));
                        sb.append(" as eseq,");
                        continue;
                    }
                    if ("eentryid".equals(orderShowField)) {
                        sb.append(initCalBizFieldMap.get("baseqty").replace("1", "").replace("baseqty", "id"));
                        sb.append(" as eentryid,");
                        continue;
                    }

                    // Must match the inouttype that the accounting select writes for issues, since
                    // inouttype is a grouping key.
                    if ("inouttype".equals(orderShowField)) {
                        sb.append("'OUT' as inouttype,");
                        continue;
                    }
                    if ("ematerial".equals(orderShowField)) {
                        String matField = initCalBizFieldMap.get(rptShowFieldCalBillFieldMap.get("ematerial"));
                        sb.append(matField);
                        sb.append(" as ");
                        sb.append(orderShowField);
                        sb.append(",");
                        sb.append(initCalBizFieldMap.get(rptShowFieldCalBillFieldMap.get("ematerial")));
                        sb.append(".number as ematerialnum,");
                        continue;
                    }
                    if ("calprice".equals(orderShowField)) {
                        String baseQtyField = initCalBizFieldMap.get("baseqty");
                        sb.append(baseQtyField);
                        sb.append(" - ");
                        sb.append(baseQtyField);
                        sb.append(" as calprice,");
                        continue;
                    }
                    if ("calqty".equals(orderShowField)) {
                        String baseQtyField = initCalBizFieldMap.get("baseqty");
                        sb.append(baseQtyField);
                        sb.append(" - ");
                        sb.append(baseQtyField);
                        sb.append(" as calqty,");
                        continue;
                    }
                    if ("calamount".equals(orderShowField)) {
                        String baseQtyField = initCalBizFieldMap.get("baseqty");
                        sb.append(baseQtyField);
                        sb.append(" - ");
                        sb.append(baseQtyField);
                        sb.append(" as calamount,");
                        continue;
                    }
                    // 其他的都是字符串或者长整型
                    String calBillField = rptShowFieldCalBillFieldMap.get(orderShowField);
                    String invBillField = initCalBizFieldMap.get(calBillField);
                    // Same placeholder rule as for receipts, still using the cal_initbill
                    // metadata.
                    if (StringUtils.isEmpty(invBillField)) {
                        // 核算单的 内部和外部维度，用库存期初单的规则取代入
                        DynamicProperty property = EntityMetadataCache.getDataEntityType("cal_initbill").getProperty(calBillField);
                        if (property instanceof BasedataProp) {
                            sb.append("0");
                        } else if (property instanceof TextProp) {
                            sb.append("''");
                        } else {
                            // 核算单的 内部和外部维度，用库存期初单的规则取代入
                            sb.append(invBillField);
                        }
                    } else {
                        sb.append(invBillField);
                    }
                    sb.append(" as ");
                    sb.append(orderShowField);
                    sb.append(",");
                }

                sb.deleteCharAt(sb.length() - 1);

                List<QFilter> filters = getInvBaseFilter(initCalBizFieldMap, false);
                filters.addAll(outCalBillRule.getBillFilters());
                if (formId.contains("im_mdc_")) {
                    filters.add(new QFilter("billtype.billformid.number", "=", formId));
                }
                filters.add(new QFilter("billstatus", "=", "C"));
                OrmInput billIO = new OrmInput(this.getClass().getName() + item.getKey(), item.getKey(),
                        sb.toString(), filters.toArray(new QFilter[]{}));
                setFieldType(billIO);
                billsIO.add(billIO);
            }

        }
        return billsIO;
    }

    /**
     * Builds the filters shared by all business bill inputs from the rule's own field paths, so
     * one filter set fits any bill entity. It covers the chosen orgs, the bookdate range, business
     * types outside the non-updating set, the cost account's owners with owner type bos_org,
     * optional bill numbers and a material range.
     */
    private List<QFilter> getInvBaseFilter(Map<String, String> calFieldBizFieldMap, boolean isInitBill) {
        List<QFilter> baseFilters = new ArrayList<>(16);
        baseFilters.add(new QFilter("billstatus", "=", "C"));
        String orgField;
        if (isInitBill) {
            // Initial bills hold the org in storageorgunit; the others hold it in org.
            orgField = calFieldBizFieldMap.get("storageorgunit");
        } else {
            orgField = calFieldBizFieldMap.get("org");
        }
        baseFilters.add(new QFilter(orgField,
                "in", getOrgIds()));
        String bizTimeField = calFieldBizFieldMap.get("bookdate");
        // The start date is cut to the start of its day. init already set the end date to the end
        // of its day, so both boundary days are covered whole.
        Date rptStartDate = rptParams.getStartdate();
        if (rptStartDate != null) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(rptStartDate);
            Date startdateTime = calendar.getTime();
            baseFilters.add(new QFilter(bizTimeField, ">=", DateUtils.getDayStartTime(startdateTime)));
        }
        Date rptEndDate = rptParams.getEnddate();
        if (rptEndDate != null) {
            baseFilters.add(new QFilter(bizTimeField, "<=", rptEndDate));
        }
        String bizTypeField = calFieldBizFieldMap.get("biztype");
        // Only rules that map biztype get this filter.
        if (StringUtils.isNotEmpty(bizTypeField)) {
            baseFilters.add(new QFilter(bizTypeField, "not in", CommonSettingHelper.getNotUpdBalBizType()));
        }

        String ownerField = calFieldBizFieldMap.get("owner");
        // Owners come from AccountingSysHelper.getOwners for the chosen cost account; the next
        // filter keeps only owner type bos_org.
        baseFilters.add(new QFilter(ownerField,
                "in", rptParams.getOwners()));

        String ownerTypeField = calFieldBizFieldMap.get("ownertype");
        baseFilters.add(new QFilter(ownerTypeField,
                "=", "bos_org"));

        // Bill numbers are split on commas only, so "A,B" gives two numbers, and any spaces stay
        // part of each number. The filter goes on the rule's billno path.
        String storagebillnos = rptParams.getStoragebillnos();
        if (storagebillnos != null && !storagebillnos.isEmpty()) {
            String materialField = calFieldBizFieldMap.get("billno");
            String[] storagebillnoArray = storagebillnos.split(",");
            baseFilters.add(new QFilter(materialField, "in", storagebillnoArray));
        }
        DynamicObjectCollection materialFromDycs = rptParams.getMaterialfrom();
        DynamicObject materialToDyc = rptParams.getMaterialto();
        String material = calFieldBizFieldMap.get("material");
        // Several chosen materials filter by id, while a single one acts as a lower bound on
        // material number. Together with materialto, a from value of "M01" and a to value of "M09"
        // keep numbers from M01 to M09 in string order.
        if (materialFromDycs != null && !materialFromDycs.isEmpty()) {
            if (materialFromDycs.size() > 1) {
                Set<Long> materialSet = new HashSet<>();
                for (DynamicObject materialFrom : materialFromDycs) {
                    materialSet.add(materialFrom.getLong("id"));
                }
                baseFilters.add(new QFilter(material, "in", materialSet));
            } else if (materialFromDycs.size() == 1) {
                baseFilters.add(new QFilter(material + ".number", ">=", materialFromDycs.get(0).getString("number")));
            }
        }

        if (materialToDyc != null) {
            baseFilters.add(new QFilter(material + ".number", "<=", materialToDyc.getString("number")));
        }

        return baseFilters;
    }

    /**
     * Returns the primary keys of the chosen storage orgs. The collection is iterated directly, so
     * the filter must provide it.
     */
    protected List<Object> getOrgIds() {
        List<Object> orgIds = new ArrayList<>();
        for (DynamicObject item : rptParams.getStorageOrgUnit()) {
            orgIds.add(item.getPkValue());
        }
        return orgIds;
    }

    /**
     * A null collection gives an empty list, which callers read as no material id filter.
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
     * Fills the dimension map, then loads the receipt, issue and initial rules for the selected
     * rule records through CalBillRuleHelper.
     */
    private void initCalBillRules(DynamicObject[] calBillRuleDycs) {
        initCalDimMap();

        CalBillRuleHelper calBillRuleHelper = new CalBillRuleHelper();
        calBillRuleHelper.loadRulesWithInitBill(calBillRuleDycs);
        inCalBillRuleMap = calBillRuleHelper.getInCalBillRuleMap();
        outCalBillRuleMap = calBillRuleHelper.getOutCalBillRuleMap();
        initCalBillRuleMap = calBillRuleHelper.getInitCalBillRuleMap();
    }

    /**
     * Puts the same fixed keys on each call, so running it more than once leaves the map
     * unchanged.
     */
    private void initCalDimMap() {
        rptDimCalBillDimMap.put("estorageorg", "org");
        rptDimCalBillDimMap.put("ematerial", "material");
        rptDimCalBillDimMap.put("bizbillno", "billno");
        rptDimCalBillDimMap.put("ebaseunit", "baseunit");
        rptDimCalBillDimMap.put("ewarehs", "warehouse");
        rptDimCalBillDimMap.put("elocation", "location");
        rptDimCalBillDimMap.put("eownertype", "ownertype");
        rptDimCalBillDimMap.put("eowner", "owner");
        rptDimCalBillDimMap.put("einvtype", "invtype");
        rptDimCalBillDimMap.put("ebiztype", "biztype");
        rptDimCalBillDimMap.put("einvscheme", "invscheme");
    }

    /**
     * Reads the rule records first, because the rule maps are needed before any select is built.
     * It then reads orgs, cost account, currency, dates, bill numbers, material range, cost
     * objects and flags. The owner list needs the cost account, so it is read after it.
     */
    private void init(ReportQueryParam param) {

        rptParams = new InvCKCostCKCalRptParams();
        FilterInfo filterInfo = param.getFilter();


        //解析过滤条件对象
        // 处理单据字段
        DynamicObjectCollection ruleDycs = filterInfo.getDynamicObjectCollection("billtype");
        // The filter's billtype field holds the selected rule records. Their ids are queried again
        // from cal_calbillrule with only the id field, which keeps only ids found there.
        List<Long> billRuleIds = new ArrayList<>(16);

        for (DynamicObject item : ruleDycs) {
            Long billRuleId = item.getLong("id");
            billRuleIds.add(billRuleId);
        }
        DynamicObjectCollection billRules = QueryServiceHelper.query("cal_calbillrule", "id", new QFilter("id", "in", billRuleIds).toArray());
        rptParams.setBilltype(billRules);
        initCalBillRules(rptParams.getBilltype().toArray(new DynamicObject[0]));


        rptParams.setStorageOrgUnit(filterInfo.getDynamicObjectCollection("storageorg"));
        rptParams.setCostAccount(filterInfo.getDynamicObject("costaccount"));
        rptParams.setCurrency(filterInfo.getDynamicObject("currency"));
        rptParams.setStartdate(filterInfo.getDate("startdate"));
        // Set to the end of the day, so a bookdate anywhere on the end day passes the "<="
        // filters.
        rptParams.setEnddate(DateUtils.getDayEndTime(filterInfo.getDate("enddate")));
        rptParams.setStoragebillnos(filterInfo.getString("storagebillnos"));
        rptParams.setMaterialfrom(filterInfo.getDynamicObjectCollection("materialfrom"));
        rptParams.setCostobject(filterInfo.getDynamicObjectCollection("costobject"));
        rptParams.setMaterialto(filterInfo.getDynamicObject("materialto"));
        rptParams.setShowcostdata(filterInfo.getBoolean("showcostdata"));
        rptParams.setOnlyshowerror(filterInfo.getBoolean("onlyshowerror"));
        // The filter must supply a cost account: its id is read here, and its primary key is used
        // in every accounting filter.
        rptParams.setOwners(AccountingSysHelper.getOwners(rptParams.getCostAccount().getLong("id")));

        groupDims = new ArrayList<>(Arrays.asList(getGroupFields()));

    }

    /**
     * Select for accounting initial rows in cal_initbill. invqty is zero and the cal figures are
     * real, mirroring the inventory selects. eentryid comes from bizbillentryid, and ebilltype is
     * the fixed 'im_initbill', so these rows merge only with inventory rows from a rule keyed
     * im_initbill.
     */
    private String getCalInitSelector() {

        Map<String, String> rptDimBillDimMap = new HashMap<>(16);
        rptDimBillDimMap.put("estorageorg", "entryentity.storageorgunit");
        rptDimBillDimMap.put("ematerial", "entryentity.material");
        rptDimBillDimMap.put("ematerialnum", "entryentity.material.number");
        rptDimBillDimMap.put("ebaseunit", "entryentity.baseunit");
        rptDimBillDimMap.put("bizbillno", "billno");
        rptDimBillDimMap.put("einvtype", "entryentity.invtype");
        rptDimBillDimMap.put("eownertype", "entryentity.ownertype");
        rptDimBillDimMap.put("eowner", "entryentity.owner");
        rptDimBillDimMap.put("ewarehs", "entryentity.warehouse");
        rptDimBillDimMap.put("elocation", "entryentity.location");
        rptDimBillDimMap.put("ebiztype", "id-id");
        rptDimBillDimMap.put("einvscheme", "id-id");
        rptDimBillDimMap.put("invqty", "entryentity.baseqty - entryentity.baseqty");
        rptDimBillDimMap.put("ebilltype", "'im_initbill'");
        rptDimBillDimMap.put("eentryid", "entryentity.bizbillentryid");
        rptDimBillDimMap.put("inouttype", "'IN'");
        rptDimBillDimMap.put("eseq", "entryentity.seq");
        rptDimBillDimMap.put("calbillno", "billno");
        rptDimBillDimMap.put("calqty", "entryentity.baseqty");
        rptDimBillDimMap.put("calprice", "entryentity.price");
        rptDimBillDimMap.put("calamount", "entryentity.amount");

        StringBuilder sb = new StringBuilder();
        // Every column of getOrderShowFields needs an entry in the map above, because the lookup
        // result is appended as is.
        for (String orderShowField : getOrderShowFields()) {
            String billField = rptDimBillDimMap.get(orderShowField);
            sb.append(billField);
            sb.append(" as ");
            sb.append(orderShowField);
            sb.append(",");
        }

        return sb.deleteCharAt(sb.length() - 1).toString();
    }

    /**
     * The single column order for every select, which lets one row meta fit them all. A new column
     * must be added to every selector and, if it is an expression, to setFieldType and the type
     * list in query.
     */
    private List<String> getOrderShowFields() {
        List<String> orderShowFields = new ArrayList<>(16);
        orderShowFields.add("estorageorg");
        orderShowFields.add("ematerial");
        orderShowFields.add("ematerialnum");
        orderShowFields.add("ebaseunit");
        orderShowFields.add("bizbillno");
        orderShowFields.add("einvtype");
        orderShowFields.add("eownertype");
        orderShowFields.add("eowner");
        orderShowFields.add("ewarehs");
        orderShowFields.add("elocation");
        orderShowFields.add("ebiztype");
        orderShowFields.add("einvscheme");
        orderShowFields.add("invqty");
        orderShowFields.add("ebilltype");
        orderShowFields.add("eentryid");
        orderShowFields.add("inouttype");
        orderShowFields.add("eseq");
        orderShowFields.add("calbillno");
        orderShowFields.add("calqty");
        orderShowFields.add("calprice");
        orderShowFields.add("calamount");
        return orderShowFields;
    }

    /**
     * Select over cal_costrecord for receipts or issues. Inventory quantity and seq are zero here,
     * so after the fold invqty and eseq come from the inventory row. isRec only decides the
     * inouttype literal.
     */
    private String getCalRecordSelector(boolean isRec) {
        Map<String, String> rptDimBillDimMap = new LinkedHashMap<>(16, 0.75f, false);
        rptDimBillDimMap.put("estorageorg", "storageorgunit");
        rptDimBillDimMap.put("ematerial", "entry.material");
        rptDimBillDimMap.put("ematerialnum", "entry.material.number");
        rptDimBillDimMap.put("ebaseunit", "entry.baseunit");
        rptDimBillDimMap.put("bizbillno", "billnumber");
        rptDimBillDimMap.put("einvtype", "entry.invtype");
        rptDimBillDimMap.put("eownertype", "entry.ownertype");
        rptDimBillDimMap.put("eowner", "entry.owner");
        rptDimBillDimMap.put("ewarehs", "entry.warehouse");
        rptDimBillDimMap.put("elocation", "entry.location");
        rptDimBillDimMap.put("ebiztype", "biztype");
        rptDimBillDimMap.put("einvscheme", "invscheme");
        rptDimBillDimMap.put("invqty", "entry.baseqty - entry.baseqty");
        // bizentityobject holds the same form id that getCalRecOrSedDs matches against each rule
        // key, which is also what the inventory selects write as their quoted ebilltype.
        rptDimBillDimMap.put("ebilltype", "bizentityobject");
        // bizbillentryid links the record to the business bill entry whose id the inventory side
        // writes as eentryid.
        rptDimBillDimMap.put("eentryid", "entry.bizbillentryid");
        if (isRec) {
            rptDimBillDimMap.put("inouttype", "'IN'");
        } else {
            rptDimBillDimMap.put("inouttype", "'OUT'");
        }
        rptDimBillDimMap.put("eseq", "entry.seq - entry.seq");
        rptDimBillDimMap.put("calbillno", "billnumber");
        rptDimBillDimMap.put("calqty", "entry.baseqty");


        StringBuilder sb = new StringBuilder();
        for (String orderShowField : getOrderShowFields()) {
            // Amount and unit price come from the standard cost fields when accounttype is 'D',
            // and from the actual cost fields otherwise.
            if ("calamount".equals(orderShowField)) {
                sb.append("(case when entry.accounttype = 'D' then entry.standardcost else entry.actualcost end ) as calamount,");
                continue;
            }
            if ("calprice".equals(orderShowField)) {
                sb.append("(case when entry.accounttype = 'D' then entry.unitstandardcost else entry.unitactualcost end ) as calprice,");
                continue;
            }
            String billField = rptDimBillDimMap.get(orderShowField);
            sb.append(billField);
            sb.append(" as ");
            sb.append(orderShowField);
            sb.append(",");
        }

        return sb.deleteCharAt(sb.length() - 1).toString();
    }

    /**
     * Twelve dimension names; init copies them into groupDims.
     */
    protected String[] getGroupFields() {
        StringBuilder sb = new StringBuilder(16);
        sb.append("estorageorg,ematerial,ematerialnum,ebaseunit,bizbillno,einvtype,eownertype,eowner,ewarehs,elocation,ebiztype,einvscheme");
        return sb.toString().split(",");
    }

    /**
     * Writes "path as dim" items for each group dimension, using rptDimCalBillDimMap and the
     * rule's field map. Initial bills use storageorgunit, and unmapped fields get typed
     * placeholders from the cal_incalbill metadata. ematerial also emits its number as
     * ematerialnum, which is why the loop skips ematerialnum itself.
     */
    private void appendBizBillDim(Map<String, String> calBillFieldBizBillFieldMap, StringBuilder sb, boolean isInitBill) {
        for (String dim : groupDims) {
            if ("ematerialnum".equals(dim)) {
                continue;
            }
            String key = rptDimCalBillDimMap.get(dim);
            String bizBillField = calBillFieldBizBillFieldMap.get(key);
            if ("estorageorg".equals(dim) && isInitBill) {
                // 期初数据是以库存组织来计算
                bizBillField = calBillFieldBizBillFieldMap.get("storageorgunit");
            }
            if (StringUtils.isEmpty(bizBillField)) {
                DynamicProperty property = EntityMetadataCache.getDataEntityType("cal_incalbill").getProperty(key);
                if (property instanceof BasedataProp) {
                    //基础资料
                    sb.append("0");
                } else if (property instanceof TextProp) {
                    // 文本
                    sb.append("''");
                } else {
                    // key 主键   单据内码
                    sb.append(bizBillField);
                }
            } else {
                sb.append(bizBillField);
            }
            sb.append(" as ");
            sb.append(dim);
            sb.append(",");
            if ("ematerial".equals(dim)) {
                sb.append(bizBillField);
                sb.append(".number as ematerialnum,");
            }
        }
    }

    /**
     * Accounting inputs: one cal_initbill input when initial rules exist, then the cost record
     * inputs built for receipts and for issues.
     */
    protected List<OrmInput> getCalBalanceDataSet() {
        List<Object> orgIds = getOrgIds();
        List<OrmInput> calBillIOs = new ArrayList<>(16);

        if (initCalBillRuleMap.size() > 0) {
            OrmInput calInitBillIO = getInitDs(orgIds);
            calBillIOs.add(calInitBillIO);
        }

        List<OrmInput> calRecBillIOs = getCalRecOrSedDs(orgIds, true);
        calBillIOs.addAll(calRecBillIOs);

        List<OrmInput> calSedBillIOs = getCalRecOrSedDs(orgIds, false);

        calBillIOs.addAll(calSedBillIOs);
        return calBillIOs;
    }

    /**
     * One input over cal_initbill, filtered by entry org, bookdate range, cost account, owner type
     * and owners, material range, completed status and bill numbers. The date and material limits
     * are added only when set.
     */
    protected OrmInput getInitDs(List<Object> orgIds) {
        String selectFields = getCalInitSelector();

        QFilter filter = new QFilter("entryentity.storageorgunit", "in", orgIds.toArray());
        Date startdate = rptParams.getStartdate();
        if (startdate != null) {
            filter.and(new QFilter("bookdate", ">=", startdate));
        }
        Date enddate = rptParams.getEnddate();
        if (enddate != null) {
            filter.and(new QFilter("bookdate", "<=", enddate));
        }

        filter.and(new QFilter("costaccount", "=", rptParams.getCostAccount().getPkValue()));

        filter.and(new QFilter("entryentity.ownertype", "=", "bos_org"));
        filter.and(new QFilter("entryentity.owner", "in", rptParams.getOwners()));


        List<Object> matIds = getDycsIds(rptParams.getMaterialfrom());
        // Same material rule as in getInvBaseFilter: an id list for several materials, or a lower
        // number bound for one.
        if (matIds.size() > 1) {
            filter.and(new QFilter("entryentity.material", "in", matIds));
        } else if (matIds.size() == 1) {
            filter.and(new QFilter("entryentity.material.number", ">=", rptParams.getMaterialfrom().get(0).getString("number")));
        }
        if (rptParams.getMaterialto() != null) {
            filter.and(new QFilter("entryentity.material.number", "<=", rptParams.getMaterialto().getString("number")));
        }

        filter.and(new QFilter("billstatus", "=", "C"));
        String billNos = rptParams.getStoragebillnos();
        if (billNos != null && !billNos.isEmpty()) {
            filter.and(new QFilter("billno", "in", billNos.split(",")));
        }


        OrmInput billIO = new OrmInput(InvCKAccountRptQueryPlugin.class + "getInitDs",
                "cal_initbill", selectFields, new QFilter[]{filter});
        // Types aligned with the inventory inputs.
        setFieldType(billIO);
        return billIO;
    }

    /**
     * Cost record inputs. A base filter gathers org, non-split and non-initial records, dates,
     * cost account, direction, owners, business type, completed status, ruled entities, material
     * range and bill numbers. Each ruled entity then gets its own copy of it. isinitbill false
     * leaves initial balances to getInitDs.
     */
    protected List<OrmInput> getCalRecOrSedDs(List<Object> orgIds, boolean isRec) {
        String selectFields = getCalRecordSelector(isRec);
        QFilter filter = new QFilter("storageorgunit", "in", orgIds.toArray());
        filter.and(new QFilter("issplitcreate", "=", false));
        filter.and(new QFilter("isinitbill", "=", false));
        Date startdate = rptParams.getStartdate();
        if (startdate != null) {
            filter.and(new QFilter("bookdate", ">=", startdate));
        }
        Date enddate = rptParams.getEnddate();
        if (enddate != null) {
            filter.and(new QFilter("bookdate", "<=", enddate));
        }

        filter.and(new QFilter("costaccount", "=", rptParams.getCostAccount().getPkValue()));
        filter.and(new QFilter("calbilltype", "=", (isRec ? "IN" : "OUT")));

        filter.and(new QFilter("entry.ownertype", "=", "bos_org"));
        filter.and(new QFilter("entry.owner", "in", rptParams.getOwners()));

        // Business types that do not update balances are left out here, as on the inventory side.
        filter.and("biztype", "not in",
                CommonSettingHelper.getNotUpdBalBizType());

        filter.and(new QFilter("billstatus", "=", "C"));
        // Keeps only records whose bizentityobject is some ruled receipt or issue entity.
        Set<String> entityKeys = new HashSet<>(16);
        entityKeys.addAll(inCalBillRuleMap.keySet());
        entityKeys.addAll(outCalBillRuleMap.keySet());
        filter.and(new QFilter("bizentityobject", "in", entityKeys));

        List<Object> matIds = getDycsIds(rptParams.getMaterialfrom());
        if (matIds.size() > 1) {
            filter.and(new QFilter("entry.material", "in", matIds));
        } else if (matIds.size() == 1) {
            filter.and(new QFilter("entry.material.number", ">=", rptParams.getMaterialfrom().get(0).getString("number")));
        }
        if (rptParams.getMaterialto() != null) {
            filter.and(new QFilter("entry.material.number", "<=", rptParams.getMaterialto().getString("number")));
        }

        QFilter billStatusf = new QFilter("billstatus", "=", "C");
        filter.and(billStatusf);
        String billNos = rptParams.getStoragebillnos();
        if (billNos != null && !billNos.isEmpty()) {
            filter.and(new QFilter("billnumber", "in", billNos.split(",")));
        }


        List<OrmInput> billIOs = new ArrayList<>(16);
        for (String inEntity : inCalBillRuleMap.keySet()) {
            // QFilter.and changes the filter it is called on, so each entity works on a copy.
            // Adding to filter itself would carry one entity's conditions over to the next.
            QFilter filterCopy = filter.copy();
            filterCopy.and(new QFilter("bizentityobject", "=", inEntity));
            filterCopy.and(new QFilter("calbilltype", "=", "IN"));
            OrmInput billIO = new OrmInput(InvCKAccountRptQueryPlugin.class + "getCalRecOrSedDs",
                    "cal_costrecord", selectFields, new QFilter[]{filterCopy});
            setFieldType(billIO);
            billIOs.add(billIO);
        }

        // Same per-entity build for issue entities, with calbilltype OUT.
        for (String outEntity : outCalBillRuleMap.keySet()) {
            QFilter filterCopy = filter.copy();
            filterCopy.and(new QFilter("bizentityobject", "=", outEntity));
            filterCopy.and(new QFilter("calbilltype", "=", "OUT"));
            OrmInput billIO = new OrmInput(InvCKAccountRptQueryPlugin.class + "getCalRecOrSedDs",
                    "cal_costrecord", selectFields, new QFilter[]{filterCopy});
            setFieldType(billIO);
            billIOs.add(billIO);
        }

        return billIOs;
    }


    /**
     * Finds the non-adjusting period that contains a date. It reads the cost account's policy
     * period type, then loads the bd_period of that type whose begin and end dates enclose the
     * date. Returns null when the cost account is not found.
     */
    public DynamicObject getYearPeriodByDate(Object costAccountId, Date date) {
        DynamicObject periodDyc = null;

        QFilter filter = new QFilter("id", "=", costAccountId);
        DynamicObject calAcctDyc = QueryServiceHelper.queryOne("cal_bd_costaccount", "calpolicy,calpolicy.periodtype",
                new QFilter[]{filter});
        if (calAcctDyc != null) {
            // 查询当前期间
            QFilter beginDate = new QFilter("begindate", "<=", date);
            QFilter endDatef = new QFilter("enddate", ">=", date);
            QFilter periodTypef = new QFilter("periodtype", "=", calAcctDyc.getLong("calpolicy.periodtype"));
            QFilter notAdjPeriodf = new QFilter("isadjustperiod", "=", false);
            periodDyc = BusinessDataServiceHelper.loadSingle("bd_period", "periodyear,periodnumber,begindate,enddate",
                    new QFilter[]{beginDate, endDatef, periodTypef, notAdjPeriodf});
        }

        return periodDyc;
    }


    /**
     * Returns both cost-side inputs, completed output bills and material allocations, each limited
     * to the report's cost account.
     */
    protected List<OrmInput> getCostDataSet() {
        List<OrmInput> costBillIOs = new ArrayList<>(16);
        OrmInput factnedOutBillIO = getFactnedoutDs();
        costBillIOs.add(factnedOutBillIO);
        OrmInput matallocBillIO = getMatallocDs();
        costBillIOs.add(matallocBillIO);

        return costBillIOs;
    }

    /**
     * Completed output bills of the cost account. Their sourcebillentry is what query joins to
     * eentryid.
     */
    private OrmInput getFactnedoutDs() {
        String selectFields = getFactnedoutSelector();
        QFilter filter = new QFilter("billstatus", "=", "C");
        filter.and(new QFilter("entrycost.costaccount", "=", rptParams.getCostAccount().getPkValue()));

        OrmInput billIO = new OrmInput(InvCKAccountRptQueryPlugin.class + "getCostRecOrSedDs",
                "cad_factnedoutputbill", selectFields, new QFilter[]{filter});

        return billIO;
    }

    /**
     * Material allocation rows of the cost account. matusesrcbillentryid plays the role of
     * sourcebillentry.
     */
    private OrmInput getMatallocDs() {
        String selectFields = gettMatallocSelector();
        QFilter filter = new QFilter("costaccount", "=", rptParams.getCostAccount().getPkValue());

        OrmInput billIO = new OrmInput(InvCKAccountRptQueryPlugin.class + "getCostRecOrSedDs",
                "sca_matalloc", selectFields, new QFilter[]{filter});

        return billIO;
    }

    /**
     * Builds "field as alias" items from the map, then ends with the quantity column.
     */
    private String gettMatallocSelector() {
        Map<String, String> rptDimBillDimMap = new HashMap<>(16);
        rptDimBillDimMap.put("costbillno", "billno");
        rptDimBillDimMap.put("sourcebillentry", "matusesrcbillentryid");
        rptDimBillDimMap.put("ecostobject", "entryentity.costobejctentry");
        rptDimBillDimMap.put("costprice", "entryentity.price");
        rptDimBillDimMap.put("costamount", "useamount");

        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> dimEntry : rptDimBillDimMap.entrySet()) {
            sb.append(dimEntry.getValue());
            sb.append(" as ");
            sb.append(dimEntry.getKey());
            sb.append(",");
        }

        // costqty is written last, with no trailing comma, so the string needs no trimming.
        sb.append("useqty as costqty");

        return sb.toString();
    }

    /**
     * Same build for output bills, ending with completeqty as costqty.
     */
    private String getFactnedoutSelector() {
        Map<String, String> rptDimBillDimMap = new HashMap<>(16);
        rptDimBillDimMap.put("costbillno", "billno");
        rptDimBillDimMap.put("sourcebillentry", "sourcebillentry");
        rptDimBillDimMap.put("ecostobject", "entryentity.costobject");
        rptDimBillDimMap.put("costprice", "entrycost.stdprice");
        rptDimBillDimMap.put("costamount", "entrycost.amount");

        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> dimEntry : rptDimBillDimMap.entrySet()) {
            sb.append(dimEntry.getValue());
            sb.append(" as ");
            sb.append(dimEntry.getKey());
            sb.append(",");
        }

        sb.append("completeqty as costqty");

        return sb.toString();
    }

}
