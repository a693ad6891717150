// Stand-in for the host platform's kd.bos.ext.fi.gl.autoclose.CloseResult: not the platform itself, only the members this project calls.
package kd.bos.ext.fi.gl.autoclose;

import java.util.List;
import kd.bos.form.FormShowParameter;

/** A module's answer to the automatic close: success, error messages and the form that shows the details. */
public class CloseResult {
    private Boolean success;
    private List errorMessages;
    private FormShowParameter detailFormShowParam;

    public CloseResult() {
    }

    public Boolean getSuccess() {
        return success;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }

    public List getErrorMessages() {
        return errorMessages;
    }

    public void setErrorMessages(List errorMessages) {
        this.errorMessages = errorMessages;
    }

    public FormShowParameter getDetailFormShowParam() {
        return detailFormShowParam;
    }

    public void setDetailFormShowParam(FormShowParameter detailFormShowParam) {
        this.detailFormShowParam = detailFormShowParam;
    }
}
