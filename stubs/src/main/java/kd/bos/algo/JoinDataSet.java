// Stand-in for the host platform's kd.bos.algo.JoinDataSet: not the platform itself, only the members this project calls.
package kd.bos.algo;

/**
 * A join under construction: on(leftField, rightField) adds an equality (null never matches), select picks the
 * output ("x" or "x as y", evaluated on the left or right row) and finish() runs it. Without a select, all fields
 * of both sides are kept.
 */
public interface JoinDataSet {
    JoinDataSet on(String leftField, String rightField);

    /** Items are read from the left row when it has the fields, otherwise from the right row. */
    JoinDataSet select(String[] items);

    JoinDataSet select(String[] leftItems, String[] rightItems);

    DataSet finish();
}
