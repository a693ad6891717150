// Stand-in for the host platform's kd.bos.metadata.form.PrintMetadata: not the platform itself, only the members this project calls.
package kd.bos.metadata.form;


public class PrintMetadata {
    public String getKey() {
        throw new UnsupportedOperationException("PrintMetadata.getKey");
    }
}
