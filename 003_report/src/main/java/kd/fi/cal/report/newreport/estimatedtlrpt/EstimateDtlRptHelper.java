/*
 * Builds the query filters, the parameter object and the report columns for an estimate detail
 * report. buildRptParam reads the report's filter form into an EstimateDtlRptParam, and
 * getBaseFilter turns that parameter into the shared selection conditions. Each period filter
 * method then appends one more time window (in-period, before-period, written-off, not
 * written-off, initial) onto a filter the caller supplies. The column methods fill a column list
 * with grouped quantity, price and amount columns and hide helper fields. createDataSet
 * materialises a distributed data set through the current report job, and getRecordSonIdSet
 * collects ids of cost record sub-entries written off within the report range.
 */
package kd.fi.cal.report.newreport.estimatedtlrpt;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.DataSetX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.util.CommonUtils;

public class EstimateDtlRptHelper {

    /**
     * Appends conditions for non-initial, non-split rows booked inside the report window to q and
     * returns the same q. Both the book date and the period are bounded. Periods are compared as
     * periodyear*100+periodnumber, so year 2020 period 4 gives 202004, which lies between 202001
     * and 202012.
     */
    public static QFilter getPeriodInFilter(QFilter q, EstimateDtlRptParam rptParam) {
        q.and("bookdate", "<=", rptParam.getEndDate());
        q.and("bookdate", ">=", rptParam.getStartDate());
        q.and(QFilter.of("period.periodyear*100+period.periodnumber >= ?", rptParam.getStartPeriodNumber() ));
        q.and(QFilter.of("period.periodyear*100+period.periodnumber <= ?", rptParam.getEndPeriodNumber() ));
        q.and("isinitbill", "=", false);
        q.and("issplitcreate","=",false);
        return q;
    }

    /**
     * Like getPeriodInFilter, but only the book date's upper bound is checked and the period range
     * is compared by period id rather than by year and number. A row booked before the start date
     * still qualifies when its period id lies in range.
     */
    public static QFilter getPeriodOutFilter(QFilter q, EstimateDtlRptParam rptParam) {
        q.and("bookdate", "<=", rptParam.getEndDate());
        q.and(QFilter.of("period >= ?", rptParam.getStartPeriodId() ));
        q.and(QFilter.of("period <= ?", rptParam.getEndPeriodId() ));
        q.and("isinitbill", "=", false);
        q.and("issplitcreate","=",false);
        return q;
    }

    /**
     * Selects rows with write-off status A whose write-off period id lies between the start and
     * end period ids inclusive.
     */
    public static QFilter getPeriodWFFilter(QFilter q, EstimateDtlRptParam rptParam) {
        q.and("writeoffstatus","=","A");
        q.and(QFilter.of("writeoffperiod >= ?", rptParam.getStartPeriodId() ));
        q.and(QFilter.of("writeoffperiod <= ?", rptParam.getEndPeriodId() ));
        return q;
    }

    /**
     * Selects non-split rows whose write-off period id is at most the end period id and that
     * either have no write-off end period (id 0) or one strictly after the start period id. Both
     * alternatives sit in one OR group, so they stay together inside the AND chain.
     */
    public static QFilter getPeriodNotWFFilter(QFilter q, EstimateDtlRptParam rptParam) {
        q.and("writeoffperiod","<=",rptParam.getEndPeriodId());
        q.and("issplitcreate","=",false);
        q.and(new QFilter("writeoffendperiod","=",0L).or("writeoffendperiod",">",rptParam.getStartPeriodId()));
        return q;
    }

    /**
     * Splits the end-period condition of the two-argument version into two separate filters chosen
     * by wfEndPeriodZero: true keeps only rows with end period 0, and false keeps rows whose end
     * period id is at least the start id. Unlike the two-argument version, false uses >=, so an
     * end period equal to the start period is included.
     */
    public static QFilter getPeriodNotWFFilter(QFilter q, EstimateDtlRptParam rptParam,boolean wfEndPeriodZero) {
        q.and("writeoffperiod","<=",rptParam.getEndPeriodId());
        q.and("issplitcreate","=",false);
        if(wfEndPeriodZero){
            q.and(QFilter.of("writeoffendperiod = ?", 0L));
        }else{
            q.and(QFilter.of("writeoffendperiod >= ?", rptParam.getStartPeriodId() ));
        }
        return q;
    }

