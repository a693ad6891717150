/*
 * Holds the ledger's filter choices as plain mutable fields with paired getters and setters and no
 * checks: each setter stores the reference it is given, and each getter hands that same reference
 * back, so a caller that changes a returned set, list or collection changes what every later
 * reader sees. Fields that are never set keep the Java defaults: null for objects, 0 for the int
 * and long numbers, and false for the flags. No field is derived from another here, so keeping
 * related pairs consistent, such as a period object and its period number, is left to whoever
 * fills the object.
 */
package kd.fi.cal.report.newreport.stockdiffdetaillrpt;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.filter.FilterCondition;
import kd.fi.cal.report.newreport.base.CalBaseRptParam;

/**
 * Filter values of the stock difference detail ledger (built by its form, or by the difference summary when it
 * drills down), read by the handle under this class name. Period numbers are year*100+period.
 */
public class StockDiffDetailReportParam extends CalBaseRptParam {

    /**
     * An explicit ID keeps serialized copies readable after fields change; without it Java derives
     * an ID from the class shape, and an added field would make older copies fail to load.
     */
    private static final long serialVersionUID = 1L;

    /**
     * These are id sets only; the cost account records themselves sit in costaccountCol, and
     * nothing here keeps the set and the collection in step.
     */
    private Set<Long> calorgIdSet;
    private Set<Long> costaccountIdSet;
    private DynamicObjectCollection costaccountCol;
    /**
     * The period objects and the int period numbers below are set separately, and nothing here
     * updates one when the other changes.
     */
    private DynamicObject startPeriod;
    private DynamicObject endPeriod;
    /**
     * Unset numbers read 0. Because the year sits in the hundreds, numbers keep their order across
     * a year end: period 12 of year Y gives Y*100+12, and period 1 of the next year gives
     * (Y+1)*100+1, which is 89 larger.
     */
    private int filter_startPeriodNumber;
    private int filter_endPeriodNumber;
    /**
     * The list is kept as given and may hold any order or repeats, since no setter sorts it or
     * removes duplicates.
     */
    private List<Integer> periodNumberList;
    /**
     * These are null until set, and no check ties them to the period range above.
     */
    private Date filter_startDate;
    private Date filter_endDate;
    private String billno;
    /**
     * Flags read false until set.
     */
    private boolean noShowZeroInOut;
    private boolean onlyShowSumRow;
    private boolean topSumRow;
    private boolean showdetail;
    /**
     * A primitive long reads 0 when unset and can never be null, unlike defaultCurrency, whose
     * boxed Long is null until set and throws NullPointerException if unboxed while null.
     */
    private long currencyId;
    private Long defaultCurrency;
    private String ownertype;
    private DynamicObjectCollection ownerFrom;
    private DynamicObjectCollection owner;
    private DynamicObjectCollection mulcalrange;
    private DynamicObjectCollection storageOrg;
    private DynamicObjectCollection warehouse;
    private DynamicObjectCollection location;
    private DynamicObjectCollection mulwarehsgroup;
    private Set<Long> warehsGroupSet;
    /**
     * The from side is a collection but the to side is a single object; materialIdSet is a
     * separate id set that no code here derives from either.
     */
    private DynamicObjectCollection materialFrom;
    private DynamicObject materialTo;
    private Set<Long> materialIdSet;
    private DynamicObjectCollection categorys;
    private DynamicObjectCollection filter_invType;
    private DynamicObjectCollection filter_invStatus;
    private DynamicObjectCollection filter_billType;
    private boolean newBalanceFlag;
    /**
     * Three forms of one filter are held side by side: an id list of plain Objects, one boxed id
     * that may be null, and a list of string-keyed maps; none is built from another here.
     */
    private List<Object> auxptyIds;
    private Long auxptyId;
    private List<Map<String, Object>> auxptyInfos;
    /**
     * The condition is held by reference like the rest, so a caller that edits it after setting it
     * changes what later readers get.
     */
    private FilterCondition condition;
    /**
     * Because this is a Set, a key column added twice is held once.
     */
    private Set<String> showKeyColSet;
    private Map<String, IDataEntityProperty> dataEntityPropertyMap;

    public Set<Long> getCalorgIdSet() {
        return calorgIdSet;
    }

    public void setCalorgIdSet(Set<Long> calorgIdSet) {
        this.calorgIdSet = calorgIdSet;
    }

    public Set<Long> getCostaccountIdSet() {
        return costaccountIdSet;
    }

    public void setCostaccountIdSet(Set<Long> costaccountIdSet) {
        this.costaccountIdSet = costaccountIdSet;
    }

    public DynamicObjectCollection getCostaccountCol() {
        return costaccountCol;
    }

    public void setCostaccountCol(DynamicObjectCollection costaccountCol) {
        this.costaccountCol = costaccountCol;
    }

    public DynamicObject getStartPeriod() {
        return startPeriod;
    }

    public void setStartPeriod(DynamicObject startPeriod) {
        this.startPeriod = startPeriod;
    }

    public DynamicObject getEndPeriod() {
        return endPeriod;
    }

    public void setEndPeriod(DynamicObject endPeriod) {
        this.endPeriod = endPeriod;
    }

    /**
     * Returns 0 when never set, which is below any period number of the year*100+period form.
     */
    public int getFilter_startPeriodNumber() {
        return filter_startPeriodNumber;
    }

    public void setFilter_startPeriodNumber(int filter_startPeriodNumber) {
        this.filter_startPeriodNumber = filter_startPeriodNumber;
    }

