// Stand-in for the host platform's kd.bos.print.core.service.PrtAttach: not the platform itself, only the members this project calls.
package kd.bos.print.core.service;

import java.util.*;

public class PrtAttach {
    public List<AttachDetail> getAttachDetail() {
        throw new UnsupportedOperationException("PrtAttach.getAttachDetail");
    }
    public String getTaskId() {
        throw new UnsupportedOperationException("PrtAttach.getTaskId");
    }
    public static class AttachDetail {
        public String getAttachId() {
            throw new UnsupportedOperationException("AttachDetail.getAttachId");
        }
    }
}
