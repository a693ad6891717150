// Stand-in for the host platform's kd.bos.entity.AppMetadataCache: not the platform itself, only the members this project calls.
package kd.bos.entity;


public class AppMetadataCache {
    public static AppInfo getAppInfo(String p0) {
        throw new UnsupportedOperationException("AppMetadataCache.getAppInfo");
    }
}
