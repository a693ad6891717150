// Stand-in for the host platform's kd.bos.servicehelper.parameter.SystemParamServiceHelper: not the platform itself, only the members this project calls.
package kd.bos.servicehelper.parameter;

import kd.bos.entity.param.AppParam;

public class SystemParamServiceHelper {
    public static Object loadAppParameterFromCache(AppParam p0, String p1) {
        throw new UnsupportedOperationException("SystemParamServiceHelper.loadAppParameterFromCache");
    }
}
