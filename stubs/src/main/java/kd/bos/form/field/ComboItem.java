// Stand-in for the host platform's kd.bos.form.field.ComboItem: not the platform itself, only the members this project calls.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;

/** One drop-down item: caption and value. */
public class ComboItem implements java.io.Serializable {
    private final LocaleString caption;
    private final String value;

    public ComboItem(LocaleString caption, String value) {
        this.caption = caption;
        this.value = value;
    }
}
