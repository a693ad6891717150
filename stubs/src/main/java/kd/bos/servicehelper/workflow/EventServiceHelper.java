// Stand-in for the host platform's kd.bos.servicehelper.workflow.EventServiceHelper: not the platform itself, only the members this project calls.
package kd.bos.servicehelper.workflow;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/** Business events for subscribers. The stand-in has no subscribers: a raised event is only logged. */
public class EventServiceHelper {
    private static final Log LOG = LogFactory.getLog(EventServiceHelper.class);

    public static void triggerEventSubscribe(String eventNumber, String jsonParams) {
        LOG.info("event {} raised: {}", eventNumber, jsonParams);
    }
}
