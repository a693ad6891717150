// Stand-in for the host platform's kd.bos.dataentity.resource.ResManager: not the platform itself, only the members this project calls.
package kd.bos.dataentity.resource;

/** Multi-language texts: the stand-in has one language, so the text given in the code is the text shown. */
public class ResManager {
    /**
     * Returns {@code text} with each "{i}" replaced by {@code args[i]}; without arguments the text is returned as is
     * (quotes and other braces are left alone, unlike MessageFormat).
     */
    public static String loadKDString(String text, String resId, String project, Object... args) {
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        String s = text;
        for (int i = 0; i < args.length; i++) {
            s = s.replace("{" + i + "}", String.valueOf(args[i]));
        }
        return s;
    }
}
