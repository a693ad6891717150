/*
 * Seeds one costing org, one cost account, three monthly periods from December 2024 to February
 * 2025 and four sales-out cost records of material M9, then drives the sales estimate detail
 * report through a HostRun script: open it, choose the org, cap the customer range, query, and
 * follow a bill number link. The checks read January's rows: the carried-in opening, one sale that
 * is still open, and the period total, whose price is its amount divided by its quantity. The last
 * check makes sure the link opens the cost record that its row came from.
 */
package kd.fi.cal.report.queryplugin;

import static kd.fi.cal.report.HostRun.row;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.fi.cal.report.HostRun;

/** R4 run from the start program: the sales estimate detail of one material, and its bill number opening the cost record. */
class SalesEstimateDetailRptTest {

    /**
     * SO-1 is booked in December and written off in January (write-off period 1031). SO-2 and SO-4
     * carry status B and have no write-off period. SO-3 is written off in February. SO-4 belongs
     * to customer 1097, while the query caps customers at 1095, so its 2 for 20 must not reach any
     * figure. January therefore opens with SO-1's 10 / 100, adds 5 / 60 and 4 / 40, and writes off
     * SO-1's 10 / 100.
     */
    @Test
    void detailRowsAndTotalsOfOneMaterial() {
        // sold 10 for 100 in December (invoiced in January), 5 for 60 and 4 for 40 in January (the 4 invoiced in February);
        // SO-4 went to a customer past the customer upper bound and is left out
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
                insert into t_meta_entitydesign (fid, fnumber) values ('im_saloutbill', 'im_saloutbill');
                insert into t_cal_setting_outsplitebiztype (fpkid, fid, fbasedataid) values (1072, 1071, 'im_saloutbill');
                insert into t_bd_customer (fid, fnumber, fname) values (1095, 'C9', 'Dock Trading');
                insert into t_cal_calcostrecord (fid, fbillnumber, fbillstatus, fcalorgid, fcostaccountid, fperiodid, fbookdate, fbizentityobjectid, fcalbilltype, fstorageorgunitid, fcustomerid, fissplitcreate, fisinitbill, fwriteoffstatus, fwriteoffperiodid) values (1171, 'SO-1', 'C', 1051, 1061, 1030, '2024-12-20', 'im_saloutbill', 'OUT', 1051, 1095, '0', '0', 'A', 1031);
                insert into t_cal_calcostrecordentry (fentryid, fid, fmaterialid, fbaseunitid, fownertype, fownerid, fbaseqty, fmaterialcost, factualcost) values (1172, 1171, 1081, 1091, 'bos_org', 1051, 10, 100, 100);
                insert into t_cal_calcostrecord (fid, fbillnumber, fbillstatus, fcalorgid, fcostaccountid, fperiodid, fbookdate, fbizentityobjectid, fcalbilltype, fstorageorgunitid, fcustomerid, fissplitcreate, fisinitbill, fwriteoffstatus, fwriteoffperiodid) values (1173, 'SO-2', 'C', 1051, 1061, 1031, '2025-01-10', 'im_saloutbill', 'OUT', 1051, 1095, '0', '0', 'B', null);
                insert into t_cal_calcostrecordentry (fentryid, fid, fmaterialid, fbaseunitid, fownertype, fownerid, fbaseqty, fmaterialcost, factualcost) values (1174, 1173, 1081, 1091, 'bos_org', 1051, 5, 60, 60);
                insert into t_cal_calcostrecord (fid, fbillnumber, fbillstatus, fcalorgid, fcostaccountid, fperiodid, fbookdate, fbizentityobjectid, fcalbilltype, fstorageorgunitid, fcustomerid, fissplitcreate, fisinitbill, fwriteoffstatus, fwriteoffperiodid) values (1175, 'SO-3', 'C', 1051, 1061, 1031, '2025-01-25', 'im_saloutbill', 'OUT', 1051, 1095, '0', '0', 'A', 1032);
                insert into t_cal_calcostrecordentry (fentryid, fid, fmaterialid, fbaseunitid, fownertype, fownerid, fbaseqty, fmaterialcost, factualcost) values (1176, 1175, 1081, 1091, 'bos_org', 1051, 4, 40, 40);
                insert into t_bd_customer (fid, fnumber, fname) values (1097, 'D1', 'Bay Stores');
                insert into t_cal_calcostrecord (fid, fbillnumber, fbillstatus, fcalorgid, fcostaccountid, fperiodid, fbookdate, fbizentityobjectid, fcalbilltype, fstorageorgunitid, fcustomerid, fissplitcreate, fisinitbill, fwriteoffstatus, fwriteoffperiodid) values (1177, 'SO-4', 'C', 1051, 1061, 1031, '2025-01-12', 'im_saloutbill', 'OUT', 1051, 1097, '0', '0', 'B', null);
                insert into t_cal_calcostrecordentry (fentryid, fid, fmaterialid, fbaseunitid, fownertype, fownerid, fbaseqty, fmaterialcost, factualcost) values (1178, 1177, 1081, 1091, 'bos_org', 1051, 2, 20, 20);
                """, "open cal_salesestimatedetairpt", "set mulcalorg 1051", "set customerto 1095", "query", "link billnumber 2");
        // January: opening 10 / 100; SO-2 sold 5 / 60, still open; the period closes at 9 / 100
        assertTrue(row(out, "期初余额").endsWith("| 10 | 10 | 100"), out.toString());
        // Each price column is amount over quantity, here 60 / 5 = 12. The zero group agrees with
        // SO-2 having no write-off period, so its 5 / 12 / 60 carries through to the later groups
        // unchanged.
        assertTrue(row(out, "| SO-2 |").endsWith("| 5 | 12 | 60 | 0 | 0 | 0 | 5 | 12 | 60 | 5 | 12 | 60"), out.toString());
        // The closing is the opening 10 / 100, plus the sales of SO-2 and SO-3 at 9 / 100, less
        // SO-1's written-off 10 / 100, which gives 9 / 100. If SO-4 had been counted it would read
        // 11 / 120. The price 100 / 9 is compared unrounded to 32 decimals, so any change to the
        // scale or rounding of that division breaks this string.
        assertTrue(row(out, "本期合计").endsWith("| 9 | 11.11111111111111111111111111111111 | 100"), out.toString());
        // the bill number opens the cost record it came from
        assertTrue(row(out, "form: BillShowParameter").contains("formId=cal_costrecord_subentity") && row(out, "form: BillShowParameter").endsWith("pkId=1173"), out.toString());
    }
}
