// Stand-in for the host platform's kd.bos.entity.Tips: not the platform itself, only the members this project calls.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class Tips {
    public Tips(String p0, String p1) {
    }
    public void setContent(LocaleString p0) {
        throw new UnsupportedOperationException("Tips.setContent");
    }
}
