// Stand-in for the host platform's kd.bos.servicehelper.workflow.EventServiceHelper: not the platform itself, only the members this project calls.
package kd.bos.servicehelper.workflow;


public class EventServiceHelper {
    public static void triggerEventSubscribe(String p0, String p1) {
        throw new UnsupportedOperationException("EventServiceHelper.triggerEventSubscribe");
    }
}
