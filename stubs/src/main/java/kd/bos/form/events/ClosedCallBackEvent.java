// Stand-in for the host platform's kd.bos.form.events.ClosedCallBackEvent: not the platform itself, only the members this project calls.
package kd.bos.form.events;


public class ClosedCallBackEvent extends java.util.EventObject {
    public ClosedCallBackEvent(Object source) {
        super(source);
    }
    public String getActionId() {
        throw new UnsupportedOperationException("ClosedCallBackEvent.getActionId");
    }
    public Object getReturnData() {
        throw new UnsupportedOperationException("ClosedCallBackEvent.getReturnData");
    }
}
