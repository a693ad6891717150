// Stand-in for the host platform's report runtime: drives an old-style report headless, as a user at the client would.
package kd.bos.report;

import java.text.ParseException;
import java.util.*;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.report.ReportListModel;
import kd.bos.mvc.report.ReportView;

/**
 * Opens an old-style report and lets a caller act on it as a user would. The report's form is described by the
 * classpath resource {@code metadata/<formId>.json}: its fields and entries in the entity format of
 * kd.bos.entity.impl.MetadataLoader (no "table": the form's data is not stored), plus
 * <pre>
 * "plugins": ["kd.fi.cal.report.formplugin.StockGatherRptFormPlugin"],     the form plug-ins, in order
 * "queryPlugin": "kd.fi.cal.report.queryplugin.StockGatherRptQueryPlugin", the query plug-in
 * "controls": {"toolbarap": "toolbar", "billnoid": "text", "commonfs": {"type": "filtergrid", "entity": "cal_costrecord"},
 *              "fsap": {"type": "container", "items": ["calorg", "costaccount"]}},   controls beside the fields
 * "columns": [{"key": "material", "caption": "Material", "type": "basedata", "entity": "bd_material", "hyperlink": true},
 *             {"key": "owner", "type": "itemclass", "typeProp": "ownertype"},
 *             {"key": "in", "caption": "In", "children": [{"key": "periodinqty", "type": "qty"}]}]   the designed columns
 * "entryRows": {"entry1": 1}                                                the entries' default rows on a new form
 * "entryOperations": {"newentry": "entry2"}                                 the entry an operation adds a row to
 * </pre>
 * Every field has its editor control (BasedataEdit, ComboEdit, TextEdit, FieldEdit); "toolbarap" and the report list
 * "reportlistap" always exist. Opening fires setTreeReportList, registerListener, afterCreateNewData and
 * afterBindData; {@link #query()} runs the search (see ReportView). What the user saw is in {@link #shown()}.
 * Each action after that is a new request: the form's plug-ins are created anew first (FormView.request).
 */
public class ReportRunner {
    private final ReportView view;

    private ReportRunner(ReportView view) {
        this.view = view;
        view.open();
    }

    /** Opens a report from the menu. */
    public static ReportRunner open(String formId) {
        ReportShowParameter param = new ReportShowParameter();
        param.setFormId(formId);
        return new ReportRunner(new ReportView(param, null));
    }

    /** Opens a report another view showed (a drill-through): with a query parameter it runs at once. */
    public static ReportRunner open(ReportShowParameter param, FormView parent) {
        return new ReportRunner(new ReportView(param, parent));
    }

    public ReportView getView() {
        return view;
    }

    /** Sets a header field as the user does: a date as "yyyy-MM-dd" text, a reference as its id, a multi-reference as a list of ids. */
    public void setValue(String key, Object value) {
        setValue(key, value, -1);
    }

    /** Sets a field of an entry row (that row becomes the entry's current row). */
    public void setValue(String key, Object value, int row) {
        IDataEntityProperty prop = view.getModel().getDataEntityType().findProperty(key);
        if (prop instanceof DateTimeProp && value instanceof String) {
            try {
                value = ((String) value).isEmpty() ? null : ((DateTimeProp) prop).getDateFormat().parse((String) value);
            } catch (ParseException e) {
                throw new IllegalArgumentException("not a date for " + key + ": " + value, e);
            }
        }
        view.request();
        if (row >= 0) {
            view.getModel().setEntryCurrentRowIndex(prop.getParent().getName(), row);
        }
        Object v = value;
        view.run(() -> view.getModel().setValue(key, v, row));
    }

    /** Clicks a control (a button or a text field with a click listener); false when it is disabled or invisible. */
    public boolean click(String key) {
        view.request();
        return view.click(key);
    }

    /** Clicks a toolbar item; false when it is disabled or invisible. */
    public boolean itemClick(String itemKey) {
        view.request();
        return view.itemClick(itemKey);
    }

    /** Opens the selection list of a reference field; the result shows the filters the plug-ins set. */
    public ListShowParameter f7(String key, int row) {
        view.request();
        return view.f7(key, row);
    }

    /** Adds a row to an entry, as the user's "add row" does. */
    public void addEntryRow(String entryKey) {
        view.request();
        view.run(() -> view.getModel().batchCreateNewEntryRow(entryKey, 1));
    }

    /** Deletes rows of an entry, as the user's "delete row" does. */
    public void deleteEntryRows(String entryKey, int... rows) {
        view.request();
        view.run(() -> view.getModel().deleteEntryRows(entryKey, rows));
    }

    /** The search button; false when a plug-in refused the query. */
    public boolean query() {
        view.request();
        return view.query();
    }

    /** Clicks a hyperlink cell of the report list; false when the cell has no link. */
    public boolean hyperLinkClick(String fieldName, int row) {
        view.request();
        return view.hyperLinkClick(fieldName, row);
    }

    /** The report's rows: a header of captions of the visible columns, then one tab-separated line per row. */
    public List<String> rows() {
        ReportList list = view.getReportList();
        return ((ReportListModel) list.getReportModel()).lines(list.getColumns());
    }

    /** Notifications, forms opened, URLs opened and operations invoked, in order. */
    public List<String> shown() {
        return view.shown;
    }
}