    /**
     * Selects split-created rows (issplitcreate true) with write-off status A whose write-off
     * period is no later than the end period id. No lower bound is applied, so write-offs from any
     * earlier period are included.
     */
    public static QFilter getPeriodSonWFFilter(QFilter q, EstimateDtlRptParam rptParam) {
        q.and("writeoffstatus","=","A");
        q.and("issplitcreate","=",true);
        q.and("writeoffperiod","<=",rptParam.getEndPeriodId());
        return q;
    }

    /**
     * Same as the two-argument version plus the end-period choice: wfEndPeriodZero true keeps end
     * period 0, and false keeps end periods from the start period id onward.
     */
    public static QFilter getPeriodSonWFFilter(QFilter q, EstimateDtlRptParam rptParam,boolean wfEndPeriodZero) {
        q.and("writeoffstatus","=","A");
        q.and("issplitcreate","=",true);
        q.and("writeoffperiod","<=",rptParam.getEndPeriodId());
        if(wfEndPeriodZero){
            q.and(QFilter.of("writeoffendperiod = ?", 0L));
        }else{
            q.and(QFilter.of("writeoffendperiod >= ?", rptParam.getStartPeriodId() ));
        }
        return q;
    }

    /**
     * Opening-balance filter by period id for non-split rows posted before the start period.
     * wfEndPeriodZero narrows it to rows with end period 0, or to rows whose end period is at or
     * after the start period id.
     */
    public static QFilter getBeforePeriodOutAFilter(QFilter q, EstimateDtlRptParam rptParam,boolean wfEndPeriodZero) {
        q.and("issplitcreate","=",false);
        q.and(QFilter.of("period < ?", rptParam.getStartPeriodId() ));
        if(wfEndPeriodZero){
            q.and(QFilter.of("writeoffendperiod = ?", 0L));
        }else{
            q.and(QFilter.of("writeoffendperiod >= ?", rptParam.getStartPeriodId() ));
        }
        return q;
    }

    /**
     * Opening-balance filter by date and by year-period number: non-split rows booked before the
     * start date, in a period before the start period number, with end period 0. Both date and
     * period must be earlier, so a row dated before the start date but posted in a later period is
     * excluded.
     */
    public static QFilter getBeforePeriodInAFilter(QFilter q, EstimateDtlRptParam rptParam) {
        q.and("issplitcreate","=",false);
        q.and("bookdate", "<", rptParam.getStartDate());
        q.and(QFilter.of("period.periodyear*100+period.periodnumber < ?", rptParam.getStartPeriodNumber() ));
        q.and("writeoffendperiod", "=", 0);
        return q;
    }

    /**
     * Rows from an earlier period whose write-off end period, compared as year*100+number, is at
     * or after the start. With a start of 202004, an end period of 202003 is excluded and 202004
     * is included.
     */
    public static QFilter getBeforePeriodOutBFilter(QFilter q, EstimateDtlRptParam rptParam) {
        q.and("issplitcreate","=",false);
        q.and(QFilter.of("period.periodyear*100+period.periodnumber < ?", rptParam.getStartPeriodNumber() ));
        q.and(QFilter.of("writeoffendperiod.periodyear*100+writeoffendperiod.periodnumber >= ?", rptParam.getStartPeriodNumber() ));
        return q;
    }

    /**
     * Adds a book date before the start date to the conditions of getBeforePeriodOutBFilter.
     */
    public static QFilter getBeforePeriodInBFilter(QFilter q, EstimateDtlRptParam rptParam) {
        q.and("issplitcreate","=",false);
        q.and("bookdate", "<", rptParam.getStartDate());
        q.and(QFilter.of("period.periodyear*100+period.periodnumber < ?", rptParam.getStartPeriodNumber() ));
        q.and(QFilter.of("writeoffendperiod.periodyear*100+writeoffendperiod.periodnumber >= ?", rptParam.getStartPeriodNumber() ));
        return q;
    }

