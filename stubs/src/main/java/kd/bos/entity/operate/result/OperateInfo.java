// Stand-in for the host platform's kd.bos.entity.operate.result.OperateInfo: not the platform itself, only the members this project calls.
package kd.bos.entity.operate.result;


public class OperateInfo implements IOperateInfo {
    public String getMessage() {
        throw new UnsupportedOperationException("OperateInfo.getMessage");
    }
}
