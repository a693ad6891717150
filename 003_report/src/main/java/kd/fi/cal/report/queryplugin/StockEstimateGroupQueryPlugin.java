/*
 * Builds a stock estimate report from audited cost records: quantities and amounts received in the
 * chosen period range, written off in that range, and carried in from before it. The report lays
 * these out per period with running end balances. query calls initData first, which copies the
 * filter into fields that every filter, select and grouping helper reads. The three source
 * datasets are unioned, crossed with the period list so each dimension key has a row per period,
 * and then given subtotal, material group and grand total rows. Ordering flags, the only-totals
 * and non-zero-end filters, and owner columns come last, while getColumns adds display columns
 * keyed to the same field names.
 */
package kd.fi.cal.report.queryplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.DateType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.Tips;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.util.CommonUtils;
import kd.fi.cal.common.util.ReportUtil;

/**
 * Report list data plugin whose query and getColumns share the instance fields below; the filter
 * fields and grouping strings hold meaningful values only after initData has run for a query.
 */
public class StockEstimateGroupQueryPlugin extends AbstractReportListDataPlugin {

    //日志
    private static final Log logger = LogFactory.getLog(StockEstimateGroupQueryPlugin.class);
    /**
     * Filter of the running query; initData reads every other filter_ field from it.
     */
    private FilterInfo filterInfo;
    private DynamicObject filter_costAccount;
    private DynamicObject filter_startPeriod;
    /**
     * Id of the start period; before-period rows are stamped with it so they join and sort with
     * the first period row of each key.
     */
    private long startPeriodId;
    private DynamicObject filter_endPeriod;
    /**
     * Start and end periods encoded as year*100+number, so year 2024 period 3 gives 202403; the
     * period filters compare the same expression, and equal start and end values select the
     * single-period balance formula in unionAllDataset.
     */
    private int filter_startPeriodNumber;
    private int filter_endPeriodNumber;
    /**
     * When true, addOwnerNameDataSet adds a period field holding the text start-end, for example
     * 202401-202403, to every row.
     */
    private boolean isGroupByPeriod;
    private long currencyId;
    /**
     * Lazily built SQL fragment for the cost amount; it stays null until
     * getMaterialCostorProcessCostSelects first runs, and every later select on this instance
     * reuses it.
     */
    private String materialCostorProcessCostSelect = null;
    private Date filter_endDate;
    private Date filter_startDate;

    //分组类型
    private String groupType;

    //根据groupType用来对查询结果进行分组
    private String groupByCols;
    /**
     * Dimension columns of the group type without the material columns; addSumAndTotalDataSet
     * groups its dimension subtotals by period, periodid, mulcalorg plus these. It is empty for
     * types A and H.
     */
    private String groupByColsWithOutMaterial;
    //统计合计和期初期末时,需要select的字段
    private String selectFieldWithOutMaterial;
    //根据分组分组字段就行排序
    private String orderByColWithOutMaterial;
    //根据分组统计明细时,用来select需要的字段
    private String selectField1;
    //根据分组分组字段就行排序
    private String[] orderByCol = null;
    /**
     * Extra PreRowValue conditions appended to the running-balance expressions in getFinalSelects,
     * so a balance carries over from the previous row only when the group dimension (the storage
     * org for type B, the owner type and owner for E) also matches. It stays empty for A and H,
     * where a matching material is enough.
     */
    private String strcatlot = "";

    //所有者类型
    private String filter_ownertype;
    //所有者类型范围
    private DynamicObjectCollection filter_ownerFrom;
    //库存组织
    private DynamicObjectCollection filter_storageOrg;

    //仓库
    private DynamicObjectCollection filter_warehouse;
    //库位
    private DynamicObjectCollection filter_location;

    //物料from to
    private DynamicObjectCollection filter_materialFrom;
    private DynamicObject filter_materialTo;

    //跟踪号
    private DynamicObjectCollection filter_trackNumber;
    //供应商
    private DynamicObjectCollection filter_supplier;
    //是否包含成本调整单
    private boolean filter_ContainAdjustBill;
    //生效状态
    private String[] filter_dischargeType;

    /**
     * Warehouse group ids from ReportUtil.getWarehsGroupSet; when the set is empty, neither base
     * filter adds a warehouse group condition.
     */
    private Set<Long> warehsGroupSet = new HashSet<>(8);
    /**
     * Prefix of the per-level material group id columns, giving mgid1, mgid2 and so on up to
     * level.
     */
    private String mgIdField = "mgid";


    //物料分类标准
    private DynamicObject filter_materialGroupStandard;
    //物料分类范围
    private DynamicObjectCollection filter_materialGroups;
    //新的字段分割符
    private String splitSign = "!";

    /**
     * Each label getter loads a localized caption by resource key; the field initializer right
     * after it calls the getter once when the plugin instance is created.
     */
    private String getLocale_baseUnit() {
        return ResManager.loadKDString("基本单位","StockEstimateGroupQueryPlugin_0", "fi-cal-report", new Object[0]);
    }
    private LocaleString locale_baseUnit = new LocaleString(getLocale_baseUnit());

    private String getLocal_beforeperiod() {
        return ResManager.loadKDString("期初","StockEstimateGroupQueryPlugin_1", "fi-cal-report", new Object[0]);
    }
    private LocaleString local_beforeperiod = new LocaleString(getLocal_beforeperiod());

    private String getLocal_periodIn() {
        return ResManager.loadKDString("入库","StockEstimateGroupQueryPlugin_2", "fi-cal-report", new Object[0]);
    }
    private LocaleString local_periodIn = new LocaleString(getLocal_periodIn());

    private String getLocal_periodWriteoff() {
        return ResManager.loadKDString("已核销","StockEstimateGroupQueryPlugin_3", "fi-cal-report", new Object[0]);
    }
    private LocaleString local_periodWriteoff = new LocaleString(getLocal_periodWriteoff());

    private String getLocal_periodNotWriteoff() {
        return ResManager.loadKDString("未核销","StockEstimateGroupQueryPlugin_4", "fi-cal-report", new Object[0]);
    }
    private LocaleString local_periodNotWriteoff = new LocaleString(getLocal_periodNotWriteoff());

    private String getLocal_periodEnd() {
        return ResManager.loadKDString("结存","StockEstimateGroupQueryPlugin_5", "fi-cal-report", new Object[0]);
    }
    private LocaleString local_periodEnd = new LocaleString(getLocal_periodEnd());

    private String getLocale_qty() {
        return ResManager.loadKDString("数量","StockEstimateGroupQueryPlugin_6", "fi-cal-report", new Object[0]);
    }
    private LocaleString locale_qty = new LocaleString(getLocale_qty());

    private String getLocale_price() {
        return ResManager.loadKDString("单价","StockEstimateGroupQueryPlugin_7", "fi-cal-report", new Object[0]);
    }
    private LocaleString locale_price = new LocaleString(getLocale_price());

    private String getLocale_amount() {
        return ResManager.loadKDString("金额","StockEstimateGroupQueryPlugin_8", "fi-cal-report", new Object[0]);
    }
    private LocaleString locale_amount = new LocaleString(getLocale_amount());

    private String getLocale_currency() {
        return ResManager.loadKDString("币别","StockEstimateGroupQueryPlugin_9", "fi-cal-report", new Object[0]);
    }
    private LocaleString locale_currency = new LocaleString(getLocale_currency());

    /**
     * One static width shared by every column this plugin creates.
     */
    private static final LocaleString width = new LocaleString("100px");

    private String getLocale_storageOrgNum() {
        return ResManager.loadKDString("库存组织编码","StockEstimateGroupQueryPlugin_10", "fi-cal-report", new Object[0]);
    }
    private LocaleString locale_storageOrgNum = new LocaleString(getLocale_storageOrgNum());

    private String getLocale_storageOrgName() {
        return ResManager.loadKDString("库存组织名称","StockEstimateGroupQueryPlugin_11", "fi-cal-report", new Object[0]);
    }
    private LocaleString locale_storageOrgName = new LocaleString(getLocale_storageOrgName());

    private String getLocale_warehouseNum() {
        return ResManager.loadKDString("仓库编码","StockEstimateGroupQueryPlugin_12", "fi-cal-report", new Object[0]);
    }
    private LocaleString locale_warehouseNum = new LocaleString(getLocale_warehouseNum());

    private String getLocale_warehouseName() {
        return ResManager.loadKDString("仓库名称","StockEstimateGroupQueryPlugin_13", "fi-cal-report", new Object[0]);
    }
    private LocaleString locale_warehouseName = new LocaleString(getLocale_warehouseName());

    private String getLocale_WarehouseGroupNum() {
        return ResManager.loadKDString("仓库分组编码","StockGatherRptQueryPlugin_41", "fi-cal-report", new Object[0]);
    }
    private LocaleString locale_warehouseGroupNum = new LocaleString(getLocale_WarehouseGroupNum());

    private String getLocale_WarehouseGroupName() {
        return ResManager.loadKDString("仓库分组名称","StockGatherRptQueryPlugin_42", "fi-cal-report", new Object[0]);
    }
    private LocaleString locale_warehouseGroupName = new LocaleString(getLocale_WarehouseGroupName());

    private String getLocale_supplierNum() {
        return ResManager.loadKDString("供应商编码","StockEstimateGroupQueryPlugin_16", "fi-cal-report", new Object[0]);
    }
    private LocaleString locale_supplierNum = new LocaleString(getLocale_supplierNum());

    private String getLocale_supplierName() {
        return ResManager.loadKDString("供应商名称","StockEstimateGroupQueryPlugin_17", "fi-cal-report", new Object[0]);
    }
    private LocaleString locale_supplierName = new LocaleString(getLocale_supplierName());


    private String getLocale_lotName() {
        return ResManager.loadKDString("批号", "StockGatherRptQueryPlugin_10", "fi-cal-report", new Object[]{});
    }

    private LocaleString locale_lotName = new LocaleString(getLocale_lotName());

    private String getLocale_trackName() {
        return ResManager.loadKDString("跟踪号", "StockGatherRptQueryPlugin_20", "fi-cal-report", new Object[]{});
    }

    private LocaleString locale_trackName = new LocaleString(getLocale_trackName());

    private String getLocale_materialNum() {
        return ResManager.loadKDString("物料编码", "StockGatherRptQueryPlugin_18", "fi-cal-report", new Object[]{});
    }
    private LocaleString locale_materialNum = new LocaleString(getLocale_materialNum());

    private String getLocale_materialName() {
        return ResManager.loadKDString("物料名称", "StockGatherRptQueryPlugin_19", "fi-cal-report", new Object[]{});
    }
    private LocaleString locale_materialName = new LocaleString(getLocale_materialName());

    /**
     * Grouping key for the in-period and write-off datasets and for getInitDataSet. It lists every
     * dimension the report can group by, plus period and periodid, so rows are summed once per
     * distinct combination.
     */
    public static final String BASESTR = "mulcalorg,ownertype,owner,lot,tracknumber,period,periodid,materialid,materialname,materialnumber,baseunitid,qtyprecision,"
    		+ "supplierid,storageorgid,storageorgnumber,storageorgname,warehouseid,warehousenumber,warehousename,warehsgroupid,warehsgroupnumber,warehsgroupname";
    public static final String BASESTR_NO_PERIOD = "mulcalorg,ownertype,owner,lot,tracknumber,materialid,materialname,materialnumber,baseunitid,qtyprecision,"
        		+ "supplierid,storageorgid,storageorgnumber,storageorgname,warehouseid,warehousenumber,warehousename,warehsgroupid,warehsgroupnumber,warehsgroupname";
    //分组、小计、合计等需要添加的字段
    private boolean onlyShowSum;
    /**
     * Display flags read in initData: sumTop makes sumTop() order summary rows before the rows
     * they sum, showAvailable keeps only rows with a non-zero end amount, and onlyShowSum keeps
     * only rows with materialid 0.
     */
    private boolean sumTop;
    private boolean showAvailable;

    /**
     * Material group depth to break out; initData zeroes it unless the group type is H, and
     * addMaterialGroup lowers it to the deepest level found in the group long numbers.
     */
    private int level;
    /**
     * Names of the mgid columns added by addMaterialGroup, in level order; addSumAndTotalDataSet
     * reads it to carry those columns through its summary rows.
     */
    private List<String> mgFieldList = new ArrayList<>(16);


