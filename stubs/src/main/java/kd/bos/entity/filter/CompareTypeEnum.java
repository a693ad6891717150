// Stand-in for the host platform's kd.bos.entity.filter.CompareTypeEnum: not the platform itself, only the members this project calls.
package kd.bos.entity.filter;

/** How a filter row compares; the id is the comparison FilterBuilder applies (the editor kinds share them). */
public enum CompareTypeEnum {
    EQUAL("="), ISNULL("is null"), ITEMCLASSISNULL("is null"), COMBOBOXISNULL("is null"), ITEMCLASSEQUALS("="),
    CHECKBOXEQUAL("=");

    private final String id;

    CompareTypeEnum(String id) {
        this.id = id;
    }
    public String getId() {
        return id;
    }
}
