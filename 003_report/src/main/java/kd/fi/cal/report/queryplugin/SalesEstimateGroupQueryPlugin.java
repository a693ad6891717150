/*
 * Reports outbound cost records of one cost account per period: outbound and written-off quantity
 * and amount, plus opening and closing balances, keyed by material and one grouping dimension,
 * followed by per-period subtotal rows and a grand total. query calls init first, which copies the
 * filter into fields that every dataset builder and getBaseFilter read. Three source datasets that
 * share one column layout are unioned, spread over every period of the range, rolled into running
 * balances and topped up with initial-balance records. getColumns builds grid columns whose keys
 * match those aliases. Extension grouping fields found by cacheExFields travel through every
 * select, group and join.
 */
package kd.fi.cal.report.queryplugin;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.Tips;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TextProp;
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
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.util.ReportUtil;

/**
 * Filter values, grouping settings and extension-field caches live in instance fields. init and
 * cacheExFields fill them, and the query and column builders read them afterwards.
 */
public class SalesEstimateGroupQueryPlugin extends AbstractReportListDataPlugin{

    /**
     * Receives the diagnostic text that query builds when a step throws.
     */
    private static final Log logger = LogFactory.getLog(SalesEstimateGroupQueryPlugin.class);

    /**
     * Raw filter of the current query. getBaseFilter also reads extension filter values from it by
     * key.
     */
    private FilterInfo filterInfo;
    private DynamicObject filter_costAccount;
    private DynamicObject filter_startPeriod;
    /**
     * Id of the start period. It is stamped onto opening-balance rows so they meet the first
     * period row of the range.
     */
    private long startPeriodId;
    private DynamicObject filter_endPeriod;
    /**
     * Periods are compared as year*100+number, so year 2024 period 3 becomes 202403. The same
     * formula appears in every period condition and in the period text column.
     */
    private int filter_startPeriodNumber;
    private int filter_endPeriodNumber;
    /**
     * When set, addOwnerNameDataSet labels the period column with the whole range.
     */
    private boolean isGroupByPeriod;
    /**
     * Either a built-in letter A to H or the key of an extension field. init and the column
     * builders branch on it.
     */
    private String groupType;
    /**
     * Grouping columns chosen by init for the group type. getGroupBys prefixes them with period,
     * periodid and calorg.
     */
    private String groupByCols;
    /**
     * Placeholders for the grouping columns, used in subtotal and total rows where those columns
     * have no single value.
     */
    private String selectField;
    /**
     * Sort order for the running balance: grouping key first and period last, so the rows of one
     * key sit in period order. addSumAndTotalDataSet later replaces it with period alone.
     */
    private String[] orderByCol = null;
    /**
     * Extra PreRowValue equality appended to the running-balance expressions. A balance then
     * carries over from the previous row only when the grouping dimension also matches. It stays
     * empty for group A, where material alone is the key.
     */
    private String strcatlot = "";
    /**
     * End date of the end period. Outbound and initial records booked after it are excluded.
     */
    private Date filter_endDate;

    /**
     * Select fragment for extension fields. Each item ends in a comma, so the fragment can sit
     * directly before the measure columns.
     */
    private StringBuilder exFieldAsField = new StringBuilder();
    /**
     * Extension field names, each preceded by a comma, appended after BASESTR or BASESTR_NO_PERIOD
     * in group and select lists.
     */
    private StringBuilder exFieldStr = new StringBuilder();
    /**
     * Extension field names used as extra join keys and to decide which columns to hide.
     */
    private Set<String> exFieldSet = new HashSet<>(16);
    /**
     * Maps each report filter key (field name plus _filter) to the kind of filter control. That
     * kind decides how getBaseFilter turns the filter value into a condition.
     */
    private Map<String, String> exFieldTypeMap = new HashMap<>(16);
    /**
     * Maps the same filter keys to the record field path, prefixed with the entry name for
     * entry-level fields.
     */
    private Map<String, String> exFieldFilterMap = new HashMap<>(16);

    /**
     * Local currency id written into every row as currencyid for the price and amount columns.
     */
    private long currencyId;
    /**
     * Owner type chosen in the header. It selects which multi-select filter supplies
     * filter_ownerFrom.
     */
    private String filter_ownertype;
    private DynamicObjectCollection filter_ownerFrom;
    private DynamicObjectCollection filter_storageOrg;
    private DynamicObjectCollection filter_warehouse;
    private DynamicObjectCollection filter_location;
    private DynamicObjectCollection filter_materialFrom;
    private DynamicObject filter_materialTo;
    private DynamicObjectCollection filter_customer;
    private DynamicObjectCollection filter_tracknumber;
    /**
     * Warehouse group ids from ReportUtil. An empty set adds no condition.
     */
    private Set<Long> warehsGroupSet = new HashSet<>(8);

    /**
     * Captions are LocaleString fields built when the instance is created, each from the localized
     * resource string returned by the getter above it.
     */
    private String getLocale_baseUnit() {
        return ResManager.loadKDString("基本单位", "SalesEstimateGroupQueryPlugin_0", "fi-cal-report");
    }
    private LocaleString locale_baseUnit = new LocaleString(getLocale_baseUnit());

    private String getLocal_beforeperiod() {
        return ResManager.loadKDString("期初", "SalesEstimateGroupQueryPlugin_1", "fi-cal-report");
    }
    private LocaleString local_beforeperiod = new LocaleString(getLocal_beforeperiod());

    private String getLocal_periodOut() {
        return ResManager.loadKDString("出库", "SalesEstimateGroupQueryPlugin_2", "fi-cal-report");
    }
    private LocaleString local_periodout = new LocaleString(getLocal_periodOut());

    private String getLocal_periodWriteoff() {
        return ResManager.loadKDString("已核销", "SalesEstimateGroupQueryPlugin_3", "fi-cal-report");
    }
    private LocaleString local_periodwriteoff = new LocaleString(getLocal_periodWriteoff());

    private String getLocal_periodNotWriteoff() {
        return ResManager.loadKDString("未核销", "SalesEstimateGroupQueryPlugin_4", "fi-cal-report");
    }
    private LocaleString local_periodnotwriteoff = new LocaleString(getLocal_periodNotWriteoff());

    private String getLocal_periodEnd() {
        return ResManager.loadKDString("结存", "SalesEstimateGroupQueryPlugin_5", "fi-cal-report");
    }
    private LocaleString local_periodend = new LocaleString(getLocal_periodEnd());

    private String getLocale_qty() {
        return ResManager.loadKDString("数量", "SalesEstimateGroupQueryPlugin_6", "fi-cal-report");
    }
    private LocaleString locale_qty = new LocaleString(getLocale_qty());

    private String getLocale_price() {
        return ResManager.loadKDString("单价", "SalesEstimateGroupQueryPlugin_7", "fi-cal-report");
    }
    private LocaleString locale_price = new LocaleString(getLocale_price());

    private String getLocale_amount() {
        return ResManager.loadKDString("金额", "SalesEstimateGroupQueryPlugin_8", "fi-cal-report");
    }
    private LocaleString locale_amount = new LocaleString(getLocale_amount());

    private String getLocale_currency() {
        return ResManager.loadKDString("币别", "SalesEstimateGroupQueryPlugin_9", "fi-cal-report");
    }
    private LocaleString locale_currency = new LocaleString(getLocale_currency());

    /**
     * One column width shared by every column this plugin creates.
     */
    private static final LocaleString width = new LocaleString("100px");

    private String getLocale_storageOrgNum() {
        return ResManager.loadKDString("库存组织编码", "SalesEstimateGroupQueryPlugin_10", "fi-cal-report");
    }
    private LocaleString locale_storageOrgNum = new LocaleString(getLocale_storageOrgNum());

    private String getLocale_storageOrgName() {
        return ResManager.loadKDString("库存组织名称", "SalesEstimateGroupQueryPlugin_11", "fi-cal-report");
    }
    private LocaleString locale_storageOrgName = new LocaleString(getLocale_storageOrgName());

    private String getLocale_warehouseNum() {
        return ResManager.loadKDString("仓库编码", "SalesEstimateGroupQueryPlugin_12", "fi-cal-report");
    }
    private LocaleString locale_warehouseNum = new LocaleString(getLocale_warehouseNum());

    private String getLocale_warehouseName() {
        return ResManager.loadKDString("仓库名称", "SalesEstimateGroupQueryPlugin_13", "fi-cal-report");
    }
    private LocaleString locale_warehouseName = new LocaleString(getLocale_warehouseName());

