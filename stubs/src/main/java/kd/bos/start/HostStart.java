// Stand-in for the host platform's client and server start: runs the project's forms, reports and services headless.
package kd.bos.start;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializeConfig;
import com.alibaba.fastjson.serializer.SerializeFilter;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.serializer.ValueFilter;

import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.impl.MemDataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.impl.Database;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.report.ReportListModel;
import kd.bos.orm.impl.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportRunner;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * Does the host's part and no more: creates the database, runs the given SQL data files (plain INSERTs into the
 * entities' tables, statements ended by ";"), then follows the step file and prints what a user would see.
 * <pre>
 * usage: HostStart [data.sql ...] steps.txt
 * steps, one a line ("#" starts a comment; a value is JSON, or plain text); a step on an open form is a new request,
 * for which the host creates the form's plug-ins anew (lasting state lives in the page cache):
 *   open &lt;formId&gt;                          open a report form (its plug-ins get their events)
 *   set &lt;field&gt; &lt;value&gt; [row]              a date as "yyyy-MM-dd", a reference as its id, a multi-reference as [ids]
 *   click &lt;key&gt; | item &lt;toolbar item&gt;      click a control or a toolbar item (rows a new search brings are printed);
 *                                          a disabled or invisible one gets no click: "... is disabled: nothing runs"
 *   query                                  run the report query and print its columns and rows
 *   link &lt;field&gt; &lt;row&gt;                     click a hyperlink of a result row (0-based); a report it opens runs at once
 *                                          (a cell shown without a link: "... has no link: nothing runs")
 *   call &lt;cloud&gt; &lt;app&gt; &lt;service&gt; &lt;method&gt; [JSON array of arguments]    call a service method, print its result
 *                                          (a data set as its rows, the id of a cached one with its rows; or the
 *                                          refusal it throws, a KDBizException)
 *                                          (in the arguments, {"load": entity, "ids": [...]} passes those objects, loaded,
 *                                          {"load": entity, "id": n} that one, {"qfilter": "expr"} a QFilter, and
 *                                          {"view": formId} a view of that form, whose notifications and forms are printed)
 *   invoke &lt;class&gt; &lt;method&gt; [JSON array of arguments]    call a public method of a project class as another
 *                                          application does (a static one, or one on a new instance), print as call does
 *   invoke &lt;class&gt; new [JSON array of arguments]    the instances of the following invokes of that class are made
 *                                          with these constructor arguments (else with none)
 *   read &lt;entity&gt; &lt;select&gt; [order]         print the entity's rows as a query sees them (select without spaces)
 * </pre>
 */
public class HostStart {
    private final PrintStream out;
    private ReportRunner report;
    private int seen;
    private int opened;
    /** The constructor arguments of a class given by "invoke &lt;class&gt; new". */
    private final Map<String, Object[]> made = new HashMap<>();

    public HostStart(PrintStream out) {
        this.out = out;
    }

    public static void main(String[] args) throws IOException {
        if (args.length == 0) {
            System.err.println("usage: HostStart [data.sql ...] steps.txt");
            System.exit(2);
        }
        HostStart start = new HostStart(System.out);
        for (int i = 0; i < args.length - 1; i++) {
            start.runSql(new String(Files.readAllBytes(Paths.get(args[i])), StandardCharsets.UTF_8));
        }
        start.runSteps(Files.readAllLines(Paths.get(args[args.length - 1]), StandardCharsets.UTF_8));
    }

    /** Runs the statements of a data script, each ended by ";" at the end of a line. */
    public void runSql(String script) {
        for (String sql : Database.statements(script)) {
            DB.execute(DBRoute.of("cal"), sql);
        }
    }

    public void runSteps(List<String> lines) {
        for (String line : lines) {
            String s = line.trim();
            if (s.isEmpty() || s.startsWith("#")) {
                continue;
            }
            out.println("> " + s);
            step(s.split("\\s+", 2)[0], s.indexOf(' ') < 0 ? "" : s.substring(s.indexOf(' ') + 1).trim());
            showNews();
        }
    }

