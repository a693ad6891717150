/*
 * Tests three groups of cost helpers against rows seeded once for the class. The first is the fee
 * share checks, including how unit actual costs are recomputed on cost record details. The second
 * is the copying of purchase receipts into header-only objects. The third is opening business
 * bills from a form view. Results are read back from the stored tables, from the returned objects,
 * or from the list of shown forms that the view records.
 */
package kd.fi.cal.common.helper;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.start.HostStart;

/** L5: fee share checks and unit costs, simple copies of business bills, opening business bills. */
class FeeShareHelperTest {

    @BeforeAll
    static void data() {
        // Entry 11 points to business entry 901, which was shared only as a non-main line. Entry
        // 12 points to 902, which was shared as the main bill. Sales issue 8 is never inserted, so
        // opening it should produce the error message.
        new HostStart(System.out).runSql(String.join("\n",
                "insert into t_org_org (fid, fnumber, fname) values (10, 'I10', 'Inv org 10');",
                // cost record entries 11 (business entry 901, allocated) and 12 (business entry 902)
                "insert into t_cal_calcostrecord (fid, fbizbillid) values (1, 900);",
                "insert into t_cal_calcostrecordentry (fentryid, fid, fseq, fbizbillentryid, fisallocate) values"
                        + " (11, 1, 1, 901, '1'), (12, 1, 2, 902, '0');",
                // entry 901 was shared once as an assistant (not main) bill line; 902 only as the main bill
                "insert into t_cal_fee_sharerecord (fid) values (2);",
                "insert into t_cal_fee_sharerecordentry (fentryid, fid, fseq, fbizbillentryid, fismianbill) values"
                        + " (21, 2, 1, 901, '0'), (22, 2, 2, 902, '1');",
                // cost element details of entry 11: 100 over 3, and one with no quantity
                "insert into t_cal_costrecord_detail (fdetailid, fentryid, fbaseqty, factualcost, funitactualcost) values"
                        + " (31, 11, 3, 100, 0), (32, 11, 0, 50, 7);",
                "insert into t_im_purinbill (fid, fbillno, fbillstatus, forgid, fbiztime, fbookdate) values"
                        + " (4, 'PI4', 'C', 10, '2024-03-05', '2024-03-06'), (5, 'PI5', 'C', 10, '2024-03-07', '2024-03-07'),"
                        + " (6, 'PI6', 'C', 10, '2024-03-08', '2024-03-08');",
                "insert into t_im_purinbillentry (fentryid, fid, fseq, fbaseqty) values (41, 4, 1, 30);",
                "insert into t_im_saloutbill (fid, fbillno, fbillstatus, forgid) values (7, 'SO7', 'C', 10);"));
    }

    @Test
    void feeShareChecksAndUnitCosts() {
        // 901 has only a non-main share line, so entry 11 counts as a first-time share; 902
        // already has a main-bill share row, so entry 12 does not.
        assertTrue(FeeShareHelper.isFirstTimeShareFee(11L));
        assertFalse(FeeShareHelper.isFirstTimeShareFee(12L));
        assertTrue(FeeShareHelper.isEntryIdShare(11L));
        // the allocated entry is taken out of the set
        assertEquals(Collections.singleton(12L), FeeShareHelper.queryIsFeeShare(new HashSet<>(Arrays.asList(11L, 12L))));
        // The recomputed unit costs are stored and then read back by the query below. Detail 31
        // gives 100 / 3 = 33.3333333333. Detail 32 has a quantity of 0 and keeps its stored 7.
        FeeShareHelper.caculateDetailUnitActual(Collections.singleton(11L));
        Map<Long, BigDecimal> unit = new HashMap<>();
        QueryServiceHelper.query("cal_costrecord_detail", "id,unitactualcost", new QFilter("entryid", "=", 11L).toArray())
                .forEach(d -> unit.put(d.getLong("id"), d.getBigDecimal("unitactualcost")));
        // compareTo is used instead of equals so that a scale difference, such as 7 against
        // 7.0000000000, does not fail the check.
        assertEquals(0, new BigDecimal("33.3333333333").compareTo(unit.get(31L)));
        assertEquals(0, new BigDecimal("7").compareTo(unit.get(32L)));
    }

    @Test
    void simpleCopiesKeepTheHeaderOnly() {
        // The entry quantity is loaded as well, so the source has entry rows that the copy is
        // expected to leave out.
        DynamicObject[] bills = BusinessDataServiceHelper.load("im_purinbill", "id,billno,billstatus,org,biztime,bookdate,billentry.baseqty",
                new QFilter("id", "=", 4L).toArray());
        DynamicObject[] simple = new SyncSimpleDycHelper().parse(bills);
        assertEquals(1, simple.length);
        assertEquals("PI4", simple[0].getString("billno"));
        assertEquals(10L, simple[0].getLong("org_id"));
        // The book date must carry over unchanged from the loaded bill.
        assertEquals(bills[0].getDate("bookdate"), simple[0].getDate("bookdate"));
        // only the header values are copied (the stand-in's sub type is the whole type, so check the entry rows)
        assertTrue(simple[0].getDynamicObjectCollection("billentry").isEmpty());
        // The bills are loaded by entity and ids. The order of the returned array is not asserted,
        // so the bill numbers are compared as a set.
        DynamicObject[] loaded = new SyncSimpleDycHelper().getSimpleBillDycs("im_purinbill", Arrays.asList(4L, 5L));
        assertEquals(new HashSet<>(Arrays.asList("PI4", "PI5")),
                new HashSet<>(Arrays.asList(loaded[0].getString("billno"), loaded[1].getString("billno"))));
    }

    @Test
    void showFormsOpensOneBillOrAListAndReportsTheMissingOnes() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("cal_costrecord");
        // A view over the cal_costrecord form with no parent; showForms records each form it opens
        // in the view's shown list.
        FormView view = new FormView(parameter, null);
        Map<String, Set<Object>> entity2Ids = new HashMap<>();
        entity2Ids.put("im_purinbill", new HashSet<>(Arrays.asList(5L, 6L)));
        // Bill 8 has no table row, so it is the bill expected to be reported as missing.
        entity2Ids.put("im_saloutbill", new HashSet<>(Arrays.asList(7L, 8L)));
        // Keys take the form "entity#id" and give the bill number that names a bill in messages.
        Map<String, String> billNos = new HashMap<>();
        billNos.put("im_purinbill#5", "PI5");
        billNos.put("im_purinbill#6", "PI6");
        billNos.put("im_saloutbill#7", "SO7");
        billNos.put("im_saloutbill#8", "SO8");
        ShowBizBillHelper.showForms(entity2Ids, view, billNos);
        List<String> shown = view.shown;
        // Three entries are expected: one list of receipts 5 and 6, one single form for sales
        // issue 7, and the error for 8.
        assertEquals(3, shown.size(), shown.toString());
        assertTrue(shown.stream().anyMatch(s -> s.contains("im_saloutbill") && s.contains("pkId=7")), shown.toString());
        assertTrue(shown.stream().anyMatch(s -> s.contains("billFormId=im_purinbill") && s.contains("5") && s.contains("6")), shown.toString());
        // The missing-bill error is expected last, after the forms that were opened.
        assertEquals("error: 单据【SO8】没有找到关联的业务单据", shown.get(2));
    }
}
