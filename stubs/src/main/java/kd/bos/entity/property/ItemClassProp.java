// Stand-in for the host platform's kd.bos.entity.property.ItemClassProp: not the platform itself, only the members this project calls.
package kd.bos.entity.property;


public class ItemClassProp extends FieldProp {
    public String getTypePropName() {
        throw new UnsupportedOperationException("ItemClassProp.getTypePropName");
    }
}
