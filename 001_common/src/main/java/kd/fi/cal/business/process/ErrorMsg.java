package kd.fi.cal.business.process;

/**
 * An error raised for one bill while processing it.
 */
public class ErrorMsg {

    private final String errorMsg;

    public ErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    @Override
    public String toString() {
        // Returns the bare message, so errors print or join without extra text.
        return errorMsg;
    }
}
