package kd.fi.cal.business.account;

/**
 * Request of the finance reconciliation service (fi/frm ReconciliationService.execute), sent as JSON:
 * the getters give the JSON properties.
 */
public class ReconciliationParam {

    private Long periodId;
    private String appNumber;
    private Long bizBookId;
    private Long orgId;
    /**
     * Primitive, so false unless set; the boxed properties stay null until set.
     */
    private boolean init;

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public String getAppNumber() {
        return appNumber;
    }

    public void setAppNumber(String appNumber) {
        this.appNumber = appNumber;
    }

    /** The business book: for cost accounting, the cost account id. */
    public Long getBizBookId() {
        return bizBookId;
    }

    public void setBizBookId(Long bizBookId) {
        this.bizBookId = bizBookId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    /** Whether the check is for ending initialisation. */
    public boolean isInit() {
        return init;
    }

    public void setInit(boolean init) {
        this.init = init;
    }
}
