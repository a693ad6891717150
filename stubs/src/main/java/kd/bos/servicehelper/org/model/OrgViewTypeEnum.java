// Stand-in for the host platform's kd.bos.servicehelper.org.model.OrgViewTypeEnum: not the platform itself, only the members this project calls.
package kd.bos.servicehelper.org.model;

/** Org views (org functions) by their code; "10" is the accounting view, as the code's own literals show. */
public enum OrgViewTypeEnum {
    IS_ACCOUNTING("10");

    private final String viewType;

    OrgViewTypeEnum(String viewType) {
        this.viewType = viewType;
    }

    public String getViewType() {
        return viewType;
    }
}