    /**
     * Runs the report steps in a fixed order. initData must come first because every helper reads
     * its fields, and addMaterialGroup must precede addSumAndTotalDataSet, which reads the mgid
     * columns it records. Sorting comes after the summary rows exist so their order flags take
     * effect, and the two row filters run last so they also act on subtotal and total rows.
     */
    @Override
    public DataSet query(ReportQueryParam param, Object arg) throws Throwable {
        try {
            initData(param);
            // 获取本期入库数据
            DataSet periodinDataset = getPeriodInDataSet();

            // 获取本期核销数据
            DataSet writeoffDataset = getPeriodWriteoffDataSet();

            // 获取期初数据
            DataSet beforeperiodDataset = getBeforePeriodDataSet();

            // 将三个数据源union all
            DataSet dataSet = unionAllDataset(periodinDataset, writeoffDataset, beforeperiodDataset);

            // Returns the empty union at once; the test reads a copy, leaving dataSet itself for
            // the steps below.
            if (dataSet.copy().isEmpty())
                return dataSet;

            dataSet = addMaterialGroup(dataSet);
            //对数据进行分组、小计、合计
            dataSet = addSumAndTotalDataSet(dataSet);

            //小计、合计分组与物料字段进行排序
            dataSet = sumTop(dataSet);

            //只显示合计
            dataSet = onlyShowSum(dataSet);

            // 根据货主类型查询货主名称、编码
            dataSet = addOwnerNameDataSet(dataSet);

            //只显示期末结存
            dataSet = filterSum(dataSet);

            return dataSet;
        } catch (Exception e) {
            // Logs the failure at info level and rethrows it unchanged: a KDBizException
            // contributes only its message, while any other exception contributes its message and
            // its full stack trace, one frame per line.
            StringBuilder sBuilder = new StringBuilder("StockEstimateGroupQueryPlugin=?");
            if (e instanceof KDBizException) {
                if (e.getMessage() != null)
                    sBuilder.append(e.getMessage());
            } else {
                if(e.getMessage() != null)
                    sBuilder.append(e.getMessage()).append("\n");
                StackTraceElement[] errs = e.getStackTrace();
                for (StackTraceElement err : errs)
                    sBuilder.append(err.toString()).append("\n");
            }
            logger.info(sBuilder.toString());
            throw e;
        }
    }

    /**
     * Applied after the summary rows exist, so when showAvailable is set, subtotal and total rows
     * whose periodendamount is 0 are dropped too.
     */
    private DataSet filterSum(DataSet dataSet) {
        if(showAvailable)
            dataSet = dataSet.filter("periodendamount <> 0");
        return dataSet;
    }

    /**
     * Detail rows carry real material ids, while the subtotal and total rows built by
     * addMaterialGroup and addSumAndTotalDataSet all have materialid 0, so this keeps only the
     * summary rows.
     */
    private DataSet onlyShowSum(DataSet dataSet) {
        if(onlyShowSum)
            dataSet = dataSet.where("materialid = 0");
        return dataSet;
    }

    /**
     * Orders by the flags set in addSumAndTotalDataSet. In ascending order, each period lists its
     * details, each dimension's subtotal right after that dimension's details, then the period
     * subtotal, and the grand total comes at the very end. Descending flags put each summary
     * before the rows it sums. For A and H orderByColWithOutMaterial is period, so period simply
     * appears twice.
     */
    private DataSet sumTop(DataSet dataSet) {
        if(sumTop) {
            dataSet = dataSet.orderBy(("ordercol0 desc,period,ordercol1 desc," + orderByColWithOutMaterial + ",ordercol2 desc").split(","));
        } else {
            dataSet = dataSet.orderBy(("ordercol0,period,ordercol1," + orderByColWithOutMaterial + ",ordercol2").split(","));
        }
        return dataSet;
    }

    /**
     * Runs only for group type H. It tags each detail row with the ids of its material's groups at
     * levels 1 to level, read from the group long numbers under the filter's classification
     * standard, which must therefore be set. It then adds one subtotal row per period, calc org
     * and group path at every level. A level-i subtotal sums only rows whose level-i id is
     * non-zero, keeps ids up to i and zeroes deeper ones. Its materialid is 0, so later totals
     * skip it.
     */
    private DataSet addMaterialGroup(DataSet dataSet) {
        if(!"H".equals(groupType))
            return dataSet;
        String groupFields = "period,periodid,mulcalorg";
        String select = "period,periodid,mulcalorg,materialid,materialname,materialnumber,baseunitid,qtyprecision, beforeperiodqty, beforeperiodamount, " +
                "periodinqty, periodinamount,periodwriteoffqty, periodwriteoffamount, periodnotwriteoffqty, periodnotwriteoffamount," +
                "periodendqty, periodendamount";
        String s = ResManager.loadKDString("小计","StockEstimateGroupQueryPlugin_24", "fi-cal-report", new Object[0]);
        String sumSelect = "period,periodid,mulcalorg,0 as materialid,'' as materialname,'" + s + "' as materialnumber,baseunitid,qtyprecision,"
                + " beforeperiodqty, beforeperiodamount, periodinqty, periodinamount,periodwriteoffqty, periodwriteoffamount, periodnotwriteoffqty,"
                + " periodnotwriteoffamount,periodendqty, periodendamount";
        // The distinct material ids present in the data bound the group detail query below; with
        // none, there is nothing to classify and the data is returned as is.
        Set<Long> materialSet = new HashSet<>(1024);
        for (Row row : dataSet.copy()) {
            materialSet.add(row.getLong("materialid"));
        }
        if (materialSet.isEmpty())
            return dataSet;
        QFilter q = new QFilter("standard", "=", filter_materialGroupStandard.getLong("id"));
        q.and("material", "in", materialSet);
        QFilter q1 = new QFilter("standard", "=", filter_materialGroupStandard.getLong("id"));
        // Maps each group number of the standard to its id, so a segment of a long number can be
        // resolved to the group at that level.
        Map<String, Long> mgMap = new HashMap<>(1024);
        try (DataSet mgdDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_materialgroupdetail", "material,group.number,group.longnumber", q.toArray(), null);
             DataSet mgAllDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_materialgroup", "id,number", q1.toArray(), null)) {
            for (Row row : mgAllDataSet) {
                mgMap.put(row.getString("number"), row.getLong("id"));
            }
            DataSet finalMgDataSet = null;
            // The deepest long number, counted in segments, caps the level: with a requested level
            // of 5 and no long number longer than 3 segments, only mgid1 to mgid3 are built.
            // String.split treats splitSign as a regular expression.
            int maxLevel = 0;
            for (Row row : mgdDataSet.copy()) {
                String[] longNums = row.getString("group.longnumber").split(splitSign);
                maxLevel = maxLevel > longNums.length ? maxLevel : longNums.length;
            }
            if (level > maxLevel)
                level = maxLevel;
            // Each pass builds a materialid-to-group-id table for level i. For a long number A!B!C
            // with separator !, level 2 maps the material to the id of the group numbered B; a
            // segment whose number has no id in mgMap becomes 0.
            for (int i = 1; i <= level; i++) {
                String fieldName = mgIdField + i;
                RowMeta rowMeta = new RowMeta(new Field[]{new Field("materialid", DateType.LongType), new Field(fieldName, DateType.LongType)});
                DataSetBuilder mgDataSetBuilder = Algo.create(this.getClass().getName()).createDataSetBuilder(rowMeta);
                for (Row row : mgdDataSet.copy()) {
                    long materialId = row.getLong("material");
                    String[] longNums = row.getString("group.longnumber").split(splitSign);
                    String mgNumber = "";
                    if (longNums.length >= i)
                        mgNumber = longNums[i - 1];
                    Long mgId = mgMap.get(mgNumber);
                    mgDataSetBuilder.append(new Object[]{materialId, mgId != null ? mgId : 0L});
                }
                DataSet mgDataSet = mgDataSetBuilder.build();
                // The tables are joined on materialid level by level, keeping the columns gathered
                // so far plus the new one, so the final table holds materialid and mgid1 to mgidN.
                if (finalMgDataSet == null)
                    finalMgDataSet = mgDataSet;
                else
                    finalMgDataSet = finalMgDataSet.join(mgDataSet).on("materialid", "materialid").select(mgFieldList.toArray(new String[0]), new String[]{"materialid", fieldName}).finish();
                // The name is recorded after the join so that the select above lists only earlier
                // levels on the left side.
                mgFieldList.add(fieldName);
            }
            // Null when level is 0 or less, in which case the data is returned without group
            // columns.
            if (finalMgDataSet == null)
                return dataSet;
            // Adds the mgid columns to each detail row by material id; the select keeps only the
            // period, calc org, material and measure columns that the subtotals below use.
            dataSet = dataSet.join(finalMgDataSet).on("materialid", "materialid").select(select.split(","), mgFieldList.toArray(new String[0])).finish();
            List<DataSet> mgList = new ArrayList<>(mgFieldList.size());
            // groupFields grows by one mgid per pass, so pass i groups by period, periodid,
            // mulcalorg and mgid1 to mgid(i+1). getMaterialGroupSelects then keeps those ids and
            // writes 0 for deeper ones, so every subtotal row has the same columns as the details.
            for (int i = 0; i < mgFieldList.size(); i++) {
                groupFields += "," + mgFieldList.get(i);
                DataSet mgDataSet = dataSet.copy().where(mgFieldList.get(i) + " <> 0").groupBy(groupFields.split(",")).sum("beforeperiodqty").sum("beforeperiodamount")
                        .sum("periodinqty").sum("periodinamount").sum("periodwriteoffqty").sum("periodwriteoffamount")
                        .sum("periodnotwriteoffqty").sum("periodnotwriteoffamount").sum("periodendqty").sum("periodendamount")
                        .maxP("qtyprecision", "baseunitid").max("qtyprecision").finish().select(sumSelect + getMaterialGroupSelects(i + 1, level));
                mgList.add(mgDataSet);
            }
            // Subtotals and details are unioned and ordered by all group levels, then by
            // materialid; sumTop reorders the result later by its flags.
            dataSet = dataSet.union(mgList.toArray(new DataSet[0])).orderBy((groupFields + ",materialid").split(","));
        }
        return dataSet;
    }

    /**
     * Builds the mgid part of a subtotal select: ids 1 to i are kept and ids i+1 to level become
     * 0L, so i=2 and level=4 give ,mgid1,mgid2,0L as mgid3,0L as mgid4. The string starts with a
     * comma because it is appended to a select list.
     */
    private String getMaterialGroupSelects(int i, int level) {
        StringBuilder select = new StringBuilder();
        for (int j = 1; j <= i; j++) {
            select.append(",");
            select.append(mgIdField ).append(j);
        }
        for (int j = i + 1; j <= level; j++) {
            select.append(",");
            select.append("0L as ").append(mgIdField ).append(j);
        }
        return select.toString();
    }

