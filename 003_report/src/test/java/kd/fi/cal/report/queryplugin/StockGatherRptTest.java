/*
 * Seeds March and April 2025 and three balance rows for one material, from February to April, each
 * with a matching cost element detail row. It then runs the stock gather report from March: a
 * plain query, a query with showdetail set, and one more with a grouping value. The checks look
 * for whole per-period rows, the grand total in both modes, and the final tip.
 */
package kd.fi.cal.report.queryplugin;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.fi.cal.report.HostRun;

/** R15 run from the start program: per-period receive / issue / stock summary from the balance table. */
class StockGatherRptTest {

    /**
     * The 202502 balance row supplies March's opening 4 / 40 through its closing figures. Each
     * detail row repeats its balance row's quantities and amounts under cost element 1 and
     * sub-element 2, so a query by cost element has the same figures to sum as the plain one.
     */
    @Test
    void periodsSubtotalsAndGrandTotalFromBalances() {
        // opening 4 / 40; March: in 6 / 72, closing 10 / 112; April: out 5 / 56, closing 5 / 56
        List<String> out = HostRun.run("""
                insert into t_bd_currency (fid, fnumber, fname) values (1011, 'USD', 'Dollar');
                insert into t_bd_periodtype (fid, fnumber, fname) values (1021, 'M', 'Months');
                insert into t_bd_period (fid, fnumber, fperiodyear, fperiodnumber, fbegindate, fenddate, fperiodtypeid, fisadjustperiod) values (1031, '2025-03', 2025, 3, '2025-03-01', '2025-03-31 23:59:59', 1021, '0');
                insert into t_bd_period (fid, fnumber, fperiodyear, fperiodnumber, fbegindate, fenddate, fperiodtypeid, fisadjustperiod) values (1032, '2025-04', 2025, 4, '2025-04-01', '2025-04-30 23:59:59', 1021, '0');
                insert into t_cal_calpolicy (fid, fnumber, fcurrencyid, fperiodtypeid) values (1041, 'P', 1011, 1021);
                insert into t_org_org (fid, fnumber, fname, forgfunctions) values (1051, 'ORG', 'Costing org', '10');
                insert into t_cal_costaccount (fid, fnumber, fname, fcalorgid, fcalpolicyid, fenable, fismainaccount) values (1061, 'CA', 'Account', 1051, 1041, '1', '1');
                insert into t_cal_sysctrl (fid, forgid) values (1065, 1051);
                insert into t_cal_sysctrlentry (fentryid, fid, fcostaccountid, fstartperiodid, fcurrentperiodid) values (1066, 1065, 1061, 1031, 1032);
                insert into t_cal_setting (fid, fisnewbalance) values (1071, '0');
                insert into t_bd_material (fid, fnumber, fname) values (1081, 'M9', 'Copper wire');
                insert into t_bd_measureunits (fid, fnumber, fname) values (1091, 'KG', 'Kilogram');
                insert into t_cal_balance (fid, fcostaccountid, fcalpolicyid, fstorageorgunitid, fmaterialid, fbaseunitid, fownertype, fownerid, faccounttype, fperiod, fendperiod, fperiodendqty, fperiodendactualcost) values (1151, 1061, 1041, 1051, 1081, 1091, 'bos_org', 1051, 'A', 202502, 202503, 4, 40);
                insert into t_cal_balance (fid, fcostaccountid, fcalpolicyid, fstorageorgunitid, fmaterialid, fbaseunitid, fownertype, fownerid, faccounttype, fperiod, fendperiod, fperiodinqty, fperiodinactualcost, fperiodendqty, fperiodendactualcost) values (1152, 1061, 1041, 1051, 1081, 1091, 'bos_org', 1051, 'A', 202503, 202504, 6, 72, 10, 112);
                insert into t_cal_balance (fid, fcostaccountid, fcalpolicyid, fstorageorgunitid, fmaterialid, fbaseunitid, fownertype, fownerid, faccounttype, fperiod, fendperiod, fperiodissueqty, fperiodissueactualcost, fperiodendqty, fperiodendactualcost) values (1153, 1061, 1041, 1051, 1081, 1091, 'bos_org', 1051, 'A', 202504, 999999, 5, 56, 5, 56);
                insert into t_cal_balance_detail (fid, fbalid, fcostelementid, fcostsubelementid, fperiodendqty, fperiodendactualcost) values (1161, 1151, 1, 2, 4, 40);
                insert into t_cal_balance_detail (fid, fbalid, fcostelementid, fcostsubelementid, fperiodinqty, fperiodinactualcost, fperiodendqty, fperiodendactualcost) values (1162, 1152, 1, 2, 6, 72, 10, 112);
                insert into t_cal_balance_detail (fid, fbalid, fcostelementid, fcostsubelementid, fperiodissueqty, fperiodissueactualcost, fperiodendqty, fperiodendactualcost) values (1163, 1153, 1, 2, 5, 56, 5, 56);
                """, "open cal_stockgatherrpt", "set startperiod 1031", "query", "set showdetail true", "query", "set mulgrouptype \",K,C,\"", "query");
        // columns: opening, in, out, closing (qty | price | amount each)
        assertTrue(out.contains("  | 202503 | M9 | Copper wire |  | Kilogram | 4 | 10 | 40 | 6 | 12 | 72 | 0 | 0 | 0 | 10 | 11.2 | 112"), out.toString());
        // April opens with March's closing 10 / 112 at 112 / 10 = 11.2, issues 5 / 56, and closes
        // at 10 - 5 = 5 and 112 - 56 = 56, again 11.2 a unit. out.contains needs the whole line,
        // with its two leading spaces, to match exactly.
        assertTrue(out.contains("  | 202504 | M9 | Copper wire |  | Kilogram | 10 | 11.2 | 112 | 0 | 0 | 0 | 5 | 11.2 | 56 | 5 | 11.2 | 56"), out.toString());
        // the grand total opens with March's opening and closes with April's closing; in = closing + out - opening
        assertTrue(out.stream().anyMatch(l -> l.endsWith("| Kilogram | 4 | 10 | 40 | 6 | 12 | 72 | 5 | 11.2 | 56 | 5 | 11.2 | 56")
                && l.contains("总计")), out.toString());
        // shown by cost element, the grand total is the same
        int detail = out.indexOf("> set showdetail true");
        // Only lines after the showdetail step are searched, so the plain query's total cannot
        // satisfy this check. The total holds March's opening 4 / 40 and April's closing 5 / 56,
        // with in 6 / 72 and out 5 / 56 summed over both periods; 5 + 5 - 4 = 6 and 56 + 56 - 40 =
        // 72. The last line is then checked only for the tip prefix, which leaves the message text
        // itself free.
        assertTrue(out.subList(detail, out.size()).stream().anyMatch(l -> l.contains("总计")
                && l.endsWith("| Kilogram | 4 | 10 | 40 | 6 | 12 | 72 | 5 | 11.2 | 56 | 5 | 11.2 | 56")), out.toString());
        // material group with owner grouping is refused with the form's own message
        assertTrue(out.get(out.size() - 1).startsWith("  tip: "), out.toString());
    }
}
