/*
 * Builds the inventory receipt-and-issue detail report as one Algo DataSet for the cost account,
 * period range and dimension filters held in a ReportQueryParam. queryAll first has getFilterParam
 * copy every filter into instance fields. It then queries cost records, cost adjustment bills and
 * standard cost difference bills through commonFilter, adds one opening-balance row per material
 * and period, and keeps a running ending balance row by row. Period and year total rows, optional
 * cost-element rows, material data, base units and categories are merged in and sorted. The
 * instance fields are shared state, so getFilterParam must run before any query method.
 */
package kd.fi.cal.report.queryplugin;

import com.google.common.collect.Lists;

import java.util.ArrayList;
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
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.enums.AccountTypeEnum;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.helper.MaterialCategoryHelper;
import kd.fi.cal.common.util.ReportUtil;

/**
 * queryAll fills these fields in its first step and reads them in every later step, so the helper
 * methods depend on being called in the order queryAll uses.
 */
public class StockDetailRptQueryNewPlugin{

    /**
     * Receives the elapsed-millisecond lines job1 to job12 that queryAll writes after each stage,
     * and the sort-key choices logged by topSumRow and getCalperiodEndOrderByField.
     */
    private static final Log logger = LogFactory.getLog(StockDetailRptQueryPlugin.class);

    /**
     * Largest number of entry ids placed in one "in" condition by groupQuery; a set of 250000 ids
     * becomes three queries of 100000, 100000 and 50000 ids.
     */
    final static int maxLimit = 100000;
    
    /**
     * Cost account chosen in the filter; its primary key is the first condition of every
     * commonFilter, and its calculation policy decides the period type and whether cost-element
     * detail can be shown.
     */
    DynamicObject costAccountObject;
    DynamicObject startPeriodObject;
    DynamicObject endPeriodObject;
    /**
     * Start and end periods encoded as year*100 + period number, so period 7 of year Y becomes
     * Y*100+7; whole periods then compare as plain integers, and /100 and %100 split them back
     * into year and period.
     */
    int startPeriodValue;
    int endPeriodValue;
    /**
     * Begin date of the start period and end date of the end period; commonFilter bounds the
     * bookdate of every bill table with them.
     */
    Date beginDate;
    Date endDate;
    /**
     * Owner entity type from the filter; getFilterParam uses it to choose which multi-select owner
     * collection fills ownerFrom, and ReportUtil.getOwnerFilter receives both values.
     */
    String ownerType;
    /**
     * Owners selected for the chosen owner type; stays null when ownerType is none of bos_org,
     * bd_supplier or bd_customer.
     */
    DynamicObjectCollection ownerFrom = null;
    /**
     * Calculation ranges, storage orgs, warehouses and locations are turned into "in" conditions
     * by setIds; an empty or null collection adds no condition.
     */
    DynamicObjectCollection calRange;
    DynamicObjectCollection storageOrgs;//库存组织
    /**
     * Held as plain ids rather than objects, so commonFilter adds it directly instead of going
     * through setIds.
     */
    Set<Long> warehouseGroupIds;//仓库分组
    DynamicObjectCollection warehouses;//仓库
    DynamicObjectCollection locations;//货位
    /**
     * Lot numbers typed as one semicolon-separated string and split in getFilterParam; null when
     * the field is empty, and then no lot condition is added.
     */
    String[] lotIds;//批号
    DynamicObjectCollection projects;//项目
    DynamicObjectCollection invTypes;//存货类型
    DynamicObjectCollection invStatuss;//存货状态
    DynamicObjectCollection tracknumbers;//跟踪号
    /**
     * Codes A, B, C and D compare the period ending quantity and amount with zero using =, <>, >
     * and <; an empty code keeps every period total.
     */
    String qtyShowCondition;//数量-期末结存-显示条件
    String amountShowCondition;//金额-期末结存-显示条件
    /**
     * Value A sorts bookdate before audittime; any other value sorts audittime first.
     */
    String orderType;//排序方式
    /**
     * Comma-separated account type codes; when accountTypeContainer holds exactly the single code
     * D, the sort key arrays that include calbilltype are used.
     */
    String accountTypes;
    Set<String> accountTypeContainer;
    /**
     * Besides hiding detail rows at the end of queryAll, this flag also stops getDetailData and
     * getFinalSelects from adding cost-element rows and columns.
     */
    boolean onlyShowSumRow;//只显示汇总行
    boolean topSumRow;//汇总行置顶
    /**
     * Stays true only when the user asks for it and the cost account's calculation policy has
     * calbycostelement set.
     */
    boolean showDetail;//按成本项目显示明细
    /**
     * With paging on, material ids come only from the multi-material print map; without that map
     * the report has no materials.
     */
    boolean showPartition;//多物料打印分页显示
    /**
     * Local currency id, written as a constant currencyid column on every final row.
     */
    long currencyId;
    /**
     * Material id to base unit id, keeping the first unit read per id; queryAll joins it onto the
     * result as baseunitid. It is created only once getFilterParam has found a non-empty material
     * id string.
     */
    Map<Long,Long> materialIdAndUnitId;
    /**
     * Comma-separated material ids taken from the print map or from the filter, depending on
     * printAll and showPartition.
     */
    String materialIds;
    /**
     * Created at the end of getFilterParam and used by queryAll to add the materialcategory
     * column.
     */
    private MaterialCategoryHelper materialCategoryHelper=null;


    //--------是否是打印多物料
    boolean printAll;
    
	// 1.成本记录、成本调整单参数名称
    private static String[] COSTRECORDPARAM = { "entry.material", "storageorgunit", "entry.warehouse", "entry.location",
            "entry.project", "entry.invtype", "entry.invstatus", "entry.warehouse.group", "entry.lot", "entry.calrange",
            "entry.accounttype", "entry.tracknumber" };

    /**
     * Holds the same twelve positions as the cost record names, for bills whose lines sit under
     * entryentity. commonFilter reads every such array by index, so the order material, storage
     * org, warehouse, location, project, inventory type, inventory status, warehouse group, lot,
     * calculation range, account type, track number must stay identical in all three arrays.
     */
    private static String[] COSTADJUSTBILLPARAM = { "entryentity.material", "entryentity.storageorgunit",
            "entryentity.warehouse", "entryentity.location", "entryentity.project", "entryentity.invtype",
            "entryentity.invstatus", "entryentity.warehouse.group", "entryentity.lot", "entryentity.calrange",
            "entryentity.accounttype", "entryentity.tracknumber" };

	// 2.期初余额参数名称
    private static String[] BALANCEPARAM = { "material", "storageorgunit", "warehouse", "location", "project", "invtype",
            "invstatus", "warehouse.group", "lot", "calrange", "accounttype", "tracknumber" };
    
    /**
     * Sort keys used by topSumRow when summary rows go on top. Print variants lead with
     * currentMaterialId so one material's rows stay together across periods; the others lead with
     * year and period, so each period lists all materials. priorityOrder sorts descending here,
     * and the TYPE variants add calbilltype ahead of the two dates.
     */
    private static String[] top_standardCostOne_TYPE_BizFirst_Print = {"currentMaterialId","year", "period","priorityOrder desc","priorityOrder_first", "calbilltype","bookdate","audittime"};
    /**
     * Non-print order: year and period first, then material, so every material of a period appears
     * before the next period starts.
     */
    private static String[] top_standardCostOne_TYPE_BizFirst = {"year", "period","currentMaterialId","priorityOrder desc","priorityOrder_first", "calbilltype","bookdate","audittime"};
    private static String[] top_standardCostOne_TYPE_AuditFirst_Print = {"currentMaterialId","year", "period","priorityOrder desc","priorityOrder_first", "calbilltype","audittime","bookdate"};
    private static String[] top_standardCostOne_TYPE_AuditFirst = {"year", "period", "currentMaterialId", "priorityOrder desc","priorityOrder_first", "calbilltype","audittime","bookdate"};
    
    /**
     * Same descending-priority orders without calbilltype, chosen when the account type set is
     * anything other than exactly {D}.
     */
    private static String[] top_standardCost_BizFirst_Print = {"currentMaterialId","year", "period","priorityOrder desc","priorityOrder_first", "bookdate","audittime"};
    private static String[] top_standardCost_BizFirst = {"year", "period","currentMaterialId","priorityOrder desc","priorityOrder_first", "bookdate","audittime"};
    private static String[] top_standardCost_AuditFirst_Print = {"currentMaterialId","year", "period","priorityOrder desc","priorityOrder_first", "audittime","bookdate"};
    private static String[] top_standardCost_AuditFirst = {"year", "period","currentMaterialId","priorityOrder desc","priorityOrder_first", "audittime","bookdate"};

    
    /**
     * Ascending priorityOrder, used when topSumRow is off: document and opening rows (0) come
     * before period and year totals (1), and cost-element rows (2) come last within their period;
     * priorityOrder_first then puts opening rows before documents and period totals before year
     * totals.
     */
    private static String[] standardCostOne_TYPE_BizFirst_Print = {"currentMaterialId","year", "period", "priorityOrder","priorityOrder_first", "calbilltype","bookdate","audittime"};
    private static String[] standardCostOne_TYPE_BizFirst = {"year", "period","currentMaterialId","priorityOrder","priorityOrder_first", "calbilltype","bookdate","audittime"};
    private static String[] standardCostOne_TYPE_AuditFirst_Print = {"currentMaterialId","year", "period","priorityOrder","priorityOrder_first", "calbilltype","audittime","bookdate"};
    private static String[] standardCostOne_TYPE_AuditFirst = {"year", "period","currentMaterialId","priorityOrder","priorityOrder_first", "calbilltype","audittime","bookdate"};

