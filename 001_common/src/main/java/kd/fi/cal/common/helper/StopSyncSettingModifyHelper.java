/*
 * Records stops and starts of accounting sync settings in the cal_stopsyncbillset entity, either
 * per cost-accounting organization combination (stop type "cal") or per inventory organization
 * (stop type "inv"). For "cal" stops, modifySetting reads existing settings into composite string
 * keys and builds keys for the requested combinations. It then resets matching started records to
 * stopped and inserts records for combinations not yet present; the start path refuses while
 * unaudited cost update apply bills exist and otherwise runs the platform "startservice"
 * operation. startSyncServiceOp and stopSyncServiceOp change given setting ids directly, the first
 * by batch SQL and the second by parallel batched saves, and both write an application log through
 * addLogs. Instance fields carry the request and the key state between the steps of one
 * modifySetting call, so the methods it calls depend on running in that order.
 */
package kd.fi.cal.common.helper;

import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.enums.AccountTypeEnum;
import kd.fi.cal.common.enums.ActionEnum;
import kd.fi.cal.common.log.CalLogUtils;
import kd.fi.cal.common.util.CommonUtils;

/**
 * Holds per-call state in instance fields whose sets and maps are only ever added to, so keys from
 * an earlier stop call on the same instance take part in later ones.
 */
public class StopSyncSettingModifyHelper {
	private static final Log logger = LogFactory.getLog(StopSyncSettingModifyHelper.class);
	/**
	 * Largest number of setting records saved in one pool-thread batch by stopSyncServiceOp; for
	 * example 15000 records split into batches of 7000, 7000 and 1000.
	 */
	public static final int BATCH_SIZE = 7000;
	/**
	 * Parameters bind in order: isfinish, stopper id, stop time, starter id, start time,
	 * failbill_tag, record id; stopSyncService4Invorg fills them as "0", the user, now, 0, null,
	 * null and the id.
	 */
	private static final String settingStopOpSql = "update t_cal_stopsyncset set fisfinish = ?,fstoperid=?,fstoptime = ?, fstarterid = ?,fstarttime =?,"
			+ "ffailbill_tag=? where fid = ?";
	/**
	 * Parameters bind in order: isfinish, starter id, start time, failbill_tag, record id;
	 * startSyncService4Invorg passes "1", the user, now, null and the id, so the failed bill list
	 * is cleared on start.
	 */
	private static final String settingStartOpSql = "update t_cal_stopsyncset set fisfinish = ?, fstarterid = ?,fstarttime =?,"
			+ "ffailbill_tag=? where fid = ?";
	/**
	 * 当前存在的停启配置--重复的只保留一个
	 */
	private Set<String> currentSettingStr = new HashSet<String>();
	/**
	 * 组织_库存组织_成本计价方式_仓库_物料_日期
	 */
	private Map<String,Object> currentSettingIdMap = new HashMap<String,Object>();
	/**
	 * isfinish：0-已停止，1-已启动
	 */
	private Map<String,String> finishMap = new HashMap<String,String>();
	/**
	 * 更新中停启配置--重复的只保留一个；
	 */
	private Set<String> newSettingStr = new HashSet<String>();
	/**
	 * Maps a new-setting key to the material id it was built from; filled only when a material set
	 * is given, so other new records get no material.
	 */
	private Map<String,Object> materialMap = new HashMap<String, Object>();
	/**
	 * Maps each new-setting key to its cost-accounting organization id, read back when
	 * stopSynceService creates new records.
	 */
	private Map<String,Object> calOrgMap = new HashMap<String, Object>();
	/**
	 * Request criteria stored by modifySetting for the start and stop helpers; they are assigned
	 * even when the call then returns early because calOrgSet is empty.
	 */
	private Set<Long> calOrgSet = null;
	private Long storageorgunit = null;
	private String accountType = null;
	private Long warehouse = null;
	private Set<Long> materialIdSet = null;
	private Date bookDate = null;
	/**
	 * Entry for the "cal" stop type: with isstopsync true it stops the requested combinations
	 * using nowTime as stop time, otherwise it checks for blocking apply bills and starts matching
	 * stopped settings. A null or empty calOrgSet does nothing.
	 */
	public void modifySetting(Set<Long> calOrgSet, Long storageorgunit, String accountType, Long warehouse
			, Set<Long> materialIdSet,Date bookDate, boolean isstopsync, Date nowTime) {
		this.calOrgSet = calOrgSet;
		this.accountType = accountType;
		this.storageorgunit = storageorgunit;
		this.warehouse = warehouse;
		this.materialIdSet = materialIdSet;
		this.bookDate = bookDate;
		if(calOrgSet == null || calOrgSet.isEmpty()){
			return;
		}
		if(isstopsync){
			/**
			 * 已存在的同步分布式锁配置数据
			 */
			this.getCurrentSetting();
			/**
			 * 将需要停止的配置项实例化
			 */
			this.getNewSetting(calOrgSet,storageorgunit,accountType,warehouse,materialIdSet,bookDate);
			// Must run after both key sets are filled, since it intersects and subtracts them.
			this.stopSynceService(nowTime);
		}else{
			// Throws a KDBizException listing bill numbers when unaudited apply bills exist, so
			// nothing is started in that case.
			this.canStartSyncService();
			this.startSyncService();
		}
	}
	
