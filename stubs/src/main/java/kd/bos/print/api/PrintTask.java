// Stand-in for the host platform's kd.bos.print.api.PrintTask: not the platform itself, only the members this project calls.
package kd.bos.print.api;

/** One page to print: the form and page whose data is printed, and the template. */
public class PrintTask implements java.io.Serializable {
    private String formId;
    private String pageId;
    private String tplId;
    private String printType;

    public PrintTask() {
    }
    public String getFormId() {
        return formId;
    }
    public void setFormId(String formId) {
        this.formId = formId;
    }
    public String getPageId() {
        return pageId;
    }
    public void setPageId(String pageId) {
        this.pageId = pageId;
    }
    public String getTplId() {
        return tplId;
    }
    public void setPrintType(String printType) {
        this.printType = printType;
    }
    public void setTplId(String tplId) {
        this.tplId = tplId;
    }
}
