/*
 * Carries the report's conditions and switches as plain fields with paired getters and setters. No
 * accessor checks, copies or derives a value. Each setter stores the reference it is given and
 * each getter returns it, so collections stay shared with whoever set them, and anything never set
 * reads back as null, false or 0. The class extends CalBaseRptParam and implements Serializable,
 * so the declared field types are part of the serialized form.
 */
package kd.fi.cal.report.newreport.stocksumlrpt;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.orm.query.QFilter;
import kd.fi.cal.report.newreport.base.CalBaseRptParam;

/**
 * Parameters of the multi-period stock summary report, built by StockGatherReportBplatForm and read by
 * StockGatherSumReportHandle and its transforms. Periods are keyed year * 100 + period number.
 */
public class StockGatherSumReportParam extends CalBaseRptParam implements Serializable {

    /**
     * A fixed stream version means a change to the fields does not by itself make earlier
     * serialized instances unreadable; changing this value does, with InvalidClassException on
     * reading.
     */
    private static final long serialVersionUID = 1L;

    /**
     * These are Sets, so an id added twice is held once. The set object itself is stored, not a
     * copy, and the field stays null until the setter runs.
     */
    private Set<Long> costaccountIdSet;
    private Set<Long> calorgIdSet;
    /**
     * get returns null for a key with no entry, and calling it while the map is still unset throws
     * NullPointerException, so readers have to allow for both.
     */
    private Map<Long, DynamicObject> costAccountStartPeriodMap;
    /**
     * Start and end are held as whole DynamicObject records rather than ids, and nothing here
     * checks that start lies before end.
     */
    private DynamicObject startPeriod;
    private DynamicObject endPeriod;
    /**
     * The three dates are independent fields, null until set, and no ordering between them is
     * enforced.
     */
    private Date filter_startDate;
    private Date filter_endDate;
    private Date filter_endStartDate;
    /**
     * Every boolean switch defaults to false, so a switch whose setter was never called reads as
     * off.
     */
    private boolean newGoupModel;
    /**
     * The list is stored as given, so its order and any duplicates are whatever the caller put in.
     */
    private List<Integer> periodNumberList;
    private boolean groupByPeriod;
    private boolean noShowZeroInOut;
    private boolean showAllZero;
    private boolean onlyShowSumRow;
    private boolean topSumRow;
    /**
     * These ids are boxed Longs and null until set; unboxing a null into a long throws
     * NullPointerException.
     */
    private Long currencyId;
    private Long defaultCurrency;
    /**
     * Strings are kept exactly as given, with no trimming or case change, and null stays distinct
     * from empty.
     */
    private String ownertype;
    /**
     * An unset collection is null rather than empty, so a reader that iterates one has to check
     * for null first.
     */
    private DynamicObjectCollection ownerFrom;
    private DynamicObjectCollection mulcalrange;
    private DynamicObjectCollection storageOrg;
    private DynamicObjectCollection warehouse;
    private DynamicObjectCollection location;
    private DynamicObjectCollection materialFrom;
    private DynamicObject materialTo;
    private String qtyShowCondition;
    private String amountShowCondition;
    private String mulaccounttype;
    private DynamicObject materialgroupstandard;
    private DynamicObjectCollection mulmaterialgroup;
    private DynamicObjectCollection mulwarehsgroup;
    private DynamicObjectCollection multracknumber;
    private boolean onlyqueryemptygroup;
    private boolean notShowMaterialGroup;
    private boolean hasMaterialGroup;
    private boolean sumKeyhasMaterialGroup;
    /**
     * This is a plain int, so an unset level reads 0.
     */
    private int hierarchylevel;
    /**
     * The columns are held as a single string; any splitting into columns is left to the reader.
     */
    private String colsStr;
    private Map<String, IDataEntityProperty> dataEntityPropertyMap;
    private boolean newBalanceFlag;
    private boolean showtotalflag;
    private String mulnojoinsumrange;
    private Set<Long> mulnosumbiztypeIdSet;
    private Set<String> mulbizbillstrSet;
    private boolean mulbeginconoutnoindata;
    /**
     * A List<Object> accepts any element type when set, so a reader that casts has to match what
     * the writer put in.
     */
    private List<Object> auxptyIds;
    /**
     * The filter list and the single commonFilter are separate fields; nothing here merges one
     * into the other.
     */
    private List<QFilter> balanceHeadFilters;
    private QFilter commonFilter;