    /**
     * Rows with status A that were written off in a period before the start period number and have
     * end period 0.
     */
    public static QFilter getBeforePeriodWFAFilter(QFilter q, EstimateDtlRptParam rptParam) {
        q.and(QFilter.of("writeoffperiod.periodyear*100+writeoffperiod.periodnumber < ?", rptParam.getStartPeriodNumber() ));
        q.and("writeoffendperiod", "=", 0);
        q.and("writeoffstatus","=","A");
        return q;
    }

    /**
     * Id-based version: both the period and the write-off period must be before the start period
     * id. wfEndPeriodZero then picks either end period 0 or an end period id at or after the
     * start.
     */
    public static QFilter getBeforePeriodWFAFilter(QFilter q, EstimateDtlRptParam rptParam,boolean wfEndPeriodZero) {
        q.and(QFilter.of("period < ?", rptParam.getStartPeriodId()));
        q.and(QFilter.of("writeoffperiod < ?", rptParam.getStartPeriodId()));
        if(wfEndPeriodZero){
            q.and(QFilter.of("writeoffendperiod = ?", 0L));
        }else{
            q.and(QFilter.of("writeoffendperiod >= ?", rptParam.getStartPeriodId() ));
        }
        q.and("writeoffstatus","=","A");
        return q;
    }

    /**
     * Rows with status A written off before the start period number whose end period, as
     * year*100+number, is at or after it.
     */
    public static QFilter getBeforePeriodWFBFilter(QFilter q, EstimateDtlRptParam rptParam) {
        q.and(QFilter.of("writeoffperiod.periodyear*100+writeoffperiod.periodnumber < ?", rptParam.getStartPeriodNumber() ));
        q.and(QFilter.of("writeoffendperiod.periodyear*100+writeoffendperiod.periodnumber >= ?", rptParam.getStartPeriodNumber() ));
        q.and("writeoffstatus","=","A");
        return q;
    }

    /**
     * Selects only initial bills (isinitbill true, non-split) booked by the end date with a period
     * id in range. It mirrors getPeriodOutFilter with the isinitbill flag inverted.
     */
    public static QFilter getInitFilter(QFilter q, EstimateDtlRptParam rptParam) {
        q.and("bookdate", "<=", rptParam.getEndDate());
        q.and("issplitcreate","=",false);
        q.and("isinitbill", "=", true);
        q.and(QFilter.of("period >= ?", rptParam.getStartPeriodId() ));
        q.and(QFilter.of("period <= ?", rptParam.getEndPeriodId() ));
        return q;
    }

