package kd.fi.cal.common.helper;

import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;

/** Filters of the multi-select base data fields (F7) of the costing forms. */
public class MulSelectBasisHelper {

    private MulSelectBasisHelper() {
    }

    /** Only audited base data (status C). */
    public static QFilter auditFilter() {
        // Each call returns a new filter, so one caller adding conditions does not affect another
        // caller.
        return new QFilter("status", QCP.equals, "C");
    }
}
