// Stand-in for the host platform's kd.bos.ext.fi.gl.autoclose.CloseResult: not the platform itself, only the members this project calls.
package kd.bos.ext.fi.gl.autoclose;

import java.util.*;
import kd.bos.form.FormShowParameter;

public class CloseResult {
    public CloseResult() {
    }
    public void setDetailFormShowParam(FormShowParameter p0) {
        throw new UnsupportedOperationException("CloseResult.setDetailFormShowParam");
    }
    public void setErrorMessages(List p0) {
        throw new UnsupportedOperationException("CloseResult.setErrorMessages");
    }
    public void setSuccess(Boolean p0) {
        throw new UnsupportedOperationException("CloseResult.setSuccess");
    }
}
