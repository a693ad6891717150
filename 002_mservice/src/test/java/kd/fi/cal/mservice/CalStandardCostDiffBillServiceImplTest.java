/*
 * Tests the standard-cost difference service through four dispatched calls. buildDiffBill and
 * buildCostAdjustBill turn sets of input rows into audited bills, one per source bill id. The
 * delete calls remove bills by material for a given period and cost account. row builds the input
 * rows with fixed org, account and period values; call casts each reply to a map keyed by source
 * bill id; entries reads the stored entries of account 30 back as comparable strings. Both tests
 * share the data seeded once in data().
 */
package kd.fi.cal.mservice;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.start.HostStart;

class CalStandardCostDiffBillServiceImplTest {

    /**
     * Account 30 uses policy 25, which calculates by cost element. Bill 650 is saved (status A)
     * for material 80, and bill 655 is audited (status C) for material 82; both are in period 41.
     */
    @BeforeAll
    static void data() {
        new HostStart(System.out).runSql("insert into t_cal_calpolicy (fid, fcalbycostelement) values (25, '1');\n"
                + "insert into t_cal_costaccount (fid, fcalorgid, fcalpolicyid, fenable) values (30, 10, 25, '1');\n"
                + "insert into t_bd_material (fid) values (80), (81), (82);\n"
                + "insert into t_cal_setting (fid) values (1);\n"
                + "insert into t_cal_stdcostdiff (fid, fbillstatus, fcostaccountid, fperiodid, fbiztype, fbillsrctype) values"
                + " (650, 'A', 30, 41, 'A', 'D'), (655, 'C', 30, 41, 'A', 'D');\n"
                + "insert into t_cal_stdcostdiffentry (fentryid, fid, fseq, fmaterialid) values (6501, 650, 1, 80), (6551, 655, 1, 82);");
    }

    /**
     * The trailing arguments are name/value pairs: for example, "ddiff_g", "12.5" stores
     * BigDecimal 12.5 under ddiff_g. An odd count throws at amounts[i + 1].
     */
    static Map<String, Object> row(long material, long srcBillId, long subElement, String... amounts) {
        Map<String, Object> row = new HashMap<>();
        row.put("calorg", 10L);
        row.put("costaccount", 30L);
        row.put("period", 41L);
        row.put("biztype", "A");
        row.put("billsrctype", "D");
        row.put("currency", 1L);
        row.put("bizdate", "2024-02-29 10:00:00");
        row.put("bookdate", "2024-02-29 18:30:00");
        row.put("srcbizentityobject", "sca_diffcalcresult");
        row.put("material", material);
        row.put("srcbillid", srcBillId);
        row.put("costelement", 5L);
        row.put("costsubelement", subElement);
        for (int i = 0; i < amounts.length; i += 2) {
            row.put(amounts[i], new BigDecimal(amounts[i + 1]));
        }
        return row;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Map<String, Object>> call(String method, Object... args) {
        return (Map<String, Map<String, Object>>) DispatchServiceHelper.invokeBizService("fi", "cal", "CalStandardCostDiffBillService",
                method, args);
    }

    /**
     * Each entry becomes "status/amount/…", using the alias after the last space of each field,
     * and stripTrailingZeros turns 19.00 into 19. Rows for the same material are joined with ";"
     * in query order, so callers split them before comparing.
     */
    static Map<Long, String> entries(String entity, String amountFields) {
        Map<Long, String> entries = new HashMap<>();
        for (DynamicObject e : QueryServiceHelper.query(entity, "id,billstatus,entryentity.material as mat," + amountFields,
                new QFilter("costaccount", "=", 30L).toArray())) {
            StringBuilder s = new StringBuilder(e.getString("billstatus"));
            for (String field : amountFields.split(",")) {
                s.append('/').append(e.getBigDecimal(field.substring(field.lastIndexOf(' ') + 1)).stripTrailingZeros().toPlainString());
            }
            entries.merge(e.getLong("mat"), s.toString(), (a, b) -> a + ";" + b);
        }
        return entries;
    }

    @Test
    void diffBillsAreBuiltPerSourceAndMaterialAndDeletedByMaterial() {
        Map<String, Object> costRow = row(80, 700, 6, "ddiff_g", "12.5", "ddiff_h", "2.5");
        Map<String, Map<String, Object>> built = call("buildDiffBill", new HashSet<>(Arrays.asList(costRow,
                row(80, 700, 7, "ddiff_g", "4"), row(81, 701, 6, "ddiff_k", "-6.25"))));
        assertEquals(Set.of("700", "701"), built.keySet());
        assertNotEquals(built.get("700").get("id"), built.get("701").get("id"));
        // material 80: the earlier saved bill 650 and the new audited one whose entry folds both rows (15 + 4)
        Map<Long, String> bills = entries("cal_stdcostdiffbill", "entryentity.adjustamt as amt,entryentity.diff_g as g,entryentity.diff_k as k");
        // diff_g sums only the ddiff_g values, 12.5 + 4 = 16.5, while ddiff_h counts toward the
        // adjusted amount but has no column here.
        assertEquals(Set.of("A/0/0/0", "C/19/16.5/0"), Set.of(bills.get(80L).split(";")));
        assertEquals("C/-6.25/0/-6.25", bills.get(81L));
        // Bill 655 for material 82 is left untouched by the build.
        assertEquals("C/0/0/0", bills.get(82L));

        // The filter values are passed as strings. Deleting material 80 removes both its saved
        // bill and its new bill, and the call returns an empty map.
        assertEquals(Map.of(), call("deleteDiffBill", Map.of("periodId", "41", "costaccountId", "30"), new HashSet<>(Arrays.asList(80L))));
        assertEquals(Set.of(81L, 82L), entries("cal_stdcostdiffbill", "entryentity.adjustamt as amt").keySet());
    }

    @Test
    void costAdjustBillsAddUpRowsOfOneEntryAndAreDeletedByMaterial() {
        // first and second differ only in amount; if the maps were equal, the HashSet would keep
        // only one of them and the sum would drop.
        Map<String, Object> first = row(80, 700, 6, "adjustamt", "7.5");
        Map<String, Object> second = row(80, 700, 6, "adjustamt", "2.5");
        Map<String, Object> other = row(81, 701, 6, "adjustamt", "1.25");
        for (Map<String, Object> r : Arrays.asList(first, second, other)) {
            r.put("difftype", "G");
        }
        Map<String, Map<String, Object>> built = call("buildCostAdjustBill", new HashSet<>(Arrays.asList(first, second, other)));
        assertEquals(Set.of("700", "701"), built.keySet());
        // Rows with the same material, source bill and sub-element add into one entry, 7.5 + 2.5 =
        // 10, and its sub-entry shows the same total.
        assertEquals(Map.of(80L, "C/10/10", 81L, "C/1.25/1.25"), entries("cal_costadjust_subentity",
                "entryentity.adjustamt as amt,entryentity.subentryentity.sub_adjustamt as sub"));
        // The reply is ignored; only the data left behind is checked.
        call("deleteCostAdjustBill", Map.of("periodId", "41", "costaccountId", "30"), new HashSet<>(Arrays.asList(80L)));
        assertEquals(Map.of(81L, "C/1.25/1.25"), entries("cal_costadjust_subentity",
                "entryentity.adjustamt as amt,entryentity.subentryentity.sub_adjustamt as sub"));
    }
}
