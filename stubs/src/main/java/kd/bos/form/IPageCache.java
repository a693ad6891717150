// Stand-in for the host platform's kd.bos.form.IPageCache: not the platform itself, only the members this project calls.
package kd.bos.form;


public interface IPageCache {
    default String get(String p0) {
        throw new UnsupportedOperationException("IPageCache.get");
    }
    default void put(String p0, String p1) {
        throw new UnsupportedOperationException("IPageCache.put");
    }
}
