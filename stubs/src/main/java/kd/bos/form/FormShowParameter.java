// Stand-in for the host platform's kd.bos.form.FormShowParameter: not the platform itself, only the members this project calls.
package kd.bos.form;

import java.util.*;
import kd.bos.bill.OperationStatus;

/** What a form is opened with; the view that shows it keeps it for the run to print. */
public class FormShowParameter implements java.io.Serializable {
    private static int pageSeq;
    private String formId;
    private String caption;
    private String parentFormId;
    private final String pageId = "page" + (++pageSeq);
    private final Map<String,Object> customParams = new LinkedHashMap<>();
    private final OpenStyle openStyle = new OpenStyle();
    private OperationStatus status;
    private CloseCallBack closeCallBack;

    public Object getCustomParam(String key) {
        return customParams.get(key);
    }
    public Map<String,Object> getCustomParams() {
        return customParams;
    }
    public String getFormId() {
        return formId;
    }
    public OpenStyle getOpenStyle() {
        return openStyle;
    }
    public String getPageId() {
        return pageId;
    }
    public String getParentFormId() {
        return parentFormId;
    }
    public void setCaption(String caption) {
        this.caption = caption;
    }
    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }
    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }
    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }
    public void setFormId(String formId) {
        this.formId = formId;
    }
    public void setParentFormId(String parentFormId) {
        this.parentFormId = parentFormId;
    }
    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(getClass().getSimpleName()).append(" formId=").append(formId);
        if (caption != null) {
            sb.append(" caption=").append(caption);
        }
        if (status != null) {
            sb.append(" status=").append(status);
        }
        sb.append(openStyle);
        if (!customParams.isEmpty()) {
            sb.append(" customParams=").append(customParams);
        }
        if (closeCallBack != null) {
            sb.append(" closeCallBack=").append(closeCallBack.getActionId());
        }
        return sb.toString();
    }
}
