/*
 * Carries the filter choices and lookup data for a stock cost summary report, extending the shared
 * report parameter base and serializable so it can travel with the report job. Every setter stores
 * the reference it is given, and every getter hands that same reference back, so a collection read
 * from it and then changed is changed for all readers. The map functions read the receive and send
 * column maps and the two special-bill sets to fill and price per-column figures. They also read
 * the start date to split opening balances from period movement, so those fields must be set
 * before the functions run.
 */
package kd.fi.cal.report.newreport.stockcostgatherrpt;

import java.io.Serializable;
import java.util.Date;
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
 * Only the three hash sets start non-null. Every other object, collection and map, and the boxed
 * default currency, stays null until set, while primitive flags start false and the currency id
 * starts at zero.
 */
public class StockCostGatherRptParam extends CalBaseRptParam implements Serializable {
    private static final long serialVersionUID = 1L;
    //本位币是否以报告货币显示绑定的财务组织id
    private Set<Long> calorgIdSet;
    //核算维度id
    private Set<Long> costaccountIdSet;

    //是否隐藏收发金额数量为0的数据
    private boolean noShowZeroInOut;
    //是否显示全0行 当勾选显示全0行的时候   结余全为0也会显示
    private boolean showAllZero;
    //仅显示合计行
    private boolean onlyShowSumRow;
    //顶部显示合计行
    private boolean topSumRow;
    //币别
    private long currencyId;
    //是否不显示物料分组
    private boolean notShowMaterialGroup;
    private DynamicObjectCollection ownerFrom;//货主
    private DynamicObjectCollection storageOrg;//库存组织
    private DynamicObjectCollection warehouse;//仓库
    private DynamicObjectCollection location;// 仓位
    private DynamicObjectCollection materialFrom;//物料
    private DynamicObject materialTo;// 物料
    private DynamicObjectCollection multracknumber;// 批号
    private String qtyShowCondition;
    private String amountShowCondition;

    /**
     * CostAdjustMapFunction subtracts one calendar day from this value, keeping its time of day,
     * and treats rows booked at or before that instant as opening balance, so it must be non-null
     * before that function runs.
     */
    private Date startdate;//开始日期
    private Date enddate;// 结束日期

    /** 汇总维度 **/
    private DynamicObjectCollection mulmaterialgroup;//多物料组
    private DynamicObjectCollection mulwarehsgroup;//多仓库组
    private boolean onlyqueryemptygroup;//只显示仓库/物料为空的记录
    private boolean hasMaterialGroup;//是否选择多物料组

    private boolean isNewBalance;//期初余额是否从月末新余额体系中获取

    private DynamicObject materialgroupstandard;//物料分组核算标准

    private List<QFilter> balanceHeadFilters;//期初余额的过滤条件

    private boolean disPlayIn;//收发体系显示-收
    private boolean disPlayOut;//收发体系显示-发

    private boolean showTotalQty;
    private DynamicObjectCollection showReceiver;
    private String showSpecialBill;
    private Map<String, IDataEntityProperty> dataEntityPropertyMap;
    // 不在余额中汇总数据的单据类型
    private Set<Long> notUpdBalBizTypes;

    /**
     * Keys are column codes, and the receive-side field names are built as rec + key + _qty,
     * _amount and _price. The key minus its last character is the entity looked up in the
     * special-bill sets, so each key needs at least one character. Only the key set is read by the
     * map functions here.
     */
    private Map<String, String> recs;//收列
    /**
     * Uses the same key scheme as recs but for the send side, with field names sed + key + _qty,
     * _amount and _price; the pricing step skips the cal_costadjustbill1 and cal_stdcostdiffbill1
     * keys.
     */
    private Map<String, String> sends;//发列
    /**
     * Starts empty rather than null so AddTransceiverColumnMapFunction can call contains on it
     * directly. An entity listed here or in sedSpBills marks the columns that rows of the four
     * entity ids in that function's SPBILLS list may fill.
     */
    private Set<String> recSpBills = new HashSet<>(16);
    /**
     * Send-side counterpart of recSpBills with the same empty start; that function checks both
     * sets for receive and send columns alike, so a match in either set is enough.
     */
    private Set<String> sedSpBills = new HashSet<>(16);

    /**
     * Also starts as an empty set instead of null.
     */
    private Set<Long> recSedTypes = new HashSet<>(16);

    private Map<Long, DynamicObject> costAccountStartPeriodMap;//是否启用核算维度 以及启用时用的启用时间
    /**
     * Boxed, so unlike currencyId it can be null when never set.
     */
    private Long defaultCurrency;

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

