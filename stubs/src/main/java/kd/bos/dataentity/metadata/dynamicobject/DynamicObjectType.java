// Stand-in for the host platform's kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType: not the platform itself, only the members this project calls.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

/**
 * The type of a DynamicObject. Stand-in internals: table (null when not stored), pk (its key column) and fk (the
 * column holding the parent row's key, for entries and multi-reference rows), json (for lines kept as JSON text: the
 * parent's field that holds them); set by the metadata loader.
 */
public class DynamicObjectType implements IDataEntityType {
    private final String name;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    public String table;
    public String pk;
    public String fk;
    public String json;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public Object createInstance() {
        return new DynamicObject(this);
    }

    public String getName() {
        return name;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public DynamicProperty getProperty(String name) {
        return (DynamicProperty) properties.get(name);
    }
}
