/*
 * Answers inventory-side questions about close and start dates for owners and accounting orgs.
 * getOwnerCloseDate reads leaf rows of cal_closeaccounttable for close dates. It then queries
 * cal_sysctrlentity per owner across the owner's cost accounts to find the latest effective begin
 * date and whether any current period is set. getAcctOrgCloseDate maps accounting orgs to owners
 * through the accounting system and keeps the latest owner close date per org.
 * getAcctPeriodStartDate returns, per owner, the cost account whose current period begins latest.
 */
package kd.fi.cal.mservice;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.helper.AccountingSysHelper;
import kd.fi.cal.mservice.api.CalCloseService;

/**
 * 库存调用核算接口-获取关账日期
 */
public class CalCloseServiceImpl implements CalCloseService {

	private static final Log logger = LogFactory.getLog(CalCloseServiceImpl.class);

	@Override
	public Map<String, Map<Long, Object[]>> getOwnerCloseDate(Set<Long> ownerIds) {
		logger.info("库存调用核算接口获取关账日期");
		// The result has three keys. "closeDate" maps owner to {closedate}, "startDate" maps owner
		// to {begin date, cost account number, cost account name}, and "hasInit" maps owner to
		// null, where the key alone is the flag.
		Map<String, Map<Long, Object[]>> resultMap = new HashMap<>(2);
		resultMap.put("closeDate", new HashMap<>(16));
		resultMap.put("startDate", new HashMap<>(16));
		resultMap.put("hasInit", new HashMap<>(16));

		QFilter ownerf = new QFilter("owner", QCP.in, ownerIds);
		// Only leaf close-account rows count; if two leaf rows share an owner, the later row in
		// the collection overwrites the earlier one.
		ownerf.and("isleaf", QCP.equals, true);
		DynamicObjectCollection coll = QueryServiceHelper.query("cal_closeaccounttable",
				"owner,owner.name,owner.number,closedate", new QFilter[] { ownerf });
		for (DynamicObject info : coll) {
			resultMap.get("closeDate").put(info.getLong("owner"), new Object[] { info.getDate("closedate") });
		}

		for (Long ownerId : ownerIds) {
			Date maxBeginDate = null;
			String costAccountNumber = null;
			String costAccountName = null;
			// Sysctrl entries are matched on the cost account ids that AccountingSysHelper returns
			// for this owner.
			QFilter filter1 = new QFilter("entry.costaccount.id", QCP.in,
					AccountingSysHelper.getCostAccounts(Long.valueOf(ownerId.toString())));
			DataSet beginDateColl = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_sysctrlentity",
					"entry.costaccount.name,entry.costaccount.number,entry.startperiod.begindate as startperioddate,entry.currentperiod.begindate as crtperioddate",
					new QFilter[] { filter1 }, null);
			// copy() is used so that filtering leaves beginDateColl intact for the begin-date pass
			// below. An owner lands in hasInit when at least one of its cost accounts has a
			// current period.
			DataSet hasInitInfos = beginDateColl.copy().filter("crtperioddate <> null");
			if (!hasInitInfos.isEmpty()) {
				resultMap.get("hasInit").put(ownerId, null);
			}
			hasInitInfos.close();

			// The effective begin date falls back to the start period's begin date only when the
			// current period is null.
			beginDateColl = beginDateColl.select(
					"entry.costaccount.name,entry.costaccount.number,case when crtperioddate = null then startperioddate else crtperioddate end as begindate");
			// Rows are sorted ascending and each one overwrites the three locals, so the last row
			// wins. For example, accounts A and B with begin dates P1 before P2 leave P2 with B's
			// number and name.
			beginDateColl = beginDateColl.orderBy(new String[]{"begindate"});
			for (Row row : beginDateColl) {
				maxBeginDate = row.getDate("begindate");
				costAccountNumber = row.getString("entry.costaccount.number");
				costAccountName = row.getString("entry.costaccount.name");
			}
			// Owners with no matching sysctrl rows get no startDate entry.
			if (maxBeginDate != null) {
				resultMap.get("startDate").put(ownerId, new Object[] { maxBeginDate, costAccountNumber, costAccountName });
				logger.info("货主id：" + ownerId + "的启用日期：" + maxBeginDate.toString());
			}
		}