    /**
     * Builds the common conditions either for the cost record (isRecord true) or for the other
     * bill entity (isRecord false); isSale matters only for records with no bill type chosen.
     * Entry-level fields are prefixed with "entry" for records and with "entryentity" otherwise.
     * Each optional collection from the form adds an "in" condition over the primary keys of its
     * fbasedataid items, and is skipped when it is null or empty.
     */
    public static QFilter getBaseFilter(EstimateDtlRptParam rptParam,  boolean isRecord, boolean isSale) {
        Set<Long> costAccountIdSet = rptParam.getCostAccountIdSet();
        Set<Long> warehsGroupSet = rptParam.getWarehsGroupSet();
        String ownerType = rptParam.getOwnertype();
        DynamicObjectCollection owner = rptParam.getOwner();
        DynamicObjectCollection customer = rptParam.getCustomer();
        DynamicObjectCollection supplier = rptParam.getSupplier();
        DynamicObjectCollection storageOrg = rptParam.getStorageOrg();
        DynamicObjectCollection warehouse = rptParam.getWarehouse();
        DynamicObjectCollection location = rptParam.getLocation();
        DynamicObjectCollection billtype = rptParam.getBilltype();
        DynamicObjectCollection materialFrom = rptParam.getMaterialFrom();
        DynamicObject materialTo = rptParam.getMaterialTo();
        Long trackNumberId = rptParam.getTrackNumberId();
        String lot = rptParam.getLot();
        String billno = rptParam.getBillno();
        String entryName;
        entryName = "entry";
        if(!isRecord){
            entryName = "entryentity";
        }
        // Cost accounts and bill status C are always required, whatever else is chosen.
        QFilter q = new QFilter("costaccount", "in", costAccountIdSet);
        q.and("billstatus", "=", "C");
        //货主类型条件过滤
        if(!"".equals(ownerType)){
            q.and(entryName + ".ownertype", "=", ownerType);
        }
        if (owner != null && !owner.isEmpty()) {
            Set<Object> set =  new HashSet<>(8);
            for (DynamicObject info : owner) {
                set.add(info.getDynamicObject("fbasedataid").getPkValue());
            }
            q.and(entryName + ".owner", "in", set);
        }
        if (customer != null && !customer.isEmpty()) {
            Set<Object> set =  new HashSet<>(8);
            for (DynamicObject info : customer) {
                set.add(info.getDynamicObject("fbasedataid").getPkValue());
            }
            q.and("customer", "in", set);
        }

        if (supplier != null && !supplier.isEmpty()) {
            Set<Object> set =  new HashSet<>(8);
            for (DynamicObject info : supplier) {
                set.add(info.getDynamicObject("fbasedataid").getPkValue());
            }
            // Suppliers map to the header field supplier on records and to custsupplier otherwise.
            if(isRecord){
                q.and("supplier", "in", set);
            }else{
                q.and("custsupplier", "in", set);
            }
        }

        if (storageOrg != null && !storageOrg.isEmpty()) {
            Set<Object> set = new HashSet<>();
            for (DynamicObject info : storageOrg) {
                set.add(info.getDynamicObject("fbasedataid").getPkValue());
            }
            // Storage organisations are a header field on records but an entry field on the other
            // entity.
            if(isRecord){
                q.and("storageorgunit", "in", set);
            }else{
                q.and(entryName + ".storageorgunit", "in", set);
            }
        }

        if(!warehsGroupSet.isEmpty()){
            q.and(entryName + ".warehouse.group", "in", warehsGroupSet);
        }
        if (warehouse != null && !warehouse.isEmpty()) {
            Set<Object> set = new HashSet<>();
            for (DynamicObject info : warehouse) {
                set.add(info.getDynamicObject("fbasedataid").getPkValue());
            }
            q.and(entryName + ".warehouse", "in", set);
        }
        if (location != null && !location.isEmpty()) {
            Set<Object> set = new HashSet<>();
            for (DynamicObject info : location) {
                set.add(info.getDynamicObject("fbasedataid").getPkValue());
            }
            q.and(entryName + ".location", "in", set);
        }
        // A track number id of 0 is treated like null and adds no condition.
        if (trackNumberId != null && Long.compare(trackNumberId,0L)!=0) {
           q.and(entryName + ".tracknumber", "=", trackNumberId);
        }
        // With several materials selected, the filter is an exact id list. With exactly one, its
        // number becomes the lower bound of a number range whose upper bound is materialTo, so
        // choosing "M001" and "M100" keeps every material number that sorts between them.
        if (materialFrom != null && !materialFrom.isEmpty()) {
            if (materialFrom.size() > 1) {
                Set<Long> materialSet = new HashSet<>();
                for (DynamicObject material : materialFrom) {
                    materialSet.add(material.getDynamicObject("fbasedataid").getLong("id"));
                }
                q.and(entryName + ".material.id", "in", materialSet);
            } else if (materialFrom.size() == 1) {
                q.and(entryName + ".material.number", ">=", materialFrom.get(0).getDynamicObject("fbasedataid").getString("number"));
            }
        }

        if (materialTo != null) {
            q.and(entryName + ".material.number", "<=", materialTo.getString("number"));
        }
        if(lot!=null&&!lot.equals("")){
            q.and(entryName + ".lot", "=", lot);
        }
        // Record-only conditions: bill number, discharge types, business types excluded by common
        // settings, and the business entity objects.
        if(isRecord){
            if(billno!=null&&!billno.equals("")){
                q.and("billnumber", "=", billno);
            }
            if(rptParam.getDischargeType() != null){
                q.and("dischargetype", "in", rptParam.getDischargeType());
            }
            Set<Long> notUpdBalBizType = CommonSettingHelper.getNotUpdBalBizType();
            if(notUpdBalBizType!=null && !notUpdBalBizType.isEmpty()){
                q.and("biztype", "not in", CommonSettingHelper.getNotUpdBalBizType());
            }
            DynamicObject setting = CommonSettingHelper.getSettingObj();
            Set<Object>  bizObjectSet = new HashSet<>(16);
            // An explicit bill type choice replaces the settings-driven list. Without one, sales
            // use outsplitebiztype and add calbilltype OUT, while the other side uses purbiztype
            // together with ominbiztype.
            if(billtype != null && !billtype.isEmpty()){
                Set<Object> set = new HashSet<>();
                for(DynamicObject info: billtype){
                    set.add(info.getDynamicObject("fbasedataid").getPkValue());
                }
                q.and("bizentityobject", "in", set);
            }else{
                if(isSale){
                    q.and("calbilltype","=","OUT");
                    //出库的业务对象
                    DynamicObjectCollection bizobjects = setting.getDynamicObjectCollection("outsplitebiztype");
                    for(DynamicObject bizobject : bizobjects){
                        bizObjectSet.add(bizobject.getDynamicObject("fbasedataid").getPkValue());
                    }
                }else{
                    //入库作为收入的业务对象
                    DynamicObjectCollection bizobjects = setting.getDynamicObjectCollection("purbiztype");
                    DynamicObjectCollection BizobjectOMin =  setting.getDynamicObjectCollection("ominbiztype");
                    // The ominbiztype entries are appended to bizobjects before the loop, so both
                    // lists feed bizObjectSet.
                    bizobjects.addAll(BizobjectOMin);
                    for(DynamicObject bizobject : bizobjects){
                        bizObjectSet.add(bizobject.getDynamicObject("fbasedataid").getPkValue());
                    }
                }
                q.and("bizentityobject", "in", bizObjectSet);
            }
        }else{
            // For the non-record entity, the bill number is matched as a prefix against entry
            // invbillnum. The period id range is applied here rather than by a separate period
            // filter.
            q.and("entryentity.invbillnum", "like",billno+"%");
            q.and("biztype", "=", "A");
            q.and("createtype","in",new String[]{"B", "U"});
            q.and(QFilter.of("period >= ?", rptParam.getStartPeriodId() ));
            q.and(QFilter.of("period <= ?", rptParam.getEndPeriodId() ));
        }
        return q;
    }


