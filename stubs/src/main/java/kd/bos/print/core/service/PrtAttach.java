// Stand-in for the host platform's kd.bos.print.core.service.PrtAttach: not the platform itself, only the members this project calls.
package kd.bos.print.core.service;

import java.util.*;

/** The result of a print job: its task id and the files made. */
public class PrtAttach implements java.io.Serializable {
    private final String taskId;
    private final List<AttachDetail> attachDetail = new ArrayList<>();

    public PrtAttach(String taskId) {
        this.taskId = taskId;
    }
    public List<AttachDetail> getAttachDetail() {
        return attachDetail;
    }
    public String getTaskId() {
        return taskId;
    }
    /** One printed file. */
    public static class AttachDetail implements java.io.Serializable {
        private final String attachId;

        public AttachDetail(String attachId) {
            this.attachId = attachId;
        }
        public String getAttachId() {
            return attachId;
        }
    }
}
