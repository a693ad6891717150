/*
 * Holds the filter values for the difference analysis report query as a plain serializable bean.
 * Setters store what they are given, with no validation, defaulting or cross-field checks such as
 * startdate falling before enddate.
 */
package kd.fi.cal.report.treereport.diffanalysisrpt;

import java.io.Serializable;
import java.util.Date;

/**
 * @Description: 差异分析表查询条件参数类
 */
public class DiffAnalysisRptParam implements Serializable {

    /**
     * Fixed at 1 so serialized instances stay readable while this value is kept; adding or
     * removing fields without changing it makes older streams deserialize with missing or ignored
     * fields rather than fail.
     */
    private static final long serialVersionUID = 1L;
    /**
     * The id fields are boxed Long, so a filter that is never set reads as null, distinct from any
     * real id value.
     */
    private Long calOrgId;

    private Long costAccountId;

    private Long storageOrgId;

    private Long materialId;

    private Long periodId;

    /**
     * Unlike periodId this is a primitive int, so it reads 0 when never set, and an unset period
     * number cannot be told apart from an explicit 0.
     */
    private int periodInt;

    private Long tracknumberId;

    private Long projectId;

    private Long configuredcodeId;

    /**
     * Date is mutable and the accessors pass the same object in and out, so changing a returned
     * Date changes the value held here.
     */
    private Date startdate;

    private Date enddate;

    public Long getCalOrgId() {
       return calOrgId;
    }

    public void setCalOrgId(Long calOrgId) {
        this.calOrgId = calOrgId;
    }

    public Long getCostAccountId() {
        return costAccountId;
    }

    public void setCostAccountId(Long costAccountId) {
        this.costAccountId = costAccountId;
    }

    public Long getStorageOrgId() {
        return storageOrgId;
    }

    public void setStorageOrgId(Long storageOrgId) {
        this.storageOrgId = storageOrgId;
    }

    public Long getMaterialId() {
        return materialId;
    }

    public void setMaterialId(Long materialId) {
        this.materialId = materialId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public Long getTracknumberId() {
        return tracknumberId;
    }

    public void setTracknumberId(Long tracknumberId) {
        this.tracknumberId = tracknumberId;
    }

    public Long getProjectId() {
        return projectId;
    }

    public void setProjectId(Long projectId) {
        this.projectId = projectId;
    }

    public Long getConfiguredcodeId() {
        return configuredcodeId;
    }

    public void setConfiguredcodeId(Long configuredcodeId) {
        this.configuredcodeId = configuredcodeId;
    }

    public Date getStartdate() {
        return startdate;
    }

    public void setStartdate(Date startdate) {
        this.startdate = startdate;
    }

    public Date getEnddate() {
        return enddate;
    }

    public void setEnddate(Date enddate) {
        this.enddate = enddate;
    }

    /**
     * periodInt and periodId are set independently, so nothing in this bean keeps the two
     * consistent with each other.
     */
    public int getPeriodInt() {
        return periodInt;
    }

    public void setPeriodInt(int periodInt) {
        this.periodInt = periodInt;
    }
}
