package kd.fi.cal.report.queryplugin;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.fi.cal.report.HostRun;

/** R3 run from the start program on the example data: bill lines against cost records and production cost. */
class InvCKCostCKCalRptTest {

    @Test
    void billLinesAreCheckedAgainstCostRecords() throws IOException {
        List<String> out = HostRun.run(HostRun.example("invck-costckcal.sql"),
                "open cal_invckcostckcal", "set costaccount 61", "set startdate 2024-01-01",
                "set enddate 2024-01-31", "set billtype [501, 502]", "query", "set showcostdata true", "set onlyshowerror true",
                "query", "link calbillno 1", "link costbillno 1", "set billtype []", "query");
        // inventory qty, cost record, cost qty, price, amount, inventory - cost qty, then the balance flag
        assertTrue(out.stream().anyMatch(l -> l.contains("| PI1 | 1 | IN | M1 |") && l.endsWith("| 30 | PI1 | 30 | 10 | 300 | 0 | 1 | Yuan")), out.toString());
        assertTrue(out.stream().anyMatch(l -> l.contains("| SO1 | 1 | OUT | M1 |") && l.endsWith("| 20 | SO1 | 15 | 10 | 150 | 5 | 0 | Yuan")));
        // with production cost: the issue used 20 for 150 on allocation MA1 of cost object CO-1; only unbalanced lines remain
        assertTrue(out.stream().anyMatch(l -> l.contains("| SO1 | 1 | OUT |") && l.endsWith("| MA1 |  | CO-1 | Steel plate lot | 20 | 7.5 | 150 | 0 | 5 | 0 | 0 | Yuan")));
        assertFalse(out.subList(out.indexOf("> set onlyshowerror true"), out.size()).stream().anyMatch(l -> l.contains("| PI1 | 1 |")));
        assertTrue(out.contains("  form: BillShowParameter formId=cal_costrecord_subentity status=VIEW showType=MainNewTabPage pkId=711"));
        assertTrue(out.contains("  form: BillShowParameter formId=sca_matalloc status=VIEW showType=MainNewTabPage pkId=811"));
        assertEquals("  tip: 单据类型不能为空", out.get(out.size() - 1));
    }
}
