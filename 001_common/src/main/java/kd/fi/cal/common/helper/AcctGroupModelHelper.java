package kd.fi.cal.common.helper;

/**
 * The accounting group model: the new one (cal_account_grouprecord, groups of cost records across
 * cost accounts) or the old one (cal_bizgrouprecord), chosen by the common setting's
 * isnewgroupmodel switch.
 */
public class AcctGroupModelHelper {

    /**
     * Only static members; not meant to be instantiated.
     */
    private AcctGroupModelHelper() {
    }

    /** Whether the new accounting group model is in use. */
    public static boolean isNewGroupModel() {
        return CommonSettingHelper.getSettingObj().getBoolean("isnewgroupmodel");
    }
}
