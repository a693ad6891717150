// Stand-in for the host platform's kd.bos.entity.property.MulComboProp: not the platform itself, only the members this project calls.
package kd.bos.entity.property;


public class MulComboProp extends ComboProp {
    public String getItemByName(String p0) {
        throw new UnsupportedOperationException("MulComboProp.getItemByName");
    }
}
