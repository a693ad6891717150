// Stand-in for the host platform's kd.bos.algo.input.DbInput: not the platform itself, only the members this project calls.
package kd.bos.algo.input;

import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;

public class DbInput implements Input {
    public DbInput(String p0, String p1, String p2, Object[] p3, RowMeta p4) {
    }
}
