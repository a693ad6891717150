// Stand-in for the host platform's kd.bos.servicehelper.operation.DeleteServiceHelper: not the platform itself, only the members this project calls.
package kd.bos.servicehelper.operation;

import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
    public static void delete(String p0, QFilter[] p1) {
        throw new UnsupportedOperationException("DeleteServiceHelper.delete");
    }
}
