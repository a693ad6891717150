package kd.fi.cal.business.datacheck;

import java.util.ArrayList;
import java.util.List;

/**
 * A data-check task: the plan that asks for it (plan id and type), the check task (cal_datacheck_task), the
 * org and cost account names it covers, its purpose and its check items.
 */
public class DataCheckTask {

    /**
     * Entries keep the order they were added in; the executor writes the result rows in this
     * order.
     */
    private final List<DataCheckTaskEntry> entries = new ArrayList<>(16);
    private Long planId;
    private String planType;
    private Long taskId;
    /**
     * Stored as text and copied to the result as it is; it is not looked up.
     */
    private String calorg;
    private String costaccount;
    private String purpose;

    public void addDataCheckTaskEntry(DataCheckTaskEntry entry) {
        entries.add(entry);
    }

    /**
     * Returns the live list, so changes made through it alter the task.
     */
    public List<DataCheckTaskEntry> getEntries() {
        return entries;
    }

    public Long getPlanId() {
        return planId;
    }

    public void setPlanId(Long planId) {
        this.planId = planId;
    }

    public String getPlanType() {
        return planType;
    }

    public void setPlanType(String planType) {
        this.planType = planType;
    }

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public String getCalorg() {
        return calorg;
    }

    public void setCalorg(String calorg) {
        this.calorg = calorg;
    }

    public String getCostaccount() {
        return costaccount;
    }

    public void setCostaccount(String costaccount) {
        this.costaccount = costaccount;
    }

    public String getPurpose() {
        return purpose;
    }

    public void setPurpose(String purpose) {
        this.purpose = purpose;
    }
}
