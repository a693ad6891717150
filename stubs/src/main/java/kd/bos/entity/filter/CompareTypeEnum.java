// Stand-in for the host platform's kd.bos.entity.filter.CompareTypeEnum: not the platform itself, only the members this project calls.
package kd.bos.entity.filter;


public enum CompareTypeEnum {
    EQUAL, ISNULL, ITEMCLASSISNULL, COMBOBOXISNULL, ITEMCLASSEQUALS, CHECKBOXEQUAL;
    public String getId() {
        throw new UnsupportedOperationException("CompareTypeEnum.getId");
    }
}
