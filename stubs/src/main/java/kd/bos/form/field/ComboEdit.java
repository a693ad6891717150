// Stand-in for the host platform's kd.bos.form.field.ComboEdit: not the platform itself, only the members this project calls.
package kd.bos.form.field;

import java.util.*;

/** The editor of a drop-down field; the items a plug-in sets replace the designed ones. */
public class ComboEdit extends FieldEdit {
    private List<ComboItem> comboItems = new ArrayList<>();

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems;
    }
}
