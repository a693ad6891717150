package kd.fi.cal.report.formplugin;

import static kd.fi.cal.report.HostRun.row;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.fi.cal.report.HostRun;

/** R8 run from the start program: the form pages to the material, the stock detail query plug-in lists its bills. */
class StockCostDetailRptTest {

    @Test
    void runningBalanceAndBillLink() {
        // 20 at 200 carried into March 2025; in 5 for 60 on the 12th, out 8 for 80 on the 20th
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
                insert into t_bd_warehouse (fid, fnumber, fname) values (1111, 'W', 'Store');
                insert into t_cal_balance (fid, fcostaccountid, fcalorgid, fstorageorgunitid, fwarehouseid, fmaterialid, fownertype, fownerid, faccounttype, fperiod, fendperiod, fperiodendqty, fperiodendactualcost, fcurrencyid) values (1151, 1061, 1051, 1051, 1111, 1081, 'bos_org', 1051, 'A', 202502, 202503, 20, 200, 1011);
                insert into t_cal_calcostrecord (fid, fbillno, fbillstatus, fcalorgid, fstorageorgunitid, fcostaccountid, fperiodid, fbookdate, fcalbilltype, fissplitcreate, fisinitbill) values (1173, 'I2', 'C', 1051, 1051, 1061, 1031, '2025-03-12', 'IN', '0', '0');
                insert into t_cal_calcostrecordentry (fentryid, fid, fwarehouseid, fmaterialid, fownertype, fownerid, faccounttype, fbaseqty, factualcost) values (1174, 1173, 1111, 1081, 'bos_org', 1051, 'A', 5, 60);
                insert into t_cal_calcostrecord (fid, fbillno, fbillstatus, fcalorgid, fstorageorgunitid, fcostaccountid, fperiodid, fbookdate, fcalbilltype, fissplitcreate, fisinitbill) values (1175, 'O1', 'C', 1051, 1051, 1061, 1031, '2025-03-20', 'OUT', '0', '0');
                insert into t_cal_calcostrecordentry (fentryid, fid, fwarehouseid, fmaterialid, fownertype, fownerid, faccounttype, fbaseqty, factualcost) values (1176, 1175, 1111, 1081, 'bos_org', 1051, 'A', 8, 80);
                """, "open cal_stockcostdetailrpt", "set calorg 1051", "set billnoid \"I2 O1\"",
                "set startperiod 1031", "set endperiod 1031", "query", "link billno 2");
        String bill = row(out, "| O1 |");
        // out 8 at 10 for 80, leaving 17 worth 180
        assertTrue(bill.contains("| 8 | 10 | 80 | 17 |") && bill.endsWith("| 180"), bill);
        assertTrue(out.get(out.size() - 1).contains("formId=cal_costrecord_subentity") && out.get(out.size() - 1).endsWith("pkId=1175"), out.toString());
    }
}
