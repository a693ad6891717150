// Stand-in for the host platform's kd.bos.login.actions.SerializationUtils: not the platform itself, only the members this project calls.
package kd.bos.login.actions;

import com.alibaba.fastjson.JSON;

/** JSON (de)serialisation through fastjson. */
public class SerializationUtils {
    public static <T> T fromJsonString(String json, Class<T> cls) {
        return JSON.parseObject(json, cls);
    }

    public static String toJsonString(Object o) {
        return JSON.toJSONString(o);
    }
}
