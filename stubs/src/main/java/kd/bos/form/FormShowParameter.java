// Stand-in for the host platform's kd.bos.form.FormShowParameter: not the platform itself, only the members this project calls.
package kd.bos.form;

import java.util.*;
import kd.bos.bill.OperationStatus;

public class FormShowParameter implements java.io.Serializable {
    public Object getCustomParam(String p0) {
        throw new UnsupportedOperationException("FormShowParameter.getCustomParam");
    }
    public Map<String,Object> getCustomParams() {
        throw new UnsupportedOperationException("FormShowParameter.getCustomParams");
    }
    public String getFormId() {
        throw new UnsupportedOperationException("FormShowParameter.getFormId");
    }
    public OpenStyle getOpenStyle() {
        throw new UnsupportedOperationException("FormShowParameter.getOpenStyle");
    }
    public String getPageId() {
        throw new UnsupportedOperationException("FormShowParameter.getPageId");
    }
    public String getParentFormId() {
        throw new UnsupportedOperationException("FormShowParameter.getParentFormId");
    }
    public void setCaption(String p0) {
        throw new UnsupportedOperationException("FormShowParameter.setCaption");
    }
    public void setCloseCallBack(CloseCallBack p0) {
        throw new UnsupportedOperationException("FormShowParameter.setCloseCallBack");
    }
    public void setCustomParam(String p0, Object p1) {
        throw new UnsupportedOperationException("FormShowParameter.setCustomParam");
    }
    public void setFormId(String p0) {
        throw new UnsupportedOperationException("FormShowParameter.setFormId");
    }
    public void setParentFormId(String p0) {
        throw new UnsupportedOperationException("FormShowParameter.setParentFormId");
    }
    public void setStatus(OperationStatus p0) {
        throw new UnsupportedOperationException("FormShowParameter.setStatus");
    }
}
