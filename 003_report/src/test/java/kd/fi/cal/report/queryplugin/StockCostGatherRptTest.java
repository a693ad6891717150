/*
 * Seeds one costing org with its accounting system, a cost account for March 2025, a material in a
 * material group, one warehouse, a carried balance of 20 worth 200, and three cost records. It
 * then runs the stock cost summary from 10 March, runs it again with the group type set to K, and
 * once more with the start date cleared. The checks cover the material row and the total, whose
 * opening folds in the receipt of the 3rd, then the grouped row carrying the group name, and
 * finally the refusal of a query that has no start date.
 */
package kd.fi.cal.report.queryplugin;

import static kd.fi.cal.report.HostRun.row;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.fi.cal.report.HostRun;

/** R7 run from the start program: opening, in, out and closing over a date range. */
class StockCostGatherRptTest {

    /**
     * I1 on the 3rd falls before the start date, so it joins the opening: 20 + 10 = 30 worth 200 +
     * 100 = 300, at a price of 10. I2 on the 12th is the only receipt, 5 for 60, and O1 on the
     * 20th is the only issue, 8 for 80. The closing is 30 + 5 − 8 = 27 worth 300 + 60 − 80 = 280,
     * and its price 280 / 27 is shown unrounded to 32 decimals.
     */
    @Test
    void movementsBeforeTheStartDateFoldIntoTheOpening() {
        // 20 at 200 carried into March 2025; in 10 for 100 on the 3rd (before the range), in 5 for 60 on the 12th,
        // out 8 for 80 on the 20th; queried from the 10th
        List<String> out = HostRun.run("""
                insert into t_bd_currency (fid, fnumber, fname) values (1011, 'USD', 'Dollar');
                insert into t_bd_periodtype (fid, fnumber, fname) values (1021, 'M', 'Months');
                insert into t_bd_period (fid, fnumber, fperiodyear, fperiodnumber, fbegindate, fenddate, fperiodtypeid, fisadjustperiod) values (1031, '2025-03', 2025, 3, '2025-03-01', '2025-03-31 23:59:59', 1021, '0');
                insert into t_cal_calpolicy (fid, fnumber, fcurrencyid, fperiodtypeid) values (1041, 'P', 1011, 1021);
                insert into t_org_org (fid, fnumber, fname, forgfunctions) values (1051, 'ORG', 'Costing org', '10');
                insert into t_cal_accountingsys (fid, fnumber) values (1055, 'AS');
                insert into t_cal_accountingsysentry (fentryid, fid, fcalorgid, fownerid) values (1056, 1055, 1051, 1051);
                insert into t_cal_costaccount (fid, fnumber, fname, fcalorgid, fcalpolicyid, fcalsystemid, fenable, fismainaccount) values (1061, 'CA', 'Account', 1051, 1041, 1055, '1', '1');
                insert into t_cal_sysctrl (fid, forgid) values (1065, 1051);
                insert into t_cal_sysctrlentry (fentryid, fid, fcostaccountid, fstartperiodid, fcurrentperiodid) values (1066, 1065, 1061, 1031, 1031);
                insert into t_cal_setting (fid, fisnewbalance) values (1071, '0');
                insert into t_bd_material (fid, fnumber, fname) values (1081, 'M9', 'Copper wire');
                insert into t_bd_warehouse (fid, fnumber, fname) values (1111, 'W', 'Store');
                insert into t_bd_materialgroup (fid, fnumber, fname, flongnumber, fstandardid) values (1091, 'G', 'Metals', 'G', 730148448254487552);
                insert into t_bd_materialgroupdetail (fid, fstandardid, fgroupid, fmaterialid) values (1092, 730148448254487552, 1091, 1081);
                insert into t_cal_balance (fid, fcostaccountid, fcalorgid, fstorageorgunitid, fwarehouseid, fmaterialid, fownertype, fownerid, faccounttype, fperiod, fendperiod, fperiodendqty, fperiodendactualcost, fcurrencyid) values (1151, 1061, 1051, 1051, 1111, 1081, 'bos_org', 1051, 'A', 202502, 202503, 20, 200, 1011);
                insert into t_cal_calcostrecord (fid, fbillno, fbillstatus, fcalorgid, fstorageorgunitid, fcostaccountid, fperiodid, fbookdate, fcalbilltype, fissplitcreate, fisinitbill) values (1171, 'I1', 'C', 1051, 1051, 1061, 1031, '2025-03-03', 'IN', '0', '0');
                insert into t_cal_calcostrecordentry (fentryid, fid, fwarehouseid, fmaterialid, fownertype, fownerid, faccounttype, fbaseqty, factualcost) values (1172, 1171, 1111, 1081, 'bos_org', 1051, 'A', 10, 100);
                insert into t_cal_calcostrecord (fid, fbillno, fbillstatus, fcalorgid, fstorageorgunitid, fcostaccountid, fperiodid, fbookdate, fcalbilltype, fissplitcreate, fisinitbill) values (1173, 'I2', 'C', 1051, 1051, 1061, 1031, '2025-03-12', 'IN', '0', '0');
                insert into t_cal_calcostrecordentry (fentryid, fid, fwarehouseid, fmaterialid, fownertype, fownerid, faccounttype, fbaseqty, factualcost) values (1174, 1173, 1111, 1081, 'bos_org', 1051, 'A', 5, 60);
                insert into t_cal_calcostrecord (fid, fbillno, fbillstatus, fcalorgid, fstorageorgunitid, fcostaccountid, fperiodid, fbookdate, fcalbilltype, fissplitcreate, fisinitbill) values (1175, 'O1', 'C', 1051, 1051, 1061, 1031, '2025-03-20', 'OUT', '0', '0');
                insert into t_cal_calcostrecordentry (fentryid, fid, fwarehouseid, fmaterialid, fownertype, fownerid, faccounttype, fbaseqty, factualcost) values (1176, 1175, 1111, 1081, 'bos_org', 1051, 'A', 8, 80);
                """, "open cal_stockcostgatherrpt", "set calorg 1051", "set startdate 2025-03-10", "query",
                "set mulgrouptype \",K,\"", "query", "set startdate null", "query");
        // The seed has a single material in a single warehouse, so the material row and the total
        // must end in the same closing figures.
        String row = row(out, "| M9 | Copper wire");
        // the total row is labelled in the material number column
        assertTrue(row(out, "| 总计 |").endsWith("| 27 | 10.37037037037037037037037037037037 | 280"), out.toString());
        // opening qty, price, amount | in | out | closing
        assertTrue(row.endsWith("| 30 | 10 | 300 | 5 | 12 | 60 | 8 | 10 | 80 | 27 | 10.37037037037037037037037037037037 | 280"), row);
        // grouped by material group, the row carries its group
        assertTrue(row(out, "| Metals | M9 | Copper wire").endsWith("| 27 | 10.37037037037037037037037037037037 | 280"), out.toString());
        // The tip is looked for two lines after the echoed step that clears the start date, which
        // is past the echo of the query step that follows it.
        int refused = out.indexOf("> set startdate null") + 2;
        // With no start date the query is refused with the required-field tip instead of producing
        // rows.
        assertEquals("  tip: 请检查必录项", out.get(refused), out.toString());
        // The tip must be the last output line, so the refused query prints no table at all.
        assertEquals(refused + 1, out.size(), out.toString());
    }
}
