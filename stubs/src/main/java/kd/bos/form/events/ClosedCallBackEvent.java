// Stand-in for the host platform's kd.bos.form.events.ClosedCallBackEvent: not the platform itself, only the members this project calls.
package kd.bos.form.events;

/** Raised in the opener when a form opened with a CloseCallBack returns. */
public class ClosedCallBackEvent extends java.util.EventObject {
    private final String actionId;
    private final Object returnData;

    public ClosedCallBackEvent(Object source, String actionId, Object returnData) {
        super(source);
        this.actionId = actionId;
        this.returnData = returnData;
    }
    public String getActionId() {
        return actionId;
    }
    public Object getReturnData() {
        return returnData;
    }
}
