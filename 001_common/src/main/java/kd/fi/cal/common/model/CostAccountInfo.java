package kd.fi.cal.common.model;

/**
 * Costing settings of a cost account used when synchronising bills.
 */
public class CostAccountInfo {

    /**
     * All fields are final, so the settings are fixed at construction.
     */
    private final boolean enableStd;
    private final boolean calBySubElement;
    private final long costTypeId;
    private final String costTypeName;

    /**
     * The two leading booleans are positional, so swapping enableStd and calBySubElement still
     * compiles.
     */
    public CostAccountInfo(boolean enableStd, boolean calBySubElement, long costTypeId, String costTypeName) {
        this.enableStd = enableStd;
        this.calBySubElement = calBySubElement;
        this.costTypeId = costTypeId;
        this.costTypeName = costTypeName;
    }

    /** Whether the account uses standard cost. */
    public boolean isEnableStd() {
        return enableStd;
    }

    /** Whether the account calculates by cost element. */
    public boolean isCalBySubElement() {
        return calBySubElement;
    }
}
