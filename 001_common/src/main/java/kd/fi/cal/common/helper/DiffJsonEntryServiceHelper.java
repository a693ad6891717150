/*
 * Reads an entity whose sub-entry rows are kept in one JSON column and returns those rows as
 * ordinary columns. queryDataSetX rewrites the select list so that fields under the sub-entry path
 * are swapped for one "<path>_json" column and an id column is present. It then queries the
 * entity, builds the result layout from the other columns plus a typed column per sub-entry field,
 * and passes the rows to JsonEntryFillFunction through reduceGroup. queryJsonSubEntryDataSet runs
 * that job in its own session, waits for it, then reads back and optionally sorts the result.
 */
package kd.fi.cal.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * @description json 字段分录替换扩展类
 */
public class DiffJsonEntryServiceHelper {

    private static final Log logger = LogFactory.getLog(DiffJsonEntryServiceHelper.class);

    /**
     * Suffix of the column that holds the sub-entry JSON; for the path entry.sub the queried
     * column is entry.sub_json.
     */
    private static final String SUBENTRYJSON_FLAG = "_json";

    /**
     * Returns a lazy DataSetX that does nothing until the caller outputs it and commits the
     * session. Returns null when the sub-entry path or the select list is empty.
     */
    public static DataSetX queryDataSetX(String algoKey, JobSession session,
                                         String entityName, String selectFields,
                                         String jsonSubEntry, QFilter[] filters, String orderBys) {

        if (StringUtils.isEmpty(jsonSubEntry)) {
            return null;
        }

        if (StringUtils.isEmpty(selectFields)) {
            return null;
        }

        List<String> subEntryFields = new ArrayList<>(16);
        String[] selectFieldArray = selectFields.split(",");
        StringBuilder newSelectSb = new StringBuilder();
        boolean isContainIdField = false;
        for (int i = 0; i < selectFieldArray.length; i++) {
            String field = selectFieldArray[i].trim();

            String asField = field;

            // Only these four spellings with single spaces count as an alias. The alias is cut
            // from the upper-cased text, so it is recorded in upper case, and the field is the
            // first space-separated token.
            if (field.contains(" as ") || field.contains(" As ")
                    || field.contains(" aS ") || field.contains(" AS ")) {
                asField = field.toUpperCase();
                asField = asField.split(" AS ")[1];
                field = field.split(" ")[0];
            }
            // This is a substring test on the path. With jsonSubEntry entry.sub, the field
            // entry.sub.qty is held back from the select and kept for the JSON columns.
            if (field.contains(jsonSubEntry)) {
                // For a field selected without an alias this records the field path itself.
                subEntryFields.add(asField);
            } else {
                if (field.equals("id")) {
                    isContainIdField = true;
                }
                // Uses the builder length, so a separator is added only after a field already
                // written to the select.
                if (newSelectSb.length() > 0) {
                    newSelectSb.append(",");
                }
                newSelectSb.append(field);
                if (!asField.equals(field)) {
                    newSelectSb.append(" as ");
                    newSelectSb.append(asField);
                }
            }
        }
        // Example: "billno,entry.sub.qty" with path entry.sub gives "billno,entry.sub_json", and
        // the id step below makes it "id,billno,entry.sub_json".
        String jsonFieldName = jsonSubEntry + SUBENTRYJSON_FLAG;
        newSelectSb.append(",").append(jsonFieldName);
        String newSelect = newSelectSb.toString();
        // If every field belonged to the sub-entry, the select is just ",entry.sub_json", so id is
        // joined without another comma.
        if (!isContainIdField) {
            if (!newSelect.startsWith(",")) {
                newSelect = "id," + newSelect;
            } else {
                newSelect = "id" + newSelect;
            }
        }

        DataSet srcDataSet = QueryServiceHelper.queryDataSet(algoKey, entityName, newSelect, filters, null);

        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityName);

        // The layout keeps every queried column except the JSON one, in query order, and then gets
        // one column per recorded sub-entry field.
        List<Field> resultFieldsList = new ArrayList<>(16);
        for (Field field : srcDataSet.getRowMeta().getFields()) {
            if (!field.getName().equals(jsonFieldName)) {
                resultFieldsList.add(field);
            }
        }
        IDataEntityType jsonEntryType = getJsonEntryEntityProperty(dataEntityType, jsonSubEntry);
        if (jsonEntryType != null) {
            addJsonSubEntryFields(jsonSubEntry, subEntryFields, resultFieldsList, jsonEntryType);
        }

        DataSetX srcDataSetX = session.fromInput(new DataSetInput(srcDataSet));
        RowMeta resultRowMeta = new RowMeta(resultFieldsList.toArray(new Field[0]));
        // JsonEntryFillFunction receives the layout, the recorded field names and the JSON column
        // name it must expand.
        srcDataSetX = srcDataSetX
                .reduceGroup(new JsonEntryFillFunction(jsonSubEntry, resultRowMeta, subEntryFields, jsonFieldName));

