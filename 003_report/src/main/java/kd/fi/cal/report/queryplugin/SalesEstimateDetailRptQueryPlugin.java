/*
 * Builds a per-material sales estimate detail report from cost records (cal_costrecord). For each
 * accounting period in the selected range it lists outbound entries, their write-offs, the amounts
 * still not written off, an opening-balance row and a period total row, and it ends with one
 * overall total row. query first calls init to load the filter into instance fields, which every
 * later query builder reads through getBaseFilter and the encoded period numbers. The three
 * measure sets are then unioned, given opening and running balances, totalled and sorted. Each row
 * carries ordercol1 (0 for period rows, 1 for the overall total) and ordercol2 (0 opening, 1
 * detail, 2 period total), and these keys drive both the balance arithmetic and the final order.
 * getColumns adds column groups whose field keys match the measure column names the queries
 * produce.
 */
package kd.fi.cal.report.queryplugin;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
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
import kd.fi.cal.common.util.ReportUtil;

public class SalesEstimateDetailRptQueryPlugin extends AbstractReportListDataPlugin {

	/**
	 * Used only by query, to record a failure before it is rethrown.
	 */
	private static final Log logger = LogFactory.getLog(SalesEstimateDetailRptQueryPlugin.class);
	/**
	 * Holds the filter of the current query. init sets it and every filter_ field below before any
	 * dataset is built, so the query builders only work after init has run.
	 */
	private FilterInfo filterInfo;
	private DynamicObject filter_costAccount;
	private DynamicObject filter_startPeriod;
	private DynamicObject filter_endPeriod;
	/**
	 * Periods are encoded as year*100+number, so ranges compare as plain integers in QFilter
	 * expressions; for example, year 2023 period 5 gives 202305.
	 */
	private int filter_startPeriodNumber;
	private int filter_endPeriodNumber;
	/**
	 * Written as a constant onto every output row in unionToalDataSet, where the qty columns refer
	 * to it through baseunitid. It keeps its previous value (0 on a fresh instance) when
	 * bd_material returns no row for the material.
	 */
	private long baseUnitId;
	/**
	 * Also stamped on every output row as currencyid; the price and amount columns use that column
	 * for formatting.
	 */
	private long currencyId;
	private String filter_ownertype;
	/**
	 * Chosen in init according to the owner type; it is left untouched for any other owner type.
	 */
	private DynamicObjectCollection filter_ownerFrom;
	private String filter_mullot;
	private DynamicObjectCollection filter_trackNumber;
	private DynamicObjectCollection filter_storageOrg;
	private DynamicObjectCollection filter_warehouse;
	/**
	 * Warehouse group ids supplied by ReportUtil. getBaseFilter adds a group condition only when
	 * this set is non-empty.
	 */
	private Set<Long> warehsGroupSet = new HashSet<>(8);
	private DynamicObjectCollection filter_location;
	private DynamicObjectCollection filter_customerFrom;
	private DynamicObject filter_customerTo;
	private String filter_billno;
	private DynamicObjectCollection filter_billtype;
	/**
	 * When true, unionPeriodBalanceDataSet does not pad periods that have no detail rows.
	 */
	private boolean filter_noShowZeroInOut;
	/**
	 * End date of the end period; outbound and initial records must have a bookdate no later than
	 * this.
	 */
	private Date filter_endDate;
	// 物料
	private long materialId;

	/**
	 * Each caption getter loads a localized string from the fi-cal-report resources. The paired
	 * LocaleString field captures that string once, when the plugin instance is created.
	 */
	private String getLocal_periodIn(){
		return ResManager.loadKDString("出库", "SalesEstimateDetailRptQueryPlugin_0", "fi-cal-report");
	}
	private LocaleString local_periodIn = new LocaleString(getLocal_periodIn());
	
	private String getLocal_periodWriteoff(){
		return ResManager.loadKDString("已核销","SalesEstimateDetailRptQueryPlugin_1", "fi-cal-report");
	}
	private LocaleString local_periodWriteoff = new LocaleString(getLocal_periodWriteoff());
	
	private String getLocal_periodNotWriteoff(){
		return ResManager.loadKDString("未核销","SalesEstimateDetailRptQueryPlugin_2", "fi-cal-report");
	}
	private LocaleString local_periodNotWriteoff= new LocaleString(getLocal_periodNotWriteoff());
	
	private String getLocal_periodEnd(){
		return ResManager.loadKDString("结存", "SalesEstimateDetailRptQueryPlugin_3", "fi-cal-report");
	}
	private LocaleString local_periodEnd = new LocaleString(getLocal_periodEnd());
	
	private String getLocal_qty(){ return ResManager.loadKDString("数量","SalesEstimateDetailRptQueryPlugin_4","fi-cal-report"); }
	private LocaleString local_qty = new LocaleString(getLocal_qty());
	
	private String getLocal_price() { return ResManager.loadKDString("单价","SalesEstimateDetailRptQueryPlugin_5","fi-cal-report"); }
	private LocaleString local_price = new LocaleString(getLocal_price());
	
	private String getLocal_amount() { return ResManager.loadKDString("金额", "SalesEstimateDetailRptQueryPlugin_6", "fi-cal-report");	  }
	private LocaleString local_amount = new LocaleString(getLocal_amount());
	
	private String getLocal_baseUnit() { return ResManager.loadKDString("基本单位","SalesEstimateDetailRptQueryPlugin_7","fi-cal-report");	  }
	private LocaleString local_baseUnit = new LocaleString(getLocal_baseUnit());

	private String getLocal_currency() { return ResManager.loadKDString("币别", "SalesEstimateDetailRptQueryPlugin_8", "fi-cal-report");	  }
	private LocaleString local_currency = new LocaleString(getLocal_currency());

	/**
	 * Shared width for every column this plugin generates.
	 */
	private static final LocaleString width = new LocaleString("100px");
	
	private String getLocale_assistProperty(){
		return  ResManager.loadKDString("辅助属性", "StockEstimateDetailRptQueryPlugin_9", "fi-cal-report");
	}
	private LocaleString locale_assistProperty = new LocaleString(getLocale_assistProperty());

	private DataSet ownerSet;