    //初始化查询参数
    private void initData(ReportQueryParam param) {

        // Copies the report filter into fields and sets the grouping, select and order strings for
        // the chosen group type. It must run before any dataset helper. The cost account, start
        // and end periods and local currency are dereferenced directly, so the filter must supply
        // them.
        filterInfo = param.getFilter();
        filter_costAccount = filterInfo.getDynamicObject("costaccount");
        filter_startPeriod = filterInfo.getDynamicObject("startperiod");
        startPeriodId = filter_startPeriod.getLong("id");
        filter_endPeriod = filterInfo.getDynamicObject("endperiod");
        // Year 2024 period 3 gives 2024*100+3 = 202403, the same number that the selects render
        // with to_char as the period column.
        filter_startPeriodNumber = filter_startPeriod.getInt("periodyear") * 100 + filter_startPeriod.getInt("periodnumber");
        filter_endPeriodNumber = filter_endPeriod.getInt("periodyear") * 100 + filter_endPeriod.getInt("periodnumber");
        isGroupByPeriod = filterInfo.getBoolean("groupbyperiod");
        //是否分期间展示
        // 分组类型
        groupType = filterInfo.getString("grouptype");
        // 所有者类型
        filter_ownertype = (String) filterInfo.getValue("ownertypehead");
        // The owner range field depends on the owner type; for any type other than the three
        // listed, filter_ownerFrom keeps its previous value, which is null on a fresh instance.
        if (StringUtils.isNotEmpty(filter_ownertype)) {
            if ("bos_org".equals(filter_ownertype)) {
                filter_ownerFrom = filterInfo.getDynamicObjectCollection("mulowner");
            } else if ("bd_supplier".equals(filter_ownertype)) {
                filter_ownerFrom = filterInfo.getDynamicObjectCollection("mulsupplierownerfrom");
            } else if ("bd_customer".equals(filter_ownertype)) {
                filter_ownerFrom = filterInfo.getDynamicObjectCollection("mulcustomerownerfrom");
            }
        }
        // 库存组织
        filter_storageOrg = filterInfo.getDynamicObjectCollection("mulstorageorg");
        // 仓库分组
        warehsGroupSet = ReportUtil.getWarehsGroupSet(filterInfo);
        // 仓库
        filter_warehouse = filterInfo.getDynamicObjectCollection("mulwarehouse");
        // 库位
        filter_location = filterInfo.getDynamicObjectCollection("mullocation");
        // 物料范围From
        filter_materialFrom = filterInfo.getDynamicObjectCollection("mulmaterial");
        // 物料范围To
        filter_materialTo = filterInfo.getDynamicObject("materialto");
        // 供应商
        filter_supplier = filterInfo.getDynamicObjectCollection("mulsupplier");
        // 跟踪号
        filter_trackNumber = filterInfo.getDynamicObjectCollection("multracknum");

        //金额位本位币
        currencyId = filterInfo.getDynamicObject("localcurrency").getLong("id");

        filter_endDate = filter_endPeriod.getDate("enddate");
        filter_startDate = filter_startPeriod.getDate("begindate");

        //加入成本调整单、 生效状态
        filter_ContainAdjustBill = filterInfo.getBoolean("containadjustbill");
        String dischargeType = filterInfo.getString("muldischargetype");
        // muldischargetype arrives as comma-joined text; after CommonUtils.trimComma, a non-empty
        // value is split on commas into the values of the dischargetype condition, while null or
        // empty text leaves the field null and getBaseFilter skips that condition.
        if(dischargeType != null && !"".equals(CommonUtils.trimComma(dischargeType))){
            filter_dischargeType = CommonUtils.trimComma(dischargeType).split(",");
        }
        // 物料分类标准
        filter_materialGroupStandard = filterInfo.getDynamicObject("materialgroupstandard");
        // 物料分类范围
        filter_materialGroups =  filterInfo.getDynamicObjectCollection("mulmaterialgroup");
        // 物料分类层级
        level =  filterInfo.getInt("level");
        // Material group columns exist only for type H, so any other type runs with level 0, and
        // addMaterialGroup and createMaterialGroupColumns add nothing.
        if(!"H".equals(groupType))
            level = 0;
        //  只显示合计
        onlyShowSum = filterInfo.getBoolean("onlyshowsum");
        // 显示可用
        showAvailable = filterInfo.getBoolean("showavailable");
        // 小计、合计置顶
        sumTop = filterInfo.getBoolean("sumtop");

        // Separator of the material group long numbers, replacing the field default;
        // addMaterialGroup splits on it.
        splitSign =  CommonUtils.getMaterialGroupSplit();

        // 组类型：
        // 不同的组类型，应该设置不同的group字段
        // 如果有多条group by字段，使用逗号分隔，且按优先级从高到低进行排列
        // E：按物料+货主汇总
        // F：按物料+批号汇总
        // D：按物料+供应商汇总
        // B：按物料+库存组织汇总
        // C：按物料+仓库汇总
        // G：按物料+仓库分组汇总
        // A：按物料汇总
        // H：按物料分类汇总
        switch (groupType) {
            // A and H share the material-only grouping; H gets its group breakdown from
            // addMaterialGroup. In every case orderByCol starts with materialid and ends with
            // period, which the running balances in unionAllDataset rely on.
            case "A":
            case "H":
                groupByCols = "materialid,materialname,materialnumber,baseunitid,qtyprecision";
                selectField1 = "0L as materialid, null as materialname";
                orderByCol = new String[] {"materialid", "period"};


                // With an empty dimension list, splitting period,periodid,mulcalorg, in
                // addSumAndTotalDataSet drops the trailing empty entry, so dimension subtotals
                // group by period, periodid and mulcalorg only.
                groupByColsWithOutMaterial = "";
                selectFieldWithOutMaterial = "0L as materialid, null as materialname";
                orderByColWithOutMaterial = "period";
                break;
            case "B":
                groupByCols = "materialid,materialname,storageorgid,storageorgnumber,storageorgname,materialnumber,baseunitid,qtyprecision";
                selectField1 = "0L as materialid, null as materialname, 0L as storageorgid, null as storageorgnumber, null as storageorgname";
                orderByCol = new String[]{"materialid", "storageorgid", "period"};
                strcatlot = " and PreRowValue(storageorgid) = storageorgid ";


                groupByColsWithOutMaterial = "storageorgid,storageorgnumber,storageorgname";
                selectFieldWithOutMaterial = "0L as materialid, null as materialname,storageorgid,storageorgnumber,storageorgname";
                orderByColWithOutMaterial = "storageorgid";
                break;
            case "C":
                groupByCols = "materialid,materialname,warehouseid,warehousenumber,warehousename,materialnumber,baseunitid,qtyprecision";
                selectField1 = "0L as materialid, null as materialname, 0L as warehouseid, null as warehousenumber, null as warehousename";
                orderByCol = new String[]{"materialid", "warehouseid", "period"};
                strcatlot = " and PreRowValue(warehouseid) = warehouseid ";


                groupByColsWithOutMaterial = "warehouseid,warehousenumber,warehousename";
                selectFieldWithOutMaterial = "0L as materialid, null as materialname,warehouseid,warehousenumber,warehousename";
                orderByColWithOutMaterial = "warehouseid";
                break;
            case "D":
                groupByCols = "materialid,materialname,supplierid,materialnumber,baseunitid,qtyprecision";
                selectField1 = "0L as materialid, null as materialname, 0L as supplierid";
                orderByCol = new String[]{"materialid", "supplierid", "period"};
                strcatlot = " and PreRowValue(supplierid) = supplierid ";


                groupByColsWithOutMaterial = "supplierid";
                selectFieldWithOutMaterial = "0L as materialid, null as materialname,supplierid";
                orderByColWithOutMaterial = "supplierid";
                break;
            case "E":
                groupByCols = "materialid,materialname,ownertype,owner,materialnumber,baseunitid,qtyprecision";
                selectField1 = "0L as materialid, null as materialname, null as ownertype, 0 as owner";
                orderByCol = new String[]{"materialid", "ownertype", "owner", "period"};
                strcatlot = " and PreRowValue(ownertype) = ownertype and PreRowValue(owner) = owner ";


                groupByColsWithOutMaterial = "ownertype,owner";
                selectFieldWithOutMaterial = "0L as materialid, null as materialname,ownertype,owner";
                orderByColWithOutMaterial = "ownertype,owner";
                break;
            case "F":
                groupByCols = "materialid,materialname,lot,materialnumber,baseunitid,qtyprecision";
                selectField1 = "0L as materialid, null as materialname, null as lot";
                orderByCol = new String[]{"materialid", "lot", "period"};
                strcatlot = " and PreRowValue(lot) = lot ";


                groupByColsWithOutMaterial = "lot";
                selectFieldWithOutMaterial = "0L as materialid, null as materialname, lot";
                orderByColWithOutMaterial = "lot";
                break;
            case "G":
                groupByCols = "materialid,materialname,warehsgroupid,warehsgroupnumber,warehsgroupname,materialnumber,baseunitid,qtyprecision";
                selectField1 = "0L as materialid, null as materialname, 0L as warehsgroupid, null as warehsgroupnumber, null as warehsgroupname";
                orderByCol = new String[]{"materialid", "warehsgroupid", "period"};
                strcatlot = " and PreRowValue(warehsgroupid) = warehsgroupid ";


                groupByColsWithOutMaterial = "warehsgroupid,warehsgroupnumber,warehsgroupname";
                selectFieldWithOutMaterial = "0L as materialid, null as materialname,warehsgroupid, warehsgroupnumber, warehsgroupname";
                orderByColWithOutMaterial = "warehsgroupid";
                break;
            case "I":
                groupByCols = "materialid,materialname,tracknumber,materialnumber,baseunitid,qtyprecision";
                selectField1 = "0L as materialid, null as materialname, null as tracknumber";
                orderByCol = new String[]{"materialid", "tracknumber", "period"};
                strcatlot = " and PreRowValue(tracknumber) = tracknumber ";
                
                
                groupByColsWithOutMaterial = "tracknumber";
                selectFieldWithOutMaterial = "0L as materialid, null as materialname,tracknumber";
                orderByColWithOutMaterial = "tracknumber";
                break;
            default:
                break;
        }
    }

    /**
     * 根据会计政策和期初期末，查询期内入库数据
     */
    private DataSet getPeriodInDataSet() {

        // Selects received rows: audited cost records booked between the start date and end date
        // whose period number falls in the range. Split-created records are excluded, and so are
        // initial-balance records, which getInitDataSet supplies. Rows are summed per BASESTR key,
        // and the other measure columns are filled with 0 so all three sources line up for the
        // union.
        QFilter q = getBaseFilter();
        q.and("bookdate", "<=", filter_endDate);
        q.and("bookdate", ">=", filter_startDate);
        q.and("issplitcreate", "=", false);
        q.and("isinitbill", "=", false);
        q.and(QFilter.of("period.periodyear*100+period.periodnumber >= ?", filter_startPeriodNumber));
        q.and(QFilter.of("period.periodyear*100+period.periodnumber <= ?", filter_endPeriodNumber));

        //只取已审核单据
        QFilter billStatusf = new QFilter("billstatus", "=", "C");
        q.and(billStatusf);

        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord", getPeriodInSelects(), new QFilter[] { q }, null);

        dataSet = dataSet.groupBy(BASESTR.split(","))
        		.sum("periodinqty").sum("periodinamount").finish()
                .select("mulcalorg,ownertype,owner,lot,tracknumber,period,periodid,materialid,materialname,materialnumber,"
                		+ "baseunitid,qtyprecision,supplierid,storageorgid,storageorgnumber,storageorgname,warehouseid,warehousenumber,"
                		+ "warehousename,warehsgroupid,warehsgroupnumber,warehsgroupname, periodinqty, periodinamount, 0 as periodwriteoffqty, "
                		+ "0 as periodwriteoffamount, 0 as periodnotwriteoffqty, 0 as periodnotwriteoffamount, 0 as beforeperiodqty, "
                		+ "0 as beforeperiodamount");

        return dataSet;

    }

    /**
     * 得到期内入库单查询的select字段
     *
     * @return
     */
    private String getPeriodInSelects() {
        // Shared by getPeriodInDataSet, getBeforePeriodDataSet and getInitDataSet. A null base
        // quantity becomes 0, period is the year*100+number text of the record's period, and the
        // amount expression comes from getMaterialCostorProcessCostSelects.
        String s = "id,calorg.id as mulcalorg,entry.ownertype as ownertype,entry.owner as owner, entry.lot as lot,entry.tracknumber.number as tracknumber"
                + ",billnumber, bizdate,bookdate, supplier.masterid as supplierid, billtype.name as biztype"
                + ", entry.material.id as materialid, entry.material.name as materialname, entry.material.number as materialnumber, entry.baseunit as baseunitid"
                + ",entry.baseunit.precision as qtyprecision"
                + ",storageorgunit.id as storageorgid, storageorgunit.number as storageorgnumber, storageorgunit.name as storageorgname"
                + ", entry.warehouse.id as warehouseid, entry.warehouse.number as warehousenumber, entry.warehouse.name as warehousename "
                + ", entry.warehouse.group.id as warehsgroupid, entry.warehouse.group.number as warehsgroupnumber, entry.warehouse.group.name as warehsgroupname "
                + ", to_char(period.periodyear*100+period.periodnumber) as period, period.id as periodid, entry.assist as assist"
                + ", case when entry.baseqty = null then 0 else entry.baseqty end as periodinqty, entry.location.id as locationid, "
                + getMaterialCostorProcessCostSelects() + " as periodinamount";
        return s;
    }

