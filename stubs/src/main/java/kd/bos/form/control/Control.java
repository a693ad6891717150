// Stand-in for the host platform's kd.bos.form.control.Control: not the platform itself, only the members this project calls.
package kd.bos.form.control;


public class Control {
    public String getKey() {
        throw new UnsupportedOperationException("Control.getKey");
    }
}
