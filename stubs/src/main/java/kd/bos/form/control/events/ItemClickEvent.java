// Stand-in for the host platform's kd.bos.form.control.events.ItemClickEvent: not the platform itself, only the members this project calls.
package kd.bos.form.control.events;

/** A click on a toolbar item. */
public class ItemClickEvent extends java.util.EventObject {
    private final String itemKey;

    public ItemClickEvent(Object source, String itemKey) {
        super(source);
        this.itemKey = itemKey;
    }
    public String getItemKey() {
        return itemKey;
    }
}
