package kd.fi.cal.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Reads the costing's db parameters (entity cal_dbparam: number = key, value = text value).
 * Keys are in CalDbParamConstant.
 */
public class CalDbParamServiceHelper {

    private static final String ENTITY = "cal_dbparam";

    private CalDbParamServiceHelper() {
    }

    /** Integer value of a parameter, or null when the parameter is not set. */
    public static Integer getInteger(String key) {
        DynamicObject param = QueryServiceHelper.queryOne(ENTITY, "value", new QFilter("number", "=", key).toArray());
        // A missing parameter and a blank value both give null.
        if (param == null) {
            return null;
        }
        String value = param.getString("value");
        // Text is trimmed first, e.g. " 12 " gives 12; text that is not an integer throws
        // NumberFormatException.
        return value == null || value.trim().isEmpty() ? null : Integer.valueOf(value.trim());
    }
}
