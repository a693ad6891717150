// Stand-in for the host platform's kd.bos.mvc.form.FormView: not the platform itself, only the members this project calls.
package kd.bos.mvc.form;

import java.io.InputStream;
import java.util.*;
import java.util.function.Consumer;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.FormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.*;
import kd.bos.exception.KDBizException;
import kd.bos.form.*;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.*;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.report.ReportList;

/**
 * A form driven headless. It reads the form's metadata from the resource {@code metadata/<formId>.json} (see
 * {@link kd.bos.report.ReportRunner} for the format), types its model by the entity those fields make, creates
 * the controls and the plug-ins, and keeps what a user would see: the notifications, the forms opened, the URLs
 * opened, the operations invoked and the enabled / visible state set on fields.
 */
public class FormView implements IFormView {
    /** The pages of this run, by page id. */
    public static final Map<String,FormView> PAGES = new LinkedHashMap<>();
    protected final FormShowParameter showParameter;
    protected final JSONObject meta;
    private final FormView parent;
    private final FormDataModel model;
    private final Map<String,Control> controls = new LinkedHashMap<>();
    private final Map<String,String> cache = new HashMap<>();
    private final IPageCache pageCache = new IPageCache() {
        public String get(String key) {
            return cache.get(key);
        }
        public void put(String key, String value) {
            cache.put(key, value);
        }
    };
    public final List<AbstractFormPlugin> plugins = new ArrayList<>();
    /** What the user saw, in order: "tip: ...", "error: ...", "form: ...", "url: ...", "operation: ...". */
    public final List<String> shown = new ArrayList<>();
    /** The forms opened from this view, in order. */
    public final List<FormShowParameter> forms = new ArrayList<>();
    /** Enabled and visible state set by plug-ins, by field key ("key#row" for an entry row). */
    public final Map<String,Boolean> enabled = new TreeMap<>();
    public final Map<String,Boolean> visible = new TreeMap<>();

    public FormView(FormShowParameter showParameter, FormView parent) {
        this.showParameter = showParameter;
        this.parent = parent;
        this.meta = readMeta(showParameter.getFormId());
        this.model = new FormDataModel(EntityMetadataCache.getDataEntityType(showParameter.getFormId()), this);
        for (IDataEntityProperty prop : model.getDataEntityType().getAllFields().values()) {
            addControl(prop.getName(), prop instanceof BasedataProp || prop instanceof MulBasedataProp ? new BasedataEdit()
                    : prop instanceof ComboProp ? new ComboEdit() : prop instanceof TextProp ? new TextEdit() : new FieldEdit());
        }
        addControl("toolbarap", new Control());
        JSONObject ctls = meta.getJSONObject("controls");
        if (ctls != null) {
            for (String key : ctls.keySet()) {
                JSONObject def = ctls.get(key) instanceof JSONObject ? ctls.getJSONObject(key) : new JSONObject();
                String type = def.isEmpty() ? ctls.getString(key) : def.getString("type");
                Control ctl = "reportlist".equals(type) ? new ReportList() : "filtergrid".equals(type) ? new FilterGrid()
                        : "container".equals(type) ? new Container() : "text".equals(type) ? new TextEdit() : new Control();
                if (ctl instanceof FilterGrid) {
                    ((FilterGrid) ctl).setEntityNumber(def.getString("entity"));
                }
                addControl(key, ctl);
            }
            for (String key : ctls.keySet()) {
                if (controls.get(key) instanceof Container) {
                    for (Object item : ctls.getJSONObject(key).getJSONArray("items")) {
                        ((Container) controls.get(key)).getItems().add(controls.get(item.toString()));
                    }
                }
            }
        }
        createPlugins();
        PAGES.put(getPageId(), this);
    }

    private void createPlugins() {
        for (Object cls : meta.getJSONArray("plugins")) {
            AbstractFormPlugin plugin = newInstance(cls.toString());
            plugin.setView(this);
            plugins.add(plugin);
        }
    }

    /**
     * A new request from the client: as the host does, the form's plug-ins are created anew and get registerListener;
     * the model, the controls' state and the page cache stay, a plug-in's own fields do not.
     */
    public void request() {
        plugins.clear();
        for (Control ctl : controls.values()) {
            ctl.clickListeners.clear();
            ctl.itemClickListeners.clear();
            if (ctl instanceof BasedataEdit) {
                ((BasedataEdit) ctl).f7Listeners.clear();
            } else if (ctl instanceof ReportList) {
                ((ReportList) ctl).hyperLinkListeners.clear();
            } else if (ctl instanceof FilterGrid) {
                ((FilterGrid) ctl).request();
            }
        }
        createPlugins();
        EventObject e = new EventObject(this);
        fire(p -> p.registerListener(e));
    }

    /** A disabled or invisible item or control gets no click. */
    public boolean usable(String key) {
        return !Boolean.FALSE.equals(enabled.get(key)) && !Boolean.FALSE.equals(visible.get(key));
    }

    /** Reads {@code metadata/<formId>.json}, which also holds the form's fields (read by the entity metadata loader). */
    static JSONObject readMeta(String formId) {
        try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream("metadata/" + formId + ".json")) {
            if (in == null) {
                throw new IllegalArgumentException("no form metadata metadata/" + formId + ".json");
            }
            JSONObject meta = JSON.parseObject(new String(in.readAllBytes(), "UTF-8"));
            meta.putIfAbsent("plugins", new ArrayList<>());
            return meta;
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    protected static <T> T newInstance(String className) {
        try {
            return (T) Class.forName(className, true, Thread.currentThread().getContextClassLoader())
                    .getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + className, e);
        }
    }

