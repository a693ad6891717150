package kd.fi.cal.report.newreport.base;

import kd.bos.entity.MainEntityType;

/**
 * Entity metadata look-ups of the new-style reports.
 */
public class CalMetaDataHelper {

    /** Whether the entity has a field of this name; false for a missing entity. */
    public static boolean isExistField(MainEntityType entityType, String field) {
        // The null check lets callers pass an entity type that could not be loaded.
        return entityType != null && entityType.findProperty(field) != null;
    }
}
