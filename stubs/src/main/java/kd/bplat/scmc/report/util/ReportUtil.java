// Stand-in for the host platform's kd.bplat.scmc.report.util.ReportUtil: not the platform itself, only the members this project calls.
package kd.bplat.scmc.report.util;

import java.util.*;
import kd.bplat.scmc.report.conf.BigTableColConf;
import kd.bplat.scmc.report.conf.ReportConf;

public class ReportUtil {
    public static Set<String> filterBigtableCols(ReportConf p0, java.util.function.Predicate<BigTableColConf> p1) {
        throw new UnsupportedOperationException("ReportUtil.filterBigtableCols");
    }
}
