/*
 * Seeds two cost records that share one org, account, period and currency. It then calls
 * CalCostAdjustBillService.createBill once for each of the create types E, F and B, passing a set
 * of request lines each time. The test reads back every adjustment bill and entry, keys each one
 * by create type, cost record, entry, material and account type, and checks the expected grouping
 * of three audited bills.
 */
package kd.fi.cal.mservice;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.start.HostStart;

class CalCostAdjustBillServiceImplTest {

    /**
     * Builds one request line: the target cost record entry, the amount, fixed expense item 70 and
     * source bill 700 with the given source entry. The amount is parsed from a string so its scale
     * is exact, for example 120.50.
     */
    static Map<String, Object> param(long recordEntryId, String amount, long srcEntryId) {
        Map<String, Object> p = new HashMap<>();
        p.put("invbillentryid", recordEntryId);
        p.put("adjustamt", new BigDecimal(amount));
        p.put("feeprojectid", 70L);
        p.put("srcbillid", 700L);
        p.put("srcbillentryid", srcEntryId);
        return p;
    }

    /**
     * Puts the create type and the request lines, as a HashSet of maps, into one parameter map.
     * createBill is expected to return null.
     */
    static void create(String createType, Map<String, Object>... params) {
        Map<String, Object> map = new HashMap<>();
        map.put("createtype", createType);
        map.put("params", new HashSet<>(Arrays.asList(params)));
        assertNull(DispatchServiceHelper.invokeBizService("fi", "cal", "CalCostAdjustBillService", "createBill", map));
    }

    @Test
    void feeShareMakesOneAuditedBillPerCostRecordAndEstimateItsOwn() {
        new HostStart(System.out).runSql("insert into t_cal_calcostrecord (fid, fbillno, fcalorgid, fcostaccountid, fperiodid, flocalcurrencyid)"
                + " values (400, 'CR-400', 10, 30, 41, 1), (410, 'CR-410', 10, 30, 41, 1);\n"
                + "insert into t_cal_calcostrecordentry (fentryid, fid, fseq, fmaterialid, faccounttype) values"
                + " (4001, 400, 1, 80, 'A'), (4002, 400, 2, 81, 'A'), (4101, 410, 1, 80, 'D');");
        // Entry 9999 belongs to no cost record, and no expected key contains it. Entries 4001 and
        // 4002 are both on record 400 and so share one bill, while 4101 on record 410 gets its
        // own.
        create("E", param(4001, "120.50", 7001), param(4002, "30", 7002), param(4101, "45.25", 7003), param(9999, "1", 7004));
        create("F", param(4101, "60", 7101));
        // The assertions below expect only three bills in total, so this type B call must add no
        // bill.
        create("B", param(4001, "5", 7201));

        DynamicObjectCollection bills = QueryServiceHelper.query("cal_costadjust_subentity",
                "id,billstatus,createtype,calorg,costaccount,period,currency", null);
        assertEquals(3, bills.size());
        Map<Long, String> types = new HashMap<>();
        for (DynamicObject bill : bills) {
            assertEquals("C", bill.getString("billstatus"));
            // Every bill header must carry the cost record's calorg 10, account 30, period 41 and
            // currency 1.
            assertEquals(Arrays.asList(10L, 30L, 41L, 1L), Arrays.asList(bill.getLong("calorg"), bill.getLong("costaccount"),
                    bill.getLong("period"), bill.getLong("currency")));
            types.put(bill.getLong("id"), bill.getString("createtype"));
        }
        Map<Long, Set<String>> entriesByBill = new HashMap<>();
        Map<String, BigDecimal> amounts = new HashMap<>();
        // Querying the entry fields returns one row per bill entry, with the bill id repeated on
        // each row.
        for (DynamicObject e : QueryServiceHelper.query("cal_costadjust_subentity", "id,entryentity.invbillid as rec,"
                + "entryentity.invbillentryid as entryid,entryentity.material as mat,entryentity.accounttype as acct,"
                + "entryentity.adjustamt as amt,entryentity.srcbillentryid as src", new QFilter[0])) {
            // Material and account type come from the cost record entry. For example, 4101 gives
            // material 80 and account type D.
            String key = types.get(e.getLong("id")) + "/" + e.getLong("rec") + "/" + e.getLong("entryid") + "/" + e.getLong("mat")
                    + "/" + e.getString("acct");
            entriesByBill.computeIfAbsent(e.getLong("id"), k -> new HashSet<>()).add(key);
            // Adding the source entry to the key lets each request line's amount be looked up on
            // its own.
            amounts.put(key + "/" + e.getLong("src"), e.getBigDecimal("amt"));
        }
        // The comparison is made as a set of sets so that bill ids and row order do not matter.
        assertEquals(new HashSet<>(Arrays.asList(Set.of("E/400/4001/80/A", "E/400/4002/81/A"), Set.of("E/410/4101/80/D"),
                Set.of("F/410/4101/80/D"))), new HashSet<>(entriesByBill.values()));
        assertEquals(0, new BigDecimal("120.50").compareTo(amounts.get("E/400/4001/80/A/7001")));
        assertEquals(0, new BigDecimal("45.25").compareTo(amounts.get("E/410/4101/80/D/7003")));
        assertEquals(0, new BigDecimal("60").compareTo(amounts.get("F/410/4101/80/D/7101")));
    }
}
