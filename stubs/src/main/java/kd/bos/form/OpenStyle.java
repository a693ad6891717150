// Stand-in for the host platform's kd.bos.form.OpenStyle: not the platform itself, only the members this project calls.
package kd.bos.form;


public class OpenStyle {
    public void setShowType(ShowType p0) {
        throw new UnsupportedOperationException("OpenStyle.setShowType");
    }
    public void setTargetKey(String p0) {
        throw new UnsupportedOperationException("OpenStyle.setTargetKey");
    }
}
