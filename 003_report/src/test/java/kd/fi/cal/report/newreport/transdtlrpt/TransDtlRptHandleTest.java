package kd.fi.cal.report.newreport.transdtlrpt;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.fi.cal.report.HostRun;

/** N13 run from the start program: the new-style transaction detail report (cal_transdtl_newrpt) of January 2024. */
class TransDtlRptHandleTest {

    @Test
    void billsOfTheSchemeWithTheirVouchers() throws Exception {
        List<String> out = HostRun.run(HostRun.example("trans-detail-new.sql"), HostRun.steps("trans-detail-new.steps"));
        String all = String.join("\n", out);
        // the cost record with its voucher line, the adjustment as actual cost, the standard cost change as standard cost
        assertTrue(all.contains("| 2024-01-05 | CR1 | PI-001 | IN | Steel plate | Main warehouse | 10 | 100 | 0 | V-001 | Raw materials | Purchase in | 100 | 0"), all);
        assertTrue(all.contains("| 2024-01-10 | AD1 |  |  | Steel plate | Main warehouse | 0 | 5 | 0 |"), all);
        assertTrue(all.contains("| 2024-01-15 | SD1 |  |  | Steel plate | Main warehouse | 0 | 0 | 8 |"), all);
        // the split-created record and the saved adjustment are left out by the default scheme
        assertFalse(all.contains("CR1-S") || all.contains("AD2"), all);
        assertTrue(all.contains("form: BillShowParameter formId=cal_costrecord_subentity status=VIEW showType=MainNewTabPage pkId=171"), all);
        assertTrue(all.contains("form: BillShowParameter formId=gl_voucher status=VIEW showType=MainNewTabPage pkId=191"), all);
        assertEquals("  tip: 结束日期必须大于等于开始日期", out.get(out.size() - 1));
    }
}
