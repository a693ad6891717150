// Stand-in for the host platform's kd.bplat.scmc.report.util.ReportUtil: not the platform itself, only the members this project calls.
package kd.bplat.scmc.report.util;

import java.util.*;
import java.util.function.Predicate;
import kd.bplat.scmc.report.conf.BigTableColConf;
import kd.bplat.scmc.report.conf.ReportConf;

public class ReportUtil {
    /** The names of the report's big-table columns that match, in configuration order, as a new mutable set. */
    public static Set<String> filterBigtableCols(ReportConf conf, Predicate<BigTableColConf> filter) {
        Set<String> cols = new LinkedHashSet<>();
        for (BigTableColConf col : conf.getBigTableColConf()) {
            if (filter.test(col)) {
                cols.add(col.getCol());
            }
        }
        return cols;
    }
}
