/*
 * Seeds one costing org, cost account, warehouse and material with SQL inserts, then drives the
 * stock turnover form through HostRun.run as a sequence of commands. Each query is checked against
 * the output list, whose lines include each command echoed as "> command". The first query filters
 * by the org only, and the second adds a warehouse group above the store's group. The third clears
 * the cost account and expects a refusal. Rows are found by the material name or by their offset
 * from an echoed command, so extra output lines would shift those offsets.
 */
package kd.fi.cal.report.queryplugin;

import static kd.fi.cal.report.HostRun.row;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.fi.cal.report.HostRun;

/** R16 run from the start program: open the form, fill it as a user does, query. */
class StockTurnOverRptTest {

    /**
     * Expected figures: the balance row ending at period 202503 gives opening 200, and the
     * open-ended row from 202503 gives closing 120. The sales cost is 60 from the cost record plus
     * 20 from the adjustment, so 80. Average stock is (200 + 120) / 2 = 160, the rate is 80 / 160
     * = 0.5 and the days are 30 / 0.5 = 60.
     */
    @Test
    void turnoverFiguresComeFromBalancesAndSalesCost() {
        // opening stock 200, closing 120, sold for 60 plus an adjustment of 20 in March 2025
        List<String> out = HostRun.run("""
                insert into t_bd_currency (fid, fnumber, fname) values (1011, 'USD', 'Dollar');
                insert into t_bd_periodtype (fid, fnumber, fname) values (1021, 'M', 'Months');
                insert into t_bd_period (fid, fnumber, fperiodyear, fperiodnumber, fbegindate, fenddate, fperiodtypeid) values (1031, '2025-03', 2025, 3, '2025-03-01', '2025-03-31 23:59:59', 1021);
                insert into t_cal_calpolicy (fid, fnumber, fcurrencyid, fperiodtypeid) values (1041, 'P', 1011, 1021);
                insert into t_org_org (fid, fnumber, fname, forgfunctions) values (1051, 'ORG', 'Costing org', '10');
                insert into t_cal_costaccount (fid, fnumber, fname, fcalorgid, fcalpolicyid, fenable, fismainaccount) values (1061, 'CA', 'Account', 1051, 1041, '1', '1');
                insert into t_cal_sysctrl (fid, forgid) values (1065, 1051);
                insert into t_cal_sysctrlentry (fentryid, fid, fcostaccountid, fstartperiodid, fcurrentperiodid) values (1066, 1065, 1061, 1031, 1031);
                insert into t_cal_setting (fid, fisnewbalance) values (1071, '0');
                insert into t_bd_material (fid, fnumber, fname) values (1081, 'M9', 'Copper wire');
                insert into t_bd_warehousegroup (fid, fnumber, fname, flongnumber) values (1101, 'G', 'Stores', 'G'), (1102, 'G1', 'Town stores', 'G.G1');
                insert into t_bd_warehouse (fid, fnumber, fname, fgroupid) values (1111, 'W', 'Store', 1102);
                insert into t_bos_billtype (fid, fnumber, fbillformid) values (1121, 'SO', 'im_saloutbill');
                insert into t_cal_balance (fid, fcostaccountid, fcalorgid, fcalpolicyid, fstorageorgunitid, fwarehouseid, fmaterialid, fownertype, fownerid, faccounttype, fperiod, fendperiod, fperiodendactualcost) values (1151, 1061, 1051, 1041, 1051, 1111, 1081, 'bos_org', 1051, 'A', 202502, 202503, 200);
                insert into t_cal_balance (fid, fcostaccountid, fcalorgid, fcalpolicyid, fstorageorgunitid, fwarehouseid, fmaterialid, fownertype, fownerid, faccounttype, fperiod, fendperiod, fperiodendactualcost) values (1152, 1061, 1051, 1041, 1051, 1111, 1081, 'bos_org', 1051, 'A', 202503, 999999, 120);
                insert into t_cal_calcostrecord (fid, fbillstatus, fcalorgid, fstorageorgunitid, fcostaccountid, fperiodid, fbookdate, fbilltypeid, flocalcurrencyid) values (1171, 'C', 1051, 1051, 1061, 1031, '2025-03-10', 1121, 1011);
                insert into t_cal_calcostrecordentry (fentryid, fid, fwarehouseid, fmaterialid, fownertype, fownerid, faccounttype, factualcost) values (1172, 1171, 1111, 1081, 'bos_org', 1051, 'A', 60);
                insert into t_cal_costadjustbill (fid, fbillstatus, fcalorgid, fcostaccountid, fperiodid, fbilltypeid, fcreatetype, fcurrencyid) values (1181, 'C', 1051, 1061, 1031, 1121, 'A', 1011);
                insert into t_cal_costadjustbillentry (fentryid, fid, fstorageorgunitid, fwarehouseid, fmaterialid, fownertype, fownerid, faccounttype, fadjustamt) values (1182, 1181, 1051, 1111, 1081, 'bos_org', 1051, 'A', 20);
                """, "open cal_stockturnoverrpt", "set calorg 1051", "query",
                "set mulwarehsgroup [1101]", "query", "set costaccount null", "query");
        // Both the cost record and the adjustment use bill type 1121, whose form is im_saloutbill,
        // so their 60 and 20 both count as sales cost.
        String row = row(out, "Copper wire");
        // opening, closing, average stock, sales cost, rate = cost / average, days = 30 / rate
        assertTrue(row.endsWith("| 200 | 120 | 160 | 80 | 0.5 | 60"), row);
        // the store's group lies below the chosen one, so the store's figures stay
        assertTrue(out.get(out.indexOf("> set mulwarehsgroup [1101]") + 3).endsWith("| 200 | 120 | 160 | 80 | 0.5 | 60"), out.toString());
        // without a cost account the form refuses the query with its own message, and no rows follow
        int refused = out.indexOf("> set costaccount null") + 2;
        // The tip sits two lines after the echoed set command, right after the echoed query, so
        // the refusal comes before any row would.
        assertTrue(out.get(refused).startsWith("  tip: "), out.toString());
        // The refused query is the last command, so the tip line must also be the last output
        // line; this is how "no rows follow" is checked.
        assertEquals(refused + 1, out.size(), out.toString());
    }
}
