// Stand-in for the host platform's kd.bos.servicehelper.parameter.SystemParamServiceHelper: not the platform itself, only the members this project calls.
package kd.bos.servicehelper.parameter;

import kd.bos.entity.param.AppParam;

/**
 * Application parameters. The code names no table for them, so they come from settings (system properties):
 * {@code kd.param.<orgId>.<key>} for one org, else {@code kd.param.<key>} for every org. "true"/"false" give a
 * Boolean, whole numbers an Integer, other text a String; an unset parameter is null.
 */
public class SystemParamServiceHelper {
    public static Object loadAppParameterFromCache(AppParam param, String key) {
        String v = System.getProperty("kd.param." + param.getOrgId() + "." + key, System.getProperty("kd.param." + key));
        if (v == null) {
            return null;
        }
        v = v.trim();
        if ("true".equalsIgnoreCase(v) || "false".equalsIgnoreCase(v)) {
            return Boolean.valueOf(v);
        }
        return v.matches("-?\\d{1,9}") ? (Object) Integer.valueOf(v) : v;
    }
}
