/*
 * Queries an entity whose sub-entry rows are stored as a JSON column and returns them as flat
 * rows. queryDataSetX rewrites the select list: fields that name the sub-entry are dropped from
 * the query and remembered, the "<subentry>_json" column and id are added, and the query runs. The
 * result layout is the queried columns without the JSON column, plus the remembered fields typed
 * from entity metadata, and JsonEntryFillFunction is attached through reduceGroup.
 * queryJsonSubEntryDataSet runs that pipeline in its own session, commits it, reads the output
 * back and applies the ordering.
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
 * @Description 分录JSON字段拆解为明细并填充
 */
public class JsonEntryServiceHelper {

    private static final Log logger = LogFactory.getLog(JsonEntryServiceHelper.class);
    /**
     * Suffix of the column that holds the serialized sub-entry rows.
     */
    private static final String SUBENTRYJSON_FLAG = "_json";

    /**
     * Returns null when jsonSubEntry or selectFields is empty; orderBys is not applied here.
     */
    public static DataSetX queryDataSetX(String algoKey, JobSession session, String entityName,
                                         String selectFields, String jsonSubEntry, QFilter[] filters, String orderBys) {
        if (StringUtils.isEmpty(jsonSubEntry)) {
            return null;
        }
        if (StringUtils.isEmpty(selectFields)) {
            return null;
        }

        List<String> subEntryFields = new ArrayList<>(16);

        // Fields are split on commas, and each may carry an " as " alias.
        String[] ss = selectFields.split(",");
        StringBuilder newSelectSb = new StringBuilder();

        boolean isContainIdField = false;
        for (int i = 0; i < ss.length; i++) {
            String field = ss[i].trim();
            String asField = " ";
            // Only these four spellings of the alias keyword are recognised.
            if (field.contains(" as ") || field.contains(" As ") || field.contains(" aS ") || field.contains(" AS ")) {
                // The alias is cut from the upper-cased text, so it comes back upper case: "a.b As
                // qty" gives alias "QTY" and field "a.b".
                asField = field.toUpperCase();
                asField = asField.split(" AS ")[1];
                // Without an alias, asField stays " " and no alias is appended.
                field = (field.split(" "))[0];
            }
            // A field whose text contains the sub-entry key is not queried; its value comes from
            // the JSON column instead, and only its alias (without one, its field name) is kept.
            if (field.contains(jsonSubEntry)) {
                subEntryFields.add(asField.trim().isEmpty() ? field : asField);
            } else {
                // An id field, with or without an alias, counts as present, so it is not added
                // twice.
                if (field.equals("id")) {
                    isContainIdField = true;
                }
                if (newSelectSb.length() > 0) {
                    newSelectSb.append(",");
                }
                newSelectSb.append(field);
                if (!asField.trim().isEmpty()) {
                    newSelectSb.append(" as ");
                    newSelectSb.append(asField);
                }
            }
        }
        // Example: jsonSubEntry "subentry" gives the column "subentry_json".
        String jsonFieldName = jsonSubEntry + SUBENTRYJSON_FLAG;
        newSelectSb.append(",").append(jsonFieldName);
        String newSelect = newSelectSb.toString();
        // Without an explicit id, id is put first so every queried row carries it.
        if (!isContainIdField) {
            newSelect = "id," + newSelect;
        }
        // Sorting is passed as null; ordering is applied later, on the flattened result.
        DataSet srcDataSet = QueryServiceHelper.queryDataSet(algoKey, entityName, newSelect, filters, null);

        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityName);
        List<Field> resultFieldsList = new ArrayList<>(16);
        for (Field field : srcDataSet.getRowMeta().getFields()) {
            // The JSON column is left out of the result layout because the fill function does not
            // copy it.
            if (!field.getName().equals(jsonFieldName)) {
                resultFieldsList.add(field);
            }
        }

        // If the sub-entry type cannot be resolved, no sub-entry fields are added to the layout.
        IDataEntityType jsonEntryType = getJsonEntryEntityProperty(dataEntityType, jsonSubEntry);
        if (jsonEntryType != null) {
            addJsonSubEntryFields(jsonSubEntry, subEntryFields, resultFieldsList, jsonEntryType);
        }

