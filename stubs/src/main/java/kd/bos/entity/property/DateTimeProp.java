// Stand-in for the host platform's kd.bos.entity.property.DateTimeProp: not the platform itself, only the members this project calls.
package kd.bos.entity.property;


public class DateTimeProp extends FieldProp {
    public java.text.SimpleDateFormat getDateFormat() {
        throw new UnsupportedOperationException("DateTimeProp.getDateFormat");
    }
}
