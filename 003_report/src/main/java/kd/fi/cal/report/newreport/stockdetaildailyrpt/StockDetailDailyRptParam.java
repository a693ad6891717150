/*
 * Holds every filter choice and lookup table the stock detail daily report works from, as one
 * mutable bean. Setters fill it and the transforms read it back; several of them (cost record,
 * cost adjustment, cost difference and filter) take the whole object in their constructors. Each
 * getter returns the stored reference itself, so changing a returned set, map, list, array or
 * collection changes what every later reader sees. No setter checks or defaults its input: object
 * fields stay null until assigned, the booleans start false and currencyId starts at 0.
 */
package kd.fi.cal.report.newreport.stockdetaildailyrpt;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.orm.query.QFilter;
import kd.fi.cal.report.newreport.base.CalBaseRptParam;

/**
 * Most fields have no access modifier, so code in this package can read or write them directly
 * without the setters. Only materialgroupstandard, mulmaterialgroup, materialFrom, materialTo and
 * condition are private.
 */
public class StockDetailDailyRptParam extends CalBaseRptParam implements Serializable {

    /**
     * A set, so a cost account id given twice is kept once.
     */
    Set<Long> costAccountIds;//成本账簿id
    /**
     * Nothing keeps beginDate before endDate; the setters accept any pair, null included.
     */
    Date beginDate;//开始日期
    Date endDate;//结束日期
    /**
     * A plain String; this class does not restrict it to any fixed set of values.
     */
    String ownerType;//货主类型
    /**
     * 货主
     */
    DynamicObjectCollection ownerFrom = null;
    /**
     * 统计范围
     */
    DynamicObjectCollection calRange;
    /**
     * 库存组织
     */
    DynamicObjectCollection storageOrgs;
    /**
     * 仓库分组
     */
    Set<Long> warehouseGroupIds;
    /**
     * 仓库
     */
    DynamicObjectCollection warehouses;
    /**
     * 仓位
     */
    DynamicObjectCollection locations;
    /**
     * 批号
     */
    String[] lotIds;
    /**
     * 项目
     */
    DynamicObjectCollection projects;

    //序列号
    DynamicObjectCollection tracknumbers;
    /**
     * 库存类型
     */
    DynamicObjectCollection invTypes;
    /**
     * 库存状态
     */
    DynamicObjectCollection invStatuss;

    /**
     * 单据编号
     */
    String billno;
    /**
     * 单据类型
     */
    DynamicObjectCollection billtypes;

    /**
     * 成本账簿id与是否启用成本要素
     */
    Map<Long, Boolean> costAccountIdAndElement;

    /**
     * Keyed by cost account id, like costAccountIdAndElement; a lookup for an id not in the map
     * returns null.
     */
    Map<Long, DynamicObject> costAccountIdAndStartPeriod;

    /**
     * 数量显示条件
     */
    String qtyShowCondition;

    /**
     * 金额显示条件
     */
    String amountShowCondition;

    /**
     * 只查空值分组字段的数据
     */
    boolean onlyqueryemptygroup;

    /**
     * 汇总行置顶
     */
    boolean topsumrow;

    /**
     * 只输出汇总数据
     */
    boolean onlyshowsumrow;

    /**
     * 不输出0收发货
     */
    boolean noshowzeroinout;

    /**
     * 期间
     */
    List<Integer> periodNumber;

    /**
     * 会计主体Ids、年、期间Ids
     */
    List<String> accountAndYearAndPeriod;

    /**
     * 当前本位币Id
     */
    long currencyId;

    /**
     * 物料id
     */
    String materialIds;

    /**
     * The field is named isNewBalance while its accessors are isNewBalance() and
     * setNewBalance(boolean), the JavaBeans pattern for a boolean property newBalance; renaming
     * one side breaks that pairing.
     */
    boolean isNewBalance;

    /**
     * 过滤时会用到的所有条件
     */
    List<QFilter> valueFilter;

    /**
     * 物料分组标准
     */
    private DynamicObject materialgroupstandard;

