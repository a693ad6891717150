/*
 * Group-reduce step that expands the JSON detail column of each source row into flat output rows.
 * For each input row it emits one row per element of the JSON "data" array, or exactly one row
 * with type defaults when the JSON is blank or lacks "data"/"index" or has no data rows. Ordinary
 * columns are copied by name into the destRowMeta layout, and each sub-entry field is read from
 * the data row by its position in "index" and converted to the destination type. srcRowMeta is set
 * at the start of reduce and read by buildNewRowX, so the private helpers only work inside a
 * reduce call.
 */
package kd.fi.cal.common.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.util.StringUtils;

/**
 * @Description json字段解析并填充明细字段
 */
public class JsonEntryFillFunction extends GroupReduceFunction {
    /**
     * Output layout; it must name every source column except the JSON column, plus every entry of
     * subEntryFields, because values are placed by name lookup.
     */
    private RowMeta destRowMeta;

    /**
     * Output names of the sub-entry fields, possibly prefixed with jsonSubEntry plus "."; they are
     * used unchanged as destination keys.
     */
    private List<String> subEntryFields;
    private String jsonSubEntry; //json子分录标识
    private String jsonFieldName; //子分录json字段名
    private RowMeta srcRowMeta;

    private static final long serialVersionUID = 1L;
    /**
     * Shared formatters; setRowValue parses only with clones of them.
     */
    private static final SimpleDateFormat dateSdf =  new SimpleDateFormat("yyyy-MM-dd");
    private static final SimpleDateFormat dateTimeSdf =  new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public JsonEntryFillFunction(String jsonSubEntry, RowMeta resultRowMeta, List<String> subEntryFields, String jsonFieldName) {
        this.jsonSubEntry = jsonSubEntry;
        this.destRowMeta = resultRowMeta;
        this.subEntryFields = subEntryFields;
        this.jsonFieldName = jsonFieldName;
    }

    /**
     * Reports destRowMeta as the layout of the rows this function collects.
     */
    public RowMeta getResultRowMeta() {
        return destRowMeta;
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        // Captured per call because buildNewRowX reads the source layout from this field.
        srcRowMeta = this.getSourceRowMeta();
        Iterator<RowX> rows = iterable.iterator();
        while (rows.hasNext()) {
            RowX rowX = rows.next();
            String json = rowX.getString(srcRowMeta.getFieldIndex(jsonFieldName));
            boolean isEmpty = false;
            JSONArray data = null;
            JSONArray index = null;
            if (StringUtils.isEmpty(json)) {
                isEmpty = true;
            } else {
                JSONObject jsonObject = JSON.parseObject(json);
                data = jsonObject.getJSONArray("data");
                index = jsonObject.getJSONArray("index");
                // An empty "data" array is handled the same way as a missing one.
                if (data == null || index == null || data.size() == 0) {
                    isEmpty = true;
                }
            }

            // A single row with defaults keeps the source row in the output even when it has no
            // detail.
            if (isEmpty) {//明细json为空时
                RowX newRowX = buildNewRowX(rowX);
                for (String key : subEntryFields) {
                    setRowValue(newRowX, key, null);
                }
                collector.collect(newRowX);
                continue;
            }

            // Index names are upper-cased here to match the upper-cased keys built below.
            Map<String, Integer> keyMap = new HashMap<>(16);
            if (index != null) {
                for (int i = 0; i < index.size(); i++) {
                    keyMap.put(index.getString(i).toUpperCase(), i);
                }
            }

            // Example: with jsonSubEntry "subentry", key "subentry.costelement.id" becomes
            // "costelement.id", then "costelement", then "COSTELEMENT", and finally
            // "COSTELEMENT_ID".
            String subEntryTypePre = jsonSubEntry + ".";
            if (data != null) {
                for (int i = 0; i < data.size(); i++) {
                    RowX newSubRowX = buildNewRowX(rowX);
                    JSONArray dataRow = data.getJSONArray(i);
                    for (String key : subEntryFields) {
                        String newKey = key.replace(subEntryTypePre, "");
                        // For a key that contains ".id", only the part before the first dot is
                        // kept.
                        if (newKey.indexOf(".id") > -1) {
                            newKey = newKey.substring(0, newKey.indexOf("."));
                        }
                        // A field selected without an alias keeps its own case; the index names
                        // are upper case.
                        newKey = newKey.toUpperCase();
                        // Cost element and sub-element are read from their _id columns, not from
                        // the base columns.
                        if ("COSTELEMENT".equals(newKey)) {
                            newKey = "COSTELEMENT_ID";
                        }
                        if ("COSTSUBELEMENT".equals(newKey)) {
                            newKey = "COSTSUBELEMENT_ID";
                        }
                        // The value is taken by position, while the original key still picks the
                        // destination column.
                        Object value = dataRow.get(keyMap.get(newKey));
                        setRowValue(newSubRowX, key, value);
                    }
                    collector.collect(newSubRowX);

                }
            }
        }
    }

