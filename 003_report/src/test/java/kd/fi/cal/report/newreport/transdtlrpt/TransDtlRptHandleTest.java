package kd.fi.cal.report.newreport.transdtlrpt;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.start.HostStart;

/** N13 run from the start program: the new-style transaction detail report (cal_transdtl_newrpt) of January 2024. */
class TransDtlRptHandleTest {

    @Test
    void billsOfTheSchemeWithTheirVouchers() throws Exception {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        HostStart start = new HostStart(new PrintStream(buf, true, StandardCharsets.UTF_8));
        start.runSql(Files.readString(Paths.get("../examples/trans-detail-new.sql")));
        start.runSteps(Files.readAllLines(Paths.get("../examples/trans-detail-new.steps")));
        List<String> out = Arrays.asList(buf.toString(StandardCharsets.UTF_8).split("\\R"));
        String all = String.join("\n", out);
        // the cost record with its voucher line, the adjustment as actual cost, the standard cost change as standard cost
        assertTrue(all.contains("| 2024-01-05 | CR1 | PI-001 | IN | Steel plate | Main warehouse | 10 | 100 | 0 | V-001 | Raw materials | Purchase in | 100 | 0"), all);
        assertTrue(all.contains("| 2024-01-10 | AD1 |   |  | Steel plate | Main warehouse | 0 | 5 | 0 |"), all);
        assertTrue(all.contains("| 2024-01-15 | SD1 |   |  | Steel plate | Main warehouse | 0 | 0 | 8 |"), all);
        // the split-created record and the saved adjustment are left out by the default scheme
        assertFalse(all.contains("CR1-S") || all.contains("AD2"), all);
        assertTrue(all.contains("form: BillShowParameter formId=cal_costrecord_subentity status=VIEW showType=MainNewTabPage pkId=171"), all);
        assertTrue(all.contains("form: BillShowParameter formId=gl_voucher status=VIEW showType=MainNewTabPage pkId=191"), all);
        assertEquals("  tip: 结束日期必须大于等于开始日期", out.get(out.size() - 1));
    }
}
