// Stand-in for the host platform's kd.bos.algox.JoinDataSetX: not the platform itself, only the members this project calls.
package kd.bos.algox;

/** A join of DataSetX under construction; the same rules as kd.bos.algo.JoinDataSet. */
public interface JoinDataSetX {
    JoinDataSetX on(String leftField, String rightField);

    DataSetX select(String[] items);

    DataSetX select(String[] leftItems, String[] rightItems);
}
