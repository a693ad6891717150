// Stand-in for the host platform's kd.bos.form.IFormView: not the platform itself, only the members this project calls.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {
    <T extends Control> T getControl(String key);
    FormShowParameter getFormShowParameter();
    IDataModel getModel();
    IFormView getMainView();
    IFormView getParentView();
    String getPageId();
    void invokeOperation(String operationKey);
    void openUrl(String url);
    void sendFormAction(IFormView view);
    void setEnable(Boolean enable, String... keys);
    void setEnable(Boolean enable, int row, String... keys);
    void setVisible(Boolean visible, String... keys);
    void showErrorNotification(String message);
    void showForm(FormShowParameter parameter);
    void showTipNotification(String message);
    void updateView(String key);
    void updateView(String key, int row);
    String getEntityId();
    IPageCache getPageCache();
}
