// Stand-in for the host platform's kd.bos.algo.JoinType: not the platform itself, only the members this project calls.
package kd.bos.algo;


public enum JoinType {
    LEFT, INNER, CROSS;
}
