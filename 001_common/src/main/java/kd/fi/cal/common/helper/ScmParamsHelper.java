/*
 * Reads on/off switches from the supply chain application-level parameter entity, looked up by
 * parameter number, such as the two codes declared here.
 */
package kd.fi.cal.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ScmParamsHelper {
    // 供应链集中参数-应用层级参数
    public static final String SBS_SCMCAPPLEVELPARAM = "sbs_scmcapplevelparam";
    // 表单业务日期与实际发生时间相等判断
    public static final String BIZDATE_EQUAL_BOOKDATE = "INV0004";
    // 业务财务一体化： 判断是否启用业务财务一体化
    public static final String BIZ_FIN_INT = "INV0005";

    /**
     * Loads the record with that number from cache; returns false when none exists, otherwise its
     * enable flag.
     */
    public static boolean isEnable(String paramNumber) {
        DynamicObject systemCallParam = BusinessDataServiceHelper.loadSingleFromCache(SBS_SCMCAPPLEVELPARAM,
                "enable",
                new QFilter("number", "=", paramNumber).toArray());
        return systemCallParam != null && systemCallParam.getBoolean("enable");
    }
}
