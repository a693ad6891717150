/*
 * Seeds one org, account, calculation range and inventory type in March 2025, with a balance
 * carried in from February and a receipt, an issue and a cost adjustment of one material. It then
 * runs cal_stock_age_newrpt four times: with the default key columns, with the storage org added,
 * with other day intervals, and with no end date. The asserts split the closing stock into age
 * ranges by receipt date and value every range at the closing unit price.
 */
package kd.fi.cal.report.newreport.stockagelrpt;

import static kd.fi.cal.report.HostRun.row;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.fi.cal.report.HostRun;

/** N2 run from the start program: the new-style stock age form and its kd.bplat configuration. */
class StockAgeSumReportHandleTest {

    /**
     * On 31 March the stock is 10 + 4 - 6 = 8 and its value 100 + 48 - 66 + 8 = 90, so each unit
     * is priced 90 / 8 = 11.25. The newest receipt, 4 on 20 March, is 11 days old and lands in the
     * first range for 4 × 11.25 = 45. The other 4 come from the carried balance and land in the
     * older range for 45. The checked columns are total quantity and amount, then quantity and
     * amount per range.
     */
    @Test
    void stockIsValuedAtRangePriceAndAgedByReceipts() {
        // 10 carried into March 2025 for 100, 4 in on 20 March for 48, 6 out on 28 March for 66, adjusted by +8:
        // 8 left for 90 on 31 March, 11.25 each
        List<String> out = HostRun.run("""
                insert into t_bd_currency (fid, fnumber, fname, famtprecision) values (1011, 'USD', 'Dollar', 2);
                insert into t_bd_periodtype (fid, fnumber, fname) values (1021, 'M', 'Months');
                insert into t_bd_period (fid, fnumber, fperiodyear, fperiodnumber, fbegindate, fenddate, fperiodtypeid, fisadjustperiod) values (1031, '2025-03', 2025, 3, '2025-03-01', '2025-03-31 23:59:59', 1021, '0');
                insert into t_cal_calpolicy (fid, fnumber, fcurrencyid, fperiodtypeid) values (1041, 'P', 1011, 1021);
                insert into t_org_org (fid, fnumber, fname, forgfunctions) values (1051, 'ORG', 'Costing org', '05,10');
                insert into t_cal_costaccount (fid, fnumber, fname, fcalorgid, fcalpolicyid, fenable, fismainaccount) values (1061, 'CA', 'Account', 1051, 1041, '1', '1');
                insert into t_cal_sysctrl (fid, forgid) values (1065, 1051);
                insert into t_cal_sysctrlentry (fentryid, fid, fcostaccountid, fstartperiodid, fcurrentperiodid, fisenabled) values (1066, 1065, 1061, 1031, 1031, '1');
                insert into t_cal_setting (fid, fisnewbalance, fcostrecordextcols) values (1071, '0', ' ');
                insert into t_bd_material (fid, fnumber, fname) values (1081, 'M9', 'Copper wire');
                insert into t_bd_invtype (fid, fnumber, fname, fisforwardamount) values (1141, 'N', 'Normal', '1');
                insert into t_cal_calrange (fid, fnumber, fname, fcostaccountid, faccounttype, fenable, fstatus) values (1131, 'R', 'Range', 1061, 'A', '1', 'C');
                insert into t_cal_calrangeentry (fentryid, fid, fseq, fstorageorgunitid) values (1132, 1131, 1, 1051);
                insert into t_cal_balance (fid, fcostaccountid, fcalorgid, fcalpolicyid, fstorageorgunitid, fmaterialid, fownertype, fownerid, faccounttype, fcalrangeid, finvtypeid, fperiod, fendperiod, fperiodendqty, fperiodendactualcost) values (1151, 1061, 1051, 1041, 1051, 1081, 'bos_org', 1051, 'A', 1131, 1141, 202502, 202503, 10, 100);
                insert into t_cal_calcostrecord (fid, fbillstatus, fcalorgid, fcostaccountid, fperiodid, fbookdate, fcalbilltype, fstorageorgunitid, flocalcurrencyid, fissplitcreate, fisinitbill) values (1171, 'C', 1051, 1061, 1031, '2025-03-20', 'IN', 1051, 1011, '0', '0');
                insert into t_cal_calcostrecordentry (fentryid, fid, fmaterialid, fownertype, fownerid, faccounttype, fcalrangeid, finvtypeid, fbaseqty, factualcost) values (1172, 1171, 1081, 'bos_org', 1051, 'A', 1131, 1141, 4, 48);
                insert into t_cal_calcostrecord (fid, fbillstatus, fcalorgid, fcostaccountid, fperiodid, fbookdate, fcalbilltype, fstorageorgunitid, flocalcurrencyid, fissplitcreate, fisinitbill) values (1173, 'C', 1051, 1061, 1031, '2025-03-28', 'OUT', 1051, 1011, '0', '0');
                insert into t_cal_calcostrecordentry (fentryid, fid, fmaterialid, fownertype, fownerid, faccounttype, fcalrangeid, finvtypeid, fbaseqty, factualcost) values (1174, 1173, 1081, 'bos_org', 1051, 'A', 1131, 1141, 6, 66);
                insert into t_cal_costadjustbill (fid, fbillstatus, fcalorgid, fcostaccountid, fperiodid, fbookdate, fbiztype, fcreatetype, fdifftype, fisupdatecost, fcurrencyid) values (1181, 'C', 1051, 1061, 1031, '2025-03-26', 'A', 'A', 'B', '1', 1011);
                insert into t_cal_costadjustbillentry (fentryid, fid, fstorageorgunitid, fmaterialid, fownertype, fownerid, faccounttype, fcalrangeid, finvtypeid, fadjustamt) values (1182, 1181, 1051, 1081, 'bos_org', 1051, 'A', 1131, 1141, 8);
                """, "open cal_stock_age_newrpt", "set enddate 2025-03-31", "query",
                "set showkeycols calorg,costaccount,material,storageorg", "query",
                "set intervaldays 10 0", "query", "set enddate null", "query");
        // 0-30 days: the 4 received on 20 March at 11.25; 31 days and more: the other 4
        assertTrue(row(out, "Copper wire").endsWith("| 8 | 90 | 4 | 45 | 4 | 45"), out.toString());
        // by storage org too: the receipt of 20 March is no transfer and stays young
        int byOrg = out.indexOf("> set showkeycols calorg,costaccount,material,storageorg");
        // Searching only from the step's echo onward makes row look at the second query's output
        // instead of the first query's matching line.
        assertTrue(row(out.subList(byOrg, out.size()), "Copper wire").endsWith("| 8 | 90 | 4 | 45 | 4 | 45"), out.toString());
        // 0-9 days: nothing received since 22 March, all 8 are older
        int second = out.indexOf("> set intervaldays 10 0");
        // With the shorter first range, the 20 March receipt, 11 days before the end date, counts
        // as old, so all 8 for 90 move to the older range and the first range is empty.
        assertTrue(row(out.subList(second, out.size()), "Copper wire").endsWith("| 8 | 90 | 0 | 0 | 8 | 90"), out.toString());
        // without an end date the form refuses the query with its own message, and no rows follow
        int refused = out.indexOf("> set enddate null") + 2;
        // Adding 2 skips the echoes of the set step and of the query step, so the checked line is
        // the first one printed by the refused query.
        assertTrue(out.get(refused).startsWith("  tip: "), out.toString());
        // The tip must be the last line of the whole output, which shows that no rows were listed
        // after it.
        assertEquals(refused + 1, out.size(), out.toString());
    }
}
