// Stand-in for the host platform's kd.bos.algox.GroupbyDataSetX: not the platform itself, only the members this project calls.
package kd.bos.algox;

/** A grouping of a DataSetX; used as a DataSetX it is the finished grouping (group fields, then aggregates). */
public interface GroupbyDataSetX extends DataSetX {
    DataSetX reduceGroup(GroupReduceFunction fn);

    GroupbyDataSetX sum(String expr);

    GroupbyDataSetX max(String expr);

    GroupbyDataSetX min(String expr);
}
