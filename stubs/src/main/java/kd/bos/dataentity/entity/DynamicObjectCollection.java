// Stand-in for the host platform's kd.bos.dataentity.entity.DynamicObjectCollection: not the platform itself, only the members this project calls.
package kd.bos.dataentity.entity;

import java.util.*;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    public DynamicObjectCollection() {
    }
    public DynamicObject addNew() {
        throw new UnsupportedOperationException("DynamicObjectCollection.addNew");
    }
    public int getRowCount() {
        throw new UnsupportedOperationException("DynamicObjectCollection.getRowCount");
    }
}