    private String getLocale_WarehouseGroupNum() {
        return ResManager.loadKDString("仓库分组编码", "StockGatherRptQueryPlugin_41", "fi-cal-report");
    }
    private LocaleString locale_warehouseGroupNum = new LocaleString(getLocale_WarehouseGroupNum());

    private String getLocale_WarehouseGroupName() {
        return ResManager.loadKDString("仓库分组名称", "StockGatherRptQueryPlugin_42", "fi-cal-report");
    }
    private LocaleString locale_warehouseGroupName = new LocaleString(getLocale_WarehouseGroupName());

    private String getLocale_ownerType() {
        return ResManager.loadKDString("货主类型", "SalesEstimateGroupQueryPlugin_22", "fi-cal-report");
    }
    private LocaleString locale_ownerType = new LocaleString(getLocale_ownerType());

    private String getLocale_ownerNum() {
        return ResManager.loadKDString("货主编码", "SalesEstimateGroupQueryPlugin_14", "fi-cal-report");
    }
    private LocaleString locale_ownerNum = new LocaleString(getLocale_ownerNum());

    private String getLocale_ownerName() {
        return ResManager.loadKDString("货主名称", "SalesEstimateGroupQueryPlugin_15", "fi-cal-report");
    }
    private LocaleString locale_ownerName = new LocaleString(getLocale_ownerName());

    private String getLocale_customerNum() {
        return ResManager.loadKDString("客户编码", "SalesEstimateGroupQueryPlugin_16", "fi-cal-report");
    }
    private LocaleString locale_customerNum = new LocaleString(getLocale_customerNum());

    private String getLocale_customerName() {
        return ResManager.loadKDString("客户名称", "SalesEstimateGroupQueryPlugin_17", "fi-cal-report");
    }
    private LocaleString locale_customerName = new LocaleString(getLocale_customerName());
    private String getLocale_materialNum() {
        return ResManager.loadKDString("物料编码", "StockGatherRptQueryPlugin_18", "fi-cal-report");
    }
    private LocaleString locale_materialNum = new LocaleString(getLocale_materialNum());

    private String getLocale_materialName() {
        return ResManager.loadKDString("物料名称", "StockGatherRptQueryPlugin_19", "fi-cal-report");
    }
    private LocaleString locale_materialName = new LocaleString(getLocale_materialName());

    private String getLocale_lotName() {
        return ResManager.loadKDString("批号", "StockGatherRptQueryPlugin_20", "fi-cal-report");
    }
    private LocaleString locale_lotName = new LocaleString(getLocale_lotName());

    private String getLocale_trackName() {
        return ResManager.loadKDString("跟踪号", "StockGatherRptQueryPlugin_21", "fi-cal-report");
    }
    private LocaleString locale_trackName = new LocaleString(getLocale_trackName());

    /**
     * Dimension columns that every dated source groups by and keeps, including period and
     * periodid. The extension fields follow through exFieldStr.
     */
    public static final  String BASESTR = "calorg,ownertype,owner,lot,tracknumber,period,periodid,materialid,materialname,materialnumber,baseunitid,qtyprecision,customerid,"
            + "customernumber,customername,storageorgid,storageorgnumber,storageorgname,warehouseid,warehousenumber,warehousename," +
            "warehsgroupid,warehsgroupnumber,warehsgroupname";

    /**
     * The same columns without period and periodid. Opening balances use this list because they
     * are summed over all earlier periods and then stamped with the start period.
     */
    public static final String BASESTR_NO_PERIOD = "calorg,ownertype,owner,lot,tracknumber,materialid,materialname,materialnumber,baseunitid,qtyprecision,customerid,"
            + "customernumber,customername,storageorgid,storageorgnumber,storageorgname,warehouseid,warehousenumber,warehousename,"
            + "warehsgroupid,warehsgroupnumber,warehsgroupname";

    private String getLocale_model() {
        return ResManager.loadKDString("规格型号", "StockGatherRptQueryPlugin_19", "fi-cal-report");
    }

    /**
     * Runs the pipeline in a fixed order. init must come first because each builder reads its
     * fields, and the three sources are unioned and balanced before subtotals are taken from the
     * result.
     */
    @Override
    public DataSet query(ReportQueryParam param, Object arg) throws Throwable {
        try {
            init(param);
            DataSet periodoutDataSet = getPeriodOutDataSet();
            DataSet periodwriteoffDataSet = getPeriodWriteoffDataSet();
            DataSet beforePeriodDataSet = getBeforePeriodDataSet();
            DataSet dataSet = unionAllDataset(periodoutDataSet, periodwriteoffDataSet, beforePeriodDataSet);
            dataSet = addSumAndTotalDataSet(dataSet);
            dataSet = addOwnerNameDataSet(dataSet);
            return dataSet;
        }catch (Exception e) {
            // A KDBizException contributes only its message, while other exceptions add one line
            // per stack frame. The text is logged at info level and the same exception is rethrown
            // unchanged.
            StringBuilder sBuilder = new StringBuilder("SalesEstimateGroupQueryPlugin=?");
            if (e instanceof KDBizException) {
                if (e.getMessage() != null) {
                    sBuilder.append(e.getMessage());
                }
            } else {
                if (e.getMessage() != null) {
                    sBuilder.append(e.getMessage()).append("\n");
                }
                StackTraceElement[] errs = e.getStackTrace();
                for (StackTraceElement err : errs) {
                    sBuilder.append(err.toString()).append("\n");
                }
            }
            logger.info(sBuilder.toString());
            throw e;
        }
    }

    /**
     * Reads the filter into fields. startperiod, endperiod, localcurrency and grouptype are
     * dereferenced or switched on without a null check, so they must be set. Example: start year
     * 2024 number 1 and end year 2024 number 6 give 202401 and 202406.
     */
    private void init(ReportQueryParam param) {
        filterInfo = param.getFilter();
        filter_costAccount = filterInfo.getDynamicObject("costaccount");
        filter_startPeriod = filterInfo.getDynamicObject("startperiod");
        startPeriodId = filter_startPeriod.getLong("id");
        filter_endPeriod = filterInfo.getDynamicObject("endperiod");
        filter_startPeriodNumber = filter_startPeriod.getInt("periodyear") * 100 + filter_startPeriod.getInt("periodnumber");
        filter_endPeriodNumber = filter_endPeriod.getInt("periodyear") * 100 + filter_endPeriod.getInt("periodnumber");
        filter_endDate = filter_endPeriod.getDate("enddate");
        isGroupByPeriod = filterInfo.getBoolean("groupbyperiod");
        groupType = filterInfo.getString("grouptype");

        // Only the three listed owner types pick an owner list. Any other or empty type leaves
        // filter_ownerFrom as it was for the owner filter in getBaseFilter.
        filter_ownertype = (String) filterInfo.getValue("ownertypehead");
        if (StringUtils.isNotEmpty(filter_ownertype)){
            if ("bos_org".equals(filter_ownertype)) {
                filter_ownerFrom = filterInfo.getDynamicObjectCollection("mulowner");
            } else if ("bd_supplier".equals(filter_ownertype)) {
                filter_ownerFrom = filterInfo.getDynamicObjectCollection("mulsupplierownerfrom");
            } else if ("bd_customer".equals(filter_ownertype)) {
                filter_ownerFrom = filterInfo.getDynamicObjectCollection("mulcustomerownerfrom");
            }
        }

        filter_storageOrg = filterInfo.getDynamicObjectCollection("mulstorageorg");
        warehsGroupSet = ReportUtil.getWarehsGroupSet(filterInfo);
        filter_warehouse = filterInfo.getDynamicObjectCollection("mulwarehouse");
        filter_location = filterInfo.getDynamicObjectCollection("mullocation");
        filter_materialFrom = filterInfo.getDynamicObjectCollection("mulmaterial");
        filter_materialTo = filterInfo.getDynamicObject("materialto");
        filter_customer = filterInfo.getDynamicObjectCollection("mulcustomer");
        filter_tracknumber = filterInfo.getDynamicObjectCollection("multracknum");
        currencyId = filterInfo.getDynamicObject("localcurrency").getLong("id");

        // Fills the extension-field caches before any select list is built. A group type that is
        // not a letter works as a column name only if it is one of these fields.
        cacheExFields();

        // Each case fixes the grouping columns, their placeholders, the sort order and the extra
        // carry-over condition. For C, rows sort by material, warehouse, then period, and a
        // balance carries over only when both material and warehouse equal the previous row's.
        switch (groupType) {
            case "A":
                groupByCols = "materialid,materialname,materialnumber,baseunitid,qtyprecision";
                selectField = "null as materialid, null as materialname";
                orderByCol = new String[]{"materialid", "period"};
                break;
            case "B":
                groupByCols = "materialid,materialname,storageorgid,storageorgnumber,storageorgname,materialnumber,baseunitid,qtyprecision";
                selectField = "null as materialid, null as materialname, null as storageorgid, null as storageorgnumber, null as storageorgname";
                orderByCol = new String[]{"materialid", "storageorgid", "period"};
                strcatlot = " and PreRowValue(storageorgid) = storageorgid ";
                break;
            case "C":
                groupByCols = "materialid,materialname,warehouseid,warehousenumber,warehousename,materialnumber,baseunitid,qtyprecision";
                selectField = "null as materialid, null as materialname, null as warehouseid, null as warehousenumber, null as warehousename";
                orderByCol = new String[]{"materialid", "warehouseid", "period"};
                strcatlot = " and PreRowValue(warehouseid) = warehouseid ";
                break;
            case "D":
                groupByCols = "materialid,materialname,customerid,customernumber,customername,materialnumber,baseunitid,qtyprecision";
                selectField = "null as materialid, null as materialname, null as customerid, null as customernumber, null as customername";
                orderByCol = new String[]{"materialid", "customerid", "period"};
                strcatlot = " and PreRowValue(customerid) = customerid ";
                break;
            case "E":
                groupByCols = "materialid,materialname,ownertype,owner,materialnumber,baseunitid,qtyprecision";
                // Here the owner placeholder is 0, while the other cases use null placeholders.
                selectField = "null as materialid, null as materialname, null as ownertype, 0 as owner";
                orderByCol = new String[]{"materialid", "ownertype", "owner", "period"};
                strcatlot = " and PreRowValue(ownertype) = ownertype and PreRowValue(owner) = owner ";
                break;
            case "F":
                groupByCols = "materialid,materialname,lot,materialnumber,baseunitid,qtyprecision";
                selectField = "null as materialid, null as materialname, null as lot";
                orderByCol = new String[]{"materialid", "lot", "period"};
                strcatlot = " and PreRowValue(lot) = lot ";
                break;
            case "G": // 仓库分组
                groupByCols = "materialid,materialname,warehsgroupid,warehsgroupnumber,warehsgroupname,materialnumber,baseunitid,qtyprecision";
                selectField = "null as materialid, null as materialname, null as warehsgroupid, null as warehsgroupnumber, null as warehsgroupname";
                orderByCol = new String[]{"materialid", "warehsgroupid", "period"};
                strcatlot = " and PreRowValue(warehsgroupid) = warehsgroupid ";
                break;
            case "H":   //跟踪号
                groupByCols = "materialid,materialname,tracknumber,materialnumber,baseunitid,qtyprecision";
                selectField = "null as materialid, null as materialname, null as tracknumber";
                orderByCol = new String[]{"materialid", "tracknumber", "period"};
                strcatlot = " and PreRowValue(tracknumber) = tracknumber ";
                break;
            // Any other value is used directly as the grouping column, so it must be a column that
            // the record selects produce, which means an extension field from cacheExFields.
            default:
                groupByCols = "materialid,materialname," + groupType + ",materialnumber,baseunitid,qtyprecision";
                selectField = "null as materialid, null as materialname, null as " + groupType;
                orderByCol = new String[]{"materialid", groupType, "period"};
                strcatlot = " and PreRowValue("+ groupType +") = " + groupType + " ";
        }
    }

