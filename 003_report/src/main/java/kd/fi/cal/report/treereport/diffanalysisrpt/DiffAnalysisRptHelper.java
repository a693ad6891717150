/*
 * Builds the tree rows of a standard-cost difference analysis report for one material and one
 * period. It draws on two sources: cost record sub-entity lines and standard cost difference bill
 * lines. initQueryParam turns the report filter into a DiffAnalysisRptParam. buildCommonFilter and
 * the select-string builders then shape the queries for each source, and getAllFieldsRowMeta gives
 * the common output layout. Query results are summed per material by getGroupDataSet and wrapped
 * into DiffAnalysisRptRowGroup nodes by the putTopRowGroup and collectRowGroup methods, which
 * register them in a map keyed by row id or in a parent's child list. buildGroupData then walks
 * five top-level nodes in a fixed order and flattens the tree into Object[] rows shaped by the
 * given RowMeta.
 */
package kd.fi.cal.report.treereport.diffanalysisrpt;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.BigDecimalType;
import kd.bos.algo.datatype.LongType;
import kd.bos.algo.datatype.StringType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.util.CommonUtils;
import kd.fi.cal.common.util.DateUtils;
import kd.fi.cal.report.treereport.diffanalysisrpt.enums.DiffAnalysisRptBillTypeEnum;
import kd.fi.cal.report.treereport.diffanalysisrpt.enums.DiffAnalysisRptNodeEnum;

/**
 * Stateless holder of static methods; every method works only on its arguments and platform
 * services, so calls from different report runs share no state here.
 */
public class DiffAnalysisRptHelper {

    /**
     * 初始化基础参数
     *
     * @param param
     */
    public static DiffAnalysisRptParam initQueryParam(ReportQueryParam param) {
        DiffAnalysisRptParam rptParams = new DiffAnalysisRptParam();

        // Calendar and storage, tracking, project and configuration filters are read by fixed
        // field names, so these names must match the report's filter fields.
        FilterInfo filterInfo = param.getFilter();
        //仓库组织
        DynamicObject storageorg = filterInfo.getDynamicObject("storageorg");
        //核算组织
        DynamicObject mulcalorg = filterInfo.getDynamicObject("mulcalorg");
        //成本账簿
        DynamicObject costaccount = filterInfo.getDynamicObject("costaccount");
        //物料
        DynamicObject material = filterInfo.getDynamicObject("mulmaterial");
        //物料跟踪号
        DynamicObject tracknumber = filterInfo.getDynamicObject("multracknumber");
        //项目
        DynamicObject project = filterInfo.getDynamicObject("mulproject");
        //配置属性编码
        DynamicObject configuredcode = filterInfo.getDynamicObject("mulconfiguredcode");
        //会计期间
        DynamicObject period = filterInfo.getDynamicObject("period");
        // Packs year and period number into one sortable integer: a periodnumber of 5 in year Y
        // gives Y*100+5, which keeps the order of periods as long as periodnumber stays below 100.
        int periodInt = period.getInt("periodyear") * 100 + period.getInt("periodnumber");
        //设置核算组织
        rptParams.setCalOrgId(mulcalorg.getLong("id"));
        //账簿
        rptParams.setCostAccountId(costaccount.getLong("id"));
        //物料
        rptParams.setMaterialId(material.getLong("id"));
        //会计期间
        rptParams.setPeriodId(period.getLong("id"));
        rptParams.setPeriodInt(periodInt);
        // The period's begin and end dates become the inclusive bookdate range that
        // buildCommonFilter applies.
        rptParams.setStartdate(period.getDate("begindate"));
        rptParams.setEnddate(period.getDate("enddate"));

        //仓库组织
        rptParams.setStorageOrgId(storageorg == null ? null : storageorg.getLong("id"));
        //跟踪号
        rptParams.setTracknumberId(tracknumber == null ? null : tracknumber.getLong("id"));
        //项目
        rptParams.setProjectId(project == null ? null : project.getLong("id"));
        //配置属性编码
        rptParams.setConfiguredcodeId(configuredcode == null ? null : configuredcode.getLong("id"));

        return rptParams;
    }

    /**
     * 获取所有业务环节到的RowMeta
     *
     * @return
     */
    public static RowMeta getAllFieldsRowMeta() {
        // The 1 != 1 condition means the query can never return rows, and the two extra conditions
        // do not change that; only the column names and types of the select are used.
        QFilter recordQ = QFilter.of("1 != 1");
        recordQ.and("id", "=", 0L);
        recordQ.and("bookdate", "=", DateUtils.getCurrentSystemDate());
        StringBuilder allFieldBuild = new StringBuilder();
        // Literal '' and 0 columns exist to reserve string and numeric slots such as pid, rowid,
        // rowtype and isgroupnode, which buildSumData and buildDtlData fill in later.
        allFieldBuild.append("'' as bizobject,");
        allFieldBuild.append("id as billid,");
        allFieldBuild.append("entry.material as material,");
        allFieldBuild.append("billtype.name as billtypename,");
        allFieldBuild.append("billno,");
        allFieldBuild.append("fivouchernum as vouchernum,");
        allFieldBuild.append("fivoucherid as voucherid,");
        allFieldBuild.append("entry.baseqty as qty,");
        allFieldBuild.append("entry.baseunit as baseunit,");
        allFieldBuild.append("localcurrency as currency,");
        allFieldBuild.append("entry.standardcost as standardamt,");
        allFieldBuild.append("entry.unitstandardcost as standprice,");
        allFieldBuild.append("entry.actualcost as actualamt,");
        allFieldBuild.append("entry.unitactualcost as actualprice,");
        // As the query returns no rows, this expression only fixes the type of diff in the layout;
        // the sign used for real data comes from the per-source select builders.
        allFieldBuild.append("entry.standardcost - entry.actualcost as diff,");
        allFieldBuild.append("'' as pid,"); //上层ID
        allFieldBuild.append("'' as rowid,");
        allFieldBuild.append("0 as isgroupnode,");
        allFieldBuild.append("'' as rowtype"); //行分组类型
        // The 0l literals give these helper id columns a long type, so missing values become 0L in
        // buildSumData and buildDtlData.
        allFieldBuild.append(",0l as groupbillid,");  //差异单单据头id，辅助分组使用
        allFieldBuild.append("0l as ordertracknumid,"); //物料跟踪号id，辅助id
        allFieldBuild.append("0l as ordermatid");  //物料id，辅助id
        allFieldBuild.append(",bookdate,auditdate");
        //构建行数据
        DataSet recordDataSet = QueryServiceHelper.queryDataSet("query-buildrowmeta",
                "cal_costrecord_subentity",
                allFieldBuild.toString(),
                recordQ.toArray(), null);
        // Only the metadata is returned; it serves as the target layout for getSelectByRowMeta,
        // buildSumData and buildDtlData.
        return recordDataSet.getRowMeta();
    }

