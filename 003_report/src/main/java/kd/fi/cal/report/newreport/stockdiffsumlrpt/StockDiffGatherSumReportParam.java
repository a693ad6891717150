/*
 * Carries the filter choices and display switches of the stock difference summary report as plain
 * fields. Each field has a getter and setter that store and return the given reference without
 * copying it. The report transforms read this object: AddActualDiffPriceRowDataxTransform checks
 * the sum-row switch. CalBalUnDetailMaxDataxTransform reads the detail switch, the two filter
 * period numbers and the ordered period number list to decide which periods get padded rows and
 * how rows are finally grouped. The class holds no logic of its own, so whoever fills it must set
 * the period bounds and the period list before those transforms run.
 */
package kd.fi.cal.report.newreport.stockdiffsumlrpt;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.fi.cal.report.newreport.base.CalBaseRptParam;

/**
 * @Description 库存差异汇总表报表参数
 */
public class StockDiffGatherSumReportParam extends CalBaseRptParam implements Serializable {

    private static final long serialVersionUID = 1L;
	/**
	 * Organization ids held as a set, so an id passed more than once is kept only once; the field
	 * stays null until the setter is called.
	 */
	private Set<Long> calorgIdSet;
	private Set<Long> costaccountIdSet;
	
	private DynamicObjectCollection mulcalrange;//核算范围,集合
	/**
	 * Period entities chosen as the range ends; the numeric bounds used for filtering are held
	 * separately in the two int fields below, and nothing in this class keeps the two pairs in
	 * step.
	 */
	private DynamicObject startPeriod;
	private DynamicObject endPeriod;
	/**
	 * Inclusive lower bound on periodnumber in CalBalUnDetailMaxDataxTransform, which also starts
	 * its padding ranges here; as an int it reads 0 until set.
	 */
	private int filter_startPeriodNumber;
	/**
	 * Inclusive upper bound on periodnumber for the same transform; when a row's endperiod lies
	 * beyond it, that row's padding stops at this period.
	 */
	private int filter_endPeriodNumber;
	
	private boolean isGroupByPeriod;//按期间分组
	private boolean noShowZeroInOut;//期间分组时,收发均为0的期间不显示
	/**
	 * When true, AddActualDiffPriceRowDataxTransform keeps only the rows whose ordercol or
	 * ordercol1 is nonzero.
	 */
	private boolean onlyShowSumRow;
	private boolean topSumRow;
	/**
	 * Primitive, so it reads 0 when unset, unlike defaultCurrency below, which is a Long and can
	 * be null.
	 */
	private long currencyId;
	/**
	 * Read by CalBalUnDetailMaxDataxTransform. When false, rows are first collapsed over all key
	 * columns and later grouped without the cost element columns. When true, the final grouping
	 * keeps the cost element columns and sums quantities as well as amounts.
	 */
	private boolean showdetail; // 显示详细期间
	private String ownertype;//核算维度
	private DynamicObjectCollection ownerFrom;

	private DynamicObjectCollection storageOrg;//核算范围
	private DynamicObjectCollection warehouse;//仓库
	private DynamicObjectCollection location;//仓位
	private DynamicObjectCollection materialFrom;//物料
	private DynamicObject materialTo;

	/**
	 * Lot filter as a raw string array; the getter hands back this same array, so changes a caller
	 * makes to it show up here.
	 */
	private  String[] filter_lot;
	private DynamicObjectCollection filter_project;
	private DynamicObjectCollection filter_invType;
	private DynamicObjectCollection filter_invStatus;
	private DynamicObjectCollection filter_mulMaterialCategory;
	private DynamicObjectCollection mulwarehsgroup;

	private boolean newBalanceFlag;
	private String colsStr;
	
	private Map<String, IDataEntityProperty> dataEntityPropertyMap;
	
	 private Long defaultCurrency;
	 
	 private boolean showtotalflag;
	 
	 /**
	  * Period numbers in report order, starting as an empty list. CalBalUnDetailMaxDataxTransform
	  * filters this list by range and skips entries by index, so the list order decides which
	  * periods count as first and last.
	  */
	 private List<Integer> periodNumberList = new ArrayList<>(16);

	 private List<Object> auxptyIds;
	 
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
	public DynamicObjectCollection getMulcalrange() {
		return mulcalrange;
	}
	public void setMulcalrange(DynamicObjectCollection mulcalrange) {
		this.mulcalrange = mulcalrange;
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

	public boolean isGroupByPeriod() {
		return isGroupByPeriod;
	}
	public void setGroupByPeriod(boolean isGroupByPeriod) {
		this.isGroupByPeriod = isGroupByPeriod;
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
	
	public long getCurrencyId() {
		return currencyId;
	}
	public void setCurrencyId(long currencyId) {
		this.currencyId = currencyId;
	}
	public boolean isShowdetail() {
		return showdetail;
	}

	public void setShowdetail(boolean showdetail) {
		this.showdetail = showdetail;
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
	public String[] getFilter_lot() {
		return filter_lot;
	}
	public void setFilter_lot(String[] filter_lot) {
		this.filter_lot = filter_lot;
	}
	public DynamicObjectCollection getFilter_project() {
		return filter_project;
	}
	public void setFilter_project(DynamicObjectCollection filter_project) {
		this.filter_project = filter_project;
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
	public DynamicObjectCollection getFilter_mulMaterialCategory() {
		return filter_mulMaterialCategory;
	}
	public void setFilter_mulMaterialCategory(DynamicObjectCollection filter_mulMaterialCategory) {
		this.filter_mulMaterialCategory = filter_mulMaterialCategory;
	}
	public DynamicObjectCollection getMulwarehsgroup() {
		return mulwarehsgroup;
	}
	public void setMulwarehsgroup(DynamicObjectCollection mulwarehsgroup) {
		this.mulwarehsgroup = mulwarehsgroup;
	}
	public boolean isNewBalanceFlag() {
		return newBalanceFlag;
	}
	public void setNewBalanceFlag(boolean newBalanceFlag) {
		this.newBalanceFlag = newBalanceFlag;
	}
	public String getColsStr() {
		return colsStr;
	}
	public void setColsStr(String colsStr) {
		this.colsStr = colsStr;
	}
	public Map<String, IDataEntityProperty> getDataEntityPropertyMap() {
		return dataEntityPropertyMap;
	}
	public void setDataEntityPropertyMap(Map<String, IDataEntityProperty> dataEntityPropertyMap) {
		this.dataEntityPropertyMap = dataEntityPropertyMap;
	}
	public Long getDefaultCurrency() {
		return defaultCurrency;
	}
	public void setDefaultCurrency(Long defaultCurrency) {
		this.defaultCurrency = defaultCurrency;
	}
	public boolean isShowtotalflag() {
		return showtotalflag;
	}
	public void setShowtotalflag(boolean showtotalflag) {
		this.showtotalflag = showtotalflag;
	}

	/**
	 * Returns the live list rather than a copy, so adding to it changes what later transforms see.
	 */
	public List<Integer> getPeriodNumberList() {
		return periodNumberList;
	}

	/**
	 * Replaces the default empty list with the caller's list, which is then shared rather than
	 * copied.
	 */
	public void setPeriodNumberList(List<Integer> periodNumberList) {
		this.periodNumberList = periodNumberList;
	}

	public List<Object> getAuxptyIds() {
		return auxptyIds;
	}

	public void setAuxptyIds(List<Object> auxptyIds) {
		this.auxptyIds = auxptyIds;
	}
}
