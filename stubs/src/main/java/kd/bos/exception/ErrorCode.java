// Stand-in for the host platform's kd.bos.exception.ErrorCode: not the platform itself, only the members this project calls.
package kd.bos.exception;

/** An error code and its message (the message may hold "{i}" placeholders). */
public class ErrorCode implements java.io.Serializable {
    private final String code;
    private final String message;

    public ErrorCode(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
