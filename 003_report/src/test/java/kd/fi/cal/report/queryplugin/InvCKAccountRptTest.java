package kd.fi.cal.report.queryplugin;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.fi.cal.report.HostRun;

/** R2 run from the start program on the example data: inventory against cost quantities at an end date. */
class InvCKAccountRptTest {

    @Test
    void inventoryAndCostQuantitiesAreCompared() throws IOException {
        List<String> out = HostRun.run(HostRun.example("invck-account.sql"),
                "open cal_invckaccount", "set costaccount 61", "set enddate 2024-01-20", "query",
                "set isonlydiff true", "query", "set enddate 2023-12-15", "query");
        // M1: inventory 100 + 30 - 20, cost 100 + 30 - 15; M2 received without a cost record; M3 agrees
        assertTrue(out.contains("  | Eastern org | M1 | Steel plate | Piece | 110 | 115 | 5"), out.toString());
        assertTrue(out.contains("  | Eastern org | M2 | Copper wire | Piece | 10 | 0 | -10"));
        assertTrue(out.contains("  | Eastern org | M3 | Bolt | Piece | 50 | 50 | 0"));
        // The difference column is cost minus inventory: 115 - 110 = 5 and 0 - 10 = -10. Totals
        // are 110 + 10 + 50 = 170 and 115 + 0 + 50 = 165.
        assertTrue(out.contains("  |  | 总计 |  |  | 170 | 165 | -5"));
        // only the differing materials
        assertTrue(out.contains("  |  | 总计 |  |  | 120 | 115 | -5"));
        // The last query, with an end date in December 2023, is refused, and its tip is the final
        // line.
        assertEquals("  tip: 截止日期对应的期间必须在账簿的启用期间之后", out.get(out.size() - 1));
    }
}
