/*
 * Checks the standard cost repair against the shared example SQL, which is loaded once before all
 * tests. Repairing period 41 for calorg 10 and account 30, with both id sets empty, must yield one
 * audited difference bill. A missing period must be refused with a business exception.
 */
package kd.fi.cal.mservice;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.start.HostStart;

/**
 * Runs on the example data of examples/repair-standard-cost.sql: steel sheet 80 is valued at the old standard cost
 * (1000 for 10 units against 110 a unit now), paint 82 at the current one, copper wire 81 has no new cost.
 */
class RepairStandardCostServiceImplTest {

    @BeforeAll
    static void data() throws Exception {
        new HostStart(System.out).runSql(new String(Files.readAllBytes(Paths.get("../examples/repair-standard-cost.sql")),
                StandardCharsets.UTF_8));
    }

    /**
     * Runs the repair for calorg 10, account 30 and the given period, with both id sets empty.
     */
    static void repair(Long periodId) {
        DispatchServiceHelper.invokeBizService("fi", "cal", "RepairStandardCostService", "repairStandardCostCreateDiffBill",
                10L, 30L, periodId, Collections.emptySet(), Collections.emptySet());
    }

    @Test
    void onlyTheBalanceAtTheOldStandardCostGetsADifferenceEntry() {
        repair(41L);
        DynamicObjectCollection rows = QueryServiceHelper.query("cal_stdcostdiffbill", "billstatus,createtype,biztype,calorg,currency,"
                + "bizdate,entryentity.material as mat,entryentity.storageorgunit as org,entryentity.warehouse as wh,entryentity.adjustamt as amt,"
                + "entryentity.subentryentity.costsubelement as sub,entryentity.subentryentity.sub_adjustamt as subamt", null);
        // One row only: of the three materials, just the one valued at the old cost has a
        // difference.
        assertEquals(1, rows.size());
        DynamicObject row = rows.get(0);
        assertEquals(List.of("C", "C1", "A"), List.of(row.getString("billstatus"), row.getString("createtype"), row.getString("biztype")));
        assertEquals(List.of(10L, 1L, 80L, 12L, 60L), List.of(row.getLong("calorg"), row.getLong("currency"), row.getLong("mat"),
                row.getLong("org"), row.getLong("wh")));
        // %tF formats the business date as year-month-day.
        assertEquals("2024-02-01", String.format("%tF", row.getDate("bizdate")));
        // the audit stores the difference (1000 - 10 x 110) on the entry and as its detail line of sub-element 6
        assertEquals(List.of(-100L, 6L, -100L), List.of(row.getBigDecimal("amt").longValueExact(), row.getLong("sub"),
                row.getBigDecimal("subamt").longValueExact()));
    }

    @Test
    void aMissingPeriodIsRefused() {
        // A null period must end in KDBizException, not a result.
        assertThrows(KDBizException.class, () -> repair(null));
    }
}
