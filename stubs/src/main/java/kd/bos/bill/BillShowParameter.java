// Stand-in for the host platform's kd.bos.bill.BillShowParameter: not the platform itself, only the members this project calls.
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

/** Opens one bill by its primary key. */
public class BillShowParameter extends FormShowParameter {
    private Object pkId;

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    @Override
    public String toString() {
        return super.toString() + " pkId=" + pkId;
    }
}
