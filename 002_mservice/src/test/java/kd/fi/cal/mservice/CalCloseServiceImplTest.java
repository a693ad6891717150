/*
 * Inserts, once per class, a shared dataset through batch JDBC on the "cal" route: orgs, an
 * accounting system that maps calorgs to owners, cost accounts, periods, system-control entries
 * and close records. CalCloseServiceImpl is then called directly to read close dates and start
 * periods per owner and per calorg. The tests only read this data, so the order in which they run
 * does not affect their results.
 */
package kd.fi.cal.mservice;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

class CalCloseServiceImplTest {

    /**
     * Each Object[] is one parameter row for the same statement, and all the rows run as a single
     * batch.
     */
    static void insert(String sql, Object[]... rows) {
        DB.executeBatch(DBRoute.of("cal"), sql, Arrays.asList(rows));
    }

    /**
     * Timestamp.valueOf needs a yyyy-mm-dd string. The result is local midnight, and because the
     * same helper builds both the stored dates and the expected dates, the two compare equal.
     */
    static Date day(String d) {
        return new Date(Timestamp.valueOf(d + " 00:00:00").getTime());
    }

    @BeforeAll
    static void data() {
        // calorg 10 books owner 11; calorg 14 books owner 13; owner 12 has no data at all
        insert("insert into t_org_org (fid, fnumber, fname) values (?, ?, ?)",
                new Object[] {10L, "C10", "Org 10"}, new Object[] {11L, "O11", "Owner 11"},
                new Object[] {12L, "O12", "Owner 12"}, new Object[] {13L, "O13", "Owner 13"},
                new Object[] {14L, "C14", "Org 14"});
        insert("insert into t_cal_accountingsys (fid, fnumber) values (?, ?)", new Object[] {20L, "S20"});
        // Calorg 10 maps to owner 11 and calorg 14 maps to owner 13. Owner 12 appears in no entry,
        // so it reaches no account.
        insert("insert into t_cal_accountingsysentry (fentryid, fid, fseq, fcalorgid, fownerid) values (?, ?, ?, ?, ?)",
                new Object[] {201L, 20L, 1, 10L, 11L}, new Object[] {202L, 20L, 2, 14L, 13L});
        insert("insert into t_cal_costaccount (fid, fnumber, fname, fcalorgid, fcalsystemid) values (?, ?, ?, ?, ?)",
                new Object[] {30L, "CA30", "Account 30", 10L, 20L}, new Object[] {31L, "CA31", "Account 31", 10L, 20L},
                new Object[] {32L, "CA32", "Account 32", 14L, 20L});
        insert("insert into t_bd_period (fid, fnumber, fperiodyear, fperiodnumber, fbegindate, fenddate) values (?, ?, ?, ?, ?, ?)",
                new Object[] {40L, "2024-01", 2024, 1, day("2024-01-01"), day("2024-01-31")},
                new Object[] {41L, "2024-02", 2024, 2, day("2024-02-01"), day("2024-02-29")},
                new Object[] {42L, "2024-03", 2024, 3, day("2024-03-01"), day("2024-03-31")});
        insert("insert into t_cal_sysctrl (fid, forgid) values (?, ?)", new Object[] {50L, 10L}, new Object[] {51L, 14L});
        // account 32 has a start period but was never initialised (no current period)
        insert("insert into t_cal_sysctrlentry (fentryid, fid, fseq, fcostaccountid, fstartperiodid, fcurrentperiodid) values (?, ?, ?, ?, ?, ?)",
                new Object[] {501L, 50L, 1, 30L, 40L, 42L}, new Object[] {502L, 50L, 2, 31L, 40L, 41L},
                new Object[] {503L, 51L, 1, 32L, 41L, 0L});
        // Both close rows are for account 30 and owner 11. Only row 61 is flagged as a leaf, and
        // the tests expect its date, 2024-02-29, rather than row 60's 2024-01-31.
        insert("insert into t_cal_closeaccount (fid, fcalorgid, fcostaccountid, fownerid, fclosedate, fisleaf) values (?, ?, ?, ?, ?, ?)",
                new Object[] {60L, 10L, 30L, 11L, day("2024-01-31"), "0"},
                new Object[] {61L, 10L, 30L, 11L, day("2024-02-29"), "1"});
    }

    private final CalCloseServiceImpl service = new CalCloseServiceImpl();

    @Test
    void ownerCloseDateGivesLeafCloseDateLatestStartAndInitState() {
        // Three owners are asked for. The result holds three maps, "closeDate", "startDate" and
        // "hasInit", and each one maps an owner to an Object[].
        Map<String, Map<Long, Object[]>> result = service.getOwnerCloseDate(new HashSet<>(Arrays.asList(11L, 12L, 13L)));
        assertEquals(Collections.singleton(11L), result.get("closeDate").keySet());
        assertEquals(day("2024-02-29"), result.get("closeDate").get(11L)[0]);
        // the latest current period among owner 11's accounts; owner 13 falls back to its start period
        assertArrayEquals(new Object[] {day("2024-03-01"), "CA30", "Account 30"}, result.get("startDate").get(11L));
        // Account 32's current period is 0, so its start period 41 supplies 2024-02-01.
        assertArrayEquals(new Object[] {day("2024-02-01"), "CA32", "Account 32"}, result.get("startDate").get(13L));
        assertFalse(result.get("startDate").containsKey(12L));
        // Owner 13 is absent here because its only account, 32, has current period 0.
        assertEquals(Collections.singleton(11L), result.get("hasInit").keySet());
    }

    @Test
    void acctOrgCloseDateTakesTheOwnersCloseDate() {
        // Calorg 14 gets no entry because its owner 13 has no close record.
        Map<Long, Date> result = service.getAcctOrgCloseDate(new HashSet<>(Arrays.asList(10L, 14L)));
        assertEquals(Collections.singletonMap(10L, day("2024-02-29")), result);
    }

    @Test
    void acctPeriodStartDateGivesLatestCurrentPeriodAndNullForNoInput() {
        Map<Long, Object[]> result = service.getAcctPeriodStartDate(new HashSet<>(Arrays.asList(11L, 12L)));
        assertEquals(Collections.singleton(11L), result.keySet());
        assertArrayEquals(new Object[] {day("2024-03-01"), "CA30", "Account 30"}, result.get(11L));
        // Both an empty set and null return null, not an empty map.
        assertNull(service.getAcctPeriodStartDate(Collections.emptySet()));
        assertNull(service.getAcctPeriodStartDate(null));
    }
}