    /**
     * Reads the report form into a new parameter object. The start period supplies its id, number
     * and begin date, and the end period supplies its id, number and end date, so the date window
     * covers whole periods. Optional fields (muldischargetype, containadjustbill, mulcustomer,
     * mulsupplier) are read only when the form's entity type defines them.
     */
    public static EstimateDtlRptParam buildRptParam(IDataModel model) {
        Set<String> allFields = model.getDataEntityType().getAllFields().keySet();
        DynamicObject dataEntity = model.getDataEntity(true);
        EstimateDtlRptParam rptParam = new EstimateDtlRptParam();

        // set calOrgIdSet
        DynamicObjectCollection calOrgList = dataEntity.getDynamicObjectCollection("mulcalorg");
        // Left unset when no calculation organisation is chosen.
        if (calOrgList != null && calOrgList.size() > 0) {
            Set<Long> calOrgIds = new HashSet<>();
            for (DynamicObject calOrg : calOrgList) {
                calOrgIds.add(calOrg.getDynamicObject("fbasedataid").getLong("id"));
            }
            rptParam.setCalOrgIdSet(calOrgIds);
        }

        // set costAccount
        //用于传给initMaterialCategoryHelper
        DynamicObjectCollection costAccounts = new DynamicObjectCollection();
        DynamicObjectCollection costaccounts = dataEntity.getDynamicObjectCollection("mulcostaccount");
        // The id set feeds the cost account filter in getBaseFilter, while costAccounts keeps the
        // account objects themselves.
        Set<Long> costaccountIdSet = new HashSet<>(costaccounts.size());
        for (DynamicObject costaccount : costaccounts) {
            DynamicObject costAccount = costaccount.getDynamicObject("fbasedataid");
            costaccountIdSet.add(costAccount.getLong("id"));
            costAccounts.add(costAccount);
        }
        rptParam.setCostAccountIdSet(costaccountIdSet);

        //设置会计期间，startPeriodNumber:202004格式，startDate当期期初日期
        DynamicObject startperiod = dataEntity.getDynamicObject("startperiod");
        rptParam.setStartPeriod(startperiod);
        rptParam.setStartPeriodId(startperiod.getLong("id"));
        rptParam.setStartPeriodNumber(startperiod.getInt("periodyear")*100+startperiod.getInt("periodnumber"));
        rptParam.setStartDate(startperiod.getDate("begindate"));
        DynamicObject endperiod = dataEntity.getDynamicObject("endperiod");
        rptParam.setEndPeriod(endperiod);
        rptParam.setEndPeriodNumber(endperiod.getInt("periodyear")*100+endperiod.getInt("periodnumber"));
        rptParam.setEndPeriodId(endperiod.getLong("id"));
        rptParam.setEndDate(endperiod.getDate("enddate"));

        String ownerType = dataEntity.getString("ownertypehead");
        rptParam.setOwnertype(ownerType);
        // The owner collection comes from a different form field for each owner type. For any
        // other non-empty type it stays unset.
        if(StringUtils.isNotEmpty(ownerType)){
            if("bos_org".equals(ownerType)){
                rptParam.setOwner(dataEntity.getDynamicObjectCollection("mulowner"));
            }else if("bd_supplier".equals(ownerType)){
                rptParam.setOwner(dataEntity.getDynamicObjectCollection("mulsupplierownerfrom"));
            }else if("bd_customer".equals(ownerType)){
                rptParam.setOwner(dataEntity.getDynamicObjectCollection("mulcustomerownerfrom"));
            }
        }

        if(allFields.contains("muldischargetype")){
            String dischargeType = dataEntity.getString("muldischargetype");
            // The trimmed value is split on commas. A value that trims to empty leaves the
            // discharge type null, so getBaseFilter adds no discharge condition.
            if(dischargeType!=null && !"".equals(CommonUtils.trimComma(dischargeType))){
                rptParam.setDischargeType(CommonUtils.trimComma(dischargeType).split(","));
            }
        }

        if(allFields.contains("containadjustbill")){
            rptParam.setIscontainadjustbill(dataEntity.getBoolean("containadjustbill"));
        }

        // set customer supplier
        if(allFields.contains("mulcustomer")){
            rptParam.setCustomer(dataEntity.getDynamicObjectCollection("mulcustomer"));
        }
        if(allFields.contains("mulsupplier")){
            rptParam.setSupplier(dataEntity.getDynamicObjectCollection("mulsupplier"));
        }

        // set storageOrg wrehouse location
        rptParam.setStorageOrg(dataEntity.getDynamicObjectCollection("mulstorageorg"));
        rptParam.setWarehouse(dataEntity.getDynamicObjectCollection("mulwarehouse"));
        rptParam.setLocation(dataEntity.getDynamicObjectCollection("mullocation"));

        //set material
        rptParam.setMaterialFrom(dataEntity.getDynamicObjectCollection("mulmaterial"));
        rptParam.setMaterialTo(dataEntity.getDynamicObject("materialto"));

        DynamicObject materialgroupstandard = dataEntity.getDynamicObject("materialgroupstandard");
        rptParam.setMaterialgroupstandard(materialgroupstandard);
        DynamicObjectCollection mulmaterialgroup = dataEntity.getDynamicObjectCollection("mulmaterialgroup");
        rptParam.setMulmaterialgroup(mulmaterialgroup);
        // Material group columns are hidden only when neither a group standard nor any group is
        // chosen.
        rptParam.setNotShowMaterialGroup(materialgroupstandard == null && mulmaterialgroup.isEmpty());

        //set billtype
        rptParam.setBilltype(dataEntity.getDynamicObjectCollection("mulbilltype")) ;
        rptParam.setBillno(dataEntity.getString("billno")) ;
        rptParam.setNoShowZeroInOut(dataEntity.getBoolean("noshowzeroinout")) ;

        //set Matcategory for group by col
        DynamicObjectCollection mulmatcategory = dataEntity.getDynamicObjectCollection("mulmatcategory");
        DynamicObjectCollection mulmatcategoryList = new DynamicObjectCollection();
        // Unwraps each multi-select row to its fbasedataid object so the helper gets the
        // categories themselves.
        for(DynamicObject mulMatCategory : mulmatcategory){
            DynamicObject curMatCategory = mulMatCategory.getDynamicObject("fbasedataid");
            mulmatcategoryList.add(curMatCategory);
        }
        rptParam.setMatcategory(mulmatcategoryList);
        // The material category helper always receives the mulowner collection, even when the
        // owner type selected a supplier or customer owner field above.
        DynamicObjectCollection owner = dataEntity.getDynamicObjectCollection("mulowner");
        rptParam.initMaterialCategoryHelper(mulmatcategoryList,
                "owner,materialcategory",costAccounts,ownerType,owner);
        return rptParam;
    }

