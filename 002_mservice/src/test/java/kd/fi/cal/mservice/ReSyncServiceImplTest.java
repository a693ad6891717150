/*
 * Checks that the re-sync check of purchase receipts refuses bills whose cost records cannot be
 * re-synced and returns a message for each. Five receipts are seeded, each with one cost record
 * and one entry. Bill 1001's record is split, and 1003's sits in period 40 while account 30 is at
 * 42. Bill 1004's entry has account type C, and 1005's record is under a fee-estimate adjust bill.
 * Bill 1007 has none of these. The check must refuse the first four, each with its own reason, and
 * pass 1007.
 */
package kd.fi.cal.mservice;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.DispatchServiceHelper;

class ReSyncServiceImplTest {

    @Test
    @SuppressWarnings("unchecked")
    void billsWithSplitPastOrRealTimeRecordsAreRefused() {
        // Rows go in through the cal route with direct DB calls rather than a SQL script.
        DBRoute cal = DBRoute.of("cal");
        DB.execute(cal, "insert into t_cal_costaccount (fid, fname, fenable) values (30, 'Main book', '1')");
        DB.executeBatch(cal, "insert into t_bd_period (fid, fperiodyear, fperiodnumber) values (?, ?, ?)",
                Arrays.asList(new Object[] {40L, 2024, 1}, new Object[] {42L, 2024, 3}));
        DB.execute(cal, "insert into t_cal_sysctrl (fid) values (50)");
        DB.execute(cal, "insert into t_cal_sysctrlentry (fentryid, fid, fseq, fcostaccountid, fcurrentperiodid) values (501, 50, 1, 30, 42)");
        DB.executeBatch(cal, "insert into t_cal_calcostrecord (fid, fbillstatus, fbizbillid, fcostaccountid, fperiodid, fissplit,"
                + " fissplitcreate, fisvoucher) values (?, 'C', ?, 30, ?, ?, '0', '0')",
                Arrays.asList(new Object[] {101L, 1001L, 42L, "1"}, new Object[] {103L, 1003L, 40L, "0"},
                        new Object[] {104L, 1004L, 42L, "0"}, new Object[] {105L, 1005L, 42L, "0"}, new Object[] {107L, 1007L, 42L, "0"}));
        DB.executeBatch(cal, "insert into t_cal_calcostrecordentry (fentryid, fid, fseq, faccounttype) values (?, ?, 1, ?)",
                Arrays.asList(new Object[] {1011L, 101L, "A"}, new Object[] {1031L, 103L, "A"}, new Object[] {1041L, 104L, "C"},
                        new Object[] {1051L, 105L, "A"}, new Object[] {1071L, 107L, "A"}));
        // a fee-estimate adjust bill on record 105 only
        DB.execute(cal, "insert into t_cal_costadjustbill (fid, fcostaccountid, fcreatetype) values (301, 30, 'F')");
        DB.execute(cal, "insert into t_cal_costadjustbillentry (fentryid, fid, fseq, finvbillid) values (3011, 301, 1, 105)");
        // The result maps each refused bill id to its message, hence the unchecked cast.
        Map<Long, String> refused = (Map<Long, String>) DispatchServiceHelper.invokeBizService("fi", "cal", "IReSyncService", "check",
                "im_purinbill", new ArrayList<>(Arrays.asList(1001L, 1003L, 1004L, 1005L, 1007L)), Collections.emptyMap());
        assertEquals(4, refused.size(), refused.toString());
        assertTrue(refused.get(1001L).contains("拆单"), refused.get(1001L));
        // The closed-period message names the account by the fname seeded above.
        assertTrue(refused.get(1003L).contains("【Main book】已结账"), refused.get(1003L));
        // Record 104 differs from 1007 only in its entry's account type C, and the message must
        // contain 先进先出 (first in, first out).
        assertTrue(refused.get(1004L).contains("先进先出"), refused.get(1004L));
        assertTrue(refused.get(1005L).contains("费用暂估"), refused.get(1005L));
        assertFalse(refused.containsKey(1007L));
    }
}
