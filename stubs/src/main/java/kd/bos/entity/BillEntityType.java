// Stand-in for the host platform's kd.bos.entity.BillEntityType: not the platform itself, only the members this project calls.
package kd.bos.entity;


public class BillEntityType extends MainEntityType {
    public String getBillNo() {
        throw new UnsupportedOperationException("BillEntityType.getBillNo");
    }
}
