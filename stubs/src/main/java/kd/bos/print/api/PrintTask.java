// Stand-in for the host platform's kd.bos.print.api.PrintTask: not the platform itself, only the members this project calls.
package kd.bos.print.api;


public class PrintTask {
    public PrintTask() {
    }
    public void setFormId(String p0) {
        throw new UnsupportedOperationException("PrintTask.setFormId");
    }
    public void setPageId(String p0) {
        throw new UnsupportedOperationException("PrintTask.setPageId");
    }
    public void setPrintType(String p0) {
        throw new UnsupportedOperationException("PrintTask.setPrintType");
    }
    public void setTplId(String p0) {
        throw new UnsupportedOperationException("PrintTask.setTplId");
    }
}