    /**
     * Ascending orders without calbilltype, for account type sets other than exactly {D}.
     */
    private static String[] standardCost_BizFirst_Print = {"currentMaterialId","year", "period","priorityOrder","priorityOrder_first", "bookdate","audittime"};
    private static String[] standardCost_BizFirst = {"year", "period","currentMaterialId", "priorityOrder","priorityOrder_first", "bookdate","audittime"};
    private static String[] standardCost_AuditFirst_Print = {"currentMaterialId","year", "period","priorityOrder","priorityOrder_first", "audittime","bookdate"};
    private static String[] standardCost_AuditFirst = {"year", "period","currentMaterialId","priorityOrder","priorityOrder_first", "audittime","bookdate"};

    
    
    
    /**
     * Orders used only for the running balance in queryAll; each one starts with
     * currentMaterialId, year and period, and priorityOrder_first then puts the opening row (0)
     * ahead of the documents (1) of that period, so the running sum starts from the opening
     * figure.
     */
    private static String[] standardCost_TYPE_BizFirst_OneOrder = {"currentMaterialId","year", "period","priorityOrder_first", "calbilltype","bookdate","audittime"};
    private static String[] standardCost_TYPE_AuditFirst_OneOrder = {"currentMaterialId","year", "period","priorityOrder_first", "calbilltype","audittime","bookdate"};
    
    /**
     * Same running-balance orders without calbilltype, chosen when the account type set is
     * anything other than exactly {D}.
     */
    private static String[] standardCost_BizFirst_OneOrder = {"currentMaterialId","year", "period","priorityOrder_first", "bookdate","audittime"};
    private static String[] standardCost_AuditFirst_OneOrder = {"currentMaterialId","year", "period","priorityOrder_first", "audittime","bookdate"};


    /**
     * Columns taken from the bd_material side of the material join in queryAll.
     */
    private static String[] materialFields = { "head_materialnumber", "head_materialname", "head_baseunit", "head_model","head_group", "head_precision" };

    /**
     * Material ids from the filter with zero ids dropped; this class only adds entries, never
     * removes them, and queryAll passes the set into every query.
     */
    private Set<Long> materialIdContainer = new HashSet<>(16);
    /**
     * Period numbers in range (year*100 + period), ascending and without duplicates, filled by
     * getStartPeriod; getDataSet runs one balance query per entry, so the list must be filled
     * before a balance table is read.
     */
    private List<Integer> periods = new ArrayList<>(16);
    
    /**
     * Chooses the balance source: cal_bal with grouped dimensions when true, cal_balance
     * otherwise; it also decides where getTotalData reads the year receipts and issues.
     */
    private  boolean isNewBalance;

    
    /**
     * 存货收发明细表查询
     *
     * @param param
     */
    public DataSet queryAll(ReportQueryParam param,Map<String, Object> selfDefinitionMap) {

        // Runs the report: read filters, load document rows, seed opening rows, compute running
        // balances, add totals and cost-element rows, attach material data, units and categories,
        // sort, then filter and adjust the period column. Each jobN log holds the milliseconds
        // since the previous mark, and job12 holds the total.
        long jobStartTime = System.currentTimeMillis();

        // region 1.获取filter的参数；然后根据 materialIdContainer 判断
        getFilterParam(param, materialIdContainer, selfDefinitionMap);
        // With no usable material id the method stops here and returns getDefaultEmptyDataSet,
        // whose only column is id rather than the report columns.
        if (materialIdContainer.isEmpty()) {
            return getDefaultEmptyDataSet();
        }
        // endregion

        // region 2. 查询成本记录与成本调整单，并合并
        if (materialIds == null || materialIds.length() == 0) {
            return getDefaultEmptyDataSet();
        }

        // Reaching this check means the id set is non-empty, so materialIds parsed and the map was
        // created; it is empty when bd_material matched none of the ids.
        if (materialIdAndUnitId.isEmpty()) {
            return getDefaultEmptyDataSet();
        }

        // Cost record lines in range; IN lines fill the receipt columns and OUT lines the issue
        // columns, and srcobject 'costrecord' later ties each line to cal_costrecord_detail.
        DataSet costDataSet = getDataSet(materialIdContainer, "cal_costrecord", getCostRecordSelects());
        long cur1 = System.currentTimeMillis();
        long job1 = cur1 - jobStartTime;
        logger.info("------------------job1----------------"+job1+ "-------------------------------------");

        // Adjustment bills and standard cost difference bills produce column lists of the same
        // shape, which lets them be unioned; both tag their rows with srcobject 'costadjustbill'.
        DataSet adjustDataSet = getDataSet(materialIdContainer, "cal_costadjustbill", getCostAdjustSelects());
        DataSet stdDiff = getDataSet(materialIdContainer, "cal_stdcostdiffbill", getStdDiffSelects());
        adjustDataSet = adjustDataSet.union(stdDiff);

        long cur2 = System.currentTimeMillis();
        long job2 = cur2 - cur1;
        logger.info("------------------job2----------------"+job2+ "-------------------------------------");

        // Adjustment rows always carry quantity 0, so only those with a receipt or issue amount
        // are kept.
        adjustDataSet = adjustDataSet.filter("periodinamount != 0 or periodoutamount != 0");
        DataSet costAndAdjust = costDataSet.union(adjustDataSet);
        long cur3 = System.currentTimeMillis();
        long job3 = cur3 - cur2;
        logger.info("------------------job3----------------"+job3+ "-------------------------------------");
        // Drops document lines with no quantity and no amount on either side.
        costAndAdjust = costAndAdjust.filter(
                "periodinqty <> 0 or periodinamount <> 0 or periodoutqty <> 0 or periodoutamount <> 0");
        // Document rows get priorityOrder_first 1; opening rows get 0, which places them first in
        // each material, year and period group once sorted.
        costAndAdjust = costAndAdjust.addField("1","priorityOrder_first");

        // region 3.初始化期初余额
        // 2.处理参数，查询期初余额,合并两个类型单据
        DataSet[] balanceDataSetContainer=new DataSet[1];
        // Fills periods, returns one opening row per material and period, and hands the raw
        // balance rows back through the one-element array for the year figures in getTotalData.
        DataSet beginDataSet = getStartPeriod(materialIdContainer, periods,balanceDataSetContainer);
        long cur4 = System.currentTimeMillis();
        long job4 = cur4 - cur3;
        logger.info("------------------job4----------------"+job4+ "-------------------------------------");

        // The running select below computes each row's ending figure from the previous row of the
        // same material, year and period. The opening row gives periodinqtybak minus 0, that is
        // the opening quantity, and each document then adds its periodinqtybak and subtracts
        // periodoutqty. Opening 10, a receipt of 5 and an issue of 3 give 10, 15 and 12 on the
        // three rows. The bak columns let the opening row seed the sum while its periodinqty stays
        // 0.
        DataSet beginAndAdjustCost = costAndAdjust.union(beginDataSet);
        // 按物料、年、期间逐行累计期末结存
        beginAndAdjustCost =
                beginAndAdjustCost.orderBy(getCalperiodEndOrderByField()).select(
                        (
                                getTempSelects()
                                + ",case when PreRowValue(currentMaterialId) = currentMaterialId and PreRowValue(year) = year and PreRowValue(period) = period then PreRowValue(periodendqty) + periodinqtybak - periodoutqty else periodinqtybak - periodoutqty end periodendqty,"
                                + "case when PreRowValue(currentMaterialId) = currentMaterialId and PreRowValue(year) = year and PreRowValue(period) = period then PreRowValue(periodendamount) + periodinamountbak - periodoutamount else periodinamountbak - periodoutamount end periodendamount,"
                                + "unitprice,billid,bizentityobject,currentMaterialId,priorityOrder_first"
                        ).split(","));
        long cur5 = System.currentTimeMillis();
        long job5 = cur5 - cur4;
        logger.info("------------------job5----------------"+job5+ "-------------------------------------");

        // endregion

        // region 4.计算以年、月、期初期末为主键的合计信息
        // 3.期间本年合计
        DataSet startPeriodRest = beginAndAdjustCost ;
        // Adds period and year total rows and drops document rows of periods in which no period
        // total passed the show conditions.
        DataSet startAndYearAndPeriod = getTotalData(balanceDataSetContainer[0], startPeriodRest);
        long cur6 = System.currentTimeMillis();
        long job6 = cur6 - cur5;
        logger.info("------------------job6----------------"+job6+ "-------------------------------------");
        // endregion

        // region 5.将data与合计内容合并并分别计算明细
        // 4.成本记录明细 成本调整单明细
        DataSet startAndYearAndPeriodOrCostAdjustSet = getDetailData(startAndYearAndPeriod);
        long cur7 = System.currentTimeMillis();
        long job7 = cur7 - cur6;
        logger.info("------------------job7----------------"+job7+ "-------------------------------------");
        
        // endregion

        // region 6.查询物料相关信息，包括物料编码，名称，单位，规格型号
        QFilter filter = new QFilter("id","in",materialIdContainer);
        // Material number, name, model, base unit name and precision, and group name, keyed by the
        // alias currentMateiralId that the left join below matches against currentMaterialId.
        String materialSelect = "id AS currentMateiralId,number AS head_materialnumber,name AS head_materialname,modelnum AS head_model,baseunit.name AS head_baseunit,group.name as head_group,baseunit.precision AS head_precision";
        DataSet materialInfos = QueryServiceHelper.queryDataSet(getClass().getName(), "bd_material",
                materialSelect, filter.toArray(), null);
        
        // 5.将收发数据集与物料数据集进行合并
        DataSet startAndYearAndPeriodOrCostAdjustAndMaterial = startAndYearAndPeriodOrCostAdjustSet
                .leftJoin(materialInfos).on("currentMaterialId","currentMateiralId")
                .select(startAndYearAndPeriodOrCostAdjustSet.getRowMeta()
                        .getFieldNames(), materialFields).finish();

        // Final column list: adds derived unit prices, currencyid and, with detail shown, the
        // cost-element columns; the trailing comma in the list leaves no empty name because
        // String.split drops trailing empty strings.
        DataSet finalResult = startAndYearAndPeriodOrCostAdjustAndMaterial.select(getFinalSelects().split(","));
        
        long cur8 = System.currentTimeMillis();
        long job8 = cur8 - cur7;
        logger.info("------------------job8----------------"+job8+ "-------------------------------------");

        // Turns the material-to-unit map into an in-memory DataSet so it can be joined like any
        // query result; each map entry becomes one two-column row.
        List<Object[]> list = new ArrayList<>(16);
        for (Map.Entry<Long, Long> entry : materialIdAndUnitId.entrySet()) {
            list.add(new Object[]{entry.getKey(), entry.getValue()});
        }
        RowMeta rowMeta = new RowMeta(new Field[]{new Field("currentMaterialId", DataType.LongType), new Field("baseunitid", DataType.StringType)});
        DataSet materialUnitDataSet = Algo.create(getClass().getName()).createDataSet(list.iterator(), rowMeta);
        long cur9 = System.currentTimeMillis();
        long job9 = cur9 - cur8;
        logger.info("------------------job9----------------"+job9+ "-------------------------------------");

            //数据汇总
        DataSet lastDataSet = finalResult.leftJoin(materialUnitDataSet).on("currentMaterialId", "currentMaterialId").select(
                        finalResult.getRowMeta().getFieldNames(),new String[]{"baseunitid"})
                    .finish();
        long cur10 = System.currentTimeMillis();
        long job10 = cur10 - cur9;
        logger.info("------------------job10----------------"+job10+ "-------------------------------------");


        // Splits rows by whether an owner is set; opening, period total and year total rows carry
        // owner 0 and fall into the first part, and the two conditions cover complementary cases.
        DataSet[] dataSets = lastDataSet.splitByFilter(new String[]{"owner = null or owner = 0", "owner <> null and owner <> 0"}, false);
        // Both parts are left-joined to the same category dataset on material to gain
        // materialcategory, then unioned back into one set.
        DataSet dataSet1 = dataSets[0].leftJoin(materialCategoryHelper.getMaterialCategoryDataSet(true))
                .on("currentMaterialId", "material").select(
                        lastDataSet.getRowMeta().getFieldNames(), new String[]{"materialcategory"})
                .finish();

        DataSet dataSet2 = dataSets[1].leftJoin(materialCategoryHelper.getMaterialCategoryDataSet(true))
                .on("currentMaterialId", "material").select(
                        lastDataSet.getRowMeta().getFieldNames(), new String[]{"materialcategory"})
                .finish();

        lastDataSet = dataSet1.union(dataSet2);

        // Sorts the final rows; topSumRow picks the keys from the summary, account type, order
        // type and print flags.
        lastDataSet = topSumRow(lastDataSet);


        // priorityOrder 0 marks document and opening rows; with onlyShowSumRow set, getDetailData
        // adds no cost-element rows, so only period and year totals (priorityOrder 1) remain after
        // this filter.
        if(onlyShowSumRow){
            lastDataSet = lastDataSet.filter("priorityOrder <> 0");
        }
        long cur11 = System.currentTimeMillis();
        long job11 = cur11 - cur10;
        logger.info("------------------job11----------------"+job11+ "-----------------------------------------");

        long totalTime = System.currentTimeMillis() - jobStartTime;
        logger.info("------------------job12----------------"+totalTime+ "-------------------------------------");

        // Rebuilds the column list with only period replaced, so cost-element rows (priorityOrder
        // 2) show period 0 while every other column passes through unchanged.
        String[] fieldNames = lastDataSet.getRowMeta().getFieldNames();
            //处理期间为0
            StringBuilder sb = new StringBuilder();
            for (String fieldName : fieldNames) {
                if (!fieldName.equals("period")) {
                    sb.append(fieldName).append(",");
                } else {
                    // 根据 priorityOrder 字段的值将 period 设为 0
                    sb.append("case when priorityOrder = 2 then 0 else period end as period,");
                }
            }

            // 去掉最后一个逗号
            String selectFields = sb.substring(0, sb.length() - 1);

            // The select string is the rebuilt list with its last comma removed.
            lastDataSet = lastDataSet.select(selectFields);

        return lastDataSet;
    }

    
    /**
     * Runs one query for a bill table, or for the balance tables cal_balance and cal_bal one query
     * per entry of periods, unioning the per-period results. Each balance result gets year =
     * period/100 and month = period%100, so period Y*100+4 yields year Y and month 4.
     */
    private DataSet getDataSet(Set<Long> materialIdContainer, String tableName, String selectFields) {
        if(!"cal_balance".equals(tableName) && !"cal_bal".equals(tableName)){
            QFilter qCost = commonFilter(tableName, materialIdContainer, null);
            return QueryServiceHelper.queryDataSet(getClass().getName(), tableName, selectFields,
                    new QFilter[] { qCost }, null);
        }
        DataSet balanceSet = null;
        List<DataSet> list = new ArrayList<DataSet>(16);
        // periods must already be filled by getStartPeriod; with an empty list the loop adds
        // nothing and the method returns getDefaultEmptyDataSet.
        for (Integer period : periods) {
        	DataSet result;
        	// Results from this branch keep only material, quantity and cost, with no year receipt
        	// or issue columns; getTotalData reads those from cal_initbill when the same flag is
        	// set.
        	if(isNewBalance) {
        		//新余额表按维度汇总后取期初数量和金额
        		String dimFields = CalBalanceModelHelper.getDimFields(false)+",year";
        		// The dimension fields plus year serve both as selected columns and as the
        		// grouping keys.
        		String[] groupSelectField = dimFields.split(",");
        		String newBalanceSelectField = dimFields+",baseqty_bal as periodbeginqty,actualcost_bal as periodbeginactualcost";
        		QFilter q = commonFilter(tableName, materialIdContainer, period);
        		DataSet newBalanceSet = QueryServiceHelper.queryDataSet(getClass().getName(), tableName, newBalanceSelectField,
				        new QFilter[] { q }, null);
        		String balanceFields = "material as currentMaterialId,periodbeginqty,periodbeginactualcost";
        		// Grouping by all dimensions plus year takes the maximum quantity per dimension
        		// but sums the cost. Only material, quantity and cost are kept afterwards.
        		result = newBalanceSet.groupBy(groupSelectField).max("periodbeginqty").sum("periodbeginactualcost").finish().select(balanceFields);
        	}else {
        		QFilter q = commonFilter(tableName, materialIdContainer, period);
        		result = QueryServiceHelper.queryDataSet(getClass().getName(), tableName, selectFields,
						new QFilter[] { q }, null);
        	}
        	result = result.addField(period / 100 + "", "year").addField(period % 100 + "", "month");
        	// The first period's result becomes the base and the later ones are unioned onto it,
        	// since union takes the extra sets as an array.
        	if (balanceSet == null) {
        		balanceSet = result;
        	} else {
        		list.add(result);
        	}
        }
        
        DataSet[] rest = list.toArray(new DataSet[list.size()]);
        // When no period produced a result, the default dataset stands in for the balance rows.
        balanceSet = balanceSet == null?getDefaultEmptyDataSet():balanceSet;
        return rest.length == 0?balanceSet:balanceSet.union(rest);
    }
    
