/*
 * Seeds the same costing org, periods, material and three audited purchase cost records used by
 * the detail report, plus a material group standard, then runs the purchase estimate summary. It
 * makes a plain query, a query grouped by that standard, a link from the first material name into
 * the detail report, and a last query after clearing the cost account. The assertions read the
 * per-period rows, the rows of the opened detail and the final tip, each printing the whole output
 * when it fails.
 */
package kd.fi.cal.report.queryplugin;

import static kd.fi.cal.report.HostRun.row;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.fi.cal.report.HostRun;

/** R13 run from the start program: the purchase estimate summary by period, its drill into the detail, and its check of required fields. */
class StockEstimateGroupTest {

    /**
     * January's row is a roll-forward. Opening 20 / 200 is PI-1 from December; received 13 / 146
     * is PI-2 plus PI-3; invoiced 20 / 200 is PI-1 again, as its write-off period is January. So
     * the closing is 20 + 13 - 20 = 13 and 200 + 146 - 200 = 146, at 146 / 13 = 11.2307... a unit.
     * No start period is set, yet January is expected as the first period listed.
     */
    @Test
    void estimatedStockRunsFromPeriodToPeriod() {
        // received 20 for 200 in December (invoiced in January), 8 for 96 and 5 for 50 in January (the 5 invoiced in February)
        List<String> out = HostRun.run("""
                insert into t_bd_currency (fid, fnumber, fname) values (1011, 'USD', 'Dollar');
                insert into t_bd_periodtype (fid, fnumber, fname) values (1021, 'M', 'Months');
                insert into t_bd_period (fid, fnumber, fname, fperiodyear, fperiodnumber, fbegindate, fenddate, fperiodtypeid, fisadjustperiod) values (1030, '2024-12', 'Dec', 2024, 12, '2024-12-01', '2024-12-31 23:59:59', 1021, '0');
                insert into t_bd_period (fid, fnumber, fname, fperiodyear, fperiodnumber, fbegindate, fenddate, fperiodtypeid, fisadjustperiod) values (1031, '2025-01', 'Jan', 2025, 1, '2025-01-01', '2025-01-31 23:59:59', 1021, '0');
                insert into t_bd_period (fid, fnumber, fname, fperiodyear, fperiodnumber, fbegindate, fenddate, fperiodtypeid, fisadjustperiod) values (1032, '2025-02', 'Feb', 2025, 2, '2025-02-01', '2025-02-28 23:59:59', 1021, '0');
                insert into t_cal_calpolicy (fid, fnumber, fcurrencyid, fperiodtypeid) values (1041, 'P', 1011, 1021);
                insert into t_org_org (fid, fnumber, fname, forgfunctions) values (1051, 'ORG', 'Costing org', '10');
                insert into t_cal_costaccount (fid, fnumber, fname, fcalorgid, fcalpolicyid, fenable, fismainaccount) values (1061, 'CA', 'Account', 1051, 1041, '1', '1');
                insert into t_cal_sysctrl (fid, forgid) values (1065, 1051);
                insert into t_cal_sysctrlentry (fentryid, fid, fcostaccountid, fstartperiodid, fcurrentperiodid) values (1066, 1065, 1061, 1030, 1031);
                insert into t_cal_setting (fid, fisnewbalance) values (1071, '0');
                insert into t_bd_measureunits (fid, fnumber, fname, fprecision) values (1091, 'PCS', 'Piece', 2);
                insert into t_bd_material (fid, fnumber, fname, fbaseunitid) values (1081, 'M9', 'Copper wire', 1091);
                insert into t_meta_entitydesign (fid, fnumber) values ('im_purinbill', 'im_purinbill');
                insert into t_cal_setting_purbiztype (fpkid, fid, fbasedataid) values (1073, 1071, 'im_purinbill');
                insert into t_bd_supplier (fid, fnumber, fname, fmasteridid) values (1096, 'S9', 'Steel works', 1096);
                insert into t_cal_calcostrecord (fid, fbillnumber, fbillstatus, fcalorgid, fcostaccountid, fperiodid, fbookdate, fbizentityobjectid, fcalbilltype, fstorageorgunitid, fsupplierid, fissplitcreate, fisinitbill, fwriteoffstatus, fwriteoffperiodid) values (1181, 'PI-1', 'C', 1051, 1061, 1030, '2024-12-18', 'im_purinbill', 'IN', 1051, 1096, '0', '0', 'A', 1031);
                insert into t_cal_calcostrecordentry (fentryid, fid, fmaterialid, fbaseunitid, fownertype, fownerid, fbaseqty, fmaterialcost, factualcost) values (1182, 1181, 1081, 1091, 'bos_org', 1051, 20, 200, 200);
                insert into t_cal_calcostrecord (fid, fbillnumber, fbillstatus, fcalorgid, fcostaccountid, fperiodid, fbookdate, fbizentityobjectid, fcalbilltype, fstorageorgunitid, fsupplierid, fissplitcreate, fisinitbill, fwriteoffstatus, fwriteoffperiodid) values (1183, 'PI-2', 'C', 1051, 1061, 1031, '2025-01-12', 'im_purinbill', 'IN', 1051, 1096, '0', '0', 'B', null);
                insert into t_cal_calcostrecordentry (fentryid, fid, fmaterialid, fbaseunitid, fownertype, fownerid, fbaseqty, fmaterialcost, factualcost) values (1184, 1183, 1081, 1091, 'bos_org', 1051, 8, 96, 96);
                insert into t_cal_calcostrecord (fid, fbillnumber, fbillstatus, fcalorgid, fcostaccountid, fperiodid, fbookdate, fbizentityobjectid, fcalbilltype, fstorageorgunitid, fsupplierid, fissplitcreate, fisinitbill, fwriteoffstatus, fwriteoffperiodid) values (1185, 'PI-3', 'C', 1051, 1061, 1031, '2025-01-22', 'im_purinbill', 'IN', 1051, 1096, '0', '0', 'A', 1032);
                insert into t_cal_calcostrecordentry (fentryid, fid, fmaterialid, fbaseunitid, fownertype, fownerid, fbaseqty, fmaterialcost, factualcost) values (1186, 1185, 1081, 1091, 'bos_org', 1051, 5, 50, 50);
                insert into t_bd_materialgroupstandard (fid, fnumber, fname) values (1098, 'JB', 'Basic standard');
                """, "open cal_stockestimatesumrpt", "set calorg 1051", "set endperiod 1032", "query",
                "set grouptype H", "set materialgroupstandard 1098", "query", "link materialname 0", "set costaccount null", "query");
        // January: opening 20 / 200, received 13 / 146, invoiced 20 / 200, closing 13 / 146; February closes at 8 / 96
        assertTrue(row(out, "| 202501 | M9 |").endsWith("| 20 | 10 | 200 | 13 | 11.23076923076923076923076923076923 | 146 | 20 | 10 | 200 | 13 | 11.23076923076923076923076923076923 | 146"), out.toString());
        // February takes January's closing 13 / 146 as its opening, receives nothing and invoices
        // PI-3's 5 / 50, which is written off in February. It closes at 13 - 5 = 8 and 146 - 50 =
        // 96, at 96 / 8 = 12 a unit. The next check expects this row twice, once from each query,
        // so grouping by a standard that holds no group for the material still lists it.
        assertTrue(row(out, "| 202502 | M9 |").endsWith("| 0 | 0 | 0 | 5 | 10 | 50 | 8 | 12 | 96"), out.toString());
        // by material group, with the material in no group of the standard, the query lists the same material rows
        assertEquals(2, out.stream().filter(l -> l.startsWith("  | 202502 | M9 |")).count(), out.toString());
        // the material name opens the detail report of January, which runs at once
        assertTrue(row(out, "form: ", "cal_stockestimatedetairpt").contains("startperiod=1031, endperiod=1031"), out.toString());
        // The link is expected to open the detail for January alone, startperiod and endperiod
        // both 1031, because row 0 is January's. In that range PI-2 is received at 8 / 96 and not
        // invoiced, and its last three figures are 8 / 12 / 96 with no share of PI-1's 20 / 200.
        // The last expected line is the tip naming cost account, start period and end period: once
        // the cost account is cleared, the query is refused and all three count as missing, though
        // the end period was set earlier.
        assertTrue(row(out, "| PI-2 |").endsWith("| 8 | 12 | 96 | 0 | 0 | 0 | 8 | 12 | 96 | 8 | 12 | 96"), out.toString());
        // without a cost account the form refuses the query and names the missing fields
        assertEquals("  tip: 请检查必录项：成本账簿, 开始期间, 结束期间", out.get(out.size() - 1));
    }
}