    /**
     * 构建过滤条件
     *
     * @param rptParam
     * @return
     */
    public static QFilter buildCommonFilter(String entityNum, DiffAnalysisRptParam rptParam) {
        //成本登统单与标准成本差异单物料、仓库组织与其他单据单据有区别
        String entryName = "entry.";
        // On the difference bill the entry collection is entryentity, while the cost record bill
        // uses entry; every entry-level condition below is prefixed with this name.
        if (entityNum.equals("cal_stdcostdiffbill")) {
            entryName = "entryentity.";

        }
        // All conditions are joined with and: same cost account and cost org, billstatus "C", the
        // chosen period, and a bookdate between the period's start and end dates with both ends
        // included.
        QFilter q = new QFilter("costaccount", "=", rptParam.getCostAccountId());
        q.and("billstatus", "=", "C");
        q.and("calorg", "=", rptParam.getCalOrgId());
        q.and("period", "=", rptParam.getPeriodId());
        q.and("bookdate", ">=", rptParam.getStartdate());
        q.and("bookdate", "<=", rptParam.getEnddate());

        //物料--物料在成本登记单、标准成本差异单都在明细
        q.and(entryName + "material", "=", rptParam.getMaterialId());

        // Storage org sits on the entry for difference bills but on the header for cost record
        // bills, hence the two different field paths.
        if (rptParam.getStorageOrgId() != null) {
            if (entityNum.equals("cal_stdcostdiffbill")) {
                //标准成本差异单
                q.and(entryName + "storageorgunit", "=", rptParam.getStorageOrgId());
            } else {
                //成本登记单
                q.and("storageorgunit", "=", rptParam.getStorageOrgId());
            }
        }
        //物料跟踪号--物料在成本登记单、标准成本差异单都在明细
        if (rptParam.getTracknumberId() != null) {
            // Track number, project and configuration code each add an entry-level equality only
            // when the parameter is non-null.
            q.and(entryName + "tracknumber", "=", rptParam.getTracknumberId());
        }
        //项目--项目在成本登记单、标准成本差异单都在明细
        if (rptParam.getProjectId() != null) {
            q.and(entryName + "project", "=", rptParam.getProjectId());
        }
        //配置属性编码--配置属性编码在成本登记单、标准成本差异单都在明细
        if (rptParam.getConfiguredcodeId() != null) {
            q.and(entryName + "configuredcode", "=", rptParam.getConfiguredcodeId());
        }

        return q;
    }

    /**
     * Builds a comma-separated select from the row meta's field names, replacing any name that
     * equals a map key with the mapped expression; fields [qty, actualamt] with {actualamt:
     * "standardamt + diff as actualamt"} give "qty,standardamt + diff as actualamt".
     */
    public static String getSelectByRowMeta(Map<String, String> replaceMap, RowMeta rowMeta) {
        StringBuilder selectBuild = new StringBuilder();

        for (String field : rowMeta.getFieldNames()) {

            // A null map leaves every field name unchanged, so the select simply repeats the row
            // meta's columns in their order.
            if (replaceMap != null) {
                for (Map.Entry<String, String> entry : replaceMap.entrySet()) {
                    String key = entry.getKey();
                    if (field.equals(key)) {
                        field = replaceMap.get(key);
                    }
                }
            }

            selectBuild.append(field);
            selectBuild.append(",");
        }
        // Each field is followed by a comma in the loop, and the joined string is passed through
        // trimComma before it is returned.
        return CommonUtils.trimComma(selectBuild.toString());
    }

