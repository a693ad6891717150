// Stand-in for the host platform's kd.bos.dataentity.entity.LocaleString: not the platform itself, only the members this project calls.
package kd.bos.dataentity.entity;


public class LocaleString implements java.io.Serializable {
    public LocaleString(String p0) {
    }
    public String getLocaleValue() {
        throw new UnsupportedOperationException("LocaleString.getLocaleValue");
    }
}
