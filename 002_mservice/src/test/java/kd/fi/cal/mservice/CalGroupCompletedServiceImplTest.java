/*
 * Seeds incoming and outgoing cal bills whose entries reference business entries, plus a group
 * record whose entries reference those cal entries. CalGroupCompletedService is called first for
 * one business entry and then as a batch. After each call the test checks the islastentry flag in
 * all three entities.
 */
package kd.fi.cal.mservice;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

class CalGroupCompletedServiceImplTest {

    static void insert(String sql, Object[]... rows) {
        DB.executeBatch(DBRoute.of("cal"), sql, Arrays.asList(rows));
    }

    /**
     * Reads every entry of the entity and maps the given id field to islastentry. For the group
     * record the id field is calentryid, so its keys line up with the cal entry ids.
     */
    static Map<Long, Boolean> flags(String entity, String entry, String idField) {
        Map<Long, Boolean> flags = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query(entity, entry + "." + idField + " as k," + entry + ".islastentry as v", null)) {
            flags.put(row.getLong("k"), row.getBoolean("v"));
        }
        return flags;
    }

    @Test
    void completedFlagGoesToCalBillEntriesAndGroupRecordOfTheBusinessEntries() {
        insert("insert into t_cal_incalbill (fid, fbizbillid) values (?, ?)", new Object[] {100L, 900L});
        insert("insert into t_cal_incalbillentry (fentryid, fid, fseq, fbizbillentryid, fislastentry) values (?, ?, ?, ?, ?)",
                new Object[] {1001L, 100L, 1, 901L, "0"}, new Object[] {1002L, 100L, 2, 902L, "0"});
        insert("insert into t_cal_outcalbill (fid, fbizbillid) values (?, ?)", new Object[] {200L, 900L}, new Object[] {210L, 910L});
        insert("insert into t_cal_outcalbillentry (fentryid, fid, fseq, fbizbillentryid, fislastentry) values (?, ?, ?, ?, ?)",
                new Object[] {2001L, 200L, 1, 901L, "0"}, new Object[] {2101L, 210L, 1, 911L, "1"});
        insert("insert into t_cal_bizgrouprecord (fid) values (?)", new Object[] {300L});
        insert("insert into t_cal_bizgrouprecordentry (fentryid, fid, fseq, fcalentryid, fislastentry) values (?, ?, ?, ?, ?)",
                new Object[] {3001L, 300L, 1, 1001L, "0"}, new Object[] {3002L, 300L, 2, 1002L, "0"},
                new Object[] {3003L, 300L, 3, 2001L, "0"}, new Object[] {3004L, 300L, 4, 2101L, "1"});

        // Business entry 901 has cal entry 1001 in the incoming bill and 2001 in the outgoing
        // bill. Both turn true, and so do the group entries that point at them, while 1002 for
        // business entry 902 stays false.
        DispatchServiceHelper.invokeBizService("fi", "cal", "CalGroupCompletedService", "doService", 901L, true);
        assertEquals(Map.of(1001L, true, 1002L, false), flags("cal_incalbill", "entry", "id"));
        assertEquals(Map.of(2001L, true, 2101L, true), flags("cal_outcalbill", "entry", "id"));
        assertEquals(Map.of(1001L, true, 1002L, false, 2001L, true, 2101L, true), flags("cal_bizgrouprecord", "entryentity", "calentryid"));

        // 911 belongs to bill 910, so the batch limited to bill 900 reverts only 901 there
        DispatchServiceHelper.invokeBizService("fi", "cal", "CalGroupCompletedService", "batchDoService",
                new HashSet<>(Arrays.asList(900L)), new HashSet<>(Arrays.asList(902L)), new HashSet<>(Arrays.asList(901L, 911L)));
        assertEquals(Map.of(1001L, false, 1002L, true), flags("cal_incalbill", "entry", "id"));
        assertEquals(Map.of(2001L, false, 2101L, true), flags("cal_outcalbill", "entry", "id"));
        assertEquals(Map.of(1001L, false, 1002L, true, 2001L, false, 2101L, true), flags("cal_bizgrouprecord", "entryentity", "calentryid"));
    }
}
