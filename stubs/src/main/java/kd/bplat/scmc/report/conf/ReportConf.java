// Stand-in for the host platform's kd.bplat.scmc.report.conf.ReportConf: not the platform itself, only the members this project calls.
package kd.bplat.scmc.report.conf;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.*;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import kd.bos.algo.DataType;

/**
 * A new-style report's configuration, read fresh for each run from the classpath resource {@code bplat/<formId>.json}
 * that ships with the report (003_report/src/main/resources/bplat):
 * <pre>
 * { "handle": "kd.fi.cal.report.newreport.stockturnoverlrpt.handle.StockTurnOverReportHandle",
 *   "query": "kd.fi.cal.report.newreport.stockturnoverlrpt.queryplugin.StockTurnOvSummaryQuery",
 *   "columns": [
 *     {"col": "calorg", "calType": "A", "dataType": "long", "name": "Accounting org", "entity": "bos_org"},
 *     {"col": "periodbeginqty", "calType": "B", "dataType": "decimal", "name": "Opening qty", "fieldType": "qty"},
 *     {"col": "periodbeginprice", "calType": "C", "dataType": "decimal"},
 *     {"col": "unionflag", "dataType": "string"} ],
 *   "blocks": [
 *     {"srcEntity": "cal_bal", "type": "0",
 *      "repoColSrcColMap": {"calorg": "calorg", "periodbeginqty": "baseqty"},
 *      "repoColFullSrcColMap": {"calorg": "calorg", "periodbeginqty": "baseqty_bal"},
 *      "defVals": {"periodinqty": 0, "unionflag": "0"}} ] }
 * </pre>
 * handle: the IReportDataHandle class; query: the AbstractReportQuery class (optional, default the plain query).
 * columns: the big table (BigTableColConf), in the order the columns are shown. calType A dimension, B quantity or
 * amount, C computed (kept through grouping, filled by transforms), none: a helper column. dataType string, long, int,
 * decimal, date or boolean; without it the type the source query gives (decimal for a B column no block maps, else
 * string). name is the caption (default the key), entity makes a basedata column, fieldType as ReportColumn.
 * blocks: the source blocks (SrcBlockConf) in union order; a map value is an ORM path or a constant such as 'IN'.
 */
public class ReportConf {
    private static final Map<String, DataType> TYPES = Map.of("string", DataType.StringType, "long", DataType.LongType,
            "int", DataType.IntegerType, "decimal", DataType.BigDecimalType, "date", DataType.DateType,
            "boolean", DataType.BooleanType);
    private String handleClass;
    private String queryClass;
    private List<SrcBlockConf> srcBlockConf = new ArrayList<>();
    private final List<BigTableColConf> bigTableColConf = new ArrayList<>();

    public static ReportConf load(String formId) {
        String path = "bplat/" + formId + ".json";
        JSONObject json;
        try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(path)) {
            if (in == null) {
                throw new IllegalArgumentException("No report configuration " + path + " on the classpath");
            }
            json = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        ReportConf conf = new ReportConf();
        conf.handleClass = json.getString("handle");
        conf.queryClass = json.getString("query");
        JSONArray cols = json.getJSONArray("columns");
        for (int i = 0; cols != null && i < cols.size(); i++) {
            JSONObject c = cols.getJSONObject(i);
            BigTableColConf col = new BigTableColConf();
            col.setCol(c.getString("col"));
            col.setCalType(c.getString("calType"));
            String type = c.getString("dataType");
            if (type != null && !TYPES.containsKey(type)) {
                throw new IllegalArgumentException(path + ": unknown dataType " + type);
            }
            col.setDataType(TYPES.get(type));
            col.name = c.getString("name");
            col.fieldType = c.getString("fieldType");
            col.entity = c.getString("entity");
            conf.bigTableColConf.add(col);
        }
        JSONArray blocks = json.getJSONArray("blocks");
        for (int i = 0; blocks != null && i < blocks.size(); i++) {
            JSONObject b = blocks.getJSONObject(i);
            SrcBlockConf block = new SrcBlockConf();
            block.setSrcEntity(b.getString("srcEntity"));
            block.setType(b.getString("type"));
            putStrings(block.getRepoColSrcColMap(), b.getJSONObject("repoColSrcColMap"));
            putStrings(block.getRepoColFullSrcColMap(), b.getJSONObject("repoColFullSrcColMap"));
            if (b.getJSONObject("defVals") != null) {
                block.getDefVals().putAll(b.getJSONObject("defVals"));
            }
            conf.srcBlockConf.add(block);
        }
        return conf;
    }

    private static void putStrings(Map<String,String> target, JSONObject source) {
        if (source != null) {
            source.forEach((k, v) -> target.put(k, String.valueOf(v)));
        }
    }

    public String getHandleClass() {
        return handleClass;
    }
    public String getQueryClass() {
        return queryClass;
    }
    /** The live block list; modifyBlocks may change it or replace it. */
    public List<SrcBlockConf> getSrcBlockConf() {
        return srcBlockConf;
    }
    public void setSrcBlockConf(List<SrcBlockConf> srcBlockConf) {
        this.srcBlockConf = srcBlockConf;
    }
    /** The live big-table column list. */
    public List<BigTableColConf> getBigTableColConf() {
        return bigTableColConf;
    }
}
