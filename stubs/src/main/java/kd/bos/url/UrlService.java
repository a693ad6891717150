// Stand-in for the host platform's kd.bos.url.UrlService: not the platform itself, only the members this project calls.
package kd.bos.url;

/**
 * Setting: system property {@code kd.url.domain}, the server's base URL (no trailing slash),
 * default {@code http://localhost/ierp}.
 */
public class UrlService {
    public static String getDomainContextUrl() {
        return System.getProperty("kd.url.domain", "http://localhost/ierp");
    }
}
