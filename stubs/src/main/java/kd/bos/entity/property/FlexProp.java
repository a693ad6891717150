// Stand-in for the host platform's kd.bos.entity.property.FlexProp: not the platform itself, only the members this project calls.
package kd.bos.entity.property;

/** An auxiliary-property (flex) field: a reference to a row of refEntity; the column holds the id. */
public class FlexProp extends FieldProp {
    public String refEntity;
}
