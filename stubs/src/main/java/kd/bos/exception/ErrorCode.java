// Stand-in for the host platform's kd.bos.exception.ErrorCode: not the platform itself, only the members this project calls.
package kd.bos.exception;


public class ErrorCode {
    public ErrorCode(String p0, String p1) {
    }
    public String getCode() {
        throw new UnsupportedOperationException("ErrorCode.getCode");
    }
}
