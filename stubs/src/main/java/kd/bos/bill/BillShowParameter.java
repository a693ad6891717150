// Stand-in for the host platform's kd.bos.bill.BillShowParameter: not the platform itself, only the members this project calls.
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {
    public void setPkId(Object p0) {
        throw new UnsupportedOperationException("BillShowParameter.setPkId");
    }
}
