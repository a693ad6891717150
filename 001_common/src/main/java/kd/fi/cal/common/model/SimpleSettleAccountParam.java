/*
 * Input bean of one settle run for a single cost account: identifies the account and its previous,
 * current and next period by id and by name or number, plus the check items and bill update
 * options. Fields are set and read one by one, with no checks or derived values.
 */
package kd.fi.cal.common.model;

import java.util.Map;

/**
 * Settle (结账) of one cost account in its current period.
 */
public class SimpleSettleAccountParam {

    /** 检查项: 报表类型 -> 检查项id -> 等级 */
    private Map<String, Map<Long, String>> checkItems;
    /** 是否更新暂存单据 */
    private Boolean updateSaveBill;
    /** 是否更新提交单据 */
    private Boolean updateSubmitBill;
    /** 成本账簿 */
    private long costAccountId;
    /**
     * Kept beside costAccountId with nothing tying them together; a setter call on the id alone
     * leaves these naming the old account.
     */
    private String costAccountName;
    private String costAccountNum;
    /** 当前期间 */
    private long currentPeriodId;
    /**
     * Each period is held as an id and a number set separately, so both must be set together to
     * stay in step.
     */
    private String currentPeriodNum;
    /** 下一期间 */
    private long nextPeriodId;
    private String nextPeriodNum;
    /** 上一期间 */
    private long previousPeriodId;
    private String previousPeriodNum;
    /** 查询方案 */
    private Long querSchemeId;

    /**
     * Hands back the caller's map itself, so the nested maps are shared, not copied.
     */
    public Map<String, Map<Long, String>> getCheckItems() {
        return checkItems;
    }

    public void setCheckItems(Map<String, Map<Long, String>> checkItems) {
        this.checkItems = checkItems;
    }

    /**
     * May return null when never set; unboxing that into a boolean throws NullPointerException.
     */
    public Boolean getUpdateSaveBill() {
        return updateSaveBill;
    }

    public void setUpdateSaveBill(Boolean updateSaveBill) {
        this.updateSaveBill = updateSaveBill;
    }

    public Boolean getUpdateSubmitBill() {
        return updateSubmitBill;
    }

    public void setUpdateSubmitBill(Boolean updateSubmitBill) {
        this.updateSubmitBill = updateSubmitBill;
    }

    /**
     * Primitive long, so it returns 0 when never set, unlike querSchemeId, which returns null.
     */
    public long getCostAccountId() {
        return costAccountId;
    }

    public void setCostAccountId(long costAccountId) {
        this.costAccountId = costAccountId;
    }

    public String getCostAccountName() {
        return costAccountName;
    }

    public void setCostAccountName(String costAccountName) {
        this.costAccountName = costAccountName;
    }

    public String getCostAccountNum() {
        return costAccountNum;
    }

    public void setCostAccountNum(String costAccountNum) {
        this.costAccountNum = costAccountNum;
    }

    public long getCurrentPeriodId() {
        return currentPeriodId;
    }

    public void setCurrentPeriodId(long currentPeriodId) {
        this.currentPeriodId = currentPeriodId;
    }

    public String getCurrentPeriodNum() {
        return currentPeriodNum;
    }

    public void setCurrentPeriodNum(String currentPeriodNum) {
        this.currentPeriodNum = currentPeriodNum;
    }

    public long getNextPeriodId() {
        return nextPeriodId;
    }

    public void setNextPeriodId(long nextPeriodId) {
        this.nextPeriodId = nextPeriodId;
    }

    public String getNextPeriodNum() {
        return nextPeriodNum;
    }

    public void setNextPeriodNum(String nextPeriodNum) {
        this.nextPeriodNum = nextPeriodNum;
    }

    public long getPreviousPeriodId() {
        return previousPeriodId;
    }

    public void setPreviousPeriodId(long previousPeriodId) {
        this.previousPeriodId = previousPeriodId;
    }

    public String getPreviousPeriodNum() {
        return previousPeriodNum;
    }

    public void setPreviousPeriodNum(String previousPeriodNum) {
        this.previousPeriodNum = previousPeriodNum;
    }

    /**
     * Null when no query scheme was set.
     */
    public Long getQuerSchemeId() {
        return querSchemeId;
    }

    public void setQuerSchemeId(Long querSchemeId) {
        this.querSchemeId = querSchemeId;
    }
}
