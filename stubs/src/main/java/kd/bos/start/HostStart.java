// Stand-in for the host platform's client and server start: runs the project's forms, reports and services headless.
package kd.bos.start;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializeConfig;
import com.alibaba.fastjson.serializer.SerializeFilter;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.serializer.ValueFilter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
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
 *                                          (or the refusal it throws, a KDBizException)
 *                                          (in the arguments, {"load": entity, "ids": [...]} passes those objects, loaded,
 *                                          and {"qfilter": "expr"} a QFilter)
 *   read &lt;entity&gt; &lt;select&gt; [order]         print the entity's rows as a query sees them (select without spaces)
 * </pre>
 */
public class HostStart {
    private final PrintStream out;
    private ReportRunner report;
    private int seen;
    private int opened;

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
        for (String sql : script.split(";\\s*(\\r?\\n|$)")) {
            String s = sql.replaceAll("(?m)^\\s*--.*$", "").trim();
            if (!s.isEmpty()) {
                DB.execute(DBRoute.of("cal"), s);
            }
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
                String[] c = rest.split("\\s+", 5);
                JSONArray args = (JSONArray) argument(c.length > 4 ? JSON.parseArray(c[4]) : new JSONArray());
                try {
                    Object result = DispatchServiceHelper.invokeBizService(c[0], c[1], c[2], c[3], args.toArray());
                    // a loaded object in a result is shown by its id
                    ValueFilter ids = (o, k, v) -> v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
                    out.println(JSON.toJSONString(result, SerializeConfig.globalInstance, new SerializeFilter[] {ids}, "yyyy-MM-dd",
                            JSON.DEFAULT_GENERATE_FEATURE, SerializerFeature.WriteMapNullValue));
                } catch (KDBizException e) {
                    out.println("  refused: " + e.getMessage());
                }
                break;
            case "read":
                EntityStore.Rows r = EntityStore.query(a[0], a[1], null, a.length > 2 ? a[2] : null, -1);
                out.println("  | " + String.join(" | ", r.names()));
                for (Object[] values : r.rows()) {
                    out.println("  | " + Arrays.stream(values).map(v -> v instanceof java.util.Date
                            ? String.format("%tF", v) : String.valueOf(v)).collect(java.util.stream.Collectors.joining(" | ")));
                }
                break;
            default:
                throw new IllegalArgumentException("unknown step: " + verb);
        }
    }

    /** A call argument: {"load": entity, "ids": [...]} gives the loaded objects, {"qfilter": text} a QFilter, at any depth. */
    private static Object argument(Object v) {
        if (v instanceof JSONObject && ((JSONObject) v).containsKey("load")) {
            JSONObject o = (JSONObject) v;
            return BusinessDataServiceHelper.load(o.getJSONArray("ids").stream().map(id -> ((Number) id).longValue()).toArray(),
                    EntityMetadataCache.getDataEntityType(o.getString("load")));
        }
        if (v instanceof JSONObject && ((JSONObject) v).containsKey("qfilter")) {
            return QFilter.of(((JSONObject) v).getString("qfilter"));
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

    private void printRows(ReportRunner runner) {
        for (String row : runner.rows()) {
            out.println("  | " + String.join(" | ", Arrays.asList(row.split("\t", -1))));
        }
    }
}
