// Stand-in for the host platform's kd.bos.entity.property.ParentBasedataProp: not the platform itself, only the members this project calls.
package kd.bos.entity.property;


public class ParentBasedataProp extends GroupProp {
    public String getLongNumberDLM() {
        throw new UnsupportedOperationException("ParentBasedataProp.getLongNumberDLM");
    }
}
