package kd.fi.cal.common.helper;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * The costing common setting (cal_setting, a single record) and the field lists that the divide
 * bases (cal_bd_dividebasis) and calc dimensions (cal_bd_caldimension) can use.
 */
public class CommonSettingHelper {

    /** The common setting record. */
    public static DynamicObject getSettingObj() {
        // The filter 1 = 1 matches every row, and cal_setting holds one record, so the cache
        // returns that record. The methods below use the result without a null check.
        return BusinessDataServiceHelper.loadSingleFromCache("cal_setting", QFilter.of("1 = 1").toArray());
    }

    /**
     * Numbers of the business entities listed in a multi-select business-object field of the setting,
     * e.g. "purbiztype" (purchase bills) or "ominbiztype" (outsourcing receipts).
     */
    public static Set<String> getBizEntityNumbers(String settingField) {
        Set<String> numbers = new HashSet<>(16);
        for (DynamicObject row : getSettingObj().getDynamicObjectCollection(settingField)) {
            // Each row of a multi-select base data field holds the chosen object under
            // fbasedataid. Its primary key is cast to String as the entity number, so a non-string
            // key fails here.
            numbers.add((String) row.getDynamicObject("fbasedataid").getPkValue());
        }
        return numbers;
    }

    /** Business types (bd_biztype ids) whose bills do not update the balance (setting field notupdbalbiztype). */
    public static Set<Long> getNotUpdBalBizType() {
        Set<Long> bizTypeIds = new HashSet<>(16);
        for (DynamicObject row : getSettingObj().getDynamicObjectCollection("notupdbalbiztype")) {
            bizTypeIds.add(row.getDynamicObject("fbasedataid").getLong("id"));
        }
        return bizTypeIds;
    }

    /** Extension fields of cost records (setting field costrecordextcols, comma separated). */
    public static Set<String> getExFieldSet() {
        // A LinkedHashSet keeps the configured order and drops repeats. A null or empty setting
        // gives an empty set.
        return splitFields(getSettingObj().getString("costrecordextcols"), new LinkedHashSet<>(16));
    }

    /** Every field used by an enabled divide basis, comma separated. */
    public static String getDivideBasisStr() {
        return getEnabledFields("cal_bd_dividebasis", "dividebasis");
    }

    /** Every field used by an enabled calc dimension, comma separated. */
    public static String getCalDimensionStr() {
        return getEnabledFields("cal_bd_caldimension", "caldimension");
    }

    /**
     * Fields appear once, in order of first use across the enabled rows. For example, rows "a,b"
     * and "b,c" give "a,b,c".
     */
    private static String getEnabledFields(String entity, String fieldsKey) {
        DynamicObjectCollection rows = QueryServiceHelper.query(entity, fieldsKey,
                new QFilter("enable", QCP.equals, "1").toArray());
        Set<String> fields = new LinkedHashSet<>(16);
        for (DynamicObject row : rows) {
            splitFields(row.getString(fieldsKey), fields);
        }
        return String.join(",", fields);
    }

    private static Set<String> splitFields(String fieldsStr, Set<String> fields) {
        if (StringUtils.isNotEmpty(fieldsStr)) {
            for (String field : fieldsStr.split(",")) {
                // Blank pieces, as from "a,,b" or a trailing comma, are skipped, and the other
                // pieces are trimmed.
                if (!field.trim().isEmpty()) {
                    fields.add(field.trim());
                }
            }
        }
        return fields;
    }
}
