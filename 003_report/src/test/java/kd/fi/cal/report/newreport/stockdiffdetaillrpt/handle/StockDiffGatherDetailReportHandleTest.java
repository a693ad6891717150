/*
 * Drives the standard cost difference detail form through HostStart directly, with its output sent
 * to a UTF-8 buffer. SQL seeds one material held at standard cost in January 2025. Two runSteps
 * calls on the same HostStart first query the report and follow a bill link, then query again
 * split by cost element. Each printed grid is read back from the buffer and checked line by line.
 */
package kd.fi.cal.report.newreport.stockdiffdetaillrpt.handle;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.start.HostStart;

/** N8 run from the start program on the kd.bplat engine: a running balance at standard cost with its difference. */
class StockDiffGatherDetailReportHandleTest {

    @Test
    void runningBalanceOfStandardCostAndDifference() {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // The PrintStream flushes on each println and writes UTF-8, so the Chinese labels read
        // back intact when the buffer is decoded with the same charset.
        HostStart start = new HostStart(new PrintStream(buf, true, StandardCharsets.UTF_8));
        // January 2025 at standard cost 10: opening 10 (100 + 5), receipt RC1 of 5, difference DF1 of 4, issue IS1 of 3
        start.runSql("""
                insert into t_bd_currency (fid, fnumber, fname) values (1011, 'USD', 'Dollar');
                insert into t_bd_periodtype (fid, fnumber, fname) values (1021, 'M', 'Months');
                insert into t_bd_period (fid, fnumber, fperiodyear, fperiodnumber, fbegindate, fenddate, fperiodtypeid, fisadjustperiod) values (1031, '2025-01', 2025, 1, '2025-01-01', '2025-01-31 23:59:59', 1021, '0');
                insert into t_cal_calpolicy (fid, fnumber, fcurrencyid, fperiodtypeid) values (1041, 'P', 1011, 1021);
                insert into t_org_org (fid, fnumber, fname, forgfunctions) values (1051, 'ORG', 'Costing org', '10');
                insert into t_cal_costaccount (fid, fnumber, fname, fcalorgid, fcalpolicyid, fenable, fismainaccount) values (1061, 'CA', 'Account', 1051, 1041, '1', '1');
                insert into t_cal_sysctrl (fid, forgid) values (1065, 1051);
                insert into t_cal_sysctrlentry (fentryid, fid, fcostaccountid, fstartperiodid, fcurrentperiodid, fisenabled) values (1066, 1065, 1061, 1031, 1031, '1');
                insert into t_cal_setting (fid, fisnewbalance) values (1071, '0');
                insert into t_bd_material (fid, fnumber, fname) values (1081, 'M9', 'Copper wire');
                insert into t_bd_invtype (fid, fnumber, fname, fisforwardamount) values (1131, 'N', 'Normal', '1');
                insert into t_bos_billtype (fid, fnumber, fname) values (1121, 'PI', 'Purchase in');
                insert into t_cal_balance (fid, fcostaccountid, fcalorgid, fcalpolicyid, fmaterialid, finvtypeid, fownertype, fownerid, faccounttype, fperiod, fendperiod, fyear, fmonth, fperiodbeginqty, fbeginstandardcost, fperiodbegincostdiff, fperiodbeginactualcost) values (1151, 1061, 1051, 1041, 1081, 1131, 'bos_org', 1051, 'D', 0, 0, 2025, 1, 10, 100, 5, 105);
                insert into t_cal_balance (fid, fcostaccountid, fcalorgid, fcalpolicyid, fmaterialid, finvtypeid, fownertype, fownerid, faccounttype, fperiod, fendperiod, fyear, fmonth, fperiodinqty, fperiodinstandardcost, fperiodincostdiff, fperiodissueqty, fperiodissuestandardcost) values (1152, 1061, 1051, 1041, 1081, 1131, 'bos_org', 1051, 'D', 202501, 999999, 2025, 1, 5, 50, 4, 3, 30);
                insert into t_cal_calcostrecord (fid, fbillno, fbillstatus, fcalorgid, fcostaccountid, fperiodid, fbookdate, fbilltypeid, fcalbilltype, fissplitcreate, fisinitbill) values (1171, 'RC1', 'C', 1051, 1061, 1031, '2025-01-10', 1121, 'IN', '0', '0');
                insert into t_cal_calcostrecordentry (fentryid, fid, fmaterialid, finvtypeid, fownertype, fownerid, faccounttype, fbaseqty, funitstandardcost, fstandardcost) values (1172, 1171, 1081, 1131, 'bos_org', 1051, 'D', 5, 10, 50);
                insert into t_cal_calcostrecord (fid, fbillno, fbillstatus, fcalorgid, fcostaccountid, fperiodid, fbookdate, fbilltypeid, fcalbilltype, fissplitcreate, fisinitbill) values (1173, 'IS1', 'C', 1051, 1061, 1031, '2025-01-20', 1121, 'OUT', '0', '0');
                insert into t_cal_calcostrecordentry (fentryid, fid, fmaterialid, finvtypeid, fownertype, fownerid, faccounttype, fbaseqty, funitstandardcost, fstandardcost) values (1174, 1173, 1081, 1131, 'bos_org', 1051, 'D', 3, 10, 30);
                insert into t_cal_stdcostdiff (fid, fbillno, fbillstatus, fcalorgid, fcostaccountid, fperiodid, fbookdate, fbiztype, fcreatetype, fisupdatecost) values (1181, 'DF1', 'C', 1051, 1061, 1031, '2025-01-12', 'A', 'A', '1');
                insert into t_cal_stdcostdiffentry (fentryid, fid, fmaterialid, finvtypeid, fownertype, fownerid, faccounttype, fadjustamt, fdiff_m) values (1182, 1181, 1081, 1131, 'bos_org', 1051, 'D', 4, 0);
                insert into t_cad_element (fid, fnumber, fname) values (1201, 'MAT', 'Material');
                update t_cal_stdcostdiffentry set fsubentryentity = '{"index":["COSTELEMENT_ID","COSTSUBELEMENT_ID","SUB_ADJUSTAMT","DDIFF_M"],"data":[[1201,0,4,0]]}' where fentryid = 1182;
                """);
        // Grid rows count from 0 in printed order, so link billno 2 targets DF1, the third Copper
        // wire line.
        start.runSteps(Arrays.asList("open cal_stockdif_det_newrpt", "query", "link billno 2"));
        String out = buf.toString(StandardCharsets.UTF_8);
        // \R matches any line break, so the split holds whatever separator the output uses. toList
        // gives an unmodifiable list.
        List<String> rows = Arrays.stream(out.split("\\R")).filter(l -> l.contains("Copper wire")).toList();
        // Six lines are the opening, then RC1, DF1 and IS1 by book date (10th, 12th and 20th),
        // then the period total and the year total.
        assertEquals(6, rows.size(), out);
        // receipts, issues, closing: qty, unit standard cost, standard cost, difference, actual cost
        String none = "0 | 0 | 0 | 0 | 0 | ";
        // The opening row has no bill, so the cells before its label are empty and both movement
        // blocks are zero. Its closing is 10 units at 10 for 100, plus a difference of 5 for an
        // actual cost of 105.
        assertTrue(rows.get(0).contains("|  |  | 期初余额 |") && rows.get(0).endsWith("| " + none + none + "10 | 10 | 100 | 5 | 105"), rows.get(0));
        // RC1 receives 5 at 10 for 50 with no difference, so the balance becomes 15 units and 150
        // standard, with the difference still 5 and the actual cost 155.
        assertTrue(rows.get(1).contains("RC1") && rows.get(1).endsWith("| 5 | 10 | 50 | 0 | 50 | " + none + "15 | 10 | 150 | 5 | 155"), rows.get(1));
        // DF1 moves only the difference. Its fadjustamt of 4 shows as the receipt difference and
        // as actual cost 4, raising the closing difference to 9 and the actual cost to 159 while
        // the standard cost stays 150.
        assertTrue(rows.get(2).contains("DF1") && rows.get(2).endsWith("| 0 | 0 | 0 | 4 | 4 | " + none + "15 | 10 | 150 | 9 | 159"), rows.get(2));
        // IS1 issues 3 at 10 for 30 with no difference, leaving 12 units, 120 standard, a
        // difference of 9 and an actual cost of 129.
        assertTrue(rows.get(3).contains("IS1") && rows.get(3).endsWith("| " + none + "3 | 10 | 30 | 0 | 30 | 12 | 10 | 120 | 9 | 129"), rows.get(3));
        // the period total closes as the last movement; the year total sums the movements only
        assertTrue(rows.get(4).endsWith("| 5 | 10 | 50 | 4 | 54 | 3 | 10 | 30 | 0 | 30 | 12 | 10 | 120 | 9 | 129"), rows.get(4));
        // Receipts of 50 standard plus a difference of 4 give an actual cost of 54 in both totals.
        // The period total closes at IS1's 12 / 120 / 9 / 129, while the year total leaves its
        // closing block at zero.
        assertTrue(rows.get(5).endsWith("| 5 | 10 | 50 | 4 | 54 | 3 | 10 | 30 | 0 | 30 | 0 | 0 | 0 | 0 | 0"), rows.get(5));
        // pkId 1181 is DF1's header id, so the link opens that difference bill in view mode.
        assertTrue(out.contains("formId=cal_stdcostdiffbill status=VIEW showType=MainNewTabPage pkId=1181"), out);
        // by cost element: DF1's element row shows its receipt difference of 4 as a receipt only
        buf.reset();
        // There is no open step here: the form opened by the first runSteps call is still in place
        // in this HostStart. The buf.reset just before leaves only this run's output to read.
        start.runSteps(Arrays.asList("set showdetail true", "query"));
        out = buf.toString(StandardCharsets.UTF_8);
        // MAT and Material come from element 1201, which the JSON on DF1's entry names with
        // SUB_ADJUSTAMT 4. The 4 stands in a single column, and every other figure on the line is
        // 0.
        assertTrue(out.contains("| DF1 | 标准成本差异单(Bill sync) | Costing org | Account | Copper wire |  |  | MAT | Material |  |  | 0 | 0 | 0 | 4 | 0 | 0 | 0 | 0 | 0 | 0 |"), out);
    }
}
