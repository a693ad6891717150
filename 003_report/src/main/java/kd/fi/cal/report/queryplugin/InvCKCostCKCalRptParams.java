package kd.fi.cal.report.queryplugin;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Filter of the bill-level inventory vs. cost record check (cal_invckcostckcal), copied from
 * the report filter keys of the same names.
 */
public class InvCKCostCKCalRptParams {

    /** Chosen cal bill rules (filter billtype, reloaded from cal_calbillrule). */
    private DynamicObjectCollection billtype;
    /** Storage orgs (filter storageorg). */
    private DynamicObjectCollection storageOrgUnit;
    /** Cost account (filter costaccount). */
    private DynamicObject costAccount;
    /** Currency (filter currency). */
    private DynamicObject currency;
    /** Start date (filter startdate). */
    private Date startdate;
    /** End of the end date's day (filter enddate). */
    private Date enddate;
    /** Inventory bill numbers, comma separated (filter storagebillnos). */
    private String storagebillnos;
    /** Materials from (filter materialfrom). */
    private DynamicObjectCollection materialfrom;
    /** Cost objects (filter costobject). */
    private DynamicObjectCollection costobject;
    /** Material to (filter materialto). */
    private DynamicObject materialto;
    /** Compare with production cost too. */
    private boolean showcostdata;
    /** Only rows that do not balance. */
    private boolean onlyshowerror;
    /** Owners booked by the cost account. */
    private Long[] owners;

    /**
     * Returns the held collection itself and is null until set. Nothing here checks that the rules
     * came from cal_calbillrule.
     */
    public DynamicObjectCollection getBilltype() {
        return billtype;
    }

    public void setBilltype(DynamicObjectCollection billtype) {
        this.billtype = billtype;
    }

    public DynamicObjectCollection getStorageOrgUnit() {
        return storageOrgUnit;
    }

    public void setStorageOrgUnit(DynamicObjectCollection storageOrgUnit) {
        this.storageOrgUnit = storageOrgUnit;
    }

    public DynamicObject getCostAccount() {
        return costAccount;
    }

    public void setCostAccount(DynamicObject costAccount) {
        this.costAccount = costAccount;
    }

    public DynamicObject getCurrency() {
        return currency;
    }

    public void setCurrency(DynamicObject currency) {
        this.currency = currency;
    }

    public Date getStartdate() {
        return startdate;
    }

    /**
     * Stored as passed. Neither date is moved to a day boundary here, so the caller sets the start
     * and the end-of-day time.
     */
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
     * The raw text of the filter. This class neither splits it at the commas nor trims it, and it
     * is null until set.
     */
    public String getStoragebillnos() {
        return storagebillnos;
    }

    public void setStoragebillnos(String storagebillnos) {
        this.storagebillnos = storagebillnos;
    }

    public DynamicObjectCollection getMaterialfrom() {
        return materialfrom;
    }

    public void setMaterialfrom(DynamicObjectCollection materialfrom) {
        this.materialfrom = materialfrom;
    }

    public DynamicObjectCollection getCostobject() {
        return costobject;
    }

    public void setCostobject(DynamicObjectCollection costobject) {
        this.costobject = costobject;
    }

    /**
     * A single object, unlike materialfrom and costobject, which are collections.
     */
    public DynamicObject getMaterialto() {
        return materialto;
    }

    public void setMaterialto(DynamicObject materialto) {
        this.materialto = materialto;
    }

    /**
     * Any flag that is never set reads false.
     */
    public boolean isShowcostdata() {
        return showcostdata;
    }

    public void setShowcostdata(boolean showcostdata) {
        this.showcostdata = showcostdata;
    }

    public boolean isOnlyshowerror() {
        return onlyshowerror;
    }

    public void setOnlyshowerror(boolean onlyshowerror) {
        this.onlyshowerror = onlyshowerror;
    }

    /**
     * Returns the array itself, not a copy. It is null until set.
     */
    public Long[] getOwners() {
        return owners;
    }

    /**
     * Stores the caller's array, so later writes to it change this filter.
     */
    public void setOwners(Long[] owners) {
        this.owners = owners;
    }
}
