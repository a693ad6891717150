package kd.fi.cal.report.queryplugin;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.fi.cal.report.HostRun;

/** R10 run from the start program: standard cost and difference in, out and running closing of a material. */
class StockDifferDetailRptTest {

    @Test
    void differenceBillMovesTheRunningDifference() throws Exception {
        // opening 10 / standard 100 / difference 5; CR1 in 5 / 50; SD1 difference in 4; CR2 out 3 / 30
        List<String> out = HostRun.run(HostRun.example("stock-differ-detail.sql"), HostRun.steps("stock-differ-detail.steps"));
        String all = String.join("\n", out);
        // closing columns: qty, unit standard cost, standard cost, difference, actual cost
        assertTrue(all.contains("| 期初余额 |  |  | 0 | 0 | 0 | 0 | 0 | 0 | 0 | 0 | 0 | 0 | 10 | 10 | 100 | 5 | 105"), all);
        // After CR1 the closing is 15 / 150 with a difference of 5. SD1 adds only difference, so 5
        // + 4 = 9 and the actual cost is 150 + 9 = 159.
        assertTrue(all.contains("| SD1 | 标准成本差异单(Bill sync) | Eastern costing org | Main warehouse | 0 | 0 | 0 | 4 | 4 | 0 | 0 | 0 | 0 | 0 | 15 | 10 | 150 | 9 | 159"), all);
        // CR2 issues at standard with no difference: 15 - 3 = 12, 150 - 30 = 120, and the actual
        // cost is 120 + 9 = 129.
        assertTrue(all.contains("| CR2 | Sales out | Eastern costing org | Main warehouse | 0 | 0 | 0 | 0 | 0 | 3 | 10 | 30 | 0 | 30 | 12 | 10 | 120 | 9 | 129"), all);
        // Actual in is standard in plus the receipt difference: 50 + 4 = 54.
        assertTrue(all.contains("| 本期合计 |  |  | 5 | 10 | 50 | 4 | 54 | 3 | 10 | 30 | 0 | 30 | 12 | 10 | 120 | 9 | 129"), all);
        // the bill number of the difference bill opens it
        assertTrue(all.contains("form: BillShowParameter formId=cal_stdcostdiffbill status=VIEW showType=MainNewTabPage pkId=181"), all);
        assertEquals("  tip: 请检查必录项", out.get(out.size() - 1));
        // by cost element: SD1's element row shows its receipt difference of 4 as a receipt only
        out = HostRun.run(HostRun.example("stock-differ-detail-new.sql") + "update t_cal_calpolicy set fcalbycostelement = '1' where fid = 41;",
                "open cal_stockdifferdetailrpt", "set showdetail true", "query");
        assertTrue(HostRun.row(out, "SD1", "| MAT |").endsWith("| 0 | 0 | 0 | 4 | 0 | 0 | 0 | 0 | 0 | 0 | 0 | 0 | 0 | 0 | 0"), out.toString());
        // CR1 also receives 7 of M2 (140): its bill number shows M1 first, and "next" pages on to M2
        out = HostRun.run("insert into t_bd_material (fid, fnumber, fname, fbaseunitid) values (82, 'M2', 'Copper wire', 91);"
                + "insert into t_cal_balance (fid, fcostaccountid, fcalorgid, fcalpolicyid, fmaterialid, finvtypeid, fownertype, fownerid, faccounttype, fperiod, fendperiod, fyear, fmonth, fperiodinqty) values (153, 61, 51, 41, 82, 131, 'bos_org', 51, 'D', 202401, 999999, 2024, 1, 7);"
                + "insert into t_cal_calcostrecordentry (fentryid, fid, fseq, fmaterialid, fbaseunitid, fwarehouseid, finvtypeid, fownertype, fownerid, faccounttype, fbaseqty, funitstandardcost, fstandardcost) values (175, 171, 2, 82, 91, 111, 131, 'bos_org', 51, 'D', 7, 20, 140);",
                "open cal_stockdifferdetailrpt", "set fbillno CR1", "query", "item bar_next");
        List<String> cr1 = out.stream().filter(l -> l.contains("| CR1 |")).toList();
        // M2 has no opening and no difference, so its CR1 row, the second one and reached by
        // bar_next, closes at 7 / 20 / 140 with an actual cost of 140.
        assertTrue(cr1.size() == 2 && cr1.get(0).endsWith("| 15 | 10 | 150 | 5 | 155") && cr1.get(1).endsWith("| 7 | 20 | 140 | 0 | 140"), out.toString());
    }
}
