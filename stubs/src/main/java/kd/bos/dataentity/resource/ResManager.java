// Stand-in for the host platform's kd.bos.dataentity.resource.ResManager: not the platform itself, only the members this project calls.
package kd.bos.dataentity.resource;


public class ResManager {
    public static String loadKDString(String p0, String p1, String p2, Object... p3) {
        throw new UnsupportedOperationException("ResManager.loadKDString");
    }
}
