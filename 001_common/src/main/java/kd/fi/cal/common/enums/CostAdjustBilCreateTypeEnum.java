package kd.fi.cal.common.enums;

/**
 * 处理标识 (createtype) of cost adjust bills and standard cost difference bills.
 * <p>
 * "C1" is fixed by the code (the reports skip it as the bill booked by a standard cost change).
 * "B"/"U" are the purchase estimate adjustments the estimate reports read; the other letters are
 * this project's combo values, used the same way by metadata and data.
 */
public enum CostAdjustBilCreateTypeEnum {

    /** 业务单据同步生成 */
    BILL_SYNC("A"),
    /** 采购调整暂估 */
    PUR_ADJUSTESTIMATE("B"),
    /** 采购核销 */
    PUR_WIRTEOFF("U"),
    /** 委外核销 */
    OM_WRITEOFF("H"),
    /** 费用分摊 */
    FEE_SHARE("E"),
    /** 费用暂估 */
    FEE_ESTIMATE("F"),
    /** 费用分摊暂估冲回 */
    FEE_SHARE_RUSH_BACK("R"),
    /** 出库核算前期间调整 */
    CAL_OUT_BEFORE_PERIOD("P"),
    /** 标准成本变更 (记账生成的差异结转单) */
    STAND_CHANGE("C1");

    /**
     * Values are stored in createtype and matched by report literals. Changing one, above all
     * "C1", "B" or "U", breaks those matches and existing bills.
     */
    private final String value;

    CostAdjustBilCreateTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