	@Override
	public DataSet query(ReportQueryParam param, Object arg1) throws Throwable {
		try {
			// 初始化成员变量
			init(param);
			// 本期出库
			DataSet periodInDataSet = getPeriodInDataSet();
			// 本期核销
			DataSet periodWriteoffDataSet = getPeriodWriteoffDataSet();
			// 本期未核销
			DataSet periodNotWriteoffDataSet = getPeriodNotWriteoffDataSet();
			// 关联以上三个dataset
			DataSet dataSet = unionAllDataSet(periodInDataSet, periodWriteoffDataSet, periodNotWriteoffDataSet);
			// 关联期初余额和本期结存
			dataSet = unionPeriodBalanceDataSet(dataSet);

			dataSet = unionToalDataSet(dataSet);
			// ordercol1 puts the overall total (1) after all period rows (0). Within a period,
			// ordercol2 puts the opening row (0) first, then the details (1), then the total (2).
			// Details are ordered by book date, audit date and bill number.
			dataSet = dataSet.orderBy(new String[] { "ordercol1", "year", "period", "ordercol2", "bookdate","auditdate", "billnumber" });
			// Adds an ownernumber column computed from the owner column expression.
			dataSet = dataSet.addField("owner","ownernumber");
			return dataSet;
		} catch (Exception e) {
			// For business exceptions only the message is logged; for any other exception the
			// message is followed by each stack frame on its own line. The exception is always
			// rethrown, so the caller still sees the failure.
			StringBuilder sBuilder = new StringBuilder("salesEstimateDetailRpt=?");
			if (e instanceof KDBizException) {
				if (((KDBizException) e).getMessage() != null) {
					sBuilder.append(((KDBizException) e).getMessage());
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
	 * 初始化过滤条件
	 * @param param
	 */
	private void init(ReportQueryParam param) {
		// Reads the filter once per query. Later builders use these fields and never read the
		// filter again.
		filterInfo = param.getFilter();

		filter_costAccount = filterInfo.getDynamicObject("costaccount");
		filter_startPeriod = filterInfo.getDynamicObject("startperiod");
		filter_endPeriod = filterInfo.getDynamicObject("endperiod");
		// For example, a start period of year 2023 and number 1 gives 202301. The same encoding is
		// applied to the end period.
		filter_startPeriodNumber = filter_startPeriod.getInt("periodyear") * 100 + filter_startPeriod.getInt("periodnumber");
		filter_endPeriodNumber = filter_endPeriod.getInt("periodyear") * 100 + filter_endPeriod.getInt("periodnumber");
		filter_endDate = filter_endPeriod.getDate("enddate");

		// The material id arrives as a string filter item. Long.parseLong throws
		// NumberFormatException for non-numeric text, and query logs and rethrows that exception.
		Object filterInfoStr = filterInfo.getFilterItem("currentMaterialId").getValue();
		this.materialId = Long.parseLong((String) filterInfoStr);
		DynamicObjectCollection materialColl = QueryServiceHelper.query("bd_material", "baseunit.id", new QFilter("id", "=", materialId).toArray());
		// The first matching material row supplies the base unit id.
		if(materialColl.size()>0) {
			this.baseUnitId = materialColl.get(0).getLong("baseunit.id");
		}
		this.currencyId = filterInfo.getDynamicObject("localcurrency").getLong("id");

		filter_mullot = filterInfo.getString("mullot");
		filter_trackNumber = filterInfo.getDynamicObjectCollection("multracknum");
		filter_ownertype = (String) filterInfo.getValue("ownertypehead");

		// 货主
		if (StringUtils.isNotEmpty(filter_ownertype)) {
			if ("bos_org".equals(filter_ownertype)) {
				filter_ownerFrom = filterInfo.getDynamicObjectCollection("mulowner");
			} else if ("bd_supplier".equals(filter_ownertype)) {
				filter_ownerFrom = filterInfo.getDynamicObjectCollection("mulsupplierownerfrom");
			} else if ("bd_customer".equals(filter_ownertype)) {
				filter_ownerFrom = filterInfo.getDynamicObjectCollection("mulcustomerownerfrom");
			}
		}

		filter_storageOrg = filterInfo.getDynamicObjectCollection("mulstorageorg");

		// Warehouse groups are resolved by ReportUtil from the whole filter rather than read
		// directly from a single field.
		warehsGroupSet = ReportUtil.getWarehsGroupSet(filterInfo);
		filter_warehouse = filterInfo.getDynamicObjectCollection("mulwarehouse");
		filter_location = filterInfo.getDynamicObjectCollection("mullocation");
		filter_customerFrom = filterInfo.getDynamicObjectCollection("mulcustomer");
		filter_customerTo = filterInfo.getDynamicObject("customerto");

		filter_billno = filterInfo.getString("billno");
		filter_billtype = filterInfo.getDynamicObjectCollection("mulbilltype");
		filter_noShowZeroInOut = filterInfo.getBoolean("noshowzeroinout");
		ownerSet = QueryServiceHelper.queryDataSet(
				this.getClass().getName(),
				"bos_org",
				"id,name,number",
				null,
				null);
	}

	/**
	 * 本期出库查询
	 * 
	 * @return
	 */
	private DataSet getPeriodInDataSet() {
		// Outbound entries of the selected periods, restricted to bills whose billstatus is C.
		QFilter q = getPeriodInFilter();// 本期出库的过滤条件
		QFilter billStatusf = new QFilter("billstatus","=","C");
		q.and(billStatusf);
		// Grouping on the base dimensions, which exclude auditdate, merges entries that share all
		// of them: qty and cost are summed and the earliest audit date is kept. The final select
		// pads the write-off and not-written-off measures with 0, so this set has the same
		// columns, in the same order, as the other two sets it is unioned with in unionAllDataSet.
		DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord",
				getPeriodInSelects(), q.toArray(), null).groupBy(getFinalSelects("base").split(",")).
				sum("periodinqty").
				sum("periodinamount").
				min("auditdate").
				finish().
				select(getFinalSelects("base") + ",auditdate," + getFinalSelects("periodin"));
		//select出符合select列表的字段
		return dataSet;
	}

	/**
	 * 本期出库的过滤条件
	 * @return
	 */
	private QFilter getPeriodInFilter() {
		// Outbound rows must be booked no later than the end period's end date, must not be
		// split-created or initial bills, must have a business type outside
		// CommonSettingHelper.getNotUpdBalBizType, and must have a posting period inside the
		// range.
		QFilter q = getBaseFilter();
		q.and("bookdate", "<=", filter_endDate);
		q.and("issplitcreate", "=", false);
		q.and(QFilter.of("period.periodyear*100+period.periodnumber >= ?", filter_startPeriodNumber));
		q.and(QFilter.of("period.periodyear*100+period.periodnumber <= ?", filter_endPeriodNumber));
		q.and("isinitbill", "=", false);
		q.and("biztype", "not in", CommonSettingHelper.getNotUpdBalBizType());

		return q;
	}

	private String getPeriodInSelects() {
		// year and period come from the posting period, so each outbound entry is reported in the
		// period where it was posted.
		String s = "period.periodyear as year, "
				+ "period.periodnumber as period, "
				+ "entry.ownertype as ownertype, "
				+ "entry.owner as owner, "
				+ "storageorgunit.number as storageorgnumber, "
				+ "storageorgunit.name as storageorgname, "
				+ "entry.warehouse.group.number as warehsgroupnumber, "
				+ "entry.warehouse.group.name as warehsgroupname, "
				+ "entry.warehouse.number as warehousenumber, "
				+ "entry.warehouse.name as warehousename, "
				+ "entry.location.number as locationnumber, "
				+ "entry.location.name as locationname, "
				+ "bizdate,auditdate,"
				+ "bookdate,"
				+ "billnumber, "
				+ "customer, "
				+ "billtype.name as biztype, "
				+ "entry.assist as assist, "
				+ "entry.baseqty as periodinqty,"
				+ "entry.actualcost as periodinamount, "
				+ "entry.lot as lot,"
				+ "entry.tracknumber as tracknumber";
		return s;
	}

	/**
	 * 本期核销
	 * 
	 * @return
	 */
	private DataSet getPeriodWriteoffDataSet() {
		// Groups write-offs the same way as outbound rows, padding the outbound and
		// not-written-off measures with zeros.
		QFilter q = getPeriodWriteoffFilter();
		QFilter billStatusf = new QFilter("billstatus","=","C");
		q.and(billStatusf);
		DataSet dataSet = QueryServiceHelper
				.queryDataSet(this.getClass().getName(), "cal_costrecord", getPeriodWriteoffSelects(), q.toArray(), null)
				.groupBy(getFinalSelects("base").split(",")).
				sum("periodwriteoffqty").
				sum("periodwriteoffamount").
				min("auditdate").
				finish().
				select(getFinalSelects("base") + ",auditdate," + getFinalSelects("periodwriteoff"));
		return dataSet;
	}

	/**
	 * 本期核销的过滤条件
	 * @return
	 */
	private QFilter getPeriodWriteoffFilter() {
		// Write-off rows need writeoffstatus A and a write-off period inside the range. Unlike the
		// outbound filter, this one does not exclude split-created records or initial bills.
		QFilter q = getBaseFilter();
		q.and("writeoffstatus", "=", "A");
		q.and(QFilter.of("writeoffperiod.periodyear*100+writeoffperiod.periodnumber >= ?", filter_startPeriodNumber));
		q.and(QFilter.of("writeoffperiod.periodyear*100+writeoffperiod.periodnumber <= ?", filter_endPeriodNumber));
		q.and("biztype", "not in", CommonSettingHelper.getNotUpdBalBizType());

		return q;
	}

	private String getPeriodWriteoffSelects() {
		// year and period come from the write-off period, so a write-off is reported in the period
		// it was made, not in the period of its outbound entry.
		String s = "writeoffperiod.periodyear as year, "
				+ "writeoffperiod.periodnumber as period, "
				+ "entry.ownertype as ownertype, "
				+ "entry.owner as owner, "
				+ "storageorgunit.number as storageorgnumber, "
				+ "storageorgunit.name as storageorgname, "
				+ "entry.warehouse.group.number as warehsgroupnumber, "
				+ "entry.warehouse.group.name as warehsgroupname, "
				+ "entry.warehouse.number as warehousenumber, "
				+ "entry.warehouse.name as warehousename, "
				+ "entry.location.number as locationnumber, "
				+ "entry.location.name as locationname, "
				+ "bizdate,auditdate,bookdate, "
				+ "billnumber, customer, "
				+ "billtype.name as biztype, "
				+ "entry.assist as assist, "
				+ "entry.baseqty as periodwriteoffqty,"
				+ "entry.actualcost as periodwriteoffamount, "
				+ "entry.lot as lot,"
				+ "entry.tracknumber as tracknumber";
		return s;
	}

	/**
	 * 本期未核销
	 * 
	 * @return
	 */
	private DataSet getPeriodNotWriteoffDataSet() {

		// For every period in the range, computes per outbound entry the quantity and cost still
		// not written off at that period's end: inqty minus the sum of all write-offs made up to
		// and including that period.
		QFilter baseFilter = getBaseFilter();
		// Selects outbound entries that are not split-created, whose writeoffperiod id is at most
		// the end period id, and whose writeoffendperiod is 0 or greater than the start period id.
		// These comparisons are on period primary keys, not on year*100+number.
		QFilter inFilter = new QFilter("writeoffperiod", "<=", filter_endPeriod.getPkValue());
		inFilter.and("issplitcreate", "=", false);
		inFilter.and(new QFilter("writeoffendperiod", "=", 0).or("writeoffendperiod", ">", filter_startPeriod.getPkValue()));
		inFilter.and(baseFilter);
		QFilter billStatusf = new QFilter("billstatus","=","C");
		inFilter.and(billStatusf);
		//出库明细
		DataSet inDS = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord",
				getInSelect(), inFilter.toArray(), null);
		// 复制数据集以收集分录id, 用于查询由其拆分出的核销记录
		DataSet inDSCopy = inDS.copy();
		Set<Long> ancestorentryidSet = new HashSet<>(16);
		for  (Row row : inDSCopy) {
			ancestorentryidSet.add(row.getLong("entryid"));
		}
		// Write-off records split from an outbound entry point back to it through
		// entry.ancestorentryid. Only those whose ancestor is one of the selected entries, and
		// whose write-off period id is at most the end period id, are fetched.
		QFilter woFilter = new QFilter("writeoffstatus", "=", "A");
		woFilter.and("issplitcreate", "=", true);
		woFilter.and("entry.ancestorentryid", "in", ancestorentryidSet);
		woFilter.and(baseFilter);
		woFilter.and("writeoffperiod", "<=", filter_endPeriod.getPkValue());
		woFilter.and(billStatusf);
		//全部的核销明细
		DataSet woDS = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord",
				getWOSelect(), woFilter.toArray(), null);

		// Supplies allperiodid, year and period for every non-adjustment period in the range.
		DataSet periodDS = getPeriodDataSet();
		// The cross join repeats each outbound entry for every period from its own period up to,
		// but not including, its writeoffendperiod, or for all later periods when that value is 0;
		// period ids are compared again. Example: an entry from P1 with writeoffendperiod P3
		// produces rows for P1 and P2 only.
		DataSet ds = periodDS.join(inDS, JoinType.CROSS).
				select(new String[] { "allperiodid", "year", "period" },
						getStringArr("NotWriteOffIn")).
				finish().
				where("inperiod <= allperiodid and (writeoffendperiod = 0 or writeoffendperiod > allperiodid)");
		//拼接零核销的明细
		ds = ds.select(getFinalSelects("periodnotwoAddzero")).
				union(ds.join(woDS, JoinType.LEFT).
						on("entryid", "subentryid").
						select(getStringArr("NotWriteOffLeft"), new String[]{"writeoffperiod", "woqty", "woamount"}).
						finish().
						where("writeoffperiod = null or writeoffperiod <= allperiodid").
						select(getFinalSelects("periodnotwonull2zero"))
				);
		// Grouping by entry and period: max keeps the single inqty repeated on every row of the
		// entry, and sum gives the cumulative write-off. Rows where both remainders are 0 are
		// dropped. Example: inqty 10, write-offs of 4 in P2 and 6 in P3, writeoffendperiod P3. P1
		// has only the zero row, so the remainder is 10; P2 sums 0+4, so the remainder is 6; P3
		// has no row at all.
		ds = ds.groupBy(getStringArr("sumNotWriteOffGSA")) .
				max("inqty") .
				max("inamount") .
				sum("woqty").
				sum("woamount").
				min("auditdate").
				finish().
				select(getFinalSelects("base") + ",auditdate," + getFinalSelects("periodnotwriteoff")).
				where("periodnotwriteoffqty <> 0 or periodnotwriteoffamount <> 0");
		return ds;
	}

	//核销分录查询字段
	private String getWOSelect() {
		// subentryid is the id of the ancestor outbound entry, which is the key joined against
		// entryid.
		String s = "entry.ancestorentryid as subentryid,"
				+ "writeoffperiod,"
				+ "entry.baseqty as woqty,"
				+ "entry.actualcost as woamount";
		return s;
	}

	private String getInSelect() {
		// inperiod and writeoffendperiod are period ids, compared against allperiodid after the
		// cross join.
		String s = "entry.id as entryid,"
				+ "period as inperiod,"
				+ "writeoffendperiod,"
				+ "entry.ownertype as ownertype, "
				+ "entry.owner as owner, "
				+ "storageorgunit.number as storageorgnumber, "
				+ "storageorgunit.name as storageorgname, "
				+ "entry.warehouse.group.number as warehsgroupnumber, "
				+ "entry.warehouse.group.name as warehsgroupname, "
				+ "entry.warehouse.number as warehousenumber, "
				+ "entry.warehouse.name as warehousename, "
				+ "entry.location.number as locationnumber, "
				+ "entry.location.name as locationname, "
				+ "bizdate,auditdate,bookdate, "
				+ "billnumber, customer, "
				+ "billtype.name as biztype, "
				+ "entry.assist as assist, "
				+ "entry.baseqty as inqty,"
				+ "entry.actualcost as inamount, "
				+ "entry.lot as lot,"
				+ "entry.tracknumber as tracknumber";
		return s;
	}

	/**
	 * 关联以上三个dataset
	 * 
	 * @param periodInDataSet
	 * @param periodWriteoffDataSet
	 * @param periodNotWriteoffDataSet
	 * @return
	 */
	private DataSet unionAllDataSet(DataSet periodInDataSet, DataSet periodWriteoffDataSet,
			DataSet periodNotWriteoffDataSet) {

		// Unions the three measure sets, then merges rows that share all base dimensions, so an
		// entry's outbound, write-off and remainder figures can meet on one row; the earliest
		// audit date is kept. Prices are amount/qty, or 0 when qty is 0 or null. For example,
		// amount 300 over qty 4 gives 75.
		DataSet dataSet = periodInDataSet

				.union(periodWriteoffDataSet)

				.union(periodNotWriteoffDataSet)

				.groupBy(getFinalSelects("base").split(","))

				.sum("periodinqty").sum("periodinamount").sum("periodwriteoffqty")
				.sum("periodwriteoffamount").sum("periodnotwriteoffqty").sum("periodnotwriteoffamount")
				.min("auditdate")

				.finish()

				.select((getFinalSelects("base") + ",auditdate," + getFinalSelects("calall")).split(","));

		// Reorders the columns into the "all" layout that every later step selects by name and
		// unions by position.
		dataSet = dataSet.select(getFinalSelects("all"));

		// Marks every detail row with ordercol2 = 1.
		return dataSet.addField("1", "ordercol2");
	}

	/**
	 * 关联“期初余额”和“本期结存”
	 * 
	 * @param dataSet
	 * @return
	 */
	private DataSet unionPeriodBalanceDataSet(DataSet dataSet) {

		// A single row with ordercol2 0 holding the balance before the start period; it feeds the
		// opening rows below.
		DataSet beforePeriodDataSet = getBeforePeriodDataSet();

		// Unless zero periods are hidden, every period in the range is left joined to the details.
		// A period without details gets one row whose ordercol2 is not 1, and allandbeforeperiod
		// turns that row into an opening-balance row with zero measures and ordercol2 0.
		if (!filter_noShowZeroInOut) {
			DataSet periodDataSet = getPeriodDataSet();

			dataSet = periodDataSet.join(dataSet, JoinType.LEFT).on("year", "year").on("period", "period").select(
					new String[] { "year", "period" },
					("ownertype,owner,storageorgnumber, storageorgname,warehsgroupnumber,warehsgroupname, warehousenumber, warehousename, locationnumber, "
							+ "locationname, bizdate,auditdate,bookdate, billnumber, customer, biztype, assist, lot,tracknumber, periodinqty, periodinprice, periodinamount, "
							+ "periodwriteoffqty, periodwriteoffprice, periodwriteoffamount, periodnotwriteoffqty, periodnotwriteoffprice, "
							+ "periodnotwriteoffamount, ordercol2").split(","))
					.finish().select(getFinalSelects("allandbeforeperiod"));
		}

		String s = ResManager.loadKDString("期初余额", "SalesEstimateDetailRptQueryPlugin_9", "fi-cal-report");
		
		// For each period with any nonzero detail measure, adds an opening-balance row with owner
		// 0, the opening label as biztype and every measure set to 0.
		dataSet = dataSet.union(dataSet
				.where("periodinamount <> 0 or periodwriteoffamount <>0 or periodnotwriteoffamount<>0 or periodinqty <> 0 or periodwriteoffqty <>0 or periodnotwriteoffqty<>0")
				.groupBy(new String[] { "year", "period" }).finish()
				.select(("year,period,null as ownertype, 0 as owner, null as storageorgnumber,null as storageorgname,"
						+ "null as warehsgroupnumber,null as warehsgroupname,"
						+ "null as warehousenumber,null as warehousename,null as locationnumber,null as locationname,"
						+ "null as bizdate,null as auditdate,null as bookdate, null as billnumber, null as customer, '" + s
						+ "' as biztype, null as assist, null as lot,null as tracknumber, 0 as periodinqty,"
						+ "0 as periodinprice,0 as periodinamount,0 as periodwriteoffqty,0 as periodwriteoffprice,"
						+ "0 as periodwriteoffamount,0 as periodnotwriteoffqty,0 as periodnotwriteoffprice,0 as periodnotwriteoffamount, 0 as ordercol2")
								.split(",")));

		// Joining on ordercol2 gives the pre-start balance only to opening rows (ordercol2 0).
		// Detail rows get null there, and allandbalancenonull turns that null into 0.
		dataSet = dataSet.join(beforePeriodDataSet, JoinType.LEFT).on("ordercol2", "ordercol2")
				.select((getFinalSelects("all") + ",ordercol2").split(","),
						new String[] { "periodbalanceqty", "periodbalanceamount" })
				.finish().select(getFinalSelects("allandbalancenonull"));

		// After sorting by period and then ordercol2, the first row keeps its own balance, because
		// PreRowValue is null there. Every later row becomes the previous balance plus in minus
		// write-off, so the balance runs across all periods. Example: a pre-start balance of 5
		// followed by a detail with in 3 and write-off 1 gives 7, and the next period's opening
		// row, whose measures are 0, carries that 7.
		dataSet = dataSet
				.orderBy(new String[] { "year", "period", "ordercol2", "bookdate","auditdate",  "billnumber" })
				.select((getFinalSelects("all") + ","
						+ "case when PreRowValue(periodbalanceqty)=null then periodbalanceqty else PreRowValue(periodbalanceqty) + periodinqty- periodwriteoffqty end as periodbalanceqty, "
						+ "case when PreRowValue(periodbalanceamount)=null then periodbalanceamount else PreRowValue(periodbalanceamount)+ periodinamount-periodwriteoffamount end as periodbalanceamount,"
						+ "ordercol2,0 as ordercol1").split(","));

		// Initial-bill quantities and amounts, each with its own year and period.
		DataSet initInDataSet = getInitDataSet();

		// Every row has ordercol1 0, and so does every initial record, so the join pairs each row
		// with every initial record. A record counts only for rows in its own period or later.
		// Example: an initial qty of 2 in 202303 adds 0 to rows of 202302 and 2 to rows from
		// 202303 on. Values from unmatched joins become 0.
		dataSet = dataSet.join(initInDataSet, JoinType.LEFT).on("ordercol1", "ordercol1")
				.select((getFinalSelects("all") + ",periodbalanceqty,periodbalanceamount,ordercol2,ordercol1")
						.split(","), new String[] { "year as rYear", "period as rPeriod", "initqty", "initamount" })
				.finish()
				.select(getFinalSelects("all")
						+ ",periodbalanceqty,periodbalanceamount,ordercol2,ordercol1,"
						+ "case when rYear = null then 0 else rYear end as rYear, "
						+ "case when rPeriod = null then 0 else rPeriod end as rPeriod,"
						+ "case when initqty = null then 0 else initqty end as initqty, "
						+ "case when initamount = null then 0 else initamount end as initamount")
				.select(getFinalSelects("all") + ",periodbalanceqty,periodbalanceamount,ordercol2,ordercol1,rYear,rPeriod,"
						+ "case when year*100+period >= rYear*100+rPeriod then initqty else 0 end as initqty, "
						+ "case when year*100+period >= rYear*100+rPeriod then initamount else 0 end as initamount");

		// Sums the counted initial quantities and amounts per row and adds them to the running
		// balance.
		dataSet = dataSet
				.groupBy((getFinalSelects("all") + ",periodbalanceqty,periodbalanceamount,ordercol2,ordercol1").split(","))
				.sum("initqty").sum("initamount").finish()
				.select(getFinalSelects("all") + ",periodbalanceqty + initqty as periodbalanceqty,"
						+ "periodbalanceamount + initamount as periodbalanceamount,ordercol2,ordercol1");
		// With ordercol2 descending, a period's details come before its opening row, so flag is 1
		// on an opening row that directly follows a detail. Kept rows are all details, opening
		// rows with a nonzero balance, and opening rows that follow details. Zero-balance opening
		// rows of periods without details are dropped.
		return dataSet
				.orderBy(new String[] { "year", "period", "ordercol2 desc" })
				.select((getFinalSelects("all")
						+ ",periodbalanceqty,periodbalanceamount,ordercol2,ordercol1"
						+ ",case when ordercol2=0 and PreRowValue(ordercol2)=1 then 1 else 0 end as flag")
						.split(","))
				.where("ordercol2=1 or (ordercol2=0 and (periodbalanceqty <> 0 or periodbalanceamount<>0)) or (flag = 1)")
				.select((getFinalSelects("all") + ",periodbalanceqty,periodbalanceamount,ordercol2,ordercol1").split(","));
	}

	/**
	 * 期间
	 * 
	 * @return
	 */
	private DataSet getPeriodDataSet() {
		// Selects the periods in the range whose period type matches the calculation policy of the
		// selected cost account, in ascending order. The not-written-off cross join and the
		// padding in unionPeriodBalanceDataSet both use this set.
		QFilter q = QFilter.of("periodyear*100+periodnumber >= ?", filter_startPeriodNumber);
		q.and(QFilter.of("periodyear*100+periodnumber <= ?", filter_endPeriodNumber));

		DynamicObject costAccountInfo = QueryServiceHelper.queryOne("cal_bd_costaccount",
				"calpolicy.periodtype", new QFilter[] { new QFilter("id", "=", filter_costAccount.get("id")) });
		// Limits the periods to one period type, so that each year and number in the range appears
		// once.
		q.and("periodtype", "=", costAccountInfo.get("calpolicy.periodtype"));
		// 剔除调整期间
		q.and("isadjustperiod", "=", false);

		return QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_period",
				"id as allperiodid,periodyear as year,periodnumber as period", new QFilter[] { q },
				"periodyear asc,periodnumber asc");
	}