    /**
     * 根据会计政策、期初 期末，取本期核销的数据
     *
     * @return
     */
    private DataSet getPeriodWriteoffDataSet() {
        // Selects write-off rows: audited cost records with writeoffstatus A whose write-off
        // period, rather than their own period, lies in the range, so each amount lands in the
        // period in which it was written off. No booking-date bound applies here.
        QFilter q = getBaseFilter();
        q.and("writeoffstatus", "=", "A"); // 已核销

        q.and(QFilter.of("writeoffperiod.periodyear*100+writeoffperiod.periodnumber >= ? ", filter_startPeriodNumber));
        q.and(QFilter.of("writeoffperiod.periodyear*100+writeoffperiod.periodnumber <= ?", filter_endPeriodNumber));

        //只取已审核单据
        QFilter billStatusf = new QFilter("billstatus", "=", "C");
        q.and(billStatusf);
        
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord", getPeriodWriteoffSelects(), new QFilter[] { q }, null);
        
        // When adjustment bills are included, adjustments linked to the fetched cost records are
        // added. Their select puts adjustamt into both periodinamount and periodwriteoffamount
        // with zero quantities. An adjustment of 50 therefore adds 50 to received and 50 to
        // written off, leaving the end balance unchanged.
        if (filter_ContainAdjustBill) {
            DataSet copyDataSet = dataSet.copy();
            // The ids of the write-off cost records are read from a copy; only adjustment entries
            // whose invbillid is one of them are fetched.
            Set<Long> costRecordAIdSet = new HashSet<>(32);
            for (Row row : copyDataSet) {
                costRecordAIdSet.add(row.getLong("id"));
            }
            QFilter costadjustBaseFilter = getCostAdjustBaseFilter(true);
            QFilter diffBillBaseFilter = getCostAdjustBaseFilter(false);
            costadjustBaseFilter.and("entryentity.invbillid","in", costRecordAIdSet);
            diffBillBaseFilter.and("entryentity.invbillid","in", costRecordAIdSet);
            // getCostAdjustBaseFilter(true) also limits cost adjustment bills to createtype B or
            // U; standard cost difference bills get the same filter without that limit.
            DataSet costAdjustDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costadjustbill", getCostAdjustSelect(), costadjustBaseFilter.toArray(), null);
            // 获取成本差异单数据
            DataSet diffBillDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_stdcostdiffbill", getCostAdjustSelect(), diffBillBaseFilter.toArray(), null);

            // 合并两个单据的数据
            costAdjustDataSet = costAdjustDataSet.union(diffBillDataSet);

            // Supplier ids on the bills are mapped to the supplier masterid, matching the
            // supplier.masterid used for cost records; the inner join drops adjustment rows whose
            // supplier is not found.
            DataSet supplier = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_supplier", "id,masterid", null, null);
            costAdjustDataSet = costAdjustDataSet.join(supplier, JoinType.INNER).on("supplierid", "id").select(costAdjustDataSet.getRowMeta().getFieldNames(), new String[] { "masterid" }).finish()
                    .select("id,mulcalorg, ownertype,owner,lot,tracknumber,billnumber"
                            + ",bizdate,bookdate,period,periodid, masterid as supplierid,materialid,materialname"
                            + ",materialnumber,baseunitid,qtyprecision,storageorgid,storageorgnumber,storageorgname,warehouseid,warehousenumber,warehousename,"
                            + " warehsgroupid,warehsgroupnumber,warehsgroupname,locationid,assist,biztype"
                            + ", periodinqty,periodinamount,periodwriteoffqty,periodwriteoffamount");
            dataSet = dataSet.union(costAdjustDataSet);
        }
        
        // Sums both sources per BASESTR key and zero-fills the not-written-off and before-period
        // columns for the union.
        dataSet = dataSet.groupBy(BASESTR.split(",")).sum("periodinqty").sum("periodinamount").sum("periodwriteoffqty").sum("periodwriteoffamount").finish()
                .select("mulcalorg,ownertype,owner,lot,tracknumber,period,periodid,materialid,materialname,materialnumber,"
                        + "baseunitid,qtyprecision,supplierid,storageorgid,storageorgnumber,storageorgname,warehouseid,"
                        + "warehousenumber,warehousename,warehsgroupid,warehsgroupnumber,warehsgroupname, periodinqty, periodinamount, "
                        + "periodwriteoffqty, periodwriteoffamount, 0 as periodnotwriteoffqty, 0 as periodnotwriteoffamount, "
                        + "0 as beforeperiodqty, 0 as beforeperiodamount");
        return dataSet;
    }

    /**
     * 获取成本调整单查询的字段
     */
    private String getCostAdjustSelect() {
        // Column names match getPeriodWriteoffSelects so the two can be unioned. The unit and
        // precision come from the material's base unit, the supplier comes from custsupplier, and
        // a null adjustamt becomes 0.
        String s = "id,calorg.id as mulcalorg, entryentity.ownertype as ownertype,entryentity.owner as owner, entryentity.lot as lot, entryentity.tracknumber.number as tracknumber"
                + ",billno as billnumber, bizdate,bookdate, to_char(period.periodyear*100 + period.periodnumber) as period, period.id as periodid, custsupplier as supplierid"
                + ", entryentity.material.id as materialid, entryentity.material.name as materialname, entryentity.material.number as materialnumber"
                + ", entryentity.material.baseunit as baseunitid,entryentity.material.baseunit.precision as qtyprecision"
                + ",entryentity.storageorgunit.id as storageorgid, entryentity.storageorgunit.number as storageorgnumber, entryentity.storageorgunit.name as storageorgname"
                + ", entryentity.warehouse.id as warehouseid, entryentity.warehouse.number as warehousenumber, entryentity.warehouse.name as warehousename "
                + ", entryentity.warehouse.group.id as warehsgroupid, entryentity.warehouse.group.number as warehsgroupnumber, entryentity.warehouse.group.name as warehsgroupname "
                + ", entryentity.location.id as locationid, entryentity.assist as assist, billtype.name as biztype"
                + ", 0 as periodinqty,case when entryentity.adjustamt = null then 0 else entryentity.adjustamt end as  periodinamount,0 as periodwriteoffqty"
                + ", case when entryentity.adjustamt = null then 0 else entryentity.adjustamt end as periodwriteoffamount";
        return s;
    }


    /**
     * 得到本期核销单查询的select字段
     */
    private String getPeriodWriteoffSelects() {
        // Same columns as getPeriodInSelects, except that period and periodid come from the
        // write-off period and the quantity and amount fill periodwriteoffqty and
        // periodwriteoffamount, with the received measures set to 0.
        String s = "id,calorg.id as mulcalorg, entry.ownertype as ownertype,entry.owner as owner, entry.lot as lot, entry.tracknumber.number as tracknumber"
                + ",billnumber, bizdate, bookdate,to_char(writeoffperiod.periodyear*100 + writeoffperiod.periodnumber) as period, writeoffperiod.id as periodid,"
                + " supplier.masterid as supplierid, entry.material.id as materialid, entry.material.name as materialname, entry.material.number as materialnumber"
                + ", entry.baseunit as baseunitid,entry.baseunit.precision as qtyprecision"
                + ",storageorgunit.id as storageorgid, storageorgunit.number as storageorgnumber, storageorgunit.name as storageorgname"
                + ", entry.warehouse.id as warehouseid, entry.warehouse.number as warehousenumber, entry.warehouse.name as warehousename "
                + ", entry.warehouse.group.id as warehsgroupid, entry.warehouse.group.number as warehsgroupnumber, entry.warehouse.group.name as warehsgroupname "
                + ", entry.location.id as locationid, entry.assist as assist, billtype.name as biztype, 0 as periodinqty,0 as periodinamount"
                + ",case when entry.baseqty = null then 0 else entry.baseqty end as periodwriteoffqty, "
                + getMaterialCostorProcessCostSelects() + " as periodwriteoffamount";
        return s;
    }

    /**
     * 根据委外业务类型配置，取加工费还是物料成本
     *
     * @return
     */
    private String getMaterialCostorProcessCostSelects() {
        // Builds the cost expression once per instance. It is entry.materialcost when the common
        // setting lists no ominbiztype entries; otherwise it is a case that takes
        // entry.processcost for records whose bizentityobject is one of them. With types X and Y
        // it reads case when bizentityobject in ('X','Y') then entry.processcost else
        // entry.materialcost end. Each primary key is cast to String, so the keys must be strings.
        if (materialCostorProcessCostSelect == null) {

            DynamicObject setting = CommonSettingHelper.getSettingObj();
            DynamicObjectCollection ominBizobjects = setting.getDynamicObjectCollection("ominbiztype");
            Set<String> set = new HashSet<>();
            for (DynamicObject bizobject : ominBizobjects) {
                set.add("'" + (String) bizobject.getDynamicObject("fbasedataid").getPkValue() + "'");
            }
            if (set.isEmpty()) {
                materialCostorProcessCostSelect = "entry.materialcost";
            } else {
                materialCostorProcessCostSelect = "case when bizentityobject in (" + String.join(",", set) + ") then entry.processcost else entry.materialcost end";
            }

        }
        return materialCostorProcessCostSelect;
    }

