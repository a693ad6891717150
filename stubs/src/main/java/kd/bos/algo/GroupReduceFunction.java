// Stand-in for the host platform's kd.bos.algo.GroupReduceFunction: not the platform itself, only the members this project calls.
package kd.bos.algo;


public abstract class GroupReduceFunction implements java.io.Serializable {
}
