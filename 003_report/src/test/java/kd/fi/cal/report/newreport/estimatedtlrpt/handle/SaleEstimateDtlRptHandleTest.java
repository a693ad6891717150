/*
 * Seeds periods from December to February, a cost account, a customer and three sales out cost
 * records, each with its own write-off period. It then runs the sales estimate detail report up to
 * February and links a bill number. SO-1, booked in December, is checked on its January line,
 * where only its write-off of 10 / 100 shows. The checks pick SO-1's January row, January's sum
 * row and the grand total by their text through HostRun.row, then read the last printed line,
 * which comes from the link.
 */
package kd.fi.cal.report.newreport.estimatedtlrpt.handle;

import static kd.fi.cal.report.HostRun.row;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.fi.cal.report.HostRun;

/** N10 run from the start program on the kd.bplat engine: the sales estimate detail per bill and period, and its bill number opening the cost record. */
class SaleEstimateDtlRptHandleTest {

    /**
     * January sold 5 + 4 = 9 for 60 + 40 = 100, so the price is 100 / 9, printed to ten decimals
     * as 11.1111111111, and it wrote off SO-1's 10 / 100 at 10. The balance is December's open 10
     * / 100 plus 9 / 100 less 10 / 100, which leaves 9 / 100. Over both periods the write-offs are
     * 10 / 100 plus SO-3's 4 / 40 in February, 14 / 140, leaving only SO-2's 5 / 60 open, at 12.
     * Because row returns the first matching line, the period cell keeps the January rows apart
     * from other lines of the same bill.
     */
    @Test
    void salesEstimateDetailPerBillAndPeriod() {
        // sold 10 for 100 in December (invoiced in January), 5 for 60 and 4 for 40 in January (the 4 invoiced in February)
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
                insert into t_cal_calcostrecord (fid, fbillnumber, fbillstatus, fcalorgid, fcostaccountid, fperiodid, fbookdate, fbizentityobjectid, fcalbilltype, fstorageorgunitid, fcustomerid, fissplitcreate, fisinitbill, fwriteoffstatus, fwriteoffperiodid, fwriteoffendperiodid) values (1171, 'SO-1', 'C', 1051, 1061, 1030, '2024-12-20', 'im_saloutbill', 'OUT', 1051, 1095, '0', '0', 'A', 1031, 1031);
                insert into t_cal_calcostrecordentry (fentryid, fid, fmaterialid, fbaseunitid, fownertype, fownerid, fbaseqty, fmaterialcost, factualcost) values (1172, 1171, 1081, 1091, 'bos_org', 1051, 10, 100, 100);
                insert into t_cal_calcostrecord (fid, fbillnumber, fbillstatus, fcalorgid, fcostaccountid, fperiodid, fbookdate, fbizentityobjectid, fcalbilltype, fstorageorgunitid, fcustomerid, fissplitcreate, fisinitbill, fwriteoffstatus, fwriteoffperiodid, fwriteoffendperiodid) values (1173, 'SO-2', 'C', 1051, 1061, 1031, '2025-01-10', 'im_saloutbill', 'OUT', 1051, 1095, '0', '0', 'B', 0, 0);
                insert into t_cal_calcostrecordentry (fentryid, fid, fmaterialid, fbaseunitid, fownertype, fownerid, fbaseqty, fmaterialcost, factualcost) values (1174, 1173, 1081, 1091, 'bos_org', 1051, 5, 60, 60);
                insert into t_cal_calcostrecord (fid, fbillnumber, fbillstatus, fcalorgid, fcostaccountid, fperiodid, fbookdate, fbizentityobjectid, fcalbilltype, fstorageorgunitid, fcustomerid, fissplitcreate, fisinitbill, fwriteoffstatus, fwriteoffperiodid, fwriteoffendperiodid) values (1175, 'SO-3', 'C', 1051, 1061, 1031, '2025-01-25', 'im_saloutbill', 'OUT', 1051, 1095, '0', '0', 'A', 1032, 1032);
                insert into t_cal_calcostrecordentry (fentryid, fid, fmaterialid, fbaseunitid, fownertype, fownerid, fbaseqty, fmaterialcost, factualcost) values (1176, 1175, 1081, 1091, 'bos_org', 1051, 4, 40, 40);
                """, "open cal_saledetail_newrpt", "set mulcalorg [1051]", "set endperiod 1032", "query", "link billno 2");
        // columns: sold, written off, not written off, balance (qty | price | amount each)
        assertTrue(row(out, "| Jan |", "| SO-1 |").endsWith("| 0 | 0 | 0 | 10 | 10 | 100 | 0 | 0 | 0 | 0 | 0 | 0"), out.toString());
        // January sum row: sold 9 / 100, invoiced 10 / 100, not invoiced 9 / 100, balance 9 / 100
        assertTrue(row(out, "| Jan |", "| 本期合计 |").endsWith("| 9 | 11.1111111111 | 100 | 10 | 10 | 100 | 9 | 11.1111111111 | 100 | 9 | 11.1111111111 | 100"), out.toString());
        // the total, without a period: sold 9 / 100, invoiced 14 / 140, not invoiced and balance 5 / 60 at the end of February
        assertTrue(row(out, "| 总合计 |").startsWith("  |  | ") && row(out, "| 总合计 |").endsWith("| 14 | 10 | 140 | 5 | 12 | 60 | 5 | 12 | 60"), out.toString());
        // the third row's bill number opens its cost record (SO-2)
        assertTrue(out.get(out.size() - 1).contains("pkId=1173"), out.toString());
    }
}