    /**
     * 获取期初数据
     *
     * @return
     */
    private DataSet getBeforePeriodDataSet() {
        // Computes the before-period balance per key, independent of period: receipts booked
        // before the start date in an earlier period, minus write-offs whose write-off period
        // precedes the range. Both sides are grouped without period and then stamped with the
        // start period, so the running balance in unionAllDataset starts from them.
        QFilter q1 = getBaseFilter();
        q1.and("issplitcreate", "=", false);
        q1.and("bookdate", "<", filter_startDate);
        q1.and(QFilter.of("period.periodyear*100+period.periodnumber < ?", filter_startPeriodNumber));

        // 只取已审核单据
        QFilter billStatusf = new QFilter("billstatus", "=", "C");
        q1.and(billStatusf);

        String periodInSelects = getPeriodInSelects();

        DataSet periodInDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord", periodInSelects, q1.toArray(), null);

        // Dropping period from the key folds all earlier periods into one row per dimension
        // combination.
        periodInDataSet = periodInDataSet.groupBy(("mulcalorg,ownertype,owner,lot,tracknumber,materialid,materialname,materialnumber,baseunitid,qtyprecision"
                + ",supplierid,storageorgid,storageorgnumber,storageorgname,warehouseid,warehousenumber,warehousename"
                + ",warehsgroupid,warehsgroupnumber,warehsgroupname").split(",")).sum("periodinqty").sum("periodinamount").finish()
                .select("mulcalorg,ownertype,owner,lot,tracknumber,materialid,materialname,materialnumber,baseunitid,qtyprecision"
                        + ",supplierid,storageorgid,storageorgnumber,storageorgname,warehouseid,warehousenumber"
                        + ",warehousename,warehsgroupid,warehsgroupnumber,warehsgroupname, periodinqty, periodinamount, 0 as periodwriteoffqty, 0 as periodwriteoffamount");

        // Earlier write-offs are selected by write-off period and audit status alone; the booking
        // date plays no part here.
        QFilter q2 = getBaseFilter();
        q2.and("writeoffstatus", "=", "A");

        q2.and(QFilter.of("writeoffperiod.periodyear*100+writeoffperiod.periodnumber < ?", filter_startPeriodNumber));
        q2.and(billStatusf);

        String periodWriteoffSelects = getPeriodWriteoffSelects();

        DataSet periodWriteOffDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord", periodWriteoffSelects, q2.toArray(), null);

        periodWriteOffDataSet = periodWriteOffDataSet.groupBy(("mulcalorg,ownertype,owner,lot,tracknumber,materialid,materialname,materialnumber,baseunitid,qtyprecision"
                + ",supplierid,storageorgid,storageorgnumber,storageorgname,warehouseid,warehousenumber,warehousename"
                + ",warehsgroupid,warehsgroupnumber,warehsgroupname").split(",")).sum("periodwriteoffqty").sum("periodwriteoffamount").finish()
                .select("mulcalorg,ownertype,owner,lot,tracknumber,materialid,materialname,materialnumber,baseunitid,qtyprecision"
                        + ",supplierid,storageorgid,storageorgnumber,storageorgname,warehouseid,warehousenumber"
                        + ",warehousename,warehsgroupid,warehsgroupnumber,warehsgroupname, 0 as periodinqty, 0 as periodinamount, periodwriteoffqty, periodwriteoffamount");

        // The left join on ten keys keeps every earlier receipt key; a write-off key with no
        // earlier receipt has no row to attach to and is not counted. Null measures from unmatched
        // keys become 0 in the select that follows.
        DataSet dataSet = periodInDataSet.join(periodWriteOffDataSet, JoinType.LEFT).on("mulcalorg", "mulcalorg").on("ownertype", "ownertype").on("owner", "owner").on("lot", "lot")
                .on("tracknumber", "tracknumber").on("materialid", "materialid").on("supplierid", "supplierid")
                .on("storageorgid", "storageorgid").on("warehouseid", "warehouseid").on("warehsgroupid", "warehsgroupid")
                .select(("mulcalorg,ownertype,owner,lot,tracknumber,materialid,materialname,materialnumber,baseunitid,qtyprecision"
                        + ",supplierid,storageorgid,storageorgnumber,storageorgname,warehouseid,warehousenumber,warehousename"
                        + ",warehsgroupid,warehsgroupnumber,warehsgroupname, periodinqty, periodinamount").split(","),
                        ("periodwriteoffqty, periodwriteoffamount").split(",")).finish()
                .select("mulcalorg,ownertype,owner,lot,tracknumber,materialid,materialname,materialnumber,baseunitid,qtyprecision"
                        + ",supplierid,storageorgid,storageorgnumber,storageorgname,warehouseid,warehousenumber,warehousename"
                        + ",warehsgroupid,warehsgroupnumber,warehsgroupname, case when periodwriteoffqty = null then 0 else periodwriteoffqty end as periodwriteoffqty"
                        + ", case when periodwriteoffamount = null then 0 else periodwriteoffamount end as periodwriteoffamount, case when periodinqty = null then 0 else periodinqty end as periodinqty"
                        + ", case when periodinamount = null then 0 else periodinamount end as periodinamount");

        // Before-period rows are stamped with the start period, for example '202403', and its id,
        // so they meet the first period row of each key in unionAllDataset.
        String period = "'" + filter_startPeriodNumber + "'";
        String str = "mulcalorg, ownertype, owner, lot,tracknumber, " + period + " as period, " + startPeriodId + " as periodid, materialid, materialname, materialnumber, baseunitid, qtyprecision"
                + ", supplierid, storageorgid, storageorgnumber, storageorgname, warehouseid, warehousenumber, warehousename"
                + ", warehsgroupid, warehsgroupnumber, warehsgroupname, 0 as periodinqty, 0 as periodinamount, 0 as periodwriteoffqty, 0 as periodwriteoffamount";

        // The before-period balance is receipts minus write-offs, so 100 received and 30 written
        // off give 70; the period measures are zeroed because they belong to the range datasets.
        dataSet = dataSet.select(str+", 0 as periodnotwriteoffqty, 0 as periodnotwriteoffamount, periodinqty - periodwriteoffqty as beforeperiodqty"
                + ", periodinamount - periodwriteoffamount as beforeperiodamount");

        // periodid is cast to Long to match the id columns of the other sources in the union.
        str = "mulcalorg, ownertype, owner, lot,tracknumber, period, Cast(periodid as Long) as periodid, materialid, materialname, materialnumber, baseunitid"
                + ", qtyprecision, supplierid, storageorgid, storageorgnumber, storageorgname, warehouseid, warehousenumber, warehousename"
                + ", warehsgroupid, warehsgroupnumber, warehsgroupname, periodinqty, periodinamount, periodwriteoffqty, periodwriteoffamount";

        dataSet = dataSet.select(str + ", periodnotwriteoffqty, periodnotwriteoffamount, beforeperiodqty, beforeperiodamount");

        return dataSet;
    }

    /**
     * 获取分组字段
     *
     * @return
     */
    private StringBuilder getGroupBys() {
        // Returns the full row key for period-level data: period, periodid, mulcalorg and the
        // group type's material and dimension columns. The prefix is 16 characters long, which
        // unionAllDataset strips with substring(16).
        StringBuilder groupbys = new StringBuilder();
        groupbys.append("period,periodid,mulcalorg,").append(groupByCols);
        return groupbys;
    }

    /**
     * 获取select字段
     *
     * @return
     */
    private StringBuilder getSelects1() {
        // Returns the key part of the per-period subtotal select: period stays, while selectField1
        // blanks the material and dimension columns.
        StringBuilder groupbys = new StringBuilder();
        groupbys.append("period,periodid,mulcalorg,").append(selectField1);
        return groupbys;
    }

    /**
     * 获取select字段
     *
     * @return
     */
    private StringBuilder getSelects2() {
        // Returns the key part of the grand total select: no period, periodid 0, and blanked
        // material and dimension columns.
        StringBuilder groupbys = new StringBuilder();
        groupbys.append("null as period,0L as periodid,mulcalorg,").append(selectField1);
        return groupbys;
    }

    /**
     * UnionAll期初、本期入库、本期核销数据
     *
     * @param periodinDataset
     * @param writeoffDataset
     * @param beforeperiodDataset
     * @return
     */
    private DataSet unionAllDataset(DataSet periodinDataset, DataSet writeoffDataset, DataSet beforeperiodDataset)  {

        // Merges the three sources into one row per key and period with running balances. Every
        // distinct key is crossed with every period of the range, so periods without activity
        // still get a row. Rows are then ordered by material, dimension and period so PreRowValue
        // can carry each period's end into the next. Initial-balance bills are added from their
        // own period on, and rows whose measures are all 0 are dropped. allCols casts the unit and
        // precision so the union inputs share types.
        String allCols = "period, periodid, mulcalorg, materialid, materialname, materialnumber, Cast(baseunitid as Long) as baseunitid"
                + ", Cast(qtyprecision as Integer) as qtyprecision, supplierid, storageorgid, storageorgnumber, storageorgname, warehouseid, warehousenumber"
                + ", warehousename, warehsgroupid, warehsgroupnumber, warehsgroupname,ownertype, owner, lot, tracknumber"
                + ",  beforeperiodqty, beforeperiodamount, periodinqty, periodinamount,periodwriteoffqty"
                + ",  periodwriteoffamount, periodnotwriteoffqty, periodnotwriteoffamount";
        String groupbys =getGroupBys().toString();
        // Initial-balance bills are grouped by the full BASESTR key with period, initqty and
        // initamount. They are used twice: as zero-measure rows in the union, and in the join
        // further down.
        DataSet initDataSet = getInitDataSet(BASESTR);

        // Declares the zero-filled before-period columns of the first union input as BigDecimal,
        // the type of the computed differences in beforeperiodDataset.
        periodinDataset.getRowMeta().getField("beforeperiodqty").setDataType(DataType.BigDecimalType);
        periodinDataset.getRowMeta().getField("beforeperiodamount").setDataType(DataType.BigDecimalType);

        // initDataSet enters with all measures at 0, only so its key combinations exist for the
        // cross join; its amounts are added later.
        DataSet dataSet = periodinDataset.union(
                new DataSet[] { writeoffDataset, beforeperiodDataset,
                        initDataSet.select(BASESTR + getInitUnioinSelect()) })
                .select(allCols);

        // 取要输出的期间范围
        DataSet periodDataSet = getPeriodDataSet();

        // 按 物料、仓库、批号、供应商、货主等维度将查询的期间范围跟期初、本期入库、本期核销交叉连接
        // substring(16) 去掉分组字段开头的 "period,periodid,"
        JoinDataSet joinDS = periodDataSet.join(dataSet.groupBy(groupbys.substring(16).split(",")).finish(), JoinType.CROSS).select(new String[] { "period", "periodid" },
                groupbys.substring(16).split(",")).finish()
                .join(dataSet, JoinType.LEFT);
        // The left join matches on every groupbys column, period and periodid included. With
        // periods 202401 to 202403 and a key active only in 202401, the cross join yields three
        // rows, and the later two get null measures that coverNullToZero turns into 0.
        for(String onField : groupbys.split(",")) {
            onField = onField.trim();
            joinDS = joinDS.on(onField, onField);
        }
        dataSet = joinDS.select(
                groupbys.split(","),
                new String[] { "beforeperiodqty", "beforeperiodamount", "periodinqty", "periodinamount", "periodwriteoffqty", "periodwriteoffamount", "periodnotwriteoffqty",
                        "periodnotwriteoffamount" }).finish();

        dataSet = dataSet.select(getFinalSelects("coverNullToZero"));

        // Several source rows can share a key and period, such as a receipt row and a write-off
        // row, so they are summed into one.
        dataSet = dataSet.groupBy(groupbys.split(",")).sum("periodinqty").sum("periodinamount").sum("periodwriteoffqty").sum("periodwriteoffamount").sum("periodnotwriteoffqty")
                .sum("periodnotwriteoffamount").sum("beforeperiodqty").sum("beforeperiodamount").finish()
                .select(getFinalSelects("unionandsum"));

        // 期内结存
        dataSet = dataSet.orderBy(orderByCol);

        // At this point the rows are ordered by material, dimension and period. With one period,
        // the end is before plus in minus written off. Otherwise periodendMul carries the previous
        // row's end when the material and strcatlot dimensions match, and endTobefore copies that
        // end into before. Example: before 70 and in 10 give end 80; in the next period, written
        // off 20 gives before 80 and end 60.
        if (filter_startPeriodNumber == filter_endPeriodNumber) {
            dataSet = dataSet.select(getFinalSelects("periodendOne"));
        } else {
            dataSet = dataSet.select(getFinalSelects("periodendMul")).select(getFinalSelects("endTobefore"));
        }


        // Left joins the initial-balance bills on the key without period, taking their period as
        // beginperiod. A key can match several bill rows, such as bills of different periods, or
        // lots and owners that the group type does not separate.
        JoinDataSet joinDataSet = dataSet.join(initDataSet, JoinType.LEFT);
        for (String onField : groupbys.substring(16).split(",")) {
            onField = onField.trim();
            joinDataSet = joinDataSet.on(onField, onField);
        }
        // Missing matches become 0 with beginperiod '0', and an initial balance counts only from
        // its own period on. For a bill in 202402 and a range of 202401 to 202403, the 202401 row
        // gets 0 and the other two rows get the bill's values. Period strings compare as text,
        // which follows numeric order for six-digit values.
        dataSet = joinDataSet.select(
                (groupbys +",beforeperiodqty,beforeperiodamount,periodinqty,periodinamount,periodwriteoffqty,"
                        + "periodwriteoffamount,periodnotwriteoffqty,periodnotwriteoffamount,periodendqty,periodendamount").split(","),
                new String[] { "period as beginperiod", "initqty", "initamount" }).finish()
                .select(groupbys
                        + ", beforeperiodqty, beforeperiodamount, periodinqty, periodinamount, periodwriteoffqty"
                        + ", periodwriteoffamount, periodnotwriteoffqty, periodnotwriteoffamount,periodendqty,periodendamount"
                        + ",case when beginperiod = null then '0' else beginperiod end as beginperiod"
                		+ ",case when initqty = null then 0 else initqty end as initqty"
                		+ ",case when initamount = null then 0 else initamount end as initamount")
                .select(groupbys
                        + ", beforeperiodqty, beforeperiodamount, periodinqty, periodinamount, periodwriteoffqty"
                        + ", periodwriteoffamount, periodnotwriteoffqty, periodnotwriteoffamount,periodendqty,periodendamount,beginperiod"
                		+ ",case when period < beginperiod then 0 else initqty end as initqty"
                		+ ",case when period < beginperiod then 0 else initamount end as initamount");

        // Sums the initial balance over all matched bill rows and adds it to both before and end,
        // so end minus before still equals in minus written off. Before 0, in 10 and end 10 with
        // an initial 5 become before 5 and end 15.
        dataSet = dataSet
                .groupBy((groupbys
                        +",beforeperiodqty,beforeperiodamount,periodinqty,periodinamount,periodwriteoffqty,periodwriteoffamount,"
                        + "periodnotwriteoffqty,periodnotwriteoffamount,periodendqty,periodendamount").split(","))
                .sum("initqty").sum("initamount").finish()
                .select(groupbys
                        +", beforeperiodqty+ initqty as beforeperiodqty, beforeperiodamount+initamount as  beforeperiodamount, periodinqty, periodinamount, periodwriteoffqty"
                        + ", periodwriteoffamount, periodnotwriteoffqty, periodnotwriteoffamount,periodendqty+initqty as periodendqty"
                        + ",periodendamount+initamount as periodendamount");

        // Drops rows where every measure is 0, such as cross-join periods of keys that have
        // neither activity nor balance.
        String period = "beforeperiodqty <> 0 OR beforeperiodamount <> 0 OR periodinqty <> 0 OR periodinamount <> 0 OR periodwriteoffqty <> 0 OR periodwriteoffamount <> 0 OR"
                + " periodnotwriteoffqty <> 0 OR periodnotwriteoffamount <> 0 OR periodendqty <> 0 OR periodendamount <> 0";
        dataSet = dataSet.where(period);
        return dataSet;
    }

