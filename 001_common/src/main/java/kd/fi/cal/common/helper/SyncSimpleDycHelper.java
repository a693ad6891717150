/*
 * Reduces loaded bill objects to lightweight copies that carry only the header and entry fields
 * needed for later syncing, and builds such copies from other sources. The three public parse
 * methods take the type of the first object and hand the whole array to a matching replacer. Each
 * replacer asks the metadata cache for a sub-type of the bill's entity limited to a field list,
 * then copies those values into new instances. Estimate and write-off copies also rebuild the rows
 * of the "entry" collection, while the general replacer keeps header fields only.
 * getSimpleBillDycs loads the same header fields from the database, and
 * buildDelBizBillDycsByCostRecord rebuilds minimal bills from cost records.
 */
package kd.fi.cal.common.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LinkEntryProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 构造简版的单据动态对象，只保留必要的单据头及单据体字段。
 */
public class SyncSimpleDycHelper {

    /**
     * Null or empty input comes back unchanged; otherwise every object is assumed to share the
     * first one's type.
     */
    public DynamicObject[] parse(DynamicObject[] bizBillDyc){
        if (bizBillDyc != null && bizBillDyc.length > 0) {
            DynamicObjectType dynamicObjectType = bizBillDyc[0].getDynamicObjectType();
            bizBillDyc = replaceObjs(bizBillDyc, dynamicObjectType);
        }
        return bizBillDyc;
    }

    public DynamicObject[] parseWriteOffDyc(DynamicObject[] bizBillDyc){
        if (bizBillDyc != null && bizBillDyc.length > 0) {
            DynamicObjectType dynamicObjectType = bizBillDyc[0].getDynamicObjectType();
            bizBillDyc = replaceWFObjs(bizBillDyc, dynamicObjectType);
        }
        return bizBillDyc;
    }

    public DynamicObject[] parseParseEstimate(DynamicObject[] bizBillDyc){
        if (bizBillDyc != null && bizBillDyc.length > 0) {
            DynamicObjectType dynamicObjectType = bizBillDyc[0].getDynamicObjectType();
            bizBillDyc = replaceEstimateObjs(bizBillDyc, dynamicObjectType);
        }
        return bizBillDyc;
    }


    private DynamicObject[] replaceEstimateObjs(DynamicObject[] bizBillDycs, DynamicObjectType dynamicObjectType) {
        // Head and entry field names go into one list because the sub-type is built from a single
        // field list that covers both levels.
        List<String> noEntryFieldKeys = new ArrayList<>(16);
        //单据头的字段
        String estimateFields = "id,org,isadjust,billno,bookdate,bizdate";
        //单据体的字段
        String estimateEntryFields = "id,e_srcbillid";
        String[] headFields = estimateFields.split(",");
        String[] entryFields = estimateEntryFields.split(",");
        noEntryFieldKeys.addAll(Arrays.asList(headFields));
        noEntryFieldKeys.addAll(Arrays.asList(entryFields));

        String entityName = bizBillDycs[0].getDataEntityType().getName();
        // The sub-type is keyed by the entity name of the first bill, so every bill in the array
        // must belong to that entity.
        DynamicObjectType subDataEntityType = EntityMetadataCache.getSubDataEntityType(entityName, noEntryFieldKeys);

        List<DynamicObject> newBillDycs = new ArrayList<>(16);
        for (DynamicObject billDyc : bizBillDycs) {
            DynamicObject newBillDyc = new DynamicObject(subDataEntityType);
            for (String wfRecordEntryField : headFields) {
                newBillDyc.set(wfRecordEntryField, billDyc.get(wfRecordEntryField));
            }
            // Each source entry row gets a fresh row in the copy's "entry" collection, so the copy
            // keeps the source's row count and order.
            for (DynamicObject billEntryDyc : billDyc.getDynamicObjectCollection("entry")) {
                DynamicObjectCollection newEntryDycs = newBillDyc.getDynamicObjectCollection("entry");
                DynamicObject newEntryDyc = newEntryDycs.addNew();
                //单据体单独设置主键id
                newEntryDyc.set("id", billEntryDyc.getPkValue());
                for (String entryField : entryFields) {
                    newEntryDyc.set(entryField, billEntryDyc.get(entryField));
                }
            }
            newBillDycs.add(newBillDyc);
        }

        return newBillDycs.toArray(new DynamicObject[0]);
    }


