// Stand-in for the host platform's kd.bos.algox.FilterFunction: not the platform itself, only the members this project calls.
package kd.bos.algox;


public abstract class FilterFunction implements java.io.Serializable {
}
