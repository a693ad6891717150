// Stand-in for the host platform's kd.bos.form.container.Container: not the platform itself, only the members this project calls.
package kd.bos.form.container;

import java.util.*;
import kd.bos.form.control.Control;

/** A panel holding other controls. */
public class Container extends Control {
    private final List<Control> items = new ArrayList<>();

    public List<Control> getItems() {
        return items;
    }
}
