// Stand-in for the host platform's kd.bplat.scmc.report.conf.BigTableColConf: not the platform itself, only the members this project calls.
package kd.bplat.scmc.report.conf;

import kd.bos.algo.DataType;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.report.ReportColumn;

/**
 * A column of the report's big table. calType: A dimension, B quantity/amount, C computed. The data type may be null
 * (then it is the type the source query gives). Name, field type and entity only shape the column shown.
 */
public class BigTableColConf {
    private String col;
    private String calType;
    private DataType dataType;
    String name;
    String fieldType;
    String entity;

    public BigTableColConf() {
    }
    public String getCol() {
        return col;
    }
    public void setCol(String col) {
        this.col = col;
    }
    public String getCalType() {
        return calType;
    }
    public void setCalType(String calType) {
        this.calType = calType;
    }
    public DataType getDataType() {
        return dataType;
    }
    public void setDataType(DataType dataType) {
        this.dataType = dataType;
    }

    /** The column as the report shows it before the handle's buildShowColumn. */
    public ReportColumn toReportColumn() {
        ReportColumn column = entity == null ? new ReportColumn() : ReportColumn.createBaseDataColumn(col, entity);
        column.setFieldKey(col);
        column.setCaption(new LocaleString(name == null ? col : name));
        if (fieldType != null) {
            column.setFieldType(fieldType);
        }
        return column;
    }
}
