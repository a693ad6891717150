// Stand-in for the host platform's kd.bos.servicehelper.operation.SaveServiceHelper: not the platform itself, only the members this project calls.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.EntityStore;

public class SaveServiceHelper {
    /** Inserts or updates the objects with their entries; new objects and entry rows get ids. Returns the objects. */
    public static DynamicObject[] save(DynamicObject[] objects) {
        EntityStore.save(objects);
        return objects;
    }
}
