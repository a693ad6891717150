package kd.fi.cal.common.helper;

import kd.bos.db.DB;

/**
 * Hands out ids of one table's id sequence, one at a time.
 */
public class IDGenerator {

    private final String tableName;

    public IDGenerator(String tableName) {
        this.tableName = tableName;
    }

    /** Next id of the table's sequence. */
    public long getId() {
        // Each call asks the database for a new id. Nothing is cached here.
        return DB.genLongId(tableName);
    }
}
