/*
 * Seeds one org and cost account in March 2025, with a balance carried in from February, a
 * purchase receipt before the report's start date, and a cost adjustment and a sales issue inside
 * the range. It runs cal_stockdetaildaily_rpt for 8 to 20 March, drills on two rows, clears the
 * cost account and queries again. The asserts check the running balance line by line, that the
 * opening and subtotal rows open no bill, and that the form refuses a query without a cost
 * account.
 */
package kd.fi.cal.report.newreport.stockdetaildailyrpt;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.fi.cal.report.HostRun;

/** N5 (cal_stockdetaildaily_rpt) run from the start program on the kd.bplat engine. */
class StockDetailDailyRptResourceCfgTest {

    /**
     * The issue S1 is booked at ten o'clock on 20 March, the end date itself, and still appears in
     * the listing, so the end date takes in that time of day. The adjustment A1 carries an amount
     * only, with no quantity.
     */
    @Test
    void openingFoldsBillsBeforeTheStartDate() {
        // opening 10 for 100 in March 2025 (daily from the 8th to the 20th); receipt 5 for 60, an adjustment raising the cost by 6,
        // issue 3 for 30 at ten on the end date
        List<String> out = HostRun.run("""
                insert into t_bd_currency (fid, fnumber, fname) values (2011, 'USD', 'Dollar');
                insert into t_bd_periodtype (fid, fnumber, fname) values (2021, 'M', 'Months');
                insert into t_bd_period (fid, fnumber, fperiodyear, fperiodnumber, fbegindate, fenddate, fperiodtypeid, fisadjustperiod) values (2031, '2025-03', 2025, 3, '2025-03-01', '2025-03-31 23:59:59', 2021, '0');
                insert into t_cal_calpolicy (fid, fnumber, fcurrencyid, fperiodtypeid) values (2041, 'P', 2011, 2021);
                insert into t_org_org (fid, fnumber, fname, forgfunctions) values (2051, 'ORG', 'Costing org', '10');
                insert into t_cal_costaccount (fid, fnumber, fname, fcalorgid, fcalpolicyid, fenable, fismainaccount) values (2061, 'CA', 'Account', 2051, 2041, '1', '1');
                insert into t_cal_sysctrl (fid, forgid) values (2065, 2051);
                insert into t_cal_sysctrlentry (fentryid, fid, fcostaccountid, fstartperiodid, fcurrentperiodid, fisenabled) values (2066, 2065, 2061, 2031, 2031, '1');
                insert into t_cal_setting (fid, fisnewbalance) values (2071, '0');
                insert into t_bd_material (fid, fnumber, fname) values (2081, 'M9', 'Copper wire');
                insert into t_bd_warehouse (fid, fnumber, fname) values (2111, 'W', 'Store');
                insert into t_bos_billtype (fid, fnumber, fname, fbillformid) values (2121, 'PI', 'Purchase in', 'im_purinbill');
                insert into t_bos_billtype (fid, fnumber, fname, fbillformid) values (2122, 'SO', 'Sales out', 'im_saloutbill');
                insert into t_cal_balance (fid, fcostaccountid, fcalorgid, fcalpolicyid, fstorageorgunitid, fwarehouseid, fmaterialid, fownertype, fownerid, faccounttype, fperiod, fendperiod, fperiodendqty, fperiodendactualcost) values (2151, 2061, 2051, 2041, 2051, 2111, 2081, 'bos_org', 2051, 'A', 202502, 202503, 10, 100);
                insert into t_cal_calcostrecord (fid, fbillno, fbillstatus, fcalorgid, fstorageorgunitid, fcostaccountid, fperiodid, fbookdate, fauditdate, fbilltypeid, fcalbilltype, flocalcurrencyid, fissplitcreate, fisinitbill) values (2171, 'R1', 'C', 2051, 2051, 2061, 2031, '2025-03-05', '2025-03-05', 2121, 'IN', 2011, '0', '0');
                insert into t_cal_calcostrecordentry (fentryid, fid, fwarehouseid, fmaterialid, fownertype, fownerid, faccounttype, fbaseqty, factualcost) values (2172, 2171, 2111, 2081, 'bos_org', 2051, 'A', 5, 60);
                insert into t_cal_calcostrecord (fid, fbillno, fbillstatus, fcalorgid, fstorageorgunitid, fcostaccountid, fperiodid, fbookdate, fauditdate, fbilltypeid, fcalbilltype, flocalcurrencyid, fissplitcreate, fisinitbill) values (2173, 'S1', 'C', 2051, 2051, 2061, 2031, '2025-03-20 10:00:00', '2025-03-20', 2122, 'OUT', 2011, '0', '0');
                insert into t_cal_calcostrecordentry (fentryid, fid, fwarehouseid, fmaterialid, fownertype, fownerid, faccounttype, fbaseqty, factualcost) values (2174, 2173, 2111, 2081, 'bos_org', 2051, 'A', 3, 30);
                insert into t_cal_costadjustbill (fid, fbillno, fbillstatus, fcalorgid, fcostaccountid, fperiodid, fbookdate, fauditdate, fbiztype, fdifftype, fcreatetype, fisupdatecost, fcurrencyid) values (2181, 'A1', 'C', 2051, 2061, 2031, '2025-03-10', '2025-03-10', 'A', 'B', 'A', '1', 2011);
                insert into t_cal_costadjustbillentry (fentryid, fid, fstorageorgunitid, fwarehouseid, fmaterialid, fownertype, fownerid, faccounttype, fadjustamt) values (2182, 2181, 2051, 2111, 2081, 'bos_org', 2051, 'A', 6);
                """, "open cal_stockdetaildaily_rpt", "set mulcalorg [2051]", "set startdate 2025-03-08", "set enddate 2025-03-20",
                "query", "link billno 0", "link billno 3", "set mulcostaccount null", "query");
        // Each listing row names the material, so filtering on its name keeps the listing rows of
        // every query in the run and drops step echoes and tips.
        List<String> rows = out.stream().filter(l -> l.contains("Copper wire")).collect(Collectors.toList());
        // There are exactly four rows (opening, A1, S1 and subtotal) because the final query is
        // refused and lists nothing.
        assertEquals(4, rows.size(), out.toString());
        // the receipt of 5 March lies before the start date: the opening row holds it, then the running balance
        assertTrue(rows.get(0).contains("| 期初余额 |") && rows.get(0).endsWith("| 15 | 10.6666666667 | 160"), rows.get(0));
        // A1 adds 6 to the receipt amount with no quantity and no issue. The balance stays at 15
        // units but rises to 160 + 6 = 166, priced 166 / 15 = 11.0666666667.
        assertTrue(rows.get(1).contains("| A1 |") && rows.get(1).endsWith("| 6 | 0 | 0 | 0 | 15 | 11.0666666667 | 166"), rows.get(1));
        // S1 issues 3 at its own cost of 30, priced 10 rather than at the running price. That
        // leaves 15 - 3 = 12 for 166 - 30 = 136 at 136 / 12 = 11.3333333333.
        assertTrue(rows.get(2).contains("| S1 |") && rows.get(2).endsWith("| 3 | 10 | 30 | 12 | 11.3333333333 | 136"), rows.get(2));
        // The subtotal adds only the flows within the range. Its receipt quantity is 0 with an
        // empty price, its receipt amount is A1's 6, and its issues are 3 for 30. It then repeats
        // the closing balance of 12 for 136.
        assertTrue(rows.get(3).contains("| 小计 |") && rows.get(3).endsWith("| 0 |  | 6 | 3 | 10 | 30 | 12 | 11.3333333333 | 136"), rows.get(3));
        // the opening and subtotal rows have no bill to open
        assertEquals("> set mulcostaccount null", out.get(out.indexOf("> link billno 0") + 2), out.toString());
        // without a cost account the form refuses the query
        int refused = out.indexOf("> set mulcostaccount null") + 2;
        // Adding 2 skips the echoes of the set and query steps, and the check before this one
        // shows that neither drill on row 0 nor on row 3 printed a line.
        assertTrue(out.get(refused).startsWith("  tip: 请检查必录项"), out.toString());
    }
}
