// Stand-in for the host platform's kd.bos.servicehelper.user.UserConfigServiceHelper: not the platform itself, only the members this project calls.
package kd.bos.servicehelper.user;

import kd.bos.context.RequestContext;

/**
 * A user's saved settings (e.g. print settings as JSON). The stand-in keeps those of the signed-in user only, as
 * system properties {@code kd.usersetting.<key>}; default: none (null).
 */
public class UserConfigServiceHelper {
    public static String getSetting(long userId, String key) {
        return userId == RequestContext.get().getCurrUserId() ? System.getProperty("kd.usersetting." + key) : null;
    }
}
