// Stand-in for the host platform's kd.bos.entity.report.AbstractReportColumn: not the platform itself, only the members this project calls.
package kd.bos.entity.report;

import kd.bos.dataentity.entity.LocaleString;

public abstract class AbstractReportColumn implements java.io.Serializable {
    public LocaleString getCaption() {
        throw new UnsupportedOperationException("AbstractReportColumn.getCaption");
    }
    public void setCaption(LocaleString p0) {
        throw new UnsupportedOperationException("AbstractReportColumn.setCaption");
    }
    public String getFieldKey() {
        throw new UnsupportedOperationException("AbstractReportColumn.getFieldKey");
    }
    public void setFieldKey(String p0) {
        throw new UnsupportedOperationException("AbstractReportColumn.setFieldKey");
    }
}
