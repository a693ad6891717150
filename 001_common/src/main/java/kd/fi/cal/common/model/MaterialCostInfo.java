package kd.fi.cal.common.model;

import java.math.BigDecimal;

/**
 * Standard cost of a material on one cost element / sub-element.
 */
public class MaterialCostInfo {

    private final Long elementId;
    private final Long subElementId;
    private final BigDecimal standardCost;

    /**
     * The ids are taken as long and boxed, so they are never null, and only the standard cost can
     * be.
     */
    public MaterialCostInfo(long elementId, long subElementId, BigDecimal standardCost) {
        this.elementId = elementId;
        this.subElementId = subElementId;
        this.standardCost = standardCost;
    }

    /**
     * elementId is stored, but only subElementId is readable here.
     */
    public Long getSubElementId() {
        return subElementId;
    }

    /** Unit standard cost on the sub-element. */
    public BigDecimal getStandardCost() {
        return standardCost;
    }
}
