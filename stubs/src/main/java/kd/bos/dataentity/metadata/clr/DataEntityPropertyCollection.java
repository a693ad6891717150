// Stand-in for the host platform's kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection: not the platform itself, only the members this project calls.
package kd.bos.dataentity.metadata.clr;

import java.util.*;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/** The properties of a type, in declaration order, also found by name. */
public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {
    private final Map<String, IDataEntityProperty> byName = new HashMap<>();

    @Override
    public boolean add(IDataEntityProperty p) {
        byName.put(p.getName(), p);
        return super.add(p);
    }

    public boolean containsKey(String name) {
        return byName.containsKey(name);
    }

    public IDataEntityProperty get(String name) {
        return byName.get(name);
    }
}
