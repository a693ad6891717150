package kd.fi.cal.report.queryplugin;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Filter of the inventory vs. costing quantity check (cal_invckaccount), copied from the
 * report filter keys of the same names.
 */
public class InvCKAccountRptParams {

    /** Storage orgs (filter storageorg). */
    private DynamicObjectCollection storageOrgUnit;
    /** Cost account (filter costaccount). */
    private DynamicObject costAccount;
    /** Warehouses (filter warehouse). */
    private DynamicObjectCollection warehouse;
    /** Materials (filter material). */
    private DynamicObjectCollection materialIds;
    /** Show the warehouse column. */
    private boolean showwarehs;
    /** Show the location column. */
    private boolean showlocation;
    /** Show the owner columns. */
    private boolean showowner;
    /** Show the auxiliary property column. */
    private boolean showauxpty;
    /** Show the project column. */
    private boolean showproject;
    /** Show the lot column. */
    private boolean showlot;
    /** Show the inventory type column. */
    private boolean showinvtype;
    /** Show the inventory status column. */
    private boolean showinvstatus;
    /** End of the end date's day (filter enddate). */
    private Date enddate;
    /** Only rows whose quantities differ. */
    private boolean isonlydiff;
    /** Query the opening balances. */
    private boolean isinit;
    /** Owners booked by the cost account. */
    private Long[] owners;

    /**
     * Returns the held collection itself, not a copy, so changes made through it show in this
     * filter. It is null until set.
     */
    public DynamicObjectCollection getStorageOrgUnit() {
        return storageOrgUnit;
    }

    /**
     * Keeps the caller's collection as given; nothing here checks or copies it.
     */
    public void setStorageOrgUnit(DynamicObjectCollection storageOrgUnit) {
        this.storageOrgUnit = storageOrgUnit;
    }

    /**
     * Null until set. It holds the whole cost account object, not its id.
     */
    public DynamicObject getCostAccount() {
        return costAccount;
    }

    public void setCostAccount(DynamicObject costAccount) {
        this.costAccount = costAccount;
    }

    public DynamicObjectCollection getWarehouse() {
        return warehouse;
    }

    public void setWarehouse(DynamicObjectCollection warehouse) {
        this.warehouse = warehouse;
    }

    public DynamicObjectCollection getMaterialIds() {
        return materialIds;
    }

    public void setMaterialIds(DynamicObjectCollection materialIds) {
        this.materialIds = materialIds;
    }

    public boolean isShowwarehs() {
        return showwarehs;
    }

    public void setShowwarehs(boolean showwarehs) {
        this.showwarehs = showwarehs;
    }

    public boolean isShowlocation() {
        return showlocation;
    }

    public void setShowlocation(boolean showlocation) {
        this.showlocation = showlocation;
    }

    public boolean isShowowner() {
        return showowner;
    }

    public void setShowowner(boolean showowner) {
        this.showowner = showowner;
    }

    public boolean isShowauxpty() {
        return showauxpty;
    }

    public void setShowauxpty(boolean showauxpty) {
        this.showauxpty = showauxpty;
    }

    public boolean isShowproject() {
        return showproject;
    }

    public void setShowproject(boolean showproject) {
        this.showproject = showproject;
    }

    public boolean isShowlot() {
        return showlot;
    }

    public void setShowlot(boolean showlot) {
        this.showlot = showlot;
    }

    public boolean isShowinvtype() {
        return showinvtype;
    }

    public void setShowinvtype(boolean showinvtype) {
        this.showinvtype = showinvtype;
    }

    public boolean isShowinvstatus() {
        return showinvstatus;
    }

    public void setShowinvstatus(boolean showinvstatus) {
        this.showinvstatus = showinvstatus;
    }

    /**
     * Null until set. The setter stores the date as passed and does not move it to the end of its
     * day, so the caller supplies that time.
     */
    public Date getEnddate() {
        return enddate;
    }

    public void setEnddate(Date enddate) {
        this.enddate = enddate;
    }

    /**
     * The flags are plain booleans, so any flag that is never set reads false.
     */
    public boolean isIsonlydiff() {
        return isonlydiff;
    }

    public void setIsonlydiff(boolean isonlydiff) {
        this.isonlydiff = isonlydiff;
    }

    public boolean isIsinit() {
        return isinit;
    }

    public void setIsinit(boolean isinit) {
        this.isinit = isinit;
    }

    /**
     * Returns the array itself, not a copy. It is null until set, and an empty array stays empty
     * rather than becoming null.
     */
    public Long[] getOwners() {
        return owners;
    }

    /**
     * Stores the caller's array, so later writes to that array change this filter.
     */
    public void setOwners(Long[] owners) {
        this.owners = owners;
    }
}