    /**
     * Scans the report's grouptype combo items for extension keys. It skips empty values, values
     * shorter than two characters (the built-in letters) and values with no matching field on the
     * cost record entity. For a value v on an entry, it adds 'entry.v as v,' to the select
     * fragment and ',v' to the name list. A field on the main entity is selected as 'v,'.
     */
    private void cacheExFields() {
        MainEntityType billEntity = MetadataServiceHelper.getDataEntityType("cal_costrecord_subentity");
        MainEntityType rptEntity = MetadataServiceHelper.getDataEntityType("cal_salesestimatesumrpt");
        ComboProp groupTypeProperty = (ComboProp) rptEntity.findProperty("grouptype");
        List<ValueMapItem> propComboItems = groupTypeProperty.getComboItems();
        for (ValueMapItem valueMapItem: propComboItems) {
            String value = valueMapItem.getValue();
            if (StringUtils.isEmpty(value) || value.length() <= 1) {
                continue;
            }
            IDataEntityProperty billFieldProperty = billEntity.findProperty(value);
            if (billFieldProperty == null) {
                continue;
            }
            // Entry fields need the entry name as a prefix in both the select and the filter path,
            // while main-entity fields are addressed by name alone.
            if (billFieldProperty.getParent() instanceof EntryType) {
                // 分录字段，则使用分录实体名称. 主实体下的字段，无需改变字段默认名
                String entryKey = billFieldProperty.getParent().getName();
                exFieldAsField.append(entryKey);
                exFieldAsField.append(".");
                exFieldAsField.append(value);
                exFieldAsField.append(" as ");
                exFieldAsField.append(value);
                exFieldAsField.append(",");
                exFieldFilterMap.put(value + "_filter", entryKey + "." + value);
            } else {
                exFieldAsField.append(value);
                exFieldAsField.append(",");
                exFieldFilterMap.put(value + "_filter", value);
            }
            exFieldStr.append(",");
            exFieldStr.append(value);
            exFieldSet.add(value);
            // The filter control for value v is looked up on the report under the key v_filter.
            // Its property class decides the filter form, and any other class gets no type entry,
            // so getBaseFilter never filters on it.
            IDataEntityProperty rptFieldProperty = rptEntity.findProperty(value + "_filter");
            if (rptFieldProperty instanceof MulBasedataProp) {
                exFieldTypeMap.put(value + "_filter", "MulBasedataProp");
            } else if (rptFieldProperty instanceof BasedataProp) {
                exFieldTypeMap.put(value + "_filter", "BasedataProp");
            } else if (rptFieldProperty instanceof TextProp) {
                exFieldTypeMap.put(value + "_filter", "TextProp");
            }
        }
    }

