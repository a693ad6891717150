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
        // M2 lot B3: 60 provided in December; in January 20 reversed before that period's provision requires 40, 40 reversed in February
        String entry = " (fentryid, fid, fseq, fownertype, fownerid, fstorageorgunitid, fwarehouseid, flot, fassistid, fmaterialid,"
                + " fbaseunitid, finvagefrom, finvageto, fexpirydatefrom, fexpirydateto, ";
        // The extra bills are appended to the example script. One column list serves both entry
        // tables. Provision entries end with the replenish and required amounts (17 values per
        // tuple); reversal entries end with the current-period reversal (16 values).
        List<String> out = HostRun.run(HostRun.example("fallprice-prov.sql") + """
                insert into t_cal_price_provbill (fid, fbillstatus, fcalorgid, fcostaccountid, fperiod, fisinitbill) values (241, 'C', 51, 61, 202312, '0'), (251, 'C', 51, 61, 202401, '0');
                insert into t_cal_price_revbill (fid, fbillstatus, fcalorgid, fcostaccountid, fperiod, fisinitbill) values (321, 'C', 51, 61, 202401, '0'), (331, 'C', 51, 61, 202402, '0');
                """ + "insert into t_cal_price_provbillentry" + entry + "freplenishamount, frequireamount) values"
                + " (242, 241, 1, 'bos_org', 51, 51, 111, 'B3', 0, 82, 91, 0, 30, 0, 0, 60, 60), (252, 251, 1, 'bos_org', 51, 51, 111, 'B3', 0, 82, 91, 0, 30, 0, 0, 0, 40);\n"
                + "insert into t_cal_price_revbillentry" + entry + "fcurperiodrushamount) values"
                + " (322, 321, 1, 'bos_org', 51, 51, 111, 'B3', 0, 82, 91, 0, 30, 0, 0, 20), (332, 331, 1, 'bos_org', 51, 51, 111, 'B3', 0, 82, 91, 0, 30, 0, 0, 40);\n",
                "open cal_fallprice_provrpt", "set calorg 51", "set startperiod 32", "set endperiod 33",
                "query", "set endperiod null", "query");
        // M1: 100 provided before February less 30 reversed in January opens at 70; +20 in February; -10 in March
        assertTrue(out.contains("  | 2024 | 2 | ORG | Eastern costing org | ORG | Eastern costing org | W | Main warehouse |  |  "
                + "| B1 | 0 |  |  | M1 | Steel plate | Piece | Yuan | 70 | 20 | 0 | 90 | RAW | Raw material"), out.toString());
        // March row of M1: it opens at February's closing 90, has nothing provided and 10
        // reversed, and closes at 90 - 10 = 80.
        assertTrue(out.stream().anyMatch(l -> l.startsWith("  | 2024 | 3 |") && l.contains("| M1 |") && l.contains("| 90 | 0 | 10 | 80 |")));
        // B3: January's required 40 already nets January's reversal, so it opens February and is all reversed by March
        assertTrue(HostRun.row(out, "| 2024 | 2 |", "| B3 |").contains("| Yuan | 40 | 0 | 40 | 0 |"), out.toString());
        // March total: M1 90 -> 80 and M2 provided 50 (the saved bill of 999 does not count)
        assertTrue(out.stream().anyMatch(l -> l.startsWith("  | 2024 | 3 |") && l.contains("本期合计") && l.contains("| 90 | 50 | 10 | 130 |")));
        // Clearing the end period makes the last query refused, so its tip is the final output
        // line.
        assertEquals("  tip: 请检查必录项：结束期间", out.get(out.size() - 1));
    }
}
