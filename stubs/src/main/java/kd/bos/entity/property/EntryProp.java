// Stand-in for the host platform's kd.bos.entity.property.EntryProp: not the platform itself, only the members this project calls.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** An entry: a collection of rows of its item type. */
public class EntryProp extends DynamicProperty implements ICollectionProperty {
    public IDataEntityType itemType;

    public IDataEntityType getItemType() {
        return itemType;
    }
}
