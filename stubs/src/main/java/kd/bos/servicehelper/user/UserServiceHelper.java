// Stand-in for the host platform's kd.bos.servicehelper.user.UserServiceHelper: not the platform itself, only the members this project calls.
package kd.bos.servicehelper.user;


public class UserServiceHelper {
    public static long getCurrentUserId() {
        throw new UnsupportedOperationException("UserServiceHelper.getCurrentUserId");
    }
}
