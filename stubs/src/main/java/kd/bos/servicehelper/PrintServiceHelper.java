// Stand-in for the host platform's kd.bos.servicehelper.PrintServiceHelper: not the platform itself, only the members this project calls.
package kd.bos.servicehelper;

import kd.bos.print.service.BosPrintServiceHelper;
import kd.bos.servicehelper.print.dataprovider.ReportDataProvider;

/** Prints a report page to a file (see BosPrintServiceHelper) and returns the file's URL. */
public class PrintServiceHelper {
    public static String createPdfUrl(String pageId, String formId, String tplId, Object printSetting, ReportDataProvider provider) {
        return BosPrintServiceHelper.render(pageId, formId, tplId, provider == null ? null : provider.getQueryParam()).toUri().toString();
    }
}
