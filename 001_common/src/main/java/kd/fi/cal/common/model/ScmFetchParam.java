package kd.fi.cal.common.model;

import java.util.Date;
import java.util.Set;

/**
 * What to fetch from the inventory side: owners and storage orgs up to an end date, with the
 * inventory periods (year * 100 + period) that bound the balance and the year's receipts.
 */
public class ScmFetchParam {

    /** 取数截止日期 */
    private Date enddate;
    /** 截止日期是否为月初 */
    private boolean firstDay;
    /** 截止日期是否在年初月 */
    private boolean firstMonth;
    /** 库存业务期间 */
    private int invPeriod;
    /** 库存业务期间所在年的第一期 */
    private int invYearFirstPeriod;
    /** 货主 */
    private Set<Long> owners;
    /** 库存组织 */
    private Set<Long> storageOrgIds;

    public Date getEnddate() {
        return enddate;
    }

    public void setEnddate(Date enddate) {
        this.enddate = enddate;
    }

    /**
     * These are plain booleans, so they read false until set.
     */
    public boolean isFirstDay() {
        return firstDay;
    }

    public void setFirstDay(boolean firstDay) {
        this.firstDay = firstDay;
    }

    public boolean isFirstMonth() {
        return firstMonth;
    }

    public void setFirstMonth(boolean firstMonth) {
        this.firstMonth = firstMonth;
    }

    /**
     * The value is year * 100 + period, so period 3 gives a value ending in 03 and values sort by
     * year, then period.
     */
    public int getInvPeriod() {
        return invPeriod;
    }

    public void setInvPeriod(int invPeriod) {
        this.invPeriod = invPeriod;
    }

    /**
     * This uses the same encoding as invPeriod, with the period part 01.
     */
    public int getInvYearFirstPeriod() {
        return invYearFirstPeriod;
    }

    public void setInvYearFirstPeriod(int invYearFirstPeriod) {
        this.invYearFirstPeriod = invYearFirstPeriod;
    }

    /**
     * The set is returned as held and is null until set.
     */
    public Set<Long> getOwners() {
        return owners;
    }

    public void setOwners(Set<Long> owners) {
        this.owners = owners;
    }

    public Set<Long> getStorageOrgIds() {
        return storageOrgIds;
    }

    public void setStorageOrgIds(Set<Long> storageOrgIds) {
        this.storageOrgIds = storageOrgIds;
    }
}