    public static void createBaseDataColumns(List<AbstractReportColumn> cols){
        // Adds a single basedata column keyed "group" with the group caption.
        createBaseDataColumn(cols,EstimateDtlConsts.GROUP_NAME, "group");
    }

    public static void createDecimalColumns(List<AbstractReportColumn> cols, boolean isSale){
        // Sales reuse the "periodin" field key with an out caption. The data columns periodinqty,
        // periodinprice and periodinamount therefore keep the same names on both sides.
        if(isSale) {
            createDecimalColumn(cols, EstimateDtlConsts.PERIOD_OUT_NAME, "periodin");
        }else{
            createDecimalColumn(cols, EstimateDtlConsts.PERIOD_IN_NAME, "periodin");
        }
        createDecimalColumn(cols, EstimateDtlConsts.PERIOD_WF_NAME, "periodwriteoff");
        createDecimalColumn(cols, EstimateDtlConsts.PERIOD_NOTWF_NAME, "periodnotwriteoff");
        createDecimalColumn(cols, EstimateDtlConsts.PERIOD_END_NAME, "beforeperiod");
    }

    /**
     * Marks columns hidden when their dataIndex is in the fixed set. Only entries of the list
     * itself are checked; children held inside a ReportColumnGroup are not visited by this loop,
     * and non-ReportColumn entries are skipped.
     */
    public static void createHideColumns(List<AbstractReportColumn> cols){
        for (AbstractReportColumn abstractReportColumn : cols) {
            if(! (abstractReportColumn instanceof ReportColumn)){
                continue;
            }
            ReportColumn column = (ReportColumn) abstractReportColumn;
            String columnName = column.createColumn().get("dataIndex").toString();
            Set<String> hideFields = new HashSet<>(16);
            hideFields.add("beforeperiodqty");
            hideFields.add("beforeperiodamount");
            hideFields.add("beforeperiodwfqty");
            hideFields.add("beforeperiodwfamount");
            hideFields.add("periodinqty");
            hideFields.add("periodinamount");
            hideFields.add("periodwriteoffqty");
            hideFields.add("periodwriteoffamount");
            hideFields.add("periodnotwriteoffqty");
            hideFields.add("periodnotwriteoffamount");
            hideFields.add("periodtype");
            hideFields.add("initqty");
            hideFields.add("initamount");
            hideFields.add("auditdate");
            hideFields.add("entryid");
            if (hideFields.contains(columnName)) {
                column.setHide(true);
            }
        }
    }

