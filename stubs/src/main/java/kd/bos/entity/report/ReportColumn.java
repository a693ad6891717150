// Stand-in for the host platform's kd.bos.entity.report.ReportColumn: not the platform itself, only the members this project calls.
package kd.bos.entity.report;

import java.util.*;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.Tips;

public class ReportColumn extends AbstractReportColumn {
    public ReportColumn() {
    }
    public static ReportColumn createBaseDataColumn(String p0, String p1) {
        throw new UnsupportedOperationException("ReportColumn.createBaseDataColumn");
    }
    public static ReportColumn createBaseDataPropColumn(String p0, String p1, String p2) {
        throw new UnsupportedOperationException("ReportColumn.createBaseDataPropColumn");
    }
    public void setCtlTips(Tips p0) {
        throw new UnsupportedOperationException("ReportColumn.setCtlTips");
    }
    public void setCurrencyField(String p0) {
        throw new UnsupportedOperationException("ReportColumn.setCurrencyField");
    }
    public void setDisplayProp(String p0) {
        throw new UnsupportedOperationException("ReportColumn.setDisplayProp");
    }
    public void setEntityId(String p0) {
        throw new UnsupportedOperationException("ReportColumn.setEntityId");
    }
    public void setFieldType(String p0) {
        throw new UnsupportedOperationException("ReportColumn.setFieldType");
    }
    public void setHide(boolean p0) {
        throw new UnsupportedOperationException("ReportColumn.setHide");
    }
    public void setHyperlink(boolean p0) {
        throw new UnsupportedOperationException("ReportColumn.setHyperlink");
    }
    public void setMeasureUnitField(String p0) {
        throw new UnsupportedOperationException("ReportColumn.setMeasureUnitField");
    }
    public void setNoDisplayScaleZero(boolean p0) {
        throw new UnsupportedOperationException("ReportColumn.setNoDisplayScaleZero");
    }
    public String getRefBasedataProp() {
        throw new UnsupportedOperationException("ReportColumn.getRefBasedataProp");
    }
    public void setRefBasedataProp(String p0) {
        throw new UnsupportedOperationException("ReportColumn.setRefBasedataProp");
    }
    public void setWidth(LocaleString p0) {
        throw new UnsupportedOperationException("ReportColumn.setWidth");
    }
    public void setZeroShow(boolean p0) {
        throw new UnsupportedOperationException("ReportColumn.setZeroShow");
    }
    public Map<String,Object> createColumn() {
        throw new UnsupportedOperationException("ReportColumn.createColumn");
    }
}
