package kd.fi.cal.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 计价方法 (accounttype of cost records, adjust bills and balances).
 * <p>
 * The code fixes only "D" (standard cost: every {@code accounttype = 'D'} literal). The other letters
 * are this project's combo values for the remaining methods; metadata and data use the same ones.
 * MOVE_ADD_AVERAGE and FIN_FOUT are the real-time methods, the others are settled at period end.
 */
public enum AccountTypeEnum {

    /** 月加权平均法 */
    ADD_AVERAGE("A", "月加权平均法", "AccountTypeEnum_0"),
    /** 实时移动加权平均法 */
    MOVE_ADD_AVERAGE("B", "实时移动加权平均法", "AccountTypeEnum_1"),
    /** 实时先进先出法 */
    FIN_FOUT("C", "先进先出计价法", "AccountTypeEnum_2"),
    /** 标准成本法 */
    STANDARDCOST("D", "标准成本法", "AccountTypeEnum_3"),
    /** 个别计价法 */
    SPECIAL_ACCT("E", "个别计价法", "AccountTypeEnum_4"),
    /** 期末先进先出法 */
    FIN_FOUT_PERIOD("F", "期末先进先出法", "AccountTypeEnum_5"),
    /** 期末移动加权平均法 */
    MOVE_WEIGHTED_AVERAGE("G", "期末移动加权平均法", "AccountTypeEnum_6");

    /**
     * Records store this letter, so changing it breaks the reading of existing data.
     */
    private final String value;
    private final String name;
    private final String resKey;

    AccountTypeEnum(String value, String name, String resKey) {
        this.value = value;
        this.name = name;
        this.resKey = resKey;
    }

    public String getValue() {
        return value;
    }

    /**
     * Display name of an account type value, or null when the value is no account type.
     */
    public static String getName(String value) {
        for (AccountTypeEnum type : values()) {
            // getName(null) returns null, because a null value equals no letter.
            if (type.value.equals(value)) {
                // The name is loaded in the current language on every call.
                return ResManager.loadKDString(type.name, type.resKey, "fi-cal-common");
            }
        }
        return null;
    }
}
