// Stand-in for the host platform's kd.bos.form.field.ComboItem: not the platform itself, only the members this project calls.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;

public class ComboItem {
    public ComboItem(LocaleString p0, String p1) {
    }
}
