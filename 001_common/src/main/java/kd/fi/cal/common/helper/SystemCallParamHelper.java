/*
 * Reports whether a parameter record of the given entity, looked up by its number, is enabled,
 * reading only its enable flag through the cache; a missing record counts as disabled.
 */
package kd.fi.cal.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * @Description 公用调用系统参数配置，判断指定参数是否启用
 */
public class SystemCallParamHelper {
    public static boolean isEnable(String entityNumber, String paramNumber) {
        DynamicObject systemCallParam = BusinessDataServiceHelper.loadSingleFromCache(entityNumber,
                "enable", new QFilter("number", QCP.equals, paramNumber).toArray());
        return systemCallParam != null && systemCallParam.getBoolean("enable");
    }
}
