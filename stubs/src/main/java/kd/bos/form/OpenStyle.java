// Stand-in for the host platform's kd.bos.form.OpenStyle: not the platform itself, only the members this project calls.
package kd.bos.form;

/** How a form is shown (new tab, modal ...). */
public class OpenStyle implements java.io.Serializable {
    private ShowType showType;
    private String targetKey;

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }
    public void setTargetKey(String targetKey) {
        this.targetKey = targetKey;
    }

    @Override
    public String toString() {
        return (showType == null ? "" : " showType=" + showType) + (targetKey == null ? "" : " targetKey=" + targetKey);
    }
}
