// Stand-in for the host platform's kd.bos.servicehelper.DispatchServiceHelper: not the platform itself, only the members this project calls.
package kd.bos.servicehelper;


public class DispatchServiceHelper {
    public static Object invokeBizService(String p0, String p1, String p2, String p3, Object... p4) {
        throw new UnsupportedOperationException("DispatchServiceHelper.invokeBizService");
    }
}