        return srcDataSetX;
    }

    public static DataSet queryJsonSubEntryDataSet(String algoKey, String entityName,
                                                   String selectFields, String jsonSubEntry, QFilter[] filters, String orderBys) {

        if (StringUtils.isEmpty(jsonSubEntry)) {
            return QueryServiceHelper.queryDataSet(algoKey, entityName, selectFields, filters, orderBys);
        }

        if (StringUtils.isEmpty(selectFields)) {
            return null;
        }

        // The session exists only for this query, so the job below is its only work.
        JobSession session = AlgoX.createSession(algoKey + "jsonQuery");

        // Cannot be null here, since both empty checks that make queryDataSetX return null have
        // already passed.
        DataSetX srcDataSetX = queryDataSetX(algoKey, session, entityName, selectFields, jsonSubEntry, filters, orderBys);

        String[] resulFields = srcDataSetX.getRowMeta().getFieldNames();

        // The output id is kept because it is the only handle for reading the result back from the
        // session after commit.
        DataSetOutput resultSetOutput = new DataSetOutput(srcDataSetX.getRowMeta());
        String resultId = resultSetOutput.getId();
        srcDataSetX.output(resultSetOutput);

        final long start = System.currentTimeMillis();
        logger.info("JsonEntryTransfer:start:{}", start);
        // commit runs the job and waits up to one hour; the log lines record the start time and
        // the elapsed milliseconds.
        session.commit(1, TimeUnit.HOURS);
        logger.info("JsonEntryTransfer:end:{}", System.currentTimeMillis() - start);
        // Selecting the row-meta names fixes the column order to the layout built in
        // queryDataSetX.
        DataSet resultDataSet = session.readDataSet(resultId).select(resulFields);
        // Sort keys are split on commas only, so "billno,id" becomes two keys; a null or blank
        // string leaves the order as read.
        if(orderBys!=null&&StringUtils.isNotEmpty(orderBys.trim())){
            resultDataSet = resultDataSet.orderBy(orderBys.split(","));
        }
        return resultDataSet;
    }

    /**
     * The path prefix is stripped to find each property on the JSON entry type, so entry.sub.qty
     * looks up qty. Base data and DynamicObject properties become Long columns, and a type outside
     * the listed ones adds no column.
     */
    private static void addJsonSubEntryFields(String jsonSubEntry, List<String> subEntryFields, List<Field> resultFieldsList, IDataEntityType jsonEntryType) {
        DataEntityPropertyCollection jsonEntryFields = jsonEntryType.getProperties();
        for (String subEntryField : subEntryFields) {
            String field = subEntryField.replace(jsonSubEntry + ".", "");
            IDataEntityProperty dp = jsonEntryFields.get(field);
            Object type = dp.getPropertyType();
            if (type.equals(String.class)) {
                resultFieldsList.add(new Field(subEntryField, DataType.StringType));
            } else if (type.equals(BigDecimal.class)) {
                resultFieldsList.add(new Field(subEntryField, DataType.BigDecimalType));
            } else if (type.equals(Integer.class)) {
                resultFieldsList.add(new Field(subEntryField, DataType.IntegerType));
            } else if (type.equals(Long.class)) {
                resultFieldsList.add(new Field(subEntryField, DataType.LongType));
            } else if (type.equals(Double.class)) {
                resultFieldsList.add(new Field(subEntryField, DataType.DoubleType));
            } else if (type.equals(Boolean.class)) {
                resultFieldsList.add(new Field(subEntryField, DataType.BooleanType));
            } else if (type.equals(Date.class)) {
                resultFieldsList.add(new Field(subEntryField, DataType.DateType));
            } else if (type.equals(BasedataEntityType.class)) {
                resultFieldsList.add(new Field(subEntryField, DataType.LongType));
            } else if (type.equals(DynamicObject.class)) {
                resultFieldsList.add(new Field(subEntryField, DataType.LongType));
            }
        }
    }

    /**
     * Walks the dotted path from the main entity, stepping into the item type at each part that is
     * a collection property. A part that is not a collection leaves the current type as it is, and
     * the type reached after the last part is returned.
     */
    private static IDataEntityType getJsonEntryEntityProperty(IDataEntityType dt, String jsonSubEntry) {
        String[] pathParts = jsonSubEntry.split("\\.");
        IDataEntityType tmpDt = dt;
        for (int i = 0; i < pathParts.length; i++) {
            IDataEntityProperty dp = tmpDt.getProperties().get(pathParts[i]);
            if (dp instanceof ICollectionProperty) {
                ICollectionProperty dcp = (ICollectionProperty) dp;
                tmpDt = dcp.getItemType();
            }
            if (i == pathParts.length - 1) {
                return tmpDt;
            }
        }
        return null;
    }
}
