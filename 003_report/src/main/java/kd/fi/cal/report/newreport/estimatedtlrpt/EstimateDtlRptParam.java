/*
 * Carries the estimate detail report filters as plain fields with getters and setters, next to the
 * category helper and balance dimensions it inherits from CalBaseRptParam. Each end of the period
 * range is held as the period object, its id, its encoded number and a date. No setter updates the
 * others, so whoever builds the param must set all of them together. Nothing here validates or
 * derives a value: nulls, zero ids and empty collections are stored as handed in. Being
 * Serializable through its base, any field added must hold serializable values or be transient.
 */
package kd.fi.cal.report.newreport.estimatedtlrpt;

import java.util.Date;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.cal.report.newreport.base.CalBaseRptParam;

/**
 * Filter values of the provisional (estimate) detail reports, built by EstimateDtlRptHelper.buildRptParam and handed
 * to the handles under this class name. Period numbers are encoded as periodyear*100+periodnumber.
 */
public class EstimateDtlRptParam extends CalBaseRptParam {

    private static final long serialVersionUID = 1L;
    /**
     * Costing account ids as a set, so a duplicate id is held once.
     */
    private Set<Long> costAccountIdSet;
    /**
     * Calculation org ids, held as a set like the account ids.
     */
    private Set<Long> calOrgIdSet;
    private DynamicObject startPeriod;
    /**
     * Id of startPeriod, kept apart from it; setting one does not change the other.
     */
    private long startPeriodId;
    /**
     * Encoded as periodyear*100+periodnumber, so 2024 period 3 is 202403, and a plain int
     * comparison orders periods across years: 202312 < 202401.
     */
    private int startPeriodNumber;
    private Date startDate;
    private DynamicObject endPeriod;
    /**
     * Id of endPeriod, likewise not tied to it.
     */
    private long endPeriodId;
    /**
     * Same encoding as startPeriodNumber; 2024 period 12 is 202412.
     */
    private int endPeriodNumber;
    private Date endDate;
    /**
     * Kept as a string; the base class's initMaterialCategoryHelper passes owners on only when the
     * owner type it receives equals bos_org.
     */
    private String ownertype;
    private DynamicObjectCollection owner;
    private DynamicObjectCollection customer;
    private DynamicObjectCollection supplier;
    private DynamicObjectCollection storageOrg;
    private DynamicObjectCollection warehouse;
    private DynamicObjectCollection location;
    /**
     * Warehouse group ids as a set of Longs, unlike the other location filters, which are
     * DynamicObjectCollections.
     */
    private Set<Long> warehsGroupSet;
    /**
     * A collection, while materialTo is a single object, so the range has one upper material.
     */
    private DynamicObjectCollection materialFrom;
    private DynamicObject materialTo;
    private DynamicObject materialgroupstandard;
    private DynamicObjectCollection mulmaterialgroup;
    private boolean notShowMaterialGroup;
    private DynamicObjectCollection billtype;
    private String billno;
    private boolean noShowZeroInOut;
    /**
     * A raw array, which keeps its order and any duplicates, unlike the id sets.
     */
    private String[] dischargeType;
    /**
     * Boxed, so it can be null, unlike the primitive period ids, which read 0 when unset.
     */
    private Long trackNumberId;
    private String finalGroupFields;
    /**
     * A plain boolean, false until the builder sets it, so by default adjust bills are not read.
     */
    private boolean iscontainadjustbill;
    private String lot;

    public Set<Long> getCostAccountIdSet() {
        return costAccountIdSet;
    }

    public void setCostAccountIdSet(Set<Long> costAccountIdSet) {
        this.costAccountIdSet = costAccountIdSet;
    }

    public Set<Long> getCalOrgIdSet() {
        return calOrgIdSet;
    }

    public void setCalOrgIdSet(Set<Long> calOrgIdSet) {
        this.calOrgIdSet = calOrgIdSet;
    }

    public DynamicObject getStartPeriod() {
        return startPeriod;
    }

    public void setStartPeriod(DynamicObject startPeriod) {
        this.startPeriod = startPeriod;
    }

    public long getStartPeriodId() {
        return startPeriodId;
    }

    /**
     * Takes a primitive, so there is no null id; an id never set stays 0.
     */
    public void setStartPeriodId(long startPeriodId) {
        this.startPeriodId = startPeriodId;
    }

    public int getStartPeriodNumber() {
        return startPeriodNumber;
    }