    /**
     * Base select for difference bill lines: all amounts start as the literal 0, and each variant
     * below swaps in real expressions with String.replace. A replace whose target text is not
     * found changes nothing, so the exact text here must stay in step with those variants.
     */
    public static String getDiffBillBaseSelect() {
        StringBuilder diffSelectBuilder = new StringBuilder();
        // Gives the same column names in the same order as getRecordBillBaseSelect, from id
        // through diff, so results of both sources share one column layout.
        diffSelectBuilder.append("entryentity.id as id,bookdate,auditdate,");
        diffSelectBuilder.append("'");
        diffSelectBuilder.append("cal_stdcostdiffbill");
        diffSelectBuilder.append("' as bizobject,");
        diffSelectBuilder.append("id as billid,");
        // Only difference bills carry a real group bill id; cost record selects put 0l in this
        // column.
        diffSelectBuilder.append("entryentity.groupdiffbillid as groupbillid,");
        diffSelectBuilder.append("entryentity.material as material,");
        diffSelectBuilder.append("billtype.name as billtypename,");
        diffSelectBuilder.append("billno,");
        diffSelectBuilder.append("vouchernum,");
        diffSelectBuilder.append("voucherid,");
        diffSelectBuilder.append("0 as qty,");
        diffSelectBuilder.append("entryentity.baseunit as baseunit,");
        diffSelectBuilder.append("currency,");
        diffSelectBuilder.append("0 as standardamt,");
        diffSelectBuilder.append("0 as standprice,");
        diffSelectBuilder.append("0 as actualamt,");
        diffSelectBuilder.append("0 as actualprice,");
        diffSelectBuilder.append("0 as diff");
        return diffSelectBuilder.toString();
    }

    /**
     * Base select for cost record lines: amounts come straight from the entry, and diff here is
     * actual minus standard cost.
     */
    public static String getRecordBillBaseSelect() {
        StringBuilder recordSelectBuilder = new StringBuilder();
        recordSelectBuilder.append("entry.id as id,bookdate,auditdate,");
        recordSelectBuilder.append("'");
        // The bizobject literal records which entity each row came from; putTopRowGroup and
        // collectRowGroup4DtlData sort detail rows on it.
        recordSelectBuilder.append("cal_costrecord_subentity");
        recordSelectBuilder.append("' as bizobject,");
        recordSelectBuilder.append("id as billid,");
        recordSelectBuilder.append("0l as groupbillid,");
        recordSelectBuilder.append("entry.material as material,");
        recordSelectBuilder.append("billtype.name as billtypename,");
        recordSelectBuilder.append("billno,");
        recordSelectBuilder.append("fivouchernum as vouchernum,");
        recordSelectBuilder.append("fivoucherid as voucherid,");
        recordSelectBuilder.append("entry.baseqty as qty,");
        recordSelectBuilder.append("entry.baseunit as baseunit,");
        recordSelectBuilder.append("localcurrency as currency,");
        recordSelectBuilder.append("entry.standardcost as standardamt,");
        recordSelectBuilder.append("entry.unitstandardcost as standprice,");
        recordSelectBuilder.append("entry.actualcost as actualamt,");
        recordSelectBuilder.append("entry.unitactualcost as actualprice,");
        recordSelectBuilder.append("entry.actualcost - entry.standardcost as diff");
        return recordSelectBuilder.toString();
    }

    /**
     * 成本登记单取数（物料跟踪号）-专业签收单
     * 成本登记单取数（物料跟踪号）-专业特殊入库单
     *
     * @return
     */
    public static String getRecordBill4SpecialInBaseSelect() {
        // Negates quantity, standard amount, actual amount and diff when calbilltype is 'OUT'. For
        // example, actualcost 120 and standardcost 100 give actualamt -120 and diff -20 on an OUT
        // row, and 120 and 20 otherwise. Unit prices keep their sign.
        String baseSelect = getRecordBillBaseSelect();
        baseSelect = baseSelect.replace("entry.baseqty as qty",
                "case when calbilltype = 'OUT' then entry.baseqty * -1 else entry.baseqty end as qty");
        baseSelect = baseSelect.replace("entry.standardcost as standardamt",
                "case when calbilltype = 'OUT' then entry.standardcost * -1 else entry.standardcost end as standardamt");
        baseSelect = baseSelect.replace("entry.unitstandardcost as standprice", "entry.unitstandardcost as standprice");
        baseSelect = baseSelect.replace("entry.actualcost as actualamt",
                "case when calbilltype = 'OUT' then entry.actualcost * -1 else entry.actualcost end as actualamt");
        baseSelect = baseSelect.replace("entry.unitactualcost as actualprice", "entry.unitactualcost as actualprice");
        baseSelect = baseSelect.replace("entry.actualcost - entry.standardcost as diff",
                "case when calbilltype = 'OUT' then (entry.actualcost - entry.standardcost) * -1 else entry.actualcost - entry.standardcost end as diff");
        return baseSelect;
    }

    /**
     * 标准成本差异单取数-期初余额
     */
    public static String getDiffBill4PdBeginSelect(String billTypeName) {
        // For period-begin rows the bill type name is the given text, and standardamt is
        // -adjustamt while diff is adjustamt. An adjustamt of 50 gives standardamt -50 and diff
        // 50, so standardamt + diff, the sum reCalActualAmt uses, is 0 for such a row.
        String baseSelect = getDiffBillBaseSelect();
        baseSelect = baseSelect.replace("billtype.name as billtypename", "'" + billTypeName + "' as billtypename");
        baseSelect = baseSelect.replace("0 as standardamt", "entryentity.adjustamt * -1 as standardamt");
        baseSelect = baseSelect.replace("0 as diff", "entryentity.adjustamt as diff");
        return baseSelect;
    }