    /**
     * 本期出库按周期分组汇总数据集
     */
    private DataSet getPeriodOutDataSet(){
        // Outbound movements of the range: records that are not initial or split, are booked by
        // the end date, have a booking period between the start and end numbers and have bill
        // status C. Sums are taken per dimension key and period. The other six measures are filled
        // with zero so the layout matches the write-off and opening datasets for the union.
        QFilter q = getBaseFilter();
        q.and("bookdate", "<=", filter_endDate);
        q.and("issplitcreate", "=", false);
        q.and("isinitbill", "=", false);
        q.and(QFilter.of("period.periodyear*100+period.periodnumber >= ?", filter_startPeriodNumber));
        q.and(QFilter.of("period.periodyear*100+period.periodnumber <= ?", filter_endPeriodNumber));
        q.and("biztype", "not in", CommonSettingHelper.getNotUpdBalBizType());  //去掉不更新结存的表单
        QFilter billStatusf = new QFilter("billstatus", "=", "C");
        q.and(billStatusf);
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),"cal_costrecord",
                getPeriodInSelects(), new QFilter[]{q},null);
        // groupBy keeps only BASESTR and the extension fields, so billnumber, the dates, assist
        // and location are selected but dropped here.
        dataSet = dataSet.groupBy((BASESTR + exFieldStr).split(",")).sum("periodinqty").sum("periodinamount").finish()
                .select(BASESTR + exFieldStr + ", periodinqty, periodinamount, 0.0 as periodwriteoffqty, 0.0 as periodwriteoffamount, 0.0 as periodnotwriteoffqty, 0.0 as periodnotwriteoffamount, 0.0 as beforeperiodqty, 0.0 as beforeperiodamount");
        return dataSet;
    }

    /**
     * Select list shared by the outbound, opening and initial-record queries. period is the
     * booking period as text, for example '202403'. A null base quantity or actual cost becomes 0
     * so sums are not lost to nulls. exFieldAsField ends with a comma and therefore sits right
     * before the quantity column.
     */
    private String getPeriodInSelects() {
        String s = "calorg.id as calorg,"+
                "entry.ownertype as ownertype, "+
                "entry.owner as owner, "+
                "entry.lot as lot,"+
                "entry.tracknumber.number as tracknumber, "+
                "billnumber, " +
                "bizdate,"+
                "bookdate, "+
                "customer.id as customerid, "+
                "customer.number as customernumber, "+
                "customer.name as customername, "+
                "billtype.name as biztype, "+
                "entry.material.id as materialid, "+
                "entry.material.name as materialname, "+
                "entry.material.number as materialnumber, "+
                "entry.baseunit as baseunitid,"+
                "entry.baseunit.precision as qtyprecision,"+
                "storageorgunit.id as storageorgid, "+
                "storageorgunit.number as storageorgnumber, "+
                "storageorgunit.name as storageorgname, "+
                "entry.warehouse.id as warehouseid, "+
                "entry.warehouse.number as warehousenumber, "+
                "entry.warehouse.name as warehousename, "+
                "entry.warehouse.group.id as warehsgroupid, "+
                "entry.warehouse.group.number as warehsgroupnumber, "+
                "entry.warehouse.group.name as warehsgroupname, "+
                "period.id as periodid, " +
                "to_char(period.periodyear*100+period.periodnumber) as period, " +
                "entry.assist as assist, "+
                exFieldAsField +
                "case when entry.baseqty = null then 0 else entry.baseqty end as periodinqty, "+
                "entry.location.id as locationid, "+
                "case when entry.actualcost = null then 0 else entry.actualcost end as periodinamount";
        return s;
    }

    /**
     * 本期核销按周期分组汇总数据集
     */
    private DataSet getPeriodWriteoffDataSet(){
        // Write-offs are bucketed by write-off period, not booking period. A record booked in one
        // period and written off in a later one counts as outbound in the first and as written off
        // in the second. Only status A records with a write-off period in range are taken, with no
        // booking-date limit.
        QFilter q = getBaseFilter();
        q.and("writeoffstatus", "=", "A");
        q.and(QFilter.of("writeoffperiod.periodyear*100+writeoffperiod.periodnumber >= ?", filter_startPeriodNumber));
        q.and(QFilter.of("writeoffperiod.periodyear*100+writeoffperiod.periodnumber <= ?", filter_endPeriodNumber));
        QFilter billStatusf = new QFilter("billstatus", "=", "C");
        q.and(billStatusf);
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord",
                getPeriodWriteoffSelects(), new QFilter[]{q}, null
        );
        // The measures are listed in the same order as in the outbound dataset so the union lines
        // up column by column.
        dataSet = dataSet.groupBy((BASESTR + exFieldStr).split(",")).sum("periodwriteoffqty").sum("periodwriteoffamount")
                .finish().select(BASESTR + exFieldStr + ", 0 as periodinqty, 0 as periodinamount, periodwriteoffqty, periodwriteoffamount, 0 as periodnotwriteoffqty, 0 as periodnotwriteoffamount, 0 as beforeperiodqty, 0 as beforeperiodamount");
        return dataSet;
    }

    /**
     * Same dimensions as getPeriodInSelects, but period and periodid come from the write-off
     * period, and quantity and cost are aliased as write-off measures.
     */
    private String getPeriodWriteoffSelects() {
        String s = "calorg.id as calorg, "
                + "entry.ownertype as ownertype, "
                + "entry.owner as owner, "
                + "entry.lot as lot,"
                + "entry.tracknumber.number as tracknumber, "
                + "billnumber, " +
                "bizdate,"+
                "bookdate, "+
                "writeoffperiod.id as periodid, "
                + "to_char(writeoffperiod.periodyear*100 + writeoffperiod.periodnumber) as period, "
                + "customer.id as customerid, "
                + "customer.number as customernumber, "
                + "customer.name as customername, "
                + "entry.material.id as materialid, "
                + "entry.material.name as materialname, "
                + "entry.material.number as materialnumber, "
                + "entry.baseunit as baseunitid,"+
                "entry.baseunit.precision as qtyprecision,"+
                "storageorgunit.id as storageorgid, "
                + "storageorgunit.number as storageorgnumber, "
                + "storageorgunit.name as storageorgname, "
                + "entry.warehouse.id as warehouseid, "
                + "entry.warehouse.number as warehousenumber, "
                + "entry.warehouse.name as warehousename, "
                + "entry.warehouse.group.id as warehsgroupid, "+
                "entry.warehouse.group.number as warehsgroupnumber, "+
                "entry.warehouse.group.name as warehsgroupname, "+
                "entry.location.id as locationid, "
                + "entry.assist as assist, "
                + "billtype.name as biztype, "
                + exFieldAsField
                + "case when entry.baseqty = null then 0 else entry.baseqty end as periodwriteoffqty, "
                + "case when writeoffstatus = 'A' then 'A' else 'B' end as writeoffstatus, "
                + "case when entry.actualcost = null then 0 else entry.actualcost end as periodwriteoffamount";
        return s;
    }

    /**
     * 期初数据集
     */
    private DataSet getBeforePeriodDataSet() {
        // Opening balance per key is everything booked before the start period minus everything
        // written off before it. This side has neither the isinitbill nor the booking-date
        // condition that the outbound dataset uses.
        QFilter q1 = getBaseFilter();
        q1.and("issplitcreate", "=", false);
        q1.and(QFilter.of("period.periodyear*100+period.periodnumber < ?", filter_startPeriodNumber));
        QFilter billStatusf = new QFilter("billstatus", "=", "C");
        q1.and(billStatusf);
        String periodInSelects = getPeriodInSelects();
        DataSet periodInDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord",
                periodInSelects, q1.toArray(), null
        );
        periodInDataSet = periodInDataSet.groupBy((BASESTR_NO_PERIOD + exFieldStr).split(",")).sum("periodinqty")
                .sum("periodinamount").finish().select(BASESTR_NO_PERIOD + exFieldStr
                        + ", periodinqty, periodinamount, 0 as periodwriteoffqty, 0 as periodwriteoffamount");
        // Write-offs before the start period are summed per key without period so they can be
        // matched to the outbound side.
        QFilter q2 = getBaseFilter();
        q2.and("writeoffstatus", "=", "A");
        q2.and(QFilter.of("writeoffperiod.periodyear*100+writeoffperiod.periodnumber < ?", filter_startPeriodNumber));
        q2.and(billStatusf);
        String periodWriteoffSelects = getPeriodWriteoffSelects();
        DataSet periodWriteOffDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord",
                periodWriteoffSelects, q2.toArray(), null
        ).groupBy((BASESTR_NO_PERIOD + exFieldStr).split(",")).sum("periodwriteoffqty")
                .sum("periodwriteoffamount").finish().select(BASESTR_NO_PERIOD + exFieldStr
                        + ", 0 as periodinqty, 0 as periodinamount, periodwriteoffqty, periodwriteoffamount");
        // The LEFT join keeps each outbound key. A key with earlier write-offs but no earlier
        // outbound on the same key produces no opening row. Names, unit and precision come from
        // the left side, and only the write-off measures from the right.
        JoinDataSet joinDataSet = periodInDataSet.join(periodWriteOffDataSet, JoinType.LEFT).on("calorg", "calorg")
                .on("ownertype", "ownertype")
                .on("owner", "owner")
                .on("lot", "lot")
                .on("tracknumber", "tracknumber")
                .on("materialid", "materialid").on("customerid", "customerid").on("storageorgid", "storageorgid")
                .on("warehouseid", "warehouseid").on("warehsgroupid", "warehsgroupid");

        // Each extension field is an extra key, so opening amounts stay separate per extension
        // value.
        for (String exField: exFieldSet) {
            joinDataSet = joinDataSet.on(exField, exField);
        }

        // Keys with no write-off get nulls on the right side, and the case expressions turn them
        // into zero before the subtraction.
        DataSet dataSet = joinDataSet.select((BASESTR_NO_PERIOD + exFieldStr + ", periodinqty, periodinamount").split(","),
                "periodwriteoffqty, periodwriteoffamount".split(",")).finish()
                .select(BASESTR_NO_PERIOD + exFieldStr + ", case when periodwriteoffqty = null then 0 else periodwriteoffqty end as periodwriteoffqty"
                        + ", case when periodwriteoffamount = null then 0 else periodwriteoffamount end as periodwriteoffamount"
                        + ", case when periodinqty = null then 0 else periodinqty end as periodinqty"
                        + ", case when periodinamount = null then 0 else periodinamount end as periodinamount");
        // Every opening row is stamped with the start period, quoted to match the text period
        // column, and with its id, so it merges into the first period row later. Example: 100
        // booked and 30 written off before a 202401 start give an opening of 70 on period
        // '202401'.
        String period = "'" + filter_startPeriodNumber + "'";
        String str = "calorg,ownertype, owner, lot, tracknumber, " + period + " as period, " + startPeriodId + " as periodid, "
                + "materialid, materialname, materialnumber, baseunitid, qtyprecision, customerid, customernumber, "
                + "customername, storageorgid, storageorgnumber, storageorgname, warehouseid, warehousenumber, warehousename, "
                + "warehsgroupid, warehsgroupnumber, warehsgroupname"
                + exFieldStr
                + ",0 as periodinqty, 0 as periodinamount, 0 as periodwriteoffqty, 0 as periodwriteoffamount";
        // The period measures are zeroed here, so only beforeperiodqty and beforeperiodamount
        // carry values.
        dataSet = dataSet.select(str + ", 0 as periodnotwriteoffqty, 0 as periodnotwriteoffamount, periodinqty - periodwriteoffqty as beforeperiodqty, periodinamount - periodwriteoffamount as beforeperiodamount");
        // periodid came from a literal above and is cast to Long here, before this dataset is
        // unioned with the others.
        str = "calorg,ownertype, owner, lot, tracknumber, period, Cast(periodid as Long) as periodid, materialid, materialname, "
                + "materialnumber, baseunitid, qtyprecision, customerid, customernumber, customername, storageorgid, storageorgnumber, storageorgname, "
                + "warehouseid, warehousenumber, warehousename, warehsgroupid, warehsgroupnumber, warehsgroupname"
                + exFieldStr +",periodinqty,periodinamount,periodwriteoffqty,periodwriteoffamount";
        dataSet = dataSet.select(str + ",periodnotwriteoffqty,periodnotwriteoffamount,beforeperiodqty,beforeperiodamount");
        return dataSet;
    }

    /**
     * 按周期分组的字段
     */
    private StringBuilder getGroupBys() {
        // Always starts with the 16-character prefix 'period,periodid,' followed by 'calorg,'.
        // unionAllDataset strips period and periodid with substring(16), so this prefix must not
        // change length or order.
        StringBuilder groupbys = new StringBuilder();
        groupbys.append("period,periodid,calorg,").append(groupByCols);
        return groupbys;
    }

    /**
     * 小计行的字段
     */
    private StringBuilder getSelects1() {
        // The subtotal layout keeps period, periodid and calorg and replaces the grouping columns
        // with the placeholders from selectField.
        StringBuilder groupbys = new StringBuilder();
        groupbys.append("period,periodid,calorg,").append(selectField);
        return groupbys;
    }

    /**
     * 总计行的字段
     */
    private StringBuilder getSelects2() {
        // The total layout also blanks period and sets periodid to 0, so the total row belongs to
        // no period.
        StringBuilder groupbys = new StringBuilder();
        groupbys.append("null as period, 0 as periodid,calorg, ").append(selectField);
        return groupbys;
    }

    /**
     * Turns the sources into one row per grouping key and period, with running balances. The steps
     * are: union, cross join with every period so idle periods appear, left join back and sum,
     * sort, compute closing balances, add initial records, and drop all-zero rows.
     */
    private DataSet unionAllDataset(DataSet periodoutDataset, DataSet periodWriteoffDataset, DataSet beforeperiodDataset){
        String allCols = "period, periodid, calorg, materialid, materialname, "
                + "materialnumber, Cast(baseunitid as Long) as baseunitid, Cast(qtyprecision as Integer) as  qtyprecision, customerid, customernumber, customername, "
                + "storageorgid, storageorgnumber, storageorgname, warehouseid, warehousenumber, warehousename, "
                + "warehsgroupid, warehsgroupnumber, warehsgroupname,ownertype, owner, lot, tracknumber" + exFieldStr +", beforeperiodqty, beforeperiodamount, "
                + "periodinqty, periodinamount,periodwriteoffqty,  periodwriteoffamount, "
                + "periodnotwriteoffqty, periodnotwriteoffamount";
        String groupbys = getGroupBys().toString();
        // Initial records grouped by BASESTR keep their own period. They enter the union with zero
        // measures only so that their keys get rows. Their quantities are added later through the
        // join on initDataSet.
        DataSet initDataSet = getInitDataSet(BASESTR);
        // allCols casts baseunitid and qtyprecision so that every source contributes the same
        // types.
        DataSet dataSet = periodoutDataset.union(periodWriteoffDataset, beforeperiodDataset, initDataSet.select(
                BASESTR + exFieldStr + getInitUnioinSelect())
        ).select(allCols);

        // The period list drives which period rows exist for each key.
        DataSet periodDataSet = getPeriodDataSet();
        // Distinct grouping keys without period are crossed with every period row and then
        // left-joined back to the movements. Example: a key with movements only in 202401 and
        // 202403 of a three-period range still gets a 202402 row, whose nulls coverNullToZero
        // turns into zeros.
        JoinDataSet joinDS = periodDataSet.join(dataSet.groupBy(groupbys.substring(16).split(",")).finish(), JoinType.CROSS)
                .select(new String[]{"period", "periodid"}, groupbys.substring(16).split(",")).finish()
                .join(dataSet, JoinType.LEFT);
        // The full groupbys list includes period and periodid, so each movement lands on its exact
        // period row.
        for (String onField: groupbys.split(",")){
            onField = onField.trim();
            joinDS = joinDS.on(onField, onField);
        }
        // Only the measures come from the movement side. Keys come from the cross join, so idle
        // periods keep their key values.
        dataSet = joinDS.select(groupbys.split(","), new String[]{"beforeperiodqty","beforeperiodamount", "periodinqty", "periodinamount", "periodwriteoffqty", "periodwriteoffamount", "periodnotwriteoffqty", "periodnotwriteoffamount"}).finish();
        dataSet = dataSet.select(getFinalSelects("coverNullToZero"));
        // Summing per key and period merges the opening row with the start period's movement rows.
        // It also collapses dimensions that are outside the grouping key.
        dataSet = dataSet.groupBy(groupbys.split(",")).sum("periodinqty").sum("periodinamount")
                .sum("periodwriteoffqty").sum("periodwriteoffamount").sum("periodnotwriteoffqty").sum("periodnotwriteoffamount")
                .sum("beforeperiodqty").sum("beforeperiodamount")
                .finish().select(getFinalSelects("unionandsum"));
        // The running-balance expressions read the previous row, so this order, with the key first
        // and the period last, is required.
        dataSet = dataSet.orderBy(orderByCol);
        // With one period there is no carry-over, and closing is opening plus outbound minus
        // written off, for example 70 + 10 - 5 = 75.
        if (filter_startPeriodNumber == filter_endPeriodNumber) {
            dataSet = dataSet.select(getFinalSelects("periodendOne"));
        } else {
            // Over several periods, a row's closing is the previous row's closing plus this row's
            // net movement when material and the strcatlot columns match. The first row of each
            // key starts from its own opening. endTobefore then sets each opening to the previous
            // closing. Example: 202401 has opening 70, outbound 10 and write-off 5, giving 75.
            // 202402 with outbound 20 then gives 95 with opening 75.
            dataSet = dataSet.select(getFinalSelects("periodendMul")).select(getFinalSelects("endTobefore"));
        }

        // Initial records join on the grouping key without period. Each one therefore reaches
        // every period row of its key and carries its own period as beginperiod.
        JoinDataSet joinDataSet = dataSet.join(initDataSet, JoinType.LEFT);
        // substring(16) drops period and periodid from the join keys.
        for (String onField: groupbys.substring(16).split(",")){
            onField = onField.trim();
            joinDataSet = joinDataSet.on(onField, onField);
        }
        // Rows with no match get beginperiod '0' and zero quantities. Then rows whose period text
        // sorts before the initial record's period drop its quantity. Example: an initial 50 in
        // 202403 adds nothing to the 202401 and 202402 rows.
        dataSet = joinDataSet.select((groupbys + ",beforeperiodqty,beforeperiodamount,periodinqty,periodinamount,periodwriteoffqty,periodwriteoffamount,periodnotwriteoffqty,periodnotwriteoffamount,periodendqty,periodendamount").split(","),
                new String[]{"period as beginperiod", "initqty", "initamount"}).finish().select(groupbys + ", beforeperiodqty, beforeperiodamount, periodinqty, periodinamount, periodwriteoffqty, "
                + "periodwriteoffamount, periodnotwriteoffqty, periodnotwriteoffamount,periodendqty,periodendamount,case when beginperiod = null then '0' else beginperiod end as beginperiod,"
                + "case when initqty = null then 0 else initqty end as initqty,"
                + "case when initamount = null then 0 else initamount end as initamount").select(groupbys + ", beforeperiodqty, beforeperiodamount, periodinqty, periodinamount, periodwriteoffqty, "
                + "periodwriteoffamount, periodnotwriteoffqty, periodnotwriteoffamount,periodendqty,periodendamount,beginperiod,case when period < beginperiod then 0 else initqty end as initqty,"
                + "case when period < beginperiod then 0 else initamount end as initamount");
        // Grouping by every other column sums several initial records matched to the same row, and
        // the total is added to both opening and closing. Continuing the example, from 202403 on,
        // opening and closing each rise by 50.
        dataSet = dataSet.groupBy((groupbys + ",beforeperiodqty,beforeperiodamount,periodinqty,periodinamount,periodwriteoffqty,periodwriteoffamount,periodnotwriteoffqty,periodnotwriteoffamount,periodendqty,periodendamount").split(",")).sum("initqty").sum("initamount").finish()
                .select(groupbys + ", beforeperiodqty+ initqty as beforeperiodqty, beforeperiodamount+initamount as  beforeperiodamount, periodinqty, "
                        + "periodinamount, periodwriteoffqty, periodwriteoffamount, periodnotwriteoffqty, periodnotwriteoffamount,periodendqty+initqty as periodendqty,periodendamount+initamount as periodendamount");
        //去0
        dataSet = dataSet.where("beforeperiodqty<>0 OR beforeperiodamount<>0 OR periodinqty<>0 OR periodinamount<>0 "
                + "OR periodwriteoffqty<>0 OR periodwriteoffamount<>0 OR periodnotwriteoffqty<>0 OR periodnotwriteoffamount<>0"
                + " OR periodendqty<>0 OR periodendamount<>0");
        // The where above drops rows whose measures are all zero, including idle periods of keys
        // that have no balance.
        return dataSet;
    }



    /**
     * Zero measures for the initial records in the union, in the same column order as the other
     * sources.
     */
    private String getInitUnioinSelect() {
        return ",0 as periodinqty, 0 as periodinamount, 0 as periodwriteoffqty, " + "0 as periodwriteoffamount, 0 as periodnotwriteoffqty, 0 as periodnotwriteoffamount, 0 as beforeperiodqty, 0 as beforeperiodamount";
    }

    /**
     * Lists the periods of the range, ordered by id. Only periods of the cost account's
     * calculation-policy period type are included, adjustment periods are excluded, and period
     * uses the same year*100+number text as the record queries.
     */
    private DataSet getPeriodDataSet() {
        QFilter q = QFilter.of("periodyear*100+periodnumber >= ?", filter_startPeriodNumber);
        q.and(QFilter.of("periodyear*100+periodnumber <= ?", filter_endPeriodNumber));
        DynamicObject costAccountInfo = QueryServiceHelper.queryOne("cal_bd_costaccount", "calpolicy.periodtype",
                new QFilter[]{new QFilter("id", "=", this.filter_costAccount.get("id"))});
        q.and("periodtype", "=", costAccountInfo.get("calpolicy.periodtype"));
        q.and("isadjustperiod", "=", false);
        return QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_period",
                "id as periodid,to_char(periodyear*100+periodnumber) as period", new QFilter[]{q}, "id asc");
    }

    /**
     * Takes records flagged as initial bills that are booked by the end date and fall in the
     * range. They are grouped by the given columns plus the extension fields.
     */
    private DataSet getInitDataSet(String groupbys) {
        QFilter q = getBaseFilter();
        q.and("bookdate", "<=", filter_endDate);
        q.and("issplitcreate", "=", false);
        q.and("isinitbill", "=", true);
        q.and(QFilter.of("period.periodyear*100+period.periodnumber >= ?", filter_startPeriodNumber));
        q.and(QFilter.of("period.periodyear*100+period.periodnumber <= ?", filter_endPeriodNumber));
        QFilter billStatusf = new QFilter("billstatus", "=", "C");
        q.and(billStatusf);
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord",
                getPeriodInSelects(), new QFilter[]{q}, null
        );
        // sum with a second name renames the result, so the outbound quantity and cost of initial
        // bills become initqty and initamount.
        dataSet = dataSet.groupBy((groupbys + exFieldStr).split(",")).sum("periodinqty", "initqty").sum("periodinamount", "initamount").finish();
        return dataSet;
    }

    /**
     * 追加小计与总计数据集
     */
    private DataSet addSumAndTotalDataSet(DataSet dataSet) {
        // Subtotals sum all detail rows of each period and calorg. The localized caption goes into
        // materialnumber so it shows in the material column.
        String s1 = ResManager.loadKDString("本期小计","StockEstimateGroupQueryPlugin_18","fi-cal-report");
        String string2 = getSelects1().toString() +", '"+s1+"' as materialnumber, baseunitid, qtyprecision, beforeperiodqty, beforeperiodamount, "
                + "periodinqty, periodinamount,periodwriteoffqty, periodwriteoffamount, periodnotwriteoffqty, periodnotwriteoffamount, "
                + "periodendqty, periodendamount";
        // string22 overwrites the not-written-off quantity and amount with the closing values, so
        // on subtotal rows those columns show the closing balance.
        String string22 = getSelects1().toString() +", '"+s1+"' as materialnumber, baseunitid, qtyprecision, beforeperiodqty, beforeperiodamount, "
                + "periodinqty, periodinamount,periodwriteoffqty, periodwriteoffamount, periodendqty as periodnotwriteoffqty, periodendamount as periodnotwriteoffamount, "
                + "periodendqty, periodendamount";
        // copy() leaves dataSet available for the final union. maxP and max give subtotal rows a
        // unit and a precision taken from the grouped rows.
        DataSet littleDataSet = dataSet.copy().groupBy(new String[]{"period","calorg","periodid"}).sum("beforeperiodqty").sum("beforeperiodamount")
                .sum("periodinqty").sum("periodinamount").sum("periodwriteoffqty").sum("periodwriteoffamount")
                .sum("periodnotwriteoffqty").sum("periodnotwriteoffamount")
                .sum("periodendqty").sum("periodendamount")
                .maxP("qtyprecision", "baseunitid").max("qtyprecision").finish()
                .select(string2).select(string22);

        // The grand total sums outbound and written-off over all subtotal rows and adds the
        // closing balance of the latest subtotal, found by sorting period descending and keeping
        // one row. The two parts are unioned and summed per calorg, and the opening is fixed at 0.
        // Example: subtotals for 202401 (outbound 10, write-off 5, closing 75) and 202402
        // (outbound 20, closing 95) give outbound 30, write-off 5 and closing 95.
        String s2 = ResManager.loadKDString("总计","StockEstimateGroupQueryPlugin_19","fi-cal-report");
        String string3 = getSelects2() +  ", '"+s2+"' as materialnumber, baseunitid, qtyprecision, 0 as beforeperiodqty, 0 as beforeperiodamount, periodinqty, periodinamount, periodwriteoffqty, periodwriteoffamount, 0 as periodnotwriteoffqty, 0 as periodnotwriteoffamount, periodendqty, periodendamount";
        DataSet totalAllDataSet = littleDataSet.groupBy(new String[]{"calorg"}).sum("periodinqty").sum("periodinamount")
                .sum("periodwriteoffqty").sum("periodwriteoffamount").maxP("qtyprecision", "baseunitid").max("qtyprecision").finish().
                        select("calorg,baseunitid,qtyprecision,periodinqty,periodinamount,periodwriteoffqty,periodwriteoffamount,0 as periodendqty,0 as periodendamount")
                .union(littleDataSet.orderBy(new String[]{"period desc"}).top(1)
                        .select("calorg,baseunitid,qtyprecision,0 as periodinqty,0 as periodinamount,0 as periodwriteoffqty,0 as periodwriteoffamount,periodendqty,periodendamount"))
                .groupBy(new String[]{"calorg"}).sum("periodinqty").sum("periodinamount")
                .sum("periodwriteoffqty").sum("periodwriteoffamount")
                .sum("periodendqty").sum("periodendamount")
                .maxP("qtyprecision", "baseunitid").max("qtyprecision").finish().select(string3);
        // orderByCol is replaced so detail and subtotal rows sort by period alone. The total is
        // unioned after that sort.
        orderByCol = new String[]{"period"};
        // addprice derives unit prices as amount over quantity, using 0 when the quantity is 0
        // (for example, 75 over 5 is 15), and appends currencyid.
        dataSet = dataSet.union(littleDataSet).orderBy(orderByCol).union(totalAllDataSet).select(getFinalSelects("addprice"));
        return dataSet;
    }

    /**
     * 追加期间区间与货主编码
     */
    private DataSet addOwnerNameDataSet(DataSet dataSet) {

        //期间列为 开始期间-结束期间
        if (isGroupByPeriod){
            // The range label is built from the period numbers, for example '202401-202406'.
            dataSet = dataSet.addField("concat(concat('" + filter_startPeriodNumber + "','-'),'" + filter_endPeriodNumber + "')","period");
        }
        // For owner grouping, the owner value is copied into ownernumber.
        if (groupType.equals("E")) {
            dataSet = dataSet.addField("owner", "ownernumber");
        }
        return dataSet;
    }


    /**
     * The modes called in this class all start with the grouping columns from getGroupBys and
     * append that mode's measure expressions. An unknown mode returns the grouping columns only.
     */
    private String getFinalSelects(String s) {
        String string = getGroupBys().toString();
        switch (s) {
            case "unionandsum":
                string = string + ", beforeperiodqty, beforeperiodamount, periodinqty, periodinamount, " + "periodwriteoffqty, periodwriteoffamount, periodnotwriteoffqty, periodnotwriteoffamount";
                break;
            case "coverNullToZero":
                string = string + ", case when beforeperiodqty = null then 0 else beforeperiodqty end as beforeperiodqty, "
                        + "case when beforeperiodamount = null then 0 else beforeperiodamount end as beforeperiodamount, "
                        + "case when periodinqty = null then 0 else periodinqty end as periodinqty, "
                        + "case when periodinamount = null then 0 else periodinamount end as periodinamount, "
                        + "case when periodwriteoffqty = null then 0 else periodwriteoffqty end as periodwriteoffqty, "
                        + "case when periodwriteoffamount = null then 0 else periodwriteoffamount end as periodwriteoffamount, "
                        + "case when periodnotwriteoffqty = null then 0 else periodnotwriteoffqty end as periodnotwriteoffqty, "
                        + "case when periodnotwriteoffamount = null then 0 else periodnotwriteoffamount end as periodnotwriteoffamount";
                break;
            case "calnotwriteoff":
                string = ", periodinqty, periodinamount, periodwriteoffqty, periodwriteoffamount, "
                        + "case when periodinqty <> 0 then periodinqty-periodwriteoffqty else periodnotwriteoffqty end as periodnotwriteoffqty, "
                        + "case when periodinamount <> 0 then periodinamount-periodwriteoffamount else periodnotwriteoffamount end as periodnotwriteoffamount";
                break;
            case "periodendOne":
                string = string
                        + ", beforeperiodqty, beforeperiodamount, periodinqty, periodinamount, periodwriteoffqty, periodwriteoffamount, periodnotwriteoffqty, periodnotwriteoffamount"
                        + ", beforeperiodqty + periodinqty - periodwriteoffqty as periodendqty"
                        + ", beforeperiodamount + periodinamount - periodwriteoffamount as periodendamount";
                break;
            // PreRowValue reads the previous row of the sorted dataset. The null test handles the
            // first row, and strcatlot adds the grouping dimension to the same-key test.
            case "periodendMul":
                string = string
                        + ", beforeperiodqty, beforeperiodamount, periodinqty, periodinamount, periodwriteoffqty, periodwriteoffamount, periodnotwriteoffqty, periodnotwriteoffamount"
                        + ", case when PreRowValue(materialid) <> null and " + " PreRowValue(materialid) = materialid" + this.strcatlot + " " + "\t\tthen PreRowValue(periodendqty) + periodinqty - periodwriteoffqty " + "\t\t\telse beforeperiodqty + periodinqty - periodwriteoffqty end as periodendqty"
                        + ", case when PreRowValue(materialid) <> null and " + " PreRowValue(materialid) = materialid" + this.strcatlot + " " + "\t\tthen PreRowValue(periodendamount) + periodinamount - periodwriteoffamount " + "\t\t\telse beforeperiodamount + periodinamount - periodwriteoffamount end as periodendamount";
                break;
            // Opening becomes the previous row's closing when the key matches, and otherwise keeps
            // the opening computed earlier.
            case "endTobefore":
                string += ", case when PreRowValue(materialid) = materialid " + this.strcatlot + " " + "then PreRowValue(periodendqty) else beforeperiodqty end as beforeperiodqty"
                        + ", case when PreRowValue(materialid) = materialid " + this.strcatlot + " " + "then PreRowValue(periodendamount) else beforeperiodamount end as beforeperiodamount, periodinqty, periodinamount, "
                        + "periodwriteoffqty, periodwriteoffamount, periodnotwriteoffqty, periodnotwriteoffamount, periodendqty, periodendamount";
                break;
            case "periodendTonotwriteoff":
                string += ", beforeperiodqty, beforeperiodamount, periodinqty, periodinamount, periodwriteoffqty, "
                        + "periodwriteoffamount, periodendqty, periodendamount, " + "periodendqty as periodnotwriteoffqty, periodendamount as periodnotwriteoffamount";
                break;
            // Each division is guarded by a zero-quantity test so an empty measure gives price 0.
            case "addprice":
                string += ", beforeperiodqty, beforeperiodamount, "
                        + "case when beforeperiodqty = 0 then 0 else beforeperiodamount/beforeperiodqty end as beforeperiodprice, "
                        + " periodinqty, periodinamount, "
                        + "case when periodinqty = 0 then 0 else periodinamount/periodinqty end as periodinprice,"
                        + " periodnotwriteoffqty,  periodwriteoffqty, periodwriteoffamount, "
                        + "case when periodwriteoffqty = 0 then 0 else periodwriteoffamount/periodwriteoffqty end as periodwriteoffprice,"
                        + " periodnotwriteoffamount, "
                        + "case when periodnotwriteoffqty = 0 then 0 else periodnotwriteoffamount/periodnotwriteoffqty end as periodnotwriteoffprice,"
                        + " periodendqty, periodendamount, "
                        + "case when periodendqty = 0 then 0 else periodendamount/periodendqty end as periodendprice, " + this.currencyId + " as currencyid";
                break;
            case "addowner":
                string += ", beforeperiodqty, beforeperiodamount, beforeperiodprice, periodinqty, periodinamount, " +
                        " periodinprice, periodwriteoffqty, periodwriteoffamount, periodwriteoffprice, periodnotwriteoffqty,"
                        + " periodnotwriteoffamount, periodnotwriteoffprice, periodendqty, periodendamount, periodendprice, currencyid, ownername, ownernumber";
                break;
            default:
                break;
        }
        return string;
    }

    /**
     * Builds the conditions shared by every cost-record query: the cost account, the owner filter,
     * and each filter list that is present. A present list adds an in condition on its primary
     * keys.
     */
    private QFilter getBaseFilter() {
        QFilter q = new QFilter("costaccount", "=", filter_costAccount.getPkValue());

        //货主筛选
        ReportUtil.getOwnerFilter(q,filter_ownertype,filter_ownerFrom,"cal_costrecord");

        if (filter_storageOrg != null) {
            Set<Object> set = new HashSet<>();
            for (DynamicObject info: filter_storageOrg) {
                set.add(info.getPkValue());
            }
            q.and("storageorgunit", "in", set);
        }

        if (!warehsGroupSet.isEmpty()) {
            q.and("entry.warehouse.group", "in", warehsGroupSet);
        }

        if (filter_warehouse != null) {
            Set<Object> set = new HashSet<>();
            for (DynamicObject info: filter_warehouse) {
                set.add(info.getPkValue());
            }
            q.and("entry.warehouse", "in", set);
        }

        if (filter_location != null) {
            Set<Object> set = new HashSet<>();
            for (DynamicObject info: filter_location) {
                set.add(info.getPkValue());
            }
            q.and("entry.location", "in", set);
        }

        // Several materials are selected by id. A single material becomes a lower bound on
        // material number, which pairs with materialto as the upper bound. Example: one material
        // numbered M100 with materialto M200 gives numbers from M100 to M200.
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
        if (filter_customer != null) {
            Set<Object> set = new HashSet<>();
            for (DynamicObject info: filter_customer) {
                set.add(info.getPkValue());
            }
            q.and("customer.id", "in", set);
        }
        if (filter_tracknumber != null) {
            Set<Object> set = new HashSet<>();
            for (DynamicObject info: filter_tracknumber) {
                set.add(info.getPkValue());
            }
            q.and("entry.tracknumber.id", "in", set);
        }

        // Extension filters: only keys registered by cacheExFields are checked, and empty values
        // add no condition.
        Iterator<Map.Entry<String, String>> iterator = exFieldTypeMap.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry<String, String> mapEntry = iterator.next();
            String filterKeyName = mapEntry.getKey();
            String filterType = mapEntry.getValue();
            String fieldFilter = exFieldFilterMap.get(filterKeyName);

            if ("MulBasedataProp".equals(filterType)) {  // 多基础资料
                DynamicObjectCollection dyc = filterInfo.getDynamicObjectCollection(filterKeyName);
                if ((dyc != null) && (dyc.size() > 0)) {
                    Set<Object> idSet = new HashSet<>(dyc.size());
                    for (DynamicObject dynamicObject : dyc) {
                        idSet.add(dynamicObject.getLong("id"));
                    }
                    q.and(fieldFilter, "in", idSet);
                }
            } else if ("BasedataProp".equals(filterType)) { //基础资料
                DynamicObject dy = filterInfo.getDynamicObject(filterKeyName);
                if (dy != null) {
                    q.and(fieldFilter, "=", dy.getPkValue());
                }
            } else if ("TextProp".equals(filterType)) {
                String str = filterInfo.getString(filterKeyName);
                if (StringUtils.isNotEmpty(str)) {
                    // Text filters accept several values split on whitespace, semicolons and
                    // commas, so 'a, b;c' becomes a, b and c.
                    String[] strings = str.split("[\\s\\n\\r\\;\\,]+");    //按空白、分号、逗号分割
                    if (strings != null && strings.length > 0) {
                        q.and(fieldFilter, "in", strings);
                    }
                }
            }
        }

        // Keeps only records whose business object is listed in the outsplitebiztype setting,
        // whose bill type is OUT and whose biztype is outside the set from getNotUpdBalBizType.
        DynamicObject setting = CommonSettingHelper.getSettingObj();
        DynamicObjectCollection bizobjects = setting.getDynamicObjectCollection("outsplitebiztype");
        Set<Object> set = new HashSet<>();
        for (DynamicObject bizobject : bizobjects) {
            set.add((bizobject.getDynamicObject("fbasedataid")).getPkValue());
        }
        q.and("bizentityobject", "in", set);
        q.and("calbilltype", "=", "OUT");
        q.and("biztype", "not in", CommonSettingHelper.getNotUpdBalBizType());  //去掉不更新结存的表单
        return q;
    }

    /**
     * 构造列
     */
    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable{
        // Adds columns after the base ones in this order: grouping dimension, material, the five
        // measure groups, then hidden unit, currency, year and month. Last, it hides extension
        // columns that are not in use.
        List<AbstractReportColumn> cols = super.getColumns(columns);
        createColumnsByGroupType(cols);
        createMaterialColumns(cols);
        createDecimalColumns(cols);
        createHideColumns(cols);
        hideExFieldColumns(cols);
        return cols;
    }

    /**
     * 隐藏扩展列字段
     */
    private void hideExFieldColumns(List<AbstractReportColumn> cols) {
        // Only plain ReportColumn entries are checked, so column groups are skipped. An extension
        // column stays visible only when it is the current group type.
        for (AbstractReportColumn abstractReportColumn : cols) {
            if (!(abstractReportColumn instanceof ReportColumn)) {
                continue;
            }
            ReportColumn column = (ReportColumn) abstractReportColumn;
            String columnName = column.createColumn().get("dataIndex").toString();
            if (exFieldSet.contains(columnName) && !groupType.equals(columnName)) {
                column.setHide(true);
            }
        }
    }

    /**
     * Each key combines with qty, price and amount into names such as periodinqty, which match the
     * dataset aliases.
     */
    private void createDecimalColumns(List<AbstractReportColumn> cols) {
        createDecimalColumn(cols, local_beforeperiod, "beforeperiod");
        createDecimalColumn(cols, local_periodout, "periodin");
        createDecimalColumn(cols, local_periodwriteoff, "periodwriteoff");
        createDecimalColumn(cols, local_periodnotwriteoff, "periodnotwriteoff");
        createDecimalColumn(cols, local_periodend, "periodend");
    }

    /**
     * The material name is a hyperlink with a tip, and the material id column is hidden basedata
     * on bd_material.
     */
    private void createMaterialColumns(List<AbstractReportColumn> cols) {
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
        tips.setContent(new LocaleString(ResManager.loadKDString("联查明细表", "StockGatherRptQueryPlugin_33", "fi-cal-report")));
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
     * Adds a caption group holding quantity, price and amount. Quantity is formatted by baseunitid
     * and both money columns by currencyid, the hidden columns added in createHideColumns. The
     * not-written-off group is created, but its children are hidden.
     */
    private void createDecimalColumn(List<AbstractReportColumn> cols, LocaleString groupName, String fieldKey){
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

        if("periodnotwriteoff".equals(fieldKey)){
            qty.setHide(true);
            price.setHide(true);
            amount.setHide(true);
        }
    }

    /**
     * The unit and currency columns are hidden but present, so the measure columns can name them
     * as their unit and currency fields. Year and month are added hidden as well.
     */
    private void createHideColumns(List<AbstractReportColumn> cols){
        ReportColumn baseUnitId = new ReportColumn();
        baseUnitId.setCaption(locale_baseUnit);
        baseUnitId.setWidth(width);
        baseUnitId.setFieldKey("baseunitid");
        baseUnitId.setFieldType("unit");
        baseUnitId.setEntityId("bd_measureunits");
        baseUnitId.setHide(true);

        ReportColumn currencyId = new ReportColumn();
        currencyId.setCaption(locale_currency);
        currencyId.setWidth(width);
        currencyId.setFieldKey("currencyid");
        currencyId.setFieldType("currency");
        currencyId.setEntityId("bd_currency");
        currencyId.setHide(true);
        cols.add(baseUnitId);
        cols.add(currencyId);

        ReportColumn year = new ReportColumn();
        year.setCaption(new LocaleString(ResManager.loadKDString("年", "SalesEstimateGroupQueryPlugin_20", "fi-cal-report")));
        year.setWidth(width);
        year.setFieldKey("year");
        year.setFieldType("integer");
        year.setHide(true);
        ReportColumn month = new ReportColumn();
        month.setCaption(new LocaleString(ResManager.loadKDString("月", "SalesEstimateGroupQueryPlugin_21", "fi-cal-report")));
        month.setWidth(width);
        month.setFieldKey("month");
        month.setFieldType("integer");
        month.setHide(true);
        cols.add(year);
        cols.add(month);
    }

    private void createStorageColumns(List<AbstractReportColumn> cols) {
        createGroupTypeColumns(cols, locale_storageOrgNum,locale_storageOrgName, "storageorg");
    }

    private void createWarehouseColumns(List<AbstractReportColumn> cols) {
        createGroupTypeColumns(cols, locale_warehouseNum, locale_warehouseName, "warehouse");
    }

    private void createCustomerColumns(List<AbstractReportColumn> cols) {
        createGroupTypeColumns(cols, locale_customerNum, locale_customerName, "customer");
    }

    /**
     * 按分组类型构造列
     * A --物料
     * B --物料+库存组织
     * C --物料+仓库
     * D --物料+客户
     * E --物料+货主类型+货主
     * F --物料+批号
     * G --物料+仓库分组
     * H --物料+跟踪号
     */
    private void createColumnsByGroupType(List<AbstractReportColumn> cols){
        // hasGroup tests containment, so each check fires for any group type that contains that
        // letter. Owner columns from ReportUtil are hidden unless the type contains E.
        if (hasGroup(groupType, "B")) {
            createStorageColumns(cols);
        }
        if (hasGroup(groupType, "C")) {
            createWarehouseColumns(cols);
        }
        if (hasGroup(groupType, "D")) {
            createCustomerColumns(cols);
        }
        if (!hasGroup(groupType, "E")) {
            ReportUtil.hideOwnerColumns(cols);
        }
        if (hasGroup(groupType, "F")) {
            createLotColumn(cols);
        }
        if (hasGroup(groupType, "G")) {
            createWarehsColumn(cols);
        }
        if (hasGroup(groupType, "H")) {
            createTrackNumColumn(cols);
        }
    }

    private void createWarehsColumn(List<AbstractReportColumn> cols) {
        createGroupTypeColumns(cols, locale_warehouseGroupNum,locale_warehouseGroupName, "warehsgroup");
    }

    private void createLotColumn(List<AbstractReportColumn> cols) {
        ReportColumn lot = new ReportColumn();
        lot.setCaption(locale_lotName);
        lot.setWidth(width);
        lot.setFieldKey("lot");
        lot.setFieldType("text");
        cols.add(lot);
    }

    private void createTrackNumColumn(List<AbstractReportColumn> cols) {
        ReportColumn tracknumber = new ReportColumn();
        tracknumber.setCaption(locale_trackName);
        tracknumber.setWidth(width);
        tracknumber.setFieldKey("tracknumber");
        tracknumber.setFieldType("text");
        cols.add(tracknumber);
    }

    /**
     * True when value occurs anywhere in groupType, so 'B' matches both 'B' and any longer key
     * that contains B.
     */
    private boolean hasGroup(String groupType, String value) {
        return groupType.indexOf(value) >= 0;
    }

    /**
     * Adds number and name columns plus a hidden id column, all keyed by the prefix. For example,
     * warehouse gives warehousenumber, warehousename and warehouseid, which are the aliases the
     * record selects produce.
     */
    private void createGroupTypeColumns(List<AbstractReportColumn> cols, LocaleString numCaption, LocaleString nameCaption, String fieldKey){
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