    /**
     * 获取FIlter界面传入的各项过滤条件
     *
     * @param param
     */
    @SuppressWarnings("unchecked")
    public void getFilterParam(ReportQueryParam param, Set<Long> materialIdContainer, Map<String, Object>selfDefinitionMap) {
        // Copies every filter value into instance fields and adds the selected material ids to
        // materialIdContainer; every query method reads these fields, so this call must come
        // first. It returns early, before the unit map, currency, balance mode and category helper
        // are set, when there is no material id string. startperiod, endperiod, costaccount and
        // localcurrency are read without null checks.
        FilterInfo filterInfo = param.getFilter();
        costAccountObject = filterInfo.getDynamicObject("costaccount");
        startPeriodObject = filterInfo.getDynamicObject("startperiod");
        endPeriodObject = filterInfo.getDynamicObject("endperiod");
        // Start and end periods must both be chosen; their year and number are combined into one
        // comparable integer.
        startPeriodValue = startPeriodObject.getInt("periodyear") * 100 + startPeriodObject.getInt("periodnumber");
        endPeriodValue = endPeriodObject.getInt("periodyear") * 100 + endPeriodObject.getInt("periodnumber");
        beginDate = startPeriodObject.getDate("begindate");
        endDate = endPeriodObject.getDate("enddate");
        ownerType = (String)filterInfo.getValue("ownertypehead");
        ownerFrom = null;
        // Selects the owner collection that matches the owner type; any other type leaves
        // ownerFrom null, and getOwnerFilter receives it as is.
        switch(ownerType){
            case "bos_org":
                ownerFrom = filterInfo.getDynamicObjectCollection("mulowner");
                break;
            case "bd_supplier":
                ownerFrom = filterInfo.getDynamicObjectCollection("mulsupplierownerfrom");
                break;
            case "bd_customer":
                ownerFrom = filterInfo.getDynamicObjectCollection("mulcustomerownerfrom");
                break;
        }
        calRange = filterInfo.getDynamicObjectCollection("mulcalrange");
        storageOrgs = filterInfo.getDynamicObjectCollection("mulstorageorg");
        warehouseGroupIds = ReportUtil.getWarehsGroupSet(filterInfo);
        warehouses = filterInfo.getDynamicObjectCollection("mulwarehouse");
        locations = filterInfo.getDynamicObjectCollection("mullocation");
        // Reset before parsing so an empty lot field adds no lot condition.
        lotIds = null;
        if(StringUtils.isNotEmpty(filterInfo.getString("lotnumber"))){
            lotIds = filterInfo.getString("lotnumber").split(";");
        }
        
        projects = filterInfo.getDynamicObjectCollection("mulproject");
        invTypes = filterInfo.getDynamicObjectCollection("mulinvtype");
        invStatuss = filterInfo.getDynamicObjectCollection("mulinvstatus");
        tracknumbers = filterInfo.getDynamicObjectCollection("multracknum");
        qtyShowCondition = filterInfo.getString("qtyshowcondition");
        amountShowCondition = filterInfo.getString("amountshowcondition");
        orderType = filterInfo.getString("ordertype");
        accountTypes = filterInfo.getString("mulaccounttype");
        // Rebuilt on every call; a null or empty mulaccounttype leaves the set empty, and
        // commonFilter then adds no account type condition.
        accountTypeContainer = new HashSet<>(16);
        if(!(accountTypes==null || accountTypes.length() == 0)){
            String[] accountTypeValues = accountTypes.split(",");
            for (String accountType : accountTypeValues) {
                    accountTypeContainer.add(accountType);
            }
        }

        onlyShowSumRow = filterInfo.getBoolean("onlyshowsumrow");
        topSumRow = filterInfo.getBoolean("topsumrow");
        showDetail = filterInfo.getBoolean("showdetail");
        showPartition = filterInfo.getBoolean("showpartition");
        // Loads the cost account's calculation policy from the cache; cost-element detail survives
        // only when the policy has calbycostelement set.
        DynamicObject calPolicy = BusinessDataServiceHelper.loadSingleFromCache(costAccountObject.getDynamicObject("calpolicy").getPkValue(),
                "cal_bd_calpolicy");
        showDetail = showDetail && calPolicy.getBoolean("calbycostelement");

        //--------是否是打印多物料
        printAll = (selfDefinitionMap.get("self_use_multi")!=null && showPartition)?"useMulti".equals((selfDefinitionMap.get("self_use_multi")))?true:false:false;
        // Material id source: the print map when printing many materials, the filter's materialIds
        // item when paging is off, and nothing when paging is on without the print flag, which
        // makes queryAll return early.
        if(printAll){
            materialIds = (String)selfDefinitionMap.get("materialIds");
        }else if(!showPartition){
            materialIds = filterInfo.getFilterItem("materialIds")==null?null:filterInfo.getFilterItem("materialIds").getString();
        }else{
            materialIds = null;
        }
        if(materialIds == null || materialIds.length() == 0){
            return;
        }

        // Ids are comma separated; zero ids are skipped, duplicates collapse in the set, and a
        // non-numeric entry makes Long.valueOf throw NumberFormatException.
        String[] materialIdValues = materialIds.split(",");
        for (String materialId : materialIdValues) {
            Long materialIdValue = Long.valueOf(materialId);
            if (materialIdValue != 0) {
                materialIdContainer.add(materialIdValue);
            }
        }

        // Base unit per material read once from bd_material; try-with-resources closes the DataSet
        // after the loop, and when an id appears on more than one row the first unit read is kept.
        materialIdAndUnitId = new HashMap<>(16);
        // 查询物料的基本单位
        try(DataSet idAndUnitIdObject =  QueryServiceHelper.queryDataSet(getClass().getName(), "bd_material",
                "id,baseunit.id",
                new QFilter("id", "in", materialIdContainer).toArray(), null)){
            for (Row row: idAndUnitIdObject){
                Long id = row.getLong("id");
                Long unitId = row.getLong("baseunit.id");
                if(!materialIdAndUnitId.containsKey(id)) {
                    materialIdAndUnitId.put(id, unitId);
                }
            }
        }

        currencyId = filterInfo.getDynamicObject("localcurrency").getLong("id");
        
        // Decides between cal_bal and cal_balance for opening figures and between cal_initbill and
        // balance rows for year figures.
        isNewBalance = CalBalanceModelHelper.isNewBalance();

        DynamicObjectCollection costacconts = new DynamicObjectCollection();
        costacconts.add(costAccountObject);
        // The helper receives the owners only for owner type bos_org, null otherwise, together
        // with the cost account and the material ids.
        materialCategoryHelper = new MaterialCategoryHelper(costacconts, "bos_org".equals(ownerType)?ownerFrom:null, materialIdContainer);
    }

