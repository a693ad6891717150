/*
 * Seeds one org with two cost accounts, only one of which has a control entry with a start period.
 * It adds a balance carried into March 2025, three receipts or issues of copper wire, a
 * conversion-scheme issue of tin and an issue cost adjustment, then runs cal_stock_costgather_rpt
 * four times. The runs check the date-bounded summary, the split of a conversion issue once a
 * receiver type and the special bill option are set, the refusal for an account without a start
 * period, and the refusal without dates.
 */
package kd.fi.cal.report.newreport.stockcostgatherrpt;

import static kd.fi.cal.report.HostRun.row;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.fi.cal.report.HostRun;

/** N6 run from the start program: the new-style stock cost summary form and its kd.bplat configuration. */
class StockCostGatherReportHandleTest {

    /**
     * The receipt of 3 March falls before the start date of 10 March, so it is folded into the
     * opening: 20 + 10 = 30 for 200 + 150 = 350 at 11.6666666667. The issue adjustment of 4 adds
     * to the issue amount without any quantity, so issues are 8 for 96 + 4 = 100 at 12.5. Closing
     * is 30 + 5 - 8 = 27 for 350 + 80 - 100 = 330, priced 330 / 27 = 12.2222222222.
     */
    @Test
    void openingReceiptsIssuesAndClosingComeFromBalanceRecordsAndAdjustments() {
        // 20 for 200 carried into March 2025; in 10 for 150 on the 3rd (before the start date), in 5 for 80 on the 12th,
        // out 8 for 96 on the 20th, an issue adjustment of 4 on the 28th
        List<String> out = HostRun.run("""
                insert into t_bd_currency (fid, fnumber, fname) values (1011, 'USD', 'Dollar');
                insert into t_bd_periodtype (fid, fnumber, fname) values (1021, 'M', 'Months');
                insert into t_bd_period (fid, fnumber, fperiodyear, fperiodnumber, fbegindate, fenddate, fperiodtypeid, fisadjustperiod) values (1031, '2025-03', 2025, 3, '2025-03-01', '2025-03-31 23:59:59', 1021, '0');
                insert into t_cal_calpolicy (fid, fnumber, fcurrencyid, fperiodtypeid) values (1041, 'P', 1011, 1021);
                insert into t_org_org (fid, fnumber, fname, forgfunctions) values (1051, 'ORG', 'Costing org', '10');
                insert into t_cal_costaccount (fid, fnumber, fname, fcalorgid, fcalpolicyid, fenable, fismainaccount) values (1061, 'CA', 'Account', 1051, 1041, '1', '1');
                insert into t_cal_costaccount (fid, fnumber, fname, fcalorgid, fcalpolicyid, fenable, fismainaccount) values (1062, 'CB', 'Not started', 1051, 1041, '1', '0');
                insert into t_cal_sysctrl (fid, forgid) values (1065, 1051);
                insert into t_cal_sysctrlentry (fentryid, fid, fcostaccountid, fstartperiodid, fcurrentperiodid) values (1066, 1065, 1061, 1031, 1031);
                insert into t_cal_setting (fid, fisnewbalance) values (1071, '0');
                insert into t_bd_material (fid, fnumber, fname) values (1081, 'M9', 'Copper wire');
                insert into t_bd_material (fid, fnumber, fname) values (1082, 'M8', 'Tin');
                insert into t_im_transtype (fid, fname, ftransceiver) values (1191, 'Conversion', '1');
                insert into t_im_invscheme (fid, fnumber, ftransceivertype) values (1192, 'S', '1191');
                insert into t_bd_warehouse (fid, fnumber, fname) values (1111, 'W', 'Store');
                insert into t_cal_balance (fid, fcostaccountid, fcalorgid, fcalpolicyid, fstorageorgunitid, fwarehouseid, fmaterialid, fownertype, fownerid, faccounttype, fperiod, fendperiod, fperiodendqty, fperiodendactualcost) values (1151, 1061, 1051, 1041, 1051, 1111, 1081, 'bos_org', 1051, 'A', 202502, 202503, 20, 200);
                insert into t_cal_calcostrecord (fid, fbillstatus, fcalorgid, fstorageorgunitid, fcostaccountid, fperiodid, fbookdate, fcalbilltype, flocalcurrencyid, fissplitcreate, fisinitbill) values (1171, 'C', 1051, 1051, 1061, 1031, '2025-03-03', 'IN', 1011, '0', '0');
                insert into t_cal_calcostrecordentry (fentryid, fid, fwarehouseid, fmaterialid, fownertype, fownerid, faccounttype, fbaseqty, factualcost) values (1172, 1171, 1111, 1081, 'bos_org', 1051, 'A', 10, 150);
                insert into t_cal_calcostrecord (fid, fbillstatus, fcalorgid, fstorageorgunitid, fcostaccountid, fperiodid, fbookdate, fcalbilltype, flocalcurrencyid, fissplitcreate, fisinitbill) values (1173, 'C', 1051, 1051, 1061, 1031, '2025-03-12', 'IN', 1011, '0', '0');
                insert into t_cal_calcostrecordentry (fentryid, fid, fwarehouseid, fmaterialid, fownertype, fownerid, faccounttype, fbaseqty, factualcost) values (1174, 1173, 1111, 1081, 'bos_org', 1051, 'A', 5, 80);
                insert into t_cal_calcostrecord (fid, fbillstatus, fcalorgid, fstorageorgunitid, fcostaccountid, fperiodid, fbookdate, fcalbilltype, flocalcurrencyid, fissplitcreate, fisinitbill) values (1175, 'C', 1051, 1051, 1061, 1031, '2025-03-20', 'OUT', 1011, '0', '0');
                insert into t_cal_calcostrecordentry (fentryid, fid, fwarehouseid, fmaterialid, fownertype, fownerid, faccounttype, fbaseqty, factualcost) values (1176, 1175, 1111, 1081, 'bos_org', 1051, 'A', 8, 96);
                insert into t_cal_calcostrecord (fid, fbillstatus, fcalorgid, fstorageorgunitid, fcostaccountid, fperiodid, fbookdate, fcalbilltype, flocalcurrencyid, fissplitcreate, fisinitbill, fbizentityobjectid, finvschemeid) values (1177, 'C', 1051, 1051, 1061, 1031, '2025-03-22', 'OUT', 1011, '0', '0', 'im_adjustbill', 1192);
                insert into t_cal_calcostrecordentry (fentryid, fid, fwarehouseid, fmaterialid, fownertype, fownerid, faccounttype, fbaseqty, factualcost) values (1178, 1177, 1111, 1082, 'bos_org', 1051, 'A', 1, 11);
                insert into t_cal_costadjustbill (fid, fbillstatus, fcalorgid, fcostaccountid, fperiodid, fbookdate, fbiztype, fcreatetype, fdifftype, fisupdatecost, fcurrencyid) values (1181, 'C', 1051, 1061, 1031, '2025-03-28', 'B', 'B', 'B', '1', 1011);
                insert into t_cal_costadjustbillentry (fentryid, fid, fstorageorgunitid, fwarehouseid, fmaterialid, fownertype, fownerid, faccounttype, fadjustamt) values (1182, 1181, 1051, 1111, 1081, 'bos_org', 1051, 'A', 4);
                """, "open cal_stock_costgather_rpt", "set startdate 2025-03-10", "set enddate 2025-03-31", "query",
                "set showreceiver [1191]", "set showspecialbill transsend", "query",
                "set mulcostaccount [1062]", "set startdate 2025-03-10", "set enddate 2025-03-31", "query", "set startdate null", "query");
        // This search runs over the whole output from its start, unlike the later checks that
        // begin at a step's echo, so it targets the row printed by the first query.
        String row = row(out, "Copper wire");
        // opening 20 + 10 for 200 + 150, in 5 for 80, out 8 for 96 + 4, closing 27 for 330
        assertTrue(row.endsWith("| 30 | 11.6666666667 | 350 | 5 | 16 | 80 | 8 | 12.5 | 100 | 27 | 12.2222222222 | 330"), row);
        // a form conversion issue of the chosen type goes into the conversion column only, not into the type's column too
        int rec = out.indexOf("> set showspecialbill transsend");
        // Tin has no balance and no receipt, so its only movement is the issue of 1 for 11 booked
        // on 22 March through im_adjustbill. That bill's scheme 1192 points to transaction type
        // 1191, the one chosen by showreceiver. Its closing is therefore 0 - 1 = -1 for 0 - 11 =
        // -11 at 11. Starting the search at the step's echo keeps the first query's output out of
        // the match.
        assertTrue(row(out.subList(rec, out.size()), "Tin").endsWith("| 0 | 0 | 0 | 1 | 11 | 11 | -1 | 11 | -11"), out.toString());
        // a book without a start period is refused with the form's message
        assertEquals("  tip: 账簿没有设置启用期间", out.get(out.indexOf("> set mulcostaccount [1062]") + 4), out.toString());
        // without dates the form refuses the query with its own message, and no rows follow
        int refused = out.indexOf("> set startdate null") + 2;
        // Adding 2 skips the echoes of the set and query steps. The earlier check on account 1062
        // adds 4 instead, because four steps echo before its tip: the account, both dates and the
        // query.
        assertTrue(out.get(refused).startsWith("  tip: "), out.toString());
        // The tip being the last output line shows that the refused query listed no rows.
        assertEquals(refused + 1, out.size(), out.toString());
    }
}
