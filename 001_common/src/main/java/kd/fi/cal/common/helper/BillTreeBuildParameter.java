package kd.fi.cal.common.helper;

import kd.bos.entity.MainEntityType;

/** What EntityParseHelper builds a field tree of: an entity, with or without its primary key fields. */
public class BillTreeBuildParameter {

    /**
     * Fixed at construction.
     */
    private final MainEntityType mainType;
    /**
     * False unless set, so the tree leaves out primary key fields by default.
     */
    private boolean includePKField;

    public BillTreeBuildParameter(MainEntityType mainType) {
        this.mainType = mainType;
    }

    public MainEntityType getMainType() {
        return mainType;
    }

    public boolean isIncludePKField() {
        return includePKField;
    }

    public void setIncludePKField(boolean includePKField) {
        this.includePKField = includePKField;
    }
}