    /**
     * Zero measures appended to BASESTR for the initDataSet input of the union.
     */
    private String getInitUnioinSelect() {
        return  ", 0 as beforeperiodqty, 0 as beforeperiodamount, 0 as periodinqty, 0 as periodinamount, 0 as periodwriteoffqty, 0 as periodwriteoffamount, "
                + "0 as periodnotwriteoffqty, 0 as periodnotwriteoffamount";
    }

    /**
     * Reads the periods of the range from bd_period, restricted to the period type of the cost
     * account's calculation policy, excluding adjustment periods and ordered by id. Their period
     * text and id must match those on the data rows for the left join in unionAllDataset.
     */
    private DataSet getPeriodDataSet() {
        QFilter q = QFilter.of("periodyear*100+periodnumber >= ?", filter_startPeriodNumber);
        q.and(QFilter.of("periodyear*100+periodnumber <= ? ", filter_endPeriodNumber));
        DynamicObject costAccountInfo = QueryServiceHelper.queryOne("cal_bd_costaccount", "calpolicy.periodtype",
                new QFilter[] { new QFilter("id", "=", filter_costAccount.get("id")) });
        q.and("periodtype", "=", costAccountInfo.get("calpolicy.periodtype"));
        q.and("isadjustperiod", "=", false);
        return QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_period", "id as periodid,to_char(periodyear*100+periodnumber) as period", new QFilter[] { q }, "id asc");
    }

    /**
     * 期初数据
     *
     * @return
     */
    private DataSet getInitDataSet(String groupbys) {
        // Selects initial-balance records that are audited, not split-created, booked by the end
        // date and in a period within the range. Grouped by the given key, their periodinqty and
        // periodinamount are summed into initqty and initamount.
        QFilter q = getBaseFilter();
        q.and("bookdate", "<=", filter_endDate);
        q.and("issplitcreate", "=", false);
        q.and("isinitbill", "=", true);

        q.and(QFilter.of("period.periodyear*100+period.periodnumber >= ?", filter_startPeriodNumber));
        q.and(QFilter.of("period.periodyear*100+period.periodnumber <= ?", filter_endPeriodNumber));

        //只取已审核单据
        QFilter billStatusf = new QFilter("billstatus", "=", "C");
        q.and(billStatusf);

        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord", getPeriodInSelects(), new QFilter[] { q }, null);
        dataSet = dataSet.groupBy(groupbys.split(",")).sum("periodinqty","initqty").sum("periodinamount", "initamount").finish();
        return dataSet;
    }

    /**
     * 添加小计、合计dataSet
     *
     * @param dataSet
     * @return
     */
    private DataSet addSumAndTotalDataSet(DataSet dataSet)  {

        // Adds three kinds of summary rows, each with materialid 0: a subtotal per period, calc
        // org and group dimension; a subtotal per period and calc org; and a total grouped by calc
        // org. The two subtotal kinds copy the end balance into the not-written-off columns, while
        // the total sets those columns to 0.
        StringBuilder materialGroupFields = new StringBuilder();
        StringBuilder materialGroup4SumFields = new StringBuilder();
        // Detail rows keep each mgid column while summary rows get 0L, so all four unioned parts
        // have the same columns.
        for (String field : mgFieldList) {
            materialGroupFields.append(",");
            materialGroupFields.append(field);
            materialGroup4SumFields.append(",");
            materialGroup4SumFields.append("0L as ").append(field);
        }


        // 小计
        String s = ResManager.loadKDString("小计","StockEstimateGroupQueryPlugin_24", "fi-cal-report", new Object[0]);
        String select = "period,periodid,mulcalorg," + selectFieldWithOutMaterial + ", '" + s + "' as materialnumber,baseunitid,qtyprecision,"
                + " beforeperiodqty, beforeperiodamount, periodinqty, periodinamount,periodwriteoffqty, periodwriteoffamount, periodendqty as periodnotwriteoffqty,"
                + " periodendamount as periodnotwriteoffamount, periodendqty, periodendamount" + materialGroup4SumFields;
        // Only detail rows with materialid not 0 are summed, which leaves out the material group
        // subtotals from addMaterialGroup.
        DataSet groupDataSet =  dataSet.copy().where("materialid <> 0").groupBy(("period,periodid,mulcalorg,"+groupByColsWithOutMaterial).split(",")).sum("beforeperiodqty").sum("beforeperiodamount")
                .sum("periodinqty").sum("periodinamount").sum("periodwriteoffqty").sum("periodwriteoffamount")
                .sum("periodnotwriteoffqty").sum("periodnotwriteoffamount").sum("periodendqty").sum("periodendamount")
                .maxP("qtyprecision", "baseunitid").max("qtyprecision").finish().select(select);

            // 本期小计
            String s1 = ResManager.loadKDString("本期小计","StockEstimateGroupQueryPlugin_18", "fi-cal-report", new Object[0]);
            String string2 = getSelects1().toString() + ", '" + s1 + "' as materialnumber,baseunitid,qtyprecision, beforeperiodqty, beforeperiodamount, periodinqty, "
                    + "periodinamount,periodwriteoffqty, periodwriteoffamount, periodnotwriteoffqty, periodnotwriteoffamount, periodendqty, periodendamount";
        
            String string22 = getSelects1().toString() + ", '" + s1 + "' as materialnumber,baseunitid,qtyprecision, beforeperiodqty, beforeperiodamount, periodinqty, "
                    + "periodinamount,periodwriteoffqty, periodwriteoffamount, periodendqty as periodnotwriteoffqty, periodendamount as periodnotwriteoffamount"
                    + ", periodendqty, periodendamount" + materialGroup4SumFields;
            
            // Computes the subtotal per period and calc org; string2 names the columns, and
            // string22 then copies the end balance into the not-written-off columns and adds
            // zeroed mgid columns.
            DataSet  littleDataSet = dataSet.copy().where("materialid <> 0").groupBy(new String[] { "period", "mulcalorg", "periodid" }).sum("beforeperiodqty").sum("beforeperiodamount")
                    .sum("periodinqty").sum("periodinamount").sum("periodwriteoffqty").sum("periodwriteoffamount")
                    .sum("periodnotwriteoffqty").sum("periodnotwriteoffamount").sum("periodendqty").sum("periodendamount")
                    .maxP("qtyprecision", "baseunitid").max("qtyprecision").finish().select(string2).select(string22);
            
        // 合计
        String s2 = ResManager.loadKDString("总计","StockEstimateGroupQueryPlugin_19", "fi-cal-report", new Object[0]);
        String string3 = getSelects2() + ", '" + s2
                + "' as materialnumber,baseunitid,qtyprecision, beforeperiodqty, beforeperiodamount, periodinqty, periodinamount, periodwriteoffqty"
                + ", periodwriteoffamount, 0 as periodnotwriteoffqty, 0 as periodnotwriteoffamount, periodendqty, periodendamount" + materialGroup4SumFields;

        // Computes the total grouped by mulcalorg. Received and written off are summed over the
        // period subtotals. The end balance is taken from the single row with the latest period
        // and the before balance from the single row with the earliest, each picked with top(1).
        // Periods 202401 (before 70, end 80) and 202402 (end 60) give before 70 and end 60.
        DataSet totalAllDataSet = littleDataSet.groupBy(new String[] { "mulcalorg" }).sum("periodinqty").sum("periodinamount").sum("periodwriteoffqty").sum("periodwriteoffamount")
                .max("qtyprecision").maxP("qtyprecision", "baseunitid").finish().select("mulcalorg,baseunitid,qtyprecision,0 as beforeperiodqty,0 as beforeperiodamount,periodinqty,periodinamount,periodwriteoffqty,periodwriteoffamount,0 as periodendqty,0 as periodendamount")
                .union(littleDataSet.orderBy( new String[] { "period desc" }).top(1).select("mulcalorg,baseunitid,qtyprecision,0 as beforeperiodqty,0 as beforeperiodamount,0 as periodinqty,0 as periodinamount,0 as periodwriteoffqty,0 as periodwriteoffamount,periodendqty,periodendamount"))
                .union(littleDataSet.orderBy( new String[] { "period" }).top(1).select("mulcalorg,baseunitid,qtyprecision,beforeperiodqty,beforeperiodamount,0 as periodinqty,0 as periodinamount,0 as periodwriteoffqty,0 as periodwriteoffamount,0 as periodendqty,0 as periodendamount"))
                .groupBy(new String[] { "mulcalorg" }).sum("beforeperiodqty").sum("beforeperiodamount").sum("periodinqty").sum("periodinamount").sum("periodwriteoffqty")
                .sum("periodwriteoffamount").sum("periodendqty").sum("periodendamount").maxP("qtyprecision", "baseunitid").max("qtyprecision").finish().select(string3);
        // The three ordercol flags set here are what sumTop sorts by. The addprice select divides
        // each amount by its quantity, giving a price of 0 when the quantity is 0 (500 over 20
        // gives 25), and stamps the local currency id.
        dataSet = dataSet.addField("0","ordercol0")
        		.addField("0","ordercol1")
        		.addField("0","ordercol2")
        		.union(groupDataSet
        				.addField("0","ordercol0")
        				.addField("0","ordercol1")
        				.addField("1","ordercol2"))
        		.union(littleDataSet
        				.addField("0","ordercol0")
        				.addField("1","ordercol1")
        				.addField("0","ordercol2"))
        		.union(totalAllDataSet
        				.addField("1","ordercol0")
        				.addField("0","ordercol1")
        				.addField("0","ordercol2"))
        		.select(getFinalSelects("addprice") + materialGroupFields + ",ordercol0,ordercol1,ordercol2");
        return dataSet;

    }

    /**
     * 添加货主名称、编码
     *
     * @param dataSet
     * @return
     */
    private DataSet addOwnerNameDataSet(DataSet dataSet) {
        // 设置期间列
        if (isGroupByPeriod)
            dataSet = dataSet.addField("concat(concat('" + filter_startPeriodNumber + "','-'),'" + filter_endPeriodNumber + "')", "period");
        // For group type E, the owner value is also exposed as ownernumber.
        if (groupType.equals("E")) {
            dataSet = dataSet.addField("owner", "ownernumber");
        }
        return dataSet;
    }

