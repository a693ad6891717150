// Stand-in for the host platform's kd.bos.entity.validate.BillStatus: not the platform itself, only the members this project calls.
package kd.bos.entity.validate;


public enum BillStatus {
    C;
}
