package kd.fi.cal.report.queryplugin;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.fi.cal.report.HostRun;

/** R3 run from the start program on the example data: bill lines against cost records and production cost. */
class InvCKCostCKCalRptTest {

    /**
     * There are three queries: bill types 501 and 502; then with cost data and only errors; then
     * with an empty bill type list, which is refused. In the production cost line the price is 150
     * / 20 = 7.5.
     */
    @Test
    void billLinesAreCheckedAgainstCostRecords() throws IOException {
        // a red sales issue SO2 of M1, -4, and its cost record at 10 = -40
        List<String> out = HostRun.run(HostRun.example("invck-costckcal.sql") + """
                insert into t_im_saloutbill (fid, fbillno, fbillstatus, forgid, fbookdate, fisinitbill) values (441, 'SO2', 'C', 51, '2024-01-16', '0');
                insert into t_im_saloutbillentry (fentryid, fid, fseq, fmaterialid, fmaterialmasterid, fbaseunitid, fwarehouseid, fownertype, fownerid, fbaseqty) values (442, 441, 1, 181, 81, 91, 111, 'bos_org', 51, -4);
                insert into t_cal_calcostrecord (fid, fbillno, fbillnumber, fbizentityobjectid, fbillstatus, fcalorgid, fcostaccountid, fstorageorgunitid, fcalbilltype, fbookdate, fissplitcreate, fisinitbill) values (721, 'CR3', 'SO2', 'im_saloutbill', 'C', 51, 61, 51, 'OUT', '2024-01-16', '0', '0');
                insert into t_cal_calcostrecordentry (fentryid, fid, fseq, fbizbillentryid, fmaterialid, fbaseunitid, fwarehouseid, fownertype, fownerid, faccounttype, fbaseqty, funitactualcost, factualcost) values (722, 721, 1, 442, 81, 91, 111, 'bos_org', 51, 'A', -4, 10, -40);
                """,
                "open cal_invckcostckcal", "set costaccount 61", "set startdate 2024-01-01",
                "set enddate 2024-01-31", "set billtype [501, 502]", "query", "set showcostdata true", "set onlyshowerror true",
                "query", "link calbillno 1", "link costbillno 1", "set billtype []", "query");
        // inventory qty, cost record, cost qty, price, amount, inventory - cost qty, then the balance flag
        assertTrue(out.stream().anyMatch(l -> l.contains("| PI1 | 1 | IN | M1 |") && l.endsWith("| 30 | PI1 | 30 | 10 | 300 | 0 | 1 | Yuan")), out.toString());
        // SO1 issued 20 but its cost record holds 15 at 10 = 150. So the quantity difference is 20
        // - 15 = 5 and the balance flag is 0.
        assertTrue(out.stream().anyMatch(l -> l.contains("| SO1 | 1 | OUT | M1 |") && l.endsWith("| 20 | SO1 | 15 | 10 | 150 | 5 | 0 | Yuan")));
        // The red issue balances at -4 on both sides, with amount -4 × 10 = -40, so the flag is 1.
        assertTrue(HostRun.row(out, "| SO2 | 1 | OUT | M1 |").endsWith("| -4 | SO2 | -4 | 10 | -40 | 0 | 1 | Yuan"), out.toString());
        // with production cost: the issue used 20 for 150 on allocation MA1 of cost object CO-1; only unbalanced lines remain
        assertTrue(out.stream().anyMatch(l -> l.contains("| SO1 | 1 | OUT |") && l.endsWith("| MA1 |  | CO-1 | Steel plate lot | 20 | 7.5 | 150 | 0 | 5 | 0 | 0 | Yuan")));
        // Searching from the echoed command keeps the first query's balanced PI1 row out of this
        // check.
        assertFalse(out.subList(out.indexOf("> set onlyshowerror true"), out.size()).stream().anyMatch(l -> l.contains("| PI1 | 1 |")));
        // The two links on row 1 open the cost record and the material allocation by their ids.
        assertTrue(out.contains("  form: BillShowParameter formId=cal_costrecord_subentity status=VIEW showType=MainNewTabPage pkId=711"));
        assertTrue(out.contains("  form: BillShowParameter formId=sca_matalloc status=VIEW showType=MainNewTabPage pkId=811"));
        // Emptying the bill type list makes the last query refused, and its tip is the final line.
        assertEquals("  tip: 单据类型不能为空", out.get(out.size() - 1));
    }
}