	/**
	 * Same as the main overload with no book date, so new keys carry "null" for the date and the
	 * start filter has no date bound.
	 */
	public void modifySetting(Set<Long> calOrgSet, Long storageorgunit, String accountType, Long warehouse
			, Set<Long> materialIdSet, boolean isstopsync, Date nowTime) {
		this.modifySetting(calOrgSet, storageorgunit, accountType, warehouse, materialIdSet,null, isstopsync, nowTime);
	}
	
	/**
	 * Marks the given setting ids as started in one batch SQL update and returns the bill ids
	 * stored in their failbill_tag, grouped by stop type. The log is written from the rows as read
	 * before the update. An empty id set returns an empty map without touching the database.
	 */
	public Map<String,Set<String>> startSyncServiceOp(Set<Object> settingIds) {
		Map<String,Set<String>> stopTypeReExeBillIdsMap = new HashMap<>(16);
		String userId = RequestContext.get().getUserId();
		if(settingIds.isEmpty()){
			return stopTypeReExeBillIdsMap;
		}
		/**
		 * 写日志需要的属性
		 */
		DynamicObjectCollection modifySets = QueryServiceHelper.query("cal_stopsyncbillset",
				"stoptype,"
				+ "starter.name,"
				+ "bookdate,"
				+ "calorg.name,"
				+ "storageorgunit.name,"
				+ "warehouse.name,"
				+ "accounttype,"
				+ "material.name,"
				+ "failbill_tag",
				new QFilter("id", "in", settingIds).toArray());
		this.addLogs(modifySets, false);
		/**
		 * 需要重置的单据
		 */
		for(DynamicObject dynamicObject : modifySets){
			String failbillids = dynamicObject.getString("failbill_tag");
			// computeIfAbsent runs before the empty check, so a stop type with no failed bills
			// still gets an empty set. Example: a "cal" row with "11,12" and an "inv" row with
			// none give {cal=[11, 12], inv=[]}.
			Set<String> execBillIds = stopTypeReExeBillIdsMap.computeIfAbsent(dynamicObject.getString("stoptype"), k -> new HashSet<String>(16));
			if(StringUtils.isNotEmpty(failbillids)){
				execBillIds.addAll(Arrays.asList(failbillids.split(",")));
			}
		}
		// The user id is joined into the SQL text while time and id are bound; the update also
		// clears failbill_tag, which is why the failed ids are read above first.
		String startSql = "update t_cal_stopsyncset set fisfinish = '1', ffailbill_tag = null,fstarterid = " + userId
				+ ",fstarttime =? where fid = ?";
		List<Object[]> paramList = new ArrayList<Object[]>(16);
		for(Object settingId: settingIds){
			// Each row takes its own TimeServiceHelper.now() value, so start times can differ
			// slightly between rows of one call.
			paramList.add(new Object[]{TimeServiceHelper.now(),settingId});
		}
		/**
		 * 启动事务，执行SQL更新已有数据实现数据持久化
		 */
		try (TXHandle handler = TX.requiresNew()) {
			DB.executeBatch(CommonUtils.getCalDBRouteKey(),startSql,paramList);
		}
		return stopTypeReExeBillIdsMap;
	}
	/**
	 * 服务停止，只更新记录
	 * @param needFinishSettingIds
	 */
	public void stopSyncServiceOp(Set<Object> needFinishSettingIds){
		if(needFinishSettingIds.isEmpty()){
			return;
		}
		DynamicObject[] needModifySettings = null;
		Set<Object> stopSetIds = new HashSet<>(16);
		final QFilter q = new QFilter("id", "in", needFinishSettingIds);
		needModifySettings = BusinessDataServiceHelper.load("cal_stopsyncbillset", "id,stoptime,stoper,starter,starttime,isfinish,failbill_tag", q.toArray());
		if(needModifySettings != null){
			List<List<DynamicObject>> list = new ArrayList<List<DynamicObject>>(10);
			List<DynamicObject> subList = null;
			
			for(DynamicObject dynamicObject : needModifySettings){
				stopSetIds.add(dynamicObject.getPkValue());
				dynamicObject.set("stoptime",TimeServiceHelper.now());
				dynamicObject.set("stoper",RequestContext.get().getUserId());
				dynamicObject.set("starter", null);
				dynamicObject.set("starttime", null);
				dynamicObject.set("isfinish", "0");
				dynamicObject.set("failbill_tag", "");
				// Opens a new batch when none exists yet or the current one already holds
				// BATCH_SIZE records.
				if ( subList == null || subList.size() >= BATCH_SIZE) {
					subList = new ArrayList<DynamicObject>(BATCH_SIZE); 
					list.add(subList);
				}
				subList.add(dynamicObject);
			}
			// True only when the load returned no records.
			if(list.isEmpty()){
				return;
			}
			long time1 = System.currentTimeMillis();
			logger.info("------------停止同步服务：分批："+ list.size() +"*"+BATCH_SIZE + ".开始：" + time1);
			final List<Throwable> batchErrors = Collections.synchronizedList(new ArrayList<Throwable>());
			// One count per batch; the await below blocks until every batch has counted down in
			// its finally block, failed or not.
			final CountDownLatch latch = new CountDownLatch(list.size());
			for ( final List<DynamicObject> sub:list) {
				// Each batch is saved on a pool thread in its own transaction. A failed batch does
				// not stop the other batches; its error is thrown to the caller once all have ended.
				ThreadPools.executeOnce(this.getClass().getName(), new Runnable( ) {
					public void run( ) {
						long batchStartTime = System.currentTimeMillis();
						try (TXHandle h = TX.requiresNew()) {
							SaveServiceHelper.save(sub.toArray(new DynamicObject[sub.size()]));
						} catch(Throwable ex) {
							logger.error("停止服务失败：",ex);
							batchErrors.add(ex);
						} finally {
							latch.countDown(); // 当计数减至 0 时，触发所有等待的线程。
							long batchEndTime = System.currentTimeMillis();
							logger.info("------------停止同步服务：保存启停服务配置单批用时:"+(batchEndTime - batchStartTime));
						}
					}	
				});
			}
			try {
				latch.await();
				long time2 = System.currentTimeMillis();
				logger.info("------------停止同步服务：结束："+(time2-time1));
				if(!batchErrors.isEmpty()){
					throw new KDBizException(batchErrors.get(0).getMessage());
				}
			} catch (InterruptedException e) {
				logger.error("StopSyncSettingModifyHelper stopSyncServiceOp", e);
				// An interrupted wait becomes a business exception; batches already handed to the
				// pool are not cancelled.
				throw new KDBizException(e.getMessage());
			}
		}
		/**
		 * 写日志需要的属性
		 */
		if(!stopSetIds.isEmpty()){
			DynamicObjectCollection modifySets = QueryServiceHelper.query("cal_stopsyncbillset",
					"stoper.name,"
					+ "calorg.name,"
					+ "storageorgunit.name,"
					+ "warehouse.name,"
					+ "accounttype,"
					+ "material.name,"
					+ "bookdate",
					new QFilter("id", "in", stopSetIds).toArray());
			this.addLogs(modifySets, true);
		}
	}
	/**
	 * Finds stopped "cal" settings for the stored cost-accounting organizations, narrowed by each
	 * criterion that is set, and starts them through the "startservice" operation with the
	 * ishasright variable set to "true". A zero storage organization or warehouse counts as not
	 * set, like null. The book date is a lower bound, so settings for that date or any later date
	 * are started.
	 */
	private void startSyncService(){
		QFilter q = new QFilter("calorg","in", this.calOrgSet);
		if(this.storageorgunit != null &&  this.storageorgunit != 0l){
			q.and("storageorgunit", "=", this.storageorgunit);
		}
		if(this.warehouse != null &&  this.warehouse != 0l){
			q.and("warehouse", "=", this.warehouse);
		}
		if(StringUtils.isNotEmpty(this.accountType)){
			q.and("accounttype", "=", this.accountType);
		}
		if(this.materialIdSet != null &&  !this.materialIdSet.isEmpty()){
			q.and("material", "in", this.materialIdSet);
		}
		if(bookDate != null){
			q.and("bookdate", ">=", this.bookDate);
		}
		q.and("isfinish", "=", '0');
		q.and("stoptype", "=", "cal");
		DynamicObjectCollection settingLogs = QueryServiceHelper.query("cal_stopsyncbillset","id",q.toArray());
		Set<Object> settingIds = new HashSet<Object>(16);
		for(DynamicObject settingLog : settingLogs){
			settingIds.add(settingLog.get("id"));
		}
		// No operation is run when nothing matches.
		if(settingIds.isEmpty()){
			return;
		}
		OperateOption op = OperateOption.create();
		op.setVariableValue("ishasright", "true");
		OperationServiceHelper.executeOperate("startservice", "cal_stopsyncbillset", settingIds.toArray(), op);
	}
	/**
	 * 
	 * @param q
	 * @return 需要再次执行的单据ID
	 */
	private Set<String> loadAndSaveSettings(QFilter q) {
		Set<String> reExeBillIds = new HashSet<>(16);
		DynamicObject[] needModifySettings = BusinessDataServiceHelper.load("cal_stopsyncbillset",
				"id,starter,starttime,isfinish", q.toArray());
		String userId = RequestContext.get().getUserId();
		/**
		 * 已设置启动的列表
		 */
		Set<Object> startSetIdsSetIds = new HashSet<Object>(64);
		/**
		 * 使用list分批存储，每个list存储7000
		 */
		List<List<DynamicObject>> list = new ArrayList<List<DynamicObject>>(10);
		List<DynamicObject> subList = null;
		if (needModifySettings != null && needModifySettings.length > 0) {
			for (DynamicObject dynamicObject : needModifySettings) {
				startSetIdsSetIds.add(dynamicObject.getPkValue());
				dynamicObject.set("starter", userId);
				dynamicObject.set("starttime", TimeServiceHelper.now());
				dynamicObject.set("isfinish", "1");
				/**
				 * 判断当前分组是否满了，满则需要新建分组存放数据
				 */
				if ( subList == null || subList.size() >= BATCH_SIZE) {
					subList = new ArrayList<DynamicObject>(BATCH_SIZE); /*新建一个分组*/
					list.add(subList); /*在列表中标记一下当前分组*/
				}				
				subList.add(dynamicObject);
			}
			if(list.isEmpty()){
				return reExeBillIds;
			}
			// 处理数据
			long time1 = System.currentTimeMillis();
			logger.info("------------启动同步服务：获取单据同步分布式锁开始:"+time1);
			long time2 = System.currentTimeMillis();
			logger.info("------------启动同步服务：获取单据同步分布式锁结束:"+time2+"用时:"+(time2 - time1));
			logger.info("------------启动同步服务：保存启停服务配置开始:"+time2+"共:"+list.size()+"*"+BATCH_SIZE+"批");
			final List<Throwable> batchErrors = Collections.synchronizedList(new ArrayList<Throwable>());
			final CountDownLatch latch = new CountDownLatch(list.size());
			for ( final List<DynamicObject> sub:list) {
				ThreadPools.executeOnce(this.getClass().getName(), new Runnable( ) {
					public void run( ) {
						long batchStartTime = System.currentTimeMillis();
						try (TXHandle h = TX.requiresNew()) {
							SaveServiceHelper.save(sub.toArray(new DynamicObject[sub.size()]));
						} catch(Throwable ex) {
							logger.error("启动服务失败：",ex);
							batchErrors.add(ex);
						} finally {
							latch.countDown(); // 当计数减至 0 时，触发所有等待的线程。
							long batchEndTime = System.currentTimeMillis();
							logger.info("------------启动同步服务：保存启停服务配置单批用时:"+(batchEndTime - batchStartTime));
						}
					}	
				});
			}
			try {
				latch.await();
				long time3 = System.currentTimeMillis();
				logger.info("------------启动同步服务：保存启停服务配置结束:"+time3+"。保存用时:"+(time3 - time2));
				if(!batchErrors.isEmpty()){
					throw new KDBizException(batchErrors.get(0).getMessage());
				}
			} catch (InterruptedException e) {
				logger.error("------------启动同步服务：保存启停服务配置异常:",e);
				throw new KDBizException(e.getMessage());
			}
		}else{
			return reExeBillIds;
		}
		/**
		 * 写日志需要的属性
		 */
		if(!startSetIdsSetIds.isEmpty()){
			DynamicObjectCollection modifySets = QueryServiceHelper.query("cal_stopsyncbillset",
					"starter.name,"
					+ "bookdate,"
					+ "calorg.name,"
					+ "storageorgunit.name,"
					+ "warehouse.name,"
					+ "accounttype,"
					+ "material.name,"
					+ "failbill_tag",
					new QFilter("id", "in", startSetIdsSetIds).toArray());
			this.addLogs(modifySets, false);
			for(DynamicObject dynamicObject : modifySets){
				String failbillids = dynamicObject.getString("failbill_tag");
				if(StringUtils.isNotEmpty(failbillids)){
					reExeBillIds.addAll(Arrays.asList(failbillids.split(",")));
				}
			}
		}
		return reExeBillIds;
	}
	/**
	 * Blocks a start while cost update apply bills in status A or B exist for the stored
	 * organizations, narrowed to bills with entries for the requested materials when a material
	 * set is given; the message lists the bill numbers found.
	 */
	private void canStartSyncService(){
		QFilter q = new QFilter("billstatus","in",new String[]{"A","B"});
		q.and("calorg","in",this.calOrgSet);
		if(this.materialIdSet != null && !this.materialIdSet.isEmpty()){
			q.and("entryentity.material","in",this.materialIdSet);
		}
		DataSet applyBillDataSet = QueryServiceHelper.queryDataSet(
				this.getClass().getName(), 
				"cal_costupdateapplybill", 
				"billno",
				q.toArray(), 
				null );
		Set<String> billNos = new HashSet<String>();
		for(Row row : applyBillDataSet){
			billNos.add(row.getString("billno"));
		}
		if(!billNos.isEmpty()){
			String errorMsg = String.format(ResManager.loadKDString("当前核算组织下存在未审核的成本更新申请单：%1$s，"
					+ "不能启动服务，请稍后再试。","StopSyncSettingModifyHelper_11",
					"fi-cal-common"),String.join(",", billNos));
			throw new KDBizException(errorMsg);
		}
	}
	/**
	 * Turns the two key sets into changes: keys in both are existing records, of which only
	 * started ones (isfinish "1") are reset to stopped at nowTime; keys only in the request become
	 * new stopped records of type "cal". Existing records already stopped are left untouched.
	 * Example: existing {A started, B stopped} and requested {A, B, C} give A reset, B unchanged
	 * and C inserted.
	 */
	private void stopSynceService(Date nowTime){
		/**
		 * 中间直接相匹配的补过的可以不做修改了
		 */
		currentSettingStr.retainAll(newSettingStr);
		String userId = RequestContext.get().getUserId();
		/**
		 * 需要修改的已有配置的停启状态
		 */
		Set<Object> needFinishSettingIds = new HashSet<Object>();
		for(String settingKey:currentSettingStr){
			String finish = finishMap.get(settingKey);
			if("1".equals(finish)){
				//当前为启动状态，需要部分停止
				needFinishSettingIds.add(currentSettingIdMap.get(settingKey));
			}
		}
		/**
		 * 已有数据的改为停启状态
		 */
		DynamicObject[] needModifySettings = null;
		if(!needFinishSettingIds.isEmpty()){
			QFilter q = new QFilter("id", "in", needFinishSettingIds);
			needModifySettings = BusinessDataServiceHelper.load("cal_stopsyncbillset", "id,stoptime,stoper,starter,starttime,isfinish,failbill_tag", q.toArray());
			if(needModifySettings != null){
				for(DynamicObject dynamicObject : needModifySettings){
					dynamicObject.set("stoptime",nowTime);
					dynamicObject.set("stoper",userId);
					dynamicObject.set("starter", null);
					dynamicObject.set("starttime", null);
					dynamicObject.set("isfinish", "0");
					dynamicObject.set("failbill_tag", "");
				}
			}
		}
		// Leaves only requested keys with no existing record; each of these becomes a new record
		// below.
		newSettingStr.removeAll(currentSettingStr);
		Set<DynamicObject> newSettings = null;
		if(!newSettingStr.isEmpty()){
			newSettings = new HashSet<DynamicObject>(newSettingStr.size());
			for(String newSetting : newSettingStr){
				DynamicObject syncBillSetting = BusinessDataServiceHelper.newDynamicObject("cal_stopsyncbillset");
				syncBillSetting.set("stoptype","cal");
				syncBillSetting.set("calorg", calOrgMap.get(newSetting));
				// Storage organization, account type and warehouse come from the request fields,
				// not the key, so they stay null where the key used 0 or an empty string.
				syncBillSetting.set("storageorgunit", this.storageorgunit);
				syncBillSetting.set("accounttype", this.accountType);
				syncBillSetting.set("warehouse", this.warehouse);
				syncBillSetting.set("material", materialMap.get(newSetting));
				syncBillSetting.set("bookdate", this.bookDate);
				syncBillSetting.set("stoptime", nowTime);
				syncBillSetting.set("stoper", userId);
				syncBillSetting.set("starter", null);
				syncBillSetting.set("starttime", null);
				syncBillSetting.set("isfinish", "0");
				newSettings.add(syncBillSetting);
			}
		}
		Object[] stopSetting1 = null;
		Object[] stopSetting2 = null;
		// 处理数据
		long time1 = System.currentTimeMillis();
		logger.info("------------停止同步服务:开始："+time1);
		long time2 = System.currentTimeMillis();
		logger.info("------------停止同步服务:获取同步分布式锁用时："+(time2 - time1));
		if(needModifySettings != null){
			logger.info("------------停止同步服务:修改配置："+needModifySettings.length);
			// The updates and the inserts each run in their own new transaction, updates first.
			try (TXHandle handler = TX.requiresNew()) {
				stopSetting1 = SaveServiceHelper.save(needModifySettings);
			}
		}
		if(newSettings != null){
			logger.info("------------停止同步服务:新增配置："+newSettings.size());
			try (TXHandle handler = TX.requiresNew()) {
				stopSetting2 = SaveServiceHelper.save(newSettings.toArray(new DynamicObject[0]));
			}
		}
		long time3 = System.currentTimeMillis();
		logger.info("------------停止同步服务:保存配置用时："+(time3 - time2));
		/**
		 * 写日志需要的属性
		 */
		Set<Object> stopSetIds = new HashSet<>(16);
		// Ids are taken from the objects save returns, covering both updated and newly inserted
		// records, so the log query can reload their names.
		if(stopSetting1 != null){
			for(Object savedSetting : stopSetting1){
				DynamicObject dynamicObject = (DynamicObject) savedSetting;
				stopSetIds.add(dynamicObject.getPkValue());
			}
		}
		
		if(stopSetting2 != null){
			for(Object savedSetting : stopSetting2){
				DynamicObject dynamicObject = (DynamicObject) savedSetting;
				stopSetIds.add(dynamicObject.getPkValue());
			}
		}
		
		if(!stopSetIds.isEmpty()){
			DynamicObjectCollection modifySets = QueryServiceHelper.query("cal_stopsyncbillset",
					"stoper.name,"
					+ "calorg.name,"
					+ "storageorgunit.name,"
					+ "warehouse.name,"
					+ "accounttype,"
					+ "material.name,"
					+ "bookdate",
					new QFilter("id", "in", stopSetIds).toArray());
			this.addLogs(modifySets, true);
		}
	}
	/**
	 * 这里的实例化是将需要停启的组合实例化，然后后面再比较哪些应该停止，哪些已经存在，需要启动的组合
	 */
	private void getNewSetting(Set<Long> calOrgSet, Long storageorgunit, String accountType, Long warehouse
			, Set<Long> materialIdSet,Date bookDate ){
		/**
		 * 组织_库存组织_成本计价方式_仓库_物料_日期
		 */
		storageorgunit = storageorgunit == null ? 0l:storageorgunit;
		accountType = accountType == null ? "":accountType;
		warehouse = warehouse == null ? 0l:warehouse;
		String bookDateStr = null;
		if(bookDate != null){
			// Uses the same default date format as getCurrentSetting; changing one without the
			// other stops dated keys from matching.
			DateFormat dFormat = DateFormat.getDateInstance();
			bookDateStr = dFormat.format(bookDate);
		}
		for(Long calOrg : calOrgSet){
			if(calOrg == null || calOrg == 0l){
				continue;
			}
			if(materialIdSet == null || materialIdSet.isEmpty()){
				// Example: organization 100, no storage organization, no account type, warehouse
				// 5, no materials and no book date give "100_0__5_0_null"; no material id is
				// mapped for such a key.
				String key = calOrg+"_"+storageorgunit+"_"+accountType+"_"+warehouse+"_"+0+"_"+bookDateStr;
				newSettingStr.add(key);
				calOrgMap.put(key, calOrg);
			}else{
				for(Long materialId : materialIdSet){
					if(materialId == null){
						materialId = 0l;
					}
					String key = calOrg+"_"+storageorgunit+"_"+accountType+"_"+warehouse+"_"+materialId+"_"+bookDateStr;
					newSettingStr.add(key);
					materialMap.put(key, materialId);
					calOrgMap.put(key, calOrg);
				}
			}
		}
	}
	/**
	 * Builds one application log entry for all records given: a line per record with the user in
	 * 【】 (stopper when isStop, starter otherwise), then each non-empty name, the account type's
	 * display name and the book date, ending with the success text. The entry is filed under the
	 * current request's organization; a null or empty collection writes nothing. The caller's
	 * query must select the user name field for the chosen mode plus calorg.name,
	 * storageorgunit.name, warehouse.name, accounttype, material.name and bookdate.
	 */
	public void addLogs(DynamicObjectCollection array, boolean isStop){
		if(array != null && array.size()>0){
			StringBuilder logdes = new StringBuilder();
			for(DynamicObject dynamicObject : array){
				String userName = "";
				if(isStop){
					userName = dynamicObject.getString("stoper.name");
				}else{
					userName = dynamicObject.getString("starter.name");
				}
				if(StringUtils.isNotEmpty(userName)){
					logdes.append('【').append(userName).append('】');
				}
				String str;
				String calorg = dynamicObject.getString("calorg.name");
				String storageorgunit = dynamicObject.getString("storageorgunit.name");
				String warehouse = dynamicObject.getString("warehouse.name");
				String accounttype = dynamicObject.getString("accounttype");
				String material = dynamicObject.getString("material.name");
				Date bookDate = dynamicObject.getDate("bookdate");
				String bookDateStr = null;
				if(bookDate != null){
					// DateFormat.getInstance formats date and time in the short style, unlike the
					// date-only format used in keys.
					DateFormat dFormat = DateFormat.getInstance();
					bookDateStr = dFormat.format(bookDate);
				}
				if(StringUtils.isNotEmpty(calorg)){
					str = MessageFormat.format(ResManager.loadKDString("配置：核算组织【{0}】，", "StopSyncSettingModifyHelper_1",
							"fi-cal-common"),calorg);
					logdes.append(str);
				}
				if(StringUtils.isNotEmpty(storageorgunit)){
					str = MessageFormat.format(ResManager.loadKDString("库存组织【{0}】，", "StopSyncSettingModifyHelper_2",
							"fi-cal-common"),storageorgunit);
					logdes.append(str);
				}
				if(StringUtils.isNotEmpty(warehouse)){
					str = MessageFormat.format(ResManager.loadKDString("仓库【{0}】，", "StopSyncSettingModifyHelper_3",
							"fi-cal-common"),warehouse);
					logdes.append(str);
				}
				if(StringUtils.isNotEmpty(accounttype)){
					String accountTypeName = AccountTypeEnum.getName(accounttype);
					str = MessageFormat.format(ResManager.loadKDString("计价方法【{0}】，", "StopSyncSettingModifyHelper_4",
							"fi-cal-common"),accountTypeName);
					logdes.append(str);
				}
				if(StringUtils.isNotEmpty(material)){
					str = MessageFormat.format(ResManager.loadKDString("物料【{0}】，", "StopSyncSettingModifyHelper_5",
							"fi-cal-common"),material);
					logdes.append(str);
				}
				if(StringUtils.isNotEmpty(bookDateStr)){
					str = MessageFormat.format(ResManager.loadKDString("业务日期【{0}】，", "StopSyncSettingModifyHelper_6",
							"fi-cal-common"),bookDateStr);
					logdes.append(str);
				}
				if(isStop){
					logdes.append(ResManager.loadKDString("核算单同步进程停止，状态：成功。", "StopSyncSettingModifyHelper_6",
							"fi-cal-common"));
					logdes.append("\r\n");
				}else{
					logdes.append(ResManager.loadKDString("核算单同步进程启动，状态：成功。", "StopSyncSettingModifyHelper_7",
							"fi-cal-common"));
					logdes.append("\r\n");
				}
			}
			if(isStop){
				CalLogUtils.addLog(CalLogUtils.buildCalAppLog("cal_stopsyncbillset",ResManager.loadKDString("停止同步", "StopSyncSettingModifyHelper_8",
						"fi-cal-common"),logdes.toString(),RequestContext.get().getOrgId()));
			}else{
				CalLogUtils.addLog(CalLogUtils.buildCalAppLog("cal_stopsyncbillset",ResManager.loadKDString("启动同步", "StopSyncSettingModifyHelper_9",
						"fi-cal-common"),logdes.toString(),RequestContext.get().getOrgId()));
			}
		}
	}
	/**
	 * Reads every cal_stopsyncbillset row for the stored cost-accounting organizations, of any
	 * stop type, and records its key, id and isfinish value. Duplicate keys keep one entry in the
	 * set, while the id and state maps keep the last row read. The DataSet is closed in finally
	 * even if reading fails.
	 */
	private void getCurrentSetting(){
		QFilter settingFilter = new QFilter("calorg","in", calOrgSet);
		DataSet currentSetting = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_stopsyncbillset", 
				"id,calorg,storageorgunit,accounttype,warehouse,material,failbill_tag,bookdate,isfinish", 
				settingFilter.toArray(), null);
		try {
			for(Row row : currentSetting){
				String calOrgId = row.getString("calorg");
				String storageorgunit = row.getString("storageorgunit");
				// Trimmed so that an account type with trailing spaces still matches the request
				// key.
				String accountType = row.getString("accounttype").trim();
				String warehouse = row.getString("warehouse");
				String materialId = row.getString("material");
				Date bookDate = row.getDate("bookdate");
				String bookDateStr = null;
				if(bookDate != null){
					DateFormat dFormat = DateFormat.getDateInstance();
					bookDateStr = dFormat.format(bookDate);
				}
				Object settingId = row.get("id");
				String finish = row.getString("isfinish");
				/**
				 * 组织_库存组织_成本计价方式_仓库_物料_日期
				 */
				String settingKey = calOrgId+"_"+storageorgunit+"_"+accountType+"_"+warehouse+"_"+materialId+"_"+bookDateStr;
				currentSettingStr.add(settingKey);
				currentSettingIdMap.put(settingKey, settingId);
				finishMap.put(settingKey, finish);
			}
		}finally{
			if(currentSetting != null){
				currentSetting.close();
			}
		}
		
	}

	/**
	 * Entry for the "inv" stop type, keyed by inventory organization and book date only; true
	 * stops, false starts.
	 */
	public void modifySetting4Invorg(Set<Long> mulInvOrgIds,Date bookDate,  Boolean isstopsync) {
		if(isstopsync){
			this.stopSyncService4Invorg(mulInvOrgIds,bookDate);
		}else{
			this.startSyncService4Invorg( mulInvOrgIds,bookDate);
		}		
	}
	/**
	 * Marks every "inv" setting of the given inventory organizations as started, whatever its
	 * current state, and clears failbill_tag; a book date selects settings dated on or after it,
	 * while null selects all. The failed bill ids read from failbill_tag are then rerun through
	 * the "excute" operation: unsuccessful submit and unsubmit entries in cal_syncbizbillrecord,
	 * then unsuccessful audit and unaudit entries in cal_businesslog.
	 */
	private void startSyncService4Invorg(Set<Long> mulInvOrgIds,Date bookDate) {
		// The user id string must parse as a long, since it is bound to the starter column.
		Long userId = Long.valueOf(RequestContext.get().getUserId());
		Date date = TimeServiceHelper.now();
		QFilter filter = new QFilter("stoptype","=","inv");
		filter.and("storageorgunit","in", mulInvOrgIds);
		if(bookDate != null){
			filter.and("bookdate",">=",bookDate);
		}
		List<Object[]> needStartSettings = new ArrayList<Object[]>(16); 
		Set<Long> reExeBizBillIds = new HashSet<>(16);
		try (DataSet settingDS = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_stopsyncbillset", "id,failbill_tag", filter.toArray(), null)) {
			for(Row row : settingDS){
				needStartSettings.add(new Object[] {"1",userId,date,null, row.getLong("id")});
				String failbills = row.getString("failbill_tag");
				if(StringUtils.isNotEmpty(failbills)){
					for(String failbillId:failbills.split(",")){
						if(StringUtils.isNotEmpty(failbillId)){
							// Each non-empty part must be numeric, or Long.valueOf throws
							// NumberFormatException before any row is updated.
							reExeBizBillIds.add(Long.valueOf(failbillId));
						}
					}
				}
			}
		}
		if(!needStartSettings.isEmpty()){
			String updateSql = settingStartOpSql;
			try (@SuppressWarnings("unused")
			TXHandle handler = TX.requiresNew()) {
				DB.executeBatch(CommonUtils.getCalDBRouteKey(),updateSql,needStartSettings);
			}
		}
		if(reExeBizBillIds.isEmpty()){
			return;
		}
		QFilter qser = new QFilter("bizbillid","in", reExeBizBillIds);
		qser.and("success", "<>", "1");
		qser.and("actionname", "in", new String[] {ActionEnum.SUBMIT.getValue(),ActionEnum.UN_SUBMIT.getValue()});
		DynamicObjectCollection serinfos = QueryServiceHelper.query("cal_syncbizbillrecord", "id", qser.toArray());
		Set<Object> serlogids = new HashSet<>(16);
		for(DynamicObject logid : serinfos){
			serlogids.add(logid.getLong("id"));
		}
		if(!serlogids.isEmpty()){
			OperateOption serop = OperateOption.create();
			serop.setVariableValue("ishasright", "true");
			Set<Object> batchSet = new HashSet<>(16);
			for(Object serlogid : serlogids){
				batchSet.add(serlogid);
				// Runs the operation for every 100 ids and once more for the rest; 250 ids give
				// calls of 100, 100 and 50.
				if(batchSet.size()>=100){
					OperationServiceHelper.executeOperate("excute","cal_syncbizbillrecord", batchSet.toArray(),serop);
					batchSet.clear();
				}
			}
			if(!batchSet.isEmpty()){
				OperationServiceHelper.executeOperate("excute","cal_syncbizbillrecord", batchSet.toArray(),serop);
			}
		}
		
		// Audit and unaudit entries are looked up in cal_businesslog and rerun in the same batches
		// of 100.
		QFilter q = new QFilter("bizbillid","in", reExeBizBillIds);
		q.and("success", "<>", "1");
		q.and("actionname", "in", new String[] {ActionEnum.AUDIT.getValue(),ActionEnum.UN_AUDIT.getValue()});
		DynamicObjectCollection infos = QueryServiceHelper.query("cal_businesslog", "id", q.toArray());
		Set<Object> logids = new HashSet<>(16);
		for(DynamicObject logid : infos){
			logids.add(logid.getLong("id"));
		}
		if(!logids.isEmpty()){
			OperateOption op = OperateOption.create();
			op.setVariableValue("ishasright", "true");
			Set<Object> batchSet = new HashSet<>(16);
			for(Object logid : logids){
				batchSet.add(logid);
				if(batchSet.size()>=100){
					OperationServiceHelper.executeOperate("excute","cal_businesslog", batchSet.toArray(),op);
					batchSet.clear();
				}
			}
			if(!batchSet.isEmpty()){
				OperationServiceHelper.executeOperate("excute","cal_businesslog", batchSet.toArray(),op);
			}
		}
	}
	/**
	 * Stops "inv" settings for the given inventory organizations at the given book date, matched
	 * by equality, or with no date when bookDate is null. Started records are updated by SQL to
	 * stopped with starter 0 and start time and failed bills cleared; organizations with no record
	 * get a new stopped one. Records already stopped are left as they are.
	 */
	private void stopSyncService4Invorg(Set<Long> mulInvOrgIds,Date bookDate) {
		Long userid = Long.valueOf(RequestContext.get().getUserId());
		Date date = TimeServiceHelper.now();
		QFilter filter = new QFilter("stoptype","=","inv");
		filter.and("storageorgunit","in", mulInvOrgIds);
		if(bookDate != null){
			filter.and("bookdate","=",bookDate);
		}else{
			filter.and(QFilter.isNull("bookdate"));
		}
		Set<Long> existInvOrgIds = new HashSet<Long>(16);
		List<Object[]> needStopSettings = new ArrayList<Object[]>(16);
		try (DataSet settingDS = QueryServiceHelper.queryDataSet(getClass().getName(), "cal_stopsyncbillset",
				"id,storageorgunit,isfinish", filter.toArray(), null)) {
			for (Row row : settingDS) {
				Long id = row.getLong("id");
				Long storageorgunitId = row.getLong("storageorgunit");
				String isfinish = row.getString("isfinish");
				existInvOrgIds.add(storageorgunitId);
				if ("1".equals(isfinish)) {
					needStopSettings.add(new Object[] { "0", userid, date, Long.valueOf(0L), null, null, id });
				}
			}
		}
		// Removes from the caller's own set, so after the call it holds only the organizations
		// that received new records.
		mulInvOrgIds.removeAll(existInvOrgIds);
		List<DynamicObject> needAddSettings = new ArrayList<DynamicObject>(16);
		for(Long mulInvOrgId:mulInvOrgIds){
			DynamicObject setting = BusinessDataServiceHelper.newDynamicObject("cal_stopsyncbillset");
			setting.set("stoptype","inv");
			setting.set("storageorgunit", mulInvOrgId);
			setting.set("bookdate", bookDate);
			setting.set("isfinish","0");
			setting.set("stoptime", date);
			setting.set("stoper",userid);
			needAddSettings.add(setting);
		}
		// Inserts and updates run in separate new transactions, inserts first.
		if(!needAddSettings.isEmpty()){
			try (@SuppressWarnings("unused") TXHandle handler = TX.requiresNew()) {
				SaveServiceHelper.save(needAddSettings.toArray(new DynamicObject[0]));
			}
		}
		if(!needStopSettings.isEmpty()){
			String updateSql = settingStopOpSql;
			try (@SuppressWarnings("unused")
			TXHandle handler = TX.requiresNew()) {
				DB.executeBatch(CommonUtils.getCalDBRouteKey(), updateSql,needStopSettings);
			}
		}
	}

}
