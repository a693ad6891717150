/*
 * Holds the filter values and lookup data that drive a stock age report query, on top of whatever
 * CalBaseRptParam supplies. The class has no logic of its own: each member is a private field with
 * a plain getter and setter, so the code that fills it decides what each value means and when it
 * is ready. Getters hand out the stored object itself and setters keep the reference they receive,
 * so a caller that adds to a returned set or map changes what every later reader sees. Most sets
 * and maps start as empty hash collections; the cost account and org id sets, the property map and
 * all other reference fields start null until their setter runs.
 */
package kd.fi.cal.report.newreport.stockagelrpt;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.orm.query.QFilter;
import kd.fi.cal.report.newreport.base.CalBaseRptParam;

/**
 * Implements Serializable directly, and no field is transient, so every value below, including the
 * platform objects and filters, takes part in Java serialization of an instance.
 */
public class StockAgeReportBplatParam extends CalBaseRptParam implements Serializable {

	/**
	 * A fixed serial version keeps the stream identity stable when members are added; changing it
	 * makes instances serialized under the old value fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * 成本账户
	 */
	private Set<Long> costaccountIdSet;
	/**
	 * 核算组织
	 */
	private Set<Long> calOrgIdSet;

	/**
	 * 金额精度
	 */
	private int amountPrecision;

	/**
	 * 所属者类型
	 */
	private String ownertype;

	/**
	 * 所属者
	 */
	private DynamicObjectCollection owner;

	/**
	 * 仓库业务组织
	 */
	private DynamicObjectCollection storageOrg;

	/**
	 * 仓库分组
	 */
	private Set<Long> warehsGroupSet = new HashSet<>(8);

	/**
	 * 货位
	 */
	private DynamicObjectCollection location;

	/**
	 * 物料分类从
	 */
	private DynamicObjectCollection materialFrom;

	/**
	 * 跟踪号
	 */
	private DynamicObjectCollection multracknumber;

	/**
	 * 物料分类至
	 */
	private DynamicObject materialTo;

	/**
	 * 是否只显示合计行
	 */
	private boolean onlyShowSumRow;

	/**
	 * 是否物料分类合计
	 */
	private boolean materialClassSum;

	/**
	 * 截止日期
	 */
	private Date endDate;

	/**
	 * 时间区间
	 */
	private String[] intervalDays;

	/**
	 * 截止日期的期间id
	 */
	private int startPeriod;

	/**
	 * 开始日期
	 */
	private Date startDate;

	/**
	 * 时间区间开始日期
	 */
	private Date intervalStartDate;

	/**
	 * 所有物料
	 */
	private Set<Long> materialIds = new HashSet<>(16);

	/**
	 * 期末
	 */
	private Set<Long> balanceMaterialIds = new HashSet<>(16);
	/**
	 * 成本类型
	 */
	private Set<Long> balanceCostTypeIds = new HashSet<>(16);
	/**
	 * 判断核算组织是否开启了多工厂核算账簿
	 */
	private Map<Long, Boolean> multifactoryaccountmap = new HashMap<Long, Boolean>(16);
	/**
	 * 开启了多工厂核算账簿的核算组织
	 */
	private Set<Long> multifactoryTrueCalOrgIdSet = new HashSet<>(16);
	/**
	 * 未开启多工厂核算账簿的核算组织
	 */
	private Set<Long> multifactoryFalseCalOrgIdSet = new HashSet<>(16);

	/**
	 * 判断核算组织是否开启多工厂核算账簿并且当前账簿是否支持盘活不同的初始化数据
	 */
	private Map<Long, Boolean> containDiffermap = new HashMap<Long, Boolean>(16);
	/**
	 * 支持盘活不同的初始化的核算组织
	 */
	private Set<Long> containDifferTrueCalOrgIdSet = new HashSet<>(16);
	/**
	 * 不支持盘活不同的初始化的核算组织
	 */
	private Set<Long> containDifferFalseCalOrgIdSet = new HashSet<>(16);

