// Stand-in for the host platform's kd.bos.dataentity.OperateOption: not the platform itself, only the members this project calls.
package kd.bos.dataentity;


public class OperateOption {
    public static OperateOption create() {
        throw new UnsupportedOperationException("OperateOption.create");
    }
    public void setVariableValue(String p0, String p1) {
        throw new UnsupportedOperationException("OperateOption.setVariableValue");
    }
}
