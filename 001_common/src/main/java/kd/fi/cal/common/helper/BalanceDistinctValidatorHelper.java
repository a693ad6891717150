package kd.fi.cal.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Checks the current balances (old balance model: cal_balance with its cal_balance_detail lines, current
 * rows have endperiod 999999) of cost accounts for rows with the same dimensions. Rows that are plain
 * duplicates (same period too) can be merged into one; rows left with the same dimensions in different
 * periods are an error.
 */
public class BalanceDistinctValidatorHelper {
    private static final String BALANCE = "cal_balance";
    private static final String DETAIL = "cal_balance_detail";
    private final Set<Long> costAccountIds;
    private final List<String> dimFields;

    public BalanceDistinctValidatorHelper(Set<Long> costAccountIds) {
        this.costAccountIds = costAccountIds;
        this.dimFields = new ArrayList<>(CalBalanceModelHelper.getAllDimField());
        // The key already starts with the cost account id, and distinctValidator reads it back
        // from there.
        this.dimFields.remove("costaccount");
    }

    /**
     * Merges the current balance rows with equal cost account, dimensions and period: the first row keeps
     * the sum of every amount of the group, the detail lines of the others move to it (equal element and
     * sub-element lines are added up), and the other rows are deleted.
     */
    public void mergeDuplicateDimensions() {
        List<List<Long>> groups = new ArrayList<>(16);
        // Period is part of the key here, so only rows of the same period merge. Rows come in id
        // order.
        for (List<Long> ids : groupByKey(true).values()) {
            if (ids.size() > 1) {
                groups.add(ids);
            }
        }
        if (groups.isEmpty()) {
            return;
        }
        MainEntityType balType = MetadataServiceHelper.getDataEntityType(BALANCE);
        MainEntityType detailType = MetadataServiceHelper.getDataEntityType(DETAIL);
        List<DynamicObject> saveBals = new ArrayList<>(groups.size());
        List<DynamicObject> saveDetails = new ArrayList<>(16);
        Set<Long> deleteBalIds = new HashSet<>(16);
        Set<Object> deleteDetailIds = new HashSet<>(16);
        for (List<Long> ids : groups) {
            Map<Object, DynamicObject> bals = new HashMap<>(ids.size());
            for (DynamicObject bal : BusinessDataServiceHelper.load(ids.toArray(), balType)) {
                bals.put(bal.getPkValue(), bal);
            }
            // The lowest id of the group is kept, since the rows are queried in id order.
            Long keepId = ids.get(0);
            // Looked up by primary key rather than by position in the loaded array.
            DynamicObject keep = bals.get(keepId);
            Map<String, DynamicObject> keepDetails = new HashMap<>(16);
            for (DynamicObject detail : loadDetails(detailType, keepId)) {
                keepDetails.put(detailKey(detail), detail);
            }
            for (Long id : ids.subList(1, ids.size())) {
                addAmounts(balType, keep, bals.get(id));
                deleteBalIds.add(id);
                for (DynamicObject detail : loadDetails(detailType, id)) {
                    DynamicObject keepDetail = keepDetails.get(detailKey(detail));
                    if (keepDetail == null) {
                        // The line moves by repointing balid; it is saved with the kept row's
                        // lines.
                        detail.set("balid", keepId);
                        // Registered so later rows' lines with the same element and sub-element
                        // add into this one instead of moving too.
                        keepDetails.put(detailKey(detail), detail);
                    } else {
                        addAmounts(detailType, keepDetail, detail);
                        deleteDetailIds.add(detail.getPkValue());
                    }
                }
            }
            saveBals.add(keep);
            saveDetails.addAll(keepDetails.values());
        }
        // Deletes run before the saves; moved lines are saved last, after the row they now point
        // to.
        if (!deleteDetailIds.isEmpty()) {
            DeleteServiceHelper.delete(DETAIL, new QFilter("id", "in", deleteDetailIds).toArray());
        }
        // Never empty here: every merged group has more than one id.
        DeleteServiceHelper.delete(BALANCE, new QFilter("id", "in", deleteBalIds).toArray());
        SaveServiceHelper.save(saveBals.toArray(new DynamicObject[0]));
        if (!saveDetails.isEmpty()) {
            SaveServiceHelper.save(saveDetails.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Throws when a cost account still has several current balance rows with the same dimensions.
     */
    public void distinctValidator() {
        Set<Long> accountIds = new HashSet<>(16);
        // Period is left out of the key, so after merging only rows with the same dimensions in
        // different periods remain.
        for (Map.Entry<String, List<Long>> group : groupByKey(false).entrySet()) {
            if (group.getValue().size() > 1) {
                // The key starts with the cost account id and '|', so the text before the first
                // '|' is the id.
                accountIds.add(Long.valueOf(group.getKey().substring(0, group.getKey().indexOf('|'))));
            }
        }
        if (accountIds.isEmpty()) {
            return;
        }
        Set<String> names = new HashSet<>(accountIds.size());
        for (DynamicObject account : QueryServiceHelper.query("cal_bd_costaccount", "name", new QFilter("id", "in", accountIds).toArray())) {
            names.add(account.getString("name"));
        }
        // Names come from a HashSet, so their order in the message is not fixed.
        throw new KDBizException(String.format(ResManager.loadKDString("成本账簿【%1$s】存在维度重复的余额，不允许结束初始化。",
                "BalanceDistinctValidatorHelper_0", "fi-cal-common"), String.join(",", names)));
    }

    /** Current balance ids grouped by cost account, dimensions and, if asked, period; the key starts with the cost account id. */
    private Map<String, List<Long>> groupByKey(boolean withPeriod) {
        // Only current rows, those with endperiod 999999, are compared.
        QFilter filter = new QFilter("costaccount", "in", costAccountIds).and(new QFilter("endperiod", "=", 999999));
        String select = "id,costaccount,period," + String.join(",", dimFields);
        Map<String, List<Long>> groups = new LinkedHashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query(BALANCE, select, filter.toArray(), "id")) {
            StringBuilder key = new StringBuilder().append(row.getLong("costaccount")).append('|');
            if (withPeriod) {
                key.append(row.get("period")).append('|');
            }
            for (String dim : dimFields) {
                Object value = row.get(dim);
                // Blank text and a missing value count as the same dimension value.
                key.append(value == null ? "" : value.toString().trim()).append('|');
            }
            groups.computeIfAbsent(key.toString(), k -> new ArrayList<>(2)).add(row.getLong("id"));
        }
        return groups;
    }

    private static DynamicObject[] loadDetails(MainEntityType detailType, Long balId) {
        Object[] ids = QueryServiceHelper.query(DETAIL, "id", new QFilter("balid", "=", balId).toArray())
                .stream().map(row -> row.get("id")).toArray();
        return BusinessDataServiceHelper.load(ids, detailType);
    }

    private static String detailKey(DynamicObject detail) {
        // E.g. element 101 with sub-element 7 gives "101|7"; lines are merged only when both ids
        // match.
        return detail.getLong("costelement_id") + "|" + detail.getLong("costsubelement_id");
    }

    /** Adds every amount (decimal field of the object itself) of src into dest. */
    private static void addAmounts(MainEntityType type, DynamicObject dest, DynamicObject src) {
        for (Map.Entry<String, IDataEntityProperty> field : type.getAllFields().entrySet()) {
            // Only fields of the object itself count; fields of its entries or sub-entities are
            // skipped.
            if (field.getValue().getParent() != type) {
                continue;
            }
            Object value = src.get(field.getKey());
            if (value instanceof BigDecimal) {
                BigDecimal current = dest.getBigDecimal(field.getKey());
                // A null amount in dest takes src's value; non-decimal or null src values are
                // skipped.
                dest.set(field.getKey(), current == null ? value : current.add((BigDecimal) value));
            }
        }
    }
}
