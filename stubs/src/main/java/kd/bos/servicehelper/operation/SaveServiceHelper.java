// Stand-in for the host platform's kd.bos.servicehelper.operation.SaveServiceHelper: not the platform itself, only the members this project calls.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;

public class SaveServiceHelper {
    public static DynamicObject[] save(DynamicObject[] p0) {
        throw new UnsupportedOperationException("SaveServiceHelper.save");
    }
}
