// Stand-in for the host platform's kd.bos.form.plugin.AbstractFormPlugin: not the platform itself, only the members this project calls.
package kd.bos.form.plugin;

import java.util.EventObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;

/** Base of form plug-ins: reaches the form's view, model, controls and page cache; every event is a no-op here. */
public abstract class AbstractFormPlugin implements IFormPlugin {
    private IFormView view;

    /** Called by the host when it creates the plug-in for a view. */
    public void setView(IFormView view) {
        this.view = view;
    }
    public IFormView getView() {
        return view;
    }
    public IDataModel getModel() {
        return view.getModel();
    }
    public <T extends Control> T getControl(String key) {
        return view.getControl(key);
    }
    public IPageCache getPageCache() {
        return view.getPageCache();
    }
    /** Gets click events of the controls. */
    public void addClickListeners(String... keys) {
        for (String key : keys) {
            view.getControl(key).clickListeners.add(this);
        }
    }
    /** Gets item click events of the toolbars. */
    public void addItemClickListeners(String... keys) {
        for (String key : keys) {
            view.getControl(key).itemClickListeners.add(this);
        }
    }
    public void registerListener(EventObject e) {
    }
    public void afterCreateNewData(EventObject e) {
    }
    public void afterBindData(EventObject e) {
    }
    public void click(EventObject e) {
    }
    public void itemClick(ItemClickEvent e) {
    }
    public void beforeItemClick(BeforeItemClickEvent e) {
    }
    public void propertyChanged(PropertyChangedArgs e) {
    }
    public void closedCallBack(ClosedCallBackEvent e) {
    }
    public void afterAddRow(AfterAddRowEventArgs e) {
    }
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
    }
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
    }
}
