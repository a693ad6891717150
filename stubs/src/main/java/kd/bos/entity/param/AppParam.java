// Stand-in for the host platform's kd.bos.entity.param.AppParam: not the platform itself, only the members this project calls.
package kd.bos.entity.param;


public class AppParam {
    public AppParam(String p0, Long p1) {
    }
    public AppParam(String p0, String p1, long p2, long p3) {
    }
    public void setViewType(String p0) {
        throw new UnsupportedOperationException("AppParam.setViewType");
    }
}
