/*
 * Drives the system-control service's initialisation calls with fastjson request strings and reads
 * the control entries back. call sends a JSON array of {id, entry} requests and parses the reply
 * as an array holding one result object per request, in request order. state reduces every control
 * entry to "enabled/current period id". The seeded entries cover an uninitialised book with an
 * audited opening bill, an uninitialised book with a submitted opening bill, and two enabled
 * books: one whose current period is its start period and one whose current period is not.
 */
package kd.fi.cal.mservice;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.start.HostStart;

class CalSystemCtrlBizServiceImplTest {

    /**
     * Only book 30 has an account-parameter row carrying an end-of-initialisation check setting,
     * and the doCheckCost test relies on that.
     */
    @BeforeAll
    static void data() {
        new HostStart(System.out).runSql("insert into t_org_org (fid, fnumber, fname) values (10, 'C10', 'Org 10');\n"
                + "insert into t_cal_costaccount (fid, fname) values (30, 'Book 30'), (31, 'Book 31'), (33, 'Book 33'), (34, 'Book 34');\n"
                + "insert into t_bd_period (fid, fnumber) values (40, '2024-01'), (41, '2024-02');\n"
                + "insert into t_cal_setting (fid, fisnewbalance) values (1, '0');\n"
                + "insert into t_cal_sysctrl (fid, forgid) values (50, 10);\n"
                + "insert into t_cal_sysctrlentry (fentryid, fid, fseq, fcostaccountid, fstartperiodid, fcurrentperiodid, fisenabled) values"
                + " (501, 50, 1, 30, 40, 0, '0'), (502, 50, 2, 31, 40, 41, '1'), (503, 50, 3, 33, 40, 40, '1'), (504, 50, 4, 34, 40, 0, '0');\n"
                + "insert into t_cal_initbill (fid, fbillstatus, fcostaccountid, fperiodid) values (560, 'B', 34, 40), (561, 'C', 30, 40);\n"
                + "insert into t_cal_accountparamsset (fid) values (570);\n"
                + "insert into t_cal_accountparamssetentry (fentryid, fid, fseq, fcostaccountid, fendinitcheck) values (5701, 570, 1, 30, 'A');");
    }

    static JSONArray call(String method, String json) {
        return JSON.parseArray((String) DispatchServiceHelper.invokeBizService("fi", "cal", "CalSystemCtrlBizService", method, json));
    }

    static Map<Long, String> state() {
        Map<Long, String> state = new HashMap<>();
        for (DynamicObject e : QueryServiceHelper.query("cal_sysctrlentity", "entry.id as id,entry.isenabled as on,"
                + "entry.currentperiod as cur", null)) {
            state.put(e.getLong("id"), e.getBoolean("on") + "/" + e.getLong("cur"));
        }
        return state;
    }

    @Test
    void endAndReverseInitialisationWithTheirRefusals() {
        JSONArray done = call("doInitBiz", "[{\"id\": 50, \"entry\": [\"501\"]}]");
        assertTrue(done.getJSONObject(0).getBooleanValue("isSuccess"));
        assertEquals(java.util.List.of("Book 30"), done.getJSONObject(0).getJSONArray("data").toJavaList(String.class));
        // Entry 501 is refused a second time because it is already initialised; entry 504 is
        // refused because its opening bill 560 is only submitted (status B).
        JSONArray refused = call("doInitBiz", "[{\"id\": 50, \"entry\": [\"501\"]}, {\"id\": 50, \"entry\": [\"504\"]}]");
        assertFalse(refused.getJSONObject(0).getBooleanValue("isSuccess"));
        assertTrue(refused.getJSONObject(0).getString("message").contains("Book 30"));
        assertFalse(refused.getJSONObject(1).getBooleanValue("isSuccess"));
        assertTrue(refused.getJSONObject(1).getString("message").contains("Book 34"), "submitted opening bill");
        // Entry 502's current period 41 is past its start period 40, so only entry 503 can be
        // reversed.
        JSONArray reversed = call("doUnInitBiz", "[{\"id\": 50, \"entry\": [\"502\"]}, {\"id\": 50, \"entry\": [\"503\"]}]");
        assertFalse(reversed.getJSONObject(0).getBooleanValue("isSuccess"), "current period is not the start period");
        assertTrue(reversed.getJSONObject(1).getBooleanValue("isSuccess"));
        // Ending initialisation set entry 501's current period to its start period 40; reversing
        // entry 503 cleared its enabled flag and set its current period to 0.
        assertEquals(Map.of(501L, "true/40", 502L, "true/41", 503L, "false/0", 504L, "false/0"), state());
    }

    @Test
    void checkCostPassesBooksWithACheckSettingOnly() {
        // The reply's data is keyed by entry id. Entry 501 (book 30) has check setting "A" and
        // passes; entry 502 (book 31) has no setting, reports "N", fails, and names its org
        // number.
        JSONObject rows = call("doCheckCost", "[{\"id\": 50, \"entry\": [\"501\", \"502\"]}]").getJSONObject(0).getJSONObject("data");
        assertEquals("A", rows.getJSONObject("501").getString("checkType"));
        assertTrue(rows.getJSONObject("501").getBooleanValue("isPass"));
        assertEquals("N", rows.getJSONObject("502").getString("checkType"));
        assertFalse(rows.getJSONObject("502").getBooleanValue("isPass"));
        assertEquals("C10", rows.getJSONObject("502").getString("orgNumber"));
    }
}
