/*
 * Tests three calls of the cost-record update service through the dispatch service, using one
 * database shared by both tests. getRecordCost returns the cost of each qualifying record for a
 * set of business entries. updateCostByCostSubElement writes a sub-element cost to a record entry
 * and shares it among the entry's split children by quantity. updateRecordCost takes new
 * source-bill amounts, maps them through a sync rule into the cal bill, and recomputes the record
 * entries and their material details. Both update calls return a map of messages keyed by id,
 * which is expected to be empty; the helper cost reads one stored value back.
 */
package kd.fi.cal.mservice;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.start.HostStart;

class CostRecordCostUpdatorTest {

    /** Both cases share the database of this JVM: the old balance model is set once. */
    @BeforeAll
    static void setting() {
        // fisnewbalance '0' is the old balance model that the comment above refers to.
        new HostStart(System.out).runSql("insert into t_cal_setting (fid, fisnewbalance) values (1, '0');\n");
    }

    @Test
    @SuppressWarnings("unchecked")
    void recordCostIsReadFromAuditedRecordsThatAreNotSplitChildren() {
        // Records 191 and 193 are audited and both point at entry 5011, but 193 is a split child;
        // record 194, for entry 5031, is only saved (status A).
        new HostStart(System.out).runSql("insert into t_cal_calcostrecord (fid, fbillstatus, fbizbillid, fcostaccountid, fissplitcreate) values (191, 'C', 5001, 30, '0');\n"
                + "insert into t_cal_calcostrecord (fid, fbillstatus, fbizbillid, fcostaccountid, fissplitcreate) values (193, 'C', 5001, 30, '1');\n"
                + "insert into t_cal_calcostrecord (fid, fbillstatus, fbizbillid, fcostaccountid, fissplitcreate) values (194, 'A', 5003, 30, '0');\n"
                + "insert into t_cal_calcostrecordentry (fentryid, fid, fseq, fbizbillentryid, factualcost, fmaterialcost) values (1911, 191, 1, 5011, 50, 40);\n"
                + "insert into t_cal_calcostrecordentry (fentryid, fid, fseq, fbizbillentryid, factualcost, fmaterialcost) values (1931, 193, 1, 5011, 50, 40);\n"
                + "insert into t_cal_calcostrecordentry (fentryid, fid, fseq, fbizbillentryid, factualcost, fmaterialcost) values (1941, 194, 1, 5031, 9, 9);\n");
        Map<String, Object> param = new HashMap<>();
        // The entry ids go in as a set, while costaccountids is a single Long here.
        param.put("bizbillentryids", new HashSet<>(Arrays.asList(5011L, 5031L)));
        param.put("costaccountids", 30L);
        List<Map<String, Object>> rows = (List<Map<String, Object>>) DispatchServiceHelper.invokeBizService("fi", "cal",
                "CostRecordCostUpdateService", "getRecordCost", param);
        // Only record 191 qualifies, so entry 5031 yields no row at all and entry 5011 is not
        // doubled by its split child.
        assertEquals(1, rows.size(), rows.toString());
        assertEquals(191L, rows.get(0).get("recordId"));
        // compareTo ignores scale, so 50 and 50.00 compare as equal.
        assertEquals(0, new BigDecimal("50").compareTo((BigDecimal) rows.get(0).get("actualcost")));
        assertEquals(0, new BigDecimal("40").compareTo((BigDecimal) rows.get(0).get("materialcost")));
    }

