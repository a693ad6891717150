// Stand-in for the host platform's kd.bos.metadata.form.PrintMetadata: not the platform itself, only the members this project calls.
package kd.bos.metadata.form;

/** A print template's design metadata, known by its key. */
public class PrintMetadata {
    private final String key;

    public PrintMetadata(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
