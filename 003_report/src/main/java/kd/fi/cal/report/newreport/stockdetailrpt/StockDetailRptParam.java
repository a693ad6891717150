/*
 * Holds the filter and display settings of the stock detail report as one serializable object
 * extending CalBaseRptParam: accounting books and period range, dimension selections such as
 * warehouses, lots, projects and track numbers, material and material group choices, auxiliary
 * property data, and display flags. It has no logic of its own. Every accessor reads or writes its
 * field directly, so callers fill the object through the setters and later readers get exactly
 * those references. Most fields have package access, so classes in the same package can also reach
 * them without the accessors.
 */
package kd.fi.cal.report.newreport.stockdetailrpt;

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

public class StockDetailRptParam extends CalBaseRptParam implements Serializable {
    /**
     * A fixed serialVersionUID keeps serialized instances readable after compatible field changes;
     * changing it makes earlier serialized forms fail to deserialize.
     */
    private static final long serialVersionUID = 5691366775880314724L;

    //财务信息
    //财务核算账簿
    DynamicObjectCollection costAccountObject;
    //开始期间初始值
    DynamicObject startPeriodObject;
    //结束期间初始值
    DynamicObject endPeriodObject;
    //开始期间
    int startPeriodValue;
    //结束期间
    int endPeriodValue;
    //开始日期
    Date beginDate;
    //结束日期
    Date endDate;

    //维度部分
    String ownerType;
    //指定属组织
    DynamicObjectCollection ownerFrom = null;
    //核算范围
    DynamicObjectCollection calRange;
    //期间库存组织
    DynamicObjectCollection storageOrgs;
    //仓库分组ID
    Set<Long> warehouseGroupIds;
    //仓库
    DynamicObjectCollection warehouses;
    //仓位
    DynamicObjectCollection locations;
    //批号
    String[] lotIds;
    //项目
    DynamicObjectCollection projects;
    //跟踪号
    DynamicObjectCollection tracknumbers;
    //库存类型
    DynamicObjectCollection invTypes;
    //库存状态
    DynamicObjectCollection invStatuss;
    //数量非0才显示
    String qtyShowCondition;
    //成本非0所显
    String amountShowCondition;
    /**
     * orderType and accountTypes are plain strings and accountTypeContainer is a set; nothing in
     * this class keeps accountTypes and the set in step. Every reference-typed field here starts
     * null and every boolean starts false, so readers must handle unset values.
     */
    String orderType;
    String accountTypes;
    Set<String> accountTypeContainer;
    //物料ID集合
    Set<Long> materialIdContainer;
    //仅查询空分组
    boolean onlyqueryemptygroup;
    //是否显示顶部汇总行
    boolean topsumrow;
    //是否仅显示汇总行
    boolean onlyshowsumrow;
    //是否不显示为零的出入库记录
    boolean noshowzeroinout;
    //是否显示年度合计
    boolean showyeartotal;
    //是否显示合计
    boolean showtotal;
    //期间号
    List<Integer> periodNumber;
    // 核算账簿与开始期间
    List<String> accountAndStartPeriod;

    //币别ID
    long currencyId;

    /**
     * Null until setMaterialIdAndUnitId is called; the setter stores the caller's map itself.
     */
    Map<Long,Long> materialIdAndUnitId;

    //物料ID
    String materialIds;

    /**
     * Primitive boolean defaulting to false; its accessors are getIsNewBalance and setIsNewBalance
     * rather than an is-prefixed getter.
     */
    boolean isNewBalance;

    /**
     * List of QFilter conditions replaced whole by setValueFilter; the getter hands back the same
     * list, so adding to it changes the param.
     */
    List<QFilter> valueFilter;

    /**
     * Written through setCostAccountAndCurrency; this class has no getter for it, so code reading
     * it needs package access to the field.
     */
    Map<Long, Long> costAccountAndCurrency;
    /**
     * mulnojoinsumrange and the fields after it are private, so code outside this class reaches
     * them only through their accessors.
     */
    private String mulnojoinsumrange;
    //不参与汇总的业务类型
    private Set<Long> mulnosumbiztypeIdSet = null;
    /**
     * Primitive flag, false until setMulbeginconoutnoindata is called with true.
     */
    private boolean mulbeginconoutnoindata;
    //业务单据类型
    private Set<String> mulbizbillstrSet;

