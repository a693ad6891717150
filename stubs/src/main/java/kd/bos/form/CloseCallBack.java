// Stand-in for the host platform's kd.bos.form.CloseCallBack: not the platform itself, only the members this project calls.
package kd.bos.form;

import kd.bos.form.plugin.IFormPlugin;

public class CloseCallBack {
    public CloseCallBack(IFormPlugin p0, String p1) {
    }
}
