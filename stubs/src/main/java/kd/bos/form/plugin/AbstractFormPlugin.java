// Stand-in for the host platform's kd.bos.form.plugin.AbstractFormPlugin: not the platform itself, only the members this project calls.
package kd.bos.form.plugin;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;

public abstract class AbstractFormPlugin implements IFormPlugin {
    public IDataModel getModel() {
        throw new UnsupportedOperationException("AbstractFormPlugin.getModel");
    }
    public <T extends Control> T getControl(String p0) {
        throw new UnsupportedOperationException("AbstractFormPlugin.getControl");
    }
    public IPageCache getPageCache() {
        throw new UnsupportedOperationException("AbstractFormPlugin.getPageCache");
    }
    public void addClickListeners(String... p0) {
        throw new UnsupportedOperationException("AbstractFormPlugin.addClickListeners");
    }
    public void addItemClickListeners(String... p0) {
        throw new UnsupportedOperationException("AbstractFormPlugin.addItemClickListeners");
    }
    public void registerListener(java.util.EventObject p0) {
        throw new UnsupportedOperationException("AbstractFormPlugin.registerListener");
    }
    public void afterCreateNewData(java.util.EventObject p0) {
        throw new UnsupportedOperationException("AbstractFormPlugin.afterCreateNewData");
    }
    public void afterBindData(java.util.EventObject p0) {
        throw new UnsupportedOperationException("AbstractFormPlugin.afterBindData");
    }
    public void click(java.util.EventObject p0) {
        throw new UnsupportedOperationException("AbstractFormPlugin.click");
    }
    public void itemClick(ItemClickEvent p0) {
        throw new UnsupportedOperationException("AbstractFormPlugin.itemClick");
    }
    public void beforeItemClick(BeforeItemClickEvent p0) {
        throw new UnsupportedOperationException("AbstractFormPlugin.beforeItemClick");
    }
    public void propertyChanged(PropertyChangedArgs p0) {
        throw new UnsupportedOperationException("AbstractFormPlugin.propertyChanged");
    }
    public void closedCallBack(ClosedCallBackEvent p0) {
        throw new UnsupportedOperationException("AbstractFormPlugin.closedCallBack");
    }
    public void afterAddRow(AfterAddRowEventArgs p0) {
        throw new UnsupportedOperationException("AbstractFormPlugin.afterAddRow");
    }
    public void afterDeleteRow(AfterDeleteRowEventArgs p0) {
        throw new UnsupportedOperationException("AbstractFormPlugin.afterDeleteRow");
    }
    public void beforeDeleteRow(BeforeDeleteRowEventArgs p0) {
        throw new UnsupportedOperationException("AbstractFormPlugin.beforeDeleteRow");
    }
}
