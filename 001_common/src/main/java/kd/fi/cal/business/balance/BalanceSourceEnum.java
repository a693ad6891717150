package kd.fi.cal.business.balance;

/**
 * What caused a balance refresh.
 */
public enum BalanceSourceEnum {
    /** Costs of cost records changed through the cost update interfaces. */
    COST_UPDATE_INTERFACE
}
