// Stand-in for the host platform's kd.bos.entity.property.BasedataProp: not the platform itself, only the members this project calls.
package kd.bos.entity.property;


public class BasedataProp extends FieldProp {
    public String getDisplayProp() {
        throw new UnsupportedOperationException("BasedataProp.getDisplayProp");
    }
}
