/*
 * Tests that the costing event helpers raise a notice only for an active event, only for the main
 * cost account and only for the bills that qualify. Event, subscription, period, account, bill
 * type and cost record rows are seeded once and shared by both tests. Each call runs inside
 * raised, which captures the error stream and turns every matching log line into JSON. The tests
 * therefore assert on the event payloads and not on return values.
 */
package kd.fi.cal.common.helper;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.start.HostStart;
import kd.fi.cal.common.model.SimpleSettleAccountParam;

/** L4: the costing events raised for their subscribers (the stand-in logs a raised event). */
class CalCustomEventCallHelperTest {

    /**
     * Runs once for the class, so both tests read the same seeded rows and must not depend on each
     * other's order.
     */
    @BeforeAll
    static void data() {
        // Event 3 has status '0' although its subscription is active, which the API cost-update
        // check at the end relies on. Of bills 600 to 603, record 62 uses bill type 51 (purchase
        // receipt) and record 63 sits in account 31, so only 600 and 601 can qualify for the
        // immediate notice.
        new HostStart(System.out).runSql(String.join("\n",
                "insert into t_evt_event (fid, fnumberview, fstatus) values (1, 'cal_checkout_notice', '1'),"
                        + " (2, 'cal_immediate_accounting_notice', '1'), (3, 'cal_api_costupdate_notice', '0');",
                "insert into t_evt_subscription (fid, feventid, fstatus) values (4, 1, '1'), (5, 2, '1'), (6, 3, '1');",
                "insert into t_cal_setting (fid) values (8);",
                "insert into t_bd_period (fid, fnumber, fperiodyear, fperiodnumber, fbegindate, fenddate) values"
                        + " (40, '2024-03', 2024, 3, '2024-03-01', '2024-03-31');",
                // account 30 is the main account of org 10, account 31 is not
                "insert into t_cal_costaccount (fid, fnumber, fcalorgid, fismainaccount) values (30, 'CA30', 10, '1'), (31, 'CA31', 10, '0');",
                "insert into t_bos_billtype (fid, fnumber, fbillformid) values (50, 'im_saloutbill_BT_S', 'im_saloutbill'),"
                        + " (51, 'im_purinbill_BT_S', 'im_purinbill');",
                "insert into t_im_invscheme (fid, fnumber, fisforwardamount) values (91, 'S91', '1');",
                "insert into t_bd_invtype (fid, fnumber, fisforwardamount) values (90, 'T90', '1');",
                // sales issues 600 and 601 (moving average), a purchase receipt 602, and 603 booked in account 31
                "insert into t_cal_calcostrecord (fid, fcalorgid, fcostaccountid, fperiodid, fbilltypeid, finvschemeid, fbizbillid,"
                        + " fisinitbill, fissplitcreate) values (60, 10, 30, 40, 50, 91, 600, '0', '0'), (61, 10, 30, 40, 50, 91, 601, '0', '0'),"
                        + " (62, 10, 30, 40, 51, 91, 602, '0', '0'), (63, 10, 31, 40, 50, 91, 603, '0', '0');",
                "insert into t_cal_calcostrecordentry (fentryid, fid, fseq, fmaterialid, faccounttype, finvtypeid, fbizbillentryid) values"
                        + " (601, 60, 1, 70, 'B', 90, 6001), (611, 61, 1, 70, 'C', 90, 6011), (621, 62, 1, 70, 'B', 90, 6021),"
                        + " (631, 63, 1, 70, 'B', 90, 6031);"));
    }

    /** The events raised while running the call: the JSON of each, from the stand-in's log line. */
    private static List<JSONObject> raised(String event, Runnable call) {
        // Keeps the original error stream so the finally block can restore it even when the call
        // throws; otherwise later output would keep landing in this buffer.
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // The raise lines start with "INFO", so the level is raised to info for the call, and the
        // finally block sets it back to error.
        System.setProperty("kd.log.level", "info");
        // Autoflush is on, so every printed line reaches the buffer before it is read.
        System.setErr(new PrintStream(log, true));
        try {
            call.run();
        } finally {
            System.setErr(err);
            System.setProperty("kd.log.level", "error");
        }
        // Only lines that start exactly with this prefix count, and the JSON is whatever follows
        // it. For cal_checkout_notice, a line "INFO EventServiceHelper: event cal_checkout_notice
        // raised: {...}" yields the object {...}.
        String prefix = "INFO EventServiceHelper: event " + event + " raised: ";
        // \R splits on any line-break sequence, so the split works whatever the platform line
        // ending is.
        return Arrays.stream(log.toString().split("\\R")).filter(l -> l.startsWith(prefix))
                .map(l -> JSON.parseObject(l.substring(prefix.length()))).collect(Collectors.toList());
    }

    @Test
    void checkoutNoticeCarriesOrgAccountAndPeriodDates() {
        // Account 30 is the main account of org 10 and period 40 is March 2024, so one notice for
        // org 10 and account 30 is expected.
        SimpleSettleAccountParam param = new SimpleSettleAccountParam();
        param.setCostAccountId(30L);
        param.setCurrentPeriodId(40L);
        List<JSONObject> events = raised("cal_checkout_notice", () -> CalCustomEventCallHelper.calCheckoutEventCall(param));
        assertEquals(1, events.size());
        assertEquals(10L, events.get(0).getLongValue("org"));
        assertEquals(30L, events.get(0).getLongValue("account"));
        assertEquals("cal_costrecord", events.get(0).getString("entityNumber"));
        // Only the presence of the start date is checked, not its value.
        assertNotNull(events.get(0).get("startDate"));
        // not the main account: no notice
        param.setCostAccountId(31L);
        // Account 31 belongs to the same org 10, so the main-account flag is the only difference
        // from the first call.
        assertTrue(raised("cal_checkout_notice", () -> CalCustomEventCallHelper.calCheckoutEventCall(param)).isEmpty());
    }

    @Test
    void immediateNoticeListsTheRealTimeSalesIssuesOfTheMainAccount() {
        // All four bills are passed in, but a single event is expected because every qualifying
        // bill is in org 10 and account 30.
        List<JSONObject> events = raised("cal_immediate_accounting_notice",
                () -> CalCustomEventCallHelper.calImmediateAccountingEventCall(new HashSet<>(Arrays.asList(600L, 601L, 602L, 603L))));
        assertEquals(1, events.size());
        JSONObject event = events.get(0);
        assertEquals(10L, event.getLongValue("org"));
        assertEquals(30L, event.getLongValue("account"));
        // The ids are compared as sets because their order in the payload is not fixed. fastjson
        // reads small whole numbers as Integer, so the expected values are written as int
        // literals.
        assertEquals(new HashSet<>(Arrays.asList(600, 601)), new HashSet<>(event.getJSONArray("bizBillId")));
        assertEquals(new HashSet<>(Arrays.asList(6001, 6011)), new HashSet<>(event.getJSONArray("bizBillEntryId")));
        // Both kept bills have bill type 50 and material 70, so each of these lists holds one
        // value.
        assertEquals(Arrays.asList("im_saloutbill"), event.getJSONArray("bizObject"));
        assertEquals(Arrays.asList(70), event.getJSONArray("materialId"));
        // the API cost-update event has no active event record: nothing raised
        assertTrue(raised("cal_api_costupdate_notice",
                () -> CalCustomEventCallHelper.calApiCostUpdateEventCall(Arrays.asList(60L))).isEmpty());
    }
}
