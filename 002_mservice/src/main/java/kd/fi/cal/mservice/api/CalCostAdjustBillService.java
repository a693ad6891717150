package kd.fi.cal.mservice.api;

import java.util.Map;

/**
 * Creates cost adjust bills from fee share / fee estimate results.
 */
public interface CalCostAdjustBillService {
    /**
     * Raw maps in and out; the keys are agreed with callers.
     */
    Map createBill(Map map);
}