    /**
     * 标准成本差异单-采购入库
     */
    public static String getDiffBill4PurInSelect(String noSharebillTypeName) {
        // Reads the createtype combo items from the difference bill's metadata and builds a SQL
        // CASE that maps each stored value to a display label. With one item v it yields "case
        // when createtype = 'v' then '<label>' else '<unknown label>' end as billtypename".
        MainEntityType adjustEntity = MetadataServiceHelper.getDataEntityType("cal_stdcostdiffbill");
        ComboProp createTypeProperty = (ComboProp) adjustEntity.findProperty("createtype");
        List<ValueMapItem> propComboItems = createTypeProperty.getComboItems();
        StringBuilder createTypetBuilder = new StringBuilder();
        createTypetBuilder.append("case");
        for (ValueMapItem valueMapItem : propComboItems) {
            String value = valueMapItem.getValue();
            createTypetBuilder.append(" when createtype = '");
            createTypetBuilder.append(value);
            createTypetBuilder.append("' then ");
            // The values "W" and "X" are labelled with the caller's noSharebillTypeName instead of
            // the generic label built from the combo item name.
            if ("W".equals(value) || "X".equals(value)) {
                createTypetBuilder.append("'");
                createTypetBuilder.append(noSharebillTypeName);
                createTypetBuilder.append("'");
            } else {
                createTypetBuilder.append(getStdcostdiffbillCreateTypeStr(value));
            }
        }
        // Unless some combo item has the value "#", this else label is the localized
        // unknown-creation-type text placed in the label template.
        createTypetBuilder.append(" else ").append(getStdcostdiffbillCreateTypeStr("#"));
        createTypetBuilder.append(" end as billtypename");
        String baseSelect = getDiffBillBaseSelect();
        baseSelect = baseSelect.replace("billtype.name as billtypename", createTypetBuilder.toString());
        // Diff keeps the sign of adjustamt when isupdatecost is '1' and is negated otherwise, e.g.
        // adjustamt 30 gives 30 or -30.
        baseSelect = baseSelect.replace("0 as diff",
                "case when isupdatecost = '1' then entryentity.adjustamt else entryentity.adjustamt * -1 end as diff");
        return baseSelect;
    }


    /**
     * 标准成本差异单取数-调拨入库
     *
     * @return
     */
    public static String getDiffBill4TransInSelect() {
        // Same CASE as in getDiffBill4PurInSelect, but every createtype value, including "W" and
        // "X", gets the generic label.
        MainEntityType adjustEntity = MetadataServiceHelper.getDataEntityType("cal_stdcostdiffbill");
        ComboProp createTypeProperty = (ComboProp) adjustEntity.findProperty("createtype");
        List<ValueMapItem> propComboItems = createTypeProperty.getComboItems();
        StringBuilder createTypetBuilder = new StringBuilder();
        createTypetBuilder.append("case");
        for (ValueMapItem valueMapItem : propComboItems) {
            String value = valueMapItem.getValue();
            createTypetBuilder.append(" when createtype = '");
            createTypetBuilder.append(value);
            createTypetBuilder.append("' then ");
            createTypetBuilder.append(getStdcostdiffbillCreateTypeStr(value));
        }
        createTypetBuilder.append(" else ").append(getStdcostdiffbillCreateTypeStr("#"));
        createTypetBuilder.append(" end as billtypename");
        String baseSelect = getDiffBillBaseSelect();
        baseSelect = baseSelect.replace("billtype.name as billtypename", createTypetBuilder.toString());
        baseSelect = baseSelect.replace("0 as diff", "entryentity.adjustamt as diff");
        // Adds a transtype column in which 'A' is kept and every other value, null included,
        // becomes 'B', since a null transtype does not satisfy the when condition.
        baseSelect = baseSelect
                + ",case when entryentity.transtype = 'A' then entryentity.transtype else 'B' end as transtype";

        return baseSelect;
    }

    /**
     * 标准差异单取数（物料跟踪号）-生产入库
     *
     * @return
     */
    public static String getDiffBill4ProduceSelect() {
        // Shared difference bill select with generic labels and diff equal to adjustamt; the
        // other-in, sale-out, produce-out and cost-center variants all build on it.
        MainEntityType adjustEntity = MetadataServiceHelper.getDataEntityType("cal_stdcostdiffbill");
        ComboProp createTypeProperty = (ComboProp) adjustEntity.findProperty("createtype");
        List<ValueMapItem> propComboItems = createTypeProperty.getComboItems();
        StringBuilder createTypetBuilder = new StringBuilder();
        createTypetBuilder.append("case");
        for (ValueMapItem valueMapItem : propComboItems) {
            String value = valueMapItem.getValue();
            createTypetBuilder.append(" when createtype = '");
            createTypetBuilder.append(value);
            createTypetBuilder.append("' then ");
            createTypetBuilder.append(getStdcostdiffbillCreateTypeStr(value));
        }
        createTypetBuilder.append(" else ").append(getStdcostdiffbillCreateTypeStr("#"));
        createTypetBuilder.append(" end as billtypename");
        String baseSelect = getDiffBillBaseSelect();
        baseSelect = baseSelect.replace("billtype.name as billtypename", createTypetBuilder.toString());
        baseSelect = baseSelect.replace("0 as diff", "entryentity.adjustamt as diff");
        return baseSelect;
    }

    /**
     * 标准差异单取数（物料跟踪号）-其他入库
     *
     * @return
     */
    public static String getDiffBill4OtherInSelect() {
        // Other-in rows use exactly the produce select, so any change there changes both.
        return getDiffBill4ProduceSelect();
    }

