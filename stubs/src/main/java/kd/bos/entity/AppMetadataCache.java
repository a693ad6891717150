// Stand-in for the host platform's kd.bos.entity.AppMetadataCache: not the platform itself, only the members this project calls.
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;

/**
 * Applications by number. Registry: every {@code META-INF/kd-apps.properties} on the classpath, one line per
 * application, {@code <app number>=<app inner id>} (e.g. {@code cal=/KIUHEXROK3D}).
 */
public class AppMetadataCache {
    private static Properties apps;

    /** The application with that number, or null if no registry names it. */
    public static synchronized AppInfo getAppInfo(String number) {
        if (apps == null) {
            Properties p = new Properties();
            try {
                Enumeration<URL> urls = Thread.currentThread().getContextClassLoader().getResources("META-INF/kd-apps.properties");
                while (urls.hasMoreElements()) {
                    try (InputStream in = urls.nextElement().openStream()) {
                        p.load(in);
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException("cannot read META-INF/kd-apps.properties", e);
            }
            apps = p;
        }
        String id = apps.getProperty(number);
        return id == null ? null : new AppInfo(id.trim());
    }
}
