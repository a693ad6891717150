// Stand-in for the host platform's kd.bos.xdb.hint.HintCondition: not the platform itself, only the members this project calls.
package kd.bos.xdb.hint;

import java.util.Collection;
import kd.bos.xdb.sharding.sql.FilterType;

/** A sharding hint: which values of a field a statement touches. Held only; the stand-in's tables are not sharded. */
public class HintCondition {
    final String field;
    final FilterType type;
    final Collection<?> values;

    public HintCondition(String field, FilterType type, Collection values) {
        this.field = field;
        this.type = type;
        this.values = values;
    }
}
