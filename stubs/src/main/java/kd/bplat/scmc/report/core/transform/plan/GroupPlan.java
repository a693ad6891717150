// Stand-in for the host platform's kd.bplat.scmc.report.core.transform.plan.GroupPlan: not the platform itself, only the members this project calls.
package kd.bplat.scmc.report.core.transform.plan;

import java.util.*;

public class GroupPlan {
    public GroupPlan(Set<String> p0, Set<String> p1) {
    }
}
