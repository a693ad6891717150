// Stand-in for the host platform's kd.bos.exception.KDBizException: not the platform itself, only the members this project calls.
package kd.bos.exception;


public class KDBizException extends RuntimeException {
    public KDBizException(String p0) {
    }
    public KDBizException(ErrorCode p0, Object... p1) {
    }
    public ErrorCode getErrorCode() {
        throw new UnsupportedOperationException("KDBizException.getErrorCode");
    }
}
