/*
 * Runs one data-check pass over two costing ranges and reads back the stored check result.
 * perRange builds the index-keyed maps that doCalOutDataCheck receives under each named key. The
 * test then checks that a single result row carries the plan, the task, and the org and account
 * names of both ranges. It also checks that the row has one entry for each requested check item,
 * with that item's plugin and level.
 */
package kd.fi.cal.mservice;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.start.HostStart;

class CalOutDataCheckServiceImplTest {

    /**
     * Keys 0 and 1 are range indexes, so each named map below pairs range 0's value with range 1's
     * value.
     */
    static Map<Integer, Object> perRange(Object first, Object second) {
        Map<Integer, Object> map = new HashMap<>();
        map.put(0, first);
        map.put(1, second);
        return map;
    }

    @Test
    void checkResultNamesTheRangesOrgsAndAccountsAndListsTheAskedItems() {
        // Item 812 is seeded but never requested, so its absence from the result entries shows
        // that only the requested items are listed.
        new HostStart(System.out).runSql("insert into t_org_org (fid, fname) values (10, 'Org East'), (14, 'Org West');\n"
                + "insert into t_cal_costaccount (fid, fname, fcalorgid) values (30, 'Book A', 10), (32, 'Book B', 14);\n"
                + "insert into t_cal_datacheck_item (fid, fname, fplugin, ftips) values (810, 'Negative', 'p.Neg', 'tip 1'),"
                + " (811, 'Uncosted', 'p.NoCost', 'tip 2'), (812, 'Unused', 'p.Unused', 'tip 3');");
        Date start = new Date(1706745600000L);
        Date end = new Date(1709164800000L);
        Map<String, Map<Integer, Object>> ranges = new HashMap<>();
        // Only range 0 gets a material set list; range 1 passes null and sets isAllMaterialMap to
        // true instead.
        List<Set<Object>> materials = Arrays.asList(new HashSet<>(Arrays.asList(80L, 81L)));
        ranges.put("materialSetListMap", perRange(materials, null));
        ranges.put("calOrgIdMap", perRange(10L, 14L));
        ranges.put("calRangeIdMap", perRange(90L, 91L));
        ranges.put("costAccountIdMap", perRange(30L, 32L));
        ranges.put("startDateMap", perRange(start, start));
        ranges.put("endDateMap", perRange(end, end));
        ranges.put("periodMap", perRange(202402, 202402));
        ranges.put("periodIdMap", perRange(41L, 41L));
        ranges.put("isAllMaterialMap", perRange(false, true));
        ranges.put("isNeedCalculatedLaterMap", perRange(false, false));
        ranges.put("voucherdutweightedavgat", perRange(false, false));
        // Maps item id to level string; the strings come back unchanged as the entry levels, such
        // as "3" for item 810.
        Map<Long, String> items = new HashMap<>();
        items.put(810L, "3");
        items.put(811L, "2");
        // The arguments are the per-range maps, the requested items, the check plan id as a string
        // and the check task id; the plan id "4711" is read back as the long 4711.
        DispatchServiceHelper.invokeBizService("fi", "cal", "CalOutDataCheckService", "doCalOutDataCheck", ranges, items, "4711", 800L);

        DynamicObjectCollection results = QueryServiceHelper.query("cal_datacheck_result",
                "checkplan,plantype,checktask,calorg,costaccount,purpose", null);
        // Two ranges still produce only one result row.
        assertEquals(1, results.size());
        DynamicObject result = results.get(0);
        assertEquals(4711L, result.getLong("checkplan"));
        assertEquals(800L, result.getLong("checktask"));
        assertEquals("cal_task", result.getString("plantype"));
        assertEquals("D", result.getString("purpose"));
        // Both ranges' names are joined with commas in one field; splitting them into sets keeps
        // the check independent of their order.
        assertEquals(Set.of("Org East", "Org West"), Set.of(result.getString("calorg").split(",")));
        assertEquals(Set.of("Book A", "Book B"), Set.of(result.getString("costaccount").split(",")));
        Map<Long, String> levels = new HashMap<>();
        for (DynamicObject entry : QueryServiceHelper.query("cal_datacheck_result",
                "entryentity.checkitem as item,entryentity.plugin as plugin,entryentity.level as level", null)) {
            levels.put(entry.getLong("item"), entry.getString("plugin") + "/" + entry.getString("level"));
        }
        assertEquals(Map.of(810L, "p.Neg/3", 811L, "p.NoCost/2"), levels);
    }
}
