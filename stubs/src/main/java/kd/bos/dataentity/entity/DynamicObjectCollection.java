// Stand-in for the host platform's kd.bos.dataentity.entity.DynamicObjectCollection: not the platform itself, only the members this project calls.
package kd.bos.dataentity.entity;

import java.util.*;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** The rows of an entry or multi-reference of an owner object, or a plain list of objects. */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private final DynamicObjectType itemType;
    private final DynamicObject owner;
    /** The ids of the rows that a load brought when it brought only some of them (null: all); a save deletes only these when gone. */
    public Set<Object> loadedIds;

    public DynamicObjectCollection() {
        this(null, null);
    }

    DynamicObjectCollection(DynamicObjectType itemType, DynamicObject owner) {
        this.itemType = itemType;
        this.owner = owner;
    }

    /** Adds a new row of the item type. */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(itemType);
        add(row);
        return row;
    }

    @Override
    public boolean add(DynamicObject row) {
        if (owner != null) {
            row.parent = owner;
        }
        return super.add(row);
    }

    @Override
    public boolean addAll(Collection<? extends DynamicObject> rows) {
        rows.forEach(this::add);
        return !rows.isEmpty();
    }

    public int getRowCount() {
        return size();
    }
}