    /**
     * Adds a caption group keyed fieldKey with three child columns keyed fieldKey plus qty, price
     * and amount. For example, "periodwriteoff" gives periodwriteoffqty, periodwriteoffprice and
     * periodwriteoffamount. Quantity is formatted with the baseunit field, and price and amount
     * with the currency field.
     */
    public static void createDecimalColumn(List<AbstractReportColumn> cols,LocaleString groupName, String fieldKey){
        ReportColumnGroup groupCol = new ReportColumnGroup();
        groupCol.setCaption(groupName);
        groupCol.setFieldKey(fieldKey);
        cols.add(groupCol);

        ReportColumn qty = new ReportColumn();
        qty.setCaption(EstimateDtlConsts.QTY_NAME);
        qty.setWidth(EstimateDtlConsts.WIDTH);
        qty.setFieldKey(fieldKey + "qty");
        qty.setFieldType("qty");
        qty.setMeasureUnitField("baseunit");

        ReportColumn price = new ReportColumn();
        price.setCaption(EstimateDtlConsts.PRICE_NAME);
        price.setWidth(EstimateDtlConsts.WIDTH);
        price.setFieldKey(fieldKey + "price");
        price.setFieldType("price");
        price.setCurrencyField("currency");

        ReportColumn amount = new ReportColumn();
        amount.setCaption(EstimateDtlConsts.AMOUNT_NAME);
        amount.setWidth(EstimateDtlConsts.WIDTH);
        amount.setFieldKey(fieldKey + "amount");
        amount.setFieldType("amount");
        amount.setCurrencyField("currency");

        groupCol.getChildren().add(qty);
        groupCol.getChildren().add(price);
        groupCol.getChildren().add(amount);
    }

