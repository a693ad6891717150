// Stand-in for the host platform's kd.bos.form.control.Control: not the platform itself, only the members this project calls.
package kd.bos.form.control;

import java.util.*;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;

/** A control of a form, found by key; it keeps the plug-ins listening to its clicks. */
public class Control {
    protected String key;
    protected IFormView view;
    /** Plug-ins that asked for click (addClickListeners) and item click (addItemClickListeners) events. */
    public final List<AbstractFormPlugin> clickListeners = new ArrayList<>();
    public final List<AbstractFormPlugin> itemClickListeners = new ArrayList<>();

    /** Called by the view that creates the control. */
    public void init(String key, IFormView view) {
        this.key = key;
        this.view = view;
    }
    public String getKey() {
        return key;
    }
    public IFormView getView() {
        return view;
    }
}