    /**
     * 最终返回旧、最后一步的select
     * @param s
     * @return
     */
    private String getFinalSelects(String s) {
        // Returns the select list for a named step; each step this class uses starts with the full
        // getGroupBys key, so the row key survives every select.
        String string = getGroupBys().toString();
        switch(s) {
            case "unionandsum" :
                string = string + ", beforeperiodqty, beforeperiodamount, periodinqty, periodinamount, periodwriteoffqty, periodwriteoffamount, periodnotwriteoffqty, periodnotwriteoffamount";
                break;
            case "coverNullToZero" :
                string = string + ", case when beforeperiodqty = null then 0 else beforeperiodqty end as beforeperiodqty, "
                        + "case when beforeperiodamount = null then 0 else beforeperiodamount end as beforeperiodamount, "
                        + "case when periodinqty = null then 0 else periodinqty end as periodinqty, "
                        + "case when periodinamount = null then 0 else periodinamount end as periodinamount, case when periodwriteoffqty = null then 0 else periodwriteoffqty end as periodwriteoffqty, "
                        + "case when periodwriteoffamount = null then 0 else periodwriteoffamount end as periodwriteoffamount, "
                        + "case when periodnotwriteoffqty = null then 0 else periodnotwriteoffqty end as periodnotwriteoffqty, case when periodnotwriteoffamount = null then 0 else periodnotwriteoffamount end as periodnotwriteoffamount";
                break;
            case "calnotwriteoff" :
                string = ", periodinqty, periodinamount, periodwriteoffqty, periodwriteoffamount, case when periodinqty <> 0 then periodinqty-periodwriteoffqty else periodnotwriteoffqty end as periodnotwriteoffqty, "
                        + "case when periodinamount <> 0 then periodinamount-periodwriteoffamount else periodnotwriteoffamount end as periodnotwriteoffamount";
                break;

            case "periodendOne" :
                string = string + ", beforeperiodqty, beforeperiodamount, periodinqty, periodinamount, periodwriteoffqty, periodwriteoffamount, periodnotwriteoffqty, periodnotwriteoffamount, beforeperiodqty + periodinqty - periodwriteoffqty as periodendqty, beforeperiodamount + periodinamount - periodwriteoffamount as periodendamount";
                break;
            // PreRowValue reads the previous row in the current order. When that row has the same
            // material and, through strcatlot, the same dimension, the end continues from its end;
            // otherwise it starts from this row's before balance, as on the first row of each key.
            case "periodendMul" :
                string = string + ", beforeperiodqty, beforeperiodamount, periodinqty, periodinamount, periodwriteoffqty, periodwriteoffamount, periodnotwriteoffqty"
                        + ", periodnotwriteoffamount, case when PreRowValue(materialid) <> null and " + " PreRowValue(materialid) = materialid " + strcatlot
                        + " 		then PreRowValue(periodendqty) + periodinqty - periodwriteoffqty "
                        + "	else beforeperiodqty + periodinqty - periodwriteoffqty end as periodendqty, case when "
                        + "PreRowValue(materialid) <> null and  PreRowValue(materialid) = materialid " + strcatlot
                        + " 		then PreRowValue(periodendamount) + periodinamount - periodwriteoffamount "
                        + "	else beforeperiodamount + periodinamount - periodwriteoffamount end as periodendamount";
                break;
            // Runs after periodendMul, so PreRowValue(periodendqty) is the previous period's
            // computed end, which becomes this period's before for the same material and
            // dimension.
            case "endTobefore" :
                string = string + ", case when PreRowValue(materialid) = materialid " + strcatlot
                        + " then PreRowValue(periodendqty) else beforeperiodqty end as beforeperiodqty, case when PreRowValue(materialid) = materialid " + strcatlot
                        + " then PreRowValue(periodendamount) else beforeperiodamount end as beforeperiodamount, "
                        + "periodinqty, periodinamount, periodwriteoffqty, periodwriteoffamount, periodnotwriteoffqty, periodnotwriteoffamount, periodendqty, periodendamount";
                break;

            case "periodendTonotwriteoff" :
                string = string + ", beforeperiodqty, beforeperiodamount, periodinqty, periodinamount, "
                        + "periodwriteoffqty, periodwriteoffamount, periodendqty, periodendamount, periodendqty as periodnotwriteoffqty, periodendamount as periodnotwriteoffamount";
                break;
            // The price columns divide amount by quantity, with 0 when the quantity is 0;
            // currencyid is the filter's local currency, written in as a literal.
            case "addprice" :
                string = string + ", beforeperiodqty, beforeperiodamount, case when beforeperiodqty = 0 then 0 else beforeperiodamount/beforeperiodqty end as beforeperiodprice, "
                        + " periodinqty, periodinamount, case when periodinqty = 0 then 0 else periodinamount/periodinqty end as periodinprice, periodnotwriteoffqty, "
                        + " periodwriteoffqty, periodwriteoffamount, case when periodwriteoffqty = 0 then 0 else periodwriteoffamount/periodwriteoffqty end as periodwriteoffprice, "
                        + "periodnotwriteoffamount, case when periodnotwriteoffqty = 0 then 0 else periodnotwriteoffamount/periodnotwriteoffqty end as periodnotwriteoffprice, "
                        + "periodendqty, periodendamount, case when periodendqty = 0 then 0 else periodendamount/periodendqty end as periodendprice, " + currencyId + " as currencyid";
                break;
            case "addowner" :
                string = string + ", beforeperiodqty, beforeperiodamount, beforeperiodprice, periodinqty, periodinamount, "
                        + " periodinprice, periodwriteoffqty, periodwriteoffamount, periodwriteoffprice, periodnotwriteoffqty, periodnotwriteoffamount, "
                        + "periodnotwriteoffprice, periodendqty, periodendamount, periodendprice, currencyid, ownertype, owner";
                break;
            default:
                break;
        }
        return string;
    }

    /**
     * Builds the adjustment bill filter with the same user selections as getBaseFilter, but on
     * entryentity paths, plus biztype A, the createtype limit for adjustment bills and the period
     * range. The supplier, discharge type and business type settings are not applied here.
     */
    private QFilter getCostAdjustBaseFilter(boolean isAdjBill) {

        QFilter q = new QFilter("costaccount", "=", filter_costAccount.getPkValue());

        // start 跟原始入库查询条件不同的
        if (filter_materialFrom != null) {
            // Several materials are matched by id, while a single material acts as the lower bound
            // of a number range whose upper bound is filter_materialTo; with from M100 and to
            // M200, the numbers M100 through M200 pass.
            if (filter_materialFrom.size() > 1) {
                Set<Long> materialSet = new HashSet<Long>();
                for (DynamicObject materialFrom : filter_materialFrom) {
                    materialSet.add(materialFrom.getLong("id"));
                }
                q.and("entryentity.material.id", "in", materialSet);
            } else if (filter_materialFrom.size() == 1) {
                q.and("entryentity.material.number", ">=", filter_materialFrom.get(0).getString("number"));
            }
        }
        if (filter_materialTo != null) {
            q.and("entryentity.material.number", "<=", filter_materialTo.getString("number"));
        }

        if(filter_materialGroups != null && !filter_materialGroups.isEmpty()) {
            Set<String> set = new HashSet<>(filter_materialGroups.size());
            for (DynamicObject info : filter_materialGroups) {
                set.add(info.getString("longnumber"));
            }
            // Material groups are resolved to material ids under the chosen classification
            // standard, which must then be set.
            q.and("entryentity.material.id", "in", CommonUtils.getMaterialIdsByMatGroups(set, filter_materialGroupStandard.getLong("id")));
        }

        ReportUtil.getOwnerFilter(q, filter_ownertype, filter_ownerFrom, "cal_costadjustbill");

        if (filter_storageOrg != null) {
            Set<Object> set = new HashSet<Object>();
            for (DynamicObject info : filter_storageOrg) {
                set.add(info.getPkValue());
            }
            q.and("entryentity.storageorgunit", "in", set);
        }
        if(!warehsGroupSet.isEmpty()) {
            q.and("entryentity.warehouse.group", "in", warehsGroupSet);
        }
        if (filter_warehouse != null) {
            Set<Object> set = new HashSet<Object>();
            for (DynamicObject info : filter_warehouse) {
                set.add(info.getPkValue());

            }
            q.and("entryentity.warehouse", "in", set);
        }
        if (filter_location != null) {
            Set<Object> set = new HashSet<Object>();
            for (DynamicObject info : filter_location) {
                set.add(info.getPkValue());
            }
            q.and("entryentity.location", "in", set);
        }

        // 跟踪号
        if (filter_trackNumber != null) {
            Set<Object> set = new HashSet<Object>();
            for (DynamicObject info : filter_trackNumber) {
                set.add(info.getPkValue());
            }
            q.and("entryentity.tracknumber", "in", set);
        }

        // end 跟原始入库查询条件不同的
        q.and("biztype", "=", "A");
        if (isAdjBill) {
            // 调整单
            q.and("createtype", "in", new String[]{"B", "U"});
        }
        // 只需要报表里面的期间段的数据
        q.and("period", ">=", filter_startPeriod.getPkValue());
        q.and("period", "<=", filter_endPeriod.getPkValue());
        return q;
    }

    /**
     * 设置基础filter
     * @return
     */
    private QFilter getBaseFilter() {

        // Builds the cost record filter that every cal_costrecord query here starts from: cost
        // account, owner, storage org, warehouse group, warehouse, location, tracking number,
        // material range and groups, supplier and discharge type. It then limits the result to the
        // business types configured in the common setting. Each query adds its own date, period
        // and status conditions to the returned filter.
        QFilter q = new QFilter("costaccount", "=", filter_costAccount.getPkValue());

        ReportUtil.getOwnerFilter(q, filter_ownertype, filter_ownerFrom, "cal_costrecord");

        if (filter_storageOrg != null) {
            Set<Object> set = new HashSet<>();
            for (DynamicObject info : filter_storageOrg) {
                set.add(info.getPkValue());
            }
            q.and("storageorgunit", "in", set);
        }
        if(!warehsGroupSet.isEmpty()) {
            q.and("entry.warehouse.group", "in", warehsGroupSet);
        }
        if (filter_warehouse != null) {
            Set<Object> set = new HashSet<>();
            for (DynamicObject info : filter_warehouse) {
                set.add(info.getPkValue());
            }
            q.and("entry.warehouse", "in", set);
        }
        if (filter_location != null) {
            Set<Object> set = new HashSet<>();
            for (DynamicObject info : filter_location) {
                set.add(info.getPkValue());
            }
            q.and("entry.location", "in", set);
        }

        if (filter_trackNumber != null) {
            Set<Object> set = new HashSet<>();
            for (DynamicObject info : filter_trackNumber) {
                set.add(info.getPkValue());
            }
            q.and("entry.tracknumber", "in", set);
        }

        // Same material range rule as getCostAdjustBaseFilter, on entry paths.
        if (filter_materialFrom != null) {
            if (filter_materialFrom.size() > 1) {
                Set<Long> materialSet = new HashSet<>();
                for (DynamicObject materialFrom : filter_materialFrom) {
                    materialSet.add(materialFrom.getLong("id"));
                }
                q.and("entry.material.id", "in", materialSet);
            } else if (filter_materialFrom.size() == 1) {
                q.and("entry.material.number", ">=", filter_materialFrom.get(0).getString("number"));
            }
        }
        if (filter_materialTo != null) {
            q.and("entry.material.number", "<=", filter_materialTo.getString("number"));
        }

        if(filter_materialGroups != null && !filter_materialGroups.isEmpty()) {
            Set<String> set = new HashSet<>(filter_materialGroups.size());
            for (DynamicObject info : filter_materialGroups) {
                set.add(info.getString("longnumber"));
            }
            q.and("entry.material.id", "in", CommonUtils.getMaterialIdsByMatGroups(set, filter_materialGroupStandard.getLong("id")));
        }

        // The selected suppliers are converted by ReportUtil before being matched against
        // supplier.id.
        if (filter_supplier != null)
            q.and("supplier.id", "in", ReportUtil.getBasedateIdsFromDyColNumers(filter_supplier, "bd_supplier"));

        if(filter_dischargeType != null)
            q.and("dischargetype","in", filter_dischargeType);

        // 获取已设置的采购业务类型、外协加工业务类型
        DynamicObject setting = CommonSettingHelper.getSettingObj();
        DynamicObjectCollection bizobjects = setting.getDynamicObjectCollection("purbiztype");
        DynamicObjectCollection ominBizobjects = setting.getDynamicObjectCollection("ominbiztype");
        bizobjects.addAll(ominBizobjects);

        // The purbiztype and ominbiztype ids form one set; cost records whose bizentityobject is
        // outside it are excluded.
        Set<Object> set = new HashSet<>();
        for (DynamicObject bizobject : bizobjects)
            set.add(bizobject.getDynamicObject("fbasedataid").getPkValue());

        //只取上述业务类型的数据
        q.and("bizentityobject", "in", set);

        //取业务类型允许更新核算对象余额取值
        q.and("biztype","not in", CommonSettingHelper.getNotUpdBalBizType());

        return q;
    }

    /**
     * Appends columns to the inherited ones in display order: group type dimensions, material
     * group levels, material, the five quantity/price/amount groups and hidden helper columns.
     * Their field keys match the dataset column names that query builds.
     */
    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        List<AbstractReportColumn> cols = super.getColumns(columns);
        // 创建组类型的信息
        createColumnsByGroupType(cols);
        // 创建物料分类列
        createMaterialGroupColumns(cols);
        // 创建物料列
        createMaterialColumns(cols);

