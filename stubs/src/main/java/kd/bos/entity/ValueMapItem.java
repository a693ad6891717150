// Stand-in for the host platform's kd.bos.entity.ValueMapItem: not the platform itself, only the members this project calls.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class ValueMapItem {
    public LocaleString getName() {
        throw new UnsupportedOperationException("ValueMapItem.getName");
    }
    public String getValue() {
        throw new UnsupportedOperationException("ValueMapItem.getValue");
    }
}
