/*
 * Seeds a costing org with one cost account, monthly periods from December 2024 to February 2025,
 * one material, one supplier and four purchase cost records. It then drives the purchase estimate
 * detail report through HostRun: it sets the org and end period, queries, and links from a bill
 * number. The output lines are checked for the grand total, one bill's row and the form the link
 * opens. Each assertion passes the whole output as its failure message, so a mismatch prints every
 * line.
 */
package kd.fi.cal.report.queryplugin;

import static kd.fi.cal.report.HostRun.row;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.fi.cal.report.HostRun;

/** R12 run from the start program: the purchase estimate detail of one material, and its bill number opening the cost record. */
class StockEstimateDetailRptTest {

    /**
     * The four records differ in fwriteoffstatus and fwriteoffperiodid: PI-1 and PI-3 carry 'A'
     * with a write-off period of January and February, PI-2 carries 'B' with none, and PI-4
     * differs from PI-3 by fbillstatus 'A' instead of 'C'. The total shows PI-4 is left out:
     * received 13 = 8 + 5 and 146 = 96 + 50 with no 3 / 30 added, and 146 / 13 gives the long unit
     * price 11.2307... at full decimal scale. Invoiced 25 = 20 + 5 and 250 = 200 + 50 sums PI-1,
     * written off in January, and PI-3, written off in February. The 8 / 96 left is PI-2, which
     * has no write-off period. PI-3's row ends with 13 / 146, PI-2's 8 / 96 plus its own 5 / 50,
     * with no share of PI-1's 20 / 200. The link at row index 3 is expected to land on PI-3, since
     * the opened form carries pkId 1185, the fid of PI-3's cost record; a change in the rows shown
     * or their order would move that index.
     */
    @Test
    void detailRowsAndTotalsOfOneMaterial() {
        // received 20 for 200 in December (invoiced in January), 8 for 96 and 5 for 50 in January (the 5 invoiced in February);
        // PI-4 (3 for 30, invoiced in February) is not audited and counts nowhere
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
                insert into t_cal_calcostrecord (fid, fbillnumber, fbillstatus, fcalorgid, fcostaccountid, fperiodid, fbookdate, fbizentityobjectid, fcalbilltype, fstorageorgunitid, fsupplierid, fissplitcreate, fisinitbill, fwriteoffstatus, fwriteoffperiodid) values (1187, 'PI-4', 'A', 1051, 1061, 1031, '2025-01-28', 'im_purinbill', 'IN', 1051, 1096, '0', '0', 'A', 1032);
                insert into t_cal_calcostrecordentry (fentryid, fid, fmaterialid, fbaseunitid, fownertype, fownerid, fbaseqty, fmaterialcost, factualcost) values (1188, 1187, 1081, 1091, 'bos_org', 1051, 3, 30, 30);
                """, "open cal_stockestimatedetairpt", "set calorg 1051", "set endperiod 1032", "query", "link billnumber 3");
        // over January and February: received 13 / 146, invoiced 25 / 250, 8 / 96 left at the end
        assertTrue(row(out, "总合计").endsWith("| 13 | 11.23076923076923076923076923076923 | 146 | 25 | 10 | 250 | 8 | 12 | 96 | 8 | 12 | 96"), out.toString());
        // PI-3 received 5 / 50 in January and not invoiced by the end of that month, so January closes at 13 / 146
        assertTrue(row(out, "| 1 |", "| PI-3 |").endsWith("| 5 | 10 | 50 | 0 | 0 | 0 | 5 | 10 | 50 | 13 | 11.23076923076923076923076923076923 | 146"), out.toString());
        // the bill number opens the cost record it came from
        assertTrue(row(out, "form: BillShowParameter").endsWith("pkId=1185"), out.toString());
    }
}
