// Stand-in for the host platform's kd.bos.mvc.report.ReportView: not the platform itself, only the members this project calls.
package kd.bos.mvc.report;

import java.util.*;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.FilterBuilder;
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
 * setSortAndFilter and afterQuery.
 */
public class ReportView extends FormView implements IReportView {
    private ReportQueryParam queryParam = new ReportQueryParam();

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
            // the given items fill the model; the search then reads every field from the model (an id given for a
            // reference reads as the object) and keeps the given items the form has no field for
            List<FilterItemInfo> others = new ArrayList<>();
            getModel().beginInit();
            for (FilterItemInfo item : given.getFilter().getFilterItems()) {
                if (getModel().getDataEntityType().getFields().containsKey(item.getPropName())) {
                    getModel().setValue(item.getPropName(), ref(item.getValue()));
                } else {
                    others.add(item);
                }
            }
            getModel().endInit();
            FilterInfo filter = buildFilter();
            filter.getFilterItems().addAll(others);
            if (filter.getHeadFilters().isEmpty()) {
                filter.getHeadFilters().addAll(given.getFilter().getHeadFilters());
            }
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
        return fire(p -> rp(p).beforeQuery(param)) && run(() -> getReportList().submitTask(param, null))
                && fire(p -> rp(p).afterQuery(param));
    }

    /** One filter item per header field of the form, the filter grids' conditions as head filters, then the plug-ins' entry filters. */
    public FilterInfo buildFilter() {
        FilterInfo filter = new FilterInfo();
        for (String key : getModel().getDataEntityType().getFields().keySet()) {
            filter.addFilterItem(key, filterValue(key));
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

    /** A reference given as an object (maybe holding only its id) is set by its id, so the model loads it. */
    private static Object ref(Object value) {
        if (value instanceof Collection) {
            List<Object> ids = new ArrayList<>();
            ((Collection<?>) value).forEach(v -> ids.add(ref(v)));
            return ids;
        }
        if (value instanceof DynamicObject) {
            DynamicObject obj = (DynamicObject) value;
            return obj.getDataEntityType().getProperties().containsKey("fbasedataid") ? ref(obj.get("fbasedataid")) : obj.getPkValue();
        }
        return value;
    }

    /**
     * A field's filter value as the model holds it (blank text stays "", as the plug-ins' length and trim calls need);
     * a multi-reference gives the referenced objects, or null when nothing is selected (the plug-ins test for null).
     */
    private Object filterValue(String key) {
        Object value = getModel().getValue(key);
        if (value instanceof Collection && ((Collection<?>) value).isEmpty()) {
            return null;
        }
        if (value instanceof DynamicObjectCollection && getModel().getDataEntityType().findProperty(key) instanceof MulBasedataProp) {
            DynamicObjectCollection refs = new DynamicObjectCollection();
            ((DynamicObjectCollection) value).forEach(row -> refs.add(row.getDynamicObject("fbasedataid")));
            return refs;
        }
        return value;
    }

    /** Runs the query plug-in into the report list: rows, columns (getColumns), then the form plug-ins' column events. */
    public void fillList(ReportQueryParam param, Object selectedObj) {
        AbstractReportListDataPlugin dataPlugin = newInstance(meta.getString("queryPlugin"));
        ReportList list = getReportList();
        List<AbstractReportColumn> columns;
        try {
            DataSet rows = dataPlugin.query(param, selectedObj);
            ((ReportListModel) list.getReportModel()).load(rows);
            columns = dataPlugin.getColumns(columns(meta.getJSONArray("columns")));
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Throwable e) {
            throw new IllegalStateException(e);
        }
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

    /** A click on a hyperlink cell of the report list, sent to the list's listeners. */
    public void hyperLinkClick(String fieldName, int row) {
        ReportList list = getReportList();
        HyperLinkClickEvent e = new HyperLinkClickEvent(list, fieldName, row, list.getReportModel().getRowData(row));
        for (HyperLinkClickListener listener : new ArrayList<>(list.hyperLinkListeners)) {
            run(() -> listener.hyperLinkClick(e));
        }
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
