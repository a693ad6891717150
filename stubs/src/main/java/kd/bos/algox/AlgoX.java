// Stand-in for the host platform's kd.bos.algox.AlgoX: not the platform itself, only the members this project calls.
package kd.bos.algox;

/** Starts DataSetX jobs; the name only labels the job. */
public class AlgoX {
    public static JobSession createSession(String name) {
        return new MemSession();
    }
}
