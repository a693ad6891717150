/*
 * Checks through the dispatch service that checkBizClear refuses a costing org that owns cost
 * accounts by naming each of its account names once, and returns an empty string for an org that
 * owns none.
 */
package kd.fi.cal.mservice;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.DispatchServiceHelper;

class CalOrgBizCheckerImplTest {

    @Test
    void orgOwningCostAccountsIsRefusedAndOrgWithoutIsCleared() {
        // Org 70 owns three accounts, and two of them are both named "Main book"; account 74
        // belongs to org 75 and must not appear in the refusal.
        DB.executeBatch(DBRoute.of("cal"), "insert into t_cal_costaccount (fid, fnumber, fname, fcalorgid) values (?, ?, ?, ?)",
                Arrays.asList(new Object[] {71L, "B71", "Main book", 70L}, new Object[] {72L, "B72", "Second book", 70L},
                        new Object[] {73L, "B73", "Main book", 70L}, new Object[] {74L, "B74", "Other org book", 75L}));
        String refusal = (String) DispatchServiceHelper.invokeBizService("fi", "cal", "CalOrgBizChecker", "checkBizClear", 70L);
        assertTrue(refusal.contains("Main book") && refusal.contains("Second book"), refusal);
        assertFalse(refusal.contains("Other org book"), refusal);
        assertEquals(refusal.indexOf("Main book"), refusal.lastIndexOf("Main book"), "each name once: " + refusal);
        // Org 76 owns no account, so nothing is refused.
        assertEquals("", DispatchServiceHelper.invokeBizService("fi", "cal", "CalOrgBizChecker", "checkBizClear", 76L));
    }
}