    /**
     * Builds the QFilter for one table: the cost account condition, then table-specific date,
     * status and period conditions, then the dimension filters named by that table's parameter
     * array. An unknown table name gets an always-false 1<>1 condition and no dimension filters;
     * periodNumber is used only by the two balance tables.
     */
    public QFilter commonFilter(String tableName, Set<Long> materialIdContainer, Integer periodNumber) {
        QFilter q = new QFilter("costaccount", "=", costAccountObject.getPkValue());
        String[] commonParamName = null;
        switch (tableName) {
            // Cost records count when their bookdate lies between the start period's begin date
            // and the end period's end date, they have status C, and they are neither
            // split-created lines, initial bills nor lines of business types that do not update
            // balances.
            case "cal_costrecord":
                q.and("bookdate", ">=", beginDate);
                q.and("bookdate", "<=", endDate);
                q.and("issplitcreate", "=", false);
                // 排除期初单据
                q.and("isinitbill", "=", false);
                // 排除不更新余额的业务类型
                q.and("biztype","not in",CommonSettingHelper.getNotUpdBalBizType());
                q.and("billstatus", "=", "C");
                ReportUtil.getOwnerFilter(q, ownerType, ownerFrom, "cal_costrecord");
                commonParamName = COSTRECORDPARAM;
                break;
            case "cal_costadjustbill":
                q.and("bookdate", ">=", beginDate);
                q.and("bookdate", "<=", endDate);
                q.and("billstatus", "=", "C");
                q.and("isupdatecost", "=", "1");
                // Adjustment bill lines whose account type is AccountTypeEnum.STANDARDCOST are
                // excluded here; the standard cost difference case below has no such condition.
                q.and("entryentity.accounttype","<>", AccountTypeEnum.STANDARDCOST.getValue());
                ReportUtil.getOwnerFilter(q, ownerType, ownerFrom, "cal_costadjustbill");
                commonParamName = COSTADJUSTBILLPARAM;
                break;
            case "cal_stdcostdiffbill":
                q.and("bookdate", ">=", beginDate);
                q.and("bookdate", "<=", endDate);
                q.and("billstatus", "=", "C");
                q.and("isupdatecost", "=", "1");
                ReportUtil.getOwnerFilter(q, ownerType, ownerFrom, "cal_costadjustbill");
                commonParamName = COSTADJUSTBILLPARAM;
                break;
            // A balance row counts when its period is before periodNumber and its endperiod is at
            // or after it, so its range covers the start of periodNumber; for periodNumber Y*100+5
            // a row with period Y*100+2 and endperiod Y*100+8 matches.
            case "cal_balance":
                q.and("period", "<", periodNumber);
                q.and("endperiod", ">=", periodNumber);
                // 查询期初不需要单据状态
                ReportUtil.getOwnerFilter(q, ownerType, ownerFrom, "cal_balance");
                commonParamName = BALANCEPARAM;
                break;
            case "cal_bal":
                q.and("period", "<", periodNumber);
                q.and("endperiod", ">=", periodNumber);
                ReportUtil.getOwnerFilter(q, ownerType, ownerFrom, "cal_bal");
                commonParamName = BALANCEPARAM;
                break;
            // Initial bills are filtered by year only, from the start year to the end year, so
            // every period of those years is included.
            case "cal_initbill":
                q.and("period.periodyear",">=",startPeriodValue/100);
                q.and("period.periodyear","<=",endPeriodValue/100);
                q.and("entryentity.material","in",materialIdContainer);
                ReportUtil.getOwnerFilter(q, ownerType, ownerFrom, "cal_costadjustbill");
                commonParamName = COSTADJUSTBILLPARAM;
                break;
            default:
                q.and("1","<>","1");
                break;
        }
        // Only the default case leaves commonParamName null, so it skips the dimension filters.
        if(commonParamName == null || commonParamName.length == 0)
            return q;
        // Each later condition is added only when the user selected values; the index into
        // commonParamName picks the field path that matches this table.
        q.and(commonParamName[0], "in", materialIdContainer);
        q = setIds(storageOrgs, q, commonParamName[1]);
        q = setIds(warehouses, q, commonParamName[2]);
        q = setIds(locations, q, commonParamName[3]);
        q = setIds(projects, q, commonParamName[4]);
        q = setIds(invTypes, q, commonParamName[5]);
        q = setIds(invStatuss, q, commonParamName[6]);
        q = (warehouseGroupIds != null && warehouseGroupIds.size() != 0) ? q.and(commonParamName[7], "in",
                warehouseGroupIds) : q;
        q = (lotIds != null && lotIds.length != 0) ? q.and(commonParamName[8], "in", lotIds) : q;
        q = setIds(calRange, q, commonParamName[9]);
        q = (accountTypeContainer != null && accountTypeContainer.size() != 0) ? q.and(commonParamName[10], "in",
                accountTypeContainer) : q;
        q = setTracknumberIds(tracknumbers, q, commonParamName[11]);
        return q;
    }

    /**
     * Adds an "in" condition on the selected track numbers' primary keys under multiParamIdName; a
     * null or empty collection returns q unchanged.
     */
    private QFilter setTracknumberIds(DynamicObjectCollection tracknumbers, QFilter q, String multiParamIdName) {
        Set<Object> idContainer = new HashSet<>(16);
        if(tracknumbers == null || tracknumbers.size() == 0)
            return q;

        for (DynamicObject tracknumber : tracknumbers) {
            idContainer.add(tracknumber.getPkValue());
        }
        q = (tracknumbers != null) ? q.and(multiParamIdName, "in", idContainer) : q;
        return q;
    }

