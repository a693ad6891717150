/*
 * Checks that the material cost updater writes a new material cost to a cost record entry, carries
 * it to the entries split below it and onto its detail line, and refuses a quantity that does not
 * match. Entry 1211 of record 121 has qty 2, material cost 20 and actual cost 25, and both split
 * entries name 1211 as their ancestor. Updating material 81 to qty 2 and cost 30 must set all
 * three entries to 30. A second call with qty 3 must throw.
 */
package kd.fi.cal.mservice;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.start.HostStart;

class MaterialCostUpdatorTest {

    @Test
    void materialCostIsSetOnTheRecordAndItsDefaultElementDetail() {
        // Account 30's current period in the system control entry is 42, the same period the cost
        // records carry.
        new HostStart(System.out).runSql("insert into t_cal_setting (fid, fisnewbalance) values (1, '0');\n"
                + "insert into t_bd_currency (fid, famtprecision) values (70, 2);\n"
                + "insert into t_cal_calpolicy (fid, fcalbycostelement) values (35, '0');\n"
                + "insert into t_cal_costaccount (fid, fcalorgid, fcalpolicyid, fenable) values (30, 10, 35, '1');\n"
                + "insert into t_bd_period (fid, fperiodyear, fperiodnumber) values (42, 2024, 3);\n"
                + "insert into t_cal_sysctrl (fid) values (50);\n"
                + "insert into t_cal_sysctrlentry (fentryid, fid, fseq, fcostaccountid, fcurrentperiodid) values (501, 50, 1, 30, 42);\n"
                + "insert into t_cal_calcostrecord (fid, fbillno, fbillstatus, fcalbilltype, fcalorgid, fcostaccountid, fperiodid,"
                + " flocalcurrencyid, fissplit, fissplitcreate, fisvoucher) values (121, 'CR121', 'C', 'IN', 10, 30, 42, 70, '0', '0', '0');\n"
                + "insert into t_cal_calcostrecordentry (fentryid, fid, fseq, fmaterialid, faccounttype, fbaseqty, fmaterialcost,"
                + " factualcost) values (1211, 121, 1, 81, 'A', 2, 20.00, 25.00);\n"
                + "insert into t_cal_costrecord_detail (fdetailid, fentryid, fseq, fcostsubelementid, fbaseqty, factualcost)"
                + " values (12111, 1211, 1, 773175233367685120, 2, 20.00);\n"
                // 1211 split into 1221, itself split again into the leaf 1231
                + "insert into t_cal_calcostrecord (fid, fbillno, fbillstatus, fcalbilltype, fcalorgid, fcostaccountid, fperiodid, flocalcurrencyid, fissplit,"
                + " fissplitcreate, fisvoucher) values (122, 'CR122', 'C', 'IN', 10, 30, 42, 70, '1', '1', '0'), (123, 'CR123', 'C', 'IN', 10, 30, 42, 70, '0', '1', '0');\n"
                + "insert into t_cal_calcostrecordentry (fentryid, fid, fseq, fmaterialid, faccounttype, fbaseqty, fmaterialcost, factualcost, ffatherentryid,"
                + " fancestorentryid) values (1221, 122, 1, 81, 'A', 2, 20.00, 20.00, 1211, 1211), (1231, 123, 1, 81, 'A', 2, 20.00, 20.00, 1221, 1211);\n");
        // The service takes a list of update maps; param builds a one-element list for qty 2 and
        // cost 30.
        DispatchServiceHelper.invokeBizService("fi", "cal", "MaterialCostUpdator", "updateMaterialCost", param("2", "30.00"));
        DynamicObject entry = QueryServiceHelper.queryOne("cal_costrecord_subentity", "entry.materialcost mc,entry.actualcost ac,"
                + "entry.unitactualcost uac", new QFilter("entry.id", "=", 1211L).toArray());
        // compareTo ignores scale, so 30 and 30.00 count as equal.
        assertEquals(0, new BigDecimal("30").compareTo(entry.getBigDecimal("mc")));
        // Actual cost moves by the material cost change: 25 + (30 - 20) = 35, and unit actual cost
        // is 35 / qty 2 = 17.5.
        assertEquals(0, new BigDecimal("35").compareTo(entry.getBigDecimal("ac")));
        assertEquals(0, new BigDecimal("17.5").compareTo(entry.getBigDecimal("uac")));
        // Only the material cost of the split entries is checked, not their actual cost.
        for (long id : new long[] {1221L, 1231L}) {
            assertEquals(0, new BigDecimal("30").compareTo(QueryServiceHelper.queryOne("cal_costrecord_subentity", "entry.materialcost mc",
                    new QFilter("entry.id", "=", id).toArray()).getBigDecimal("mc")), "entry " + id);
        }
        // The single detail line seeded for 1211 ends with actual cost 30.
        assertEquals(0, new BigDecimal("30").compareTo(QueryServiceHelper.queryOne("cal_costrecord_detail", "actualcost", null)
                .getBigDecimal("actualcost")));
        // Qty 3 does not match the entry's base qty 2, so the call must throw with a message
        // containing 不一致 (inconsistent).
        KDBizException e = assertThrows(KDBizException.class, () -> DispatchServiceHelper.invokeBizService("fi", "cal",
                "MaterialCostUpdator", "updateMaterialCost", param("3", "30.00")));
        assertTrue(e.getMessage().contains("不一致"), e.getMessage());
    }

    /**
     * qty and cost go in as BigDecimal, the costing account as a Long, and the filter on material
     * 81 picks the entries to update.
     */
    private static List<Map<String, Object>> param(String qty, String cost) {
        Map<String, Object> p = new HashMap<>();
        p.put("qty", new BigDecimal(qty));
        p.put("cost", new BigDecimal(cost));
        p.put("costaccount", 30L);
        p.put("filter", QFilter.of("entry.material = 81"));
        return Collections.singletonList(p);
    }
}
