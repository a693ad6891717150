// Stand-in for the host platform's kd.bos.lang.Lang: not the platform itself, only the members this project calls.
package kd.bos.lang;


public class Lang {
    public String getLangTag() {
        throw new UnsupportedOperationException("Lang.getLangTag");
    }
}
