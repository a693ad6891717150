// Stand-in for the host platform's kd.bos.servicehelper.operation.OperationServiceHelper: not the platform itself, only the members this project calls.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;

public class OperationServiceHelper {
    public static OperationResult executeOperate(String p0, String p1, Object[] p2) {
        throw new UnsupportedOperationException("OperationServiceHelper.executeOperate");
    }
    public static OperationResult executeOperate(String p0, String p1, Object[] p2, OperateOption p3) {
        throw new UnsupportedOperationException("OperationServiceHelper.executeOperate");
    }
}