    //成本账簿ID集合
    private Set<Long> costaccountIdSet;
    //核算组织ID集合
    private Set<Long> calorgIdSet;
    /**
     * setFilter_endStartDate stores the caller's Date object, and Date is mutable, so changing
     * that object afterwards changes this value too; beginDate and endDate behave the same way.
     */
    private Date filter_endStartDate;
    //辅助属性筛选条件
    private List<Object> auxptyIds;
    //辅助属性ID
    private Long auxptyId;
    //辅助属性信息
    private List<Map<String,Object>> auxptyInfos;
    /**
     * materialFrom holds a DynamicObjectCollection while materialTo holds a single DynamicObject;
     * all four of these fields start null.
     */
    private DynamicObject materialgroupstandard;
    private DynamicObjectCollection mulmaterialgroup;
    private DynamicObjectCollection materialFrom;
    private DynamicObject materialTo;

    /**
     * Stored as given, with no copy.
     */
    private FilterCondition condition;


    /**
     * Each accessor in this class reads or writes its field directly, with no copying, validation
     * or null defaulting. A collection, set or list returned by a getter is therefore the same
     * object the param holds, and changes made through it are seen by every later reader.
     */
    public DynamicObjectCollection getTracknumbers() {
        return tracknumbers;
    }

    public void setTracknumbers(DynamicObjectCollection tracknumbers) {
        this.tracknumbers = tracknumbers;
    }

    public List<String> getAccountAndStartPeriod() {
        return accountAndStartPeriod;
    }