    /**
     * 物料分组多选
     */
    private DynamicObjectCollection mulmaterialgroup;

    /**
     * 物料范围
     */
    private DynamicObjectCollection materialFrom;
    /**
     * Unlike materialFrom, which is a collection, this holds a single DynamicObject.
     */
    private DynamicObject materialTo;

    /**
     * Material ids as a set, kept apart from the materialIds string; duplicates collapse and
     * nothing keeps the two in step.
     */
    Set<Long> materialIdContainer;

    /**
     * 权限过滤条件
     */
    private FilterCondition condition;

    //序列号
    Set<String> sedSpBills;//不带出序列号出库单据查询
    Set<String> recSpBills;//不带出序列号入库单据查询
    Set<Long> recSedTypes;//入库单业务类型


    public Set<Long> getCostAccountIds() {
        return costAccountIds;
    }

    public void setCostAccountIds(Set<Long> costAccountIds) {
        this.costAccountIds = costAccountIds;
    }

    public Date getBeginDate() {
        return beginDate;
    }

    public void setBeginDate(Date beginDate) {
        this.beginDate = beginDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public String getOwnerType() {
        return ownerType;
    }

    public void setOwnerType(String ownerType) {
        this.ownerType = ownerType;
    }

    /**
     * Explicitly initialized to null, so this returns null until setOwnerFrom is called and
     * readers must allow for that.
     */
    public DynamicObjectCollection getOwnerFrom() {
        return ownerFrom;
    }

    public void setOwnerFrom(DynamicObjectCollection ownerFrom) {
        this.ownerFrom = ownerFrom;
    }

    public DynamicObjectCollection getCalRange() {
        return calRange;
    }

    public void setCalRange(DynamicObjectCollection calRange) {
        this.calRange = calRange;
    }

    public DynamicObjectCollection getStorageOrgs() {
        return storageOrgs;
    }

    public void setStorageOrgs(DynamicObjectCollection storageOrgs) {
        this.storageOrgs = storageOrgs;
    }

    public Set<Long> getWarehouseGroupIds() {
        return warehouseGroupIds;
    }

    public void setWarehouseGroupIds(Set<Long> warehouseGroupIds) {
        this.warehouseGroupIds = warehouseGroupIds;
    }

    public DynamicObjectCollection getWarehouses() {
        return warehouses;
    }

    public void setWarehouses(DynamicObjectCollection warehouses) {
        this.warehouses = warehouses;
    }

    public DynamicObjectCollection getLocations() {
        return locations;
    }

    public void setLocations(DynamicObjectCollection locations) {
        this.locations = locations;
    }

    /**
     * Returns the array itself, so writing into it changes the stored lot ids.
     */
    public String[] getLotIds() {
        return lotIds;
    }

    public void setLotIds(String[] lotIds) {
        this.lotIds = lotIds;
    }

    public DynamicObjectCollection getProjects() {
        return projects;
    }

    public void setProjects(DynamicObjectCollection projects) {
        this.projects = projects;
    }

    public DynamicObjectCollection getInvTypes() {
        return invTypes;
    }

    public void setInvTypes(DynamicObjectCollection invTypes) {
        this.invTypes = invTypes;
    }

    public DynamicObjectCollection getInvStatuss() {
        return invStatuss;
    }

    public void setInvStatuss(DynamicObjectCollection invStatuss) {
        this.invStatuss = invStatuss;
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

    /**
     * This flag, topsumrow, onlyshowsumrow and noshowzeroinout are primitives and read false until
     * set.
     */
    public boolean isOnlyqueryemptygroup() {
        return onlyqueryemptygroup;
    }

    public void setOnlyqueryemptygroup(boolean onlyqueryemptygroup) {
        this.onlyqueryemptygroup = onlyqueryemptygroup;
    }

    public boolean isTopsumrow() {
        return topsumrow;
    }

    public void setTopsumrow(boolean topsumrow) {
        this.topsumrow = topsumrow;
    }

    public boolean isOnlyshowsumrow() {
        return onlyshowsumrow;
    }

    public void setOnlyshowsumrow(boolean onlyshowsumrow) {
        this.onlyshowsumrow = onlyshowsumrow;
    }

    public boolean isNoshowzeroinout() {
        return noshowzeroinout;
    }

    public void setNoshowzeroinout(boolean noshowzeroinout) {
        this.noshowzeroinout = noshowzeroinout;
    }

    /**
     * Null until set; the list is not copied, so a caller's later edits show through.
     */
    public List<Integer> getPeriodNumber() {
        return periodNumber;
    }

    public void setPeriodNumber(List<Integer> periodNumber) {
        this.periodNumber = periodNumber;
    }

    public List<String> getAccountAndYearAndPeriod() {
        return accountAndYearAndPeriod;
    }

    public void setAccountAndYearAndPeriod(List<String> accountAndYearAndPeriod) {
        this.accountAndYearAndPeriod = accountAndYearAndPeriod;
    }

    /**
     * Returns 0 when no currency has been set, because the field is a primitive long.
     */
    public long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(long currencyId) {
        this.currencyId = currencyId;
    }

    /**
     * The material ids arrive as one String; this class neither splits it nor checks its format.
     */
    public String getMaterialIds() {
        return materialIds;
    }

    public void setMaterialIds(String materialIds) {
        this.materialIds = materialIds;
    }

    public boolean isNewBalance() {
        return isNewBalance;
    }

    /**
     * Stores the value in the field isNewBalance, which the getter of the same name returns.
     */
    public void setNewBalance(boolean newBalance) {
        isNewBalance = newBalance;
    }

    /**
     * Returns the stored list itself; adding a QFilter to it affects every later reader of this
     * parameter.
     */
    public List<QFilter> getValueFilter() {
        return valueFilter;
    }

    public void setValueFilter(List<QFilter> valueFilter) {
        this.valueFilter = valueFilter;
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

    public FilterCondition getCondition() {
        return condition;
    }

    public void setCondition(FilterCondition condition) {
        this.condition = condition;
    }

    public String getBillno() {
        return billno;
    }

    public void setBillno(String billno) {
        this.billno = billno;
    }

    public DynamicObjectCollection getBilltypes() {
        return billtypes;
    }

    public void setBilltypes(DynamicObjectCollection billtypes) {
        this.billtypes = billtypes;
    }

    public Map<Long, Boolean> getCostAccountIdAndElement() {
        return costAccountIdAndElement;
    }

    public void setCostAccountIdAndElement(Map<Long, Boolean> costAccountIdAndElement) {
        this.costAccountIdAndElement = costAccountIdAndElement;
    }

    public Map<Long, DynamicObject> getCostAccountIdAndStartPeriod() {
        return costAccountIdAndStartPeriod;
    }

    public void setCostAccountIdAndStartPeriod(Map<Long, DynamicObject> costAccountIdAndStartPeriod) {
        this.costAccountIdAndStartPeriod = costAccountIdAndStartPeriod;
    }

    public Set<Long> getMaterialIdContainer() {
        return materialIdContainer;
    }

    public void setMaterialIdContainer(Set<Long> materialIdContainer) {
        this.materialIdContainer = materialIdContainer;
    }

    public DynamicObjectCollection getTracknumbers() {
        return tracknumbers;
    }

    public void setTracknumbers(DynamicObjectCollection tracknumbers) {
        this.tracknumbers = tracknumbers;
    }

    public Set<String> getSedSpBills() {
        return sedSpBills;
    }

    public void setSedSpBills(Set<String> sedSpBills) {
        this.sedSpBills = sedSpBills;
    }

    public Set<String> getRecSpBills() {
        return recSpBills;
    }

    public void setRecSpBills(Set<String> recSpBills) {
        this.recSpBills = recSpBills;
    }

    public Set<Long> getRecSedTypes() {
        return recSedTypes;
    }

    public void setRecSedTypes(Set<Long> recSedTypes) {
        this.recSedTypes = recSedTypes;
    }
}