    private void step(String verb, String rest) {
        String[] a = rest.split("\\s+");
        switch (verb) {
            case "open":
                report = ReportRunner.open(rest);
                seen = 0;
                opened = 0;
                break;
            case "set":
                String[] kv = rest.split("\\s+", 2);
                String value = kv.length > 1 ? kv[1] : "null";
                int row = -1;
                if (value.matches(".*\\s+\\d+") && !value.startsWith("\"") && !value.startsWith("[")) {
                    row = Integer.parseInt(value.substring(value.lastIndexOf(' ') + 1));
                    value = value.substring(0, value.lastIndexOf(' ')).trim();
                }
                report.setValue(kv[0], value(value), row);
                break;
            case "click":
            case "item":
                // a button that searches again (paging, refresh) shows the new rows
                int loads = model().loads;
                if (!("click".equals(verb) ? report.click(rest) : report.itemClick(rest))) {
                    out.println("  " + rest + " is disabled: nothing runs");
                } else if (model().loads != loads) {
                    printRows(report);
                }
                break;
            case "query":
                if (report.query()) {
                    printRows(report);
                }
                break;
            case "link":
                if (!report.hyperLinkClick(a[0], Integer.parseInt(a[1]))) {
                    out.println("  " + a[0] + " of row " + a[1] + " has no link: nothing runs");
                }
                break;
            case "call":
            case "invoke":
                boolean call = "call".equals(verb);
                String[] c = rest.split("\\s+", call ? 5 : 3);
                JSONArray args = (JSONArray) argument(c.length > (call ? 4 : 2) ? JSON.parseArray(c[call ? 4 : 2]) : new JSONArray());
                if (!call && "new".equals(c[1])) {
                    made.put(c[0], args.toArray());
                    break;
                }
                try {
                    Object result = call ? DispatchServiceHelper.invokeBizService(c[0], c[1], c[2], c[3], args.toArray())
                            : DispatchServiceHelper.invoke(Class.forName(c[0], true, Thread.currentThread().getContextClassLoader()),
                                    made.getOrDefault(c[0], new Object[0]), c[1], args.toArray());
                    CachedDataSet cached = result instanceof String ? MemDataSet.cached((String) result) : null;
                    if (cached != null) {
                        // the id of a data set held in the cache is shown with that data set's rows
                        out.println(result);
                        result = cached.toDataSet(null, false);
                    }
                    if (result instanceof DataSet) {
                        // a data set is shown by its rows
                        DataSet ds = (DataSet) result;
                        List<Object[]> rows = new ArrayList<>();
                        ds.forEach(x -> rows.add(Arrays.stream(ds.getRowMeta().getFieldNames()).map(x::get).toArray()));
                        printTable(ds.getRowMeta().getFieldNames(), rows);
                    } else {
                        // a loaded object in a result (or as the result) is shown by its id
                        ValueFilter ids = (o, k, v) -> v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
                        Object shown = result instanceof DynamicObject[]
                                ? Arrays.stream((DynamicObject[]) result).map(DynamicObject::getPkValue).toArray() : ids.process(null, null, result);
                        out.println(JSON.toJSONString(shown, SerializeConfig.globalInstance, new SerializeFilter[] {ids}, "yyyy-MM-dd",
                                JSON.DEFAULT_GENERATE_FEATURE, SerializerFeature.WriteMapNullValue));
                    }
                } catch (KDBizException e) {
                    out.println("  refused: " + e.getMessage());
                } catch (ClassNotFoundException e) {
                    throw new IllegalArgumentException("no class " + c[0]);
                }
                // what a form given as an argument showed
                args.stream().filter(FormView.class::isInstance).forEach(v -> ((FormView) v).shown.forEach(t -> out.println("  " + t)));
                break;
            case "read":
                EntityStore.Rows r = EntityStore.query(a[0], a[1], null, a.length > 2 ? a[2] : null, -1);
                printTable(r.names(), r.rows());
                break;
            default:
                throw new IllegalArgumentException("unknown step: " + verb);
        }
    }

    /** A call argument: {"load": entity, "ids": [...]} gives the loaded objects ("id": n the one), {"qfilter": text} a QFilter,
     *  {"view": formId} a view of the form, at any depth. */
    private static Object argument(Object v) {
        if (v instanceof JSONObject && ((JSONObject) v).containsKey("load")) {
            JSONObject o = (JSONObject) v;
            DynamicObject[] loaded = BusinessDataServiceHelper.load((o.containsKey("id") ? Arrays.asList(o.get("id")) : o.getJSONArray("ids"))
                    .stream().map(id -> ((Number) id).longValue()).toArray(), EntityMetadataCache.getDataEntityType(o.getString("load")));
            return !o.containsKey("id") ? loaded : loaded.length > 0 ? loaded[0] : null;
        }
        if (v instanceof JSONObject && ((JSONObject) v).containsKey("qfilter")) {
            return QFilter.of(((JSONObject) v).getString("qfilter"));
        }
        if (v instanceof JSONObject && ((JSONObject) v).containsKey("view")) {
            FormShowParameter view = new FormShowParameter();
            view.setFormId(((JSONObject) v).getString("view"));
            return new FormView(view, null);
        }
        if (v instanceof JSONObject) {
            ((JSONObject) v).replaceAll((k, x) -> argument(x));
        } else if (v instanceof JSONArray) {
            ((JSONArray) v).replaceAll(HostStart::argument);
        }
        return v;
    }

    private ReportListModel model() {
        return (ReportListModel) report.getView().getReportList().getReportModel();
    }

    private static Object value(String text) {
        if ("null".equals(text)) {
            return null;
        }
        try {
            Object v = JSON.parse(text);
            if (v instanceof Integer) {
                return ((Integer) v).longValue();
            }
            if (v instanceof JSONArray) {
                List<Object> ids = new ArrayList<>();
                for (Object o : (JSONArray) v) {
                    ids.add(o instanceof Integer ? Long.valueOf((Integer) o) : o);
                }
                return ids;
            }
            return v;
        } catch (RuntimeException e) {
            return text;
        }
    }

    /** Prints the notifications and forms that came since the last step; a report opened with a query runs. */
    private void showNews() {
        if (report == null) {
            return;
        }
        List<String> shown = report.shown();
        for (; seen < shown.size(); seen++) {
            out.println("  " + shown.get(seen));
        }
        List<FormShowParameter> forms = report.getView().forms;
        for (; opened < forms.size(); opened++) {
            if (forms.get(opened) instanceof ReportShowParameter
                    && ((ReportShowParameter) forms.get(opened)).getReportQueryParam() != null) {
                ReportRunner child = ReportRunner.open((ReportShowParameter) forms.get(opened), report.getView());
                for (String s : child.shown()) {
                    out.println("  [" + forms.get(opened).getFormId() + "] " + s);
                }
                printRows(child);
            }
        }
    }

    private void printTable(String[] names, List<Object[]> rows) {
        out.println("  | " + String.join(" | ", names));
        for (Object[] values : rows) {
            out.println("  | " + Arrays.stream(values).map(v -> v instanceof java.util.Date
                    ? String.format("%tF", v) : String.valueOf(v)).collect(java.util.stream.Collectors.joining(" | ")));
        }
    }

    private void printRows(ReportRunner runner) {
        for (String row : runner.rows()) {
            out.println("  | " + String.join(" | ", Arrays.asList(row.split("\t", -1))));
        }
    }
}
