package kd.fi.cal.business.datacheck;

/**
 * Alarm level of a data-check item (value stored in cal_datacheck_task entryentity.level).
 */
public enum AlarmLevel {
    /** 提示: reported only. */
    TIP("1"),
    /** 警告: reported, the user may go on. */
    WARNING("2"),
    /** 禁止: a failed check stops the operation. */
    FORBID("3");

    /**
     * This text is stored in the level field, so changing a value breaks existing tasks.
     */
    private final String value;

    AlarmLevel(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** The level of the value, or null for an unknown value. */
    public static AlarmLevel getByValue(String value) {
        for (AlarmLevel level : values()) {
            // A null value matches no level, so getByValue(null) returns null.
            if (level.value.equals(value)) {
                return level;
            }
        }
        return null;
    }
}
