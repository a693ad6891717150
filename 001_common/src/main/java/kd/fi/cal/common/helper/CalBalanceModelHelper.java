package kd.fi.cal.common.helper;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

/**
 * The balance model: the new one (cal_bal, one row per balance dimension and cost element) or the
 * old one (cal_balance with its detail cal_balance_detail), chosen by the common setting's
 * isnewbalance switch, and the dimension fields that key a balance row.
 */
public class CalBalanceModelHelper {

    /** Standard dimensions of a balance row. */
    private static final String[] DIM_FIELDS = { "costaccount", "storageorgunit", "material", "mversion", "assist",
            "lot", "warehouse", "location", "ownertype", "owner", "invtype", "invstatus", "project", "tracknumber",
            "configuredcode" };

    /** Whether the new balance model (cal_bal) is in use. */
    public static boolean isNewBalance() {
        return CommonSettingHelper.getSettingObj().getBoolean("isnewbalance");
    }

    /**
     * Balance dimension fields, comma separated.
     *
     * @param withExDims also list the extension dimensions
     */
    public static String getDimFields(boolean withExDims) {
        // Both forms keep the declared order, costaccount first.
        return String.join(",", withExDims ? getAllDimField() : getDimField());
    }

    /** Standard and extension dimension fields, as a new set the caller may change. */
    public static Set<String> getAllDimField() {
        // getDimField returns a new set, so adding here does not touch DIM_FIELDS.
        Set<String> dims = getDimField();
        dims.addAll(getExDimField());
        return dims;
    }

    /** Standard dimension fields, as a new set. */
    public static Set<String> getDimField() {
        // A new set each call, so callers may remove fields, as BalanceDistinctValidatorHelper
        // does with costaccount.
        return new LinkedHashSet<>(Arrays.asList(DIM_FIELDS));
    }

    /** Extension fields of cost records that the balance entity in use also has. */
    public static Set<String> getExDimField() {
        // Which fields count depends on the balance model in use at the time of the call.
        MainEntityType balType = EntityMetadataCache.getDataEntityType(isNewBalance() ? "cal_bal" : "cal_balance");
        Set<String> exDims = new LinkedHashSet<>(16);
        for (String exField : CommonSettingHelper.getExFieldSet()) {
            // An extension field the balance entity lacks is left out.
            if (balType.findProperty(exField) != null) {
                exDims.add(exField);
            }
        }
        return exDims;
    }
}
