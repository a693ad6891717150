// Stand-in for the host platform's kd.bos.entity.property.DateTimeProp: not the platform itself, only the members this project calls.
package kd.bos.entity.property;

/** A date or date-time field. */
public class DateTimeProp extends FieldProp {
    public String format = "yyyy-MM-dd";

    public java.text.SimpleDateFormat getDateFormat() {
        return new java.text.SimpleDateFormat(format);
    }
}