	/**
	 * 仓库
	 */
	private DynamicObjectCollection warehouse;

	/**
	 * 不纳入统计
	 */
	private String nostatistical;

	/**
	 * 需要过滤的字段
	 */
	private String filterFields;

	/**
	 * 批号从-至
	 */
	private String[] filter_lot;

	/**
	 * 本位币
	 */
	private DynamicObject localcurrency;

	/**
	 * FN单据核算组织 and 核算组织，期末余额表 group by时使用
	 */
	private StringBuffer sbInvageGroup;

	/**
	 * 显示维度所在的列
	 */
	private Set<String> showKeyColsSet = new HashSet<>(16);
	/**
	 * group by 字段
	 */
	private Set<String> groupUnionStrSet = new HashSet<>(16);
	/**
	 * 不用group by 字段
	 */
	private Set<String> groupUnUnionStrSet = new HashSet<>(16);

	/**
	 * 成本账户 币别，批量查询减少次数
	 */
	private Map<Long, Long> costAccountCurrencyMap = new HashMap<>(16);

	/**
	 * 币别 相关精度，批量查询减少次数
	 */
	private Map<Long, Integer> currencyAmtprecisionMap = new HashMap<>(16);

	/**
	 * 物料分类标准
	 */
	private DynamicObject materialgroupstandard;

	/**
	 * 物料分类组别
	 */
	private DynamicObjectCollection mulmaterialgroup;

    /**
     * DataEntity 属性集合
     */
    private Map<String, IDataEntityProperty> dataEntityPropertyMap;

    /**
     * FN账户，过滤期末余额表指定FN账薄账户，减少扫描表
     */
    private List<QFilter> balanceHeadFilters;
	/**
	 * 时间区间中有期初为空的账簿放在此集合中
	 */
	private Set<Long> emptyRangeIdsSet = new HashSet<>(16);
	/**
	 * 成本账户分摊依据
	 */
	private Map<Long, String> dividebasisMap = new HashMap<Long, String>(16);


	/**
	 * 成本账户维度
	 */
	private Map<Long, String> caldimensionMap = new HashMap<Long, String>(16);

	/**
	 * 物料分配维度
	 */
	private Map<String, String> materialDimensionMap = new HashMap<String, String>(16);


	/**
	 * 核算组织中是否存在一个成本类型开启了多工厂账簿
	 */
	private Set<Long> hasMultifactoryOrg = new HashSet<>(16);

    /**
     * 核算组织和成本类型的映射关系
     */
	private Map<String, Long> orgCostTypeMap = new HashMap<>(16);

	/**
	 * 公共的参数过滤条件，适用于当前查询现存量、期末余额表和月初数据获取
	 */
	private QFilter commonFilter;

	/**
	 * Returns 0 until set, since an int field defaults to zero; this single value is kept apart
	 * from the per-currency precisions in currencyAmtprecisionMap.
	 */
	public int getAmountPrecision() {
		return amountPrecision;
	}

