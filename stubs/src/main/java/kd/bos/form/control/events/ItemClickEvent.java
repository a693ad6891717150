// Stand-in for the host platform's kd.bos.form.control.events.ItemClickEvent: not the platform itself, only the members this project calls.
package kd.bos.form.control.events;


public class ItemClickEvent extends java.util.EventObject {
    public ItemClickEvent(Object source) {
        super(source);
    }
    public String getItemKey() {
        throw new UnsupportedOperationException("ItemClickEvent.getItemKey");
    }
}
