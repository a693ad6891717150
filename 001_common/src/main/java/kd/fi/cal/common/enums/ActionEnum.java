package kd.fi.cal.common.enums;

/**
 * Actions that reach the costing side: the operation keys of business bills (audit, submit, ...)
 * and the costing's own actions, as written to the sync logs (actionname) and used as lock actions.
 */
public enum ActionEnum {

    AUDIT("audit"),
    UN_AUDIT("unaudit"),
    SUBMIT("submit"),
    UN_SUBMIT("unsubmit"),
    /** 新费用分摊 */
    FEESHARE_NEW("feesharenew"),
    /** 应付反重估 (delete purchase re-estimate adjust bills) */
    UN_REESTIMATE("unreestimate"),
    /** 采购反核销 */
    PUR_UN_WRITEOFF("purunwriteoff");

    /**
     * Values are written to sync logs and lock actions as they are. Changing one leaves old log
     * rows under the old text.
     */
    private final String value;

    ActionEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
