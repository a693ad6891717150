package kd.fi.cal.report.queryplugin;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.fi.cal.report.HostRun;

/** R1 run from the start program on the example data: provision opening, provided, reversed and closing per period. */
class FallPriceProvRptTest {

    @Test
    void provisionBalancesCarryFromPeriodToPeriod() throws IOException {
        List<String> out = HostRun.run(HostRun.example("fallprice-prov.sql"),
                "open cal_fallprice_provrpt", "set calorg 51", "set startperiod 32", "set endperiod 33",
                "query", "set endperiod null", "query");
        // M1: 100 provided before February less 30 reversed in January opens at 70; +20 in February; -10 in March
        assertTrue(out.contains("  | 2024 | 2 | ORG | Eastern costing org | ORG | Eastern costing org | W | Main warehouse |  |  "
                + "| B1 | 0 |  |  | M1 | Steel plate | Piece | Yuan | 70 | 20 | 0 | 90 | RAW | Raw material"), out.toString());
        assertTrue(out.stream().anyMatch(l -> l.startsWith("  | 2024 | 3 |") && l.contains("| M1 |") && l.contains("| 90 | 0 | 10 | 80 |")));
        // March total: M1 90 -> 80 and M2 provided 50 (the saved bill of 999 does not count)
        assertTrue(out.stream().anyMatch(l -> l.startsWith("  | 2024 | 3 |") && l.contains("本期合计") && l.contains("| 90 | 50 | 10 | 130 |")));
        assertEquals("  tip: 请检查必录项：结束期间", out.get(out.size() - 1));
    }
}
