// Stand-in for the host platform's kd.bos.entity.report.AbstractReportColumn: not the platform itself, only the members this project calls.
package kd.bos.entity.report;

import kd.bos.dataentity.entity.LocaleString;

/** A report column or column group: key and caption. */
public abstract class AbstractReportColumn implements java.io.Serializable {
    private String fieldKey;
    private LocaleString caption;

    public LocaleString getCaption() {
        return caption;
    }
    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }
    public String getFieldKey() {
        return fieldKey;
    }
    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }
}
