// Stand-in for the host platform's kd.bos.entity.AppInfo: not the platform itself, only the members this project calls.
package kd.bos.entity;


public class AppInfo {
    public String getId() {
        throw new UnsupportedOperationException("AppInfo.getId");
    }
}
