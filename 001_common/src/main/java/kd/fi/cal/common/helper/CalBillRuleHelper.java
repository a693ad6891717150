package kd.fi.cal.common.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.model.CalBillRule;

/**
 * Costing bill rules (cal_calbillrule): for a business entity (sourcebill), which of its bills make
 * an inbound (calbill cal_incalbill), outbound (cal_outcalbill) or opening (cal_initbill) cal bill,
 * and how the cal bill fields map to the business bill fields (entry fieldmap: calfield, sourcefield).
 */
public class CalBillRuleHelper {

    /**
     * Fieldmap entries and the condition are loaded with each rule, as buildRule reads them.
     */
    private static final String RULE_FIELDS = "id,number,sourcebill.number,calbill.id,calbill.number,"
            + "fieldmap.calfield,fieldmap.sourcefield,fieldmap.isorgfield,fieldmap.orgtype,fieldmap.isextendfield,"
            + "filter,filter_tag,errortip";

    /** Business entity number to its inbound rules. */
    private final Map<String, List<CalBillRule>> inCalBillRuleMap = new HashMap<>(16);
    /** Business entity number to its outbound rules. */
    private final Map<String, List<CalBillRule>> outCalBillRuleMap = new HashMap<>(16);
    /** Business entity number to its opening rules (loaded by loadRulesWithInitBill only). */
    private final Map<String, List<CalBillRule>> initCalBillRuleMap = new HashMap<>(16);

    /** Enabled rules of one business entity. */
    public static Collection<DynamicObject> getCalBillRules(String bizEntityNumber) {
        QFilter filter = new QFilter("sourcebill.number", QCP.equals, bizEntityNumber);
        // Enable is compared as the text "1".
        filter.and("enable", QCP.equals, "1");
        // Fixed-size list: elements may be replaced but not added or removed.
        return Arrays.asList(BusinessDataServiceHelper.load("cal_calbillrule", RULE_FIELDS, filter.toArray()));
    }

    /** Loads the enabled inbound and outbound rules of the given business entities. */
    public void loadRulesByBills(Set<String> bizEntityNumbers) {
        QFilter filter = new QFilter("sourcebill.number", QCP.in, bizEntityNumbers);
        filter.and("enable", QCP.equals, "1");
        // False: opening-bill rules of these entities are not loaded.
        loadRules(filter, false);
    }

    /** Loads every enabled inbound and outbound rule. */
    public void loadAllRules() {
        loadRules(new QFilter("enable", QCP.equals, "1"), false);
    }

    /** Loads the given rules (by id), opening-bill rules included. */
    public void loadRulesWithInitBill(DynamicObject[] rules) {
        List<Object> ruleIds = new ArrayList<>(rules.length);
        for (DynamicObject rule : rules) {
            ruleIds.add(rule.getPkValue());
        }
        // Only the ids filter here, with no enable condition, so the given rules load whether
        // enabled or not.
        loadRules(new QFilter("id", QCP.in, ruleIds), true);
    }

    /**
     * The maps are never cleared, so each call adds to what earlier calls loaded; rules loaded
     * twice appear twice.
     */
    private void loadRules(QFilter filter, boolean withInitBill) {
        for (DynamicObject rule : BusinessDataServiceHelper.load("cal_calbillrule", RULE_FIELDS, filter.toArray())) {
            String calBill = rule.getString("calbill.number");
            Map<String, List<CalBillRule>> ruleMap;
            if ("cal_incalbill".equals(calBill)) {
                ruleMap = inCalBillRuleMap;
            } else if ("cal_outcalbill".equals(calBill)) {
                ruleMap = outCalBillRuleMap;
            } else if (withInitBill && "cal_initbill".equals(calBill)) {
                ruleMap = initCalBillRuleMap;
            } else {
                // Rules for any other cal bill, and opening-bill rules unless asked for, are
                // skipped.
                continue;
            }
            String bizEntity = rule.getString("sourcebill.number");
            // Several rules of one business entity are kept in load order.
            ruleMap.computeIfAbsent(bizEntity, k -> new ArrayList<>(4)).add(buildRule(rule, bizEntity));
        }
    }

    /**
     * The live map, not a copy; changes made by the caller are seen by this helper.
     */
    public Map<String, List<CalBillRule>> getInCalBillRuleMap() {
        return inCalBillRuleMap;
    }

    public Map<String, List<CalBillRule>> getOutCalBillRuleMap() {
        return outCalBillRuleMap;
    }

    public Map<String, List<CalBillRule>> getInitCalBillRuleMap() {
        return initCalBillRuleMap;
    }

    /**
     * The rule's bill filters hold its condition (filter_tag, a serialised FilterCondition on the
     * business entity) when it has one; the list is new and may be extended by the caller.
     */
    private static CalBillRule buildRule(DynamicObject rule, String bizEntity) {
        Map<String, String> calBizFieldMap = new HashMap<>(32);
        for (DynamicObject fieldRow : rule.getDynamicObjectCollection("fieldmap")) {
            String calField = fieldRow.getString("calfield");
            String bizField = fieldRow.getString("sourcefield");
            // Rows lacking either side are dropped; a later row with the same cal field replaces
            // the earlier one.
            if (StringUtils.isNotEmpty(calField) && StringUtils.isNotEmpty(bizField)) {
                calBizFieldMap.put(calField, bizField);
            }
        }
        List<QFilter> billFilters = new ArrayList<>(4);
        String filterTag = rule.getString("filter_tag");
        // A blank condition adds no filter, so the rule applies to every bill of the entity.
        if (!StringUtils.isBlank(filterTag)) {
            FilterCondition condition = SerializationUtils.fromJsonString(filterTag, FilterCondition.class);
            FilterBuilder builder = new FilterBuilder(EntityMetadataCache.getDataEntityType(bizEntity), condition);
            // buildFilter must run before getQFilter.
            builder.buildFilter();
            QFilter ruleFilter = builder.getQFilter();
            // A condition that builds no filter is skipped.
            if (ruleFilter != null) {
                billFilters.add(ruleFilter);
            }
        }
        CalBillRule calBillRule = new CalBillRule();
        calBillRule.setBillFilters(billFilters);
        calBillRule.setCalBizFieldMap(calBizFieldMap);
        return calBillRule;
    }
}
