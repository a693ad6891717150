// Stand-in for the host platform's kd.bos.entity.datamodel.events.ChangeData: not the platform itself, only the members this project calls.
package kd.bos.entity.datamodel.events;


public class ChangeData {
    public Object getNewValue() {
        throw new UnsupportedOperationException("ChangeData.getNewValue");
    }
    public Object getOldValue() {
        throw new UnsupportedOperationException("ChangeData.getOldValue");
    }
    public int getRowIndex() {
        throw new UnsupportedOperationException("ChangeData.getRowIndex");
    }
}
