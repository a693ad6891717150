// Stand-in for the host platform's kd.bos.mvc.report.ReportView: not the platform itself, only the members this project calls.
package kd.bos.mvc.report;

import java.util.*;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import kd.bos.algo.DataSet;
import kd.bplat.scmc.report.core.ReportEngine;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.report.*;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.mvc.form.FormView;
import kd.bos.report.IReportView;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.events.SortAndFilterEvent;
import kd.bos.report.events.TreeReportListEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;

/**
 * An old-style report: its filter form (the model), the report list "reportlistap" and the query plug-in named by
 * "queryPlugin" in the form's metadata. The search builds the FilterInfo from the model, calls verifyQuery and
 * beforeQuery in the form plug-ins, then the query plug-in's query and getColumns, then afterCreateColumn,
 * setSortAndFilter and afterQuery. A new-style report (no "queryPlugin", a {@code bplat/<formId>.json} configuration)
 * is run by the kd.bplat engine instead of a query plug-in.
 */
public class ReportView extends FormView implements IReportView {
    private ReportQueryParam queryParam = new ReportQueryParam();
    /** The designed columns of the running search, as beforeQuery left them. */
    private List<AbstractReportColumn> pending;

    public ReportView(FormShowParameter showParameter, FormView parent) {
        super(showParameter, parent);
        if (getControl("reportlistap") == null) {
            addControl("reportlistap", new ReportList());
        }
    }

    private static AbstractReportFormPlugin rp(Object plugin) {
        return (AbstractReportFormPlugin) plugin;
    }

    /** Opens the form; a report opened with a query parameter shows its filter in the model and runs it at once. */
    @Override
    public void open() {
        TreeReportListEvent tree = new TreeReportListEvent(getReportList());
        fire(p -> rp(p).setTreeReportList(tree));
        super.open();
        ReportQueryParam given = showParameter instanceof ReportShowParameter
                ? ((ReportShowParameter) showParameter).getReportQueryParam() : null;
        if (given != null) {
            getModel().beginInit();
            for (FilterItemInfo item : given.getFilter().getFilterItems()) {
                if (getModel().getDataEntityType().getFields().containsKey(item.getPropName())) {
                    getModel().setValue(item.getPropName(), ids(item.getValue()));
                }
            }
            getModel().endInit();
            // the host searches with the filter of the form's model, plus the given items the form has no field for
            FilterInfo filter = buildFilter();
            for (FilterItemInfo item : given.getFilter().getFilterItems()) {
                if (filter.getFilterItem(item.getPropName()) == null) {
                    filter.getFilterItems().add(item);
                }
            }
            filter.getHeadFilters().addAll(given.getFilter().getHeadFilters());
            given.setFilter(filter);
            query(given);
        }
    }

    /** The search button: a new query parameter with the filter built from the model. */
    public boolean query() {
        ReportQueryParam param = new ReportQueryParam();
        param.setFilter(buildFilter());
        return query(param);
    }

    /** Runs a query; false when a plug-in refused it or a business error stopped it. */
    public boolean query(ReportQueryParam param) {
        queryParam = param;
        for (Object plugin : plugins) {
            boolean[] ok = {false};
            if (!run(() -> ok[0] = rp(plugin).verifyQuery(param)) || !ok[0]) {
                return false;
            }
        }
        // each search starts from the designed columns, which beforeQuery may change (hide) before the query plug-in gets them
        pending = columns(meta.getJSONArray("columns"));
        getReportList().setColumns(pending);
        return fire(p -> rp(p).beforeQuery(param)) && run(() -> getReportList().submitTask(param, null))
                && fire(p -> rp(p).afterQuery(param));
    }

    /** One filter item per header field of the form, the filter grids' conditions as head filters, then the plug-ins' entry filters. */
    public FilterInfo buildFilter() {
        FilterInfo filter = new FilterInfo();
        for (String key : getModel().getDataEntityType().getFields().keySet()) {
            // a field left empty (no selection, blank text) gives no value, as the query plug-ins test for null
            // a text field left blank gives "" (as the host's text fields hold), other blank values none
            Object value = filterValue(getModel().getValue(key));
            boolean text = getModel().getDataEntityType().getFields().get(key) instanceof TextProp;
            boolean empty = value instanceof String && ((String) value).trim().isEmpty() || text && value == null;
            filter.addFilterItem(key, empty ? (text ? "" : null) : value);
        }
        JSONObject ctls = meta.getJSONObject("controls");
        for (String key : ctls == null ? Collections.<String>emptySet() : ctls.keySet()) {
            Control ctl = getControl(key);
            if (ctl instanceof FilterGrid) {
                FilterGrid grid = (FilterGrid) ctl;
                FilterBuilder builder = new FilterBuilder(EntityMetadataCache.getDataEntityType(grid.getEntityNumber()),
                        grid.getFilterGridState().getFilterCondition());
                builder.buildFilter();
                if (builder.getQFilter() != null) {
                    filter.getHeadFilters().add(builder.getQFilter());
                }
            }
        }
        fire(p -> rp(p).setOtherEntryFilter(filter));
        return filter;
    }

