package kd.fi.cal.common.helper;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Merge settings of standard cost difference bills (cal_diffgroupsetting). An enabled setting applies to
 * the difference bills of its bill form (bizentityobject) and business type (biztype), an empty value
 * matching any, and names in groupdims (comma separated field keys of cal_stdcostdiffbill) the dimensions
 * by which those bills' entries are merged into difference merge bills (cal_costdiffgroupbill), on top of
 * the default dimensions.
 */
public class CalDiffGroupSettingHelper {
    private static final String ENTITY = "cal_diffgroupsetting";
    /** Dimensions every merge bill is split by. */
    private static final String[] DEFAULT_GROUP_DIMS = {"calorg", "costaccount", "period", "currency", "material"};
    /** Amounts of the difference entries that a merge bill adds up. */
    private static final List<String> AMOUNT_FIELDS = Arrays.asList("adjustamt", "diff_g", "diff_h", "diff_k",
            "diff_m", "diff_p", "diff_q", "diff_r", "diff_s", "diff_t", "diff_c", "diff_w", "diff_x", "diff_y");

    /**
     * Enabled settings (id, bizentityobject, biztype, groupdims) in id order.
     *
     * @param filter further condition on the settings, null for all
     */
    public static DynamicObjectCollection getAllEnableSetting(QFilter filter) {
        QFilter enable = new QFilter("enable", "=", true);
        // A null filter leaves only the enable condition.
        QFilter[] filters = filter == null ? enable.toArray() : new QFilter[]{enable, filter};
        // Settings come in id order, which sets the order of the dimensions collected from them.
        return QueryServiceHelper.query(ENTITY, "id,bizentityobject,biztype,groupdims", filters, "id");
    }

    /**
     * Fields the difference rows need for matching and merging: the default dimensions, the dimensions
     * of every enabled setting, the business type and the create type.
     */
    public Set<String> getAllEnableGroupDims() {
        Set<String> dims = new LinkedHashSet<>(Arrays.asList(DEFAULT_GROUP_DIMS));
        // Business type and create type are read for matching settings but are not default merge
        // dimensions.
        dims.add("biztype");
        dims.add("createtype");
        for (DynamicObject setting : getAllEnableSetting(null)) {
            // Repeated dimensions collapse: defaults first, then each setting's new ones.
            dims.addAll(splitDims(setting.getString("groupdims")));
        }
        return dims;
    }

    public static List<String> getAmountFields() {
        // The shared constant list: fixed size, and set() would change it for every caller.
        return AMOUNT_FIELDS;
    }

    /** The setting's dimensions followed by the default ones it lacks, comma separated. */
    public static String AddDefaultGroupDims(String groupDims) {
        Set<String> dims = splitDims(groupDims);
        // E.g. "material,lot" gives "material,lot,calorg,costaccount,period,currency".
        dims.addAll(Arrays.asList(DEFAULT_GROUP_DIMS));
        return String.join(",", dims);
    }

    private static Set<String> splitDims(String groupDims) {
        Set<String> dims = new LinkedHashSet<>(16);
        if (groupDims != null) {
            // Pieces are trimmed and blank ones dropped, e.g. "lot, ,project" gives lot and
            // project; null gives an empty set.
            for (String dim : groupDims.split(",")) {
                if (!dim.trim().isEmpty()) {
                    dims.add(dim.trim());
                }
            }
        }
        return dims;
    }
}
