// Stand-in for the host platform's kd.bos.xdb.sharding.sql.FilterType: not the platform itself, only the members this project calls.
package kd.bos.xdb.sharding.sql;


public enum FilterType {
    in_range;
}
