// Stand-in for the host platform's kd.bos.orm.query.QFilter: not the platform itself, only the members this project calls.
package kd.bos.orm.query;

import java.util.*;

public class QFilter implements QCP, java.io.Serializable {
    public QFilter(String p0, String p1, Object p2) {
    }
    public static QFilter of(String p0, Object... p1) {
        throw new UnsupportedOperationException("QFilter.of");
    }
    public static QFilter isNull(String p0) {
        throw new UnsupportedOperationException("QFilter.isNull");
    }
    public QFilter and(QFilter p0) {
        throw new UnsupportedOperationException("QFilter.and");
    }
    public QFilter and(String p0, String p1, Object p2) {
        throw new UnsupportedOperationException("QFilter.and");
    }
    public QFilter or(QFilter p0) {
        throw new UnsupportedOperationException("QFilter.or");
    }
    public QFilter or(String p0, String p1, Object p2) {
        throw new UnsupportedOperationException("QFilter.or");
    }
    public QFilter copy() {
        throw new UnsupportedOperationException("QFilter.copy");
    }
    public List<QFilterNest> getNests(boolean p0) {
        throw new UnsupportedOperationException("QFilter.getNests");
    }
    public String getProperty() {
        throw new UnsupportedOperationException("QFilter.getProperty");
    }
    public QFilter[] toArray() {
        throw new UnsupportedOperationException("QFilter.toArray");
    }
    public void __setCP(String p0) {
        throw new UnsupportedOperationException("QFilter.__setCP");
    }
    public void __setProperty(String p0) {
        throw new UnsupportedOperationException("QFilter.__setProperty");
    }
    public void __setValue(Object p0) {
        throw new UnsupportedOperationException("QFilter.__setValue");
    }
    public static class QFilterNest {
        public QFilter getFilter() {
            throw new UnsupportedOperationException("QFilterNest.getFilter");
        }
    }
}
