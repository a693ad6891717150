// Stand-in for the host platform's kd.bos.algo.Input: not the platform itself, only the members this project calls.
package kd.bos.algo;


public interface Input {
}
