// Stand-in for the host platform's kd.bos.servicehelper.org.OrgServiceHelper: not the platform itself, only the members this project calls.
package kd.bos.servicehelper.org;

import java.util.*;

public class OrgServiceHelper {
    public static List<Long> getAllToOrg(String p0, String p1, Long p2, Long p3) {
        throw new UnsupportedOperationException("OrgServiceHelper.getAllToOrg");
    }
}
