// Stand-in for the host platform's kd.bos.entity.AppMetadataCache: not the platform itself, only the members this project calls.
package kd.bos.entity;

import java.util.Properties;

import kd.bos.entity.impl.ClasspathResources;

/**
 * Applications by number. Registry: every {@code META-INF/kd-apps.properties} on the classpath, one line per
 * application, {@code <app number>=<app inner id>} (e.g. {@code cal=/KIUHEXROK3D}).
 */
public class AppMetadataCache {
    private static Properties apps;

    /** The application with that number, or null if no registry names it. */
    public static synchronized AppInfo getAppInfo(String number) {
        if (apps == null) {
            apps = ClasspathResources.properties("META-INF/kd-apps.properties");
        }
        String id = apps.getProperty(number);
        return id == null ? null : new AppInfo(id.trim());
    }
}
