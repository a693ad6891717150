package kd.fi.cal.common.helper;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LinkEntryProp;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/** Look-ups in the supply chain (inventory) data. */
public class SCMHelper {

    /** Warehouses set up and in use in the storage org with this number. */
    public static Long[] getAllInUseWarehouseIDs(String orgNumber) {
        // Only the id is read. An unknown number gives an empty array, not null.
        DynamicObject org = QueryServiceHelper.queryOne("bos_org", "id",
                new QFilter("number", QCP.equals, orgNumber).toArray());
        if (org == null) {
            return new Long[0];
        }
        return getAllInUseWarehouseIDs(Collections.singletonList(org.getLong("id")));
    }

    /** Warehouses set up in the storage org with this number. */
    public static Long[] getAllWarehouseIDs(String orgNumber) {
        // This returns the same ids as getAllInUseWarehouseIDs(String).
        return getAllInUseWarehouseIDs(orgNumber);
    }

    /** Warehouses set up in the storage orgs. */
    public static Long[] getAllWarehouseIDs(Long[] storageOrgIds) {
        // Arrays.asList wraps the array, so a null array throws NullPointerException.
        return getAllInUseWarehouseIDs(Arrays.asList(storageOrgIds));
    }

    /** Locations (bd_location) of the warehouses. */
    public static Long[] getAllLocationIDs(Object[] warehouseIds) {
        // LinkedHashSet keeps the query's order and drops repeated ids.
        Set<Long> locationIds = new LinkedHashSet<>(16);
        // No query is sent for null or no warehouses, and the result is then an empty array.
        if (warehouseIds != null && warehouseIds.length > 0) {
            for (DynamicObject location : QueryServiceHelper.query("bd_location", "id",
                    new QFilter("warehouse", QCP.in, warehouseIds).toArray())) {
                locationIds.add(location.getLong("id"));
            }
        }
        return locationIds.toArray(new Long[0]);
    }

    /** Warehouses set up and in use in the storage orgs, from the inventory service. */
    @SuppressWarnings("unchecked")
    static Long[] getAllInUseWarehouseIDs(List<Long> storageOrgIds) {
        // The cast is unchecked, so elements that are not Long fail only at toArray below, with
        // ArrayStoreException.
        List<Long> warehouseIds = (List<Long>) DispatchServiceHelper.invokeBizService("scmc", "im", "InvService",
                "getAllSetupWarehouseIDs", new Object[] { storageOrgIds });
        // A null answer from the service counts as no warehouses.
        return warehouseIds == null ? new Long[0] : warehouseIds.toArray(new Long[0]);
    }

    /**
     * Key of the first entry declared on a business entity's header (its main entry, e.g.
     * "billentry"), link entries left out; null if it has none.
     */
    public static String getEntryKey(String entity) {
        // Properties are scanned in declared order, so only the first matching entry is ever
        // returned.
        for (IDataEntityProperty property : EntityMetadataCache.getDataEntityType(entity).getProperties()) {
            // Link entries are entry properties too, so they are excluded by type.
            if (property instanceof EntryProp && !(property instanceof LinkEntryProp)) {
                return property.getName();
            }
        }
        return null;
    }
}
