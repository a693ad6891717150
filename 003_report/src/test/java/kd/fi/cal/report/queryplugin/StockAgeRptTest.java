package kd.fi.cal.report.queryplugin;

import static kd.fi.cal.report.HostRun.row;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.fi.cal.report.HostRun;

/**
 * R6 run from the start program: closing stock split into the default age groups 0-30 and 31+ days, then a third
 * group. No setting is given: iscontaindiffer is its shipped default (off), so standard prices are asked for in
 * batches of the preset common_splitbatchnum.
 */
class StockAgeRptTest {

    /**
     * Closing stock is 20 + 5 - 9 = 16 worth 200 + 60 - 90 = 170, which is 10.625 each. The
     * receipt of the 20th is 11 days before the 31 March end date. The 9 issued on the 25th leave
     * 11 of the carried 20.
     */
    @Test
    void stockInsideTheFirstIntervalIsYoung() {
        // 20 at 200 carried into March 2025; in 5 for 60 on the 20th, out 9 for 90 on the 25th: 16 left worth 170
        List<String> out = HostRun.run("""
                insert into t_bd_currency (fid, fnumber, fname, famtprecision) values (1011, 'USD', 'Dollar', 2);
                insert into t_bd_periodtype (fid, fnumber, fname) values (1021, 'M', 'Months');
                insert into t_bd_period (fid, fnumber, fperiodyear, fperiodnumber, fbegindate, fenddate, fperiodtypeid, fisadjustperiod) values (1031, '2025-03', 2025, 3, '2025-03-01', '2025-03-31 23:59:59', 1021, '0');
                insert into t_cal_calpolicy (fid, fnumber, fcurrencyid, fperiodtypeid) values (1041, 'P', 1011, 1021);
                insert into t_org_org (fid, fnumber, fname, forgfunctions) values (1051, 'ORG', 'Costing org', '10');
                insert into t_cal_dividebasis (fid, fnumber, fdividebasis, fenable) values (1057, 'DB', 'storageorgunit', '1');
                insert into t_cal_costaccount (fid, fnumber, fname, fcalorgid, fcalpolicyid, fdividebasisid, fenable, fismainaccount) values (1061, 'CA', 'Account', 1051, 1041, 1057, '1', '1');
                insert into t_cal_sysctrl (fid, forgid) values (1065, 1051);
                insert into t_cal_sysctrlentry (fentryid, fid, fcostaccountid, fstartperiodid, fcurrentperiodid) values (1066, 1065, 1061, 1031, 1031);
                insert into t_cal_setting (fid, fisnewbalance) values (1071, '0');
                insert into t_bd_material (fid, fnumber, fname) values (1081, 'M9', 'Copper wire');
                insert into t_bd_warehouse (fid, fnumber, fname) values (1111, 'W', 'Store');
                insert into t_bd_invtype (fid, fnumber, fisforwardamount) values (1141, 'N', '1');
                insert into t_cal_calrange (fid, fnumber, fcostaccountid, fenable, fstatus) values (1131, 'R', 1061, '1', 'C');
                insert into t_cal_calrangeentry (fentryid, fid, fstorageorgunitid) values (1132, 1131, 1051);
                insert into t_cal_balance (fid, fcostaccountid, fcalorgid, fstorageorgunitid, fwarehouseid, fmaterialid, fownertype, fownerid, faccounttype, fcalrangeid, finvtypeid, fperiod, fendperiod, fperiodendqty, fperiodendactualcost) values (1151, 1061, 1051, 1051, 1111, 1081, 'bos_org', 1051, 'A', 1131, 1141, 202502, 202503, 20, 200);
                insert into t_cal_calcostrecord (fid, fbillno, fbillstatus, fcalorgid, fstorageorgunitid, fcostaccountid, fperiodid, fbookdate, fcalbilltype, fissplitcreate, fisinitbill) values (1173, 'I1', 'C', 1051, 1051, 1061, 1031, '2025-03-20', 'IN', '0', '0');
                insert into t_cal_calcostrecordentry (fentryid, fid, fwarehouseid, fmaterialid, fownertype, fownerid, faccounttype, fcalrangeid, finvtypeid, fbaseqty, factualcost) values (1174, 1173, 1111, 1081, 'bos_org', 1051, 'A', 1131, 1141, 5, 60);
                insert into t_cal_calcostrecord (fid, fbillno, fbillstatus, fcalorgid, fstorageorgunitid, fcostaccountid, fperiodid, fbookdate, fcalbilltype, fissplitcreate, fisinitbill) values (1175, 'O1', 'C', 1051, 1051, 1061, 1031, '2025-03-25', 'OUT', '0', '0');
                insert into t_cal_calcostrecordentry (fentryid, fid, fwarehouseid, fmaterialid, fownertype, fownerid, faccounttype, fcalrangeid, finvtypeid, fbaseqty, factualcost) values (1176, 1175, 1111, 1081, 'bos_org', 1051, 'A', 1131, 1141, 9, 90);
                """, "open cal_stockagerpt", "set calorg 1051", "set enddate 2025-03-31", "query",
                "set intervaldays 10 1", "query", "set mulgrouptype \",storageorg,\"", "query", "set enddate null", "query");
        // The young group is 5 × 10.625 = 53.125, shown as 53.13 at the currency's 2 decimals. The
        // older group holds the remainder, 170 - 53.13 = 116.87, not 11 × 10.625 = 116.875
        // rounded, so the groups add up to the closing amount exactly.
        String row = row(out, "Copper wire");
        // closing 16 worth 170 (10.625 each): the 5 received within 30 days are young (53.13), the other 11 older
        // hold the rest (116.87)
        assertTrue(row.endsWith("| 16 | 170 | 5 | 53.13 | 11 | 116.87"), row);
        // an interval on the last group adds a third (0-30, 31-40, 41+): the older 11 are past 40 days
        row = row(out.subList(out.indexOf("> set intervaldays 10 1"), out.size()), "Copper wire");
        // Each later check searches from its echoed command, so it reads the row of that query
        // rather than an earlier one. The middle group, 31 to 40 days, is empty: 0 / 0.
        assertTrue(row.endsWith("| 16 | 170 | 5 | 53.13 | 0 | 0 | 11 | 116.87"), row);
        // by storage org the same: the receipt of the 20th is no transfer and stays young
        row = row(out.subList(out.indexOf("> set mulgrouptype \",storageorg,\""), out.size()), "Copper wire");
        assertTrue(row.endsWith("| 16 | 170 | 5 | 53.13 | 0 | 0 | 11 | 116.87"), row);
        // The echo of the following query comes between the command and the tip, hence + 2.
        int refused = out.indexOf("> set enddate null") + 2;
        assertEquals("  tip: 截止日期必须要有值", out.get(refused), out.toString());
        // The refused query prints nothing after its tip, so the tip is the last line.
        assertEquals(refused + 1, out.size(), out.toString());
    }
}
