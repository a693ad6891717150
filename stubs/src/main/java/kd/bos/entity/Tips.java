// Stand-in for the host platform's kd.bos.entity.Tips: not the platform itself, only the members this project calls.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

/** A control's tool tip: its type (e.g. "text"), its title and its content. */
public class Tips {
    private final String type;
    private final String title;
    private LocaleString content;

    public Tips(String type, String title) {
        this.type = type;
        this.title = title;
    }

    public LocaleString getContent() {
        return content;
    }

    public void setContent(LocaleString content) {
        this.content = content;
    }
}
