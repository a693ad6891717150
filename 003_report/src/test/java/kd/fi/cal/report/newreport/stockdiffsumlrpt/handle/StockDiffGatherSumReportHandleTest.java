package kd.fi.cal.report.newreport.stockdiffsumlrpt.handle;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.fi.cal.report.HostRun;

/** N7 run from the start program on the kd.bplat engine: standard cost, difference and actual cost of a period. */
class StockDiffGatherSumReportHandleTest {

    @Test
    void differenceFiguresComeFromTheStandardCostBalance() {
        // January 2025 at standard cost: opening 10 (100 + 5), receipts 5 (50 + 4), issues 3 (30), closing 12 (120 + 9)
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
                insert into t_bd_invtype (fid, fnumber, fname, fisforwardamount) values (1131, 'N', 'Normal', '1');
                insert into t_cal_balance (fid, fcostaccountid, fcalorgid, fcalpolicyid, fmaterialid, finvtypeid, fownertype, fownerid, faccounttype, fperiod, fendperiod, fyear, fmonth, fperiodbeginqty, fbeginstandardcost, fperiodbegincostdiff, fperiodinqty, fperiodinstandardcost, fperiodincostdiff, fperiodissueqty, fperiodissuestandardcost, fperiodissuecostdiff, fperiodendqty, fperiodendstandardcost, fperiodendcostdiff) values (1152, 1061, 1051, 1041, 1081, 1131, 'bos_org', 1051, 'D', 202501, 999999, 2025, 1, 10, 100, 5, 5, 50, 4, 3, 30, 0, 12, 120, 9);
                """, "open cal_stockdif_gather_newpt", "query", "link material 0");
        List<String> rows = out.subList(0, out.indexOf("> link material 0")).stream()
                .filter(l -> l.contains("Copper wire")).toList();
        assertEquals(1, rows.size(), rows.toString());
        // per block: qty, unit standard cost, standard cost, difference, actual cost, unit actual cost; then the
        // closing and issue differences of the unit actual cost against the opening-and-receipts price (159 / 15)
        assertTrue(rows.get(0).endsWith("| 10 | 10 | 100 | 5 | 105 | 10.5 | 5 | 10 | 50 | 4 | 54 | 10.8 | 3 | 10 | 30 | 0 | 30 | 10"
                + " | 12 | 10 | 120 | 9 | 129 | 10.75 | 0.15 | -0.6"), rows.get(0));
        // the material link opens the detail report on that material; it reads the period grouping before it drops it
        HostRun.row(out, "form: ReportShowParameter formId=cal_stockdif_det_newrpt", "\"value\":\"M9\"");
    }
}
