// Stand-in for the host platform's kd.bos.entity.MainEntityType: not the platform itself, only the members this project calls.
package kd.bos.entity;

import java.util.*;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class MainEntityType extends EntityType {
    public Map<String,EntityType> getAllEntities() {
        throw new UnsupportedOperationException("MainEntityType.getAllEntities");
    }
    public Map<String,IDataEntityProperty> getAllFields() {
        throw new UnsupportedOperationException("MainEntityType.getAllFields");
    }
    public String getMainOrg() {
        throw new UnsupportedOperationException("MainEntityType.getMainOrg");
    }
}
