package kd.fi.cal.report.newreport.invaccountrpt;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.fi.cal.report.HostRun;

/** N14 run from the start program: the new-style stock general ledger (cal_invaccount_newrpt) to 20 January 2024. */
class InvAccountRptHandleTest {

    @Test
    void costingAgainstInventoryQuantities() throws Exception {
        // M1: costing 100 (cal_bal, on two cost elements) + 30 - 15, inventory 100 + 30 - 20; M2: inventory receipt 10; M3: 50 both
        List<String> out = HostRun.run(HostRun.example("invaccount-new.sql"), HostRun.steps("invaccount-new.steps"));
        // The lines are joined with line breaks, so a pattern ending in "\n" must match the end of
        // a row; "| 5\n" cannot match a row ending "| 50".
        String all = String.join("\n", out);
        // opening, received, issued, closing: costing, inventory, difference
        assertTrue(all.contains("| M1 | Piece | 100 | 100 | 0 | 30 | 30 | 0 | 15 | 20 | -5 | 115 | 110 | 5\n"), all);
        // The difference is costing minus inventory. M1 closes at 115 - 110 = 5, and M2 has
        // inventory but no costing, so its difference is -10.
        assertTrue(all.contains("| M2 | Piece | 0 | 0 | 0 | 0 | 10 | -10 | 0 | 0 | 0 | 0 | 10 | -10\n"), all);
        assertTrue(all.contains("| M3 | Piece | 50 | 50 | 0 | 0 | 0 | 0 | 0 | 0 | 0 | 50 | 50 | 0\n"), all);
        assertTrue(all.contains("| 合计 |  | 150 | 150 | 0 | 30 | 40 | -10 | 15 | 20 | -5 | 165 | 170 | -5\n"), all);
        // the detail lines: the issue costed at 15, the sales issue of 20; its receipt bill opens
        assertTrue(all.contains("| M1 | CR2 | Piece | 0 | 0 | 0 | 0 | 0 | 0 | 15 | 0 | 15 | -15 | 0 | -15"), all);
        assertTrue(all.contains("| M1 | SO1 | Piece | 0 | 0 | 0 | 0 | 0 | 0 | 0 | 20 | -20 | 0 | -20 | 20"), all);
        assertTrue(all.contains("form: BillShowParameter formId=im_purinbill status=VIEW showType=MainNewTabPage pkId=411"), all);
        // only differences: M3 drops out of the rows and the total
        assertTrue(out.get(out.size() - 1).endsWith("| 合计 |  |  | 100 | 100 | 0 | 30 | 40 | -10 | 15 | 20 | -5 | 115 | 120 | -5"), all);
    }
}
