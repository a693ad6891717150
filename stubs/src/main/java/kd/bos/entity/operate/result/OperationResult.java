// Stand-in for the host platform's kd.bos.entity.operate.result.OperationResult: not the platform itself, only the members this project calls.
package kd.bos.entity.operate.result;

import java.util.*;

public class OperationResult {
    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        throw new UnsupportedOperationException("OperationResult.getAllErrorOrValidateInfo");
    }
    public String getMessage() {
        throw new UnsupportedOperationException("OperationResult.getMessage");
    }
    public List<Object> getSuccessPkIds() {
        throw new UnsupportedOperationException("OperationResult.getSuccessPkIds");
    }
    public boolean isSuccess() {
        throw new UnsupportedOperationException("OperationResult.isSuccess");
    }
}
