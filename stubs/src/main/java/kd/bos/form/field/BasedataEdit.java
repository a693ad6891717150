// Stand-in for the host platform's kd.bos.form.field.BasedataEdit: not the platform itself, only the members this project calls.
package kd.bos.form.field;

import java.util.*;
import kd.bos.form.field.events.BeforeF7SelectListener;

/** The editor of a reference field; it keeps the listeners called before its selection list opens. */
public class BasedataEdit extends FieldEdit {
    public final List<BeforeF7SelectListener> f7Listeners = new ArrayList<>();
    private boolean f7BatchFill;

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        f7Listeners.add(listener);
    }
    public void setF7BatchFill(boolean f7BatchFill) {
        this.f7BatchFill = f7BatchFill;
    }
}
