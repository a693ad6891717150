// Stand-in for the host platform's kd.bos.algo.AlgoException: not the platform itself, only the members this project calls.
package kd.bos.algo;

/** Raised for expressions that do not parse or evaluate, and for unknown fields. */
public class AlgoException extends RuntimeException {
    public AlgoException(String message) {
        super(message);
    }
}
