// Stand-in for the host platform's kd.bos.xdb.hint.HintCondition: not the platform itself, only the members this project calls.
package kd.bos.xdb.hint;

import java.util.*;
import kd.bos.xdb.sharding.sql.FilterType;

public class HintCondition {
    public HintCondition(String p0, FilterType p1, Collection p2) {
    }
}
