// Stand-in for the host platform's kd.bos.form.field.events.BeforeF7SelectListener: not the platform itself, only the members this project calls.
package kd.bos.form.field.events;


public interface BeforeF7SelectListener {
    void beforeF7Select(BeforeF7SelectEvent p0);
}