        DataSetX srcDataSetX = session.fromInput(new DataSetInput(srcDataSet));

        RowMeta resultRowMeta = new RowMeta(resultFieldsList.toArray(new Field[0]));
        srcDataSetX = srcDataSetX.reduceGroup(
                new JsonEntryFillFunction(jsonSubEntry, resultRowMeta, subEntryFields, jsonFieldName));
        return srcDataSetX;
    }

    public static DataSet queryJsonSubEntryDataSet(String algoKey, String entityName, String selectFields, String jsonSubEntry,
                                                   QFilter[] filters, String orderBys) {
        if (StringUtils.isEmpty(jsonSubEntry)) {
            return QueryServiceHelper.queryDataSet(algoKey, entityName, selectFields, filters, orderBys);
        }
        if (StringUtils.isEmpty(selectFields)) {
            return null;
        }
        String jsonFieldName = "entryentity." + jsonSubEntry + SUBENTRYJSON_FLAG;
        // A dedicated session holds this one pipeline.
        JobSession session = AlgoX.createSession(algoKey+"jsonQuery");

        // Both inputs are already non-empty here, so this call does not return null.
        DataSetX srcDataSetX = queryDataSetX(algoKey, session, entityName, selectFields, jsonSubEntry, filters, orderBys);

        // Field names are taken before output so the read-back data can be projected to the same
        // columns.
        String[] resulFields = srcDataSetX.getRowMeta().getFieldNames();
        DataSetOutput resultSetOutput = new DataSetOutput(srcDataSetX.getRowMeta());
        // The output id is the handle used to read the results after commit.
        String resultId = resultSetOutput.getId();
        srcDataSetX.output(resultSetOutput);

        long start = System.currentTimeMillis();
        logger.info("JsonEntryTransfer:start:{}", start);
        // Commit runs the pipeline and waits up to one hour.
        session.commit(1, TimeUnit.HOURS);
        logger.info("JsonEntryTransfer:end:{}", System.currentTimeMillis() - start);
        DataSet resultDataSet = session.readDataSet(resultId).select(resulFields);
        // Sort keys are split on commas and applied to the flattened rows.
        if (orderBys != null &&
                StringUtils.isNotEmpty(orderBys.trim())) {
            resultDataSet = resultDataSet.orderBy(orderBys.split(","));
        }
        return resultDataSet;
    }

    /***
     * 添加明细分录字段到返回结果中
     */
    private static void addJsonSubEntryFields(String jsonSubEntry, List<String> subEntryFields, List<Field> resultFieldsList,
                                              IDataEntityType jsonEntryType) {
        DataEntityPropertyCollection jsonEntryFields = jsonEntryType.getProperties();
        int index = 0;
        for (String subEntryField : subEntryFields) {
            // The sub-entry prefix is removed to get the property name in the sub-entry type.
            String field = subEntryField.replace(jsonSubEntry + ".", "");
            IDataEntityProperty dp = (IDataEntityProperty) jsonEntryFields.get(field);
            Object type = dp.getPropertyType();
            // Plain value types map to matching column types, and base-data or object references
            // map to Long ids; any other type adds no column.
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
     * 按分录标识逐级获取明细分录的实体类型
     *
     * @param jsonSubEntry 分录标识
     */
    private static IDataEntityType getJsonEntryEntityProperty(IDataEntityType dt, String jsonSubEntry) {
        // Walks a dotted path such as "entryentity.subentry", stepping into the item type of each
        // collection property; a part that is not a collection leaves the current type unchanged.
        String[] ss = jsonSubEntry.split("\\.");
        IDataEntityType tmpDt = dt;
        for (int i = 0; i < ss.length; i++) {
            IDataEntityProperty dp = (IDataEntityProperty) tmpDt.getProperties().get(ss[i]);
            if (dp instanceof ICollectionProperty) {
                ICollectionProperty dcp = (ICollectionProperty) dp;
                tmpDt = dcp.getItemType();
            }
            if (i == (ss.length - 1)) {
                return tmpDt;
            }
        }
        return null;
    }

}
