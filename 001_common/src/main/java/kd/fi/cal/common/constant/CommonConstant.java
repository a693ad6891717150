package kd.fi.cal.common.constant;

/**
 * Constants shared by the costing.
 */
public class CommonConstant {

    /**
     * 核销类别: 实际费用分摊 (writeofftype of fee share records). Id of a preset record of the
     * write-off type; the preset data uses the same id.
     */
    public static final Long HXLB_ACTUALFEE_SHARE = 1L;

    /**
     * Constants only; the private constructor stops instantiation.
     */
    private CommonConstant() {
    }
}
