// Stand-in for the host platform's kd.bos.list.ListShowParameter: not the platform itself, only the members this project calls.
package kd.bos.list;

import java.util.*;
import kd.bos.form.FormShowParameter;

/** Opens a list (also the selection list of a reference field) with its filters and switches. */
public class ListShowParameter extends FormShowParameter {
    private final ListFilterParameter listFilterParameter = new ListFilterParameter();
    private final List<Object> linkQueryPkIds = new ArrayList<>();
    private String billFormId;
    private final Map<String,Boolean> switches = new TreeMap<>();

    public void addLinkQueryPkId(Object pkId) {
        linkQueryPkIds.add(pkId);
    }
    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }
    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }
    public void setF7ClickByFilter(boolean value) {
        switches.put("f7ClickByFilter", value);
    }
    public void setShowApproved(boolean value) {
        switches.put("showApproved", value);
    }
    public void setShowFilter(boolean value) {
        switches.put("showFilter", value);
    }
    public void setShowQuickFilter(boolean value) {
        switches.put("showQuickFilter", value);
    }
    public void setShowUsed(boolean value) {
        switches.put("showUsed", value);
    }

    @Override
    public String toString() {
        return super.toString() + (billFormId == null ? "" : " billFormId=" + billFormId)
                + (linkQueryPkIds.isEmpty() ? "" : " pkIds=" + linkQueryPkIds)
                + (switches.isEmpty() ? "" : " " + switches) + listFilterParameter;
    }
}