	/**
	 * 期初数
	 * 
	 * @return
	 */
	private DataSet getInitDataSet() {
		// Initial-bill records within the range. ordercol1 is cast to Integer so its type matches
		// the constant 0 join key on the report rows.
		QFilter q = getInitFilter();
		 QFilter billStatusf = new QFilter("billstatus","=","C");
		 q.and(billStatusf);
		DataSet initDataSet = QueryServiceHelper
				.queryDataSet(this.getClass().getName(), "cal_costrecord", getInitSelects(), q.toArray(),
						null)
				.select("year,period,initqty,initamount, Cast(ordercol1 as Integer) as ordercol1");

		return initDataSet;
	}

	private String getInitSelects() {
		String s = "period.periodyear as year, "
				 + "period.periodnumber as period,"
				 + "entry.baseqty as initqty,"
				 + "entry.actualcost as initamount, "
				 + "0 as ordercol1";
		return s;

	}
	

	/**
	 * Same conditions as the outbound filter, except that isinitbill must be true.
	 */
	private QFilter getInitFilter() {
		QFilter q = getBaseFilter();
		q.and("bookdate", "<=", filter_endDate);
		// 分录拆分创建的过滤掉
		q.and("issplitcreate", "=", false);
		q.and(QFilter.of("period.periodyear*100+period.periodnumber >= ?", filter_startPeriodNumber));
		q.and(QFilter.of("period.periodyear*100+period.periodnumber <= ?", filter_endPeriodNumber));
		q.and("isinitbill", "=", true);
		q.and("biztype", "not in", CommonSettingHelper.getNotUpdBalBizType());
		return q;
	}

