package kd.fi.cal.common.model;

/**
 * Why a business bill was not synchronised into a cal bill: an error code ("3" settings of the
 * cost account, "4" synchronisation stopped) and the message.
 */
public class SynBillErrInfo {

    private final String code;
    private final String msg;

    /**
     * Both values are final and stored as given. The code is a String, so compare it with equals,
     * for example against "3".
     */
    public SynBillErrInfo(String code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public String getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
