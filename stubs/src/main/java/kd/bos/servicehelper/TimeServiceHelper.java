// Stand-in for the host platform's kd.bos.servicehelper.TimeServiceHelper: not the platform itself, only the members this project calls.
package kd.bos.servicehelper;

import java.util.*;

public class TimeServiceHelper {
    public static Date now() {
        throw new UnsupportedOperationException("TimeServiceHelper.now");
    }
}
