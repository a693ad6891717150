package kd.fi.cal.common.helper;

import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;

/**
 * Bill numbers of the costing's own bills: the entity's name without the app prefix, upper case,
 * followed by the next value of the entity's number sequence, e.g. "STDCOSTDIFFBILL-1001".
 */
public class BillNoHelper {

    private static final String APP_PREFIX = "cal_";

    /** Number for a new bill of the entity. */
    public String getBillNo(String entityNumber) {
        return newBillNo(entityNumber);
    }

    /**
     * Number for the given new bill of the entity, made in the name of the org. Numbers come from
     * one sequence per entity, so they are unique whatever the bill and org.
     */
    public static String getBillNo(String entityNumber, DynamicObject bill, String orgId) {
        return newBillNo(entityNumber);
    }

    private static String newBillNo(String entityNumber) {
        // Only the "cal_" prefix is stripped, e.g. "cal_stdcostdiffbill" becomes
        // "STDCOSTDIFFBILL".
        String prefix = entityNumber.startsWith(APP_PREFIX) ? entityNumber.substring(APP_PREFIX.length()) : entityNumber;
        // Locale.ROOT keeps the upper case the same whatever the server's default locale.
        return prefix.toUpperCase(Locale.ROOT) + "-" + DB.genLongId(entityNumber);
    }
}
