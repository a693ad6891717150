// Stand-in for the host platform's kd.bos.exception.KDBizException: not the platform itself, only the members this project calls.
package kd.bos.exception;

import kd.bos.dataentity.resource.ResManager;

/** A business error shown to the user. A plain message carries an error code with no code. */
public class KDBizException extends RuntimeException {
    private final ErrorCode errorCode;

    public KDBizException(String message) {
        super(message);
        this.errorCode = new ErrorCode(null, message);
    }

    /** The message is the error code's message with its "{i}" placeholders filled from the arguments. */
    public KDBizException(ErrorCode errorCode, Object... args) {
        super(ResManager.loadKDString(errorCode.getMessage(), errorCode.getCode(), null, args));
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
