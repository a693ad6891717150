// Stand-in for the host platform's kd.bos.form.field.FieldEdit: not the platform itself, only the members this project calls.
package kd.bos.form.field;

import kd.bos.form.control.Control;

/** The editor of a form field. */
public class FieldEdit extends Control {
}
