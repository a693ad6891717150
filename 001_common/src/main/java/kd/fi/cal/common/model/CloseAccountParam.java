/*
 * Input bean of one close run: every field starts null and is set through its setter, and each
 * getter hands back exactly the object that was set, with no checks, defaults or copies.
 */
package kd.fi.cal.common.model;

import java.util.Date;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * Close (关账) of one owner up to a date.
 */
public class CloseAccountParam {

    /** 货主组织 */
    private DynamicObject owner;
    /** 关账日期 */
    private Date closeDate;
    /** 上一关账日期 */
    private Date lastCloseDate;
    /** 检查项: 报表类型 -> 检查项id -> 等级 */
    private Map<String, Map<Long, String>> checkItems;
    /** 是否更新暂存单据 */
    private Boolean updateSaveBill;
    /** 是否更新提交单据 */
    private Boolean updateSubmitBill;
    /** 查询方案 */
    private Long querySchemeId;

    /**
     * Returns the same DynamicObject that was set, so edits made through it are seen by every
     * other holder.
     */
    public DynamicObject getOwner() {
        return owner;
    }

    public void setOwner(DynamicObject owner) {
        this.owner = owner;
    }

    public Date getCloseDate() {
        return closeDate;
    }

    public void setCloseDate(Date closeDate) {
        this.closeDate = closeDate;
    }

    /**
     * Nothing here checks that this date lies before closeDate; both are kept exactly as given.
     */
    public Date getLastCloseDate() {
        return lastCloseDate;
    }

    public void setLastCloseDate(Date lastCloseDate) {
        this.lastCloseDate = lastCloseDate;
    }

    /**
     * The outer and inner maps are stored as passed, so later changes by the caller show up here.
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

    public Long getQuerySchemeId() {
        return querySchemeId;
    }

    public void setQuerySchemeId(Long querySchemeId) {
        this.querySchemeId = querySchemeId;
    }
}
