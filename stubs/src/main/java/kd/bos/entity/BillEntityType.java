// Stand-in for the host platform's kd.bos.entity.BillEntityType: not the platform itself, only the members this project calls.
package kd.bos.entity;

/** The header of a bill. */
public class BillEntityType extends MainEntityType {
    public String billNo = "billno";

    public BillEntityType(String name) {
        super(name);
    }

    public String getBillNo() {
        return billNo;
    }
}