    /**
     * Finds the non-adjustment periods of the cost account's period type between the start and end
     * period, stores them in periods, and returns one opening row per material and period whose
     * quantity and cost come from the summed balance rows. container[0] receives the raw balance
     * rows for getTotalData. Every returned row has priorityOrder_first 0 and carries its opening
     * figures in periodinqtybak and periodinamountbak.
     */
    private DataSet getStartPeriod(Set<Long> materialIdContainer, List<Integer> periods, DataSet[] container) {
        // The period type comes from the calculation policy, so only periods of that calendar are
        // listed.
        DynamicObject costAccountInfo = QueryServiceHelper.queryOne("cal_bd_costaccount","calpolicy.periodtype",
                new QFilter[] { new QFilter("id", "=", costAccountObject.get("id")) });
        //构造期间条件，条件为：开始期间 <= 期间 <= 结束期间
        QFilter qBegin = new QFilter("periodyear*100+periodnumber", ">=", startPeriodValue);
        qBegin.and("periodyear*100+periodnumber", "<=", endPeriodValue);
        qBegin.and("periodtype", "=", costAccountInfo.get("calpolicy.periodtype"));
        // Adjustment periods are left out of the list.
        qBegin.and("isadjustperiod", "=", false);

        DynamicObjectCollection coll = QueryServiceHelper.query("bd_period", "id,periodyear,periodnumber",
                    new QFilter[] { qBegin }, "periodyear asc,periodnumber asc");
        // Each period number is added once; the query's ascending sort keeps the list in period
        // order.
        for (DynamicObject info : coll) {
            if(!periods.contains(info.getInt("periodyear") * 100 + info.getInt("periodnumber"))){
                periods.add(info.getInt("periodyear") * 100 + info.getInt("periodnumber"));
            }
        }
        // With no period in range the method returns here and container[0] is not set.
        if(periods.isEmpty()){
            return getDefaultEmptyDataSet();
        }
        // Old-balance columns: the ending figures of the row found for each period become that
        // period's opening figures, and the year receipt and issue columns travel along for
        // getTotalData; in new-balance mode getDataSet ignores this list and builds its own.
        String beginSelect = "material as currentMaterialId,periodendqty as periodbeginqty,periodendactualcost as periodbeginactualcost,yearinqty,yearinactualcost,yearissueqty,yearissueactualcost";
        container[0] =  getDataSet(materialIdContainer,isNewBalance?"cal_bal":"cal_balance",beginSelect);
        // Sums all dimension rows into one opening quantity and cost per material, year and month.
        DataSet balanceSet = container[0].copy().groupBy(new String[]{"currentMaterialId","year","month"}).sum("periodbeginqty").sum("periodbeginactualcost").finish();
        DataSet beginDataSet = null;
        // 为每个物料、每个期间构造一行期初为 0 的数据
        DataSet singleDataSet = QueryServiceHelper.queryDataSet(getClass().getName(), "cal_balance", "id", null, null, 1);
        // Each scaffold piece is built by selecting constant expressions from a copy of a one-row
        // id query of cal_balance, so each piece has as many rows as that query returns.
        List<DataSet> rest = new ArrayList<>(16);
        // Two materials and three periods give six pieces: the first becomes beginDataSet and the
        // other five are unioned onto it.
        for(Long currentMaterialId:materialIdContainer){
            for(int j = 0;j < periods.size();j++){
            	int periodNumber = periods.get(j);
            	int year = periodNumber/100;
            	int month = periodNumber%100;
                DataSet dataSet = singleDataSet.copy().select(
                        new String[]{year + " as year",month + " as month","0 as periodbeginqty","0 as periodbeginactualcost",currentMaterialId + " as currentMaterialId"});
                if(beginDataSet == null){
                    beginDataSet = dataSet;
                }else{
                    rest.add(dataSet);
                }
            }
        }
        DataSet[] restSet =  rest.toArray(new DataSet[rest.size()]);
        if(beginDataSet == null){
            return getDefaultEmptyDataSet();
        }
        beginDataSet = (restSet == null || restSet.length == 0)?beginDataSet:beginDataSet.union(restSet);
        if(beginDataSet != null) {
            // Left join on year, month and material, so a material and period with no balance row
            // still keeps its opening row.
            beginDataSet = beginDataSet.join(balanceSet, JoinType.LEFT).on("year", "year").on("month", "month").on("currentMaterialId","currentMaterialId").select(
                    new String[]{"year", "month","currentMaterialId"},
                    new String[]{"periodbeginqty", "periodbeginactualcost"}
            ).finish();

            // Shapes opening rows like document rows: receipts, issues and ending figures are 0,
            // and the opening figures move to the bak columns that seed the running balance.
            beginDataSet = beginDataSet.select(getPeriodBeginFinalSelects().split(","));
        }else{
            beginDataSet = balanceSet.select(getPeriodBeginFinalSelects().split(","));
        }
        beginDataSet = beginDataSet.addField("0","priorityOrder_first");
       return beginDataSet;
    }



    /**
     * Groups the running rows by material, year and period into one period total row. Receipts and
     * issues are summed, and the ending balance starts from the value minP picks from periodendqty
     * and periodendamount by priorityOrder_first, whose lowest value 0 belongs to the opening row.
     * Opening 10, a receipt of 5 and an issue of 3 give 10 + 5 - 3 = 12. The quantity and amount
     * show conditions then filter these totals.
     */
    private DataSet getPeriodTotal(DataSet startPeriodRest) {
    	DataSet periodTotalDataSet = startPeriodRest.copy().groupBy(new String[] { "currentMaterialId", "year", "period" })
                .sum("periodinqty")
                .sum("periodinamount").sum("periodoutqty").sum("periodoutamount").minP("priorityOrder_first",
                        "periodendqty").minP("priorityOrder_first", "periodendamount").finish().select(
                                new String[]{"currentMaterialId","year", "period", "periodinqty", "periodinamount",
		                "periodoutqty", "periodoutamount","periodendqty+periodinqty-periodoutqty as periodendqty","periodendamount+periodinamount-periodoutamount as periodendamount"})
                .select(getPeriodTotalFinalSelects().split(","));
        // Show conditions act on period totals only; document rows are trimmed to match in
        // getTotalData.
        periodTotalDataSet = filterByQtyCondition(periodTotalDataSet);
        periodTotalDataSet = filterByAmountCondition(periodTotalDataSet);
        return periodTotalDataSet;
    }

    /**
     * Returns the running rows with priorityOrder 0, period totals with priorityOrder 1 and
     * priorityOrder_first 1, and year totals with priorityOrder 1 and priorityOrder_first 2, as
     * one union. rows holds the raw balance rows from getStartPeriod and is read only in
     * old-balance mode.
     */
    private DataSet getTotalData(DataSet rows, DataSet startPeriodRest) {
        DataSet periodTotalDataSet = getPeriodTotal(startPeriodRest);
        String validPeriod = null;
        StringBuilder sb = new StringBuilder(16);
        // Collects year*100 + period of every surviving period total; period 6 of year Y enters
        // the list as Y*100+6.
        for (Row row : periodTotalDataSet.copy()) {
            int year = row.getInteger("year");
            int period = row.getInteger("period");
            int periodNumber = year * 100 + period;
            sb.append(periodNumber).append(",");
        }
        validPeriod = sb.toString();
        // Running rows stay when their period appears in any surviving period total, across all
        // materials; with none surviving, an always-false filter empties them.
        if(!StringUtils.isEmpty(validPeriod)){
            validPeriod = validPeriod.substring(0,validPeriod.length()-1);
            startPeriodRest = startPeriodRest.filter("year*100+period in (" + validPeriod + ")");
        }else{
            startPeriodRest = startPeriodRest.filter("1 <> 1");
        }
        DataSet yearInOutDataSet = null;
        // New-balance mode sums year receipts and issues from initial bills per material and year,
        // adding the cost differences to the costs.
        if(isNewBalance) {
        	String yearInfoSelectFields = "period.periodyear as year,entryentity.material as currentMaterialId,entryentity.yearinqty as yearinqty,entryentity.yearincost + entryentity.yearincostdiff as yearinactualcost,entryentity.yearissueqty as yearissueqty,entryentity.yearissuecost + entryentity.yearissuecostdiff as yearissueactualcost";
        	QFilter q = commonFilter("cal_initbill", materialIdContainer, null);
        	yearInOutDataSet = QueryServiceHelper.queryDataSet(getClass().getName(), "cal_initbill", yearInfoSelectFields,
			        new QFilter[] { q }, null).groupBy(new String[]{"currentMaterialId","year"}).sum("yearinqty").sum("yearinactualcost").sum("yearissueqty").sum("yearissueactualcost").finish();
        }else {
        	// 旧余额模式下从余额表汇总本年收发
        	// Only the balances carried into the start period: those of later periods repeat the earlier figures.
        	yearInOutDataSet = rows.filter("year*100+month = " + startPeriodValue).groupBy(new String[]{"currentMaterialId","year"}).sum("yearinqty").sum("yearinactualcost").sum("yearissueqty").sum("yearissueactualcost").finish();
        }

        // Year totals: period totals summed per material and year and tagged with the year's last
        // period, so they sort after that period's total.
        DataSet yearTotalDataSet = periodTotalDataSet.copy().groupBy(new String[]{"currentMaterialId","year"}).sum("periodinqty").sum("periodinamount")
                .sum("periodoutqty").sum("periodoutamount").max("period").finish();
        // Adds the year-to-date figures carried in from before the range; period receipts of 5 and
        // 7 with a carried yearinqty of 20 give a year receipt of 32, while the year row's ending
        // columns are 0.
        yearTotalDataSet = yearTotalDataSet.join(yearInOutDataSet, JoinType.LEFT)
                .on("year", "year").on("currentMaterialId","currentMaterialId")
                .select(new String[]{"currentMaterialId","year", "period", "0 as periodendqty",
                        "0 as periodendamount", "periodinqty+yearinqty as periodinqty",
                        "periodinamount+yearinactualcost as periodinamount",
                        "periodoutqty+yearissueqty as periodoutqty",
                        "periodoutamount+yearissueactualcost as periodoutamount"})
                .finish().select(getYearTotalFinalSelects().split(","));

        // Inside priorityOrder 0, opening rows keep priorityOrder_first 0 and document rows 1, as
        // set earlier.
        return startPeriodRest.addField("0","priorityOrder").union(periodTotalDataSet.addField("1","priorityOrder").addField("1","priorityOrder_first"))
                .union(yearTotalDataSet.addField("1","priorityOrder").addField("2","priorityOrder_first"));
    }