    /**
     * This returns the stored set itself, so a caller that adds or removes ids changes what every
     * later reader of this param sees.
     */
    public Set<Long> getCostaccountIdSet() {
        return costaccountIdSet;
    }

    public void setCostaccountIdSet(Set<Long> costaccountIdSet) {
        this.costaccountIdSet = costaccountIdSet;
    }

    public Set<Long> getCalorgIdSet() {
        return calorgIdSet;
    }

    public void setCalorgIdSet(Set<Long> calorgIdSet) {
        this.calorgIdSet = calorgIdSet;
    }

    public void setCostAccountStartPeriodMap(Map<Long, DynamicObject> costAccountStartPeriodMap) {
        this.costAccountStartPeriodMap = costAccountStartPeriodMap;
    }

    /**
     * This returns the map as it was set, or null if setCostAccountStartPeriodMap was never
     * called.
     */
    public Map<Long, DynamicObject> getCostAccountStartPeriodMap() {
        return costAccountStartPeriodMap;
    }

    public void setStartPeriod(DynamicObject startPeriod) {
        this.startPeriod = startPeriod;
    }

    public DynamicObject getStartPeriod() {
        return startPeriod;
    }

    public void setEndPeriod(DynamicObject endPeriod) {
        this.endPeriod = endPeriod;
    }

