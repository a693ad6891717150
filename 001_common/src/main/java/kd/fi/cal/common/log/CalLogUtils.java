package kd.fi.cal.common.log;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.TimeServiceHelper;

/**
 * Application log of the costing: who did which operation on which form, in which org.
 */
public class CalLogUtils {

    private static final Log logger = LogFactory.getLog(CalLogUtils.class);

    private CalLogUtils() {
    }

    /** Builds the log entry of an operation done now by the current user. */
    public static CalAppLog buildCalAppLog(String formId, String opName, String opDescription, long orgId) {
        CalAppLog log = new CalAppLog();
        log.formId = formId;
        log.opName = opName;
        log.opDescription = opDescription;
        log.orgId = orgId;
        // The user is the current user of the request context.
        log.userId = RequestContext.get().getCurrUserId();
        // The time comes from the platform's time service, not the local clock.
        log.opTime = TimeServiceHelper.now();
        return log;
    }

    /** Writes a log entry. */
    public static void addLog(CalAppLog log) {
        // The entry is written only to the server log at info level. Nothing is stored here.
        logger.info("[applog] form={}, op={}, org={}, user={}, time={}: {}", log.formId, log.opName, log.orgId,
                log.userId, log.opTime, log.opDescription);
    }

    /** One application log entry. */
    public static class CalAppLog {
        /**
         * The fields are private with no accessors, so only CalLogUtils reads and sets them.
         */
        private String formId;
        private String opName;
        private String opDescription;
        private long orgId;
        private long userId;
        private Date opTime;
    }
}