    /**
     * When cost-element detail is on and summary-only is off, each document row (priorityOrder 0,
     * priorityOrder_first 1) gets a subtotal label in costelementname, and its cost-element lines
     * are added as rows with priorityOrder 2 and priorityOrder_first 0. Every other row gets null
     * cost-element columns. Otherwise the input is returned unchanged.
     */
    private DataSet getDetailData(DataSet startAndYearAndPeriod) {
        if (showDetail && !onlyShowSumRow) {
            DataSet tempDataSet = startAndYearAndPeriod.copy();
            Set<Object> costAdjustEntryIds = new HashSet<>(16);
            for (Row row : tempDataSet) {
                Object entryId = row.get("entryid");
                String srcObject = row.getString("srcObject");
                // Entry ids are collected from cost record and cost adjustment rows. The
                // lookup then queries both detail tables by those ids.
                if (("costadjustbill".equals(srcObject) || "costrecord".equals(srcObject)) && entryId != null) {
                    costAdjustEntryIds.add(entryId);
                }
            }

            // Both detail tables are queried with the same id set; the join below also matches on
            // srcobject, which keeps a record's lines apart from an adjustment bill's lines that
            // share an entry id.
            DataSet costRecordDetailDataSet = groupQuery(costAdjustEntryIds,"cal_costrecord_detail",getCostRecordDetailSelects());
            DataSet adjustDetailDataSet = groupQuery(costAdjustEntryIds,"cal_costadjust_detail",getCostAdjustDetailSelects());
            // 合并两个明细表
            DataSet costRecordAndAdjustDetail = costRecordDetailDataSet.union(adjustDetailDataSet);
            // Each document row repeats once per matching cost-element line; a document without
            // lines keeps one row with null element columns from the left join, and
            // getDetailSelects moves each line's actualcost to the receipt or issue amount by
            // calbilltype.
            DataSet detailDataSet = startAndYearAndPeriod.copy().where("priorityOrder = 0 and priorityOrder_first = 1").join(costRecordAndAdjustDetail, JoinType.LEFT).on("entryid", "entryid")
                    .on("srcobject", "srcobject")
                    .select(getLeftSelects(), getRightSelects()).finish().select(getDetailSelects());


            // priorityOrder 2 marks cost-element rows, which queryAll later shows with period 0.
            detailDataSet = detailDataSet.addField("2","priorityOrder").addField("0","priorityOrder_first");
            // Opening and total rows get the four cost-element columns as nulls so all three sets
            // union with the same columns.
            DataSet sumDataSet = startAndYearAndPeriod.copy().where("priorityOrder <> 0 or priorityOrder_first <> 1")
                    .addNullField("costelementnumber").addNullField("costelementname")
                    .addNullField("costsubelementnumber").addNullField("costsubelementname");

            startAndYearAndPeriod = startAndYearAndPeriod.where("priorityOrder = 0 and priorityOrder_first = 1").addNullField("costelementnumber").addField(ResManager.loadKDString("'小计'", "StockDetailRptQueryPlugin_12",
                            "fi-cal-report",
                            new Object[0]), "costelementname").addNullField("costsubelementnumber").addNullField(
                    "costsubelementname")
                    .union(detailDataSet).union(sumDataSet);
        }
        return startAndYearAndPeriod;
    }

    /**
     * Queries tableName for the given entry ids in chunks of maxLimit and unions the chunks. Null
     * or empty ids return getDefaultEmptyDetail, which has the same columns as a real result and
     * no rows.
     */
    public DataSet groupQuery(Set<Object> ids, String tableName, String costRecordSelect) {
        // 按 maxLimit 分批查询
        if (ids == null || ids.size() == 0)
            return getDefaultEmptyDetail(costRecordSelect, tableName);

        List<Object> listIds = new ArrayList<>(ids);
        // Lists.partition yields sublists of at most maxLimit ids; 150000 ids become sublists of
        // 100000 and 50000.
        List<List<Object>> belowLimitIds = Lists.partition(listIds, maxLimit);
        List<DataSet> rest = new ArrayList<>(16);
        DataSet dataSet = null;
        for (List<Object> belowLimitAdjustId : belowLimitIds) {
            QFilter qFilter = new QFilter("entryid", "in", belowLimitAdjustId);
            DataSet currentCostDetail =
                    QueryServiceHelper.queryDataSet(getClass().getName(), tableName, costRecordSelect, new QFilter[] {qFilter}, null);
            if (dataSet == null) {
                dataSet = currentCostDetail;
            } else {
                rest.add(currentCostDetail);
            }
        }
        
        DataSet[] dataSets = rest.toArray(new DataSet[rest.size()]);
        if (dataSet == null) {
            return getDefaultEmptyDetail(costRecordSelect, tableName);
        }
        return dataSets.length != 0 ? dataSet.union(dataSets) : dataSet;
    }

    /**
     * Ending unit price expression: amount divided by quantity, or 0 when the quantity is 0; an
     * amount of 120 on quantity 12 gives 10.
     */
    private String getEndPriceSelect(String amount, String qty) {
        return "case when  " + qty + " = 0 then 0 else " + amount + "/" + qty + " end ";
    }
    /**
     * Receipt and issue price expression: the row's own unitprice when it and the quantity are
     * non-zero, 0 for zero quantity, otherwise amount divided by quantity. Total rows carry
     * unitprice 0, so a period receipt of 150 on quantity 10 shows 15.
     */
    private String getPriceSelect(String amount, String qty) {
        return "case when unitprice <> 0  and " + qty + " <> 0 then unitprice when " + qty + " = 0 then 0 else "
                + amount + "/" + qty + " end ";
    }
    /**
     * Picks the final sort keys from four inputs: topSumRow chooses the descending-priority top_
     * arrays or the ascending ones, an account type set of exactly {D} adds calbilltype, orderType
     * A puts bookdate before audittime, and printAll leads with currentMaterialId.
     */
    private DataSet topSumRow(DataSet dataSet)  {
        if(topSumRow){

            if (accountTypeContainer.size() == 1 && accountTypeContainer.contains("D")) {
                if ("A".equals(orderType)) {
                    logger.info("------------------"+orderType+"--bookdate-audittime");
                    logger.info("------------------"+printAll+"----------printAll---");
                    String[] orderFields;
                    if(printAll){
                        orderFields = top_standardCostOne_TYPE_BizFirst_Print;
                    }else{
                        orderFields = top_standardCostOne_TYPE_BizFirst;
                    }
                    return  dataSet.orderBy(orderFields);
                }else{
                logger.info("------------------"+orderType+"--audittime-bookdate");
                logger.info("------------------"+printAll+"----------printAll---");
                String[] orderFields;
                if(printAll){
                    orderFields = top_standardCostOne_TYPE_AuditFirst_Print;
                }else{
                    orderFields = top_standardCostOne_TYPE_AuditFirst;
                }
                return  dataSet.orderBy(orderFields);
                }
            }else{
                if ("A".equals(orderType)) {
                    logger.info("------------------"+orderType+"--bookdate-audittime");
                    logger.info("------------------"+printAll+"----------printAll---");

                    String[] orderFields;
                    if(printAll){
                        orderFields = top_standardCost_BizFirst_Print;
                    }else{
                        orderFields = top_standardCost_BizFirst;
                    }
                    return  dataSet.orderBy(orderFields);
                }else{
                logger.info("------------------"+orderType+"--audittime-bookdate");
                logger.info("------------------"+printAll+"----------printAll---");

                String[] orderFields;
                if(printAll){
                    orderFields = top_standardCost_AuditFirst_Print;
                }else{
                    orderFields = top_standardCost_AuditFirst;
                }
                return  dataSet.orderBy(orderFields);
                }
            }
        }else{
            if (accountTypeContainer.size() == 1 && accountTypeContainer.contains("D")) {
                if ("A".equals(orderType)) {
                    logger.info("------------------"+orderType+"--bookdate-audittime");
                    logger.info("------------------"+printAll+"----------printAll---");

                    String[] orderFields;
                    if(printAll){
                        orderFields = standardCostOne_TYPE_BizFirst_Print;
                    }else{
                        orderFields = standardCostOne_TYPE_BizFirst;
                    }
                    return  dataSet.orderBy(orderFields);
                }else{
                logger.info("------------------"+orderType+"--audittime-bookdate");
                logger.info("------------------"+printAll+"----------printAll---");

                String[] orderFields;
                if(printAll){
                    orderFields = standardCostOne_TYPE_AuditFirst_Print;
                }else{
                    orderFields = standardCostOne_TYPE_AuditFirst;
                }
                return  dataSet.orderBy(orderFields);
                }
            }
            else{
                if ("A".equals(orderType)) {
                    logger.info("------------------"+orderType+"--bookdate-audittime");
                    logger.info("------------------"+printAll+"----------printAll---");

                    String[] orderFields;
                    if(printAll){
                        orderFields = standardCost_BizFirst_Print;
                    }else{
                        orderFields = standardCost_BizFirst;
                    }
                    return  dataSet.orderBy(orderFields);
                }else{
                logger.info("------------------"+orderType+"--audittime-bookdate");
                logger.info("------------------"+printAll+"----------printAll---");

                String[] orderFields;
                if(printAll){
                    orderFields = standardCost_AuditFirst_Print;
                }else{
                    orderFields = standardCost_AuditFirst;
                }
                return  dataSet.orderBy(orderFields);
                }
            }
        }
    }

    /**
     * Runs the given select against tableName with an always-false 1<>1 filter, giving no rows but
     * the column names of a real detail query, so callers can union it.
     */
    private DataSet getDefaultEmptyDetail(String costRecordSelect, String tableName) {
        QFilter qFilter = QFilter.of("1<>1");
        DataSet costRecordDetailDataSet =
                QueryServiceHelper.queryDataSet(getClass().getName(), tableName, costRecordSelect, new QFilter[] {qFilter}, null);
        return costRecordDetailDataSet;
    }

    /**
     * Keeps period totals whose ending amount compares to zero as chosen: A equal, B not equal, C
     * greater, D less; an empty condition keeps every row.
     */
    private DataSet filterByAmountCondition(DataSet periodTotalDataSet) {
        if(StringUtils.isNotEmpty(amountShowCondition)){
            String sign = "";
            if ("A".equals(amountShowCondition)) {
                sign = "=";
            } else if ("B".equals(amountShowCondition)) {
                sign = "<>";
            } else if ("C".equals(amountShowCondition)) {
                sign = ">";
            } else if ("D".equals(amountShowCondition)) {
                sign = "<";
            }

            return periodTotalDataSet.filter("periodendamount " + sign + " 0");
        }else{
            return periodTotalDataSet;
        }
    }

    /**
     * Same comparison codes as the amount filter, applied to the period ending quantity.
     */
    private DataSet filterByQtyCondition(DataSet periodTotalDataSet) {
        if(StringUtils.isNotEmpty(qtyShowCondition)){
            String sign = "";
            if ("A".equals(qtyShowCondition)) {
                sign = "=";
            } else if ("B".equals(qtyShowCondition)) {
                sign = "<>";
            } else if ("C".equals(qtyShowCondition)) {
                sign = ">";
            } else if ("D".equals(qtyShowCondition)) {
                sign = "<";
            }
            return periodTotalDataSet.filter("periodendqty " + sign + " 0");
        }else{
            return periodTotalDataSet;
        }
    }