    public int getFilter_endPeriodNumber() {
        return filter_endPeriodNumber;
    }

    public void setFilter_endPeriodNumber(int filter_endPeriodNumber) {
        this.filter_endPeriodNumber = filter_endPeriodNumber;
    }

    /**
     * Returns the stored list itself, not a copy, so adding to it changes the parameter.
     */
    public List<Integer> getPeriodNumberList() {
        return periodNumberList;
    }

    public void setPeriodNumberList(List<Integer> periodNumberList) {
        this.periodNumberList = periodNumberList;
    }

    public Date getFilter_startDate() {
        return filter_startDate;
    }

    public void setFilter_startDate(Date filter_startDate) {
        this.filter_startDate = filter_startDate;
    }

    public Date getFilter_endDate() {
        return filter_endDate;
    }

    public void setFilter_endDate(Date filter_endDate) {
        this.filter_endDate = filter_endDate;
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

    public boolean isOnlyShowSumRow() {
        return onlyShowSumRow;
    }

    public void setOnlyShowSumRow(boolean onlyShowSumRow) {
        this.onlyShowSumRow = onlyShowSumRow;
    }

    public boolean isTopSumRow() {
        return topSumRow;
    }

    public void setTopSumRow(boolean topSumRow) {
        this.topSumRow = topSumRow;
    }

    public boolean isShowdetail() {
        return showdetail;
    }

    public void setShowdetail(boolean showdetail) {
        this.showdetail = showdetail;
    }

    /**
     * Reads 0 if setCurrencyId was never called.
     */
    public long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(long currencyId) {
        this.currencyId = currencyId;
    }

    /**
     * May return null, so assign it to a primitive long only after a null check.
     */
    public Long getDefaultCurrency() {
        return defaultCurrency;
    }

    public void setDefaultCurrency(Long defaultCurrency) {
        this.defaultCurrency = defaultCurrency;
    }

    public String getOwnertype() {
        return ownertype;
    }

    public void setOwnertype(String ownertype) {
        this.ownertype = ownertype;
    }

    public DynamicObjectCollection getOwnerFrom() {
        return ownerFrom;
    }

    public void setOwnerFrom(DynamicObjectCollection ownerFrom) {
        this.ownerFrom = ownerFrom;
    }

    public DynamicObjectCollection getOwner() {
        return owner;
    }

    public void setOwner(DynamicObjectCollection owner) {
        this.owner = owner;
    }

    public DynamicObjectCollection getMulcalrange() {
        return mulcalrange;
    }

    public void setMulcalrange(DynamicObjectCollection mulcalrange) {
        this.mulcalrange = mulcalrange;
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

    public DynamicObjectCollection getMulwarehsgroup() {
        return mulwarehsgroup;
    }

    public void setMulwarehsgroup(DynamicObjectCollection mulwarehsgroup) {
        this.mulwarehsgroup = mulwarehsgroup;
    }

    /**
     * This set is held apart from mulwarehsgroup, and setting one does not fill the other.
     */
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

    public Set<Long> getMaterialIdSet() {
        return materialIdSet;
    }

    public void setMaterialIdSet(Set<Long> materialIdSet) {
        this.materialIdSet = materialIdSet;
    }

    public DynamicObjectCollection getCategorys() {
        return categorys;
    }

    public void setCategorys(DynamicObjectCollection categorys) {
        this.categorys = categorys;
    }

    public DynamicObjectCollection getFilter_invType() {
        return filter_invType;
    }

    public void setFilter_invType(DynamicObjectCollection filter_invType) {
        this.filter_invType = filter_invType;
    }

    public DynamicObjectCollection getFilter_invStatus() {
        return filter_invStatus;
    }

    public void setFilter_invStatus(DynamicObjectCollection filter_invStatus) {
        this.filter_invStatus = filter_invStatus;
    }

    public DynamicObjectCollection getFilter_billType() {
        return filter_billType;
    }

    public void setFilter_billType(DynamicObjectCollection filter_billType) {
        this.filter_billType = filter_billType;
    }

    public boolean isNewBalanceFlag() {
        return newBalanceFlag;
    }

    public void setNewBalanceFlag(boolean newBalanceFlag) {
        this.newBalanceFlag = newBalanceFlag;
    }

    public List<Object> getAuxptyIds() {
        return auxptyIds;
    }

    public void setAuxptyIds(List<Object> auxptyIds) {
        this.auxptyIds = auxptyIds;
    }

    /**
     * Independent of getAuxptyIds: setting one leaves the other as it was.
     */
    public Long getAuxptyId() {
        return auxptyId;
    }

    public void setAuxptyId(Long auxptyId) {
        this.auxptyId = auxptyId;
    }

    public List<Map<String, Object>> getAuxptyInfos() {
        return auxptyInfos;
    }

    public void setAuxptyInfos(List<Map<String, Object>> auxptyInfos) {
        this.auxptyInfos = auxptyInfos;
    }

    public FilterCondition getCondition() {
        return condition;
    }

    public void setCondition(FilterCondition condition) {
        this.condition = condition;
    }

    public Set<String> getShowKeyColSet() {
        return showKeyColSet;
    }

    public void setShowKeyColSet(Set<String> showKeyColSet) {
        this.showKeyColSet = showKeyColSet;
    }

    public Map<String, IDataEntityProperty> getDataEntityPropertyMap() {
        return dataEntityPropertyMap;
    }

    public void setDataEntityPropertyMap(Map<String, IDataEntityProperty> dataEntityPropertyMap) {
        this.dataEntityPropertyMap = dataEntityPropertyMap;
    }
}
