// Stand-in for the host platform's kd.bos.form.IPageCache: not the platform itself, only the members this project calls.
package kd.bos.form;

/** String values a page keeps between requests. */
public interface IPageCache {
    String get(String key);
    void put(String key, String value);
}