    /**
     * Expects the encoded value, such as 202403, not the bare period number 3.
     */
    public void setStartPeriodNumber(int startPeriodNumber) {
        this.startPeriodNumber = startPeriodNumber;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public DynamicObject getEndPeriod() {
        return endPeriod;
    }

    public void setEndPeriod(DynamicObject endPeriod) {
        this.endPeriod = endPeriod;
    }

    public long getEndPeriodId() {
        return endPeriodId;
    }

    public void setEndPeriodId(long endPeriodId) {
        this.endPeriodId = endPeriodId;
    }

    public int getEndPeriodNumber() {
        return endPeriodNumber;
    }

    public void setEndPeriodNumber(int endPeriodNumber) {
        this.endPeriodNumber = endPeriodNumber;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public String getOwnertype() {
        return ownertype;
    }

    public void setOwnertype(String ownertype) {
        this.ownertype = ownertype;
    }

    public DynamicObjectCollection getOwner() {
        return owner;
    }

    public void setOwner(DynamicObjectCollection owner) {
        this.owner = owner;
    }

    public DynamicObjectCollection getCustomer() {
        return customer;
    }

    public void setCustomer(DynamicObjectCollection customer) {
        this.customer = customer;
    }

    public DynamicObjectCollection getSupplier() {
        return supplier;
    }

    public void setSupplier(DynamicObjectCollection supplier) {
        this.supplier = supplier;
    }

    public DynamicObjectCollection getStorageOrg() {
        return storageOrg;
    }

    public void setStorageOrg(DynamicObjectCollection storageOrg) {
        this.storageOrg = storageOrg;
    }

    public DynamicObjectCollection getWarehouse() {
        return warehouse;
    }

    public void setWarehouse(DynamicObjectCollection warehouse) {
        this.warehouse = warehouse;
    }

    public DynamicObjectCollection getLocation() {
        return location;
    }

    public void setLocation(DynamicObjectCollection location) {
        this.location = location;
    }

    public Set<Long> getWarehsGroupSet() {
        return warehsGroupSet;
    }

    public void setWarehsGroupSet(Set<Long> warehsGroupSet) {
        this.warehsGroupSet = warehsGroupSet;
    }

    public DynamicObjectCollection getMaterialFrom() {
        return materialFrom;
    }

    public void setMaterialFrom(DynamicObjectCollection materialFrom) {
        this.materialFrom = materialFrom;
    }

    public DynamicObject getMaterialTo() {
        return materialTo;
    }

    public void setMaterialTo(DynamicObject materialTo) {
        this.materialTo = materialTo;
    }

    public DynamicObject getMaterialgroupstandard() {
        return materialgroupstandard;
    }

    public void setMaterialgroupstandard(DynamicObject materialgroupstandard) {
        this.materialgroupstandard = materialgroupstandard;
    }

    public DynamicObjectCollection getMulmaterialgroup() {
        return mulmaterialgroup;
    }

    public void setMulmaterialgroup(DynamicObjectCollection mulmaterialgroup) {
        this.mulmaterialgroup = mulmaterialgroup;
    }

    public boolean isNotShowMaterialGroup() {
        return notShowMaterialGroup;
    }

    public void setNotShowMaterialGroup(boolean notShowMaterialGroup) {
        this.notShowMaterialGroup = notShowMaterialGroup;
    }

    public DynamicObjectCollection getBilltype() {
        return billtype;
    }

    public void setBilltype(DynamicObjectCollection billtype) {
        this.billtype = billtype;
    }

    public String getBillno() {
        return billno;
    }

    public void setBillno(String billno) {
        this.billno = billno;
    }

    public boolean isNoShowZeroInOut() {
        return noShowZeroInOut;
    }

    public void setNoShowZeroInOut(boolean noShowZeroInOut) {
        this.noShowZeroInOut = noShowZeroInOut;
    }

    /**
     * Returns the stored array itself, not a copy, so changes made by a caller show in this param.
     */
    public String[] getDischargeType() {
        return dischargeType;
    }

    /**
     * Keeps the given array without copying it.
     */
    public void setDischargeType(String[] dischargeType) {
        this.dischargeType = dischargeType;
    }

    /**
     * May return null; assigning the result to a long unboxes it and throws NullPointerException.
     */
    public Long getTrackNumberId() {
        return trackNumberId;
    }

    public void setTrackNumberId(Long trackNumberId) {
        this.trackNumberId = trackNumberId;
    }

    public String getFinalGroupFields() {
        return finalGroupFields;
    }

    public void setFinalGroupFields(String finalGroupFields) {
        this.finalGroupFields = finalGroupFields;
    }

    /** Whether cost adjustment (and standard cost difference) bills are read as well. */
    public boolean iscontainadjustbill() {
        return iscontainadjustbill;
    }

    public void setIscontainadjustbill(boolean iscontainadjustbill) {
        this.iscontainadjustbill = iscontainadjustbill;
    }

    /** Lot filter; the filter forms set none, so it stays null. */
    public String getLot() {
        return lot;
    }
}
