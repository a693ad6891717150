package kd.fi.cal.report.formplugin;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.fi.cal.report.HostRun;

/** R19: the print item of the stock estimate summary (cal_stockestimatesumrpt) writes the report's rows to the file it opens. */
class StockEstimateGroupRptPrintTest {

    @Test
    void printWritesTheReportRows() throws Exception {
        List<String> out = HostRun.run(HostRun.example("stock-estimate.sql"),
                "open cal_stockestimatesumrpt", "set calorg 51", "set endperiod 32", "query", "item print");
        String url = out.stream().filter(l -> l.startsWith("  url: ")).findFirst()
                .orElseThrow(() -> new AssertionError(out));
        // The file path is what follows "attachId=".
        String printed = Files.readString(Paths.get(url.substring(url.indexOf("attachId=") + 9)));
        // January: opening 20 / 200, received 13 / 146, invoiced 20 / 200, closing 13 / 146; February closes at 8 / 96
        assertTrue(printed.startsWith("cal_stockestimatesumrpt template cal_stockestimatesumrpt_tpl"), printed);
        // February carries in 13 / 146 at price 146 / 13 to 34 digits, invoices 5 / 50, and leaves
        // 8 / 96 at 12.
        assertTrue(printed.contains("202402\tM1\tSteel plate\t13\t11.23076923076923076923076923076923\t146\t0\t0\t0\t5\t10\t50\t8\t12\t96"), printed);
        // The total opens with January's 20 / 200 at 10, then 13 received.
        assertTrue(printed.contains("\t总计\t\t20\t10\t200\t13\t"), printed);
    }
}
