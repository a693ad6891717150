// Stand-in for the host platform's kd.bos.entity.property.ParentBasedataProp: not the platform itself, only the members this project calls.
package kd.bos.entity.property;

/** The parent of a tree base data row; long numbers join the numbers of the path with the delimiter. */
public class ParentBasedataProp extends GroupProp {
    public String longNumberDLM = ".";

    public String getLongNumberDLM() {
        return longNumberDLM;
    }
}
