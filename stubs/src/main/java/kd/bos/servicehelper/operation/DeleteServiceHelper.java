// Stand-in for the host platform's kd.bos.servicehelper.operation.DeleteServiceHelper: not the platform itself, only the members this project calls.
package kd.bos.servicehelper.operation;

import java.util.*;
import kd.bos.entity.impl.MetadataLoader;
import kd.bos.orm.impl.EntityStore;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
    /** Deletes the objects that have a row passing the filters, with their entries. */
    public static void delete(String entity, QFilter[] filters) {
        Set<Object> ids = new LinkedHashSet<>();
        EntityStore.query(entity, "id", filters, null, -1).rows().forEach(r -> ids.add(r[0]));
        EntityStore.deleteRows(MetadataLoader.get(entity), new ArrayList<>(ids));
    }
}
