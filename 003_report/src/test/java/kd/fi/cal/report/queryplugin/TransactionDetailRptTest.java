package kd.fi.cal.report.queryplugin;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.fi.cal.report.HostRun;

/** R17 run from the start program: the bills the form's default scheme rows select, their voucher lines, then the drill-through. */
class TransactionDetailRptTest {

    /**
     * Each command echoes as "> command"; a query then prints one header line and its rows. The
     * filter tag row 0 is the cost-record row of the default scheme, which "set billfilter_tag"
     * empties.
     */
    @Test
    void defaultSchemeListsAuditedBillsOfThePeriod() {
        // a cost record (in 4 for 44) with voucher V-9 (Dr 1401 44 / Cr 2202 44), a split-created copy of it, an audited
        // adjustment of 6 and a saved one of 9
        List<String> out = HostRun.run("""
                insert into t_bd_currency (fid, fnumber, fname) values (1011, 'USD', 'Dollar');
                insert into t_bd_periodtype (fid, fnumber, fname) values (1021, 'M', 'Months');
                insert into t_bd_period (fid, fnumber, fperiodyear, fperiodnumber, fbegindate, fenddate, fperiodtypeid, fisadjustperiod) values (1031, '2025-03', 2025, 3, '2025-03-01', '2025-03-31 23:59:59', 1021, '0');
                insert into t_cal_calpolicy (fid, fnumber, fcurrencyid, fperiodtypeid) values (1041, 'P', 1011, 1021);
                insert into t_org_org (fid, fnumber, fname, forgfunctions) values (1051, 'ORG', 'Costing org', '10');
                insert into t_cal_costaccount (fid, fnumber, fname, fcalorgid, fcalpolicyid, fenable, fismainaccount) values (1061, 'CA', 'Account', 1051, 1041, '1', '1');
                insert into t_cal_sysctrl (fid, forgid) values (1065, 1051);
                insert into t_cal_sysctrlentry (fentryid, fid, fcostaccountid, fstartperiodid, fcurrentperiodid) values (1066, 1065, 1061, 1031, 1031);
                insert into t_cal_setting (fid, fisnewbalance, fcostrecordextcols) values (1071, '0', '');
                insert into t_meta_entitydesign (fid, fnumber, fname) values ('cal_costrecord_subentity', 'cal_costrecord_subentity', 'Cost record');
                insert into t_meta_entitydesign (fid, fnumber, fname) values ('cal_costadjust_subentity', 'cal_costadjust_subentity', 'Cost adjustment');
                insert into t_meta_entitydesign (fid, fnumber, fname) values ('cal_stdcostdiffbill', 'cal_stdcostdiffbill', 'Standard cost difference');
                insert into t_bd_material (fid, fnumber, fname) values (1081, 'M9', 'Copper wire');
                insert into t_bd_accountview (fid, fnumber, fname) values (1141, '1401', 'Raw materials'), (1142, '2202', 'Payables');
                insert into t_cal_calcostrecord (fid, fbillno, fbillstatus, fcostaccountid, fperiodid, fbookdate, fcalbilltype, fissplitcreate, fisvoucher) values (1171, 'CR9', 'C', 1061, 1031, '2025-03-03', 'IN', '0', '1');
                insert into t_gl_voucher (fid, fbillno, fbillstatus, fsourcebill) values (1191, 'V-9', 'C', 1171);
                insert into t_ai_bizvoucher (fid, fglvoucherid) values (1192, 1191);
                insert into t_ai_bizvoucherentry (fentryid, fid, fseq, fsourcebillentryid, faccountid, flocaldebit, flocalcredit) values (1193, 1192, 1, 1172, 1141, 44, 0), (1194, 1192, 2, 1172, 1142, 0, 44);
                insert into t_cal_calcostrecordentry (fentryid, fid, fmaterialid, fbaseqty, factualcost) values (1172, 1171, 1081, 4, 44);
                insert into t_cal_calcostrecord (fid, fbillno, fbillstatus, fcostaccountid, fperiodid, fbookdate, fcalbilltype, fissplitcreate) values (1173, 'CR9-S', 'C', 1061, 1031, '2025-03-03', 'IN', '1');
                insert into t_cal_calcostrecordentry (fentryid, fid, fmaterialid, fbaseqty, factualcost) values (1174, 1173, 1081, 4, 44);
                insert into t_cal_costadjustbill (fid, fbillno, fbillstatus, fcostaccountid, fperiodid, fbookdate, fbiztype, fcreatetype) values (1181, 'AD9', 'C', 1061, 1031, '2025-03-07', 'A', 'A');
                insert into t_cal_costadjustbillentry (fentryid, fid, fmaterialid, faccounttype, fadjustamt) values (1182, 1181, 1081, 'A', 6);
                insert into t_cal_costadjustbill (fid, fbillno, fbillstatus, fcostaccountid, fperiodid, fbookdate, fbiztype, fcreatetype) values (1183, 'AD8', 'A', 1061, 1031, '2025-03-08', 'A', 'A');
                insert into t_cal_costadjustbillentry (fentryid, fid, fmaterialid, faccounttype, fadjustamt) values (1184, 1183, 1081, 'A', 9);
                """, "open cal_transactiondetailrpt", "query", "link billno 0", "set mulaccount [1141]", "query",
                "set mulaccount null", "set billfilter_tag {\"expression\":\"\",\"filterCondition\":{\"filterRow\":[]}} 0", "query",
                "set enddate 2025-02-28", "query");
        // This is the first query only; later ones are found by their preceding set command.
        int query = out.indexOf("> query");
        // columns: date, bill no, business bill no, direction, material, warehouse, qty, actual, standard, voucher no,
        // account, debit, credit: the record once per voucher line, with the voucher's number
        assertTrue(out.get(query + 2).startsWith("  | 2025-03-03 | CR9 | "), out.toString());
        // The warehouse is empty because no entry sets one. The standard cost is 0 for the same
        // reason.
        assertTrue(out.get(query + 2).endsWith("| Copper wire |  | 4 | 44 | 0 | V-9 | Raw materials | 44 | 0"), out.toString());
        // The same entry repeats for the voucher's second line, under the same bill number and
        // quantity.
        assertTrue(out.get(query + 3).endsWith("| 4 | 44 | 0 | V-9 | Payables | 0 | 44"), out.toString());
        // AD9 has no voucher, so it gives one row with empty voucher columns.
        assertTrue(out.get(query + 4).startsWith("  | 2025-03-07 | AD9 | "), out.toString());
        // An adjustment carries no quantity, only its amount of 6.
        assertTrue(out.get(query + 4).contains("| Copper wire |  | 0 | 6 |"), out.toString());
        // The next command follows at query + 5, so the first query gave exactly three rows. The
        // saved AD8 (status A) and the split-created CR9-S are both left out by the default
        // scheme.
        assertEquals("> link billno 0", out.get(query + 5), out.toString());
        // the bill number opens the cost record
        assertTrue(out.get(query + 6).contains("formId=cal_costrecord_subentity") && out.get(query + 6).endsWith("pkId=1171"), out.toString());
        // the account filter keeps the voucher lines of account 1401 only
        int filtered = out.indexOf("> set mulaccount [1141]") + 3;
        // Plus 3 skips the set echo, the "> query" echo and the header.
        assertTrue(out.get(filtered).endsWith("| V-9 | Raw materials | 44 | 0"), out.toString());
        // The next command follows at once, so the filter also drops AD9, which has no voucher
        // line and so no account.
        assertEquals("> set mulaccount null", out.get(filtered + 1), out.toString());
        // a cost-record row whose condition the user emptied selects every cost record, the split-created copy too
        assertTrue(HostRun.row(out, "| CR9-S |").startsWith("  | 2025-03-03 | CR9-S | "), out.toString());
        // an end date before the start date is refused with the form's own message
        assertTrue(out.get(out.size() - 1).startsWith("  tip: "), out.toString());
    }
}
