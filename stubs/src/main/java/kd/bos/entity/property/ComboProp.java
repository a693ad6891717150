// Stand-in for the host platform's kd.bos.entity.property.ComboProp: not the platform itself, only the members this project calls.
package kd.bos.entity.property;

import java.util.*;
import kd.bos.entity.ValueMapItem;

/** A choice among fixed items; the value is the item's value string. */
public class ComboProp extends FieldProp {
    public final List<ValueMapItem> items = new ArrayList<>();

    public List<ValueMapItem> getComboItems() {
        return items;
    }
}
