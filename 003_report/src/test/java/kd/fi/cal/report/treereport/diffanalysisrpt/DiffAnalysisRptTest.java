/*
 * Seeds one material carried at standard cost, with an opening balance, one receipt (IN9) and one
 * sale (OUT9) in March 2025. It then opens the difference analysis form, queries for that material
 * and follows a bill-number link. It also clears the material and queries again. The checks cover
 * the five root nodes of the tree, each with quantity, standard, actual and difference, the sale's
 * detail row and the record the link opens. The final check expects the last query, made without a
 * material, to be refused.
 */
package kd.fi.cal.report.treereport.diffanalysisrpt;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.fi.cal.report.HostRun;

/** R18 run from the start program: the difference tree of one standard-cost material for one period. */
class DiffAnalysisRptTest {

    /**
     * Difference is actual minus standard: receipt 48 − 40 = 8 and sale 12 − 10 = 2. The
     * accumulated node adds opening and receipt: 2 + 4 = 6, 20 + 40 = 60, 21 + 48 = 69 and 1 + 8 =
     * 9. The closing node subtracts the sale: 6 − 1 = 5, 60 − 10 = 50 and 69 − 12 = 57, so the
     * difference is 57 − 50 = 7.
     */
    @Test
    void openingInAccrueOutAndClosingNodes() {
        // opening 2 pieces (standard 20, difference 1); received 4 (standard 40, actual 48); sold 1 (standard 10, actual 12)
        List<String> out = HostRun.run("""
                insert into t_bd_currency (fid, fnumber, fname) values (1011, 'USD', 'Dollar');
                insert into t_bd_periodtype (fid, fnumber, fname) values (1021, 'M', 'Months');
                insert into t_bd_period (fid, fnumber, fperiodyear, fperiodnumber, fbegindate, fenddate, fperiodtypeid, fisadjustperiod) values (1031, '2025-03', 2025, 3, '2025-03-01', '2025-03-31 23:59:59', 1021, '0');
                insert into t_cal_calpolicy (fid, fnumber, fcurrencyid, fperiodtypeid) values (1041, 'P', 1011, 1021);
                insert into t_org_org (fid, fnumber, fname, forgfunctions) values (1051, 'ORG', 'Costing org', '10');
                insert into t_cal_costaccount (fid, fnumber, fname, fcalorgid, fcalpolicyid, fenable, fismainaccount) values (1061, 'CA', 'Account', 1051, 1041, '1', '1');
                insert into t_cal_sysctrl (fid, forgid) values (1065, 1051);
                insert into t_cal_sysctrlentry (fentryid, fid, fcostaccountid, fstartperiodid, fcurrentperiodid) values (1066, 1065, 1061, 1031, 1031);
                insert into t_cal_setting (fid, fisnewbalance, fisgroupdiff) values (1071, '0', '0');
                insert into t_bd_material (fid, fnumber, fname) values (1081, 'M9', 'Copper wire');
                insert into t_bos_billtype (fid, fnumber, fname, fbillformid) values (1121, 'PI', 'Receipt', 'im_purinbill');
                insert into t_bos_billtype (fid, fnumber, fname, fbillformid) values (1122, 'SO', 'Sale', 'im_saloutbill');
                insert into t_cal_balance (fid, fcostaccountid, fmaterialid, fperiod, fendperiod, fperiodendqty, fperiodendstandardcost, fperiodendcostdiff, fperiodendactualcost) values (1151, 1061, 1081, 202502, 999999, 2, 20, 1, 21);
                insert into t_cal_calcostrecord (fid, fbillno, fbillstatus, fcalorgid, fcostaccountid, fperiodid, fbookdate, fcalbilltype, fbilltypeid, fbizentityobjectid, fissplitcreate, fisinitbill) values (1171, 'IN9', 'C', 1051, 1061, 1031, '2025-03-03', 'IN', 1121, 'im_purinbill', '0', '0');
                insert into t_cal_calcostrecordentry (fentryid, fid, fmaterialid, fbaseqty, fstandardcost, factualcost) values (1172, 1171, 1081, 4, 40, 48);
                insert into t_cal_calcostrecord (fid, fbillno, fbillstatus, fcalorgid, fcostaccountid, fperiodid, fbookdate, fcalbilltype, fbilltypeid, fbizentityobjectid, fissplitcreate, fisinitbill) values (1173, 'OUT9', 'C', 1051, 1061, 1031, '2025-03-09', 'OUT', 1122, 'im_saloutbill', '0', '0');
                insert into t_cal_calcostrecordentry (fentryid, fid, fmaterialid, fqueuetype, fbaseqty, fstandardcost, factualcost) values (1174, 1173, 1081, '1', 1, 10, 12);
                """, "open cal_diffanalysis_rpt", "set mulmaterial 1081", "query", "link billno 9", "set mulmaterial null", "query");
        // indexOf gives the first "> query", the one with the material set; the later refused
        // query is reached through the list's end instead.
        int query = out.indexOf("> query");
        // root nodes: qty | standard | actual | difference
        String[] nodes = {"期初 |  |  |  | Copper wire | 2 | 20 | 21 | 1", "本期收入 |  |  |  | Copper wire | 4 | 40 | 48 | 8",
                "库存累计 |  |  |  | Copper wire | 6 | 60 | 69 | 9", "本期发出 |  |  |  | Copper wire | 1 | 10 | 12 | 2",
                "期末结存 |  |  |  | Copper wire | 5 | 50 | 57 | 7"};
        // Each node may sit anywhere in the output, and only its line ending is compared,
        // including the trailing "| ", so node order is not checked.
        for (String node : nodes) {
            // shown without the "<nolink>" mark the code puts on the row type
            assertTrue(out.stream().anyMatch(l -> l.endsWith("| " + node + " | ")), node + " in " + out);
        }
        // the sale's bill number opens its cost record
        assertEquals("  |  | Sale | OUT9 | 2025-03-09 | Copper wire | 1 | 10 | 12 | 2 | ", out.get(query + 11), out.toString());
        // Link row 9 is the sale line at query + 11, with data rows starting at query + 2. Its
        // link must open cost record 1173, the OUT9 record.
        assertTrue(out.get(out.indexOf("> link billno 9") + 1).endsWith("pkId=1173"), out.toString());
        // without a material the form refuses the query with its own message
        assertTrue(out.get(out.size() - 1).startsWith("  tip: "), out.toString());
    }
}
