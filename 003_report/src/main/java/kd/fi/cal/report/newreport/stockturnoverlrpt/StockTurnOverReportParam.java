/*
 * Serializable holder for the stock turnover report's query settings, filled through setters and
 * read back through getters. Collections and base data objects are stored as the references passed
 * in. StockTurnOverReportUtil reads the cost account and org sets, the dimension collections and
 * the material range to build its source filters.
 */
package kd.fi.cal.report.newreport.stockturnoverlrpt;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * Parameters of the stock turnover report, built by the form and read by the handle.
 * Periods are keyed year * 100 + period number (202403).
 */
public class StockTurnOverReportParam implements Serializable {

    /**
     * Fixed serialization version; instances serialized under one field layout may not read back
     * correctly after fields are renamed or retyped.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Cost account id to its start period object; only a setter is shown here.
     */
    private Map<Long, DynamicObject> costAccountStartPeriodMap;
    /**
     * StockTurnOverReportUtil.getDimFilter always adds a costaccount "in" condition from this set
     * without a null check, so it should be set before any filter is built.
     */
    private Set<Long> costaccountIdSet;
    /**
     * When null, getDimFilter adds no calorg condition at all; an empty set is still added as an
     * "in" condition.
     */
    private Set<Long> calorgIdSet;
    private DynamicObject startPeriod;
    private DynamicObject endPeriod;
    private Date filter_startDate;
    private Date filter_endDate;
    private Date filter_endStartDate;
    /**
     * Period numbers of the report range, in the year * 100 + period form of the class comment.
     */
    private List<Integer> periodNumberList;
    /**
     * Keyed by the same period numbers as periodNumberList.
     */
    private Map<Integer, Long> periodIdMap;
    /**
     * Stays 0 until the setter is called.
     */
    private int turnOverDays;
    private boolean groupByPeriod;
    /**
     * Multi-select rows holding the chosen base data under fbasedataid; getDimFilter skips owner,
     * storage org, warehouse and location when their collection is null or empty.
     */
    private DynamicObjectCollection ownerFrom;
    /**
     * Filtered on storageorgunit, which the cost adjustment filter reads from entryentity and the
     * other filters from the head.
     */
    private DynamicObjectCollection storageOrg;
    private DynamicObjectCollection warehouse;
    private DynamicObjectCollection location;
    /**
     * With two or more rows the filter matches material ids; with exactly one row that material's
     * number is only the lower bound of a number range.
     */
    private DynamicObjectCollection materialFrom;
    /**
     * When set, its number becomes the inclusive upper bound on the material number, with or
     * without a lower bound from materialFrom.
     */
    private DynamicObject materialTo;
    /**
     * Kept as a single string; it is not split here.
     */
    private String colsStr;
    private Map<String, IDataEntityProperty> dataEntityPropertyMap;
    private boolean newBalanceFlag;

    public void setCostAccountStartPeriodMap(Map<Long, DynamicObject> costAccountStartPeriodMap) {
        this.costAccountStartPeriodMap = costAccountStartPeriodMap;
    }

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

    public void setFilter_startDate(Date filter_startDate) {
        this.filter_startDate = filter_startDate;
    }

    public void setFilter_endDate(Date filter_endDate) {
        this.filter_endDate = filter_endDate;
    }

    public void setFilter_endStartDate(Date filter_endStartDate) {
        this.filter_endStartDate = filter_endStartDate;
    }

    public List<Integer> getPeriodNumberList() {
        return periodNumberList;
    }

    public void setPeriodNumberList(List<Integer> periodNumberList) {
        this.periodNumberList = periodNumberList;
    }

    public Map<Integer, Long> getPeriodIdMap() {
        return periodIdMap;
    }

    public void setPeriodIdMap(Map<Integer, Long> periodIdMap) {
        this.periodIdMap = periodIdMap;
    }

    public int getTurnOverDays() {
        return turnOverDays;
    }

    public void setTurnOverDays(int turnOverDays) {
        this.turnOverDays = turnOverDays;
    }

    public boolean isGroupByPeriod() {
        return groupByPeriod;
    }

    public void setGroupByPeriod(boolean groupByPeriod) {
        this.groupByPeriod = groupByPeriod;
    }

    public DynamicObjectCollection getOwnerFrom() {
        return ownerFrom;
    }

    public void setOwnerFrom(DynamicObjectCollection ownerFrom) {
        this.ownerFrom = ownerFrom;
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

    public String getColsStr() {
        return colsStr;
    }

    public void setColsStr(String colsStr) {
        this.colsStr = colsStr;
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
}
