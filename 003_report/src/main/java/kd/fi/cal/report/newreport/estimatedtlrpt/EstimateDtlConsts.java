package kd.fi.cal.report.newreport.estimatedtlrpt;

import kd.fi.cal.report.newreport.estimatesumrpt.common.EstimateSumConsts;

/**
 * Column captions of the estimate detail reports: the same localized texts as the estimate summary report
 * (group, in/out, written off, not written off, balance, qty/price/amount, width), so they are taken from there.
 */
public class EstimateDtlConsts extends EstimateSumConsts {
}
