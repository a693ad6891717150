// Stand-in for the host platform's kd.bos.servicehelper.org.model.OrgViewTypeEnum: not the platform itself, only the members this project calls.
package kd.bos.servicehelper.org.model;


public enum OrgViewTypeEnum {
    IS_ACCOUNTING;
    public String getViewType() {
        throw new UnsupportedOperationException("OrgViewTypeEnum.getViewType");
    }
}