    private DynamicObject[] replaceWFObjs(DynamicObject[] bizBillDycs, DynamicObjectType dynamicObjectType) {
        //单据头的字段
        String wfRecordFields = "id,billid,verifyseq,billentryid,billtype,billno,verifyqty,billstatus,createtime,auditor,modifytime,auditdate,org";
        //单据体的字段
        String wfRecordEntryFields = "e_billid,e_billentryid,e_billno,e_billtype";
        List<String> noEntryFieldKeys = new ArrayList<>(16);
        String[] headFields = wfRecordFields.split(",");
        String[] entryFields = wfRecordEntryFields.split(",");
        noEntryFieldKeys.addAll(Arrays.asList(headFields));
        noEntryFieldKeys.addAll(Arrays.asList(entryFields));

        String entityName = bizBillDycs[0].getDataEntityType().getName();
        DynamicObjectType subDataEntityType = EntityMetadataCache.getSubDataEntityType(entityName, noEntryFieldKeys);

        List<DynamicObject> newBillDycs = new ArrayList<>(16);
        for (DynamicObject billDyc : bizBillDycs) {
            DynamicObject newBillDyc = new DynamicObject(subDataEntityType);
            for (String wfRecordEntryField : headFields) {
                newBillDyc.set(wfRecordEntryField, billDyc.get(wfRecordEntryField));
            }
            for (DynamicObject billEntryDyc : billDyc.getDynamicObjectCollection("entry")) {
                DynamicObjectCollection newEntryDycs = newBillDyc.getDynamicObjectCollection("entry");
                DynamicObject newEntryDyc = newEntryDycs.addNew();
                //单据体单独设置主键id
                newEntryDyc.set("id", billEntryDyc.getPkValue());
                for (String entryField : entryFields) {
                    newEntryDyc.set(entryField, billEntryDyc.get(entryField));
                }
            }
            newBillDycs.add(newBillDyc);
        }

        return newBillDycs.toArray(new DynamicObject[0]);
    }

