/*
 * Holds one cost element detail row, built either in one call through the all-field constructor or
 * empty and then filled field by field through the setters. Fields are boxed or plain objects, so
 * any of them may be null; nothing here sums the thirteen difference amounts or checks them
 * against adjustAmt.
 */
package kd.fi.cal.common.model;

import java.math.BigDecimal;

/**
 * Cost element detail of one adjust / difference bill entry: the amount per cost element and
 * sub-element, and per difference type (ddiff_g ... ddiff_y). Handed to the audit operation as
 * JSON (option "CostAdjustDetailParms"), so it is a plain bean.
 */
public class CostAdjustDetailParams {

    /**
     * Boxed so it can be null after the no-argument constructor; the full constructor takes a
     * primitive long, so a row built through it always has an entry id.
     */
    private Long entryid;
    /**
     * Typed Object, so the id is kept in whatever form the caller passes, with no conversion to
     * Long.
     */
    private Object costElementId;
    private Object costSubElementId;
    private BigDecimal adjustAmt;
    private BigDecimal ddiff_g;
    private BigDecimal ddiff_h;
    private BigDecimal ddiff_k;
    private BigDecimal ddiff_p;
    private BigDecimal ddiff_q;
    private BigDecimal ddiff_r;
    private BigDecimal ddiff_m;
    private BigDecimal ddiff_s;
    private BigDecimal ddiff_t;
    private BigDecimal ddiff_c;
    private BigDecimal ddiff_x;
    private BigDecimal ddiff_w;
    private BigDecimal ddiff_y;

    /**
     * Leaves every field null, for filling the fields one by one through the setters.
     */
    public CostAdjustDetailParams() {
    }

    /**
     * Arguments follow the field order; the thirteen difference amounts come as g, h, k, p, q, r,
     * m, s, t, c, x, w, y, not alphabetically, and since all share one type the compiler cannot
     * flag two that are swapped.
     */
    public CostAdjustDetailParams(long entryid, Object costElementId, Object costSubElementId, BigDecimal adjustAmt,
            BigDecimal ddiff_g, BigDecimal ddiff_h, BigDecimal ddiff_k, BigDecimal ddiff_p, BigDecimal ddiff_q, BigDecimal ddiff_r,
            BigDecimal ddiff_m, BigDecimal ddiff_s, BigDecimal ddiff_t, BigDecimal ddiff_c, BigDecimal ddiff_x, BigDecimal ddiff_w, BigDecimal ddiff_y) {
        // The long argument is autoboxed into the Long field here.
        this.entryid = entryid;
        this.costElementId = costElementId;
        this.costSubElementId = costSubElementId;
        this.adjustAmt = adjustAmt;
        this.ddiff_g = ddiff_g;
        this.ddiff_h = ddiff_h;
        this.ddiff_k = ddiff_k;
        this.ddiff_p = ddiff_p;
        this.ddiff_q = ddiff_q;
        this.ddiff_r = ddiff_r;
        this.ddiff_m = ddiff_m;
        this.ddiff_s = ddiff_s;
        this.ddiff_t = ddiff_t;
        this.ddiff_c = ddiff_c;
        this.ddiff_x = ddiff_x;
        this.ddiff_w = ddiff_w;
        this.ddiff_y = ddiff_y;
    }

    /**
     * Returns null for a row filled without setEntryid; unboxing that into a long throws
     * NullPointerException.
     */
    public Long getEntryid() {
        return entryid;
    }

    public void setEntryid(Long entryid) {
        this.entryid = entryid;
    }

    public Object getCostElementId() {
        return costElementId;
    }

    public void setCostElementId(Object costElementId) {
        this.costElementId = costElementId;
    }

    public Object getCostSubElementId() {
        return costSubElementId;
    }

    public void setCostSubElementId(Object costSubElementId) {
        this.costSubElementId = costSubElementId;
    }

    public BigDecimal getAdjustAmt() {
        return adjustAmt;
    }

    public void setAdjustAmt(BigDecimal adjustAmt) {
        this.adjustAmt = adjustAmt;
    }

    /**
     * Under JavaBeans naming this pair makes the property ddiff_g, matching the field; the same
     * holds for every ddiff accessor below, so renaming one side changes the property name.
     */
    public BigDecimal getDdiff_g() {
        return ddiff_g;
    }

    public void setDdiff_g(BigDecimal ddiff_g) {
        this.ddiff_g = ddiff_g;
    }

    public BigDecimal getDdiff_h() {
        return ddiff_h;
    }

    public void setDdiff_h(BigDecimal ddiff_h) {
        this.ddiff_h = ddiff_h;
    }

    public BigDecimal getDdiff_k() {
        return ddiff_k;
    }

    public void setDdiff_k(BigDecimal ddiff_k) {
        this.ddiff_k = ddiff_k;
    }

    public BigDecimal getDdiff_p() {
        return ddiff_p;
    }

    public void setDdiff_p(BigDecimal ddiff_p) {
        this.ddiff_p = ddiff_p;
    }

    public BigDecimal getDdiff_q() {
        return ddiff_q;
    }

    public void setDdiff_q(BigDecimal ddiff_q) {
        this.ddiff_q = ddiff_q;
    }

    public BigDecimal getDdiff_r() {
        return ddiff_r;
    }

    public void setDdiff_r(BigDecimal ddiff_r) {
        this.ddiff_r = ddiff_r;
    }

    public BigDecimal getDdiff_m() {
        return ddiff_m;
    }

    public void setDdiff_m(BigDecimal ddiff_m) {
        this.ddiff_m = ddiff_m;
    }

    public BigDecimal getDdiff_s() {
        return ddiff_s;
    }

    public void setDdiff_s(BigDecimal ddiff_s) {
        this.ddiff_s = ddiff_s;
    }

    public BigDecimal getDdiff_t() {
        return ddiff_t;
    }

    public void setDdiff_t(BigDecimal ddiff_t) {
        this.ddiff_t = ddiff_t;
    }

    public BigDecimal getDdiff_c() {
        return ddiff_c;
    }

    public void setDdiff_c(BigDecimal ddiff_c) {
        this.ddiff_c = ddiff_c;
    }

    public BigDecimal getDdiff_x() {
        return ddiff_x;
    }

    public void setDdiff_x(BigDecimal ddiff_x) {
        this.ddiff_x = ddiff_x;
    }

    public BigDecimal getDdiff_w() {
        return ddiff_w;
    }

    public void setDdiff_w(BigDecimal ddiff_w) {
        this.ddiff_w = ddiff_w;
    }

    public BigDecimal getDdiff_y() {
        return ddiff_y;
    }

    public void setDdiff_y(BigDecimal ddiff_y) {
        this.ddiff_y = ddiff_y;
    }
}
