// Stand-in for the host platform's kd.bos.dataentity.OperateOption: not the platform itself, only the members this project calls.
package kd.bos.dataentity;

import java.util.*;

/** Named options passed to an operation. */
public class OperateOption {
    private final Map<String, String> variables = new HashMap<>();

    public static OperateOption create() {
        return new OperateOption();
    }

    public void setVariableValue(String name, String value) {
        variables.put(name, value);
    }

    public String getVariableValue(String name, String defaultValue) {
        return variables.getOrDefault(name, defaultValue);
    }
}
