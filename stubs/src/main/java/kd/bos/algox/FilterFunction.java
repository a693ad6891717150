// Stand-in for the host platform's kd.bos.algox.FilterFunction: not the platform itself, only the members this project calls.
package kd.bos.algox;

/** A condition for DataSetX.filter(FilterFunction): rows for which test returns true are kept. */
public abstract class FilterFunction implements java.io.Serializable {
    public abstract boolean test(RowX row);
}
