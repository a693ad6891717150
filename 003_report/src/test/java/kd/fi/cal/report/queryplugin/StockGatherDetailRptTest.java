/*
 * Seeds one March 2025 period with an inbound and an outbound cost record, a cost adjustment bill
 * and a balance row for one material. It then runs the gather detail report, which sets cost
 * record figures beside balance figures and their difference. It queries, links the first material
 * into the stock gather report, and queries again with the period cleared. Each check reads an
 * output line at a fixed offset from the echoed step.
 */
package kd.fi.cal.report.queryplugin;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.fi.cal.report.HostRun;

/** R14 run from the start program: cost records against the balance table for one period, then the drill-through. */
class StockGatherDetailRptTest {

    /**
     * The adjustment bill adds 3 to the amount but no quantity, so the record side reaches 83
     * while the balance row, seeded with 80, does not include it. That 3 is the only difference
     * the report must find; every other column agrees between the two sources.
     */
    @Test
    void differencesOfCostRecordsAgainstBalances() {
        // March 2025: received 8 for 80 plus an adjustment of 3, sent out 2 for 20; the balance says in 8 / 80, out 2 / 20
        List<String> out = HostRun.run("""
                insert into t_bd_currency (fid, fnumber, fname) values (1011, 'USD', 'Dollar');
                insert into t_bd_periodtype (fid, fnumber, fname) values (1021, 'M', 'Months');
                insert into t_bd_period (fid, fnumber, fperiodyear, fperiodnumber, fbegindate, fenddate, fperiodtypeid, fisadjustperiod) values (1031, '2025-03', 2025, 3, '2025-03-01', '2025-03-31 23:59:59', 1021, '0');
                insert into t_cal_calpolicy (fid, fnumber, fcurrencyid, fperiodtypeid) values (1041, 'P', 1011, 1021);
                insert into t_org_org (fid, fnumber, fname, forgfunctions) values (1051, 'ORG', 'Costing org', '10');
                insert into t_cal_costaccount (fid, fnumber, fname, fcalorgid, fcalpolicyid, fenable, fismainaccount) values (1061, 'CA', 'Account', 1051, 1041, '1', '1');
                insert into t_cal_sysctrl (fid, forgid) values (1065, 1051);
                insert into t_cal_sysctrlentry (fentryid, fid, fcostaccountid, fstartperiodid, fcurrentperiodid) values (1066, 1065, 1061, 1031, 1031);
                insert into t_cal_setting (fid, fisnewbalance) values (1071, '0');
                insert into t_bd_material (fid, fnumber, fname) values (1081, 'M9', 'Copper wire');
                insert into t_bd_measureunits (fid, fnumber, fname) values (1091, 'KG', 'Kilogram');
                insert into t_cal_calcostrecord (fid, fbillstatus, fcostaccountid, fperiodid, fbookdate, fcalbilltype, fstorageorgunitid, flocalcurrencyid, fissplitcreate, fisinitbill) values (1171, 'C', 1061, 1031, '2025-03-03', 'IN', 1051, 1011, '0', '0');
                insert into t_cal_calcostrecordentry (fentryid, fid, fmaterialid, fbaseunitid, fownertype, fownerid, faccounttype, fbaseqty, factualcost) values (1172, 1171, 1081, 1091, 'bos_org', 1051, 'A', 8, 80);
                insert into t_cal_calcostrecord (fid, fbillstatus, fcostaccountid, fperiodid, fbookdate, fcalbilltype, fstorageorgunitid, flocalcurrencyid, fissplitcreate, fisinitbill) values (1173, 'C', 1061, 1031, '2025-03-09', 'OUT', 1051, 1011, '0', '0');
                insert into t_cal_calcostrecordentry (fentryid, fid, fmaterialid, fbaseunitid, fownertype, fownerid, faccounttype, fbaseqty, factualcost) values (1174, 1173, 1081, 1091, 'bos_org', 1051, 'A', 2, 20);
                insert into t_cal_costadjustbill (fid, fbillstatus, fcostaccountid, fperiodid, fbiztype, fdifftype, fisupdatecost, fcurrencyid) values (1181, 'C', 1061, 1031, 'A', 'B', '1', 1011);
                insert into t_cal_costadjustbillentry (fentryid, fid, fstorageorgunitid, fmaterialid, fbaseunitid, fownertype, fownerid, faccounttype, fadjustamt) values (1182, 1181, 1051, 1081, 1091, 'bos_org', 1051, 'A', 3);
                insert into t_cal_balance (fid, fcostaccountid, fcalpolicyid, fstorageorgunitid, fmaterialid, fbaseunitid, fownertype, fownerid, faccounttype, fperiod, fendperiod, fperiodinqty, fperiodinactualcost, fperiodissueqty, fperiodissueactualcost, fperiodendqty, fperiodendactualcost) values (1151, 1061, 1041, 1051, 1081, 1091, 'bos_org', 1051, 'A', 202503, 999999, 8, 80, 2, 20, 6, 60);
                """, "open cal_gatherdetailrpt", "query", "link material 0", "set period null", "query");
        // cost records (in 8 / 83, out 2 / 20), balance (8 / 80, 2 / 20), difference (0 / 3, 0 / 0)
        int query = out.indexOf("> query");
        // The row is expected two lines below the echoed query step. Its last four numbers are
        // record minus balance per column: in 8 - 8 = 0 and 83 - 80 = 3, out 2 - 2 = 0 and 20 - 20
        // = 0. A reversed subtraction would show -3 and fail this exact match.
        assertEquals("  | M9 | Copper wire | Kilogram | 8 | 83 | 2 | 20 | 8 | 80 | 2 | 20 | 0 | 3 | 0 | 0", out.get(query + 2), out.toString());
        // the material drills into the stock gather report of the same period: opening 0, in 8 / 80, out 2 / 20, closing 6 / 60
        int link = out.indexOf("> link material 0");
        // The line right after the link step is the opened form, which must be the stock gather
        // report.
        assertTrue(out.get(link + 1).contains("formId=cal_stockgatherrpt"), out.toString());
        // Two lines further down is its first row, built from the balance table and not the cost
        // records. In is 8 / 80 without the adjustment, out 2 / 20 and closing 6 / 60, each at
        // unit price 10 (80 / 8, 20 / 2, 60 / 6). The opening is 0, as no balance row comes before
        // March.
        assertEquals("  | 202503 | M9 | Copper wire |  | Kilogram | 0 | 0 | 0 | 8 | 10 | 80 | 2 | 10 | 20 | 6 | 10 | 60", out.get(link + 3));
        // without a period the form refuses the query with its own message
        assertTrue(out.get(out.size() - 1).startsWith("  tip: "), out.toString());
    }
}
