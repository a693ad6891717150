// Stand-in for the host platform's kd.bos.entity.AppInfo: not the platform itself, only the members this project calls.
package kd.bos.entity;

/** An application, known by its inner id. */
public class AppInfo {
    private final String id;

    public AppInfo(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
