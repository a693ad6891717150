// Stand-in for the host platform's kd.bos.servicehelper.parameter.SystemParamServiceHelper: not the platform itself, only the members this project calls.
package kd.bos.servicehelper.parameter;

import java.util.Properties;

import kd.bos.entity.impl.ClasspathResources;
import kd.bos.entity.param.AppParam;

/**
 * Application parameters. The code names no table for them, so they come from settings (system properties):
 * {@code kd.param.<orgId>.<key>} for one org, else {@code kd.param.<key>} for every org, else the parameter's declared
 * default, which an application ships in {@code META-INF/kd-app-params.properties} as {@code <app id>.<key>=<value>}.
 * "true"/"false" give a Boolean, whole numbers an Integer, other text a String; a parameter without any is null.
 */
public class SystemParamServiceHelper {
    private static Properties defaults;

    public static Object loadAppParameterFromCache(AppParam param, String key) {
        String v = System.getProperty("kd.param." + param.getOrgId() + "." + key, System.getProperty("kd.param." + key,
                defaults().getProperty(param.getAppId() + "." + key)));
        if (v == null) {
            return null;
        }
        v = v.trim();
        if ("true".equalsIgnoreCase(v) || "false".equalsIgnoreCase(v)) {
            return Boolean.valueOf(v);
        }
        return v.matches("-?\\d{1,9}") ? (Object) Integer.valueOf(v) : v;
    }

    private static synchronized Properties defaults() {
        if (defaults == null) {
            defaults = ClasspathResources.properties("META-INF/kd-app-params.properties");
        }
        return defaults;
    }
}
