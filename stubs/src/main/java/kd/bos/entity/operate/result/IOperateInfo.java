// Stand-in for the host platform's kd.bos.entity.operate.result.IOperateInfo: not the platform itself, only the members this project calls.
package kd.bos.entity.operate.result;

/** One message of an operation, about one object. */
public interface IOperateInfo {
    String getMessage();

    Object getPkValue();
}
