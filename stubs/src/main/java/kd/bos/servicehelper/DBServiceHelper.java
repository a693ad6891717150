// Stand-in for the host platform's kd.bos.servicehelper.DBServiceHelper: not the platform itself, only the members this project calls.
package kd.bos.servicehelper;


public class DBServiceHelper {
    public static long[] genLongIds(String p0, int p1) {
        throw new UnsupportedOperationException("DBServiceHelper.genLongIds");
    }
}