    /**
     * 替换返回的bizBillDyc
     *
     * @return 有单据体时返回简版，只保留单据头的必要字段；否则原样返回
     */
    private DynamicObject[] replaceObjs(DynamicObject[] bizBillDyc, DynamicObjectType type) {
        //判断是否是有单据体,有则替换
        boolean hasEntryField = false;
        // Only a plain entry collection counts. Sub-entries and link entries are excluded, so a
        // bill that has only those is returned unchanged.
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof EntryProp && !(property instanceof SubEntryProp) && !(property instanceof LinkEntryProp)) {
                hasEntryField = true;
                break;
            }
        }
        if (hasEntryField) {//有单据体
            // The new array keeps the input's length and order, so index i of the result matches
            // index i of the source.
            DynamicObject[] newArr = new DynamicObject[bizBillDyc.length];

            String entityNumber = type.getName();
            //主组织名称
            String orgName = MetadataServiceHelper.getDataEntityType(entityNumber).getMainOrg();
            List<String> fields = new ArrayList<>(16);
            fields.add("id");
            fields.add("billno");
            fields.add("billstatus");
            fields.add("auditor");
            fields.add("modifytime");
            fields.add("auditdate");
            //单据头业务日期
            String bizTimeName = "biztime";
            //单据头账簿日期
            String bookDateName = "bookdate";
            // biztime and bookdate are added only when the entity declares them, so the sub-type
            // never asks for a missing property; the copy loop checks the same flags.
            boolean isContainBizDate = EntityMetadataCache.getDataEntityType(entityNumber).getProperties().containsKey(bizTimeName);
            boolean isContainBookDate = EntityMetadataCache.getDataEntityType(entityNumber).getProperties().containsKey(bookDateName);
            if (isContainBizDate) {
                fields.add(bizTimeName);
            }
            if (isContainBookDate) {
                fields.add(bookDateName);
            }
            fields.add(orgName);
           
            //返回对象类型
            DynamicObjectType subDataEntityType = EntityMetadataCache.getSubDataEntityType(entityNumber, fields);
            for (int i = 0; i < bizBillDyc.length; i++) {
                // createInstance gives an empty object of the reduced type, and only the fields
                // set below receive values from the source.
                newArr[i] = (DynamicObject) subDataEntityType.createInstance();
                newArr[i].set("id", bizBillDyc[i].get("id"));
                newArr[i].set("billno", bizBillDyc[i].get("billno"));
                newArr[i].set("billstatus", bizBillDyc[i].get("billstatus"));
                newArr[i].set("modifytime", bizBillDyc[i].get("modifytime"));
                newArr[i].set("auditdate", bizBillDyc[i].get("auditdate"));
                // Org and auditor are copied only when the source type has them, even though both
                // names are always in the sub-type field list.
                if (type.getProperty(orgName) != null) {
                    newArr[i].set(orgName, bizBillDyc[i].get(orgName));
                }
                if (type.getProperty("auditor") != null) {
                    newArr[i].set("auditor", bizBillDyc[i].get("auditor"));
                }
                if (isContainBizDate) {
                    newArr[i].set(bizTimeName, bizBillDyc[i].get(bizTimeName));//单据头的业务时间
                }
                if (isContainBookDate) {
                    newArr[i].set(bookDateName, bizBillDyc[i].get(bookDateName));//单据头的账簿日期字段
                }

            }
            return newArr;
        } else {
            return bizBillDyc;
        }
    }

    public DynamicObject[] getSimpleBillDycs(String formId, Collection<Long> bizBillIds) {
        //业务单据集
        QFilter qFilter = new QFilter("id", "in", bizBillIds);
        StringBuilder selector = new StringBuilder();
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(formId);
        String mainOrgName = dataEntityType.getMainOrg() /* 主组织属性名称*/;
        selector.append("id").append(",").append("billno").append(",").append("billstatus").append(",").append(mainOrgName).append(",").append("auditor").append(",").append("modifytime").append(",").append("auditdate");
        DynamicObject[] billDycs = BusinessDataServiceHelper.load(formId, selector.toString(), new QFilter[]{qFilter});
        return billDycs;
    }

    /**
     * @Description 根据成本记录构建业务单据
     */
    public List<DynamicObject> buildDelBizBillDycsByCostRecord(String formId, Set<Long> bizBillIds) {
        List<DynamicObject> delBizBillDycs = new ArrayList<>(16);
        // Cost records are matched on both the bill ids and the bill's form number, so matching
        // ids that belong to another form are not picked up.
        QFilter costRecordFilter = new QFilter("bizbillid", QCP.in, bizBillIds);
        costRecordFilter.and("bizentityobject.number", QCP.equals, formId);
        // Grouping by every selected field collapses the cost records of one bill into a single
        // row, but a bill whose records differ in any of these fields yields one object per
        // distinct combination. The try block closes the dataset once reading ends.
        try(DataSet costRecordDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName() + "-queryCostRecord4ConstructBizBill", "cal_costrecord_subentity",
                "bizbillid,billnumber,auditor,auditor.name,auditor.number,storageorgunit,storageorgunit.name,storageorgunit.number,billstatus,bizdate,bookdate", costRecordFilter.toArray(), null)
                .groupBy(new String[] { "bizbillid","billnumber","auditor","auditor.name","auditor.number","storageorgunit","storageorgunit.name","storageorgunit.number","billstatus","bizdate","bookdate" }).finish()) {
            for(Row row : costRecordDataSet){
                // Each object is created fresh from the form's metadata rather than loaded, so
                // only the fields set here carry values.
                DynamicObject bizbill = BusinessDataServiceHelper.newDynamicObject(formId);
                bizbill.set("id", row.getLong("bizbillid"));
                bizbill.set("billno", row.get("billnumber"));
                DynamicObject auditor = BusinessDataServiceHelper.newDynamicObject("bos_user");
                auditor.set("id", row.get("auditor"));
                auditor.set("name", row.get("auditor.name"));
                auditor.set("number", row.get("auditor.number"));
                bizbill.set("auditor", auditor);
                // The cost record's storage organization is placed under the "org" property.
                // Auditor and org are set as new bos_user and bos_org objects that hold only an
                // id, name and number.
                DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
                org.set("id", row.get("storageorgunit"));
                org.set("name", row.get("storageorgunit.name"));
                org.set("number", row.get("storageorgunit.number"));
                bizbill.set("org", org);
                // Status is fixed to "A" for every rebuilt bill whatever the cost record's
                // billstatus holds, and the record's bizdate is written to biztime.
                bizbill.set("billstatus", "A");
                bizbill.set("biztime",row.get("bizdate"));
                bizbill.set("bookdate",row.get("bookdate"));
                delBizBillDycs.add(bizbill);
            }
        }
        return delBizBillDycs;
    }
}