	public void setAmountPrecision(int amountPrecision) {
		this.amountPrecision = amountPrecision;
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

	public DynamicObjectCollection getStorageOrg() {
		return storageOrg;
	}

	public void setStorageOrg(DynamicObjectCollection storageOrg) {
		this.storageOrg = storageOrg;
	}

	/**
	 * Starts as an empty set rather than null, so callers can add group ids straight away without
	 * a null check.
	 */
	public Set<Long> getWarehsGroupSet() {
		return warehsGroupSet;
	}

	/**
	 * Replaces the set outright; the earlier set is dropped, and passing null makes later getters
	 * return null instead of an empty set.
	 */
	public void setWarehsGroupSet(Set<Long> warehsGroupSet) {
		this.warehsGroupSet = warehsGroupSet;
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

	/**
	 * Unlike the lower bound, which is a collection, the upper bound is a single object and stays
	 * null when not set.
	 */
	public DynamicObject getMaterialTo() {
		return materialTo;
	}

	public void setMaterialTo(DynamicObject materialTo) {
		this.materialTo = materialTo;
	}

	/**
	 * Defaults to false, as does the material class flag below, because boolean fields start
	 * false.
	 */
	public boolean isOnlyShowSumRow() {
		return onlyShowSumRow;
	}

	public void setOnlyShowSumRow(boolean onlyShowSumRow) {
		this.onlyShowSumRow = onlyShowSumRow;
	}

	public boolean isMaterialClassSum() {
		return materialClassSum;
	}

	public void setMaterialClassSum(boolean materialClassSum) {
		this.materialClassSum = materialClassSum;
	}

	/**
	 * Returns the stored Date object itself, so calling setTime on the result moves the end date
	 * for every holder of this parameter.
	 */
	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	/**
	 * Returns the array itself, not a copy; assigning an element through the result changes the
	 * intervals seen by all other readers, and the value is null until set.
	 */
	public String[] getIntervalDays() {
		return intervalDays;
	}

	public void setIntervalDays(String[] intervalDays) {
		this.intervalDays = intervalDays;
	}
	
	/**
	 * Returns 0 until set, because the field is a primitive int rather than a nullable wrapper.
	 */
	public int getStartPeriod() {
		return startPeriod;
	}

	public void setStartPeriod(int startPeriod) {
		this.startPeriod = startPeriod;
	}
	
	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	/**
	 * Like the other dates here, this is a mutable Date shared by reference and null until its
	 * setter runs.
	 */
	public Date getIntervalStartDate() {
		return intervalStartDate;
	}

	public void setIntervalStartDate(Date intervalStartDate) {
		this.intervalStartDate = intervalStartDate;
	}

	/**
	 * Starts empty, unlike the cost account id set, which is null until setCostaccountIdSet is
	 * called.
	 */
	public Set<Long> getMaterialIds() {
		return materialIds;
	}

	public void setMaterialIds(Set<Long> materialIds) {
		this.materialIds = materialIds;
	}

	/**
	 * Callers must set this before iterating it, since the field has no initial value and the
	 * getter returns null until then.
	 */
	public Set<Long> getCostaccountIdSet() {
		return costaccountIdSet;
	}

	public void setCostaccountIdSet(Set<Long> costaccountIdSet) {
		this.costaccountIdSet = costaccountIdSet;
	}

	public DynamicObjectCollection getWarehouse() {
		return warehouse;
	}

	public void setWarehouse(DynamicObjectCollection warehouse) {
		this.warehouse = warehouse;
	}

	/**
	 * Looking up an org that has no entry returns null; for example, with an empty map, if
	 * (map.get(5L)) throws a NullPointerException when unboxing, so callers need containsKey or a
	 * null-safe comparison.
	 */
	public Map<Long, Boolean> getMultifactoryaccountmap() {
		return multifactoryaccountmap;
	}

	public void setMultifactoryaccountmap(Map<Long, Boolean> multifactoryaccountmap) {
		this.multifactoryaccountmap = multifactoryaccountmap;
	}

	public Map<Long, Boolean> getContainDiffermap() {
		return containDiffermap;
	}

	public void setContainDiffermap(Map<Long, Boolean> containDiffermap) {
		this.containDiffermap = containDiffermap;
	}

	public Set<Long> getBalanceMaterialIds() {
		return balanceMaterialIds;
	}

	public void setBalanceMaterialIds(Set<Long> balanceMaterialIds) {
		this.balanceMaterialIds = balanceMaterialIds;
	}

	public Set<Long> getBalanceCostTypeIds() {
		return balanceCostTypeIds;
	}

	public void setBalanceCostTypeIds(Set<Long> balanceCostTypeIds) {
		this.balanceCostTypeIds = balanceCostTypeIds;
	}

	public String getNostatistical() {
		return nostatistical;
	}

	public void setNostatistical(String nostatistical) {
		this.nostatistical = nostatistical;
	}

	public String getFilterFields() {
		return filterFields;
	}

	public void setFilterFields(String filterFields) {
		this.filterFields = filterFields;
	}

	/**
	 * The true and false org sets are separate fields from the map above; no method here fills
	 * them from it or keeps them in step, so setting one leaves the others unchanged.
	 */
	public Set<Long> getMultifactoryTrueCalOrgIdSet() {
		return multifactoryTrueCalOrgIdSet;
	}

	public void setMultifactoryTrueCalOrgIdSet(Set<Long> multifactoryTrueCalOrgIdSet) {
		this.multifactoryTrueCalOrgIdSet = multifactoryTrueCalOrgIdSet;
	}

	public Set<Long> getMultifactoryFalseCalOrgIdSet() {
		return multifactoryFalseCalOrgIdSet;
	}

	public void setMultifactoryFalseCalOrgIdSet(Set<Long> multifactoryFalseCalOrgIdSet) {
		this.multifactoryFalseCalOrgIdSet = multifactoryFalseCalOrgIdSet;
	}

	/**
	 * Same arrangement as the multifactory sets: this set, its false counterpart and
	 * containDiffermap are each filled and replaced independently.
	 */
	public Set<Long> getContainDifferTrueCalOrgIdSet() {
		return containDifferTrueCalOrgIdSet;
	}

	public void setContainDifferTrueCalOrgIdSet(Set<Long> containDifferTrueCalOrgIdSet) {
		this.containDifferTrueCalOrgIdSet = containDifferTrueCalOrgIdSet;
	}

	public Set<Long> getContainDifferFalseCalOrgIdSet() {
		return containDifferFalseCalOrgIdSet;
	}

	public void setContainDifferFalseCalOrgIdSet(Set<Long> containDifferFalseCalOrgIdSet) {
		this.containDifferFalseCalOrgIdSet = containDifferFalseCalOrgIdSet;
	}

    /**
     * Null until set, like the cost account set; both are plain id sets with no ordering, since a
     * HashSet is whatever the caller passes.
     */
    public Set<Long> getCalOrgIdSet() {
        return calOrgIdSet;
    }

    public void setCalOrgIdSet(Set<Long> calOrgIdSet) {
        this.calOrgIdSet = calOrgIdSet;
    }

    public String[] getFilter_lot() {
        return filter_lot;
    }

    public void setFilter_lot(String[] filter_lot) {
        this.filter_lot = filter_lot;
    }

    /**
     * Holds one currency object shared by reference and null until set.
     */
    public DynamicObject getLocalcurrency() {
        return localcurrency;
    }

    public void setLocalcurrency(DynamicObject localcurrency) {
        this.localcurrency = localcurrency;
    }

    /**
     * A single StringBuffer shared by reference, so appends made through the getter accumulate
     * across every caller; before setSbInvageGroup runs the getter returns null and any append on
     * it throws.
     */
    public StringBuffer getSbInvageGroup() {
        return sbInvageGroup;
    }

    public void setSbInvageGroup(StringBuffer sbInvageGroup) {
        this.sbInvageGroup = sbInvageGroup;
    }

    public Set<String> getShowKeyColsSet() {
        return showKeyColsSet;
    }

    public void setShowKeyColsSet(Set<String> showKeyColsSet) {
        this.showKeyColsSet = showKeyColsSet;
    }

    /**
     * Both group sets are independent hash sets: a repeated name collapses within one set, and no
     * method here keeps a name out of both.
     */
    public Set<String> getGroupUnionStrSet() {
        return groupUnionStrSet;
    }

    public void setGroupUnionStrSet(Set<String> groupUnionStrSet) {
        this.groupUnionStrSet = groupUnionStrSet;
    }

    public Set<String> getGroupUnUnionStrSet() {
        return groupUnUnionStrSet;
    }

    public void setGroupUnUnionStrSet(Set<String> groupUnUnionStrSet) {
        this.groupUnUnionStrSet = groupUnUnionStrSet;
    }

    /**
     * Maps a cost account id to a currency id; a missing account yields null rather than a default
     * currency.
     */
    public Map<Long, Long> getCostAccountCurrencyMap() {
        return costAccountCurrencyMap;
    }

    public void setCostAccountCurrencyMap(Map<Long, Long> costAccountCurrencyMap) {
        this.costAccountCurrencyMap = costAccountCurrencyMap;
    }

    /**
     * Unboxing a missing entry into an int throws a NullPointerException, so int p = map.get(id)
     * fails for any currency id not yet loaded.
     */
    public Map<Long, Integer> getCurrencyAmtprecisionMap() {
        return currencyAmtprecisionMap;
    }

    public void setCurrencyAmtprecisionMap(Map<Long, Integer> currencyAmtprecisionMap) {
        this.currencyAmtprecisionMap = currencyAmtprecisionMap;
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

    /**
     * Null until set, unlike the other maps, which start as empty hash maps.
     */
    public Map<String, IDataEntityProperty> getDataEntityPropertyMap() {
        return dataEntityPropertyMap;
    }

    public void setDataEntityPropertyMap(Map<String, IDataEntityProperty> dataEntityPropertyMap) {
        this.dataEntityPropertyMap = dataEntityPropertyMap;
    }

    /**
     * Null until set; the list is stored and returned by reference, so filters added through the
     * getter affect every later query built from it.
     */
    public List<QFilter> getBalanceHeadFilters() {
        return balanceHeadFilters;
    }

    public void setBalanceHeadFilters(List<QFilter> balanceHeadFilters) {
        this.balanceHeadFilters = balanceHeadFilters;
    }


	/**
	 * Starts empty and is returned live, so ids added through the getter are visible to every
	 * later reader of this parameter.
	 */
	public Set<Long> getEmptyRangeIdsSet() {
		return emptyRangeIdsSet;
	}

	public void setEmptyRangeIdsSet(Set<Long> emptyRangeIdsSet) {
		this.emptyRangeIdsSet = emptyRangeIdsSet;
	}

	/**
	 * A cost account id with no entry returns null, so callers must handle accounts that were
	 * never loaded into this map.
	 */
	public Map<Long, String> getDividebasisMap() {
		return dividebasisMap;
	}

	public void setDividebasisMap(Map<Long, String> dividebasisMap) {
		this.dividebasisMap = dividebasisMap;
	}

	public Map<Long, String> getCaldimensionMap() {
		return caldimensionMap;
	}

	public void setCaldimensionMap(Map<Long, String> caldimensionMap) {
		this.caldimensionMap = caldimensionMap;
	}

	public DynamicObjectCollection getMultracknumber() {
		return multracknumber;
	}

	public void setMultracknumber(DynamicObjectCollection multracknumber) {
		this.multracknumber = multracknumber;
	}

	/**
	 * Keyed by String rather than by id, unlike the cost account maps; the key format is whatever
	 * the filling code chooses.
	 */
	public Map<String, String> getMaterialDimensionMap() {
		return materialDimensionMap;
	}

	public void setMaterialDimensionMap(Map<String, String> materialDimensionMap) {
		this.materialDimensionMap = materialDimensionMap;
	}

	/**
	 * A plain id set: membership is only what callers add, and it is not derived from the
	 * multifactory map or the true and false org sets.
	 */
	public Set<Long> getHasMultifactoryOrg() {
		return hasMultifactoryOrg;
	}

	public void setHasMultifactoryOrg(Set<Long> hasMultifactoryOrg) {
		this.hasMultifactoryOrg = hasMultifactoryOrg;
	}

	/**
	 * The String key is built by the callers; a lookup with a key in any other form finds nothing
	 * and returns null.
	 */
	public Map<String, Long> getOrgCostTypeMap() {
		return orgCostTypeMap;
	}

	public void setOrgCostTypeMap(Map<String, Long> orgCostTypeMap) {
		this.orgCostTypeMap = orgCostTypeMap;
	}

	/**
	 * Null until set; the same QFilter instance is handed to every caller, so all the queries
	 * built from it share one object.
	 */
	public QFilter getCommonFilter() {
		return commonFilter;
	}

	public void setCommonFilter(QFilter commonFilter) {
		this.commonFilter = commonFilter;
	}
}
