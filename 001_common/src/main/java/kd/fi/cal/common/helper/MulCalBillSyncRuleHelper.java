package kd.fi.cal.common.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Tells which costing bill rules (cal_calbillrule) a business bill falls under when its entity has
 * several: a rule takes a bill when the bill passes the rule's filter; a rule without filter takes every bill.
 */
public class MulCalBillSyncRuleHelper {

    /**
     * Returns business bill id -> ids of the enabled rules of the entity that take it. Bills no rule takes
     * are left out.
     */
    public Map<Long, Set<Long>> getBillIdRuleIdMap(String entity, Set<Long> bizBillIds) {
        Map<Long, Set<Long>> billIdRuleIdMap = new HashMap<>(16);
        // Empty input returns an empty map without any query.
        if (StringUtils.isEmpty(entity) || bizBillIds == null || bizBillIds.isEmpty()) {
            return billIdRuleIdMap;
        }
        QFilter ruleFilter = new QFilter("sourcebill.number", "=", entity).and(new QFilter("enable", "=", "1"));
        for (DynamicObject rule : QueryServiceHelper.query("cal_calbillrule", "id,filter_tag", ruleFilter.toArray())) {
            // The filter is built anew for each rule, so one rule's condition never narrows
            // another rule's match.
            QFilter billFilter = new QFilter("id", "in", bizBillIds);
            String filter = rule.getString("filter_tag");
            if (!StringUtils.isBlank(filter)) {
                FilterCondition condition = SerializationUtils.fromJsonString(filter, FilterCondition.class);
                // Field names in the stored condition are resolved against the bill entity's
                // metadata.
                FilterBuilder builder = new FilterBuilder(EntityMetadataCache.getDataEntityType(entity), condition);
                builder.buildFilter();
                billFilter.and(builder.getQFilter());
            }
            Long ruleId = rule.getLong("id");
            for (DynamicObject bill : QueryServiceHelper.query(entity, "id", billFilter.toArray())) {
                // A bill taken by several rules gets every rule's id. A bill matched by no rule
                // never gets a key.
                billIdRuleIdMap.computeIfAbsent(bill.getLong("id"), k -> new HashSet<>(4)).add(ruleId);
            }
        }
        return billIdRuleIdMap;
    }
}
