/*
 * Reads cost accounting settings: app parameters per organization from the parameter cache, and
 * flags held on cost accounts, their calculation policies and cost type assignments. A policy flag
 * is reached by first finding an enabled cost account, then reading its calpolicy id, then
 * querying that policy row. Methods that take a collection return an empty map on null or empty
 * input without querying.
 */
package kd.fi.cal.common.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class ParamsHelper {
	
    /**
     * 根据核算组织获取参数
     * 
     * @param calOrg 核算组织的id
     * @param key 参数key
     * @return 参数内容
     */
	public static Object getAppParam(long calOrg,String key){
		// The parameter is looked up by the fixed id "/KIUHEXROK3D", function "10", the
		// organization and 0L, and is read from the cache.
		AppParam appParam = new AppParam("/KIUHEXROK3D","10",calOrg, 0L);
		return SystemParamServiceHelper.loadAppParameterFromCache(appParam, key);
	}

    /**
     * 根据核算组织的id获取是否按栏目核算存货
     * 
     * @param calOrgId 核算组织的id
     * @return true 按费用项目, false 未按费用项目
     */
	@Deprecated
	public static boolean getCalByCostElement(long calOrgId) {
		// Selects the account the same way OrgHelper.getCostAccountByCalOrg does: the main enabled
		// account, else the first enabled one.
		QFilter q = new QFilter("calorg", "=", calOrgId).and("enable", "=", '1');
		DynamicObjectCollection costAccounts =
            QueryServiceHelper.query("cal_bd_costaccount", "id,name,calorg,calsystem,calpolicy,calpolicy.currency,dividebasis,ismainaccount,enable", q.toArray());
		DynamicObject mainCostAccount = null;
		if(costAccounts!=null && !costAccounts.isEmpty()){
			mainCostAccount = costAccounts.get(0);
			for(DynamicObject costAccount:costAccounts){
				if(costAccount.getBoolean("ismainaccount")){
					mainCostAccount = costAccount;
					break;
				}
			}
			// Reads calbycostelement from the selected account's policy. The method returns false
			// without this lookup only when the organization has no enabled account.
			Long calPolicyId = mainCostAccount.getLong("calpolicy");
			QFilter q1 = new QFilter("id", "=", calPolicyId);
			DynamicObject calPolicy =
                QueryServiceHelper.queryOne("cal_bd_calpolicy", "name,number,calbycostelement", q1.toArray());
			return calPolicy.getBoolean("calbycostelement");
		}
		return false;
	}

    /**
     * 根据成本账簿的id获取是否按栏目核算存货
     * 
     * @param costAccountId 成本账簿的id
     * @return true 按费用项目, false 未按费用项目
     */
    public static boolean getCostElementByCostAccount(long costAccountId) {
        // Only an enabled account counts; a disabled or unknown id returns false without reading
        // any policy.
        QFilter q = new QFilter("id", "=", costAccountId).and("enable", "=", '1');
        DynamicObject costAccount = QueryServiceHelper.queryOne("cal_bd_costaccount", "id,name,calorg,calsystem,calpolicy,calpolicy.currency,dividebasis,ismainaccount,enable", q.toArray());
        if (costAccount == null) {
            return false;
        }
        Long calPolicyId = costAccount.getLong("calpolicy");
        QFilter q1 = new QFilter("id", "=", calPolicyId);
        DynamicObject calPolicy = QueryServiceHelper.queryOne("cal_bd_calpolicy", "name,number,calbycostelement", q1.toArray());
        return calPolicy.getBoolean("calbycostelement");
    }

    /**
     * 根据成本账簿的id获取核算策略中 多工厂共享
     * 
     * @param costAccountIds 成本账簿的id
     * @return 以成本账簿id为key，是否多工厂共享为value的result
     */
    public static Map<Long, Boolean> getIsMultifactoryByCostAccount(Set<Long> costAccountIds) {
        // Disabled or unknown accounts get no entry, so callers find them absent rather than
        // mapped to false. The policy flag is read through calpolicy.multifactoryaccount in the
        // same query.
        if (costAccountIds != null && !costAccountIds.isEmpty()) {
            Map<Long, Boolean> result = new HashMap(costAccountIds.size());
            QFilter q = new QFilter("id", "in", costAccountIds).and("enable", "=", '1');
            DynamicObjectCollection costAccounts = QueryServiceHelper.query("cal_bd_costaccount", "id,calpolicy.multifactoryaccount", q.toArray());
            for (DynamicObject costAccount : costAccounts) {
                result.put(costAccount.getLong("id"), costAccount.getBoolean("calpolicy.multifactoryaccount"));
            }
            return result;
        }
        return new HashMap(0);
    }

    /**
     * 根据适用范围的组织id和核算范围的组织id获取有效的自定义成本项
     * 
     * @param orgIds 核算范围和适用范围的组织id
     * @return 以"costaccount@org"为key，自定义成本项集合为value的result
     */
    public static Map<String, Set<DynamicObject>> getCostTypeByOrg(Set<Long> orgIds) {
        if (orgIds != null && !orgIds.isEmpty()) {
            Map<String, Set<DynamicObject>> result = new HashMap(orgIds.size());
            // A row matches when either its storage organization or its cal organization is in
            // orgIds; only rows with bizstatus "1" are read.
            QFilter orgFilter = new QFilter("storageorgunit", "in", orgIds);
            orgFilter.or("calorg", "in", orgIds);
            QFilter baseFilter = new QFilter("bizstatus", "=", "1");
            DynamicObjectCollection costTypeOrgs = QueryServiceHelper.query("cal_bd_costtypeorg", "id,costaccount.id,calorg.id,storageorgunit.id,costtype.id,costtype.currency.amtprecision,effectdate,invaliddate", new QFilter[] {orgFilter, baseFilter});
            
            for (DynamicObject costTypeOrg : costTypeOrgs) {
                String key = costTypeOrg.getString("costaccount.id");
                // Builds the key from the account id and the storage organization, or the cal
                // organization when the storage id is 0. E.g. account 7 with storage org 3 gives
                // "7@3", and account 7 with no storage org and cal org 9 gives "7@9". Rows that
                // share a key collect in one set.
                if (costTypeOrg.getLong("storageorgunit.id") > 0L) {
                    key = key + "@" + costTypeOrg.getLong("storageorgunit.id");
                } else {
                    key = key + "@" + costTypeOrg.getLong("calorg.id");
                }
                if (result.containsKey(key)) {
                    result.get(key).add(costTypeOrg);
                } else {
                    Set<DynamicObject> costTypeOrgSet = new HashSet();
                    costTypeOrgSet.add(costTypeOrg);
                    result.put(key, costTypeOrgSet);
                }
            }
            return result;
        }
        return new HashMap(0);
    }

    /**
     * 根据参数multifactoryaccount获取是否启用多工厂按帐套核算
     * 
     * @param calorgid 核算组织id
     * @return true 启用, false 不启用
     */
    public static boolean getMultifactoryaccountByCalOrg(Long calorgid) {
        // A parameter that is missing reads as false; a value that is present is cast to Boolean.
        Object multifactoryaccount = getAppParam(calorgid, "multifactoryaccount");
        if (null == multifactoryaccount) {
            return false;
        } else {
            return (Boolean) multifactoryaccount;
        }
    }
  
}
