// Stand-in for the host platform's kd.bos.context.RequestContext: not the platform itself, only the members this project calls.
package kd.bos.context;

import kd.bos.lang.Lang;

public class RequestContext {
    public static RequestContext get() {
        throw new UnsupportedOperationException("RequestContext.get");
    }
    public long getCurrUserId() {
        throw new UnsupportedOperationException("RequestContext.getCurrUserId");
    }
    public long getOrgId() {
        throw new UnsupportedOperationException("RequestContext.getOrgId");
    }
    public String getUserId() {
        throw new UnsupportedOperationException("RequestContext.getUserId");
    }
    public Lang getLang() {
        throw new UnsupportedOperationException("RequestContext.getLang");
    }
}
