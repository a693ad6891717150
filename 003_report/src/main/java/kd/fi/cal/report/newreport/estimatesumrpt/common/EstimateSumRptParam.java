/*
 * Carries the estimate sum report's query conditions and display switches as a serializable value
 * object on top of CalBaseRptParam. Every member is a plain field with a getter and setter, and
 * nothing is checked, derived or copied, so setters store the caller's reference and getters hand
 * it back. String and set forms of the same column list are separate fields, so setting one leaves
 * the other unchanged. Apart from showKeyColsSet, which starts as an empty set, reference fields
 * are null and primitives are zero or false until set.
 */
package kd.fi.cal.report.newreport.estimatesumrpt.common;

import java.io.Serializable;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.cal.report.newreport.base.CalBaseRptParam;

public class EstimateSumRptParam extends CalBaseRptParam implements Serializable {

    /**
     * Fixed at 1; changing it makes instances serialized with the old value unreadable by this
     * class.
     */
    private static final long serialVersionUID = 1L;
    //核算账簿
    private Set<Long> costAccountIdSet;
    //核算组织
    private Set<Long> calOrgIdSet;
    // 开始期间
    private DynamicObject startPeriod;
    //开始期间id
    private long startPeriodId;
    // 结束期间
    private DynamicObject endPeriod;
    // 结束日期
    private Date endDate;
    // 开始日期
    private Date startDate;
    // 期间起始值
    private int startPeriodNumber;
    // 期间结束值;
    private int endPeriodNumber;
    //是否按期间分组
    private boolean isGroupByPeriod;
    //是否包含调整单
    private boolean iscontainadjustbill;
	
    //是否显示子行
    private boolean isshowsubrow;
    
    /**
     * Independent of isshowsubrow; each has its own accessor pair, and this one is read through
     * isIsshowsubrow4MatGroup.
     */
    private boolean isshowsubrow4MatGroup;
    //汇总层级
	private int level;
    //所有权
    private String ownertype;
	
    //所有者
    private DynamicObjectCollection owner;
  //客户
    private DynamicObjectCollection customer;
  //供应商
    private DynamicObjectCollection supplier;
    //存货组织
    private DynamicObjectCollection storageOrg;
    //仓库
    private DynamicObjectCollection warehouse;
    //库位
    private DynamicObjectCollection location;
    //物料范围起
    private DynamicObjectCollection materialFrom;
    //物料范围止
    private DynamicObject materialTo;
    /**
     * Held as given; nothing in this class fills or reads it.
     */
    private List<String> mgFieldList;
    //物料组标准
    private DynamicObject materialgroupstandard;
    //物料分组
    private DynamicObjectCollection mulmaterialgroup;
    
    //不显示物料分组信息（是否显示物料分类，true：不显示物料分类，false：显示物料分类）
    private boolean notShowMaterialGroup;
    
    
    //仓库分组
    private Set<Long> warehsGroupSet; 
    //显示列过滤字段
    private String showKeyCols;
    //显示列过滤字段，转成SET
    private Set<String> showKeyColsSet = new HashSet<>(16);
    
    private boolean showperiodrow;//显示期间行
    
    private boolean onlyshowsumrow;//仅显示合计行
    
    private boolean topsumrow;//合计行位于第一行
    
    private boolean showsumrow;//显示合计行
    
	//合计字段列表
	private String sumkeycols;
	//合计字段集合
	private Set<String> sumkeycolSet; 
	// 排除类型
	private String[] dischargeType;
	
	/**
	 * Returns the stored set itself, so a caller that modifies it changes this parameter.
	 */
	public Set<Long> getCostAccountIdSet() {
		return costAccountIdSet;
	}

	/**
	 * Keeps the caller's set, so later changes the caller makes to it show through here.
	 */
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
	
	/**
	 * Primitive id, 0 until set, kept apart from startPeriod; setting either does not update the
	 * other.
	 */
	public long getStartPeriodId() {
		return startPeriodId;
	}

	public void setStartPeriodId(long startPeriodId) {
		this.startPeriodId = startPeriodId;
	}

	public DynamicObject getEndPeriod() {
		return endPeriod;
	}

	public void setEndPeriod(DynamicObject endPeriod) {
		this.endPeriod = endPeriod;
	}

	/**
	 * endDate and startDate are independent of the period objects and numbers; nothing here keeps
	 * them consistent.
	 */
	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	/**
	 * 0 until set; no range or ordering against endPeriodNumber is checked here.
	 */
	public int getStartPeriodNumber() {
		return startPeriodNumber;
	}

	public void setStartPeriodNumber(int startPeriodNumber) {
		this.startPeriodNumber = startPeriodNumber;
	}

