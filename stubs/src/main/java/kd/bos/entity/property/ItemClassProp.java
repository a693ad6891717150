// Stand-in for the host platform's kd.bos.entity.property.ItemClassProp: not the platform itself, only the members this project calls.
package kd.bos.entity.property;

/** A reference whose entity is named by another field of the same row (an ItemClassTypeProp); the column holds the id. */
public class ItemClassProp extends FieldProp {
    public String typePropName;

    public String getTypePropName() {
        return typePropName;
    }
}
