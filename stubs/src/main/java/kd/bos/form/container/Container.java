// Stand-in for the host platform's kd.bos.form.container.Container: not the platform itself, only the members this project calls.
package kd.bos.form.container;

import java.util.*;
import kd.bos.form.control.Control;

public class Container extends Control {
    public List<Control> getItems() {
        throw new UnsupportedOperationException("Container.getItems");
    }
}