    /** References by their ids, so that the model loads them whole. */
    private static Object ids(Object value) {
        if (value instanceof Collection) {
            List<Object> ids = new ArrayList<>();
            ((Collection<?>) value).forEach(v -> ids.add(ids(v)));
            return ids;
        }
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    /** A multi-reference as the referenced objects (none: null), as the host puts it in a filter. */
    private static Object filterValue(Object value) {
        if (!(value instanceof DynamicObjectCollection)) {
            return value;
        }
        DynamicObjectCollection refs = new DynamicObjectCollection();
        for (DynamicObject row : (DynamicObjectCollection) value) {
            refs.add(row.getDataEntityType().getProperties().containsKey("fbasedataid") ? row.getDynamicObject("fbasedataid") : row);
        }
        return refs.isEmpty() ? null : refs;
    }

    /** Runs the query plug-in into the report list: rows, columns (getColumns), then the form plug-ins' column events. */
    public void fillList(ReportQueryParam param, Object selectedObj) {
        ReportList list = getReportList();
        List<AbstractReportColumn> columns;
        String formId = showParameter.getFormId();
        if (meta.getString("queryPlugin") == null && getClass().getClassLoader().getResource("bplat/" + formId + ".json") != null) {
            // a new-style report: the kd.bplat engine runs its configured pipeline
            ReportEngine.Result result = ReportEngine.run(formId, param);
            ((ReportListModel) list.getReportModel()).load(result.data());
            columns = result.columns();
            pending = null;
            showColumns(list, columns);
            return;
        }
        AbstractReportListDataPlugin dataPlugin = newInstance(meta.getString("queryPlugin"));
        try {
            DataSet rows = dataPlugin.query(param, selectedObj);
            ((ReportListModel) list.getReportModel()).load(rows);
            columns = dataPlugin.getColumns(pending != null ? pending : columns(meta.getJSONArray("columns")));
            pending = null;
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Throwable e) {
            throw new IllegalStateException(e);
        }
        showColumns(list, columns);
    }

    /** The form plug-ins' column events, then the columns shown in the list. */
    private void showColumns(ReportList list, List<AbstractReportColumn> columns) {
        CreateColumnEvent created = new CreateColumnEvent(list, columns);
        fire(p -> rp(p).afterCreateColumn(created));
        List<SortAndFilterEvent> sortAndFilter = new ArrayList<>();
        leaves(columns).forEach(c -> sortAndFilter.add(new SortAndFilterEvent(list, c.getFieldKey())));
        fire(p -> rp(p).setSortAndFilter(sortAndFilter));
        Map<String,String> typeProps = new HashMap<>();
        JSONArray defs = meta.getJSONArray("columns");
        for (int i = 0; defs != null && i < defs.size(); i++) {
            if (defs.getJSONObject(i).containsKey("typeProp")) {
                typeProps.put(defs.getJSONObject(i).getString("key"), defs.getJSONObject(i).getString("typeProp"));
            }
        }
        ((ReportListModel) list.getReportModel()).setColumns(leaves(columns), typeProps);
        list.setColumns(columns);
    }

    /**
     * The columns designed on the form: {"key", "caption", "type", "entity", "displayProp", "ref", "hide", "hyperlink",
     * "children"}; an "itemclass" column also names its "typeProp" (the column holding the referenced entity).
     */
    private static List<AbstractReportColumn> columns(JSONArray defs) {
        List<AbstractReportColumn> columns = new ArrayList<>();
        for (int i = 0; defs != null && i < defs.size(); i++) {
            JSONObject def = defs.getJSONObject(i);
            AbstractReportColumn col;
            if (def.containsKey("children")) {
                col = new ReportColumnGroup();
                ((ReportColumnGroup) col).getChildren().addAll(columns(def.getJSONArray("children")));
            } else {
                ReportColumn rc = new ReportColumn();
                rc.setFieldType(def.getString("type") == null ? "text" : def.getString("type"));
                rc.setEntityId(def.getString("entity"));
                rc.setDisplayProp(def.getString("displayProp"));
                rc.setRefBasedataProp(def.getString("ref"));
                rc.setHide(def.getBooleanValue("hide"));
                rc.setHyperlink(def.getBooleanValue("hyperlink"));
                col = rc;
            }
            col.setFieldKey(def.getString("key"));
            col.setCaption(new LocaleString(def.getString("caption") == null ? def.getString("key") : def.getString("caption")));
            columns.add(col);
        }
        return columns;
    }

    /** The columns that hold values, groups opened, in order. */
    public static List<ReportColumn> leaves(List<AbstractReportColumn> columns) {
        List<ReportColumn> leaves = new ArrayList<>();
        for (AbstractReportColumn col : columns) {
            if (col instanceof ReportColumnGroup) {
                leaves.addAll(leaves(((ReportColumnGroup) col).getChildren()));
            } else {
                leaves.add((ReportColumn) col);
            }
        }
        return leaves;
    }

    /** A click on a hyperlink cell of the report list, sent to the list's listeners; false when the cell has no link. */
    public boolean hyperLinkClick(String fieldName, int row) {
        ReportList list = getReportList();
        DynamicObject data = list.getReportModel().getRowData(row);
        if (ReportListModel.noLink(data, fieldName)) {
            return false;
        }
        HyperLinkClickEvent e = new HyperLinkClickEvent(list, fieldName, row, data);
        for (HyperLinkClickListener listener : new ArrayList<>(list.hyperLinkListeners)) {
            run(() -> listener.hyperLinkClick(e));
        }
        return true;
    }

    /** The refresh operation searches again. */
    @Override
    public void invokeOperation(String operationKey) {
        super.invokeOperation(operationKey);
        if ("refresh".equals(operationKey)) {
            query();
        }
    }

    public ReportQueryParam getQueryParam() {
        return queryParam;
    }
    public ReportList getReportList() {
        return getControl("reportlistap");
    }
}
