/*
 * Loads one SQL script of example data before all tests, then calls ICalCommonService methods
 * through the dispatcher. The tests cover three things. First, resolving the account type of
 * purchase-receipt entries, both from bill ids and from bills already loaded into memory. Second,
 * reversing what the integration wrote for a business bill. Third, releasing a request's
 * distributed lock on a bill.
 */
package kd.fi.cal.mservice;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.start.HostStart;

/** Runs on the example data of examples/common-service.sql (calc ranges, bill rule, purchase receipts). */
class CalCommonServiceImplTest {

    @BeforeAll
    static void data() throws Exception {
        // The path is relative to the working directory, so the test must run from the module's
        // own folder. The whole script is read as UTF-8 and run in one go.
        new HostStart(System.out).runSql(new String(Files.readAllBytes(Paths.get("../examples/common-service.sql")), StandardCharsets.UTF_8));
    }

    /**
     * The varargs are passed as the service method's arguments, in order.
     */
    static Object call(String method, Object... args) {
        return DispatchServiceHelper.invokeBizService("fi", "cal", "ICalCommonService", method, args);
    }

    /**
     * Joins six fields into one slash-separated string so a single assertion checks them all. The
     * calrange value must be a DynamicObject, or the cast fails.
     */
    static String explained(Map<String, Object> entry) {
        return entry.get("bizbillid") + "/" + entry.get("accounttype") + "/" + ((DynamicObject) entry.get("calrange")).getPkValue()
                + "/" + entry.get("caldimension") + "/" + entry.get("storageorgunit") + "/" + entry.get("warehouse");
    }

    @Test
    @SuppressWarnings("unchecked")
    void billEntriesGetTheAccountTypeOfTheirCalcRange() {
        // When bills are looked up by id, each result key is the business entry id followed by
        // ",IN".
        Map<String, Map<String, Object>> result = (Map<String, Map<String, Object>>) call("getAccountTypeByBillIds", "im_purinbill",
                new HashSet<>(Arrays.asList(700L, 701L, 702L)));
        // receipt 702's owner is in no book: no entry
        assertEquals(Set.of("7001,IN", "7002,IN", "7011,IN"), result.keySet());
        assertEquals("700/B/90/96/12/60", explained(result.get("7001,IN")));
        assertEquals("700/B/90/96/12/61", explained(result.get("7002,IN")));
        assertEquals("701/A/91/96/13/60", explained(result.get("7011,IN")));

        // the same bills in memory: keys are bill number and entry seq; B (real-time) entries only are flagged
        DynamicObject[] bills = BusinessDataServiceHelper.load("im_purinbill", "billno,org,billentry.material,billentry.owner,"
                + "billentry.ownertype,billentry.warehouse", new QFilter("id", "in", Arrays.asList(700L, 701L)).toArray());
        // The cast to Object makes the array one argument instead of letting it spread across the
        // varargs. Receipt 701's entry resolves to type A, so it is left out of this map.
        assertEquals(Map.of("PI-700,1,IN", true, "PI-700,2,IN", true), call("getRealTimeAccountTypeByBillDycs", (Object) bills));
        Map<String, Map<String, Object>> inMemory = (Map<String, Map<String, Object>>) call("getAccountTypeByBillDycs", (Object) bills);
        assertEquals("701/A/91/96/13/60", explained(inMemory.get("PI-701,1,IN")));
    }

    @Test
    void reverseRemovesWhatTheIntegrationWroteForTheBusinessBills() {
        // Reverses request req-1 for bill 700. Afterwards there should be no cost record at all,
        // bill 700's incoming cal bill should be gone and bill 701's should remain.
        call("reverseByBizId", new HashSet<>(Arrays.asList("req-1")), new HashSet<>(Arrays.asList(700L)));
        assertTrue(QueryServiceHelper.query("cal_costrecord", "id", null).isEmpty());
        assertEquals(1, QueryServiceHelper.query("cal_incalbill", "id", new QFilter("bizbillid", "=", 701L).toArray()).size());
        assertTrue(QueryServiceHelper.query("cal_incalbill", "id", new QFilter("bizbillid", "=", 700L).toArray()).isEmpty());
    }

    @Test
    void releaseFreesTheRequestsLockOnTheBillWhoeverHoldsIt() {
        // The lock key has the form cal_bizfinint_<request>_<bill>. The second tryLock, under a
        // different owner, can only succeed if releaseLockByBizId freed the first holder's lock.
        assertTrue(DLock.create("cal_bizfinint_req-2_700", "integration").tryLock());
        call("releaseLockByBizId", new HashSet<>(Arrays.asList("req-2")), new HashSet<>(Arrays.asList(700L)));
        assertTrue(DLock.create("cal_bizfinint_req-2_700", "another request").tryLock());
    }
}
