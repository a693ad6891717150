/*
 * Plain carrier of one sub-element line's imported figures: seven BigDecimal values, each null
 * until its setter is called.
 */
package kd.fi.cal.common.model;

import java.math.BigDecimal;

/**
 * Imported values of one cost sub-element line of an initial bill entry.
 */
public class InitCalSubEntryInfo {

    /** 单价 */
    private BigDecimal price;
    /** 金额 */
    private BigDecimal amount;
    /** 差异 */
    private BigDecimal costdiff;
    /** 本年收入成本 */
    private BigDecimal yearincost;
    /** 本年收入差异 */
    private BigDecimal yearincostdiff;
    /** 本年发出成本 */
    private BigDecimal yearissuecost;
    /** 本年发出差异 */
    private BigDecimal yearissuecostdiff;

    /**
     * Nothing here derives price from amount or checks one against the other; each is stored as
     * given.
     */
    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    /**
     * Returns null when no difference was set; calling add on that null throws
     * NullPointerException, so sum it only after a null check.
     */
    public BigDecimal getCostdiff() {
        return costdiff;
    }

    public void setCostdiff(BigDecimal costdiff) {
        this.costdiff = costdiff;
    }

    /**
     * The year-to-date receipt and issue figures and their differences are four separate fields;
     * none is computed from the others here.
     */
    public BigDecimal getYearincost() {
        return yearincost;
    }

    public void setYearincost(BigDecimal yearincost) {
        this.yearincost = yearincost;
    }

    public BigDecimal getYearincostdiff() {
        return yearincostdiff;
    }

    public void setYearincostdiff(BigDecimal yearincostdiff) {
        this.yearincostdiff = yearincostdiff;
    }

    public BigDecimal getYearissuecost() {
        return yearissuecost;
    }

    public void setYearissuecost(BigDecimal yearissuecost) {
        this.yearissuecost = yearissuecost;
    }

    public BigDecimal getYearissuecostdiff() {
        return yearissuecostdiff;
    }

    public void setYearissuecostdiff(BigDecimal yearissuecostdiff) {
        this.yearissuecostdiff = yearissuecostdiff;
    }
}
