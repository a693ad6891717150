// Stand-in for the host platform's kd.bos.entity.botp.CRCondition: not the platform itself, only the members this project calls.
package kd.bos.entity.botp;

import kd.bos.entity.filter.FilterCondition;

public class CRCondition {
    public Object getExprTran() {
        throw new UnsupportedOperationException("CRCondition.getExprTran");
    }
    public String getExpression() {
        throw new UnsupportedOperationException("CRCondition.getExpression");
    }
    public FilterCondition getFilterCondition() {
        throw new UnsupportedOperationException("CRCondition.getFilterCondition");
    }
}
