// Stand-in for the host platform's kd.bos.servicehelper.user.UserServiceHelper: not the platform itself, only the members this project calls.
package kd.bos.servicehelper.user;

import kd.bos.context.RequestContext;

public class UserServiceHelper {
    /** The signed-in user (setting {@code kd.user.id}, see {@link RequestContext}). */
    public static long getCurrentUserId() {
        return RequestContext.get().getCurrUserId();
    }
}
