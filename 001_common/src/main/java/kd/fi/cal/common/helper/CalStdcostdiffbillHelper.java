package kd.fi.cal.common.helper;

import java.math.BigDecimal;

import kd.fi.cal.common.model.CostAdjustDetailParams;

/**
 * Helpers for standard cost difference bills (cal_stdcostdiffbill).
 */
public class CalStdcostdiffbillHelper {

    private CalStdcostdiffbillHelper() {
    }

    /**
     * Puts an amount on the difference column of a difference type (G, H, K, P, Q, R, M, S, T, C,
     * X, W, Y) of a cost element detail, e.g. "M" sets ddiff_m.
     */
    public static void setParamSubDdiffAmt(String diffType, BigDecimal amount, CostAdjustDetailParams param) {
        // The type is upper-cased first, so "m" and "M" both set ddiff_m. A null type throws
        // NullPointerException here, before the switch is reached.
        switch (diffType.toUpperCase()) {
            case "G": param.setDdiff_g(amount); break;
            case "H": param.setDdiff_h(amount); break;
            case "K": param.setDdiff_k(amount); break;
            case "P": param.setDdiff_p(amount); break;
            case "Q": param.setDdiff_q(amount); break;
            case "R": param.setDdiff_r(amount); break;
            case "M": param.setDdiff_m(amount); break;
            case "S": param.setDdiff_s(amount); break;
            case "T": param.setDdiff_t(amount); break;
            case "C": param.setDdiff_c(amount); break;
            case "X": param.setDdiff_x(amount); break;
            case "W": param.setDdiff_w(amount); break;
            case "Y": param.setDdiff_y(amount); break;
            // Any other letter is rejected instead of ignored, so an amount is never dropped
            // without notice.
            default: throw new IllegalArgumentException("Unknown difference type: " + diffType);
        }
    }
}
