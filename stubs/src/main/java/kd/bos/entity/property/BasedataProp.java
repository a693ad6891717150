// Stand-in for the host platform's kd.bos.entity.property.BasedataProp: not the platform itself, only the members this project calls.
package kd.bos.entity.property;

/** A reference to a row of another entity (refEntity); its column holds the id. */
public class BasedataProp extends FieldProp {
    public String refEntity;
    public String displayProp = "name";

    public String getDisplayProp() {
        return displayProp;
    }
}
