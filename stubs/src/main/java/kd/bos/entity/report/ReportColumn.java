// Stand-in for the host platform's kd.bos.entity.report.ReportColumn: not the platform itself, only the members this project calls.
package kd.bos.entity.report;

import java.util.*;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.Tips;

/**
 * One report column. Field types: text, amount, price, qty, integer, date, basedata (the row holds the id of an
 * object of entityId, shown by displayProp), basedataprop (shows displayProp of the object in the basedata column
 * refBasedataProp), currency, unit, flex.
 */
public class ReportColumn extends AbstractReportColumn {
    private String fieldType = "text";
    private String currencyField;
    private String measureUnitField;
    private String entityId;
    private String displayProp;
    private String refBasedataProp;
    private LocaleString width;
    private boolean hide;
    private boolean hyperlink;
    private boolean zeroShow;
    private boolean noDisplayScaleZero;
    private Tips ctlTips;

    public ReportColumn() {
    }
    public static ReportColumn createBaseDataColumn(String fieldKey, String entityId) {
        ReportColumn col = new ReportColumn();
        col.setFieldKey(fieldKey);
        col.fieldType = "basedata";
        col.entityId = entityId;
        return col;
    }
    public static ReportColumn createBaseDataPropColumn(String fieldKey, String refBasedataProp, String displayProp) {
        ReportColumn col = new ReportColumn();
        col.setFieldKey(fieldKey);
        col.fieldType = "basedataprop";
        col.refBasedataProp = refBasedataProp;
        col.displayProp = displayProp;
        return col;
    }
    public void setCtlTips(Tips ctlTips) {
        this.ctlTips = ctlTips;
    }
    public void setCurrencyField(String currencyField) {
        this.currencyField = currencyField;
    }
    public void setDisplayProp(String displayProp) {
        this.displayProp = displayProp;
    }
    public String getDisplayProp() {
        return displayProp;
    }
    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }
    public String getEntityId() {
        return entityId;
    }
    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }
    public String getFieldType() {
        return fieldType;
    }
    public void setHide(boolean hide) {
        this.hide = hide;
    }
    public boolean isHide() {
        return hide;
    }
    public void setHyperlink(boolean hyperlink) {
        this.hyperlink = hyperlink;
    }
    public void setMeasureUnitField(String measureUnitField) {
        this.measureUnitField = measureUnitField;
    }
    public void setNoDisplayScaleZero(boolean noDisplayScaleZero) {
        this.noDisplayScaleZero = noDisplayScaleZero;
    }
    public String getRefBasedataProp() {
        return refBasedataProp;
    }
    public void setRefBasedataProp(String refBasedataProp) {
        this.refBasedataProp = refBasedataProp;
    }
    public void setWidth(LocaleString width) {
        this.width = width;
    }
    public void setZeroShow(boolean zeroShow) {
        this.zeroShow = zeroShow;
    }
    /** The column as the client receives it. */
    public Map<String,Object> createColumn() {
        Map<String,Object> map = new LinkedHashMap<>();
        map.put("dataIndex", getFieldKey());
        map.put("header", getCaption() == null ? null : getCaption().getLocaleValue());
        map.put("fieldType", fieldType);
        map.put("entityId", entityId);
        map.put("displayProp", displayProp);
        map.put("refBasedataProp", refBasedataProp);
        map.put("currencyField", currencyField);
        map.put("measureUnitField", measureUnitField);
        map.put("width", width == null ? null : width.getLocaleValue());
        map.put("hidden", hide);
        map.put("hyperlink", hyperlink);
        map.put("zeroShow", zeroShow);
        map.put("noDisplayScaleZero", noDisplayScaleZero);
        map.put("tips", ctlTips);
        return map;
    }
}