    @Test
    @SuppressWarnings("unchecked")
    void costsAreWrittenPerSubElementAndFromTheCalBill() {
        // Currency 70 has an amount precision of 2 and a price precision of 4. Policy 35
        // calculates by cost element without tax amounts, and book 32's current period is 42, the
        // period of every seeded record. Element detail 771 ties element 751 to sub-element 761,
        // the sub-element that the update names.
        new HostStart(System.out).runSql("insert into t_bd_currency (fid, famtprecision, fpriceprecision) values (70, 2, 4);\n"
                + "insert into t_cal_calpolicy (fid, fcurrencyid, fcalbycostelement, fsupporttaxamt) values (35, 70, '1', '0');\n"
                + "insert into t_cal_costaccount (fid, fcalpolicyid) values (32, 35);\n"
                + "insert into t_bd_period (fid, fperiodyear, fperiodnumber) values (42, 2024, 3);\n"
                + "insert into t_cal_sysctrl (fid, forgid) values (50, 10);\n"
                + "insert into t_cal_sysctrlentry (fentryid, fid, fseq, fcostaccountid, fcurrentperiodid) values (501, 50, 1, 32, 42);\n"
                + "insert into t_cad_subelement (fid, ftype, fsyncflag) values (761, '001', '1');\n"
                + "insert into t_cad_elementdetail (fid, felementid, fsubelementid) values (771, 751, 761);\n"
                // business entry 7011: root record 711 (4 pcs), split children 712 and 713 (1 pc each; 713 has a detail row)
                + "insert into t_cal_calcostrecord (fid, fbillstatus, fcostaccountid, fperiodid, flocalcurrencyid, fbizbillid, fissplit, fissplitcreate, fisvoucher, fissubbillinvoiceverify)"
                + " values (711, 'C', 32, 42, 70, 7001, '1', '0', '0', '0');\n"
                + "insert into t_cal_calcostrecord (fid, fbillstatus, fcostaccountid, fperiodid, flocalcurrencyid, fbizbillid, fissplit, fissplitcreate, fisvoucher, fissubbillinvoiceverify)"
                + " values (712, 'C', 32, 42, 70, 7001, '0', '1', '0', '0'), (713, 'C', 32, 42, 70, 7001, '0', '1', '0', '0');\n"
                + "insert into t_cal_calcostrecordentry (fentryid, fid, fseq, fbizbillentryid, faccounttype, fbaseqty, fancestorentryid) values (7111, 711, 1, 7011, 'A', 4, 0);\n"
                + "insert into t_cal_calcostrecordentry (fentryid, fid, fseq, fbizbillentryid, faccounttype, fbaseqty, fancestorentryid) values (7121, 712, 1, 7011, 'A', 1, 7111), (7131, 713, 1, 7011, 'A', 1, 7111);\n"
                + "insert into t_cal_costrecord_detail (fdetailid, fentryid, fseq, fcostelementid, fcostsubelementid, factualcost) values (71111, 7111, 1, 751, 761, 40), (71311, 7131, 1, 751, 761, 10);\n"
                // purchase receipt 6001 lines 6011 and 6012, synchronised by rule 95 into cal bill 601 and record 161
                + "insert into t_meta_entitydesign (fid, fnumber) values ('im_purinbill', 'im_purinbill');\n"
                + "insert into t_meta_entitydesign (fid, fnumber) values ('cal_incalbill', 'cal_incalbill');\n"
                + "insert into t_im_purinbill (fid) values (6001);\n"
                + "insert into t_cal_calbillrule (fid, fsourcebillid, fcalbillid, fenable) values (95, 'im_purinbill', 'cal_incalbill', '1');\n"
                + "insert into t_cal_calbillruleentry (fentryid, fid, fseq, fcalfield, fsourcefield) values (951, 95, 1, 'materialcost', 'billentry.amount');\n"
                + "insert into t_cal_incalbill (fid, fbizbillid, fbizentityobjectid, flocalcurrencyid) values (601, 6001, 'im_purinbill', 70);\n"
                + "insert into t_cal_incalbillentry (fentryid, fid, fseq, fbizbillentryid, fbaseqty, fmaterialcost, ffee, funitfee, fprocesscost, funitprocesscost, funitmaterialcost)"
                + " values (6011, 601, 1, 6011, 4, 40, 4, 1, 0, 0, 10), (6012, 601, 2, 6012, 2, 10, 0, 0, 0, 0, 5);\n"
                + "insert into t_cal_calcostrecord (fid, fbillstatus, fcostaccountid, fperiodid, flocalcurrencyid, fbizbillid, fisvoucher, fissubbillinvoiceverify)"
                + " values (161, 'C', 32, 42, 70, 6001, '0', '0');\n"
                + "insert into t_cal_calcostrecordentry (fentryid, fid, fseq, fbizbillentryid, faccounttype, fbaseqty) values (1611, 161, 1, 6011, 'A', 4), (1612, 161, 2, 6012, 'A', 2);\n"
                + "insert into t_cal_costrecord_detail (fdetailid, fentryid, fseq, fcostelementid, fcostsubelementid, factualcost)"
                + " values (16111, 1611, 1, 773126985240072192, 773175233367685120, 40), (16121, 1612, 1, 773126985240072192, 773175233367685120, 10);\n");
        Map<String, Object> costInfo = new HashMap<>();
        costInfo.put("costsubelement", 761L);
        // There is one cost per sub-element; 48.00 replaces the root entry's 40 for sub-element
        // 761.
        costInfo.put("cost", new BigDecimal("48.00"));
        Map<String, Object> param = new HashMap<>();
        param.put("costaccount", 32L);
        param.put("bizbillentryid", 7011L);
        param.put("costinfo", Arrays.asList(costInfo));
        // One parameter map is sent per business entry and cost account.
        Map<Long, String> errors = (Map<Long, String>) DispatchServiceHelper.invokeBizService("fi", "cal", "CostRecordCostUpdateService",
                "updateCostByCostSubElement", Arrays.asList(param));
        // The message map being empty is the only success signal here; the stored values are
        // checked directly below.
        assertTrue(errors.isEmpty(), errors.toString());
        // the root takes 48.00, each 1-piece child a quarter, 12.00; 712 gets a new detail row, 713's is updated
        assertEquals(0, new BigDecimal("48").compareTo(cost("cal_costrecord_subentity", "entry.actualcost", "entry.id", 7111L)));
        // The child's material cost also takes its share: 48 × 1 / 4 = 12.
        assertEquals(0, new BigDecimal("12").compareTo(cost("cal_costrecord_subentity", "entry.materialcost", "entry.id", 7121L)));
        // The root detail row is overwritten from 40 to 48, not added to.
        assertEquals(0, new BigDecimal("48").compareTo(cost("cal_costrecord_detail", "actualcost", "id", 71111L)));
        // Entry 712 had no detail row before the update; cost() requires exactly one row, so a
        // duplicate insert would fail here.
        assertEquals(0, new BigDecimal("12").compareTo(cost("cal_costrecord_detail", "actualcost", "entryid", 7121L)));
        assertEquals(0, new BigDecimal("12").compareTo(cost("cal_costrecord_detail", "actualcost", "entryid", 7131L)));

        // The amounts are keyed by the source field name "billentry.amount", which rule entry 951
        // maps to the cal bill field materialcost.
        Map<String, Object> amount = new HashMap<>();
        amount.put("bizbillid", 6001L);
        amount.put("bizbillentryid", 6011L);
        amount.put("billentry.amount", new BigDecimal("52.00"));
        // The copy keeps bizbillid 6001 and changes only the line and the amount.
        Map<String, Object> amount2 = new HashMap<>(amount);
        amount2.put("bizbillentryid", 6012L);
        amount2.put("billentry.amount", new BigDecimal("11.00"));
        // The source entity number comes first, then one map per receipt line.
        errors = (Map<Long, String>) DispatchServiceHelper.invokeBizService("fi", "cal", "CostRecordCostUpdateService",
                "updateRecordCost", "im_purinbill", Arrays.asList(amount, amount2));
        assertTrue(errors.isEmpty(), errors.toString());
        // each line's entry of the one record: material from the cal bill plus its fee (4.00, 0); the material detail follows
        assertEquals(0, new BigDecimal("52").compareTo(cost("cal_incalbill", "entry.materialcost", "entry.id", 6011L)));
        // Actual cost is material plus fee: 52 + 4 = 56.
        assertEquals(0, new BigDecimal("56").compareTo(cost("cal_costrecord_subentity", "entry.actualcost", "entry.id", 1611L)));
        // Unit material cost divides by the base quantity: 52 / 4 = 13.
        assertEquals(0, new BigDecimal("13").compareTo(cost("cal_costrecord_subentity", "entry.unitmaterialcost", "entry.id", 1611L)));
        // The material detail row takes 52 alone, without the fee.
        assertEquals(0, new BigDecimal("52").compareTo(cost("cal_costrecord_detail", "actualcost", "id", 16111L)));
        assertEquals(0, new BigDecimal("11").compareTo(cost("cal_costrecord_subentity", "entry.actualcost", "entry.id", 1612L)));
        assertEquals(0, new BigDecimal("5.5").compareTo(cost("cal_costrecord_subentity", "entry.unitmaterialcost", "entry.id", 1612L)));
        assertEquals(0, new BigDecimal("11").compareTo(cost("cal_costrecord_detail", "actualcost", "id", 16121L)));
    }

    /**
     * Reads one field, aliased v, from the rows where key equals id. It fails with a message
     * naming the entity, key and id unless exactly one row matches.
     */
    private static BigDecimal cost(String entity, String field, String key, long id) {
        List<DynamicObject> rows = QueryServiceHelper.query(entity, field + " as v", new QFilter(key, "=", id).toArray());
        assertEquals(1, rows.size(), entity + " " + key + "=" + id);
        return rows.get(0).getBigDecimal("v");
    }
}
