// Stand-in for the host platform's kd.bos.util.JSONUtils: not the platform itself, only the members this project calls.
package kd.bos.util;

import com.alibaba.fastjson.JSON;

/** JSON (de)serialisation through fastjson. */
public class JSONUtils {
    public static <T> T cast(String json, Class<T> cls) {
        return JSON.parseObject(json, cls);
    }

    public static String toString(Object o) {
        return JSON.toJSONString(o);
    }
}