    public DynamicObject getEndPeriod() {
        return endPeriod;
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

    public Date getFilter_endStartDate() {
        return filter_endStartDate;
    }

    public void setFilter_endStartDate(Date filter_endStartDate) {
        this.filter_endStartDate = filter_endStartDate;
    }

    public void setNewGoupModel(boolean newGoupModel) {
        this.newGoupModel = newGoupModel;
    }

    /**
     * This returns the same list instance the setter received; sorting it in place reorders it for
     * every reader.
     */
    public List<Integer> getPeriodNumberList() {
        return periodNumberList;
    }

    public void setPeriodNumberList(List<Integer> periodNumberList) {
        this.periodNumberList = periodNumberList;
    }

    public boolean isGroupByPeriod() {
        return groupByPeriod;
    }

    public void setGroupByPeriod(boolean groupByPeriod) {
        this.groupByPeriod = groupByPeriod;
    }

    public boolean isNoShowZeroInOut() {
        return noShowZeroInOut;
    }

    public void setNoShowZeroInOut(boolean noShowZeroInOut) {
        this.noShowZeroInOut = noShowZeroInOut;
    }

    public boolean isShowAllZero() {
        return showAllZero;
    }

    public void setShowAllZero(boolean showAllZero) {
        this.showAllZero = showAllZero;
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

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    /**
     * The value is returned boxed and may be null; assigning it to a long unboxes it and throws on
     * null.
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

    public String getQtyShowCondition() {
        return qtyShowCondition;
    }

    public void setQtyShowCondition(String qtyShowCondition) {
        this.qtyShowCondition = qtyShowCondition;
    }

    public String getAmountShowCondition() {
        return amountShowCondition;
    }

    public void setAmountShowCondition(String amountShowCondition) {
        this.amountShowCondition = amountShowCondition;
    }

    public String getMulaccounttype() {
        return mulaccounttype;
    }

    public void setMulaccounttype(String mulaccounttype) {
        this.mulaccounttype = mulaccounttype;
    }

    public void setMaterialgroupstandard(DynamicObject materialgroupstandard) {
        this.materialgroupstandard = materialgroupstandard;
    }

    public DynamicObject getMaterialgroupstandard() {
        return materialgroupstandard;
    }

    public void setMulmaterialgroup(DynamicObjectCollection mulmaterialgroup) {
        this.mulmaterialgroup = mulmaterialgroup;
    }

    public DynamicObjectCollection getMulmaterialgroup() {
        return mulmaterialgroup;
    }

    public DynamicObjectCollection getMulwarehsgroup() {
        return mulwarehsgroup;
    }

    public void setMulwarehsgroup(DynamicObjectCollection mulwarehsgroup) {
        this.mulwarehsgroup = mulwarehsgroup;
    }

    public DynamicObjectCollection getMultracknumber() {
        return multracknumber;
    }

    public void setMultracknumber(DynamicObjectCollection multracknumber) {
        this.multracknumber = multracknumber;
    }

    public boolean isOnlyqueryemptygroup() {
        return onlyqueryemptygroup;
    }

    public void setOnlyqueryemptygroup(boolean onlyqueryemptygroup) {
        this.onlyqueryemptygroup = onlyqueryemptygroup;
    }

    public boolean isNotShowMaterialGroup() {
        return notShowMaterialGroup;
    }

    public void setNotShowMaterialGroup(boolean notShowMaterialGroup) {
        this.notShowMaterialGroup = notShowMaterialGroup;
    }

    public boolean isHasMaterialGroup() {
        return hasMaterialGroup;
    }

    public void setHasMaterialGroup(boolean hasMaterialGroup) {
        this.hasMaterialGroup = hasMaterialGroup;
    }

    public boolean isSumKeyhasMaterialGroup() {
        return sumKeyhasMaterialGroup;
    }

    public void setSumKeyhasMaterialGroup(boolean sumKeyhasMaterialGroup) {
        this.sumKeyhasMaterialGroup = sumKeyhasMaterialGroup;
    }

    public int getHierarchylevel() {
        return hierarchylevel;
    }

    public void setHierarchylevel(int hierarchylevel) {
        this.hierarchylevel = hierarchylevel;
    }

    public String getColsStr() {
        return colsStr;
    }

    public void setColsStr(String colsStr) {
        this.colsStr = colsStr;
    }

    /**
     * The map is shared by reference like the other collections, so entries added through the
     * returned map are visible to everyone.
     */
    public Map<String, IDataEntityProperty> getDataEntityPropertyMap() {
        return dataEntityPropertyMap;
    }

    public void setDataEntityPropertyMap(Map<String, IDataEntityProperty> dataEntityPropertyMap) {
        this.dataEntityPropertyMap = dataEntityPropertyMap;
    }

    public boolean isNewBalanceFlag() {
        return newBalanceFlag;
    }

    public void setNewBalanceFlag(boolean newBalanceFlag) {
        this.newBalanceFlag = newBalanceFlag;
    }

    public void setShowtotalflag(boolean showtotalflag) {
        this.showtotalflag = showtotalflag;
    }

    public boolean isShowtotalflag() {
        return showtotalflag;
    }

    public String getMulnojoinsumrange() {
        return mulnojoinsumrange;
    }

    public void setMulnojoinsumrange(String mulnojoinsumrange) {
        this.mulnojoinsumrange = mulnojoinsumrange;
    }

    public Set<Long> getMulnosumbiztypeIdSet() {
        return mulnosumbiztypeIdSet;
    }

    public void setMulnosumbiztypeIdSet(Set<Long> mulnosumbiztypeIdSet) {
        this.mulnosumbiztypeIdSet = mulnosumbiztypeIdSet;
    }

    public void setMulbizbillstrSet(Set<String> mulbizbillstrSet) {
        this.mulbizbillstrSet = mulbizbillstrSet;
    }

    public boolean isMulbeginconoutnoindata() {
        return mulbeginconoutnoindata;
    }

    public void setMulbeginconoutnoindata(boolean mulbeginconoutnoindata) {
        this.mulbeginconoutnoindata = mulbeginconoutnoindata;
    }

    public List<Object> getAuxptyIds() {
        return auxptyIds;
    }

    public void setAuxptyIds(List<Object> auxptyIds) {
        this.auxptyIds = auxptyIds;
    }

    /**
     * This returns the stored list, not a copy, so filters appended by a reader stay in the param.
     */
    public List<QFilter> getBalanceHeadFilters() {
        return balanceHeadFilters;
    }

    public void setBalanceHeadFilters(List<QFilter> balanceHeadFilters) {
        this.balanceHeadFilters = balanceHeadFilters;
    }

    /**
     * This is null when setCommonFilter was never called, so callers combining filters have to
     * handle that case.
     */
    public QFilter getCommonFilter() {
        return commonFilter;
    }

    public void setCommonFilter(QFilter commonFilter) {
        this.commonFilter = commonFilter;
    }
}