    /**
     * 标准差异单取数（物料跟踪号）-专业特殊入库
     *
     * @return
     */
    public static String getDiffBill4SpecialInSelect() {
        // Same labelling as the produce select, but diff is negated when biztype is 'B'.
        MainEntityType adjustEntity = MetadataServiceHelper.getDataEntityType("cal_stdcostdiffbill");
        ComboProp createTypeProperty = (ComboProp) adjustEntity.findProperty("createtype");
        List<ValueMapItem> propComboItems = createTypeProperty.getComboItems();
        StringBuilder createTypetBuilder = new StringBuilder();
        createTypetBuilder.append("case");
        for (ValueMapItem valueMapItem : propComboItems) {
            String value = valueMapItem.getValue();
            createTypetBuilder.append(" when createtype = '");
            createTypetBuilder.append(value);
            createTypetBuilder.append("' then ");
            createTypetBuilder.append(getStdcostdiffbillCreateTypeStr(value));
        }
        createTypetBuilder.append(" else ").append(getStdcostdiffbillCreateTypeStr("#"));
        createTypetBuilder.append(" end as billtypename");
        String baseSelect = getDiffBillBaseSelect();
        baseSelect = baseSelect.replace("billtype.name as billtypename", createTypetBuilder.toString());
        baseSelect = baseSelect.replace("0 as diff",
                "case when biztype = 'B' then entryentity.adjustamt * -1 else entryentity.adjustamt end as diff");
        return baseSelect;
    }


    /**
     * 成本登记单取数（物料跟踪号）-销售出库
     *
     * @return
     */
    public static String getRecordBill4SaleOutSelect() {
        String baseSelect = getRecordBillBaseSelect();
        // Appends track number code and id; getDiff4SaleOutSelect appends the same two aliases, so
        // both sources yield matching columns.
        baseSelect = baseSelect + ",entry.tracknumber.number as tracknumber, entry.tracknumber as tracknumberid";
        return baseSelect;
    }

    /**
     * 成本登记单取数（物料跟踪号）-生产材料出库
     *
     * @return
     */
    public static String getRecordBill4ProduceOutSelect() {
        // Appends the source business object and source bill and entry ids, which
        // getDiffBill4ProduceOutSelect matches column for column.
        StringBuilder recordBuilder = new StringBuilder();
        recordBuilder.append(getRecordBillBaseSelect());
        recordBuilder.append(",bizentityobject");
        recordBuilder.append(",entry.mainbillid as srcbillid");
        recordBuilder.append(",entry.mainbillentryid as srcbillentryid");
        return recordBuilder.toString();
    }

    /**
     * 标准差异单取数（物料跟踪号）-销售出库
     *
     * @return
     */
    public static String getDiffBill4SaleOutSelect() {
        String saleOutSelect = getDiffBill4ProduceSelect();
        saleOutSelect = saleOutSelect
                + ",entryentity.tracknumber.number as tracknumber, entryentity.tracknumber as tracknumberid";
        return saleOutSelect;
    }

    /**
     * 标准差异单取数（物料跟踪号）-生产材料出库
     *
     * @return
     */
    public static String getDiffBill4ProduceOutSelect() {
        StringBuilder selectBuilder = new StringBuilder();
        selectBuilder.append(getDiffBill4ProduceSelect());
        //源单业务对象
        selectBuilder.append(",'' as bizentityobject");
        selectBuilder.append(",entryentity.invbillid as srcbillid");
        selectBuilder.append(",entryentity.invbillentryid as srcbillentryid");
        return selectBuilder.toString();
    }

    /**
     * 成本登记单-生产材料出库、委外投料
     */
    public static String getRecordBill4CostCenterSelect() {
        String baseSelect = getRecordBillBaseSelect();
        // Appends cost center code and name from the entry; getDiffBill4SCostCenterSelect adds the
        // same two aliases.
        baseSelect = baseSelect + ",entry.ecostcenter.number as costcenternum, entry.ecostcenter.name as costcentername";
        return baseSelect;
    }

    /**
     * 标准差异单取数（物料跟踪号）-生产材料出库、委外投料
     *
     * @return
     */
    public static String getDiffBill4SCostCenterSelect() {
        // Builds on the produce select and appends the entry's cost center code and name.
        String saleOutSelect = getDiffBill4ProduceSelect();
        saleOutSelect = saleOutSelect
                + ",entryentity.ecostcenter.number as costcenternum, entryentity.ecostcenter.name as costcentername";
        return saleOutSelect;
    }

    /**
     * Returns a quoted SQL string literal holding the localized label template filled with the
     * name of the combo item whose value equals type. Unmatched values get the localized
     * unknown-creation-type title, and when several items match, the last one wins. Metadata is
     * looked up again on every call.
     */
    private static String getStdcostdiffbillCreateTypeStr(String type) {
        MainEntityType adjustEntity = MetadataServiceHelper.getDataEntityType("cal_stdcostdiffbill");
        ComboProp createTypeProperty = (ComboProp) adjustEntity.findProperty("createtype");
        List<ValueMapItem> propComboItems = createTypeProperty.getComboItems();
        String title = ResManager.loadKDString("未知的创建类型", "StockDifferDetailRptQueryPlugin_2", "fi-cal-report",
                new Object[0]);
        for (ValueMapItem valueMapItem : propComboItems) {
            String value = valueMapItem.getValue();
            if (type.equals(value)) {
                title = valueMapItem.getName().toString();
            }
        }
        String createTypeName = ResManager.loadKDString("标准成本差异单(%1$s)", "StockDifferDetailRptQueryPlugin_4",
                "fi-cal-report", new Object[0]);
        // The template's %1$s receives the title and the result is wrapped in single quotes, so a
        // template "T(%1$s)" with title "N" becomes "'T(N)'".
        return String.format("'" + createTypeName + "'", title);
    }


