// Stand-in for the host platform's kd.bos.servicehelper.user.UserConfigServiceHelper: not the platform itself, only the members this project calls.
package kd.bos.servicehelper.user;


public class UserConfigServiceHelper {
    public static String getSetting(long p0, String p1) {
        throw new UnsupportedOperationException("UserConfigServiceHelper.getSetting");
    }
}
