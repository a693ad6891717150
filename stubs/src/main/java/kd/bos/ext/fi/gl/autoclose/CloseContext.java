// Stand-in for the host platform's kd.bos.ext.fi.gl.autoclose.CloseContext: not the platform itself, only the members this project calls.
package kd.bos.ext.fi.gl.autoclose;

import java.util.Date;

/** What the general ledger's automatic close asks a module to close: org, book type, period, kind, business date. */
public class CloseContext {
    private Long orgID;
    private Long bookTypeID;
    private Long closePeriodID;
    private CloseType closeType;
    private Date bizCloseDate;

    public Date getBizCloseDate() {
        return bizCloseDate;
    }

    public void setBizCloseDate(Date bizCloseDate) {
        this.bizCloseDate = bizCloseDate;
    }

    public Long getBookTypeID() {
        return bookTypeID;
    }

    public void setBookTypeID(Long bookTypeID) {
        this.bookTypeID = bookTypeID;
    }

    public Long getClosePeriodID() {
        return closePeriodID;
    }

    public void setClosePeriodID(Long closePeriodID) {
        this.closePeriodID = closePeriodID;
    }

    public CloseType getCloseType() {
        return closeType;
    }

    public void setCloseType(CloseType closeType) {
        this.closeType = closeType;
    }

    public Long getOrgID() {
        return orgID;
    }

    public void setOrgID(Long orgID) {
        this.orgID = orgID;
    }

    public enum CloseType {
        ACCOUNT_CLOSE, BIZ_CLOSE;
    }
}
