// Stand-in for the host platform's kd.bos.entity.property.MulComboProp: not the platform itself, only the members this project calls.
package kd.bos.entity.property;

import kd.bos.entity.ValueMapItem;

/** Several combo items at once, stored as ",v1,v2,". */
public class MulComboProp extends ComboProp {
    /** The shown name of the item with this value, or null. */
    public String getItemByName(String value) {
        for (ValueMapItem item : items) {
            if (item.getValue().equals(value)) {
                return item.getName().toString();
            }
        }
        return null;
    }
}
