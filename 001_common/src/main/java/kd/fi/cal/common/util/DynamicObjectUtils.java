package kd.fi.cal.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * DynamicObject helpers.
 */
public class DynamicObjectUtils {

    /** Primary key property; not copied, so the copy is saved as a new object. */
    private static final String PK = "id";

    private DynamicObjectUtils() {
    }

    /**
     * Copies every value of src into dest, entries and sub-entries row by row (new rows are added
     * to dest's collections). Primary keys are left out.
     */
    public static void copy(DynamicObject src, DynamicObject dest) {
        // Walks src's type, so dest must have a property for each name in src.
        for (IDataEntityProperty property : src.getDataEntityType().getProperties()) {
            String name = property.getName();
            if (PK.equals(name)) {
                continue;
            }
            if (property instanceof ICollectionProperty) {
                DynamicObjectCollection destRows = dest.getDynamicObjectCollection(name);
                for (DynamicObject srcRow : src.getDynamicObjectCollection(name)) {
                    // Rows go through the same rule, so row and sub-row ids are skipped too. Rows
                    // are only appended: copying twice into one dest doubles its rows.
                    copy(srcRow, destRows.addNew());
                }
            } else {
                dest.set(name, src.get(name));
            }
        }
    }
}