	/**
	 * 期初余额
	 * 
	 * @return
	 */
	private DataSet getBeforePeriodDataSet() {

		// Balance before the start period: outbound entries posted earlier that are still open at
		// the start (writeoffendperiod 0, or a write-off end period at or after the start), minus
		// earlier write-offs under the same end-period condition. Each pair of filtered queries is
		// unioned and summed on the constant ordercol2 0, which leaves at most one row.
		QFilter billStatusf = new QFilter("billstatus","=","C");
		// 取期间早于开始期间的出库
		DataSet beforePeriodInDataSet = QueryServiceHelper
				.queryDataSet(this.getClass().getName(), "cal_costrecord", getBeforePeriodInSelect(),
						getBeforePeriodInFilter1().and(billStatusf).toArray(), null)
				.union(QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord", getBeforePeriodInSelect(),
						getBeforePeriodInFilter2().and(billStatusf).toArray(), null))
				.groupBy(new String[] { "ordercol2" }).sum("beforeperiodinqty").sum("beforeperiodinamount").finish();

		// 取核销期间早于开始期间的核销
		DataSet beforePeriodWriteOffDataSet = QueryServiceHelper
				.queryDataSet(this.getClass().getName(), "cal_costrecord", getBeforePeriodWriteOffSelect(),
						getBeforePeriodWriteOffFilter1().and(billStatusf).toArray(), null)

