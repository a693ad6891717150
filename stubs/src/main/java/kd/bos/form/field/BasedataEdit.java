// Stand-in for the host platform's kd.bos.form.field.BasedataEdit: not the platform itself, only the members this project calls.
package kd.bos.form.field;

import kd.bos.form.field.events.BeforeF7SelectListener;

public class BasedataEdit extends FieldEdit {
    public void addBeforeF7SelectListener(BeforeF7SelectListener p0) {
        throw new UnsupportedOperationException("BasedataEdit.addBeforeF7SelectListener");
    }
    public void setF7BatchFill(boolean p0) {
        throw new UnsupportedOperationException("BasedataEdit.setF7BatchFill");
    }
}
