// Stand-in for the host platform's kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection: not the platform itself, only the members this project calls.
package kd.bos.dataentity.metadata.clr;

import java.util.*;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/** The properties of a type, in declaration order, also found by name: the exact name first, else ignoring case. */
public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {
    private final Map<String, IDataEntityProperty> byName = new HashMap<>();
    private final Map<String, IDataEntityProperty> byLowerName = new HashMap<>();

    @Override
    public boolean add(IDataEntityProperty p) {
        byName.put(p.getName(), p);
        byLowerName.putIfAbsent(p.getName().toLowerCase(), p);
        return super.add(p);
    }

    public boolean containsKey(String name) {
        return get(name) != null;
    }

    public IDataEntityProperty get(String name) {
        IDataEntityProperty p = byName.get(name);
        return p != null || name == null ? p : byLowerName.get(name.toLowerCase());
    }
}
