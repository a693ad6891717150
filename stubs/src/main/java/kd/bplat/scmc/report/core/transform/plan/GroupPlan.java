// Stand-in for the host platform's kd.bplat.scmc.report.core.transform.plan.GroupPlan: not the platform itself, only the members this project calls.
package kd.bplat.scmc.report.core.transform.plan;

import java.util.*;

/** Group the report data by the key columns, summing the quantity columns. The sets are copied when made. */
public class GroupPlan {
    private final Set<String> keyCols;
    private final Set<String> qtyCols;

    public GroupPlan(Set<String> keyCols, Set<String> qtyCols) {
        this.keyCols = new LinkedHashSet<>(keyCols);
        this.qtyCols = new LinkedHashSet<>(qtyCols);
    }

    public Set<String> getKeyCols() {
        return keyCols;
    }

    public Set<String> getQtyCols() {
        return qtyCols;
    }
}
