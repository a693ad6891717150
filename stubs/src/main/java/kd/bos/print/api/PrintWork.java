// Stand-in for the host platform's kd.bos.print.api.PrintWork: not the platform itself, only the members this project calls.
package kd.bos.print.api;

import java.util.*;

/** A print job: its tasks, language and page numbering. */
public class PrintWork implements java.io.Serializable {
    private String pageId;
    private String pageNumType;
    private String printLang;
    private List<PrintTask> taskList = new ArrayList<>();

    public PrintWork() {
    }
    public void setPageId(String pageId) {
        this.pageId = pageId;
    }
    public void setPageNumType(String pageNumType) {
        this.pageNumType = pageNumType;
    }
    public void setPrintLang(String printLang) {
        this.printLang = printLang;
    }
    public List<PrintTask> getTaskList() {
        return taskList;
    }
    public void setTaskList(List<PrintTask> taskList) {
        this.taskList = taskList;
    }
}