		logger.info("已结束初始化的货主id：" + resultMap.get("hasInit").keySet().toString());
		return resultMap;
	}

	@Override
	public Map<Long, Date> getAcctOrgCloseDate(Set<Long> acctOrgIds) {
		Map<Long, Date> acctOrgIdCloseDateMap = new HashMap<>(acctOrgIds.size());
		// Each accounting-system row pairs an ownerid with a calorgid. One org can sit under
		// several owners, and one owner can hold several orgs.
		DynamicObjectCollection accSysColl = AccountingSysHelper.getAccountingSysColls(new ArrayList<>(acctOrgIds), null);
		Set<Long> ownerIds = new HashSet<>(16);
		//货主下核算组织信息
		Map<Long, Set<Long>> ownerIdAcctOrgIdsMap = new HashMap<>(acctOrgIds.size());
		for(DynamicObject accSysInfo : accSysColl) {
			Set<Long> ownerIdAcctOrgIds = ownerIdAcctOrgIdsMap.computeIfAbsent(accSysInfo.getLong("ownerid"), k -> new HashSet<>(16));
			ownerIdAcctOrgIds.add(accSysInfo.getLong("calorgid"));
			ownerIds.add(accSysInfo.getLong("ownerid"));
		}

		QFilter ownerf = new QFilter("owner", QCP.in, ownerIds);
		ownerf.and("isleaf", QCP.equals, true);
		DynamicObjectCollection coll = QueryServiceHelper.query("cal_closeaccounttable",
				"owner,owner.name,owner.number,closedate", new QFilter[] { ownerf });
		for (DynamicObject info : coll) {
			Long ownerId = info.getLong("owner");
			Set<Long> ownerAcctOrgIds = ownerIdAcctOrgIdsMap.get(ownerId);
			// The lookup always finds a set, because the close query is filtered on ownerIds, and
			// ownerIds are the keys of this same map.
			for(Long acctOrgId : ownerAcctOrgIds) {
				// Each org keeps the latest close date across all of its owners. For example, an
				// org under owners closed at D1 and D2, with D1 before D2, ends with D2. Orgs
				// whose owners have no close row are absent from the result.
				Date maxCloseDate = acctOrgIdCloseDateMap.get(acctOrgId);
				if(maxCloseDate == null) {
					acctOrgIdCloseDateMap.put(acctOrgId, info.getDate("closedate"));
				}else {
					if(maxCloseDate.before(info.getDate("closedate"))) {
						acctOrgIdCloseDateMap.put(acctOrgId, info.getDate("closedate"));
					}
				}
			}
		}

		return acctOrgIdCloseDateMap;
	}

	@Override
	public Map<Long, Object[]> getAcctPeriodStartDate(Set<Long> ownerIds) {
		// Null or empty input returns null rather than an empty map.
		if (null == ownerIds || ownerIds.size() == 0) {
			return null;
		}
		Map<Long, Object[]> resultMap = new HashMap<>(ownerIds.size());
		for (Long ownerId : ownerIds) {
			Long[] costAccountIds = AccountingSysHelper.getCostAccounts(ownerId);
			// Owners without cost accounts are left out of the result.
			if (costAccountIds == null || costAccountIds.length <= 0) {
				continue;
			}
			QFilter filter = new QFilter("entry.costaccount.id", QCP.in, costAccountIds);
			DataSet beginDateColl = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_sysctrlentity",
					"entry.costaccount.name,entry.costaccount.number,entry.currentperiod.begindate",
					new QFilter[]{filter}, null);
			// The rows are sorted ascending by current-period begin date and each one overwrites
			// the owner's entry, so the latest remains. There is no fallback to the start period
			// here, unlike getOwnerCloseDate.
			beginDateColl = beginDateColl.orderBy(new String[]{"entry.currentperiod.begindate"});
			for (Row row : beginDateColl) {
				Date maxBeginDate = row.getDate("entry.currentperiod.begindate");
				String costaccountNumber = row.getString("entry.costaccount.number");
				String costaccountName = row.getString("entry.costaccount.name");
				Object[] result = {maxBeginDate, costaccountNumber, costaccountName};
				resultMap.put(ownerId, result);
			}
		}
		return resultMap;
	}
}
