package kd.fi.cal.report.queryplugin;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.fi.cal.report.HostRun;

/** R11 run from the start program: the difference summary from balances, and its drill-through to R10. */
class StockDifferGroupRptTest {

    @Test
    void summaryComesFromBalancesAndOpensTheDetail() throws Exception {
        List<String> out = HostRun.run(HostRun.example("stock-differ-detail.sql"), HostRun.steps("stock-differ-sum.steps"));
        // Unit actual cost is actual over quantity: opening 105 / 10 = 10.5, in 54 / 5 = 10.8,
        // closing 129 / 12 = 10.75.
        String all = String.join("\n", out);
        // opening, in, out, closing (qty, unit standard, standard, difference, actual, unit actual), then the unit
        // actual cost differences of closing (10.75 - 159 / 15) and issue (10 - 10.6)
        assertTrue(all.contains("| M1 | Steel plate |  | Piece | 10 | 10 | 100 | 5 | 105 | 10.5 | 5 | 10 | 50 | 4 | 54 | 10.8 | 3 | 10 | 30 | 0 | 30 | 10 | 12 | 10 | 120 | 9 | 129 | 10.75 | 0.15 | -0.6"), all);
        // the material name opens R10 for that material and period, which runs at once
        assertTrue(all.contains("form: ReportShowParameter formId=cal_stockdifferdetailrpt"), all);
        // The drilled R10 shows the same CR2 row as StockDifferDetailRptTest, closing at 12 / 120
        // / 9 / 129.
        assertTrue(all.contains("| CR2 | Sales out | Eastern costing org | Main warehouse | 0 | 0 | 0 | 0 | 0 | 3 | 10 | 30 | 0 | 30 | 12 | 10 | 120 | 9 | 129"), all);
        assertEquals("  tip: 请检查必录项", out.get(out.size() - 1));
        // M2 has a balance row without figures: shown when all-zero rows are asked for
        out = HostRun.run("insert into t_bd_material (fid, fnumber, fname, fbaseunitid) values (82, 'M2', 'Copper wire', 91);"
                + "insert into t_cal_balance (fid, fcostaccountid, fcalorgid, fcalpolicyid, fmaterialid, finvtypeid, fownertype, fownerid, faccounttype, fperiod, fendperiod, fyear, fmonth) values (153, 61, 51, 41, 82, 131, 'bos_org', 51, 'D', 202401, 999999, 2024, 1);",
                "open cal_stockdiffersumrpt", "set showallzero true", "query");
        // M2's balance row carries no amounts, so every figure down to the last is 0.
        assertTrue(HostRun.row(out, "| M2 | Copper wire |").endsWith("| 0 | 0 | 0 | 0"), out.toString());
    }
}
