// Stand-in for the host platform's kd.bos.algo.MapFunction: not the platform itself, only the members this project calls.
package kd.bos.algo;


public abstract class MapFunction implements java.io.Serializable {
}
