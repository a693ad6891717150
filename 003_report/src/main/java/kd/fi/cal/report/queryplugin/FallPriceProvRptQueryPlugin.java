/*
 * Builds a per-period report of inventory falling-price provisions for one cost account. The
 * report covers opening balance, provisions in the period, reversals in the period and closing
 * balance. query runs init first, which stores the filter values and a shared QFilter that all
 * three source queries use. The opening balance comes from provision and reversal bills dated
 * before the start period, and in-range movements come from the same two bill entities. These are
 * laid over a grid of every non-adjustment period crossed with every key combination, so balances
 * can be carried from row to row. Material category, owner and currency columns are then added,
 * and getColumns adapts the visible columns to the same group-sum flag.
 */
package kd.fi.cal.report.queryplugin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.business.formula.StandGroupBaseDataConverter;
import kd.fi.cal.common.helper.MaterialCategoryHelper;

/**
 * Filter values live in instance fields, so init must run before any dataset helper, and
 * getColumns reads the flag that init stored on this same instance.
 */
public class FallPriceProvRptQueryPlugin extends AbstractReportListDataPlugin {
	private static final Log logger = LogFactory.getLog(FallPriceProvRptQueryPlugin.class);
	private FilterInfo filterInfo;
	private DynamicObject filter_costAccount;// 成本账簿
	private DynamicObject filter_startPeriod;// 起始期间
	private DynamicObject filter_endPeriod;// 结束期间
	/**
	 * Periods are encoded as periodyear*100+periodnumber, for example period 3 of year Y becomes
	 * Y*100+3, so integer comparison follows period order as long as periodnumber stays below 100.
	 */
	private int filter_startPeriodNumber = 0;
	private int filter_endPeriodNumber = 0;
	/**
	 * When true, rows are keyed by material and base unit only; when false, they are also keyed by
	 * owner, storage org, warehouse, location, lot, assist, project and configured code.
	 */
	private boolean filter_groupSum;// 是否按汇总维度分组汇总
	private DynamicObject filter_currency;// 币别字段
	/**
	 * Holds cost account, status C and any material restrictions, and is ANDed into every bill
	 * query, both before and within the range.
	 */
	private QFilter baseQfilter = null;
	/**
	 * This label is placed inside single quotes in a select expression and becomes the material
	 * name of each period's total row.
	 */
	private String periodTotalLabel =ResManager.loadKDString("本期合计", "StockEstimateDetailRptQueryPlugin_11",
            "fi-cal-report", new Object[0]);	
	/**
	 * Created in init; supplies the material-to-category dataset for the category join and, when
	 * categories are selected, the material ids used to narrow baseQfilter.
	 */
	private MaterialCategoryHelper materialCategoryHelper = null;
	
	private DynamicObjectCollection filter_mulMaterialCategory;
	private static final LocaleString width = new LocaleString("100px");
	
	//存货类别编码
	private String getLocale_MaterialCategoryNum() {
		return ResManager.loadKDString("存货类别编码", "StockGatherRptQueryPlugin_55",
				"fi-cal-report", new Object[0]);
	}
	/**
	 * Resolved once, when the instance is constructed, through the localized resource lookup.
	 */
	private LocaleString locale_MaterialCategoryNum = new LocaleString( getLocale_MaterialCategoryNum());
	
	//存货类别名称
	private String getLocale_MaterialCategoryName() {
		return ResManager.loadKDString("存货类别名称", "StockGatherRptQueryPlugin_56",
				"fi-cal-report", new Object[0]);
		}
	private LocaleString locale_MaterialCategoryName = new LocaleString( getLocale_MaterialCategoryName());
	
	

	/**
	 * On failure, the message is logged under a fixed prefix, followed by the full stack trace
	 * unless it is a KDBizException, and the same exception is rethrown so the report framework
	 * still receives it.
	 */
	@Override
	public DataSet query(ReportQueryParam param, Object extra) throws Throwable {

		try {
			// Each later step reads the fields set here, so this call has to come first.
			init(param);
			
			// 获取期初存货计提跌价准备
			DataSet periodBeginBalanceDataSet = getPeriodBeginBalanceDataSet();
			// 获取当期存货计提跌价准备
			DataSet periodReplenishDataSet = getPeriodReplenishDataSet();
			// 获取当期存货转回跌价准备
			DataSet periodRushDataSet = getPeriodRushDataSet();
			
			// Produces one row per key and period with opening, provision, reversal and closing
			// amounts, plus a total row for each period.
			DataSet dataSet = unionAllDataSet(periodBeginBalanceDataSet, periodReplenishDataSet, periodRushDataSet);
			
			//计算存货类别-----------------------------------------------------------------------------
			dataSet = calMaterailCategoryDataSet(dataSet);
			
			//补充存货主体等基础字段
			dataSet = processGroupDataSet(dataSet);
			
			// Detail rows carry ordercol 0 and total rows carry 1, so within each year and period
			// the total row sorts after that period's details.
			return dataSet.orderBy(new String[] { "year", "period", "ordercol" });			
		} catch (Exception e) {
			StringBuilder sBuilder = new StringBuilder("FallPriceProvRpt=?");
			if(e instanceof KDBizException) {
				if(e.getMessage()!=null)
					sBuilder.append(e.getMessage());
			}else {
				if(e.getMessage()!=null) {
					sBuilder.append(e.getMessage());
					sBuilder.append("\n");
				}					
				StackTraceElement[] errs = e.getStackTrace();
				for(StackTraceElement err:errs) {
					sBuilder.append(err.toString()).append("\n");
				}					
			}
			logger.info(sBuilder.toString());
			// Rethrowing keeps the original exception type after logging.
			throw e;
		}
		
	}
	
