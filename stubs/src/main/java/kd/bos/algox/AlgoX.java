// Stand-in for the host platform's kd.bos.algox.AlgoX: not the platform itself, only the members this project calls.
package kd.bos.algox;


public class AlgoX {
    public static JobSession createSession(String p0) {
        throw new UnsupportedOperationException("AlgoX.createSession");
    }
}
