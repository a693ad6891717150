// Stand-in for the host platform's kd.bos.lang.Lang: not the platform itself, only the members this project calls.
package kd.bos.lang;

/** A language, e.g. {@code zh_CN}. */
public class Lang {
    private final String tag;

    /**
     * Any tag is accepted here; the platform's Lang is an enum.
     */
    public Lang(String tag) {
        this.tag = tag;
    }

    public String getLangTag() {
        return tag;
    }
}
