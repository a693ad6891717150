package kd.fi.cal.common.helper;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.start.HostStart;
import kd.fi.cal.common.model.SynBillErrInfo;

/** L2: stopping the synchronisation of business bills, and stopping / restarting the settings. */
class StopSyncBizBillHelperTest {

    /**
     * Midnight of the day in the JVM's default zone.
     */
    static Date day(String d) {
        return new Date(Timestamp.valueOf(d + " 00:00:00").getTime());
    }

    @BeforeAll
    static void data() {
        // Setting 30 is finished ('1'), has no storage org or warehouse, and its fail list already
        // holds 499.
        new HostStart(System.out).runSql(String.join("\n",
                "insert into t_bd_material (fid, fnumber, fname) values (70, 'M70', 'Material 70'), (71, 'M71', 'Material 71');",
                "insert into t_org_org (fid, fnumber, fname) values (10, 'C10', 'Org 10'), (20, 'I20', 'Inv org 20');",
                // cost records of bills 501 (material 70, booked 2024-03-05) and 502 (material 71)
                "insert into t_cal_calcostrecord (fid, fcalorgid, fstorageorgunitid, fbookdate, fbizbillid) values"
                        + " (1, 10, 20, '2024-03-05', 501), (2, 10, 20, '2024-03-05', 502);",
                "insert into t_cal_calcostrecordentry (fentryid, fid, fseq, fmaterialid, faccounttype, fwarehouseid) values"
                        + " (11, 1, 1, 70, 'A', 0), (21, 2, 1, 71, 'A', 0);",
                // material 71 was stopped before and started again, with bill 499 left over from then
                "insert into t_cal_stopsyncset (fid, fstoptype, fcalorgid, fstorageorgunitid, fmaterialid, faccounttype, fwarehouseid,"
                        + " fisfinish, ffailbill_tag) values (30, 'cal', 10, 0, 71, ' ', 0, '1', ',499');"));
    }

    private static DynamicObjectCollection settings(String stopType) {
        // Sorted by material, so in the cal settings index 0 is material 70 and index 1 is 71.
        return QueryServiceHelper.query("cal_stopsyncbillset", "id,calorg,material,isfinish,stoper,starter,failbill_tag,bookdate,storageorgunit",
                new QFilter("stoptype", "=", stopType).toArray(), "material");
    }

    @Test
    void stopSettingsStopTheMatchingBillsAndStartGivesThemBack() {
        // stop cal org 10 for materials 70 and 71 (any storage org, warehouse, account type and date)
        new StopSyncSettingModifyHelper().modifySetting(Collections.singleton(10L), null, null, null,
                new HashSet<>(Arrays.asList(70L, 71L)), true, day("2024-03-10"));
        DynamicObjectCollection stopped = settings("cal");
        assertEquals(2, stopped.size());
        for (DynamicObject setting : stopped) {
            assertEquals("0", setting.getString("isfinish"));
            // 1 is expected as the stopping user's id.
            assertEquals(1L, setting.getLong("stoper"));
        }
        // the stopped setting of 71 is the old one, its fail list cleared; 70 got a new one
        assertEquals(70L, stopped.get(0).getLong("material"));
        // For 71 the finished setting 30 is reopened, not duplicated, so only two rows exist.
        assertEquals(30L, stopped.get(1).getLong("id"));
        // Trimmed because a cleared tag may be stored as a single blank.
        assertTrue(stopped.get(1).getString("failbill_tag").trim().isEmpty());

        // bills of both materials are refused and listed on their setting
        Map<Long, SynBillErrInfo> refused = new StopSyncBizBillHelper().doStop(new HashSet<>(Arrays.asList(501L, 502L)),
                Collections.singleton(10L));
        assertEquals(new HashSet<>(Arrays.asList(501L, 502L)), refused.keySet());
        // Code 4 marks a bill refused by a stop setting.
        assertEquals("4", refused.get(501L).getCode());
        // the new setting's empty tag is stored as " ", the SQL appends to it
        assertEquals(",501", settings("cal").get(0).getString("failbill_tag").trim());
        assertEquals(",502", settings("cal").get(1).getString("failbill_tag").trim());

        // starting the settings returns the refused bills to run again
        Set<Object> ids = new HashSet<>();
        settings("cal").forEach(s -> ids.add(s.get("id")));
        // Keyed by stop type, with bill ids as strings.
        Map<String, Set<String>> rerun = new StopSyncSettingModifyHelper().startSyncServiceOp(ids);
        // containsAll, so other ids in the set do not fail the check.
        assertTrue(rerun.get("cal").containsAll(Arrays.asList("501", "502")));
        for (DynamicObject setting : settings("cal")) {
            assertEquals("1", setting.getString("isfinish"));
            assertEquals(1L, setting.getLong("starter"));
        }
        // With both settings finished, bill 501 passes and nothing is refused.
        assertTrue(new StopSyncBizBillHelper().doStop(Collections.singleton(501L), Collections.singleton(10L)).isEmpty());
    }

    @Test
    void inventoryOrgSettingsStopAndStart() {
        // inventory org 20 has a started setting dated 2024-04-01; org 21 has none
        new HostStart(System.out).runSql("insert into t_cal_stopsyncset (fid, fstoptype, fstorageorgunitid, fbookdate, fisfinish)"
                + " values (40, 'inv', 20, '2024-04-01', '1');");
        StopSyncSettingModifyHelper helper = new StopSyncSettingModifyHelper();
        // Org 20 reuses setting 40; org 21 gets a new row. Both take the given date and the stop
        // state.
        helper.modifySetting4Invorg(new HashSet<>(Arrays.asList(20L, 21L)), day("2024-04-01"), true);
        DynamicObjectCollection stopped = settings("inv");
        assertEquals(2, stopped.size());
        for (DynamicObject setting : stopped) {
            assertEquals(day("2024-04-01"), setting.getDate("bookdate"));
            assertEquals("0", setting.getString("isfinish"));
            assertEquals(1L, setting.getLong("stoper"));
        }
        assertEquals(new HashSet<>(Arrays.asList(20L, 21L)),
                new HashSet<>(Arrays.asList(stopped.get(0).getLong("storageorgunit"), stopped.get(1).getLong("storageorgunit"))));
        // a receipt of org 20 booked after the date is held back; one not yet booked is not
        new HostStart(System.out).runSql("insert into t_im_purinbill (fid, fbillno, forgid, fbookdate) values (801, 'R1', 20, '2024-04-05'),"
                + " (802, 'R2', 20, null);");
        DynamicObject[] bills = BusinessDataServiceHelper.load("im_purinbill", "id,billno,org,bookdate", new QFilter("id", "in", Arrays.asList(801L, 802L)).toArray());
        // Only the bills allowed through come back: 801 is booked 2024-04-05, after the 2024-04-01
        // date, while 802 has no book date.
        DynamicObject[] passed = new StopSyncBizBillHelper().doStop4Inv("audit", new HashMap<>(), bills, "cal");
        assertEquals(1, passed.length);
        assertEquals(802L, passed[0].getLong("id"));
        // start org 20 again (the updated setting: its fail list is null)
        helper.modifySetting4Invorg(new HashSet<>(Collections.singleton(20L)), null, false);
        // Setting 40 is read back by id, so this checks the reused row rather than the new one for
        // org 21.
        assertEquals("1", QueryServiceHelper.queryOne("cal_stopsyncbillset", "isfinish", new QFilter("id", "=", 40L).toArray())
                .getString("isfinish"));
    }
}
