// Stand-in for the host platform's kd.bos.algo.GroupbyDataSet: not the platform itself, only the members this project calls.
package kd.bos.algo;

/**
 * A grouping under construction: finish() gives one row per group (in order of first appearance) with the group
 * fields, then the aggregates in the order they were added. Aggregates skip nulls; a group with only nulls gives null.
 * Each aggregate's field is named by its alias, or by its expression text.
 */
public interface GroupbyDataSet {
    DataSet finish();

    GroupbyDataSet max(String expr);

    GroupbyDataSet max(String expr, String alias);

    /** The value of field on the row where pField is largest (the first such row). */
    GroupbyDataSet maxP(String pField, String field);

    GroupbyDataSet maxP(String pField, String field, String alias);

    GroupbyDataSet min(String expr);

    /** The value of field on the row where pField is smallest (the first such row). */
    GroupbyDataSet minP(String pField, String field);

    GroupbyDataSet minP(String pField, String field, String alias);

    GroupbyDataSet sum(String expr);

    GroupbyDataSet sum(String expr, String alias);

    /** Calls fn once per group; the collected rows form the result. */
    DataSet reduceGroup(GroupReduceFunction fn);
}
