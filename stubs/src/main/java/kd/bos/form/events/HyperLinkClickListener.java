// Stand-in for the host platform's kd.bos.form.events.HyperLinkClickListener: not the platform itself, only the members this project calls.
package kd.bos.form.events;


public interface HyperLinkClickListener {
    void hyperLinkClick(HyperLinkClickEvent p0);
}
