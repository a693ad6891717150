// Stand-in for the host platform's kd.bos.dataentity.entity.LocaleString: not the platform itself, only the members this project calls.
package kd.bos.dataentity.entity;

/** A text in the current language only. */
public class LocaleString implements java.io.Serializable {
    private final String value;

    public LocaleString(String value) {
        this.value = value;
    }

    public String getLocaleValue() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}
