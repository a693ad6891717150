package kd.fi.cal.report.newreport.stocksumlrpt.handle;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.fi.cal.report.HostRun;

/**
 * N1 run from the start program on the kd.bplat engine: balances per period, transfers left out on request, the grand
 * total, the drill-down to the detail report, which leaves the summary's own filter as it was.
 */
class StockGatherSumReportHandleTest {

    /**
     * Record 1171 is an im_transinbill with ftranstype 'A', which the comma-wrapped ",A," filter
     * names. Leaving it out drops receipts from 5 for 60 to 4 for 48, while issues and closing
     * stay the same. Each of the four queries yields one Copper wire row.
     */
    @Test
    void periodFiguresComeFromBalancesLessTransfers() {
        // January 2025: opening 10 for 100, receipts 5 for 60 (1 for 12 of them a transfer), issues 3 for 40
        List<String> out = HostRun.run("""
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
                insert into t_bd_material (fid, fnumber, fname) values (1082, 'M90', 'Tin');
                insert into t_bd_warehouse (fid, fnumber, fname) values (1111, 'W', 'Store');
                insert into t_cal_balance (fid, fcostaccountid, fcalorgid, fstorageorgunitid, fwarehouseid, fmaterialid, fownertype, fownerid, faccounttype, fperiod, fendperiod, fperiodendqty, fperiodendactualcost) values (1151, 1061, 1051, 1051, 1111, 1081, 'bos_org', 1051, 'A', 202412, 202501, 10, 100);
                insert into t_cal_balance (fid, fcostaccountid, fcalorgid, fstorageorgunitid, fwarehouseid, fmaterialid, fownertype, fownerid, faccounttype, fperiod, fendperiod, fperiodinqty, fperiodinactualcost, fperiodissueqty, fperiodissueactualcost, fperiodendqty, fperiodendactualcost) values (1152, 1061, 1051, 1051, 1111, 1081, 'bos_org', 1051, 'A', 202501, 999999, 5, 60, 3, 40, 12, 120);
                insert into t_cal_balance (fid, fcostaccountid, fcalorgid, fstorageorgunitid, fwarehouseid, fmaterialid, fownertype, fownerid, faccounttype, fperiod, fendperiod, fperiodendqty, fperiodendactualcost) values (1153, 1061, 1051, 1051, 1111, 1082, 'bos_org', 1051, 'A', 202501, 999999, 1, 5);
                insert into t_cal_calcostrecord (fid, fbillstatus, fcalorgid, fcostaccountid, fperiodid, fbookdate, fcalbilltype, flocalcurrencyid, fissplitcreate, fisinitbill, fbizentityobjectid, ftranstype) values (1171, 'C', 1051, 1061, 1031, '2025-01-10', 'IN', 1011, '0', '0', 'im_transinbill', 'A');
                insert into t_cal_calcostrecordentry (fentryid, fid, fmaterialid, fwarehouseid, fownertype, fownerid, faccounttype, fbaseqty, factualcost) values (1172, 1171, 1081, 1111, 'bos_org', 1051, 'A', 1, 12);
                """, "open cal_stock_gather_newrpt", "query", "set mulnojoinsumrange \",A,\"", "set calshowtotal true", "query",
                "link materialnumber 0", "query", "open cal_stock_gather_newrpt", "set groupbyperiod true", "query", "link materialnumber 0");
        // the grand total sums the receipts of the lines, without the transfer
        assertTrue(HostRun.row(out, "| 合计 |").contains("| 10 | 10 | 100 | 4 | 12 | 48 | 3 |"), out.toString());
        // a material drills down to the detail report of its period, also when grouped by period
        assertEquals(2, out.stream().filter(l -> l.contains("formId=cal_stockdetailrpt_newrpt")
                && l.contains("startperiod=1031, endperiod=1031")).count(), out.toString());
        // Each drill opens the detail report, whose opening row is counted once per drill.
        assertEquals(2, out.stream().filter(l -> l.contains("| 期初余额 | Copper wire |")).count(), out.toString());
        // The name followed by the number matches summary lines only, one per query.
        List<String> rows = out.stream().filter(l -> l.contains("| Copper wire | M9 |")).toList();
        // Four queries: plain, without transfers, after the drill, and on a fresh form grouped by
        // period.
        assertEquals(4, rows.size(), rows.toString());
        // the query after the drill lists every material again
        assertEquals(4, out.stream().filter(l -> l.contains("| Tin | M90 |")).count(), out.toString());
        // opening qty, price, amount | receipts | issues 3 for 40 | closing 12 for 120
        assertTrue(rows.get(0).contains("| 202501 | Copper wire | M9 |") && rows.get(0).contains("| 10 | 10 | 100 | 5 | 12 | 60 | 3 |")
                && rows.get(0).endsWith("| 40 | 12 | 10 | 120"), rows.get(0));
        // the transfer within the organisation is taken off the receipts
        assertTrue(rows.get(1).contains("| 10 | 10 | 100 | 4 | 12 | 48 | 3 |") && rows.get(1).endsWith("| 40 | 12 | 10 | 120"), rows.get(1));
    }

    /**
     * Long numbers join levels with '!', so 'A!A1' puts Sheet under Metals. Only Sheet is linked
     * to materials 81 and 82.
     */
    @Test
    void groupSubtotalsFollowTheRowsOfTheirGroup() throws Exception {
        // two group levels: Metals (A) holds Sheet (A!A1), which holds both materials of the example
        List<String> out = HostRun.run(HostRun.example("stock-gather-new.sql") + """
                insert into t_bd_materialgroup (fid, fnumber, fname, flongnumber, fstandardid) values (71, 'A', 'Metals', 'A', 730148448254487552);
                insert into t_bd_materialgroup (fid, fnumber, fname, flongnumber, fstandardid) values (72, 'A1', 'Sheet', 'A!A1', 730148448254487552);
                insert into t_bd_materialgroupdetail (fid, fstandardid, fgroupid, fmaterialid) values (711, 730148448254487552, 72, 81);
                insert into t_bd_materialgroupdetail (fid, fstandardid, fgroupid, fmaterialid) values (712, 730148448254487552, 72, 82);
                """, "open cal_stock_gather_newrpt", "set showkeycols calorg,costaccount,group,material", "query");
        // The subtotals are found relative to the period total row, so any extra row between them
        // would shift these checks.
        int total = out.indexOf(HostRun.row(out, "本期合计"));
        // the two materials, Sheet's subtotal, then Metals' subtotal right before the period total
        assertTrue(out.get(total - 2).contains("| 小计 |") && out.get(total - 2).contains("| A | Metals | A1 | Sheet |"), out.toString());
        // The outer level's subtotal leaves the inner group's number and name blank.
        assertTrue(out.get(total - 1).contains("| 小计 |") && out.get(total - 1).contains("| A | Metals |  |  |"), out.toString());
    }
}
