// Stand-in for the host platform's kd.bos.orm.query.QCP: not the platform itself, only the members this project calls.
package kd.bos.orm.query;


public interface QCP {
    String equals = "equals";
    String not_equals = "not_equals";
    String in = "in";
    String not_in = "not_in";
    String like = "like";
    String large_than = "large_than";
    String large_equals = "large_equals";
    String less_than = "less_than";
    String less_equals = "less_equals";
    String greater_equals = "greater_equals";
}
