// Stand-in for the host platform's kd.bos.servicehelper.MetadataServiceHelper: not the platform itself, only the members this project calls.
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.impl.MetadataLoader;

public class MetadataServiceHelper {
    public static MainEntityType getDataEntityType(String entity) {
        return MetadataLoader.get(entity);
    }
}