    /**
     * Null values get type defaults; any other value is converted from its toString text to the
     * destination field's type.
     */
    private void setRowValue(RowX newRowX, String key, Object object) {
        if (object == null) {
            setNullValue(newRowX, key);
            return;
        }
        String str = object.toString();
        int index = destRowMeta.getFieldIndex(key);
        DataType dt = destRowMeta.getField(index).getDataType();
        // Each branch parses the text form, so a JSON number such as 12.5 becomes new
        // BigDecimal("12.5"); a type not listed here leaves the field unset.
        if (dt.equals(DataType.BigDecimalType)) {
            newRowX.set(index, new BigDecimal(str));
        } else if (dt.equals(DataType.BooleanType)) {
            newRowX.set(index, Boolean.parseBoolean(str));
        } else if (dt.equals(DataType.DoubleType)) {
            newRowX.set(index, Double.parseDouble(str));
        } else if (dt.equals(DataType.IntegerType)) {
            newRowX.set(index, Integer.parseInt(str));
        } else if (dt.equals(DataType.LongType)) {
            newRowX.set(index, Long.parseLong(str));
        } else if (dt.equals(DataType.StringType)) {
            newRowX.set(index, str);
        } else if (dt.equals(DataType.TimestampType)) {
            Date returnDate;
            try {
                // A trimmed length of 10 is taken as a date-only value in yyyy-MM-dd form;
                // anything else must match the date-time pattern.
                if (str.trim().length() == 10) {
                    // A clone is used so that parsing does not share the mutable state of the
                    // static formatter between concurrent calls.
                    returnDate = ((SimpleDateFormat) dateSdf.clone()).parse(str);
                } else {
                    returnDate = ((SimpleDateFormat) dateTimeSdf.clone()).parse(str);
                }
            } catch (Exception e) {
                // Parse failures are rethrown unchecked because reduce declares no checked
                // exceptions.
                throw new RuntimeException(e.getMessage(),e);
            }
            newRowX.set(index, returnDate);
        }
    }

    private RowX buildNewRowX(RowX rowX) {
        // Columns are copied by name, so source and destination field order may differ.
        RowX newRowX = new RowX(destRowMeta.getFields().length);
        for (String key : srcRowMeta.getFieldNames()) {
            // The JSON column is skipped because the output layout has no column for it.
            if (!jsonFieldName.equals(key)) {
                newRowX.set(destRowMeta.getFieldIndex(key), rowX.get(srcRowMeta.getFieldIndex(key)));
            }
        }
        return newRowX;
    }

    /**
     * Defaults are zero, false, a single space for strings, and null for timestamps; other types
     * stay unset.
     */
    private void setNullValue(RowX newRowX, String key) {
        int index = destRowMeta.getFieldIndex(key);
        DataType dt = destRowMeta.getField(index).getDataType();
        if (dt.equals(DataType.BigDecimalType)) {
            newRowX.set(index, BigDecimal.ZERO);
        } else if (dt.equals(DataType.BooleanType)) {
            newRowX.set(index, Boolean.FALSE);
        } else if (dt.equals(DataType.DoubleType)) {
            newRowX.set(index, 0d);
        } else if (dt.equals(DataType.IntegerType)) {
            newRowX.set(index, 0);
        } else if (dt.equals(DataType.LongType)) {
            newRowX.set(index, 0l);
        } else if (dt.equals(DataType.StringType)) {
            newRowX.set(index, " ");
        } else if (dt.equals(DataType.TimestampType)) {
            newRowX.set(index, null);
        }
    }

}
