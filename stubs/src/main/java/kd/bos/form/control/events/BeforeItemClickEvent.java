// Stand-in for the host platform's kd.bos.form.control.events.BeforeItemClickEvent: not the platform itself, only the members this project calls.
package kd.bos.form.control.events;


public class BeforeItemClickEvent extends ItemClickEvent {
    public BeforeItemClickEvent(Object source) {
        super(source);
    }
    public void setCancel(boolean p0) {
        throw new UnsupportedOperationException("BeforeItemClickEvent.setCancel");
    }
}