    protected void addControl(String key, Control ctl) {
        ctl.init(key, this);
        controls.put(key, ctl);
    }

    /** Runs an event in each plug-in; a business error a plug-in throws is shown and stops the event (false). */
    public boolean fire(Consumer<AbstractFormPlugin> event) {
        for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
            if (!run(() -> event.accept(plugin))) {
                return false;
            }
        }
        return true;
    }

    /** Runs a step of the host; false when a business error stopped it (the error is shown). */
    public boolean run(Runnable step) {
        try {
            step.run();
            return true;
        } catch (KDBizException e) {
            showErrorNotification(e.getMessage());
            return false;
        }
    }

    /** Opens the form as the platform does: registerListener, new data (afterCreateNewData), afterBindData. */
    public void open() {
        EventObject e = new EventObject(this);
        fire(p -> p.registerListener(e));
        model.createNewData();
        JSONObject rows = meta.getJSONObject("entryRows");
        if (rows != null) {
            // the entries' default rows, as designed on the form
            model.beginInit();
            rows.forEach((entry, n) -> model.batchCreateNewEntryRow(entry, ((Number) n).intValue()));
            model.endInit();
        }
        fire(p -> p.afterCreateNewData(e));
        fire(p -> p.afterBindData(e));
    }

    /** A click on a control (button, text field ...), sent to the plug-ins that listen to it. */
    public boolean click(String key) {
        if (!usable(key)) {
            return false;
        }
        Control ctl = getControl(key);
        EventObject e = new EventObject(ctl);
        for (AbstractFormPlugin plugin : new ArrayList<>(ctl.clickListeners)) {
            run(() -> plugin.click(e));
        }
        return true;
    }

    /** A click on a toolbar item: beforeItemClick in the listening plug-ins, then, unless one cancelled, itemClick. */
    public boolean itemClick(String itemKey) {
        if (!usable(itemKey)) {
            return false;
        }
        for (Control bar : new ArrayList<>(controls.values())) {
            if (bar.itemClickListeners.isEmpty()) {
                continue;
            }
            BeforeItemClickEvent before = new BeforeItemClickEvent(bar, itemKey);
            for (AbstractFormPlugin plugin : bar.itemClickListeners) {
                if (!run(() -> plugin.beforeItemClick(before)) || before.isCancel()) {
                    return true;
                }
            }
            ItemClickEvent e = new ItemClickEvent(bar, itemKey);
            for (AbstractFormPlugin plugin : bar.itemClickListeners) {
                run(() -> plugin.itemClick(e));
            }
        }
        return true;
    }

    /** Opens the selection list of a reference field: its listeners narrow the list, which is then shown. */
    public ListShowParameter f7(String key, int row) {
        BasedataEdit edit = getControl(key);
        ListShowParameter list = new ListShowParameter();
        list.setFormId(model.getRefEntity(key));
        list.setBillFormId(model.getRefEntity(key));
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(edit, model.getDataEntityType().getAllFields().get(key), row, list);
        for (BeforeF7SelectListener listener : edit.f7Listeners) {
            if (!run(() -> listener.beforeF7Select(e))) {
                return null;
            }
        }
        showForm(list);
        return list;
    }

    /** Closes a form this view opened, returning data to the plug-in named in its CloseCallBack. */
    public void closeForm(FormShowParameter form, Object returnData) {
        CloseCallBack cb = form.getCloseCallBack();
        if (cb != null) {
            run(() -> ((AbstractFormPlugin) cb.getPlugin()).closedCallBack(new ClosedCallBackEvent(this, cb.getActionId(), returnData)));
        }
    }

    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.get(key);
    }
    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }
    public FormDataModel getModel() {
        return model;
    }
    /** The main (portal) view: none when the host runs headless. */
    public IFormView getMainView() {
        return null;
    }
    public IFormView getParentView() {
        return parent;
    }
    public String getPageId() {
        return showParameter.getPageId();
    }
    public IPageCache getPageCache() {
        return pageCache;
    }
    public String getEntityId() {
        return showParameter.getFormId();
    }
    /** Records the operation; "newentry" adds a row to the entry that the form's "entryOperations" name for it. */
    public void invokeOperation(String operationKey) {
        shown.add("operation: " + operationKey);
        JSONObject ops = meta.getJSONObject("entryOperations");
        if ("newentry".equals(operationKey) && ops != null && ops.getString(operationKey) != null) {
            model.batchCreateNewEntryRow(ops.getString(operationKey), 1);
        }
    }
    public void openUrl(String url) {
        shown.add("url: " + url);
    }
    /** Pushes pending actions of a view to the client: nothing is pending when headless. */
    public void sendFormAction(IFormView view) {
    }
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            enabled.put(key, enable);
        }
    }
    public void setEnable(Boolean enable, int row, String... keys) {
        for (String key : keys) {
            enabled.put(key + "#" + row, enable);
        }
    }
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            this.visible.put(key, visible);
        }
    }
    public void showErrorNotification(String message) {
        shown.add("error: " + message);
    }
    public void showForm(FormShowParameter parameter) {
        forms.add(parameter);
        shown.add("form: " + parameter);
    }
    public void showTipNotification(String message) {
        shown.add("tip: " + message);
    }
    /** Refreshes a field on the client: the model already holds the value when headless. */
    public void updateView(String key) {
    }
    public void updateView(String key, int row) {
    }
}
