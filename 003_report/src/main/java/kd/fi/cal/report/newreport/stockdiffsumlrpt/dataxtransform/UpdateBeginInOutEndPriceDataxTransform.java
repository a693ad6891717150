package kd.fi.cal.report.newreport.stockdiffsumlrpt.dataxtransform;

import kd.fi.cal.report.newreport.estimatesumrpt.transform.CalPriceDataXTransform;

/**
 * Recomputes the opening, receipt, issue and closing unit prices of the grouped rows as standard amount / quantity
 * (0 when the quantity is 0), as StockDiffBplatReportUtil.getPriceSelect does.
 */
public class UpdateBeginInOutEndPriceDataxTransform extends CalPriceDataXTransform {

    public UpdateBeginInOutEndPriceDataxTransform() {
        // The standard amount is the numerator for the prices of all four prefixes.
        super("standardamount", "periodbegin", "periodin", "periodout", "periodend");
    }
}
