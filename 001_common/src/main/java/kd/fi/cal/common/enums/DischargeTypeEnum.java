package kd.fi.cal.common.enums;

/**
 * 冲回方式 (dischargetype) of estimated cost records.
 */
public enum DischargeTypeEnum {

    /** 单到冲回 */
    BILLCOMECLEAR("A");

    /**
     * Stored in dischargetype; existing records keep this letter.
     */
    private final String value;

    DischargeTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
