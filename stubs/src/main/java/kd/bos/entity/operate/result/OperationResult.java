// Stand-in for the host platform's kd.bos.entity.operate.result.OperationResult: not the platform itself, only the members this project calls.
package kd.bos.entity.operate.result;

import java.util.*;

/** The outcome of an operation: the ids it was done on and the errors; it succeeded when there is no error. */
public class OperationResult {
    private final List<Object> successPkIds;
    private final List<IOperateInfo> errors;

    public OperationResult(List<Object> successPkIds, List<IOperateInfo> errors) {
        this.successPkIds = successPkIds;
        this.errors = errors;
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return errors;
    }

    /** The error messages, one a line; empty on success. */
    public String getMessage() {
        StringJoiner j = new StringJoiner("\n");
        errors.forEach(e -> j.add(e.getMessage()));
        return j.toString();
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public boolean isSuccess() {
        return errors.isEmpty();
    }
}