				.union(QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord",
						getBeforePeriodWriteOffSelect(), getBeforePeriodWriteOffFilter2().and(billStatusf).toArray(), null))

				.groupBy(new String[] { "ordercol2" }).sum("beforeperiodwriteoffqty").sum("beforeperiodwriteoffamount")
				.finish();

		// The left join keeps the outbound total even when there are no write-offs, and
		// beforeperiod turns null sums into 0. Example: 20 outbound and 8 written off gives a
		// balance qty of 12. If no earlier outbound entry exists, this set is empty and the
		// opening rows later get 0 through allandbalancenonull.
		DataSet dataSet = beforePeriodInDataSet.join(beforePeriodWriteOffDataSet, JoinType.LEFT)
				.on("ordercol2", "ordercol2")
				.select(new String[] { "beforeperiodinqty", "beforeperiodinamount", "ordercol2" },
						new String[] { "beforeperiodwriteoffqty", "beforeperiodwriteoffamount" })
				.finish().select(getFinalSelects("beforeperiod"));

		dataSet = dataSet
				.select("beforeperiodinqty-beforeperiodwriteoffqty as periodbalanceqty, "
						+ "beforeperiodinamount-beforeperiodwriteoffamount as periodbalanceamount, 0 as ordercol2");
		return dataSet;
	}

	private String getBeforePeriodInSelect() {
		return "entry.baseqty as beforeperiodinqty,entry.actualcost as beforeperiodinamount, 0 as ordercol2";
	}

	private String getBeforePeriodWriteOffSelect() {
		return "entry.baseqty as beforeperiodwriteoffqty,entry.actualcost as beforeperiodwriteoffamount, 0 as ordercol2";
	}

	/**
	 * Filter1 takes earlier non-split outbound entries whose writeoffendperiod is 0.
	 */
	private QFilter getBeforePeriodInFilter1() {
		QFilter q = getBaseFilter();
		// 分录拆分创建的过滤掉
		q.and("issplitcreate", "=", false);
		q.and(QFilter.of("period.periodyear*100+period.periodnumber < ?", filter_startPeriodNumber));
		q.and("writeoffendperiod", "=", 0);
		q.and("biztype", "not in", CommonSettingHelper.getNotUpdBalBizType());
		return q;
	}

	/**
	 * Filter2 takes earlier non-split outbound entries whose write-off end period, encoded as
	 * year*100+number, is at or after the start period.
	 */
	private QFilter getBeforePeriodInFilter2() {
		QFilter q = getBaseFilter();
		// 分录拆分创建的过滤掉
		q.and("issplitcreate", "=", false);
		q.and(QFilter.of("period.periodyear*100+period.periodnumber < ?", filter_startPeriodNumber));
		q.and(QFilter.of("writeoffendperiod.periodyear*100+writeoffendperiod.periodnumber >= ?", filter_startPeriodNumber));
		q.and("biztype", "not in", CommonSettingHelper.getNotUpdBalBizType());
		return q;
	}

	/**
	 * Filter1 takes write-offs made before the start whose writeoffendperiod is 0; Filter2 takes
	 * those whose write-off end period is at or after the start.
	 */
	private QFilter getBeforePeriodWriteOffFilter1() {
		QFilter q = getBaseFilter();
		q.and(QFilter.of("writeoffperiod.periodyear*100+writeoffperiod.periodnumber < ?", filter_startPeriodNumber));
		q.and("writeoffendperiod", "=", 0);
		q.and("writeoffstatus", "=", "A");
		q.and("biztype", "not in", CommonSettingHelper.getNotUpdBalBizType());
		return q;
	}

	private QFilter getBeforePeriodWriteOffFilter2() {
		QFilter q = getBaseFilter();
		q.and(QFilter.of("writeoffperiod.periodyear*100+writeoffperiod.periodnumber < ?", filter_startPeriodNumber));
		q.and(QFilter.of("writeoffendperiod.periodyear*100+writeoffendperiod.periodnumber >= ?",
				filter_startPeriodNumber));
		q.and("writeoffstatus", "=", "A");
		q.and("biztype", "not in", CommonSettingHelper.getNotUpdBalBizType());
		return q;
	}

	// 拼接本期合计和总合计
	private DataSet unionToalDataSet(DataSet dataSet) {

		// Builds per-period total rows (ordercol2 2, ordercol1 0) that sum every row of the
		// period, with prices as amount/qty, or 0 when qty is 0. Balances start at 0 and are
		// filled in below.
		String s1 = ResManager.loadKDString("本期合计","SalesEstimateDetailRptQueryPlugin_10","fi-cal-report");
		
		DataSet totalDataSet = dataSet.groupBy(new String[] { "year", "period" }).sum("periodinqty")
				.sum("periodinamount").sum("periodwriteoffqty").sum("periodwriteoffamount").sum("periodnotwriteoffqty")
				.sum("periodnotwriteoffamount").finish()
				.select(("year,period,null as ownertype, 0 as owner,null as storageorgnumber,null as storageorgname,"
						+ "null as warehsgroupnumber,null as warehsgroupname,null as warehousenumber,null as warehousename,null as locationnumber,null as locationname,"
						+ "null as bizdate,null as auditdate,null as bookdate, null as billnumber, null as customer, '" + s1 + "' as biztype, null as assist, null as lot,null as tracknumber, periodinqty,"
						+ "case when periodinqty = 0 then 0 else periodinamount/periodinqty end as periodinprice,"
						+ "periodinamount,periodwriteoffqty,"
						+ "case when periodwriteoffqty = 0 then 0 else periodwriteoffamount/periodwriteoffqty end as periodwriteoffprice,"
						+ "periodwriteoffamount,"
						+ "periodnotwriteoffqty,"
						+ "case when periodnotwriteoffqty = 0 then 0 else periodnotwriteoffamount/periodnotwriteoffqty end as periodnotwriteoffprice,"
						+ "periodnotwriteoffamount,"
						+ "0 as periodbalanceqty,0 as periodbalanceamount, 2 as ordercol2, 0 as ordercol1")
								.split(","));
		String s2 = ResManager.loadKDString("总合计","SalesEstimateDetailRptQueryPlugin_11", "fi-cal-report");
		// Builds the overall total row with year and period 0 and ordercol1 1, summed from the
		// per-period totals.
		DataSet overallTotalDataSet = totalDataSet.where("ordercol2=2").groupBy(null).sum("periodinqty")
				.sum("periodinamount").sum("periodnotwriteoffqty").sum("periodnotwriteoffamount")
				.sum("periodwriteoffqty").sum("periodwriteoffamount").finish()
				.select(("0 as year,0 as period,null as ownertype, 0 as owner,null as storageorgnumber,null as storageorgname,"
						+ "null as warehsgroupname,null as warehsgroupnumber,null as warehousenumber,null as warehousename,null as locationnumber,null as locationname,"
						+ "null as bizdate,null as auditdate,null as bookdate, null as billnumber, null as customer, '" + s2
						+ "' as biztype, null as assist, null as lot,null as tracknumber, periodinqty,"
						+ "case when periodinqty = 0 then 0 else periodinamount/periodinqty end as periodinprice,periodinamount,"
						+ "periodwriteoffqty,"
						+ "case when periodwriteoffqty = 0 then 0 else periodwriteoffamount/periodwriteoffqty end as periodwriteoffprice,periodwriteoffamount,"
						+ "periodnotwriteoffqty,"
						+ "case when periodnotwriteoffqty = 0 then 0 else periodnotwriteoffamount/periodnotwriteoffqty end as periodnotwriteoffprice,"
						+ "periodnotwriteoffamount,"
						+ "0 as periodbalanceqty,0 as periodbalanceamount, 2 as ordercol2, 1 as ordercol1").split(","));

		// Each period's opening row is placed directly before its total row. The total's balance
		// becomes the opening row's running balance plus the period's in minus write-off, and its
		// not-written-off columns are then replaced by that balance. If the previous row is not an
		// opening row, the total keeps a balance of 0. Example: opening 5, in 3 and write-off 1
		// give 7.
		totalDataSet = dataSet.where("ordercol2 = 0") // ordercol2要在dataSet中存在, 下面才能select出来
				.union(totalDataSet)

				.orderBy(new String[] { "ordercol1", "year", "period", "ordercol2" })

				.select(("year,period, ownertype, owner,storageorgnumber,storageorgname,warehsgroupnumber,warehsgroupname,warehousenumber,warehousename,locationnumber,locationname, bizdate,"
						+ "auditdate,bookdate,billnumber,customer,biztype, assist, lot,tracknumber, periodinqty,periodinprice,periodinamount,periodwriteoffqty,"
						+ "periodwriteoffprice,periodwriteoffamount,periodnotwriteoffqty,periodnotwriteoffprice,periodnotwriteoffamount,"
						+ "case when ordercol2 = 2 and PreRowValue(ordercol2)=0 then PreRowValue(periodbalanceqty) + periodinqty- periodwriteoffqty else  periodbalanceqty end as periodbalanceqty, "
						+ "case when ordercol2 = 2 and PreRowValue(ordercol2)=0 then PreRowValue(periodbalanceamount)+ periodinamount-periodwriteoffamount else periodbalanceamount end as periodbalanceamount,"
						+ "ordercol2,ordercol1").split(","))

				.select(("year,period, ownertype, owner,storageorgnumber,storageorgname,warehsgroupnumber,warehsgroupname,warehousenumber,warehousename,locationnumber,locationname, bizdate,"
						+ "auditdate,bookdate,billnumber,customer,biztype, assist, lot,tracknumber, periodinqty,periodinprice,periodinamount,periodwriteoffqty,"
						+ "periodwriteoffprice,periodwriteoffamount,periodbalanceqty as periodnotwriteoffqty,case when periodbalanceqty = 0 then 0 else periodbalanceamount/periodbalanceqty end as periodnotwriteoffprice,periodbalanceamount as periodnotwriteoffamount,"
						+ "periodbalanceqty, periodbalanceamount,ordercol2,ordercol1").split(","))

				.where("ordercol2 = 2");

		// Places the latest period total before the overall total. The overall total copies that
		// row's balance as its own and shows it as the not-written-off figures.
		overallTotalDataSet = totalDataSet.where("ordercol2 = 2").orderBy(new String[] { "year desc", "period desc" })
				.top(1)

				.union(overallTotalDataSet)

				.orderBy(new String[] { "ordercol1", "year", "period", "ordercol2" })

				.select(("year,period,ownertype, owner,storageorgnumber,storageorgname,warehsgroupnumber,warehsgroupname,warehousenumber,warehousename,locationnumber,locationname, "
						+ "bizdate,auditdate,bookdate,billnumber,customer, biztype, assist, lot,tracknumber, periodinqty,periodinprice,periodinamount,"
						+ "periodwriteoffqty,periodwriteoffprice,periodwriteoffamount,periodnotwriteoffqty,"
						+ "periodnotwriteoffprice,periodnotwriteoffamount,case when ordercol1 = 1 then PreRowValue(periodbalanceqty) else periodbalanceqty end as periodbalanceqty, "
						+ "case when ordercol1 = 1 then PreRowValue(periodbalanceamount) else periodbalanceamount end as periodbalanceamount,"
						+ "ordercol2,ordercol1").split(","))

				.select(("year,period, ownertype, owner,storageorgnumber,storageorgname,warehsgroupnumber,warehsgroupname,warehousenumber,warehousename,locationnumber,locationname, "
						+ "bizdate,auditdate,bookdate,billnumber,customer,biztype, assist, lot,tracknumber, periodinqty,periodinprice,periodinamount,"
						+ "periodwriteoffqty,periodwriteoffprice,periodwriteoffamount,periodbalanceqty as periodnotwriteoffqty,case when periodbalanceqty = 0 then 0 else periodbalanceamount/periodbalanceqty end as periodnotwriteoffprice,"
						+ "periodbalanceamount as periodnotwriteoffamount,"
						+ "periodbalanceqty, periodbalanceamount,ordercol2,ordercol1").split(","))

				.where("ordercol1 = 1");

		// Unions details and opening rows, period totals and the overall total, adds the balance
		// price (amount/qty, or 0 when qty is 0), and stamps the currency, base unit and material
		// ids as constants for column formatting and the assist column.
		return dataSet.union(totalDataSet).union(overallTotalDataSet)
				.select(("year,period,ownertype, owner,storageorgnumber,storageorgname,"
						+ "warehsgroupnumber,warehsgroupname,warehousenumber,warehousename,locationnumber,locationname,"
						+ " bizdate,auditdate,bookdate,billnumber,customer,biztype, assist, lot, tracknumber,periodinqty,periodinprice,"
						+ "periodinamount,periodwriteoffqty,periodwriteoffprice,periodwriteoffamount,periodnotwriteoffqty,periodnotwriteoffprice,"
						+ "periodnotwriteoffamount,periodbalanceqty, periodbalanceamount,case when periodbalanceqty = 0 then 0 else periodbalanceamount/periodbalanceqty end as periodbalanceprice,ordercol2,ordercol1,"+currencyId+" as currencyid,"
						+baseUnitId+" as baseunitid,"+materialId+" as materialid").split(",")
						);

	}

	/**
	 * 业务单据的基础过滤条件
	 * @return
	 */
	private QFilter getBaseFilter() {
		// Conditions shared by every cost-record query: the cost account and the current material
		// always apply, and each other dimension applies only when its filter is set. A new
		// QFilter is built on each call, so callers can add conditions without affecting each
		// other.
		QFilter q = new QFilter("costaccount", "=", filter_costAccount.getPkValue());
		q.and("entry.material", "=", materialId);
		// 批号
		if (filter_mullot != null && !filter_mullot.equals("")) {
			q.and("entry.lot", "=", filter_mullot);
		}

		// 跟踪号
		if (filter_trackNumber != null) {
			// A non-null but empty selection still produces an in condition, over an empty set.
			Set<Object> set = new HashSet<Object>();
			for (DynamicObject info : filter_trackNumber) {
				set.add(info.getPkValue());
			}
			q.and("entry.tracknumber", "in", set);
		}

		// 货主过滤
		ReportUtil.getOwnerFilter(q, filter_ownertype, filter_ownerFrom, "cal_costrecord");

		// 存储组织
		if (filter_storageOrg != null) {
			// Storage organizations, warehouses and locations follow the same pattern: the primary
			// keys of the selected objects form an in condition.
			Set<Object> set = new HashSet<Object>();
			for (DynamicObject info : filter_storageOrg) {
				set.add(info.getPkValue());
			}
			q.and("storageorgunit", "in", set);
		}
		// 仓库组
		if (!warehsGroupSet.isEmpty()) {
			q.and("entry.warehouse.group", "in", warehsGroupSet);
		}

		// 仓库
		if (filter_warehouse != null) {
			Set<Object> set = new HashSet<Object>();
			for (DynamicObject info : filter_warehouse) {
				set.add(info.getPkValue());
			}
			q.and("entry.warehouse", "in", set);
		}

		// 仓位
		if (filter_location != null) {
			Set<Object> set = new HashSet<Object>();
			for (DynamicObject info : filter_location) {
				set.add(info.getPkValue());
			}
			q.and("entry.location", "in", set);
		}

		// 客户
		if (filter_customerFrom != null) {
			// 如果客户过滤是多选并且客户从是多选则不考虑客户至
			if (filter_customerFrom.size() > 1) {
				Set<Object> set = new HashSet<Object>();
				for (DynamicObject info : filter_customerFrom) {
					set.add(info.getPkValue());
				}
				q.and("customer.id", "in", set);
			} else {
				q.and("customer.id", ">=", filter_customerFrom.get(0).getLong("id"));
				if (filter_customerTo != null) {
					q.and("customer.id", "<=", filter_customerTo.getLong("id"));
				}
			}
		} else if (filter_customerTo != null) {
			q.and("customer.id", "<=", filter_customerTo.getLong("id"));
		}

		// 单据编号
		if (filter_billno != null && filter_billno.length() >= 1) {
			// The bill number must match exactly; an empty string adds no condition.
			q.and("billnumber", "=", filter_billno);
		}

		// 单据类型
		if (filter_billtype != null) {
			Set<Object> set = new HashSet<Object>();
			for (DynamicObject billtype : filter_billtype) {
				set.add(billtype.getPkValue());
			}
			q.and("bizentityobject", "in", set);
		} else {
			// When no bill type is chosen, the business entities listed in the common setting's
			// outsplitebiztype entries are used, and only OUT bill records are kept.
			DynamicObject setting = CommonSettingHelper.getSettingObj();
			DynamicObjectCollection bizobjects = setting.getDynamicObjectCollection("outsplitebiztype");

			Set<Object> set = new HashSet<Object>();
			for (DynamicObject bizobject : bizobjects) {
				set.add(bizobject.getDynamicObject("fbasedataid").getPkValue());
			}
			q.and("bizentityobject", "in", set);
			q.and("calbilltype", "=", "OUT");
		}

		return q;
	}

	/**
	 * Returns column lists for the not-written-off joins and grouping, keyed by step name; unknown
	 * keys return null. sumNotWriteOffGSA leaves out auditdate, inqty, inamount and the write-off
	 * columns because those are aggregated.
	 */
	private String[] getStringArr(String s) {
		switch (s) {
		case "NotWriteOffLeft":
			return new String[] { "allperiodid", "year", "period", "entryid", "inperiod", "inqty",
					"inamount", "ownertype", "owner", "storageorgnumber", "storageorgname",
					"warehsgroupnumber", "warehsgroupname", "warehousenumber", "warehousename",
					"locationnumber", "locationname", "bizdate", "auditdate","bookdate", "billnumber",
					"customer", "biztype", "assist", "lot", "tracknumber", };

		case "sumNotWriteOffGSA":
			return new String[] { "allperiodid", "year", "period", "entryid", "ownertype", "owner", "storageorgnumber", "storageorgname", 
					"warehsgroupnumber", "warehsgroupname", "warehousenumber",
					"warehousename", "locationnumber", "locationname", "bizdate", "bookdate",
					 "billnumber", "customer", "biztype", "assist", "lot", "tracknumber"};
		case "NotWriteOffIn":
			return new String[] { "entryid", "inperiod", "writeoffendperiod", "inqty", "inamount",
					"ownertype", "owner", 
					"storageorgnumber", "storageorgname", "warehsgroupnumber", "warehsgroupname",
					"warehousenumber", "warehousename", "locationnumber", "locationname", "bizdate",
					"auditdate","bookdate", "billnumber", "customer", "biztype", "assist", "lot", "tracknumber" };

		case "woGSA":
			return new String[] { "writeoffperiod", "ownertype", "owner",
					"storageorgnumber", "storageorgname", "warehsgroupnumber", "warehsgroupname",
					"warehousenumber","warehousename",  "locationnumber", "locationname", "bizdate",
					"auditdate","bookdate", "billnumber", "customer", "biztype", "assist", "woqty", "woamount", "lot", "tracknumber" };
		default:
			return null;
		}
	}

	/**
	 * Returns select expressions keyed by step name; unknown keys return an empty string. base
	 * excludes auditdate so that grouping on it can take the minimum audit date.
	 */
	private String getFinalSelects(String s) {
		String string = "";
		switch (s) {
		case "base":
			 string = "year,period,ownertype,owner,storageorgnumber,storageorgname,warehsgroupnumber,warehsgroupname,warehousenumber,warehousename,locationnumber,locationname,bizdate,bookdate,billnumber,"
					+ "customer,biztype,assist,lot,tracknumber";
			 break;
			
		case "baseNotContainPeriod":
			 string = "ownertype,owner,storageorgnumber,storageorgname,warehsgroupnumber,warehsgroupname,warehousenumber,warehousename,locationnumber,locationname,bizdate,auditdate,bookdate,billnumber,"
					+ "customer,biztype,assist,lot,tracknumber";
			 break;
			
		case "periodnotwoAddzero":
			// Every entry-period row gets woqty and woamount of 0, so it survives the union even
			// before any write-off.
			string = "allperiodid,year,period,entryid,ownertype,owner,storageorgnumber,storageorgname,warehsgroupnumber,warehsgroupname,warehousenumber,warehousename,locationnumber,locationname,bizdate,auditdate,bookdate,billnumber,"
					+ "customer,biztype,assist,lot,tracknumber,inqty,inamount,0 as woqty,0 as woamount";
			break;
		case "periodnotwonull2zero":
			string = "allperiodid,year,period,entryid,ownertype,owner,storageorgnumber,storageorgname,warehsgroupnumber,warehsgroupname,"
					+ "warehousenumber,warehousename,locationnumber,locationname,bizdate,auditdate,bookdate,billnumber,customer,biztype,"
					+ "assist,lot,tracknumber,inqty,inamount,case when woqty = null then 0 else woqty end as woqty,"
					+ "case when woamount = null then 0 else woamount end as woamount";
			break;
		case "periodin":
			string = "periodinqty, periodinamount, 0 as periodwriteoffqty,0 as periodwriteoffamount,0 as periodnotwriteoffqty,0 as periodnotwriteoffamount";
			break;
		case "periodwriteoff":
			string = "0 as periodinqty, 0 as periodinamount, periodwriteoffqty, periodwriteoffamount,0 as periodnotwriteoffqty,0 as periodnotwriteoffamount";
			break;
		case "inandwriteoff":
			string = "periodinqty, periodinamount, periodwriteoffqty, periodwriteoffamount";
			break;
		case "periodnotwriteoff":
			// The remainder is inqty - woqty; for example, inqty 10 and a cumulative woqty of 4
			// give 6.
			string = "0 as periodinqty, 0 as periodinamount, 0 as periodwriteoffqty,0 as periodwriteoffamount,"
					+ "case when woqty = null then inqty else inqty-woqty end as periodnotwriteoffqty,"
					+ "case when woamount = null then inamount else inamount-woamount end as periodnotwriteoffamount";
			break;
		case "calall":
			string = "periodinqty, case when periodinqty= 0 or periodinqty= null then 0 else periodinamount/periodinqty end as periodinprice, "
					+ "periodinamount, periodwriteoffqty, "
					+ "case when periodwriteoffqty =0 or periodwriteoffqty =null then 0 else periodwriteoffamount/periodwriteoffqty end as periodwriteoffprice, "
					+ "periodwriteoffamount,"
					+ "case when periodnotwriteoffqty = null then 0 else periodnotwriteoffqty end as periodnotwriteoffqty,"
					+ "case when periodnotwriteoffqty = 0 or periodnotwriteoffqty = null then 0 else "
					+ "periodnotwriteoffamount/periodnotwriteoffqty end as periodnotwriteoffprice,"
					+ "case when periodnotwriteoffamount = null then 0 else periodnotwriteoffamount end as periodnotwriteoffamount";
			break;
		case "alltemp":
			string = "year, period, storageorgnumber, storageorgname,warehsgroupnumber,warehsgroupname, warehousenumber, warehousename, locationnumber, locationname, "
					+ "bizdate,auditdate,bookdate, billnumber, customer, biztype, assist, lot,"
					+ "tracknumber, periodinqty, periodinprice, periodinamount, periodwriteoffqty, periodwriteoffprice, "
					+ "periodwriteoffamount, periodnotwriteoffqty, periodnotwriteoffprice, periodnotwriteoffamount";
			break;
		case "all":
			string = "year,"
					+ "period,"
					+ "ownertype,"
					+ "owner,"
					+ "storageorgnumber,"
					+ "storageorgname,"
					+ "warehsgroupnumber,"
					+ "warehsgroupname,"
					+ "warehousenumber,"
					+ "warehousename,"
					+ "locationnumber,"
					+ "locationname,"
					+ "bizdate,"
					+ "auditdate,"
					+ "bookdate,"
					+ "billnumber,"
					+ "customer,"
					+ "biztype,"
					+ "assist,"
					+ "lot,"
					+ "tracknumber,"
					+ "periodinqty,"
					+ "periodinprice,"
					+ "periodinamount,"
					+ "periodwriteoffqty,"
					+ "periodwriteoffprice,"
					+ "periodwriteoffamount,"
					+ "periodnotwriteoffqty,"
					+ "periodnotwriteoffprice,"
					+ "periodnotwriteoffamount";
			break;
		case "beforeperiod":
			string = "case when beforeperiodinqty = null then 0 else beforeperiodinqty end as beforeperiodinqty, "
					+ "case when beforeperiodinamount = null then 0 else beforeperiodinamount end as beforeperiodinamount, "
					+ "case when beforeperiodwriteoffqty = null then 0 else beforeperiodwriteoffqty end as beforeperiodwriteoffqty, "
					+ "case when beforeperiodwriteoffamount = null then 0 else beforeperiodwriteoffamount end as beforeperiodwriteoffamount,"
					+ "ordercol2";
			break;
		case "allandbeforeperiod":
			// Rows whose ordercol2 is not 1 become opening-balance rows with the opening label,
			// zero measures and ordercol2 0.
			String s3 = ResManager.loadKDString("期初余额", "SalesEstimateDetailRptQueryPlugin_15", "fi-cal-report");
			string = "year, period, ownertype,owner, storageorgnumber, storageorgname,warehsgroupnumber,warehsgroupname, warehousenumber, warehousename, locationnumber, "
					+ "locationname, bizdate,auditdate,bookdate, billnumber, customer, case when ordercol2 <> 1 then '" + s3
					+ "' else biztype end as biztype, assist, lot,tracknumber, "
					+ "case when ordercol2 <> 1 then 0 else periodinqty end as periodinqty, "
					+ "case when ordercol2 <> 1 then 0 else periodinprice end as periodinprice, "
					+ "case when ordercol2 <> 1 then 0 else periodinamount end as periodinamount, "
					+ "case when ordercol2 <> 1 then 0 else periodwriteoffqty end as periodwriteoffqty, "
					+ "case when ordercol2 <> 1 then 0 else periodwriteoffprice end as periodwriteoffprice, "
					+ "case when ordercol2 <> 1 then 0 else periodwriteoffamount end as periodwriteoffamount, "
					+ "case when ordercol2 <> 1 then 0 else periodnotwriteoffqty end as periodnotwriteoffqty, "
					+ "case when ordercol2 <> 1 then 0 else periodnotwriteoffprice end as periodnotwriteoffprice,"
					+ "case when ordercol2 <> 1 then 0 else periodnotwriteoffamount end as periodnotwriteoffamount, "
					+ "case when ordercol2 <> 1 then 0 else ordercol2 end as ordercol2";
			break;
		case "allandbalancenonull":
			// Null balances from unmatched joins become 0, so the running balance arithmetic never
			// sees null.
			string = "year, period, ownertype,owner, storageorgnumber, storageorgname,warehsgroupnumber,warehsgroupname, warehousenumber, warehousename, locationnumber, "
					+ "locationname,"
					+ " bizdate,auditdate,bookdate, billnumber, customer, biztype, assist, lot,tracknumber, periodinqty, periodinprice, "
					+ "periodinamount, periodwriteoffqty, periodwriteoffprice, periodwriteoffamount, periodnotwriteoffqty, periodnotwriteoffprice, "
					+ "periodnotwriteoffamount,"
					+ "case when periodbalanceqty = null then 0 else periodbalanceqty end as periodbalanceqty, "
					+ "case when periodbalanceamount = null then 0 else periodbalanceamount end as periodbalanceamount,ordercol2";
			break;
		default:
			break;
		}
		return string;
	}

	@Override
	public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
		// Adds the assist column, the four measure groups and the hidden columns to the list
		// obtained from the superclass.
		List<AbstractReportColumn> cols = super.getColumns(columns);
		createColumnCaptions(cols);
		createHideColumns(cols);
		return super.getColumns(columns);
	}

	private void createColumnCaptions(List<AbstractReportColumn> cols) {


		createAssistPropertyColumns(cols);

		createColumnCaption(cols, local_periodIn, "periodin");

		createColumnCaption(cols, local_periodWriteoff, "periodwriteoff");

		createColumnCaption(cols, local_periodNotWriteoff, "periodnotwriteoff");

		createColumnCaption(cols, local_periodEnd, "periodbalance");

	}

	private void createAssistPropertyColumns(List<AbstractReportColumn> cols){
		// Flex column on bd_auxproperty whose base data is resolved from the materialid column on
		// each row.
		ReportColumn assist = new ReportColumn();
		assist.setCaption(this.locale_assistProperty);
		assist.setWidth(width);
		assist.setFieldKey("assist");
		assist.setFieldType("flex");
		assist.setRefBasedataProp("materialid");
		assist.setEntityId("bd_auxproperty");

		cols.add(assist);
	}

	/**
	 * Builds a qty/price/amount group whose field keys are the prefix plus a suffix. For example,
	 * periodin gives periodinqty, periodinprice and periodinamount, matching the dataset columns.
	 * Qty is formatted with baseunitid, and price and amount with currencyid.
	 */
	private void createColumnCaption(List<AbstractReportColumn> cols, LocaleString groupName, String fieldKey) {

		ReportColumnGroup groupCol = new ReportColumnGroup();
		groupCol.setCaption(groupName);
		groupCol.setFieldKey(fieldKey);
		cols.add(groupCol);
		ReportColumn qty = new ReportColumn();
		qty.setCaption(local_qty);
		qty.setWidth(width);
		qty.setFieldKey(fieldKey + "qty");
		qty.setFieldType("qty");
		qty.setMeasureUnitField("baseunitid");
		ReportColumn price = new ReportColumn();
		price.setCaption(local_price);
		price.setWidth(width);
		price.setFieldKey(fieldKey + "price");
		price.setFieldType("price");
		price.setCurrencyField("currencyid");
		ReportColumn amount = new ReportColumn();
		amount.setCaption(local_amount);
		amount.setWidth(width);
		amount.setFieldKey(fieldKey + "amount");
		amount.setFieldType("amount");
		amount.setCurrencyField("currencyid");

		groupCol.getChildren().add(qty);
		groupCol.getChildren().add(price);
		groupCol.getChildren().add(amount);
	}

	/**
	 * Hidden columns that hold the base unit and currency used for formatting, plus
	 * bizentityobject and billid.
	 */
	private void createHideColumns(List<AbstractReportColumn> cols) {

		ReportColumn baseUnitId = new ReportColumn();
		baseUnitId.setCaption(local_baseUnit);
		baseUnitId.setWidth(width);
		baseUnitId.setFieldKey("baseunitid");
		baseUnitId.setFieldType("unit");
		baseUnitId.setEntityId("bd_measureunits");
		baseUnitId.setHide(true);

		ReportColumn currencyId = new ReportColumn();
		currencyId.setCaption(local_currency);
		currencyId.setWidth(width);
		currencyId.setFieldKey("currencyid");
		currencyId.setFieldType("currency");
		currencyId.setEntityId("bd_currency");
		currencyId.setHide(true);

		ReportColumn bizEntityObject = new ReportColumn();
		bizEntityObject.setCaption(local_currency);
		bizEntityObject.setWidth(width);
		bizEntityObject.setFieldKey("bizentityobject");
		bizEntityObject.setFieldType("text");
		bizEntityObject.setHide(true);

		ReportColumn billId = new ReportColumn();
		billId.setCaption(local_currency);
		billId.setWidth(width);
		billId.setFieldKey("billid");
		billId.setFieldType("text");
		billId.setHide(true);

		cols.add(baseUnitId);
		cols.add(currencyId);
		cols.add(bizEntityObject);
		cols.add(billId);
	}
}
