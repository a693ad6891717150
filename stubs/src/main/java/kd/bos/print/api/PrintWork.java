// Stand-in for the host platform's kd.bos.print.api.PrintWork: not the platform itself, only the members this project calls.
package kd.bos.print.api;

import java.util.*;

public class PrintWork {
    public PrintWork() {
    }
    public void setPageId(String p0) {
        throw new UnsupportedOperationException("PrintWork.setPageId");
    }
    public void setPageNumType(String p0) {
        throw new UnsupportedOperationException("PrintWork.setPageNumType");
    }
    public void setPrintLang(String p0) {
        throw new UnsupportedOperationException("PrintWork.setPrintLang");
    }
    public void setTaskList(List<PrintTask> p0) {
        throw new UnsupportedOperationException("PrintWork.setTaskList");
    }
}
