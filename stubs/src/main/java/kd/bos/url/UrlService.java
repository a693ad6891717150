// Stand-in for the host platform's kd.bos.url.UrlService: not the platform itself, only the members this project calls.
package kd.bos.url;


public class UrlService {
    public static String getDomainContextUrl() {
        throw new UnsupportedOperationException("UrlService.getDomainContextUrl");
    }
}
