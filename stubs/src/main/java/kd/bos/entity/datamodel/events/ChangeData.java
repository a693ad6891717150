// Stand-in for the host platform's kd.bos.entity.datamodel.events.ChangeData: not the platform itself, only the members this project calls.
package kd.bos.entity.datamodel.events;

/** One changed value: its row (-1 on the header) and the values before and after. */
public class ChangeData {
    private final int rowIndex;
    private final Object oldValue;
    private final Object newValue;

    public ChangeData(int rowIndex, Object oldValue, Object newValue) {
        this.rowIndex = rowIndex;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }
    public Object getNewValue() {
        return newValue;
    }
    public Object getOldValue() {
        return oldValue;
    }
    public int getRowIndex() {
        return rowIndex;
    }
}
