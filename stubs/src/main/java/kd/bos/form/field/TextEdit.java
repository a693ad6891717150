// Stand-in for the host platform's kd.bos.form.field.TextEdit: not the platform itself, only the members this project calls.
package kd.bos.form.field;

/** The editor of a text field. */
public class TextEdit extends FieldEdit {
}
