// Stand-in for the host platform's kd.bos.context.RequestContext: not the platform itself, only the members this project calls.
package kd.bos.context;

import kd.bos.lang.Lang;

/**
 * The signed-in user of the current request. The stand-in has one user, named by settings (Java system properties,
 * read on each call):
 * <ul>
 * <li>{@code kd.user.id} the current user's id, default {@code 1};</li>
 * <li>{@code kd.org.id} the user's current organisation id, default {@code 1};</li>
 * <li>{@code kd.lang} the language tag, default {@code zh_CN}.</li>
 * </ul>
 */
public class RequestContext {
    private static final RequestContext CURRENT = new RequestContext();

    public static RequestContext get() {
        return CURRENT;
    }

    public long getCurrUserId() {
        return Long.parseLong(getUserId());
    }

    public long getOrgId() {
        return Long.parseLong(System.getProperty("kd.org.id", "1").trim());
    }

    public String getUserId() {
        return System.getProperty("kd.user.id", "1").trim();
    }

    public Lang getLang() {
        return new Lang(System.getProperty("kd.lang", "zh_CN"));
    }
}