	/**
	 * A left join keeps rows with no category mapping, including the total rows whose materialid
	 * is null, and leaves their materialcategory null.
	 */
	private DataSet calMaterailCategoryDataSet(DataSet dataSet) {
		if (this.filter_groupSum) {
			//按照汇总维度分组汇总，只包含存货id字段
			dataSet = (new DataSet[] { dataSet })[0].leftJoin(this.materialCategoryHelper.getMaterialCategoryDataSet(true))
					.on("materialid", "material")
					.select(dataSet.getRowMeta().getFieldNames(), new String[] { "materialcategory" }).finish();

		} else {			
			//按照主体维度分组汇总，包含货主、存货、批号、辅助属性等字段
			DataSet[] dataSets = dataSet.splitByFilter(new String[] { "owner = null or owner = 0", "owner <> null and owner <> 0"}, false);
			//无货主的行
			DataSet dataSet1 = dataSets[0].leftJoin(this.materialCategoryHelper.getMaterialCategoryDataSet(true))
					.on("materialid", "material")
					.select(dataSet.getRowMeta().getFieldNames(), new String[] { "materialcategory" }).finish();
			//有货主的行
			DataSet dataSet2 = dataSets[1].leftJoin(this.materialCategoryHelper.getMaterialCategoryDataSet(true))
					.on("materialid", "material")
					.select(dataSet.getRowMeta().getFieldNames(), new String[] { "materialcategory" }).finish();	
			dataSet = dataSet1.union(dataSet2);
		}
		
		return dataSet;		
	}
	
