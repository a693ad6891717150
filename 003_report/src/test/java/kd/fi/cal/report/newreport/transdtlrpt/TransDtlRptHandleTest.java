package kd.fi.cal.report.newreport.transdtlrpt;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.fi.cal.report.HostRun;

/**
 * N13 run from the start program: the new-style transaction detail report (cal_transdtl_newrpt) of January 2024, also
 * grouped by account.
 */
class TransDtlRptHandleTest {

    @Test
    void billsOfTheSchemeWithTheirVouchers() throws Exception {
        List<String> steps = new ArrayList<>(HostRun.steps("trans-detail-new.steps"));
        steps.addAll(List.of("set enddate 2024-01-31", "set isgroupaccount true", "query"));
        List<String> out = HostRun.run(HostRun.example("trans-detail-new.sql"), steps);
        String all = String.join("\n", out);
        // the cost record with its voucher line, the adjustment as actual cost, the standard cost change as standard cost
        assertTrue(all.contains("| 2024-01-05 | CR1 | PI-001 | IN | Steel plate | Steel plate | Main warehouse | 10 | 100 | 0 | V-001 | Raw materials | Purchase in | 100 | 0"), all);
        assertTrue(all.contains("| 2024-01-10 | AD1 |  | A | Steel plate | Steel plate | Main warehouse | 0 | 5 | 0 |"), all);
        assertTrue(all.contains("| 2024-01-15 | SD1 |  | A | Steel plate | Steel plate | Main warehouse | 0 | 0 | 8 |"), all);
        // the split-created record and the saved adjustment are left out by the default scheme
        assertFalse(all.contains("CR1-S") || all.contains("AD2"), all);
        assertTrue(all.contains("form: BillShowParameter formId=cal_costrecord_subentity status=VIEW showType=MainNewTabPage pkId=171"), all);
        assertTrue(all.contains("form: BillShowParameter formId=gl_voucher status=VIEW showType=MainNewTabPage pkId=191"), all);
        assertTrue(out.contains("  tip: 结束日期必须大于等于开始日期"), all);
        // grouped by account: the voucher lines of each account with the account's total, then the bills without voucher
        List<String> grouped = out.subList(out.size() - 4, out.size());
        assertTrue(grouped.get(0).contains("| CR1 |") && grouped.get(2).contains("| AD1 |") && grouped.get(3).contains("| SD1 |"), out.toString());
        assertTrue(grouped.get(1).endsWith("| Main cost account |  |  |  |  |  | 科目总计 |  | 10 | 100 | 0 |  | Raw materials |  | 100 | 0"), grouped.get(1));
        // a voucher on the standard cost difference bill's entry links to that bill's line
        out = HostRun.run("""
                update t_cal_stdcostdiff set fisvoucher = '1' where fid = 185;
                insert into t_gl_voucher (fid, fbillno, fbillstatus, forgid, fbookeddate, fsourcebill, fispost) values (195, 'V-002', 'C', 51, '2024-01-31', 185, '1');
                insert into t_ai_bizvoucher (fid, fglvoucherid) values (196, 195);
                insert into t_ai_bizvoucherentry (fentryid, fid, fseq, fsourcebillentryid, faccountid, fdescription, flocaldebit, flocalcredit) values (197, 196, 1, 186, 121, 'Cost change', 8, 0);
                """, "open cal_transdtl_newrpt", "query");
        assertTrue(HostRun.row(out, "| SD1 |").endsWith("| 0 | 0 | 8 | V-002 | Raw materials | Cost change | 8 | 0"), out.toString());
    }
}
