// Stand-in for the host platform's kd.bos.bill.OperationStatus: not the platform itself, only the members this project calls.
package kd.bos.bill;


public enum OperationStatus {
    EDIT, VIEW;
}
