// Stand-in for the host platform's kd.bos.entity.ValueMapItem: not the platform itself, only the members this project calls.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

/** One item of a combo field: its stored value and its shown name. */
public class ValueMapItem {
    private final String value;
    private final LocaleString name;

    public ValueMapItem(String value, LocaleString name) {
        this.value = value;
        this.name = name;
    }

    public LocaleString getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
