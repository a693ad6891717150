package kd.fi.cal.report.newreport.base;

/**
 * Value type of an auxiliary property definition (the valuetype combo of bd_auxproperty), which
 * decides where the property's values come from. The code compares only getValue() with the
 * stored string, so the codes are this project's own.
 */
public enum CalAuxPtyValueTypeEnum {

    /** Values are rows of the base data entity named by the property's valuesource. */
    BASEDATA("1"),
    /** Values are assistant data details of the property's assistanttype. */
    ASSISTDATA("2"),
    /** Values are typed in as text. */
    BYHANDINPUT("3");

    /**
     * Stored valuetype code; name() and ordinal() do not match it.
     */
    private final String value;

    CalAuxPtyValueTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
