// Stand-in for the host platform's kd.bos.servicehelper.org.OrgUnitServiceHelper: not the platform itself, only the members this project calls.
package kd.bos.servicehelper.org;

import java.util.*;

public class OrgUnitServiceHelper {
    public static boolean checkOrgFunction(Long p0, String p1) {
        throw new UnsupportedOperationException("OrgUnitServiceHelper.checkOrgFunction");
    }
    public static List<Long> filterOrgDuty(List<Long> p0, String p1) {
        throw new UnsupportedOperationException("OrgUnitServiceHelper.filterOrgDuty");
    }
    public static List<Long> getAllToOrg(String p0, String p1, Long p2) {
        throw new UnsupportedOperationException("OrgUnitServiceHelper.getAllToOrg");
    }
    public static Map<String,Object> getCompanyByOrg(Long p0, Boolean p1, Boolean p2) {
        throw new UnsupportedOperationException("OrgUnitServiceHelper.getCompanyByOrg");
    }
    public static List<Long> getFromOrgs(String p0, Long p1, String p2) {
        throw new UnsupportedOperationException("OrgUnitServiceHelper.getFromOrgs");
    }
}