    /**
     * Sort keys for the running balance; they lack priorityOrder because that field is added only
     * later in getTotalData, and they always lead with currentMaterialId so each material's
     * running sum stays contiguous.
     */
    private String[] getCalperiodEndOrderByField() {
        if(accountTypeContainer.size() == 1 && accountTypeContainer.contains("D")){
            if ("A".equals(orderType)) {
                logger.info(orderType+"--------------------bookdate+audittime+"+accountTypeContainer);
                return standardCost_TYPE_BizFirst_OneOrder;
            }else{
                logger.info(orderType+"--------------------audittime+bookdate+"+accountTypeContainer);
                return standardCost_TYPE_AuditFirst_OneOrder;
            }
        }else{
            if ("A".equals(orderType)) {
                logger.info(orderType+"--------------------bookdate+audittime");
                return standardCost_BizFirst_OneOrder;
            }
            else{
                logger.info(orderType+"--------------------audittime+bookdate");
                return standardCost_AuditFirst_OneOrder;
            }

        }
    }


    /**
     * Adds an "in" condition on the selected objects' primary keys under multiParamIdName; a null
     * or empty selection returns q unchanged.
     */
    private QFilter setIds(DynamicObjectCollection multiParam, QFilter q, String multiParamIdName) {
        Set<Object> idContainer = new HashSet<>(16);
        if(multiParam == null || multiParam.size() == 0)
            return q;
        for (DynamicObject storageOrg : multiParam) {
            idContainer.add(storageOrg.getPkValue());
        }
        q = (multiParam != null) ? q.and(multiParamIdName, "in", idContainer) : q;
        return q;
    }

