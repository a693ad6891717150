// Stand-in for the host platform's kd.bos.form.ShowType: not the platform itself, only the members this project calls.
package kd.bos.form;


public enum ShowType {
    MainNewTabPage, Modal;
}