    /**
     * Adds one basedata-typed column with the given caption and key, without any children.
     */
    public static void createBaseDataColumn(List<AbstractReportColumn> cols,LocaleString groupName, String fieldKey){
        ReportColumn matGroup = new ReportColumn();
        matGroup.setCaption(groupName);
        matGroup.setFieldKey(fieldKey);
        matGroup.setFieldType("basedata");
        cols.add(matGroup);
    }

    /**
     * Writes the distributed data into an output that carries an id, commits the current job with
     * a 60-minute wait, then reads the result back by that id. The read comes only after the
     * commit, and it uses the id captured before it.
     */
    public static DataSet createDataSet(ReportDataCtx ctx, DataSetX srcData) {
        DataSetOutput resultSet = new DataSetOutput(srcData.getRowMeta());
        srcData.output(resultSet);
        String resultId = resultSet.getId();
        ctx.getCurrentJob().commit(60, TimeUnit.MINUTES);
        return ctx.getCurrentJob().readDataSet(resultId);
    }

    /**
     * Collects ids of cost record sub-entries that match the record base filter on the non-sale
     * side and were written off with status A in a period between the start and end period numbers
     * inclusive. The data set is closed in finally even if reading a row fails, and no match
     * yields an empty set.
     */
    public static Set<Long> getRecordSonIdSet(EstimateDtlRptParam rptParam) {
        Set<Long> costRecordAIdSet = new HashSet<>(16);
        QFilter recordQ = EstimateDtlRptHelper.getBaseFilter(rptParam, true,false);
        recordQ.and("writeoffstatus","=","A");
        recordQ.and(QFilter.of("writeoffperiod.periodyear*100+writeoffperiod.periodnumber >= ? ", rptParam.getStartPeriodNumber() ));
        recordQ.and(QFilter.of("writeoffperiod.periodyear*100+writeoffperiod.periodnumber <= ?", rptParam.getEndPeriodNumber() ));
        DataSet dataSet = QueryServiceHelper.queryDataSet("query-record", "cal_costrecord_subentity", "id",
                new QFilter[]{recordQ}, null);
        try {
            for (Row row : dataSet) {
                costRecordAIdSet.add(row.getLong("id"));
            }
        } finally {
            dataSet.close();
        }
        return costRecordAIdSet;
    }

}
