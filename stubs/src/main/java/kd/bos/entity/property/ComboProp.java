// Stand-in for the host platform's kd.bos.entity.property.ComboProp: not the platform itself, only the members this project calls.
package kd.bos.entity.property;

import java.util.*;
import kd.bos.entity.ValueMapItem;

public class ComboProp extends FieldProp {
    public List<ValueMapItem> getComboItems() {
        throw new UnsupportedOperationException("ComboProp.getComboItems");
    }
}
