// Stand-in for the host platform's kd.bos.entity.param.AppParam: not the platform itself, only the members this project calls.
package kd.bos.entity.param;

/** Which application parameters to read: the application, the org view type, the org and the account book. */
public class AppParam {
    private final String appId;
    private String viewType;
    private final long orgId;
    private final long actBookId;

    public AppParam(String appId, Long orgId) {
        this(appId, null, orgId == null ? 0L : orgId, 0L);
    }

    public AppParam(String appId, String viewType, long orgId, long actBookId) {
        this.appId = appId;
        this.viewType = viewType;
        this.orgId = orgId;
        this.actBookId = actBookId;
    }

    public void setViewType(String viewType) {
        this.viewType = viewType;
    }

    public String getAppId() {
        return appId;
    }

    public long getOrgId() {
        return orgId;
    }
}