	/**
	 * 分组汇总补齐货主字段，排序放在打标签后面
	 */
	private DataSet processGroupDataSet(DataSet dataSet) {
		if (this.filter_groupSum) {
			dataSet = dataSet.select(getFinalSelects("groupFields"));
		}else {
			// All bos_org rows are read with no filter and matched to owner ids by the left join,
			// so rows without an owner keep null owner columns.
			DataSet ownerSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
					"bos_org", "id,name,number", null, null);
			dataSet = dataSet.join(ownerSet,JoinType.LEFT).on("owner","id")
					.select(getFinalSelects("joinOwnerLeft").split(","),getFinalSelects("joinOwnerRight").split(","))
					.finish();
		}
		//增加币别
		String[] fields = dataSet.getRowMeta().getFieldNames();
		if(filter_currency != null) {
			// The currency primary key is added as a constant, so every row, totals included,
			// carries the same currency; with no currency chosen the expression becomes null as
			// currency.
			dataSet = dataSet.select(String.join(",", fields)+","+filter_currency.getPkValue().toString()+" as currency" );
		}else {
			dataSet = dataSet.select(String.join(",", fields)+","+ null +" as currency" );
		}
		return dataSet;
	}
	
	/**
	 * Both branches do the same work. They lay key rows over every period, attach the opening
	 * balance and movements, carry balances forward, drop empty rows and add per-period totals.
	 * The grouped branch keys on the material fields only, and the other branch keys on all
	 * fifteen base fields.
	 */
	private DataSet unionAllDataSet(DataSet periodBeginBalanceDataSet, DataSet periodReplenishDataSet,
			DataSet periodRushDataSet) {
		if (this.filter_groupSum) {
			// Each source row already has zeros in the columns it does not carry, so summing after
			// the union merges a period's provision and reversal into one row.
			DataSet ReplenishAndRushDataset = periodReplenishDataSet.union(periodRushDataSet)
					.groupBy(new String[] { "materialid", "materialnum", "materialname","baseunit", "period" })
					.sum("periodbeginbalance").sum("periodreplenish").sum("periodrush").finish();
			periodBeginBalanceDataSet = periodBeginBalanceDataSet
					.groupBy(new String[] { "materialid", "materialnum", "materialname","baseunit", "period" })
					.sum("periodbeginbalance").sum("periodreplenish").sum("periodrush").finish();			
			//产生维度信息
			DataSet dimDataset = periodBeginBalanceDataSet.union(ReplenishAndRushDataset)
					.groupBy(new String[] {"materialid", "materialnum", "materialname","baseunit"}).finish().select("materialid,materialnum,materialname,baseunit,'0' as onfield");
			
			//周期过滤对账期表按周期类型过滤
			QFilter q = new QFilter("periodyear*100+periodnumber", ">=", filter_startPeriodNumber);
			q.and("periodyear*100+periodnumber", "<=", filter_endPeriodNumber);			
			// The period type comes from the cost account's calculation policy, so only periods of
			// that type are listed.
			DynamicObject costAccountInfo = QueryServiceHelper.queryOne("cal_bd_costaccount", "calpolicy.periodtype", new QFilter[] {new QFilter("id", "=", filter_costAccount.get("id"))});
			q.and("periodtype", "=", costAccountInfo.get("calpolicy.periodtype"));
			// Adjustment periods are excluded, so they never get rows and are skipped in the
			// carry-forward.
			q.and("isadjustperiod","=",false);
			DataSet periodDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_period",
					"'0' as onfield,periodyear*100+periodnumber as period",new QFilter[] { q }, "periodyear asc,periodnumber asc");
			// Joining on the constant gives every material a row for every period in range, even
			// with no movement, which the carry-forward needs. Periods with no materials at all
			// get null keys and zero amounts, and the later where clause removes them.
			DataSet periodDimDataSet = periodDataSet
					.join(dimDataset, JoinType.LEFT).on("onfield", "onfield")
					.select(new String[] { "period" },
							new String[] { "materialid", "materialnum", "materialname", "baseunit"})
					.finish();
			
			// The opening balance is matched on material fields only, not on period, so its value
			// lands on every period row of that material before the carry-forward step rewrites
			// the later rows.
			DataSet dataSet = periodDimDataSet
					.join(periodBeginBalanceDataSet, JoinType.LEFT).on("materialid", "materialid")
					.on("materialnum", "materialnum").on("materialname", "materialname").on("baseunit", "baseunit")
					.select(new String[] { "materialid", "materialnum", "materialname","baseunit", "period" },
							new String[] { "periodbeginbalance" })
					.finish().select("materialid,materialnum,materialname,baseunit,Cast(period as Integer) as period,"
							+ "case when periodbeginbalance=null then 0 else periodbeginbalance end as periodbeginbalance");
			
			// Movements are matched on period as well, so each amount appears only in its own
			// period.
			dataSet = dataSet.join(ReplenishAndRushDataset, JoinType.LEFT).on("materialid", "materialid")
					.on("materialnum", "materialnum").on("materialname", "materialname").on("baseunit", "baseunit")
					.on("period", "period")
					.select(new String[] {"materialid", "materialnum", "materialname", "baseunit", "period","periodbeginbalance" },
							new String[] {"periodreplenish", "periodrush" })
					.finish();
			
			// Nulls from the left joins become 0 so the arithmetic in the next selects never sees
			// null.
			dataSet = dataSet.select("materialid,materialnum,materialname,baseunit,period"
					+ ",case when periodbeginbalance = null then 0 else periodbeginbalance end as periodbeginbalance"
					+ ",case when periodreplenish = null then 0 else periodreplenish end as periodreplenish"
					+ ",case when periodrush = null then 0 else periodrush end as periodrush");
			// PreRowValue reads the previous row, so this sort must put each material's periods
			// next to each other in ascending order.
			dataSet = dataSet.orderBy(new String[] { "materialid", "materialnum", "materialname", "baseunit", "period" });

			// For the first row of each material the opening value is kept. For a later row, the
			// opening becomes the previous row's opening plus provision minus reversal, for
			// example 100 + 30 - 10 = 120.
			dataSet = dataSet.select(getFinalSelects("processGroupPeriodBeginBalance"));
			
			// Closing is opening plus provision minus reversal, for example 120 + 0 - 20 = 100.
			dataSet = dataSet.select("0 as ordercol,materialid,materialnum,materialname,baseunit,period,"
					+ "periodbeginbalance,periodreplenish,periodrush,periodbeginbalance+periodreplenish-periodrush as periodendbalance");			
			
			//过滤出有值的行
			dataSet =dataSet.where("(periodbeginbalance <> 0 and periodbeginbalance <> null) or (periodreplenish <> 0 and periodreplenish <> null)"
					+ " or (periodrush <> 0 and periodrush <> null) or (periodendbalance <> 0 and periodendbalance <> null)");			
			
			//添加合计行			
			dataSet = dataSet.union(dataSet.groupBy(new String[] { "period" }).sum("periodbeginbalance")
						.sum("periodreplenish").sum("periodrush").sum("periodendbalance").finish()
						.select("1 as ordercol,null as materialid,null as materialnum,'"+periodTotalLabel+"' as materialname, null as baseunit,"
								+ "period,periodbeginbalance,periodreplenish,periodrush,periodendbalance"));
			return dataSet;
		}else {
			// Same steps as the grouped branch, with every join, group and carry-forward
			// comparison using all the baseField columns.
			DataSet ReplenishAndRushDataset = periodReplenishDataSet.union(periodRushDataSet)
					.groupBy((getFinalSelects("baseField") + ",period").split(","))
					.sum("periodbeginbalance").sum("periodreplenish").sum("periodrush").finish();
			
			//产生维度信息
			DataSet dimDataset = periodBeginBalanceDataSet.union(ReplenishAndRushDataset.copy())
					.groupBy(getFinalSelects("baseField").split(",")).finish();					
					
			dimDataset = dimDataset.select(getFinalSelects("baseField") + ",'0' as onfield");
			
			//周期过滤
			QFilter q = new QFilter("periodyear*100+periodnumber", ">=", filter_startPeriodNumber);
			q.and("periodyear*100+periodnumber", "<=", filter_endPeriodNumber);			
			DynamicObject costAccountInfo = QueryServiceHelper.queryOne("cal_bd_costaccount", "calpolicy.periodtype", new QFilter[] {new QFilter("id", "=", filter_costAccount.get("id"))});
			q.and("periodtype", "=", costAccountInfo.get("calpolicy.periodtype"));
			q.and("isadjustperiod","=",false);
			
			DataSet periodDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_period",
					"'0' as onfield,periodyear*100+periodnumber as period", new QFilter[] { q }, "periodyear asc,periodnumber asc");
			
			DataSet periodDimDataSet = periodDataSet
					.join(dimDataset, JoinType.LEFT).on("onfield", "onfield")
					.select(new String[] { "period" }, getFinalSelects("baseField").split(",")).finish();
			
			// Adds one equality condition per base field, so an opening balance attaches only
			// where all fifteen key values match.
			JoinDataSet joindataSet1 = periodDimDataSet.join(periodBeginBalanceDataSet, JoinType.LEFT);
			for (String onField:getFinalSelects("baseField").split(",")) {
				joindataSet1 = joindataSet1.on(onField, onField);
			}
			
			DataSet dataSet = joindataSet1.select((getFinalSelects("baseField") + ",period").split(","),
							new String[] { "periodbeginbalance" })
						.finish()
						.select(getFinalSelects("baseField") + ","											
								+ "Cast(period as Integer) as period,case when periodbeginbalance=null then 0 else periodbeginbalance end as periodbeginbalance");

			JoinDataSet joinDataSet2 = dataSet.join(ReplenishAndRushDataset, JoinType.LEFT);
			for (String onField:getFinalSelects("baseField").split(",")) {
				joinDataSet2 = joinDataSet2.on(onField, onField);
			}
			// Period is added only for the movement join; the opening-balance join above leaves it
			// out on purpose, as in the grouped branch.
			joinDataSet2 = joinDataSet2.on("period", "period");
			
			dataSet = joinDataSet2.select((getFinalSelects("baseField") + ",period,periodbeginbalance").split(","),
							new String[] { "periodreplenish", "periodrush" })
						.finish();
			
			dataSet = dataSet.select(getFinalSelects("baseField") + ",period"
					+ ",case when periodbeginbalance = null then 0 else periodbeginbalance end as periodbeginbalance"
					+ ",case when periodreplenish = null then 0 else periodreplenish end as periodreplenish"
					+ ",case when periodrush = null then 0 else periodrush end as periodrush");
			
			// The sort groups rows of the same key consecutively by period, which the PreRowValue
			// expressions depend on.
			dataSet = dataSet.orderBy((getFinalSelects("baseField") + ",period").split(","));
			
			//根据上一期的期初值和本期计提/转回，计算期初余额
			dataSet = dataSet.select(getFinalSelects("processPeriodBeginBalance"));
			dataSet = dataSet.select(getFinalSelects("baseField") + ",0 as ordercol,period,periodbeginbalance,periodreplenish,periodrush,"
					+ "periodbeginbalance+periodreplenish-periodrush as periodendbalance");
			
			//过滤出有值的行
			dataSet =dataSet.where("(periodbeginbalance <> 0 and periodbeginbalance <> null) or (periodreplenish <> 0 and periodreplenish <> null)"
					+ " or (periodrush <> 0 and periodrush <> null) or (periodendbalance <> 0 and periodendbalance <> null)");
			
						
			//添加合计行			
			dataSet = dataSet.union(dataSet.groupBy(new String[] { "period" }).sum("periodbeginbalance")
					.sum("periodreplenish").sum("periodrush").sum("periodendbalance").finish()
					.select(getFinalSelects("nullBaseField") + ",null as materialid,null as materialnum,'"+periodTotalLabel+"' as materialname,null as baseunit,"
							+ "1 as ordercol,period,periodbeginbalance,periodreplenish,periodrush,periodendbalance"));
			return dataSet;
		}

	}
	
	
	//当期存货转回跌价准备——————————————————————————————————————————————————————————————————————————————
	private DataSet getPeriodRushDataSet() {
		// In-range reversals are read from reversal bills and summed to one row per key and
		// period. The select adds zero opening and provision columns so the rows fit the union in
		// unionAllDataSet.
		QFilter periodRushFilter = new QFilter("period", ">=", filter_startPeriodNumber);
		periodRushFilter.and("period", "<=", filter_endPeriodNumber);
		periodRushFilter.and(this.baseQfilter);	
		DataSet periodRushDataSet = QueryServiceHelper
				.queryDataSet(this.getClass().getName(), 
						"cal_price_revbill",
						getFinalSelects("baseAsField")+ ",period,0 as replenishamount, "
								+ "entry.curperiodrushamount as periodrush", 
						periodRushFilter.toArray(), null)
				.select(getFinalSelects("nullAsEmpty") + ",period,periodrush")
				.groupBy((getFinalSelects("baseField") + ",period").split(",")).sum("periodrush").finish()
				.select(getFinalSelects("baseField")
						+ ",period,0 as periodbeginbalance,0 as periodreplenish,periodrush");
		return periodRushDataSet;
	}
	
	
	//当期存货计提跌价准备————————————————————————————————————————————————————————————————————————————————
	private DataSet getPeriodReplenishDataSet() {
		// In-range provisions from provision bills, summed per key and period and padded with zero
		// opening and reversal columns for the union.
		QFilter periodReplenishFilter = new QFilter("period", ">=", filter_startPeriodNumber);
		periodReplenishFilter.and("period", "<=", filter_endPeriodNumber);
		periodReplenishFilter.and(this.baseQfilter);
		DataSet periodReplenishDataSet = QueryServiceHelper
				.queryDataSet(this.getClass().getName(), 
						"cal_price_provbill",
						getFinalSelects("baseAsField") + ",period,entry.replenishamount as periodreplenish", 
						periodReplenishFilter.toArray(), null)
				.select(getFinalSelects("nullAsEmpty") + ",period,periodreplenish")
				.groupBy((getFinalSelects("baseField") + ",period").split(",")).sum("periodreplenish").finish()
				.select(getFinalSelects("baseField")
						+ ",period,0 as periodbeginbalance,periodreplenish,0 as periodrush");
		return periodReplenishDataSet;
	}
	
	
	
	//期初存货计提跌价准备————————————————————————————————————————————————————————————————————————————————
	private DataSet getPeriodBeginBalanceDataSet() {
		//期末余额 = 期初余额 +（ 本期计提 - 本期转回 ）
		QFilter beforePeriodFilter = new QFilter("period", "<", filter_startPeriodNumber);
		beforePeriodFilter.and(this.baseQfilter);
		//补充基础字段
		DataSet beforePeriodReplenishDataSet = QueryServiceHelper
				.queryDataSet(this.getClass().getName(), 
								"cal_price_provbill",
								getFinalSelects("baseAsField")
								+ ",entry.invagefrom invagefrom,entry.invageto invageto,entry.expirydatefrom expirydatefrom"
								+ ",entry.expirydateto expirydateto,period as replenishperiod"
								+ ",case when isinitbill = '0' then entry.requireamount else entry.hasamount end as requireamount", 
														beforePeriodFilter.toArray(), null)
				.select(getFinalSelects("nullAsEmpty")
						+ ",invagefrom,invageto,expirydatefrom,expirydateto,replenishperiod,requireamount");
		
		//按库龄、保质期区间和基础字段分组，取最大期间的计提金额
		String baseField = "invagefrom,invageto,expirydatefrom,expirydateto," + getFinalSelects("baseField");
		// For each inventory-age band, expiry band and key, keeps the latest provision period and,
		// through maxP, the required amount of that latest row. For example, bills in periods 1201
		// (required 80) and 1203 (required 50) leave period 1203 with 50.
		beforePeriodReplenishDataSet=beforePeriodReplenishDataSet.groupBy(baseField.split(",")).max("replenishperiod").maxP("replenishperiod", "requireamount").finish();
		
		// Earlier reversals are read with the same key and band fields so they can be matched to
		// the latest provision of the same band.
		DataSet beforePeriodRushDataSet = QueryServiceHelper
				.queryDataSet(this.getClass().getName(), 
						"cal_price_revbill",
						getFinalSelects("baseAsField")
						+ ",entry.invagefrom invagefrom,entry.invageto invageto,entry.expirydatefrom expirydatefrom"
						+ ",entry.expirydateto expirydateto,period as rushperiod,entry.curperiodrushamount as rushamount", 
						beforePeriodFilter.toArray(), null)
				.select(getFinalSelects("nullAsEmpty")
						+ ",invagefrom,invageto,expirydatefrom,expirydateto,rushperiod,rushamount");
		
		// Each latest-provision row pairs with every earlier reversal of the same band and key.
		// With no reversal, the later select sets rushperiod to -1 and rushamount to 0.
		JoinDataSet joindataSet = beforePeriodReplenishDataSet.join(beforePeriodRushDataSet, JoinType.LEFT);
		for (String onField:baseField.split(",")) {
			joindataSet = joindataSet.on(onField, onField);
		}		
		DataSet dataSet = joindataSet
				.select((baseField + ",replenishperiod,requireamount").split(","),
						new String[] { "rushperiod", "rushamount" })
				.finish()
				.select(baseField + ",replenishperiod as period"
						+ ",case when rushperiod is null then -1 else rushperiod end as rushperiod"
						+ ", requireamount, case when rushamount is null then 0 else rushamount end as rushamount");
		
		
		//只累计计提期间之后的转回，之前的转回金额置0
		// A reversal in the provision's own period is already netted in its required amount.
		DataSet hasRushDS = dataSet.where("period < rushperiod");
		// A provision with no reversal has rushperiod -1, so it always lands here with rushamount
		// 0.
		DataSet noRushDS = dataSet.where("period >= rushperiod")
				.select(baseField + ",period,rushperiod,requireamount,0 as rushamount");
		dataSet = hasRushDS.union(noRushDS);
		

		// The first grouping collapses the duplicate rows created by the join, keeping the single
		// required amount and summing the reversals per band. The second grouping sums across
		// bands. For example, required 50 at 1203, a reversal of 10 at 1202 zeroed and a reversal
		// of 5 at 1204 give 50 - 5 = 45.
		dataSet = dataSet.groupBy((baseField + ",period").split(",")).max("requireamount").sum("rushamount").finish()
				.groupBy((getFinalSelects("baseField") + ",period").split(",")).sum("requireamount")
				.sum("rushamount").finish()
				.select(getFinalSelects("baseField")
						+ ",period,requireamount-rushamount as periodbeginbalance,0 as periodreplenish,0 as periodrush");
		
		return dataSet;
	}

	/**
	 * Reads the report filter into fields and builds baseQfilter. The cost account and both
	 * periods are dereferenced without null checks, so the filter form must supply them.
	 */
	private void init(ReportQueryParam param) {
		this.filterInfo = param.getFilter();
		this.filter_costAccount = this.filterInfo.getDynamicObject("costaccount");
		this.filter_startPeriod = this.filterInfo.getDynamicObject("startperiod");
		this.filter_endPeriod = this.filterInfo.getDynamicObject("endperiod");	
		this.filter_startPeriodNumber = this.filter_startPeriod.getInt("periodyear") * 100
				+ this.filter_startPeriod.getInt("periodnumber");
		this.filter_endPeriodNumber = this.filter_endPeriod.getInt("periodyear") * 100
				+ this.filter_endPeriod.getInt("periodnumber");
		
		DynamicObject materialgroup = this.filterInfo.getDynamicObject("materialgroup");
		DynamicObjectCollection mulmaterial = this.filterInfo.getDynamicObjectCollection("mulmaterial");
		DynamicObject materialto =filterInfo.getDynamicObject("materialto");
		
		
		this.filter_groupSum = this.filterInfo.getBoolean("groupsum");
		this.filter_currency = this.filterInfo.getDynamicObject("localcurrency");

		// Only bills with status C on the chosen cost account are read.
		this.baseQfilter = new QFilter("costaccount", "=", this.filter_costAccount.getPkValue());
		this.baseQfilter.and("billstatus", "=", "C");
		
		
		if (materialgroup != null) {
			Object mgs = filterInfo.getValue("groupstandard");
			// With no group standard chosen, a fixed standard id is used. The converter then
			// returns the ids of the materials under the chosen group.
			mgs = mgs == null ? Long.valueOf(730148448254487552L) : ((DynamicObject) mgs).getPkValue();
			StandGroupBaseDataConverter baseDataParser = new StandGroupBaseDataConverter("bd_materialgroupdetail", "material");
			List<Long> list = new ArrayList<>(8);
			list.add(materialgroup.getLong("id"));
			Set<Long> matIds = baseDataParser.getBaseDataIdsByStandGroupId((Long) mgs, list);
			this.baseQfilter.and("entry.material", "in", matIds);
		}
		
		// With several materials, their numbers are matched exactly. With exactly one, it becomes
		// the lower bound of a number range whose upper bound is materialto if given, otherwise
		// open-ended. An empty collection adds nothing.
		if (mulmaterial != null) {
			if (mulmaterial.size() > 1) {
				Set<String> materialSet = new HashSet<String>();
				for (DynamicObject materialFrom:mulmaterial) {
					materialSet.add(materialFrom.getString("number"));
				}
				
				this.baseQfilter.and("entry.material.number", "in", materialSet);
			} else if(mulmaterial.size() == 1){
				this.baseQfilter.and("entry.material.number",">=",mulmaterial.get(0).getString("number"));
				if (materialto != null) {
					this.baseQfilter.and("entry.material.number","<=",materialto.getString("number"));
				}
			}
		}
		
       
		// The category helper takes a collection of cost accounts, so the single chosen account is
		// wrapped in one.
		DynamicObjectCollection costacconts = new DynamicObjectCollection();
    	costacconts.add(this.filter_costAccount);
    	//存货类别
    	this.filter_mulMaterialCategory = this.filterInfo.getDynamicObjectCollection("mulmatcategory");
    	this.materialCategoryHelper = new MaterialCategoryHelper(costacconts, null, this.filter_mulMaterialCategory);
    
    	if (this.materialCategoryHelper != null && this.filter_mulMaterialCategory != null) {    		
    		Set<Long> materialIds= this.materialCategoryHelper.getMaterialIds();
    		// An empty or null id set adds no restriction, so category selection narrows the query
    		// only when it resolves to at least one material.
    		if (materialIds != null && !materialIds.isEmpty()) {
    			this.baseQfilter.and("entry.material",  "in",materialIds);
    		}
    		
    	}	
	}

	
	/**
	 * Returns the shared column-list fragments used across the query steps, or an empty string for
	 * an unknown key.
	 */
	private String getFinalSelects(String selectKey) {
		String string = "";
		switch (selectKey) {	
			// Aliases the bill entry fields to the flat key names that baseField and the later
			// steps use.
			case "baseAsField":
				string = "entry.owner as owner,entry.storageorgunit.number as storageorgnum,entry.storageorgunit.name as storageorgname,"
						+ "entry.warehouse.number as warehousenum,entry.warehouse.name as warehousename,entry.location.number as locationnum,entry.location.name as locationname,"
						+ "entry.lot as lot,entry.assist as assist,entry.project.name as projectname,entry.configuredcode as configuredcode,"
						+ "entry.material.id as materialid,entry.material.number as materialnum,entry.material.name as materialname,entry.baseunit.name as baseunit";
				break;
				
			// Text keys become '' and configuredcode and materialid become 0 when null, while
			// owner, lot and assist pass through unchanged.
			case "nullAsEmpty":
				string = "owner,case when storageorgnum = null then '' else storageorgnum end as storageorgnum,"
						+ "case when storageorgname = null then '' else storageorgname end as storageorgname,"
						+ "case when warehousenum = null then '' else warehousenum end as warehousenum,"
						+ "case when warehousename = null then '' else warehousename end as warehousename,"
						+ "case when locationnum = null then '' else locationnum end as locationnum,"
						+ "case when locationname = null then '' else locationname end as locationname,"
						+ "lot,assist,"
						+ "case when projectname = null then '' else projectname end as projectname,"
						+ "case when configuredcode = null then 0 else configuredcode end as configuredcode,"
						+ "case when materialid == null then 0 else materialid end as materialid,"
						+ "case when materialnum = null then '' else materialnum end as materialnum,"
						+ "case when materialname = null then '' else materialname end as materialname,"
						+ "case when baseunit = null then '' else baseunit end as baseunit";
				break;
						
			case "baseField":				
				string = "owner,storageorgnum,storageorgname,warehousenum,warehousename"
						+ ",locationnum,locationname,lot,assist,projectname,configuredcode"
						+ ",materialid,materialnum,materialname,baseunit";
				break;
						
			// Holds only the non-material keys; callers append the material columns themselves.
			case "nullBaseField":				
						string = "null as owner,null as storageorgnum,null as storageorgname"
								+ ",null as warehousenum,null as warehousename,null as locationnum,null as locationname"
								+ ",null as lot,null as assist,null as projectname,null as configuredcode";
						break;
			// Compares all fifteen key fields with the previous row to decide whether to carry the
			// balance forward, so it relies on the sort that precedes it.
			case "processPeriodBeginBalance":
						string = "owner,storageorgnum,storageorgname,warehousenum,warehousename"
								+",locationnum,locationname,lot,assist,projectname"
								+",configuredcode,materialid,materialnum,materialname,baseunit"
								+",period,"
								+"case when PreRowValue(owner)= owner and PreRowValue(storageorgnum)= storageorgnum "
								+" and PreRowValue(storageorgname)= storageorgname and PreRowValue(warehousenum)= warehousenum"
								+" and PreRowValue(warehousename)= warehousename and PreRowValue(locationnum)= locationnum"
								+" and PreRowValue(locationname)= locationname and PreRowValue(lot)= lot"
								+" and PreRowValue(assist)= assist and PreRowValue(projectname)= projectname"
								+" and PreRowValue(configuredcode)= configuredcode and PreRowValue(materialid)= materialid"
								+" and PreRowValue(materialnum)= materialnum and PreRowValue(materialname)= materialname"
								+" and PreRowValue(baseunit)= baseunit then"
								+" PreRowValue(periodbeginbalance)+PreRowValue(periodreplenish)-PreRowValue(periodrush)"
								+" else periodbeginbalance end as periodbeginbalance,periodreplenish,periodrush";
						break;
			case "processGroupPeriodBeginBalance":
						string = "materialid,materialnum,materialname,baseunit"
								+",period,"
								+"case when PreRowValue(materialid) = materialid "
								+" and PreRowValue(materialnum) = materialnum"
								+" and PreRowValue(materialname) = materialname"
								+" and PreRowValue(baseunit)= baseunit "
								+" then"
								+" PreRowValue(periodbeginbalance)+PreRowValue(periodreplenish)-PreRowValue(periodrush)"
								+"  else periodbeginbalance end as periodbeginbalance,periodreplenish,periodrush";
						break;
							
			// Final grouped-mode projection; it splits the encoded period into year and period.
			case "groupFields":
					string = "ordercol,materialid,materialnum,materialname,baseunit"
					+ ",period/100 as year,period%100 as period"
					+ ",periodbeginbalance,periodreplenish,periodrush,periodendbalance,materialcategory";
	        		break;
							
			// Drops the raw owner id; joinOwnerRight supplies the org number and name in its
			// place.
			case "joinOwnerLeft":
					string = "ordercol,storageorgnum,storageorgname,warehousenum,warehousename"
					+ ",locationnum,locationname,lot,assist,projectname,configuredcode"
					+ ",materialid,materialnum,materialname,baseunit"
					+ ",period/100 as year,period%100 as period"
					+ ",periodbeginbalance,periodreplenish,periodrush,periodendbalance,materialcategory";
					break;
			case "joinOwnerRight":
					string = "number as ownernum,name as ownername";
					break;
		}
		return string;
	}
	
	
	/**
	 * In grouped mode, hides the owner, location-detail, lot, assist, project and configured-code
	 * columns, which the grouped result does not carry. Both modes append the two material
	 * category columns.
	 */
	@Override
	public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
		List<AbstractReportColumn> oldColumns = super.getColumns(columns);
		List<AbstractReportColumn> newColumns = new ArrayList<>();
		if (this.filter_groupSum) {
			for (AbstractReportColumn abstractReportColumn : oldColumns) {
				ReportColumn column = (ReportColumn) abstractReportColumn;
				// The column key is read from the dataIndex of the map built by createColumn.
				String columnName =  column.createColumn().get("dataIndex").toString();
				if ("ownernum".equals(columnName)
						 || "ownername".equals(columnName)
						 || "storageorgnum".equals(columnName)
						 || "storageorgname".equals(columnName)
						 || "warehousenum".equals(columnName)
						 || "warehousename".equals(columnName)
						 || "locationnum".equals(columnName)
						 || "locationname".equals(columnName)
						 || "lot".equals(columnName)
						 || "assist".equals(columnName)
						 || "projectname".equals(columnName)
						 || "configuredcode".equals(columnName)) {
				column.setHide(true);
					}

				newColumns.add(column);
			}
			
			createMaterialCategoryColumns(newColumns);
			return newColumns;
		}else {
			createMaterialCategoryColumns(oldColumns);
			return oldColumns;
		}
		
	}
	
	private void createMaterialCategoryColumns(List<AbstractReportColumn> cols) {
        this.createGroupTypeColumns(cols, locale_MaterialCategoryNum, locale_MaterialCategoryName, "materialcategory", "bd_materialcategory");
    }

    /**
     * Adds a base-data column on fieldKey that shows the number, and a second column keyed
     * fieldKey plus "name" that shows the name property of the same base data, both using the
     * shared width.
     */
    private void createGroupTypeColumns(List<AbstractReportColumn> cols,LocaleString numCaption,LocaleString nameCaption , String fieldKey, String entityId) {
        ReportColumn id = ReportColumn.createBaseDataColumn(fieldKey, entityId);
        id.setDisplayProp("number");
        id.setCaption(numCaption);
        id.setWidth(width);
        ReportColumn name = ReportColumn.createBaseDataPropColumn(fieldKey+"name", fieldKey, "name");
        name.setCaption(nameCaption);
        name.setWidth(width);      
        cols.add(id);
        cols.add(name);
    }
	
}
