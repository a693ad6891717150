package kd.fi.cal.report.formplugin;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.fi.cal.report.HostRun;

/** R19: the print items of the stock detail report (cal_stockdetailrpt) write the report's rows to the file they open. */
class StockDetailRptPrintTest {

    @Test
    void printWritesTheReportRows() throws Exception {
        // M1 opens with 10 / 100, receives 5 for 60 (CR1), issues 3 for 30 (CR2); the form has a default print template
        List<String> urls = HostRun.run(HostRun.example("stock-detail.sql"), HostRun.steps("stock-detail.steps")).stream()
                .filter(l -> l.startsWith("  url: ")).toList();
        // One url per print item, in the order of the steps file.
        assertEquals(2, urls.size(), urls.toString());
        // print all: both materials; print this page: M1 only
        String all = printed(urls.get(0));
        assertTrue(all.startsWith("cal_stockdetailrpt template cal_stockdetailrpt_tpl"), all);
        assertTrue(all.contains("\tCR1\tPurchase in\t0\tM1\tSteel plate\tPiece\t"), all);
        assertTrue(all.contains("\t本期合计\t0\tM2\tCopper bar\tPiece\t"), all);
        String page = printed(urls.get(1));
        // CR2's closing of 12 is 10 + 5 - 3.
        assertTrue(page.contains("\tCR2\tSales out\t0\tEastern costing org\tMain warehouse\t\t0\t0\t0\t3\t10\t30\t12\t"), page);
        assertEquals(5, page.split("\\R").length - 2, page);
    }

    private static String printed(String url) throws Exception {
        // The file path is everything after "attachId=", which is nine characters long.
        return Files.readString(Paths.get(url.substring(url.indexOf("attachId=") + 9)));
    }
}
