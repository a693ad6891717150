/*
 * Seeds three payables and five audited adjustment bills whose entries point at them, plus one
 * detail row and one buffer-pool row. It then calls deleteCostAdjust with payable ids and reads
 * the status of every remaining bill. One test checks which bills are deleted, unaudited or kept.
 * The other holds a payable's sync lock and expects the call to be refused with nothing changed.
 */
package kd.fi.cal.mservice;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.start.HostStart;

class CalCostAdjustDeleteServiceImplTest {

    @BeforeAll
    static void data() {
        // Bill 630's entry points at payable 503, which is not inserted. Bill 610 is the one
        // placed in the buffer pool.
        new HostStart(System.out).runSql("insert into t_ap_busbill (fid, fbillno) values (500, 'AP-500'), (501, 'AP-501'), (502, 'AP-502');\n"
                + "insert into t_cal_costadjustbill (fid, fbillno, fbillstatus, fcreatetype) values (600, 'ADJ-600', 'C', 'B'),"
                + " (610, 'ADJ-610', 'C', 'B'), (620, 'ADJ-620', 'C', 'E'), (630, 'ADJ-630', 'C', 'B'), (640, 'ADJ-640', 'C', 'B');\n"
                + "insert into t_cal_costadjustbillentry (fentryid, fid, fseq, fsrcbillid) values (6001, 600, 1, 500), (6002, 600, 2, 501),"
                + " (6101, 610, 1, 500), (6201, 620, 1, 500), (6301, 630, 1, 503), (6401, 640, 1, 502);\n"
                + "insert into t_cal_costadjust_detail (fdetailid, fentryid, fseq) values (60011, 6001, 1);\n"
                + "insert into t_cal_intimebufferpool (fid, fbillentity, fbillid) values (700, 'cal_costadjust_subentity', 610);");
    }

    /**
     * Maps each remaining bill id to its status, so a missing key means the bill was deleted.
     */
    static Map<Long, String> bills() {
        Map<Long, String> status = new HashMap<>();
        for (DynamicObject bill : QueryServiceHelper.query("cal_costadjustbill", "id,billstatus", null)) {
            status.put(bill.getLong("id"), bill.getString("billstatus"));
        }
        return status;
    }

    @Test
    void reEstimateAdjustBillsOfThePayablesAreUnauditedAndDeleted() {
        // Bill 600, with entries on payables 500 and 501, is expected to disappear because it is
        // absent from the map.
        DispatchServiceHelper.invokeBizService("fi", "cal", "CalCostAdjustDeleteService", "deleteCostAdjust",
                new HashSet<>(Arrays.asList(500L, 501L)));
        // 610 waits in the buffer pool: unaudited, kept; 620 is a fee share, 630 and 640 belong to other payables
        assertEquals(Map.of(610L, "A", 620L, "C", 630L, "C", 640L, "C"), bills());
        // The only detail row sits under entry 6001 of the deleted bill 600.
        assertTrue(QueryServiceHelper.query("cal_costadjust_detail", "id", null).isEmpty());
    }

    @Test
    void payableLockedByAnotherOperationIsRefused() {
        // The lock key has the form cal_synclock_ap_busbill_<payable id>.
        DLock other = DLock.create("cal_synclock_ap_busbill_502", "other operation");
        assertTrue(other.tryLock());
        try {
            KDBizException e = assertThrows(KDBizException.class, () -> DispatchServiceHelper.invokeBizService("fi", "cal",
                    "CalCostAdjustDeleteService", "deleteCostAdjust", new HashSet<>(Arrays.asList(502L))));
            // The message is expected to name the payable's bill number, AP-502, and bill 640 must
            // remain audited.
            assertTrue(e.getMessage().contains("AP-502"), e.getMessage());
            assertEquals("C", bills().get(640L));
        } finally {
            // The lock is closed in finally so it does not outlive the test, even when an
            // assertion fails.
            other.close();
        }
    }
}