        // 期初、本期、结存列
        createDecimalColumns(cols);

        createHideColumns(cols);
        return cols;
    }

    /**
     * 创建物料分类列
     * @param cols
     */
    private void createMaterialGroupColumns(List<AbstractReportColumn> cols) {
        // For each level from 1 to level, adds a basedata column on mgid<i> that shows the group
        // number and a property column mgname<i> that shows its name. level is the value set by
        // initData, as lowered by addMaterialGroup if a query already ran on this instance.
        if(!"H".equals(groupType))
            return;

        for (int i = 1; i <= level; i++) {
            ReportColumn materialGroupId = new ReportColumn();
            String msg = String.format(ResManager.loadKDString("%1$s级物料分类编码","StockGatherRptQueryPlugin_50", "fi-cal-report", new Object[0]), i);
            LocaleString locale_materialGroupNum = new LocaleString(msg);
            materialGroupId.setCaption(locale_materialGroupNum);
            materialGroupId.setWidth(width);
            materialGroupId.setFieldKey(mgIdField +i);
            materialGroupId.setFieldType("basedata");
            materialGroupId.setEntityId("bd_materialgroup");
            materialGroupId.setDisplayProp("number");

            // The name column reads the name property of the group referenced by the mgid column
            // of the same level.
            ReportColumn materialGroupName = ReportColumn.createBaseDataPropColumn("mgname" + i, mgIdField +i, "name");
            String msg1 = String.format(ResManager.loadKDString("%1$s级物料分类名称","StockGatherRptQueryPlugin_51", "fi-cal-report", new Object[0]), i);
            LocaleString locale_materialGroupName = new LocaleString(msg1);
            materialGroupName.setCaption(locale_materialGroupName);
            materialGroupName.setWidth(width);

            cols.add(materialGroupId);
            cols.add(materialGroupName);
        }
    }

    /**
     * 创建期初、入库、已核销、未核销、结存的数量、单价、金额列
     * @param cols
     */
    private void createDecimalColumns(List<AbstractReportColumn> cols) {
        createDecimalColumn(cols, local_beforeperiod, "beforeperiod");
        createDecimalColumn(cols, local_periodIn, "periodin");
        createDecimalColumn(cols, local_periodWriteoff, "periodwriteoff");
        createDecimalColumn(cols, local_periodNotWriteoff, "periodnotwriteoff");
        createDecimalColumn(cols, local_periodEnd, "periodend");
    }

    /**
     * Builds a header group whose qty, price and amount children are keyed fieldKey plus qty,
     * price or amount, for example periodinqty, periodinprice and periodinamount. The quantity
     * follows the baseunitid unit, price and amount follow the currencyid currency, and the
     * not-written-off group is hidden.
     */
    private void createDecimalColumn(List<AbstractReportColumn> cols, LocaleString groupName, String fieldKey) {
        ReportColumnGroup groupCol = new ReportColumnGroup();
        groupCol.setCaption(groupName);
        groupCol.setFieldKey(fieldKey);
        cols.add(groupCol);
        ReportColumn qty = new ReportColumn();
        qty.setCaption(locale_qty);
        qty.setWidth(width);
        qty.setFieldKey(fieldKey + "qty");
        qty.setFieldType("qty");
        qty.setMeasureUnitField("baseunitid");
        ReportColumn price = new ReportColumn();
        price.setCaption(locale_price);
        price.setWidth(width);
        price.setFieldKey(fieldKey + "price");
        price.setFieldType("price");
        price.setCurrencyField("currencyid");
        ReportColumn amount = new ReportColumn();
        amount.setCaption(locale_amount);
        amount.setWidth(width);
        amount.setFieldKey(fieldKey + "amount");
        amount.setFieldType("amount");
        amount.setCurrencyField("currencyid");
        groupCol.getChildren().add(qty);
        groupCol.getChildren().add(price);
        groupCol.getChildren().add(amount);
        if("periodnotwriteoff".equals(fieldKey)) {
            qty.setHide(true);
            price.setHide(true);
            amount.setHide(true);
        }
    }

    /**
     * 创建除物料、金额、数量的其他隐藏字段
     *
     * @param cols
     */
    private void createHideColumns(List<AbstractReportColumn> cols) {
        // These hidden columns give the quantity, price and amount columns their unit, precision
        // and currency.
        ReportColumn baseUnitId = new ReportColumn();
        baseUnitId.setCaption(locale_baseUnit);
        baseUnitId.setWidth(width);
        baseUnitId.setFieldKey("baseunitid");
        baseUnitId.setFieldType("unit");
        baseUnitId.setEntityId("bd_measureunits");
        baseUnitId.setHide(true);

        ReportColumn qtyPrecision = new ReportColumn();
        qtyPrecision.setCaption(locale_currency);
        qtyPrecision.setWidth(width);
        qtyPrecision.setFieldKey("qtyprecision");
        qtyPrecision.setFieldType("text");
        qtyPrecision.setHide(true);

        ReportColumn currencyId = new ReportColumn();
        currencyId.setCaption(locale_currency);
        currencyId.setWidth(width);
        currencyId.setFieldKey("currencyid");
        currencyId.setFieldType("currency");
        currencyId.setEntityId("bd_currency");
        currencyId.setHide(true);

        cols.add(qtyPrecision);
        cols.add(baseUnitId);
        cols.add(currencyId);

        // 期间中有年、月
        ReportColumn year = new ReportColumn();
        year.setCaption(new LocaleString(ResManager.loadKDString("年","StockEstimateGroupQueryPlugin_20", "fi-cal-report", new Object[0])));
        year.setWidth(width);
        year.setFieldKey("year");
        year.setFieldType("integer");
        year.setHide(true);

        ReportColumn month = new ReportColumn();
        month.setCaption(new LocaleString(ResManager.loadKDString("月","StockEstimateGroupQueryPlugin_21", "fi-cal-report", new Object[0])));
        month.setWidth(width);
        month.setFieldKey("month");
        month.setFieldType("integer");
        month.setHide(true);

        cols.add(year);
        cols.add(month);

    }

    /**
     * 创建态物料列= 物料编码、物料名称
     *
     * @param cols
     */
    private void createMaterialColumns(List<AbstractReportColumn> cols) {
        // materialname is a hyperlink with a tooltip, while materialid is a hidden basedata column
        // for the material itself.
        ReportColumn materialNumber = new ReportColumn();
        materialNumber.setCaption(locale_materialNum);
        materialNumber.setWidth(width);
        materialNumber.setFieldKey("materialnumber");
        materialNumber.setFieldType("text");

        ReportColumn materialName = new ReportColumn();
        materialName.setCaption(locale_materialName);
        materialName.setWidth(width);
        materialName.setFieldKey("materialname");
        materialName.setFieldType("text");
        Tips tips = new Tips("text", "");
        tips.setContent(new LocaleString(ResManager.loadKDString("联查明细表", "StockGatherRptQueryPlugin_33", "fi-cal-report", new Object[]{})));
        materialName.setCtlTips(tips);
        materialName.setHyperlink(true);

        ReportColumn materialid = new ReportColumn();
        materialid.setCaption(locale_materialNum);
        materialid.setWidth(width);
        materialid.setFieldKey("materialid");
        materialid.setFieldType("basedata");
        materialid.setEntityId("bd_material");
        materialid.setHide(true);

        cols.add(materialNumber);
        cols.add(materialName);
        cols.add(materialid);
    }

    /**
     * 创建库存组织列 = 库存组织编码、库存组织名称
     *
     * @param cols
     */
    private void createStorageColumns(List<AbstractReportColumn> cols) {
        createGroupTypeColumns(cols, locale_storageOrgNum, locale_storageOrgName, "storageorg");
    }

    /**
     * 创建仓库列=仓库编码、仓库名称
     *
     * @param cols
     */
    private void createWarehouseColumns(List<AbstractReportColumn> cols) {

        createGroupTypeColumns(cols, locale_warehouseNum, locale_warehouseName, "warehouse");
    }

    /**
     * 创建供应商列、供应商名称
     *
     * @param cols
     */
    private void createSupplierColumns(List<AbstractReportColumn> cols) {
        // The supplier number shows through a basedata column on supplierid, and the name through
        // a property column of the same supplier.
        ReportColumn supplierId = new ReportColumn();
        supplierId.setCaption(locale_supplierNum);
        supplierId.setWidth(width);
        supplierId.setFieldKey("supplierid");
        supplierId.setFieldType("basedata");
        supplierId.setEntityId("bd_supplier");
        supplierId.setDisplayProp("number");

        ReportColumn supplierName = ReportColumn.createBaseDataPropColumn("suppliername", "supplierid", "name");
        supplierName.setCaption(locale_supplierName);
        supplierName.setWidth(width);

        cols.add(supplierId);
        cols.add(supplierName);

    }

    /**
     * 仓库分组列=仓库分组编码+ 仓库分组名称
     *
     * @param cols
     */
    private void createWarehsColumn(List<AbstractReportColumn> cols) {
        createGroupTypeColumns(cols, locale_warehouseGroupNum, locale_warehouseGroupName, "warehsgroup");
    }

    /**
     * 根据分组类型创建报表列
     *
     * @param cols
     */
    private void createColumnsByGroupType(List<AbstractReportColumn> cols) {
        // B：库存组织
        if (hasGroup(groupType, "B")) {
            // Each check is a substring test through hasGroup; A and H match none of these
            // letters, so for them only the owner columns are hidden.
            createStorageColumns(cols);
        }

        // C：仓库
        if (hasGroup(groupType, "C")) {
            createWarehouseColumns(cols);
        }

        // D：供应商
        if (hasGroup(groupType, "D")) {
            createSupplierColumns(cols);
        }

        // E：所有者类型、所有者
        if (!hasGroup(groupType, "E")) {
            // Owner columns stay visible only when the group type contains E; otherwise ReportUtil
            // hides them.
            ReportUtil.hideOwnerColumns(cols);
        }

        // F：批号
        if (hasGroup(groupType, "F"))
            createLotColumn(cols);

        // G：仓库分组
        if (hasGroup(groupType, "G"))
            createWarehsColumn(cols);

        if(hasGroup(groupType, "I"))
            createTrackNumColumn(cols);
    }

    /**
     * 创建批号列
     *
     * @param cols
     */
    private void createLotColumn(List<AbstractReportColumn> cols) {
        ReportColumn lot = new ReportColumn();
        lot.setCaption(locale_lotName);
        lot.setWidth(width);
        lot.setFieldKey("lot");
        lot.setFieldType("text");
        cols.add(lot);
    }

    /**
     * 创建跟踪号列
     *
     * @param cols
     */
    private void createTrackNumColumn(List<AbstractReportColumn> cols) {
        ReportColumn lot = new ReportColumn();
        lot.setCaption(locale_trackName);
        lot.setWidth(width);
        lot.setFieldKey("tracknumber");
        lot.setFieldType("text");
        cols.add(lot);
    }

    /**
     * Returns true when value occurs anywhere in groupType, so a multi-letter type would match
     * several letters.
     */
    private boolean hasGroup(String groupType, String value) {
        return groupType.indexOf(value) >= 0;
    }

    /**
     * Adds visible number and name text columns and a hidden id column, keyed prefix+number,
     * prefix+name and prefix+id (for example storageorgnumber, storageorgname and storageorgid) to
     * match the dataset columns.
     */
    private void createGroupTypeColumns(List<AbstractReportColumn> cols, LocaleString numCaption, LocaleString nameCaption, String fieldKey) {
        ReportColumn number = new ReportColumn();
        number.setCaption(numCaption);
        number.setWidth(width);
        number.setFieldKey(fieldKey + "number");
        number.setFieldType("text");

        ReportColumn name = new ReportColumn();
        name.setCaption(nameCaption);
        name.setWidth(width);
        name.setFieldKey(fieldKey + "name");
        name.setFieldType("text");

        ReportColumn id = new ReportColumn();
        id.setCaption(numCaption);
        id.setWidth(width);
        id.setFieldKey(fieldKey + "id");
        id.setFieldType("text");
        id.setHide(true);

        cols.add(number);
        cols.add(name);
        cols.add(id);
    }

}
