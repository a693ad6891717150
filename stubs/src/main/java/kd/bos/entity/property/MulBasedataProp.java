// Stand-in for the host platform's kd.bos.entity.property.MulBasedataProp: not the platform itself, only the members this project calls.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

/** Several references at once: rows of an item type with "pkid" and "fbasedataid" (the reference). */
public class MulBasedataProp extends FieldProp implements ICollectionProperty {
    public IDataEntityType itemType;

    public IDataEntityType getItemType() {
        return itemType;
    }
}