    /**
     * Emits the five top-level nodes in a fixed order: period begin, period in, accrued in, period
     * out and period end. Each key must be present in rowGroup, because buildData dereferences the
     * group without a null check.
     */
    public static void buildGroupData(List<Object[]> rowList, Map<String, DiffAnalysisRptRowGroup> rowGroup,
                                      RowMeta rowmeta) {
        //设置期初余额
        DiffAnalysisRptRowGroup periodBeginGroup = rowGroup.get(DiffAnalysisRptNodeEnum.PERIODBEGIN.getValue());
        buildData(rowList, periodBeginGroup, rowmeta);

        //设置本期收入
        DiffAnalysisRptRowGroup periodInGroup = rowGroup.get(DiffAnalysisRptNodeEnum.PERIODIN.getValue());
        buildData(rowList, periodInGroup, rowmeta);
        //本期收入-累计收入
        DiffAnalysisRptRowGroup periodAccrueGroup = rowGroup.get(DiffAnalysisRptNodeEnum.PERIODACCRUE.getValue());
        buildData(rowList, periodAccrueGroup, rowmeta);
        //本期支出
        DiffAnalysisRptRowGroup periodOutGroup = rowGroup.get(DiffAnalysisRptNodeEnum.PERIODOUT.getValue());
        buildData(rowList, periodOutGroup, rowmeta);
        //本期结余
        DiffAnalysisRptRowGroup periodEndGroup = rowGroup.get(DiffAnalysisRptNodeEnum.PERIODEND.getValue());
        buildData(rowList, periodEndGroup, rowmeta);
    }

    /**
     * Depth-first, pre-order flattening: the group's sum row comes first, then each child group
     * recursively. A group with no children emits its detail rows instead, so detail rows are
     * never emitted for a group that has subgroups.
     */
    public static void buildData(List<Object[]> rowList, DiffAnalysisRptRowGroup rowGroup, RowMeta rowmeta) {
        //生成汇总数据
        Object[] sumData = buildSumData(rowGroup, rowmeta);
        rowList.add(sumData);
        if (rowGroup.getSonRowGroup() != null && !rowGroup.getSonRowGroup().isEmpty()) {
            //拼装子分组汇总信息
            List<DiffAnalysisRptRowGroup> sonRowGroups = rowGroup.getSonRowGroup();
            for (DiffAnalysisRptRowGroup sonRowGroup : sonRowGroups) {
                buildData(rowList, sonRowGroup, rowmeta);
            }
        } else {
            //生成明细数据
            List<Object[]> dtlDataList = buildDtlData(rowGroup, rowmeta);
            if (!dtlDataList.isEmpty()) {
                rowList.addAll(dtlDataList);
            }
        }
    }

    public static DataSet putTopRowGroup(String pid, String rowId, String rowType, DataSet sumDS,
                                         List<DiffAnalysisRptRowGroup> sonGroups, Map<String, DiffAnalysisRptRowGroup> rowGroupMap) {
        // Sums the input per material and then recomputes actual amount and price as standardamt +
        // diff before the node is built.
        DataSet sumRowDS = getGroupDataSet(sumDS);
        sumRowDS = reCalActualAmt(sumRowDS);
        // The copy is taken before createRowGroup reads sumRowDS, so the caller gets a set that
        // has not been read and holds the same sums.
        DataSet sumRowDSCopy = sumRowDS.copy();
        DiffAnalysisRptRowGroup rowGroup = createRowGroup(pid, rowId, rowType, sumRowDS, sonGroups, null, null);
        // Top-level nodes are stored under their own row id, which is the key buildGroupData later
        // uses to find them.
        rowGroupMap.put(rowId, rowGroup);
        return sumRowDSCopy;
    }

    public static DataSet putTopRowGroup(String pid, String rowId, String rowType, DataSet dtlDs,
                                         Map<String, DiffAnalysisRptRowGroup> rowGroupMap) {
        RowMeta dtlRowmeta = dtlDs.getRowMeta();
        // Grouping works on a copy because dtlDs itself is sorted and read into sonRows below.
        // Unlike the other overload, this one does not call reCalActualAmt.
        DataSet sumRowDS = getGroupDataSet(dtlDs.copy());
        //将明细按bizObject排序
        dtlDs = dtlDs.orderBy(new String[]{"bizobject", "billno"});
        List<Row> sonRows = new ArrayList<>(16);
        for (Row row : dtlDs) {
            sonRows.add(row);
        }
        DataSet sumRowDSCopy = sumRowDS.copy();
        DiffAnalysisRptRowGroup rowGroup = createRowGroup(pid, rowId, rowType, sumRowDS, null, dtlRowmeta, sonRows);
        rowGroupMap.put(rowId, rowGroup);
        return sumRowDSCopy;
    }


    public static DataSet collectRowGroup4SumData(String pid, String rowId, String rowType, DataSet sumDS,
                                                  List<DiffAnalysisRptRowGroup> sonGroups, List<DiffAnalysisRptRowGroup> parentGroups) {
        DataSet sumRowDS = getGroupDataSet(sumDS);
        //如果汇总行没有数据,不用为其子分组多生成一个汇总行
        if (sumRowDS.copy().isEmpty()) {
            return sumRowDS;
        }
        DataSet sumRowDSCopy = sumRowDS.copy();
        DiffAnalysisRptRowGroup rowGroup = createRowGroup(pid, rowId, rowType, sumRowDS, sonGroups, null, null);
        parentGroups.add(rowGroup);
        return sumRowDSCopy;
    }

