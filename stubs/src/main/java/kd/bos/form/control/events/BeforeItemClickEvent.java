// Stand-in for the host platform's kd.bos.form.control.events.BeforeItemClickEvent: not the platform itself, only the members this project calls.
package kd.bos.form.control.events;

/** Raised before a toolbar item click; a listener may cancel the click. */
public class BeforeItemClickEvent extends ItemClickEvent {
    private boolean cancel;

    public BeforeItemClickEvent(Object source, String itemKey) {
        super(source, itemKey);
    }
    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
    public boolean isCancel() {
        return cancel;
    }
}
