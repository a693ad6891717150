// Stand-in for the host platform's kd.bos.ext.fi.gl.autoclose.CloseContext: not the platform itself, only the members this project calls.
package kd.bos.ext.fi.gl.autoclose;

import java.util.*;

public class CloseContext {
    public Date getBizCloseDate() {
        throw new UnsupportedOperationException("CloseContext.getBizCloseDate");
    }
    public Long getBookTypeID() {
        throw new UnsupportedOperationException("CloseContext.getBookTypeID");
    }
    public Long getClosePeriodID() {
        throw new UnsupportedOperationException("CloseContext.getClosePeriodID");
    }
    public CloseType getCloseType() {
        throw new UnsupportedOperationException("CloseContext.getCloseType");
    }
    public Long getOrgID() {
        throw new UnsupportedOperationException("CloseContext.getOrgID");
    }
    public enum CloseType {
        ACCOUNT_CLOSE, BIZ_CLOSE;
    }
}
