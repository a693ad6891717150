// Stand-in for the host platform's kd.bos.form.IFormView: not the platform itself, only the members this project calls.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {
    default <T extends Control> T getControl(String p0) {
        throw new UnsupportedOperationException("IFormView.getControl");
    }
    default FormShowParameter getFormShowParameter() {
        throw new UnsupportedOperationException("IFormView.getFormShowParameter");
    }
    default IDataModel getModel() {
        throw new UnsupportedOperationException("IFormView.getModel");
    }
    default IFormView getMainView() {
        throw new UnsupportedOperationException("IFormView.getMainView");
    }
    default IFormView getParentView() {
        throw new UnsupportedOperationException("IFormView.getParentView");
    }
    default String getPageId() {
        throw new UnsupportedOperationException("IFormView.getPageId");
    }
    default void invokeOperation(String p0) {
        throw new UnsupportedOperationException("IFormView.invokeOperation");
    }
    default void openUrl(String p0) {
        throw new UnsupportedOperationException("IFormView.openUrl");
    }
    default void sendFormAction(IFormView p0) {
        throw new UnsupportedOperationException("IFormView.sendFormAction");
    }
    default void setEnable(Boolean p0, String... p1) {
        throw new UnsupportedOperationException("IFormView.setEnable");
    }
    default void setEnable(Boolean p0, int p1, String... p2) {
        throw new UnsupportedOperationException("IFormView.setEnable");
    }
    default void setVisible(Boolean p0, String... p1) {
        throw new UnsupportedOperationException("IFormView.setVisible");
    }
    default void showErrorNotification(String p0) {
        throw new UnsupportedOperationException("IFormView.showErrorNotification");
    }
    default void showForm(FormShowParameter p0) {
        throw new UnsupportedOperationException("IFormView.showForm");
    }
    default void showTipNotification(String p0) {
        throw new UnsupportedOperationException("IFormView.showTipNotification");
    }
    default void updateView(String p0) {
        throw new UnsupportedOperationException("IFormView.updateView");
    }
    default void updateView(String p0, int p1) {
        throw new UnsupportedOperationException("IFormView.updateView");
    }
    default String getEntityId() {
        throw new UnsupportedOperationException("IFormView.getEntityId");
    }
}
