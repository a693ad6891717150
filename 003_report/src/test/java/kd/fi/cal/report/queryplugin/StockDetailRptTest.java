package kd.fi.cal.report.queryplugin;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.fi.cal.report.HostRun;

/** R9 run from the start program: the stock ledger of January, for all materials and one material a page. */
class StockDetailRptTest {

    @Test
    void runningBalanceAndTotalsComeFromOpeningAndCostRecords() throws Exception {
        // M1 opens with 10 / 100, receives 5 for 60 (CR1), issues 3 for 30 (CR2); M2 keeps its opening 4 / 20
        List<String> out = HostRun.run(HostRun.example("stock-detail.sql"), HostRun.steps("stock-detail.steps"));
        String all = String.join("\n", out);
        // all materials on one list: in, out and the running closing (qty, price, amount) after each bill
        assertTrue(all.contains("| CR1 | Purchase in | 0 | M1 | Steel plate | Piece |  |  |  |  | Eastern costing org | Main warehouse |  | 5 | 12 | 60 | 0 | 0 | 0 | 15 |"), all);
        assertTrue(all.contains("| CR2 | Sales out | 0 | M1 | Steel plate | Piece |  |  |  |  | Eastern costing org | Main warehouse |  | 0 | 0 | 0 | 3 | 10 | 30 | 12 |"), all);
        assertTrue(all.contains("| 本期合计 | 0 | M1 | Steel plate | Piece |  |  |  |  |  |  |  | 5 | 12 | 60 | 3 | 10 | 30 | 12 |"), all);
        assertTrue(all.contains("| 本期合计 | 0 | M2 | Copper bar | Piece |  |  |  |  |  |  |  | 0 | 0 | 0 | 0 | 0 | 0 | 4 | 5 | 20"), all);
        // the bill number opens the cost record
        assertTrue(all.contains("form: BillShowParameter formId=cal_costrecord_subentity status=VIEW showType=MainNewTabPage pkId=171"), all);
        // one material a page: the first page is M1 with the same period total
        int paged = out.indexOf("> set showpartition true");
        assertTrue(out.subList(paged, out.size()).stream().anyMatch(l -> l.endsWith("| 本期合计 | 0 |  |  |  | 5 | 12 | 60 | 3 | 10 | 30 | 12 | 10.83333333333333333333333333333333 | 130")), all);
        assertEquals("  tip: 请检查必录项", out.get(out.size() - 1));
    }
}
