/*
 * Holds the scope of one data-check run in plain mutable fields, filled one at a time through
 * setters; nothing is checked or defaulted here, so any field left unset stays null.
 */
package kd.fi.cal.business.datacheck;

import java.util.Date;
import java.util.Set;

/**
 * Scope of one data-check run: orgs, cost accounts, period, range and materials.
 */
public class DataCheckParam {

    /**
     * Like calorg and costAccount, this keeps the caller's set object itself, so later changes to
     * that set show through here.
     */
    private Set<Long> material;
    private Set<Long> calorg;
    private Long calRangeId;
    private Set<Long> costAccount;
    /** Period as year * 100 + period number. */
    private Integer period;
    private Long periodId;
    /**
     * The Boolean fields are boxed, so each has three states, null meaning never set; unboxing an
     * unset one throws NullPointerException.
     */
    private Boolean allMaterial;
    private Boolean needCalculatedLater;
    private Date startDate;
    private Date endDate;
    private Boolean voucherDutWeighteDavgat;

    public void setMaterial(Set<Long> material) {
        this.material = material;
    }

    public void setCalorg(Set<Long> calorg) {
        this.calorg = calorg;
    }

    public void setCalRangeId(Long calRangeId) {
        this.calRangeId = calRangeId;
    }

    public void setCostAccount(Set<Long> costAccount) {
        this.costAccount = costAccount;
    }

    public void setPeriod(Integer period) {
        this.period = period;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public void setAllMaterial(Boolean allMaterial) {
        this.allMaterial = allMaterial;
    }

    public void setNeedCalculatedLater(Boolean needCalculatedLater) {
        this.needCalculatedLater = needCalculatedLater;
    }

    /**
     * The start and end dates are stored separately from period and periodId, and nothing here
     * keeps them consistent with each other.
     */
    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public void setVoucherDutWeighteDavgat(Boolean voucherDutWeighteDavgat) {
        this.voucherDutWeighteDavgat = voucherDutWeighteDavgat;
    }
}
