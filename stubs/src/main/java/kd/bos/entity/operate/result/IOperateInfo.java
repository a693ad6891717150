// Stand-in for the host platform's kd.bos.entity.operate.result.IOperateInfo: not the platform itself, only the members this project calls.
package kd.bos.entity.operate.result;


public interface IOperateInfo {
    default String getMessage() {
        throw new UnsupportedOperationException("IOperateInfo.getMessage");
    }
    default Object getPkValue() {
        throw new UnsupportedOperationException("IOperateInfo.getPkValue");
    }
}
