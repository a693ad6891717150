/*
 * Seeds cost records, expense items and three new fee share records, and sets the
 * new_feeshare_batchsize parameter to 1. CalNewFeeShareService is then run, once by record ids and
 * once with loaded record objects. The resulting adjustment bills are read back by source record
 * id to check which non-main entries became bill entries and how they are grouped into bills. The
 * second test also holds a record's sync lock to check that a locked record is refused and writes
 * nothing.
 */
package kd.fi.cal.mservice;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.start.HostStart;

class CalNewFeeShareServiceImplTest {

    @BeforeAll
    static void data() {
        // Record 850 has main entry 8500 at -100 and two non-main entries of 80 and 20. Record 860
        // shares 15, 5 and 0 onto entries 4001, 4101 and 4002. Record 870 shares 9 onto entry
        // 4101.
        new HostStart(System.out).runSql("insert into t_cal_calcostrecord (fid, fbillno, fcalorgid, fcostaccountid, fperiodid)"
                + " values (400, 'CR-400', 10, 30, 41), (410, 'CR-410', 10, 30, 41);\n"
                + "insert into t_cal_calcostrecordentry (fentryid, fid, fseq, fmaterialid) values (4001, 400, 1, 80), (4002, 400, 2, 81),"
                + " (4101, 410, 1, 80);\n"
                + "insert into t_bd_expenseitem (fid) values (70), (71), (72);\n"
                + "insert into t_cal_feeshare_newrecord (fid) values (850), (860), (870);\n"
                + "insert into t_cal_feeshare_newrecordentry (fentryid, fid, fseq, fismianbill, fbillentryid, fexpenseitemid, fshareamt) values"
                + " (8500, 850, 1, '1', 9100, 70, -100), (8501, 850, 2, '0', 4001, 70, 80), (8502, 850, 3, '0', 4002, 70, 20),"
                + " (8601, 860, 1, '0', 4001, 71, 15), (8602, 860, 2, '0', 4101, 71, 5), (8603, 860, 3, '0', 4002, 71, 0),"
                + " (8701, 870, 1, '0', 4101, 72, 9);\n"
                + "update t_cal_dbparam set fvalue = '1' where fnumber = 'new_feeshare_batchsize';");
    }

    /** Fee share bill entries by source record entry: bill id / cost record entry / amount / expense item. */
    static Map<Long, String> shared(long srcBillId) {
        // Every bill found is expected to have create type E and status C. The map key is the fee
        // share entry that the bill entry came from.
        Map<Long, String> entries = new HashMap<>();
        for (DynamicObject e : QueryServiceHelper.query("cal_costadjust_subentity", "id,createtype,billstatus,"
                + "entryentity.srcbillentryid as src,entryentity.invbillentryid as rec,entryentity.adjustamt as amt,"
                + "entryentity.feeprojectid as item", new QFilter("entryentity.srcbillid", "=", srcBillId).toArray())) {
            assertEquals("E/C", e.getString("createtype") + "/" + e.getString("billstatus"));
            // stripTrailingZeros turns 80.00 into 8E+1, and toPlainString turns that back into
            // "80", so amounts compare as plain text.
            entries.put(e.getLong("src"), e.getLong("id") + "/" + e.getLong("rec") + "/" + e.getBigDecimal("amt").stripTrailingZeros()
                    .toPlainString() + "/" + e.getLong("item"));
        }
        return entries;
    }

    /**
     * Takes the bill id, which is the part before the first '/'.
     */
    static long bill(String entry) {
        return Long.parseLong(entry.substring(0, entry.indexOf('/')));
    }

    @Test
    void recordsShareTheirNonMainEntriesOntoCostRecordsOneBatchPerRecord() {
        // Both records are shared in one call.
        DispatchServiceHelper.invokeBizService("fi", "cal", "CalNewFeeShareService", "execute4Ids", new HashSet<>(Arrays.asList(850L, 860L)));
        Map<Long, String> first = shared(850L);
        Map<Long, String> second = shared(860L);
        // Main entry 8500 yields no bill entry, so only 8501 and 8502 appear.
        assertEquals(Arrays.asList(8501L, 8502L), first.keySet().stream().sorted().toList());
        assertTrue(first.get(8501L).endsWith("/4001/80/70") && first.get(8502L).endsWith("/4002/20/70"), first.toString());
        // 8501 and 8502 both target cost record 400 and come from the same record 850, so they
        // must land on one bill.
        assertEquals(bill(first.get(8501L)), bill(first.get(8502L)), "one bill for cost record 400");
        assertTrue(second.get(8601L).endsWith("/4001/15/71") && second.get(8602L).endsWith("/4101/5/71"), second.toString());
        assertEquals(2, second.size(), "the entry sharing 0 makes nothing");
        // batch size 1: record 860's share onto cost record 400 is a bill of its own
        assertNotEquals(bill(first.get(8501L)), bill(second.get(8601L)));
        // 8601 targets cost record 400 and 8602 targets 410, so they fall on different bills.
        assertNotEquals(bill(second.get(8601L)), bill(second.get(8602L)));
    }

    @Test
    void loadedRecordsAreSharedAndALockedRecordIsRefused() {
        // Loads record 870 as a full object, using its entity type, for the execute method.
        List<DynamicObject> records = Arrays.asList(BusinessDataServiceHelper.load(new Object[] {870L},
                MetadataServiceHelper.getDataEntityType("cal_feeshare_newrecord")));
        // The lock key has the form cal_synclock_cal_feeshare_newrecord_<record id>.
        DLock other = DLock.create("cal_synclock_cal_feeshare_newrecord_870", "other fee share");
        assertTrue(other.tryLock());
        try {
            assertThrows(KDBizException.class, () -> DispatchServiceHelper.invokeBizService("fi", "cal", "CalNewFeeShareService",
                    "execute", records));
            // The refused call must leave no bill for record 870.
            assertTrue(shared(870L).isEmpty());
        } finally {
            other.close();
        }
        // Once the lock is released, the same loaded objects are shared successfully.
        DispatchServiceHelper.invokeBizService("fi", "cal", "CalNewFeeShareService", "execute", records);
        assertTrue(shared(870L).get(8701L).endsWith("/4101/9/72"), shared(870L).toString());
    }
}
