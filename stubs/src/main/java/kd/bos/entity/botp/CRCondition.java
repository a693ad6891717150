// Stand-in for the host platform's kd.bos.entity.botp.CRCondition: not the platform itself, only the members this project calls.
package kd.bos.entity.botp;

import kd.bos.entity.filter.FilterCondition;

/**
 * A condition set up by the user, stored as JSON: the filter rows, the expression in field keys and its
 * translation for display. Built from that JSON through its setters.
 */
public class CRCondition {
    private FilterCondition filterCondition;
    private String expression = "";
    private String exprTran = "";

    public FilterCondition getFilterCondition() {
        return filterCondition;
    }

    public void setFilterCondition(FilterCondition filterCondition) {
        this.filterCondition = filterCondition;
    }

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public Object getExprTran() {
        return exprTran;
    }

    public void setExprTran(String exprTran) {
        this.exprTran = exprTran;
    }
}