    /**
     * Fallback result: a bd_material query on id = 0 with the single column id, returned by
     * queryAll's early exits and by getDataSet and getStartPeriod when no period applies.
     */
    public DataSet getDefaultEmptyDataSet() {
        return QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_material", "id",
                new QFilter("id", "=", 0L).toArray(), null);
    }

    /**
     * Cost-element lines of adjustment bills: a null adjustamt reads as 0, and the fixed srcobject
     * makes the detail join match only rows tagged costadjustbill.
     */
    private String getCostAdjustDetailSelects() {
        StringBuilder select = new StringBuilder();
        select.append(
                "entryid,costelement.number as costelementnumber,costelement.name as costelementname,costsubelement.number as costsubelementnumber,costsubelement.name as costsubelementname,");
        select.append("case when adjustamt = null then 0 else adjustamt end as actualcost,");
        select.append("'costadjustbill' as srcobject");
        return select.toString();
    }

    /**
     * Cost-element lines of cost records: a null actualcost reads as 0, and srcobject 'costrecord'
     * makes the join match only cost record rows.
     */
    private String getCostRecordDetailSelects() {
        StringBuilder select = new StringBuilder();
        select.append(
                "entryid,costelement.number as costelementnumber,costelement.name as costelementname,costsubelement.number as costsubelementnumber,costsubelement.name as costsubelementname,");
        select.append("case when actualcost = null then 0 else actualcost end as actualcost,");
        select.append("'costrecord' as srcobject");
        return select.toString();
    }

    /**
     * Report columns in display order; rows whose period is 99 show 0, owner is repeated as
     * ownernumber, and the material head columns come from the material join.
     */
    private String getFinalSelects() {
        StringBuilder select = new StringBuilder();
        select.append("year,case when period = 99 then 0 else period end as period,bizdate,bookdate,audittime,isvoucher,");
        select.append("billno,calbilltype,billtype,comment,storageorgnumber,storageorgname,");
        select.append("ownertype,owner,owner as ownernumber,warehousenumber,warehousename,warehsgroupnumber,warehsgroupname,locationnumber,locationname,lot,");
        select.append("assist as assistproperty,projectname,");
        select.append("periodinqty,periodinamount,");
        select.append("periodoutqty,periodoutamount,");
        select.append("periodendqty,periodendamount,");
        // Unit prices are derived here, after the totals exist, from each row's own amount and
        // quantity.
        select.append(getPriceSelect("periodinamount", "periodinqty")).append(" as periodinprice,");
        select.append(getPriceSelect("periodoutamount", "periodoutqty")).append(" as periodoutprice,");
        select.append(getEndPriceSelect("periodendamount", "periodendqty")).append(" as periodendprice,");
        select.append(currencyId).append(" as currencyid,");
        if (showDetail && !onlyShowSumRow) {
            select.append(
                    "costelementnumber,costelementname,costsubelementnumber,costsubelementname,");
        }
        select.append("billid,bizentityobject,");
        select.append("currentMaterialId,");
        select.append("currentMaterialId as currentMateiralId,");
        select.append("priorityOrder,");
        select.append("priorityOrder_first,");
        select.append("head_materialnumber,");
        select.append("head_materialname,");
        select.append("head_baseunit,");
        select.append("head_model,");
        select.append("head_group,");
        select.append("head_precision,");
        return select.toString();
    }


    /**
     * Columns of a cost-element row: the line's actualcost becomes the receipt amount for IN and
     * the issue amount for OUT, ending columns are 0, and yearperiod is year*100 + period.
     */
    private String[] getDetailSelects() {
        StringBuilder select = new StringBuilder();
        select.append("year,period,bizdate,bookdate,audittime,isvoucher,");
        select.append("billno,calbilltype,billtype,comment,storageorgnumber,storageorgname,ownername,");
        select.append(
                "warehousenumber,warehousename,warehsgroupnumber,warehsgroupname,locationnumber,locationname,lot,");
        select.append("assist,projectname,tracknumber,entryid,srcobject,");
        select.append("periodinqty,case when calbilltype = 'IN' then actualcost else 0 end as periodinamount,");
        select.append("periodoutqty,case when calbilltype = 'OUT' then actualcost else 0 end as periodoutamount,");
        select.append("0 as periodendqty,0 as periodendamount,");
        select.append("billid,bizentityobject,");
        select.append("currentMaterialId,");
        select.append("year * 100 + period as yearperiod,");
        select.append(
                "costelementnumber,costelementname,costsubelementnumber,costsubelementname");
        return select.toString().split(",");
    }

    /**
     * Columns taken from the detail side of the cost-element join.
     */
    private String[] getRightSelects() {
        StringBuilder select = new StringBuilder();
        select.append("costelementnumber,costelementname,costsubelementnumber,costsubelementname,");
        select.append("actualcost");
        return select.toString().split(",");
    }

    /**
     * Columns kept from the document side of the cost-element join; yearperiod is derived as
     * year*100 + period.
     */
    private String[] getLeftSelects() {
        StringBuilder select = new StringBuilder();
        select.append("year,period,bizdate,bookdate,audittime,isvoucher,");
        select.append("billno,calbilltype,billtype,comment,storageorgnumber,storageorgname,ownername,");
        select.append(
                "warehousenumber,warehousename,warehsgroupnumber,warehsgroupname,locationnumber,locationname,lot,");
        select.append("assist,projectname,entryid,srcobject,");
        select.append("periodinqty,periodinamount,");
        select.append("periodoutqty,periodoutamount,");
        select.append("periodendqty,periodendamount,");
        select.append("billid,bizentityobject,");
        select.append("currentMaterialId,");
        select.append("year * 100 + period as yearperiod");
        return select.toString().split(",");
    }

    /**
     * Shapes year total rows like document rows: document fields are null, owner and unitprice are
     * 0, and billtype holds the localized year-total label.
     */
    private String getYearTotalFinalSelects() {
        
        String s = ResManager.loadKDString("本年合计", "StockDetailRptQueryPlugin_16", "fi-cal-report",
                new Object[0]);
        StringBuilder select = new StringBuilder();
        select.append("year as year,");
        select.append("period,");

        // bizdate,bookdate,audittime,isvoucher ...
        select.append("null as bizdate,null as bookdate,null as audittime,'0' as isvoucher,");
        select.append("null as billno,null as calbilltype,'").append(s)
                .append("' as billtype,null as comment,null as ownertype,0 as owner,null as storageorgnumber,null as storageorgname,");

        select.append(
                "null as warehousenumber,null as warehousename,null as warehsgroupnumber,null as warehsgroupname,");
        select.append("null as locationnumber,null as locationname,null as lot,");
        select.append("null as assist,null as projectname,null as tracknumber,null as entryid,null as srcobject,");
        select.append("periodinqty as periodinqty,periodinamount as periodinamount,");
        select.append("periodoutqty as periodoutqty,periodoutamount as periodoutamount,");
        select.append("periodendqty as periodendqty,periodendamount as periodendamount,");
        select.append("0 as unitprice,");
        select.append("0 as billid,null as bizentityobject");

        select.append(",currentMaterialId");
        return select.toString();
    }

    /**
     * Shapes period total rows like document rows: document fields are null, owner and unitprice
     * are 0, and billtype holds the localized period-total label.
     */
    private String getPeriodTotalFinalSelects() {
        String s = ResManager.loadKDString("本期合计", "StockDetailRptQueryPlugin_15", "fi-cal-report",
                new Object[0]);
        StringBuilder select = new StringBuilder();
        select.append(
                "year as year,period as period,null as bizdate,null as bookdate,null as audittime,'0' as isvoucher,");
        select.append("null as billno,null as calbilltype,'").append(s)
                .append(
                        "' as billtype,null as ownertype,null as comment,0 as owner,null as storageorgnumber,null as storageorgname,");
        select.append(
                "null as warehousenumber,null as warehousename,null as warehsgroupnumber,null as warehsgroupname,null as locationnumber,null as locationname,null as lot,");
        select.append(
                "null as assist,null as projectname,null as tracknumber,null as entryid,null as srcobject,");
        select.append("periodinqty as periodinqty,periodinamount as periodinamount,");
        select.append("periodoutqty as periodoutqty,periodoutamount as periodoutamount,");
        select.append("periodendqty as periodendqty,periodendamount as periodendamount,");
        select.append("0 as unitprice,");
        select.append("0 as billid,null as bizentityobject");

        select.append(",currentMaterialId");
        return select.toString();
    }

    /**
     * Document columns carried through the running-balance select; the ending figures, unitprice,
     * ids and priorityOrder_first are appended in queryAll.
     */
    private String getTempSelects() {
        StringBuilder select = new StringBuilder();
        select.append("year,period,bizdate,bookdate,audittime,isvoucher,");
        select.append("billno,calbilltype,billtype,comment,ownertype,owner,storageorgnumber,storageorgname,");
        select.append(
                "warehousenumber,warehousename,warehsgroupnumber,warehsgroupname,locationnumber,locationname,lot,");
        select.append("assist,projectname,tracknumber,entryid,srcobject,");
        select.append("periodinqty,periodinamount,");
        select.append("periodoutqty,periodoutamount");
        return select.toString();
    }

    /**
     * Opening rows: month becomes period, every receipt, issue and ending column is 0, the opening
     * quantity and cost go to periodinqtybak and periodinamountbak, and billtype holds the
     * localized opening-balance label.
     */
    private String getPeriodBeginFinalSelects() {
        String s = ResManager.loadKDString("期初余额", "StockDetailRptQueryPlugin_14", "fi-cal-report",
                new Object[0]);
        StringBuilder select = new StringBuilder();
        select.append(
                "year as year,month as period,null as bizdate,null as bookdate,null as audittime,'0' as isvoucher,");
        select.append("null as billno,null as calbilltype,'").append(s).append(
                "' as billtype,null as comment,null as ownertype,0 as owner,null as storageorgnumber,null as storageorgname,");
        select.append(
                "null as warehousenumber,null as warehousename,");
        select.append(
                "null as warehsgroupnumber,null as warehsgroupname,null as locationnumber,null as locationname,null as lot,");
        select.append("null as assist,null as projectname,null as tracknumber,");
        select.append("0 as periodinqty,0 as periodinamount,");
        select.append("0 as periodoutqty,0 as periodoutamount,");
        select.append("0 as periodendqty,0 as periodendamount,");
        select.append("0 as unitprice,");
        select.append("periodbeginqty as periodinqtybak,periodbeginactualcost as periodinamountbak,");
        select.append(
                "0 as billid,null as bizentityobject,null as entryid,null as srcobject");

        select.append(",currentMaterialId");
        return select.toString();
    }

    /**
     * Columns of a cost record line: IN lines give receipt quantity and amount, OUT lines give
     * issue quantity and amount, and account type D uses standard cost instead of actual cost in
     * both amounts and unitprice. periodinqtybak and periodinamountbak repeat the receipt values
     * for the running balance.
     */
    private String getCostRecordSelects() {
        StringBuilder select = new StringBuilder();
            select.append("period.periodyear as year,period.periodnumber as period,bizdate as bizdate,bookdate,auditdate as audittime,case when isvoucher = '1' then '1' else '0' end  as isvoucher,");
            select.append("billno as billno,calbilltype as calbilltype,billtype.name as billtype,comment as comment,");
            select.append("entry.ownertype as ownertype,entry.owner as owner,");
            select.append("storageorgunit.number as storageorgnumber,storageorgunit.name as storageorgname,");
            select.append("entry.warehouse.number as warehousenumber,entry.warehouse.name as warehousename,");
            select.append("entry.warehouse.group.number as warehsgroupnumber,entry.warehouse.group.name as warehsgroupname,entry.location.number as locationnumber,entry.location.name as locationname,entry.lot as lot,");
            select.append(
                    "entry.assist as assist,entry.project.name as projectname,entry.tracknumber.number as tracknumber,");
            // An IN line of quantity 4 and actual cost 40 on a non-D account gives periodinqty 4,
            // periodinamount 40, both issue columns 0, and the same 4 and 40 in the bak columns.
            select.append("case when calbilltype = 'IN' then entry.baseqty else 0 end as periodinqty,");
            select.append("case when calbilltype = 'IN' and entry.accounttype != 'D' then entry.actualcost ");
            select.append(" when calbilltype = 'IN' and entry.accounttype = 'D' then entry.standardcost  ");
            select.append(" else 0 end as periodinamount,");
            select.append("case when calbilltype = 'OUT' then entry.baseqty else 0 end as periodoutqty,");
            select.append("case when calbilltype = 'OUT' and entry.accounttype != 'D' then entry.actualcost ");
            select.append("when calbilltype = 'OUT' and entry.accounttype = 'D' then entry.standardcost ");
            select.append(
                    "else 0 end as periodoutamount, ");
            select.append("0 as periodendqty,0 as periodendamount,");

            select.append("case when entry.accounttype = 'D' then entry.unitstandardcost else entry.unitactualcost end as unitprice,");
            select.append("case when calbilltype = 'IN' then entry.baseqty else 0 end as periodinqtybak,");
            select.append("case when calbilltype = 'IN' and entry.accounttype != 'D' then entry.actualcost ");
            select.append(" when calbilltype = 'IN' and entry.accounttype = 'D' then entry.standardcost  ");
            select.append(" else 0 end as periodinamountbak,");
            select.append("id as billid,'cal_costrecord_subentity' as bizentityobject,entry.id as entryid,'costrecord' as srcobject");

            select.append(",entry.material as currentMaterialId");
        return select.toString();
    }

    /**
     * Columns of adjustment bill lines: biztype A maps to IN and any other value to OUT,
     * quantities are always 0, and adjustamt counts as an amount only on D lines whose difftype is
     * not B and createtype is not C1, or on non-D lines whose difftype is B.
     */
    private String getCostAdjustSelects() {
        String s = ResManager.loadKDString("成本调整单", "StockDetailRptQueryPlugin_13", "fi-cal-report",
                new Object[0]);
        StringBuilder select = new StringBuilder();
            select.append("period.periodyear as year,period.periodnumber as period,bizdate as bizdate,bookdate,auditdate as audittime,case when isvoucher = '1' then '1' else '0' end  as isvoucher,");
            select.append("billno as billno,case when biztype = 'A' then 'IN' else 'OUT' end as calbilltype,'").append(s)
                    .append(
                            "' as billtype,remark as comment,entryentity.ownertype as ownertype,entryentity.owner,");
            select.append(
                    "entryentity.storageorgunit.number as storageorgnumber,entryentity.storageorgunit.name as storageorgname,");
            select.append(
                    "entryentity.warehouse.number as warehousenumber,entryentity.warehouse.name as warehousename,");
            select.append("entryentity.warehouse.group.number as warehsgroupnumber,entryentity.warehouse.group.name as warehsgroupname,entryentity.location.number as locationnumber,entryentity.location.name as locationname,entryentity.lot as lot,");

            select.append(
                    "entryentity.assist as assist,entryentity.project.name as projectname,entryentity.tracknumber.number as tracknumber,");
            // 成本调整单上的调整金额直接作为金额处理。
            select.append(" 0 as periodinqty,case when biztype = 'A' and entryentity.accounttype = 'D' and difftype <> 'B' and createtype <> 'C1' then entryentity.adjustamt ");
            select.append(" when biztype = 'A' and entryentity.accounttype <> 'D' and difftype = 'B' then entryentity.adjustamt else 0 end as periodinamount,");
            select.append("0 as periodoutqty,case when biztype = 'B' and entryentity.accounttype = 'D' and difftype <> 'B' and createtype <> 'C1' then entryentity.adjustamt ");
            select.append(" when biztype = 'B' and entryentity.accounttype <> 'D' and difftype = 'B' then entryentity.adjustamt  else 0 end as periodoutamount,");
            select.append("0 as periodendqty,0 as periodendamount,");

            select.append("0 as unitprice,");
            // The running ending amount adds this bak column, which takes adjustamt for every
            // biztype A line whatever its account type or difftype.
            select.append("0 as periodinqtybak,case when biztype = 'A' then entryentity.adjustamt else 0 end as periodinamountbak,");
            select.append("id as billid,'cal_costadjust_subentity' as bizentityobject,entryentity.id as entryid,'costadjustbill' as srcobject");

            select.append(",entryentity.material as currentMaterialId");
        return select.toString();
    }

    /**
     * Standard cost difference lines share the adjustment bill layout and srcobject
     * 'costadjustbill'; adjustamt counts as a receipt or issue amount only on account type D lines
     * whose createtype is not C1, and non-D lines give 0.
     */
    private String getStdDiffSelects() {
        String s = ResManager.loadKDString("标准成本差异单", "StockDetailRptQueryPlugin_23", "fi-cal-report",
                new Object[0]);
        StringBuilder select = new StringBuilder();
        select.append("period.periodyear as year,period.periodnumber as period,bizdate as bizdate,bookdate,auditdate as audittime,case when isvoucher = '1' then '1' else '0' end  as isvoucher,");
        select.append("billno as billno,case when biztype = 'A' then 'IN' else 'OUT' end as calbilltype,'").append(s)
                .append(
                        "' as billtype,remark as comment,entryentity.ownertype as ownertype,entryentity.owner,");
        select.append(
                "entryentity.storageorgunit.number as storageorgnumber,entryentity.storageorgunit.name as storageorgname,");
        select.append(
                "entryentity.warehouse.number as warehousenumber,entryentity.warehouse.name as warehousename,");
        select.append("entryentity.warehouse.group.number as warehsgroupnumber,entryentity.warehouse.group.name as warehsgroupname,entryentity.location.number as locationnumber,entryentity.location.name as locationname,entryentity.lot as lot,");


        select.append(
                "entryentity.assist as assist,entryentity.project.name as projectname,entryentity.tracknumber.number as tracknumber,");

        // 标准成本差异单这边直接计算差异金额
        select.append(" 0 as periodinqty,case when biztype = 'A' and entryentity.accounttype = 'D' and createtype <> 'C1' then entryentity.adjustamt ");
        select.append(" when biztype = 'A' and entryentity.accounttype <> 'D' then 0 else 0 end as periodinamount,");
        select.append("0 as periodoutqty,case when biztype = 'B' and entryentity.accounttype = 'D' and createtype <> 'C1' then entryentity.adjustamt ");
        select.append(" when biztype = 'B' and entryentity.accounttype <> 'D' then 0  else 0 end as periodoutamount,");
        select.append("0 as periodendqty,0 as periodendamount,");

        select.append("0 as unitprice,");
        select.append("0 as periodinqtybak,case when biztype = 'A' then entryentity.adjustamt else 0 end as periodinamountbak,");
        // bizentityobject 'cal_stdcostdiffbill' is what tells these rows apart from adjustment
        // bill rows, since both use the same srcobject.
        select.append("id as billid,'cal_stdcostdiffbill' as bizentityobject,entryentity.id as entryid,'costadjustbill' as srcobject");

        select.append(",entryentity.material as currentMaterialId");
        return select.toString();
    }
}