    /**
     * Builds a leaf node holding sorted detail rows and sums recalculated as standard + diff, and
     * appends it to sonRowGroups only when there is at least one detail row.
     */
    public static DataSet collectRowGroup4DtlData(String pid, String rowId, String rowType, DataSet dtlDS,
                                                  List<DiffAnalysisRptRowGroup> sonRowGroups) {
        RowMeta dtlRowmeta = dtlDS.getRowMeta();
        DataSet sumRowDS = getGroupDataSet(dtlDS.copy());
        sumRowDS = reCalActualAmt(sumRowDS);
        //将明细按bizObject排序
        dtlDS = dtlDS.orderBy(new String[]{"bizobject", "billno"});
        List<Row> sonRows = new ArrayList<>(16);
        for (Row row : dtlDS) {
            sonRows.add(row);
        }
        // With no detail rows, no node is added and the empty sum set is returned to the caller.
        if (sonRows.isEmpty()) {
            return sumRowDS;
        }
        DataSet sumRowDSCopy = sumRowDS.copy();
        DiffAnalysisRptRowGroup rowGroup = createRowGroup(pid, rowId, rowType, sumRowDS, null, dtlRowmeta, sonRows);
        sonRowGroups.add(rowGroup);
        return sumRowDSCopy;
    }

    /**
     * Changes the six amount columns' type to BigDecimal in the set's own row meta and returns the
     * same set. Because of this, buildSumData and buildDtlData fill missing amounts with
     * BigDecimal.ZERO.
     */
    public static DataSet setAmountFieldsType(DataSet allBillsDataSet) {
        allBillsDataSet.getRowMeta().getField("diff").setDataType(new BigDecimalType());
        allBillsDataSet.getRowMeta().getField("qty").setDataType(new BigDecimalType());
        allBillsDataSet.getRowMeta().getField("standardamt").setDataType(new BigDecimalType());
        allBillsDataSet.getRowMeta().getField("standprice").setDataType(new BigDecimalType());
        allBillsDataSet.getRowMeta().getField("actualamt").setDataType(new BigDecimalType());
        allBillsDataSet.getRowMeta().getField("actualprice").setDataType(new BigDecimalType());
        return allBillsDataSet;
    }

    private static DataSet getGroupDataSet(DataSet sumRowDS) {
        List<String> fieldList = Arrays.asList(sumRowDS.getRowMeta().getFieldNames());
        // Yields one row per material: baseunit and currency take the max, and quantities and
        // amounts are summed. The summed prices are only placeholders, as the select below
        // replaces them.
        GroupbyDataSet groupDs = sumRowDS.groupBy(new String[]{"material"}).max("baseunit")
                .max("currency").sum("qty").sum("standardamt")
                .sum("standprice").sum("actualamt").sum("actualprice")
                .sum("diff");
        // The helper id columns are kept only when the input carries ordermatid; otherwise the
        // grouped set has no such columns.
        if (fieldList.contains("ordermatid")) {
            groupDs = groupDs.max("ordertracknumid").max("ordermatid");
        }
        sumRowDS = groupDs.finish();
        StringBuilder calPriceBuilder = new StringBuilder();
        calPriceBuilder.append("material,baseunit,currency,qty,standardamt,actualamt,diff,");
        // Prices are recomputed as amount over quantity, with 0 when qty is 0. Rows with qty 2 and
        // 3 and standardamt 20 and 45 give qty 5, standardamt 65 and standprice 13.
        calPriceBuilder.append("case when qty != 0 then standardamt / qty else 0 end as standprice,");
        calPriceBuilder.append("case when qty != 0 then actualamt / qty else 0 end as actualprice");
        if (fieldList.contains("ordermatid")) {
            calPriceBuilder.append(",ordertracknumid,ordermatid");
        }
        sumRowDS = sumRowDS.select(calPriceBuilder.toString());
        return sumRowDS;
    }

    /**
     * Builds one tree node. pid must not be null, since it is compared with equals. Detail rows
     * take precedence over subgroups, and a node with neither is marked as a leaf with isGroupNode
     * 0.
     */
    public static DiffAnalysisRptRowGroup createRowGroup(String pid, String rowId, String rowType,
                                                         DataSet sumRowDS,
                                                         List<DiffAnalysisRptRowGroup> sonRowGroup,
                                                         RowMeta dtlRowmeta, List<Row> sonRows) {
        DiffAnalysisRptRowGroup rowGroup = new DiffAnalysisRptRowGroup();
        rowGroup.setPid(pid);
        rowGroup.setRowId(rowId);
        rowGroup.setIsGroupNode(1);
        //委外拿料、生产材料出库单据单独处理
        if ((pid.equals(DiffAnalysisRptNodeEnum.PERIODOUT_PRODUCEOUT.getValue())
                || pid.equals(DiffAnalysisRptNodeEnum.PERIODOUT_WIP.getValue()))
                && !rowId.equals(DiffAnalysisRptNodeEnum.PERIODOUT_PERIODOUT_MATTRACK_NULL.getValue())) {
            rowGroup.setRowType(rowType);
        } else {
            //先加一个字符串,后序判断
            rowGroup.setRowType("<nolink>" + rowType);
        }

        if (sumRowDS != null && !sumRowDS.isEmpty()) {
            rowGroup.setSumRowMeta(sumRowDS.getRowMeta());
            // Only the first row of the sum set is kept as the node's total, so a set with rows
            // for several materials contributes only its first.
            rowGroup.setGroupSumRow(sumRowDS.iterator().next());
        }
        if (sonRows != null && !sonRows.isEmpty()) {
            rowGroup.setSonRowMeta(dtlRowmeta);
            rowGroup.setSonRows(sonRows);
        } else if (sonRowGroup != null && !sonRowGroup.isEmpty()) {
            rowGroup.setSonRowGroup(sonRowGroup);
        } else {
            rowGroup.setIsGroupNode(0);
        }
        return rowGroup;
    }

