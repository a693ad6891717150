package kd.fi.cal.common.enums;

/**
 * 调整方式 (difftype) of cost adjust bills, also the settle option (createtype) of initial bill entries.
 * "B" (直接反映差异, actual cost) is fixed by the reports' literals; "A" is this project's value for
 * the order difference.
 */
public enum CostAdjustBillDiffTypeEnum {

    /** 订单差异 */
    ORDER_DIFF("A"),
    /** 实际成本 (直接反映差异) */
    ACT_COST("B");

    /**
     * Values are stored in difftype and createtype; "B" must match the reports' literals.
     */
    private final String value;

    CostAdjustBillDiffTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
