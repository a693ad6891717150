package kd.fi.cal.report.newreport.estimatedtlrpt.transform;

import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.fi.cal.report.newreport.estimatedtlrpt.EstimateDtlRptParam;

/**
 * Computes the unit prices (amount / quantity, 0 when the quantity is 0) of the in, written-off, not-written-off
 * and balance columns; the balance price is the average price of the provisional stock.
 */
public class CalPriceDataXTransform extends kd.fi.cal.report.newreport.estimatesumrpt.transform.CalPriceDataXTransform {

    public CalPriceDataXTransform(EstimateDtlRptParam rptParam, ReportDataCtx ctx) {
        // The prefixes name the column pairs that get a price; the beforeperiod pair holds the
        // balance. rptParam and ctx are not used.
        super("amount", "periodin", "periodwriteoff", "periodnotwriteoff", "beforeperiod");
    }
}
