// Stand-in for the host platform's kd.bos.list.ListShowParameter: not the platform itself, only the members this project calls.
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
    public void addLinkQueryPkId(Object p0) {
        throw new UnsupportedOperationException("ListShowParameter.addLinkQueryPkId");
    }
    public ListFilterParameter getListFilterParameter() {
        throw new UnsupportedOperationException("ListShowParameter.getListFilterParameter");
    }
    public void setBillFormId(String p0) {
        throw new UnsupportedOperationException("ListShowParameter.setBillFormId");
    }
    public void setF7ClickByFilter(boolean p0) {
        throw new UnsupportedOperationException("ListShowParameter.setF7ClickByFilter");
    }
    public void setShowApproved(boolean p0) {
        throw new UnsupportedOperationException("ListShowParameter.setShowApproved");
    }
    public void setShowFilter(boolean p0) {
        throw new UnsupportedOperationException("ListShowParameter.setShowFilter");
    }
    public void setShowQuickFilter(boolean p0) {
        throw new UnsupportedOperationException("ListShowParameter.setShowQuickFilter");
    }
    public void setShowUsed(boolean p0) {
        throw new UnsupportedOperationException("ListShowParameter.setShowUsed");
    }
}
