// Stand-in for the host platform's kd.bos.servicehelper.PrintServiceHelper: not the platform itself, only the members this project calls.
package kd.bos.servicehelper;

import kd.bos.servicehelper.print.dataprovider.ReportDataProvider;

public class PrintServiceHelper {
    public static String createPdfUrl(String p0, String p1, String p2, Object p3, ReportDataProvider p4) {
        throw new UnsupportedOperationException("PrintServiceHelper.createPdfUrl");
    }
}
