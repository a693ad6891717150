package kd.fi.cal.report.queryplugin;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.fi.cal.report.HostRun;

/** R9 run from the start program: the stock ledger of January (and to February), for all materials and one material a page, searched again after paging. */
class StockDetailRptTest {

    /**
     * All three blocks run in one call, so the indexes into out below find each block by its
     * echoed "> " step lines.
     */
    @Test
    void runningBalanceAndTotalsComeFromOpeningAndCostRecords() throws Exception {
        // M1 opens with 10 / 100, receives 5 for 60 (CR1), issues 3 for 30 (CR2); M2 keeps its opening 4 / 20
        List<String> steps = new ArrayList<>(List.of("open cal_stockdetailrpt", "set endperiod 32", "query"));
        steps.addAll(HostRun.steps("stock-detail.steps"));
        // a policy costing by cost element: only the total rows, for all materials and then one material a page
        steps.addAll(List.of("open cal_stockdetailrpt", "set showdetail true", "set onlyshowsumrow true", "query",
                "set showpartition true", "query"));
        // then a new search after paging (each step is a new request: bar_next's paging mode must not outlive it)
        steps.addAll(List.of("open cal_stockdetailrpt", "set showpartition true", "query", "item bar_next",
                "set mulmaterial [81]", "query", "item bar_next"));
        // The policy update is part of the setup script, so it holds for every block of this run,
        // the steps file included.
        List<String> out = HostRun.run(HostRun.example("stock-detail.sql") + "update t_cal_calpolicy set fcalbycostelement = '1';", steps);
        String all = String.join("\n", out);
        // all materials on one list: in, out and the running closing (qty, price, amount) after each bill
        assertTrue(all.contains("| CR1 | Purchase in | 0 | M1 | Steel plate | Piece |  |  |  |  | Eastern costing org | Main warehouse |  | 5 | 12 | 60 | 0 | 0 | 0 | 15 |"), all);
        // CR1 leaves 15 (10 + 5) for 160 (100 + 60). CR2 then takes 3 at 10 and closes at 12.
        assertTrue(all.contains("| CR2 | Sales out | 0 | M1 | Steel plate | Piece |  |  |  |  | Eastern costing org | Main warehouse |  | 0 | 0 | 0 | 3 | 10 | 30 | 12 |"), all);
        assertTrue(all.contains("| 本期合计 | 0 | M1 | Steel plate | Piece |  |  |  |  |  |  |  | 5 | 12 | 60 | 3 | 10 | 30 | 12 |"), all);
        assertTrue(all.contains("| 本期合计 | 0 | M2 | Copper bar | Piece |  |  |  |  |  |  |  | 0 | 0 | 0 | 0 | 0 | 0 | 4 | 5 | 20"), all);
        // January to February: the year total counts January's figures once, though February's balance carries them too
        assertTrue(HostRun.row(out, "| 本年合计 | 0 | M1 |").endsWith("| 5 | 12 | 60 | 3 | 10 | 30 | 0 | 0 | 0"), all);
        // the bill number opens the cost record
        assertTrue(all.contains("form: BillShowParameter formId=cal_costrecord_subentity status=VIEW showType=MainNewTabPage pkId=171"), all);
        // one material a page: the first page is M1 with the same period total
        int paged = out.indexOf("> set showpartition true");
        // The closing amount 160 - 30 = 130 over 12 gives the unit price 10.8333…, printed to 34
        // significant digits.
        assertTrue(out.subList(paged, out.size()).stream().anyMatch(l -> l.endsWith("| 本期合计 | 0 |  |  |  | 5 | 12 | 60 | 3 | 10 | 30 | 12 | 10.83333333333333333333333333333333 | 130")), all);
        int detail = out.indexOf("> set showdetail true"), again = out.lastIndexOf("> open cal_stockdetailrpt");
        // detail - 2 steps back over the echoed open, so the steps file's last output must be the
        // required-field tip.
        assertEquals("  tip: 请检查必录项", out.get(detail - 2));
        // only the totals: all materials, then the first page
        assertTrue(HostRun.row(out.subList(detail, again), "| 本期合计 | 0 | M2 |").endsWith("| 4 | 5 | 20"), all);
        // The paged totals query must show its period total two lines above the third block's
        // echoed open.
        assertTrue(out.get(again - 2).endsWith("| 本期合计 | 0 |  |  |  | 5 | 12 | 60 | 3 | 10 | 30 | 12 | 10.83333333333333333333333333333333 | 130"), all);
        // the search after paging lists M1 again; with one material the form disabled Next, which gets no click
        List<String> last = out.subList(out.lastIndexOf("> query"), out.size());
        assertTrue(last.stream().anyMatch(l -> l.contains("| CR1 | Purchase in | 0 | Eastern costing org | Main warehouse |  | 5 | 12 | 60 |")), all);
        assertTrue(last.stream().anyMatch(l -> l.endsWith("| 本期合计 | 0 |  |  |  | 5 | 12 | 60 | 3 | 10 | 30 | 12 | 10.83333333333333333333333333333333 | 130")), all);
        assertEquals("  bar_next is disabled: nothing runs", out.get(out.size() - 1));
        // the same balances in the new balance model: the openings come from cal_bal
        String bal = "insert into t_cal_bal (fid, fcostaccountid, fwarehouseid, fmaterialid, fownertype, fownerid, faccounttype, fperiod, fendperiod, fyear, fbaseqty_bal, factualcost_bal) values ";
        // The 202312 row, which ends at 202401, supplies M1's January opening of 10 / 100. The
        // 202401 row (12 / 130) is January's own balance.
        out = HostRun.run("update t_cal_setting set fisnewbalance = '1';\n" + bal + "(161, 61, 111, 81, 'bos_org', 51, 'A', 202312, 202401, 2023, 10, 100);\n"
                + bal + "(162, 61, 111, 81, 'bos_org', 51, 'A', 202401, 999999, 2024, 12, 130);\n" + bal + "(163, 61, 111, 82, 'bos_org', 51, 'A', 202312, 999999, 2023, 4, 20);",
                "open cal_stockdetailrpt", "query", "set showpartition true", "query");
        assertTrue(HostRun.row(out, "| 期初余额 | 0 | M2 |").endsWith("| 4 | 5 | 20"), out.toString());
        // out.size() - 5 is where the paged list's opening row of M1 must sit: 10 at 10 for 100.
        assertTrue(out.get(out.size() - 5).endsWith("| 期初余额 | 0 |  |  |  | 0 | 0 | 0 | 0 | 0 | 0 | 10 | 10 | 100"), out.toString());
    }
}