	public int getEndPeriodNumber() {
		return endPeriodNumber;
	}

	public void setEndPeriodNumber(int endPeriodNumber) {
		this.endPeriodNumber = endPeriodNumber;
	}

	/**
	 * Field isGroupByPeriod is read through isGroupByPeriod and written through setGroupByPeriod.
	 */
	public boolean isGroupByPeriod() {
		return isGroupByPeriod;
	}

	public void setGroupByPeriod(boolean isGroupByPeriod) {
		this.isGroupByPeriod = isGroupByPeriod;
	}
	/**
	 * Stored as free text; no allowed values are enforced.
	 */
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

	/**
	 * The range start is a collection while materialTo is a single object; the two are stored
	 * independently.
	 */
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
	/**
	 * Stored apart from mulmaterialgroup; nothing here checks that the chosen groups belong to
	 * this standard.
	 */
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

	public Set<Long> getWarehsGroupSet() {
		return warehsGroupSet;
	}

	public void setWarehsGroupSet(Set<Long> warehsGroupSet) {
		this.warehsGroupSet = warehsGroupSet;
	}

	public String getShowKeyCols() {
		return showKeyCols;
	}

	/**
	 * Leaves showKeyColsSet as it was, so both must be set when the column list changes.
	 */
	public void setShowKeyCols(String showKeyCols) {
		this.showKeyCols = showKeyCols;
	}

	public Set<String> getShowKeyColsSet() {
		return showKeyColsSet;
	}

	/**
	 * Passing null drops the empty default, and later getShowKeyColsSet calls then return null.
	 */
	public void setShowKeyColsSet(Set<String> showKeyColsSet) {
		this.showKeyColsSet = showKeyColsSet;
	}

	public boolean isShowperiodrow() {
		return showperiodrow;
	}

	public void setShowperiodrow(boolean showperiodrow) {
		this.showperiodrow = showperiodrow;
	}

	public boolean isOnlyshowsumrow() {
		return onlyshowsumrow;
	}

	public void setOnlyshowsumrow(boolean onlyshowsumrow) {
		this.onlyshowsumrow = onlyshowsumrow;
	}

	public boolean isTopsumrow() {
		return topsumrow;
	}

	public void setTopsumrow(boolean topsumrow) {
		this.topsumrow = topsumrow;
	}

	/**
	 * Independent of onlyshowsumrow and topsumrow; no combination is rejected here.
	 */
	public boolean isShowsumrow() {
		return showsumrow;
	}

	public void setShowsumrow(boolean showsumrow) {
		this.showsumrow = showsumrow;
	}

	public String getSumkeycols() {
		return sumkeycols;
	}

	/**
	 * As with showKeyCols, the string and sumkeycolSet are set separately, and sumkeycolSet starts
	 * null rather than empty.
	 */
	public void setSumkeycols(String sumkeycols) {
		this.sumkeycols = sumkeycols;
	}

	public Set<String> getSumkeycolSet() {
		return sumkeycolSet;
	}

	public void setSumkeycolSet(Set<String> sumkeycolSet) {
		this.sumkeycolSet = sumkeycolSet;
	}

	public boolean isIsshowsubrow() {
		return isshowsubrow;
	}

	public void setIsshowsubrow(boolean isshowsubrow) {
		this.isshowsubrow = isshowsubrow;
	}
	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}
	public DynamicObjectCollection getSupplier() {
		return supplier;
	}

	public void setSupplier(DynamicObjectCollection supplier) {
		this.supplier = supplier;
	}
	/**
	 * Returns the stored array itself, so element changes by the caller reach this parameter.
	 */
	public String[] getDischargeType() {
		return dischargeType;
	}

	public void setDischargeType(String[] dischargeType) {
		this.dischargeType = dischargeType;
	}

	/**
	 * Read through Iscontainadjustbill, with a capital I, rather than through an is-prefixed
	 * getter.
	 */
	public boolean Iscontainadjustbill() {
		return iscontainadjustbill;
	}

	public void setIscontainadjustbill(boolean iscontainadjustbill) {
		this.iscontainadjustbill = iscontainadjustbill;
	}

	/**
	 * 0 until set; no range is checked.
	 */
	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	/**
	 * Returns the stored list reference, not a copy.
	 */
	public List<String> getMgFieldList() {
		return mgFieldList;
	}

	public void setMgFieldList(List<String> mgFieldList) {
		this.mgFieldList = mgFieldList;
	}

	public boolean isIsshowsubrow4MatGroup() {
		return isshowsubrow4MatGroup;
	}

	public void setIsshowsubrow4MatGroup(boolean isshowsubrow4MatGroup) {
		this.isshowsubrow4MatGroup = isshowsubrow4MatGroup;
	}


}