    public void setAccountAndStartPeriod(List<String> accountAndStartPeriod) {
        this.accountAndStartPeriod = accountAndStartPeriod;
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

    public void setCostAccountAndCurrency(Map<Long, Long> costAccountAndCurrency) {
        this.costAccountAndCurrency = costAccountAndCurrency;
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

    public List<QFilter> getValueFilter() {
        return valueFilter;
    }

    public void setValueFilter(List<QFilter> valueFilter) {
        this.valueFilter = valueFilter;
    }

    /**
     * Returns the primitive field, so an unset flag reads as false.
     */
    public boolean getIsNewBalance() {
        return isNewBalance;
    }

    public void setIsNewBalance(boolean newBalance) {
        isNewBalance = newBalance;
    }

    public DynamicObjectCollection getCostAccountObject() {
        return costAccountObject;
    }

    public void setCostAccountObject(DynamicObjectCollection costAccountObject) {
        this.costAccountObject = costAccountObject;
    }

    public DynamicObject getStartPeriodObject() {
        return startPeriodObject;
    }

    public void setStartPeriodObject(DynamicObject startPeriodObject) {
        this.startPeriodObject = startPeriodObject;
    }

    public DynamicObject getEndPeriodObject() {
        return endPeriodObject;
    }

    public void setEndPeriodObject(DynamicObject endPeriodObject) {
        this.endPeriodObject = endPeriodObject;
    }

    /**
     * Returns 0 when no start period was set, since the int field has no other default.
     */
    public int getStartPeriodValue() {
        return startPeriodValue;
    }

    public void setStartPeriodValue(int startPeriodValue) {
        this.startPeriodValue = startPeriodValue;
    }

    public int getEndPeriodValue() {
        return endPeriodValue;
    }

    public void setEndPeriodValue(int endPeriodValue) {
        this.endPeriodValue = endPeriodValue;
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

    /**
     * Returns the stored set itself; adding ids through it changes the param.
     */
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
     * Returns the array itself; writing into it changes the lot ids the param holds, and setLotIds
     * keeps the caller's array in the same way.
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

    public String getOrderType() {
        return orderType;
    }

    public void setOrderType(String orderType) {
        this.orderType = orderType;
    }

    public String getAccountTypes() {
        return accountTypes;
    }

    public void setAccountTypes(String accountTypes) {
        this.accountTypes = accountTypes;
    }

    public Set<String> getAccountTypeContainer() {
        return accountTypeContainer;
    }

    public void setAccountTypeContainer(Set<String> accountTypeContainer) {
        this.accountTypeContainer = accountTypeContainer;
    }

    public boolean isOnlyqueryemptygroup() {
        return onlyqueryemptygroup;
    }

    public void setOnlyqueryemptygroup(boolean onlyqueryemptygroup) {
        this.onlyqueryemptygroup = onlyqueryemptygroup;
    }

    /**
     * Primitive long: an unset currency reads as 0, unlike the boxed auxptyId, which reads as
     * null.
     */
    public long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(long currencyId) {
        this.currencyId = currencyId;
    }

    public Map<Long, Long> getMaterialIdAndUnitId() {
        return materialIdAndUnitId;
    }

    public void setMaterialIdAndUnitId(Map<Long, Long> materialIdAndUnitId) {
        this.materialIdAndUnitId = materialIdAndUnitId;
    }

    public String getMaterialIds() {
        return materialIds;
    }

    public void setMaterialIds(String materialIds) {
        this.materialIds = materialIds;
    }

    public Set<Long> getMaterialIdContainer() {
        return materialIdContainer;
    }

    public void setMaterialIdContainer(Set<Long> materialIdContainer) {
        this.materialIdContainer = materialIdContainer;
    }

    /**
     * Returns the stored list object itself, so sorting or adding to it reorders or extends the
     * period numbers for every later reader.
     */
    public List<Integer> getPeriodNumber() {
        return periodNumber;
    }

    public void setPeriodNumber(List<Integer> periodNumber) {
        this.periodNumber = periodNumber;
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

    public FilterCondition getCondition() {
        return condition;
    }

    public void setCondition(FilterCondition condition) {
        this.condition = condition;
    }

    public boolean isShowyeartotal() {
        return showyeartotal;
    }

    public void setShowyeartotal(boolean showyeartotal) {
        this.showyeartotal = showyeartotal;
    }

    /**
     * showtotal and showyeartotal are independent primitives that read as false until set.
     */
    public boolean isShowtotal() {
        return showtotal;
    }

    public void setShowtotal(boolean showtotal) {
        this.showtotal = showtotal;
    }

    public String getMulnojoinsumrange() {
        return mulnojoinsumrange;
    }

    public void setMulnojoinsumrange(String mulnojoinsumrange) {
        this.mulnojoinsumrange = mulnojoinsumrange;
    }

    /**
     * Returns null until set, because the field is explicitly initialised to null.
     */
    public Set<Long> getMulnosumbiztypeIdSet() {
        return mulnosumbiztypeIdSet;
    }

    public void setMulnosumbiztypeIdSet(Set<Long> mulnosumbiztypeIdSet) {
        this.mulnosumbiztypeIdSet = mulnosumbiztypeIdSet;
    }

    public boolean isMulbeginconoutnoindata() {
        return mulbeginconoutnoindata;
    }

    public void setMulbeginconoutnoindata(boolean mulbeginconoutnoindata) {
        this.mulbeginconoutnoindata = mulbeginconoutnoindata;
    }

    public Set<String> getMulbizbillstrSet() {
        return mulbizbillstrSet;
    }

    public void setMulbizbillstrSet(Set<String> mulbizbillstrSet) {
        this.mulbizbillstrSet = mulbizbillstrSet;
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

    /**
     * Returns the stored Date, not a copy.
     */
    public Date getFilter_endStartDate() {
        return filter_endStartDate;
    }

    public void setFilter_endStartDate(Date filter_endStartDate) {
        this.filter_endStartDate = filter_endStartDate;
    }

    public List<Object> getAuxptyIds() {
        return auxptyIds;
    }

    public void setAuxptyIds(List<Object> auxptyIds) {
        this.auxptyIds = auxptyIds;
    }

    /**
     * Boxed Long: returns null until set, and unboxing that into a long throws
     * NullPointerException.
     */
    public Long getAuxptyId() {
        return auxptyId;
    }

    public void setAuxptyId(Long auxptyId) {
        this.auxptyId = auxptyId;
    }

    /**
     * Returns the stored list of String-keyed maps itself; values come out as Object, so callers
     * must cast them to use them as specific types.
     */
    public List<Map<String, Object>> getAuxptyInfos() {
        return auxptyInfos;
    }

    /**
     * Stores the caller's list with no copy, so later changes to the list or to its maps show
     * through here.
     */
    public void setAuxptyInfos(List<Map<String, Object>> auxptyInfos) {
        this.auxptyInfos = auxptyInfos;
    }
}