    /**
     * Primitive, so an unset currency reads as zero rather than null.
     */
    public long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(long currencyId) {
        this.currencyId = currencyId;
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

    public DynamicObjectCollection getMulwarehsgroup() {
        return mulwarehsgroup;
    }

    public void setMulwarehsgroup(DynamicObjectCollection mulwarehsgroup) {
        this.mulwarehsgroup = mulwarehsgroup;
    }

    public boolean isOnlyqueryemptygroup() {
        return onlyqueryemptygroup;
    }

    public void setOnlyqueryemptygroup(boolean onlyqueryemptygroup) {
        this.onlyqueryemptygroup = onlyqueryemptygroup;
    }

    public boolean isHasMaterialGroup() {
        return hasMaterialGroup;
    }

    public void setHasMaterialGroup(boolean hasMaterialGroup) {
        this.hasMaterialGroup = hasMaterialGroup;
    }

    public List<QFilter> getBalanceHeadFilters() {
        return balanceHeadFilters;
    }

    public void setBalanceHeadFilters(List<QFilter> balanceHeadFilters) {
        this.balanceHeadFilters = balanceHeadFilters;
    }


    public Set<Long> getCostaccountIdSet() {
        return costaccountIdSet;
    }

    public void setCostaccountIdSet(Set<Long> costaccountIdSet) {
        this.costaccountIdSet = costaccountIdSet;
    }

    public Map<String, IDataEntityProperty> getDataEntityPropertyMap() {
        return dataEntityPropertyMap;
    }

    public void setDataEntityPropertyMap(Map<String, IDataEntityProperty> dataEntityPropertyMap) {
        this.dataEntityPropertyMap = dataEntityPropertyMap;
    }

    public Set<Long> getCalorgIdSet() {
        return calorgIdSet;
    }

    public void setCalorgIdSet(Set<Long> calorgIdSet) {
        this.calorgIdSet = calorgIdSet;
    }

    /**
     * CostAdjustMapFunction reads this once per row to compute its cut-off instant.
     */
    public Date getStartdate() {
        return startdate;
    }

    public void setStartdate(Date startdate) {
        this.startdate = startdate;
    }

    public Date getEnddate() {
        return enddate;
    }

    public void setEnddate(Date enddate) {
        this.enddate = enddate;
    }

    public boolean isNotShowMaterialGroup() {
        return notShowMaterialGroup;
    }

    public void setNotShowMaterialGroup(boolean notShowMaterialGroup) {
        this.notShowMaterialGroup = notShowMaterialGroup;
    }

    public DynamicObjectCollection getShowReceiver() {
        return showReceiver;
    }

    public void setShowReceiver(DynamicObjectCollection showReceiver) {
        this.showReceiver = showReceiver;
    }

    public String getShowSpecialBill() {
        return showSpecialBill;
    }

    public void setShowSpecialBill(String showSpecialBill) {
        this.showSpecialBill = showSpecialBill;
    }

    public boolean isDisPlayIn() {
        return disPlayIn;
    }

    public void setDisPlayIn(boolean disPlayIn) {
        this.disPlayIn = disPlayIn;
    }

    public boolean isDisPlayOut() {
        return disPlayOut;
    }

    public void setDisPlayOut(boolean disPlayOut) {
        this.disPlayOut = disPlayOut;
    }

    public boolean isNewBalance() {
        return isNewBalance;
    }

    /**
     * The field isNewBalance is exposed under the bean property name newBalance, so the getter
     * keeps the is prefix and the setter drops it.
     */
    public void setNewBalance(boolean newBalance) {
        isNewBalance = newBalance;
    }

    public Set<Long> getNotUpdBalBizTypes() {
        return notUpdBalBizTypes;
    }

    public void setNotUpdBalBizTypes(Set<Long> notUpdBalBizTypes) {
        this.notUpdBalBizTypes = notUpdBalBizTypes;
    }

    /**
     * Returns the live map; the map functions read its key set on every row, so it must be
     * non-null by then.
     */
    public Map<String, String> getRecs() {
        return recs;
    }

    public void setRecs(Map<String, String> recs) {
        this.recs = recs;
    }

    public Map<String, String> getSends() {
        return sends;
    }

    public void setSends(Map<String, String> sends) {
        this.sends = sends;
    }

    public Set<String> getRecSpBills() {
        return recSpBills;
    }

    /**
     * Must not be given null, since AddTransceiverColumnMapFunction calls contains on this set for
     * each receive and send column.
     */
    public void setRecSpBills(Set<String> recSpBills) {
        this.recSpBills = recSpBills;
    }

    public Set<String> getSedSpBills() {
        return sedSpBills;
    }

    /**
     * Same non-null requirement as setRecSpBills.
     */
    public void setSedSpBills(Set<String> sedSpBills) {
        this.sedSpBills = sedSpBills;
    }

    public Set<Long> getRecSedTypes() {
        return recSedTypes;
    }

    public void setRecSedTypes(Set<Long> recSedTypes) {
        this.recSedTypes = recSedTypes;
    }

    public boolean isShowTotalQty() {
        return showTotalQty;
    }

    public void setShowTotalQty(boolean showTotalQty) {
        this.showTotalQty = showTotalQty;
    }

    public Map<Long, DynamicObject> getCostAccountStartPeriodMap() {
        return costAccountStartPeriodMap;
    }

    public void setCostAccountStartPeriodMap(Map<Long, DynamicObject> costAccountStartPeriodMap) {
        this.costAccountStartPeriodMap = costAccountStartPeriodMap;
    }

    public Long getDefaultCurrency() {
        return defaultCurrency;
    }

    public void setDefaultCurrency(Long defaultCurrency) {
        this.defaultCurrency = defaultCurrency;
    }

    public DynamicObjectCollection getMultracknumber() {
        return multracknumber;
    }

    public void setMultracknumber(DynamicObjectCollection multracknumber) {
        this.multracknumber = multracknumber;
    }
}
