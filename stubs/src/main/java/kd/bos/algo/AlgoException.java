// Stand-in for the host platform's kd.bos.algo.AlgoException: not the platform itself, only the members this project calls.
package kd.bos.algo;


public class AlgoException extends RuntimeException {
}
