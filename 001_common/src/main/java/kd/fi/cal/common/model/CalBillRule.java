package kd.fi.cal.common.model;

import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

/**
 * One costing bill rule (cal_calbillrule) of a business entity: which bills it takes and how
 * the cal bill's fields map to the business bill's fields.
 */
public class CalBillRule {

    /** Filters a business bill must pass to be taken by this rule. */
    private List<QFilter> billFilters;
    /** Cal bill field to business bill field. */
    private Map<String, String> calBizFieldMap;

    /**
     * This is null until set, and the list is returned as held.
     */
    public List<QFilter> getBillFilters() {
        return billFilters;
    }

    public void setBillFilters(List<QFilter> billFilters) {
        this.billFilters = billFilters;
    }

    public Map<String, String> getCalBizFieldMap() {
        return calBizFieldMap;
    }

    /**
     * The map is stored as given, so later changes by the caller show through.
     */
    public void setCalBizFieldMap(Map<String, String> calBizFieldMap) {
        this.calBizFieldMap = calBizFieldMap;
    }
}
