// Stand-in for the host platform's kd.bos.form.field.ComboEdit: not the platform itself, only the members this project calls.
package kd.bos.form.field;

import java.util.*;

public class ComboEdit extends FieldEdit {
    public void setComboItems(List<ComboItem> p0) {
        throw new UnsupportedOperationException("ComboEdit.setComboItems");
    }
}