    /**
     * Maps a node's total onto the target layout: pid, rowid, rowtype and isgroupnode come from
     * the node itself. Any other field is taken from the sum row when that row has it; a null is
     * replaced by 0, 0L or "" according to the target type, and fields of other types stay null.
     */
    private static Object[] buildSumData(DiffAnalysisRptRowGroup periodBeginGroup, RowMeta rowmeta) {
        Row sumRow = periodBeginGroup.getGroupSumRow();
        boolean isNullSumRow = sumRow == null;
        List<String> sumRowFields = null;
        if (!isNullSumRow) {
            sumRowFields = Arrays.asList(periodBeginGroup.getSumRowMeta().getFieldNames());
        }
        Object[] rowData = new Object[rowmeta.getFieldCount()];
        for (int i = 0; i < rowmeta.getFieldCount(); i++) {
            Field field = rowmeta.getField(i);
            String fieldName = field.getName();
            DataType fieldType = field.getDataType();
            switch (fieldName) {
                case "pid":
                    rowData[i] = periodBeginGroup.getPid();
                    break;
                case "rowid":
                    rowData[i] = periodBeginGroup.getRowId();
                    break;
                case "rowtype":
                    rowData[i] = periodBeginGroup.getRowType();
                    break;
                case "isgroupnode":
                    rowData[i] = periodBeginGroup.getIsGroupNode();
                    break;
                default:
                    Object fieldValue = null;
                    // A node without a sum row still yields a full row, with every other field set
                    // to its type default.
                    if (!isNullSumRow && sumRowFields != null && sumRowFields.contains(fieldName)) {
                        fieldValue = sumRow.get(fieldName);
                    }
                    if (fieldValue == null) {
                        if (fieldType instanceof BigDecimalType) {
                            fieldValue = BigDecimal.ZERO;
                        } else if (fieldType instanceof LongType) {
                            fieldValue = 0L;
                        } else if (fieldType instanceof StringType) {
                            fieldValue = "";
                        }
                    }
                    rowData[i] = fieldValue;
                    break;
            }
        }
        return rowData;
    }

    /**
     * Converts a node's detail rows to Object[] in the target layout. It returns an empty list
     * when the node has no detail rows.
     */
    private static List<Object[]> buildDtlData(DiffAnalysisRptRowGroup rowGroup, RowMeta rowmeta) {
        List<Object[]> dtlDataList = new ArrayList<>(16);
        List<Row> dtlRows = rowGroup.getSonRows();
        if (dtlRows == null) {
            return dtlDataList;
        }
        List<String> dtlRowFields = Arrays.asList(rowGroup.getSonRowMeta().getFieldNames());
        String rowId = rowGroup.getRowId();
        // Detail row ids are the node's row id plus a 1-based counter, so node "G" yields "G1",
        // "G2" and so on; pid is the node's row id, which hangs the rows under it.
        int index = 0;
        for (Row dtlRow : dtlRows) {
            index++;
            Object[] rowData = new Object[rowmeta.getFieldCount()];
            for (int i = 0; i < rowmeta.getFieldCount(); i++) {
                Field field = rowmeta.getField(i);
                String fieldName = field.getName();
                DataType fieldType = field.getDataType();
                // Unlike buildSumData, rowtype has no case here, so it is copied from the detail
                // row when present and otherwise becomes "".
                switch (fieldName) {
                    case "pid":
                        rowData[i] = rowGroup.getRowId();
                        break;
                    case "rowid":
                        rowData[i] = rowId + (index);
                        break;
                    case "isgroupnode":
                        rowData[i] = 0;
                        break;
                    default:
                        Object fieldValue = null;
                        if (dtlRowFields.contains(fieldName)) {
                            fieldValue = dtlRow.get(fieldName);
                        }
                        if (fieldValue == null) {
                            if (fieldType instanceof BigDecimalType) {
                                fieldValue = BigDecimal.ZERO;
                            } else if (fieldType instanceof LongType) {
                                fieldValue = 0L;
                            } else if (fieldType instanceof StringType) {
                                fieldValue = "";
                            }
                        }
                        rowData[i] = fieldValue;
                        break;
                }
            }
            dtlDataList.add(rowData);
        }
        return dtlDataList;
    }

    /**
     * 获取期初余额单据名称
     *
     * @param rptParam
     * @return
     */
    public static String getBeginBillTypeName(DiffAnalysisRptParam rptParam) {
        // Defaults to the balance-in description and switches to the init-bill description only
        // when the report period is the cost account's start period.
        String beginBillType = DiffAnalysisRptBillTypeEnum.BALANCE_IN.getDesc();
        Long accountId = rptParam.getCostAccountId();
        //起始账期
        DynamicObject startPeriod = PeriodHelper.getStartPeriod(accountId);
        //期初导入、重置期初
        if (startPeriod != null && rptParam.getPeriodId().compareTo(startPeriod.getLong("id")) == 0) {
            beginBillType = DiffAnalysisRptBillTypeEnum.INITBILL.getDesc();
        }
        return beginBillType;
    }

    /**
     * 重算实际成本金额、单位成本
     *
     * @param dataSet
     */
    private static DataSet reCalActualAmt(DataSet dataSet) {
        // Replaces actualamt with standardamt + diff and actualprice with that sum over qty, 0
        // when qty is 0, keeping the column order of the set. Standardamt 100, diff 20 and qty 4
        // give actualamt 120 and actualprice 30.
        Map<String, String> replaceMap = new HashMap<>(16);
        replaceMap.put("actualamt", "standardamt + diff as actualamt");
        replaceMap.put("actualprice", "case when qty != 0 then (standardamt + diff) / qty else 0 end as actualprice");
        String select = getSelectByRowMeta(replaceMap, dataSet.getRowMeta());
        dataSet = dataSet.select(select);
        return dataSet;
    }
}
