/*
 * Static helpers for a stock difference detail report. They turn a StockDiffDetailReportParam into
 * QFilter conditions for balance, cost record and initial or adjustment bill queries, and into
 * select strings or field arrays for the temporary, detail, summary and final datasets. Most
 * select builders end by appending the dimension columns from getShowKeyColSet. Detail, summary
 * and final rows therefore end in the same trailing fields. getDetailByBatch splits large entry-id
 * sets into batched queries and unions the results. createDataSet runs a distributed dataset
 * through the current job and reads it back. The only shared state is the BATCH_SIZE constant.
 */
package kd.fi.cal.report.newreport.stockdiffdetaillrpt;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.DataSetX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.TextProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.fi.cal.common.helper.CommonSettingHelper;

/**
 * Stateless utility: every member is static and no instance state exists.
 */
public class StockDiffDetailBplatReportUtil {
    // 批量查询大小
	private static final int BATCH_SIZE = 100000;

    /**
     * 判断是否按具体的维度分组
     * @param showKeyCols 展示的维度列
     * @param keyName 判断的维度列
     */
    public static boolean hasGroupByName(Set<String> showKeyCols, String keyName){
        // The result is true only when the set is non-null and non-empty, keyName is not blank,
        // and the set contains keyName; a null set yields false rather than an exception.
        boolean hasGroupName = false;
        if (showKeyCols != null && showKeyCols.size() > 0) {
            if (!StringUtils.isBlank(keyName) && showKeyCols.contains(keyName)) {
                hasGroupName = true;
            }
        }
        return hasGroupName;
    }

    /**
     * 获取单位成本
     * 当期金额/当期数量
     * @return
     */
    private static String getPriceSelect(String amount,String qty){     
        // Uses the row's own unitprice when both it and the quantity are non-zero, returns 0 when
        // quantity is 0, and otherwise divides amount by quantity; with unitprice 0, amount 500
        // and qty 4 the result is 125. The source must expose a unitprice column.
        return "case when unitprice <> 0  and "+qty+" <> 0 then unitprice when "+qty+" = 0 then 0 else "
                + amount + "/" + qty +" end ";
    }
    
    /**
     * 获取公共过滤条件
     * @return
     */
    public static QFilter getFilter(StockDiffDetailReportParam reportParam) {
        /* 账户 */
        QFilter q = new QFilter("costaccount", "in", reportParam.getCostaccountIdSet());
        /* 核算组织 */
        q.and("calorg", "in", reportParam.getCalorgIdSet());

        /* 辅助属性 */
        List<Object> auxptyIds = reportParam.getAuxptyIds();
        // Only a null list skips the auxiliary property condition; a non-null list is applied as
        // given.
        if (auxptyIds != null) {
            q.and("assist", "in", auxptyIds);
        }

        /* 算法适用范围 */
        if (reportParam.getMulcalrange() != null && reportParam.getMulcalrange().size() > 0) {
            Set<Long> calrangeIds = new HashSet<Long>();
            for (DynamicObject dynamicObject : reportParam.getMulcalrange()) {
                // Multi-select basedata rows hold the referenced record under "fbasedataid"; its
                // id is what the filter compares. Every collection-based condition below uses this
                // same pattern.
                calrangeIds.add(dynamicObject.getDynamicObject("fbasedataid").getLong("id"));
            }
            q.and("calrange", "in", calrangeIds);
        }

        /* 货主类型 */
        if (reportParam.getOwnerFrom() != null && reportParam.getOwnerFrom().size() == 0) {
            getOwnerFilter(q, reportParam.getOwnertype(), null, "cal_balance");
        } else {
            getOwnerFilter(q, reportParam.getOwnertype(), reportParam.getOwnerFrom(), "cal_balance");
        }

        if (reportParam.getStorageOrg() != null && reportParam.getStorageOrg().size() > 0) {
            Set<Long> set = new HashSet<>(16);
            for (DynamicObject info : reportParam.getStorageOrg()) {
                set.add(info.getDynamicObject("fbasedataid").getLong("id"));
            }
            q.and("storageorgunit", "in", set);
        }
        
        /*仓库分组*/
        Set<Long> warehsGroupSet = new HashSet<Long>(8);
        // The new set is discarded in favour of the parameter's set, and isEmpty is called on it
        // directly, so getWarehsGroupSet must not return null.
        warehsGroupSet = reportParam.getWarehsGroupSet();
        if (!warehsGroupSet.isEmpty()) {
            q.and("warehouse.group", "in", warehsGroupSet);
        }

        if (reportParam.getWarehouse() != null && reportParam.getWarehouse().size() > 0) {
            Set<Long> set = new HashSet<>(16);
            for (DynamicObject info : reportParam.getWarehouse()) {
                set.add(info.getDynamicObject("fbasedataid").getLong("id"));
            }
            q.and("warehouse", "in", set);
        }
        if (reportParam.getLocation() != null && reportParam.getLocation().size() > 0) {
            Set<Long> set = new HashSet<>(16);
            for (DynamicObject info : reportParam.getLocation()) {
                set.add(info.getDynamicObject("fbasedataid").getLong("id"));
            }
            q.and("location", "in", set);
        }

        /* 物料 */
        if (reportParam.getMaterialFrom() != null && reportParam.getMaterialFrom().size() > 0) {
            // With several materials selected, the filter matches their ids; with exactly one, its
            // number becomes the lower bound of a number range whose upper bound is getMaterialTo.
            // For example, from M001 and to M100 match numbers between M001 and M100 inclusive.
            if (reportParam.getMaterialFrom().size() > 1) {
                Set<Long> materialSet = new HashSet<Long>();
                for (DynamicObject materialFrom : reportParam.getMaterialFrom()) {
                    materialSet.add(materialFrom.getDynamicObject("fbasedataid").getLong("id"));
                }
                q.and("material", "in", materialSet);
            } else if (reportParam.getMaterialFrom().size() == 1) {
                q.and("material.number", ">=", reportParam.getMaterialFrom().get(0).getDynamicObject("fbasedataid").getString("number"));
            }
        }
        // The upper bound applies even when several materials were chosen by id, so both
        // conditions must hold.
        if (reportParam.getMaterialTo() != null) {
            q.and("material.number", "<=", reportParam.getMaterialTo().getString("number"));
        }
        /*物料分类*/
        if (reportParam.getMatcategory() != null && reportParam.getMatcategory().size() > 0) {
            // This is a second condition on material, ANDed with any material condition above, so
            // a row must satisfy both.
            q.and("material", "in", reportParam.getMaterialByMaterialCategory());
        }
        if (reportParam.getFilter_invType() != null && reportParam.getFilter_invType().size() > 0) {
            Set<Long> set = new HashSet<>(16);
            for (DynamicObject info : reportParam.getFilter_invType()) {
                set.add(info.getDynamicObject("fbasedataid").getLong("id"));
            }
            q.and("invtype", "in", set);
        }

        if (reportParam.getFilter_invStatus() != null && reportParam.getFilter_invStatus().size() > 0) {
            Set<Long> set = new HashSet<>(16);
            for (DynamicObject info : reportParam.getFilter_invStatus()) {
                set.add(info.getDynamicObject("fbasedataid").getLong("id"));
            }
            q.and("invstatus", "in", set);
        }
        return q;
    }
    
    /**
     * 获取期初余额过滤条件
     * @return
     */
    public static QFilter getPeriodBeginBalFilter(StockDiffDetailReportParam reportParam) {
        // Selects opening-balance rows: period 0, forward-amount inventory types, and a year/month
        // key inside the requested period range.
        QFilter q = new QFilter("invtype.isforwardamount", "=", true);

        q.and("period", "=", 0);
        
        // year*100+month packs year and month into one comparable number, so month 3 of a year Y
        // gives Y*100+3; the start and end period numbers must use the same encoding.
        q.and("year*100+month", ">=", reportParam.getFilter_startPeriodNumber());
        q.and("year*100+month", "<=", reportParam.getFilter_endPeriodNumber());

        q.and(QFilter.of("accounttype = 'D'"  ));

        /*设置均可获取的一些过滤条件*/
        QFilter filter4 = getFilter(reportParam);
        q.and(filter4);

        return q;
    }

    /**
     *
     * @param q
     * @param filter_ownertype 货主类型
     * @param filter_owner 货主
     * @param entityName 单据类型
     */
    private static void getOwnerFilter(QFilter q, String filter_ownertype, DynamicObjectCollection filter_owner, String entityName) {
        // An empty owner type adds no owner condition at all, even when owners were selected.
        if (StringUtils.isEmpty(filter_ownertype)) {
            return;
        }
        // Field prefix by entity: cost records keep owner fields under "entry.", adjustment and
        // initial bills under "entryentity.", and any other entity, such as "cal_balance", uses
        // header fields.
        String entry = "";
        if ("cal_costrecord".equals(entityName)) {
            entry = "entry.";
        } else if ("cal_costadjustbill".equals(entityName) || "cal_initbill".equals(entityName)) {
            entry = "entryentity.";
        }
        q.and(entry + "ownertype", "=", filter_ownertype);
        if (filter_owner != null && filter_owner.size() > 0) {
            Set<Object> set = new HashSet<Object>(8);
            for (DynamicObject info : filter_owner) {
                // Owners are collected by primary key value, so the set holds whatever key type
                // the basedata uses rather than longs.
                set.add(info.getDynamicObject("fbasedataid").getPkValue());
            }
            q.and(entry + "owner", "in", set);
        }
    }
    
    /**
     * 获取成本记录表中过滤条件
     * @return
     */
    public static QFilter getCostRecordFilter(StockDiffDetailReportParam reportParam) {
        // Cost records must not be split-created and must not be initial bills, and they must have
        // a bookdate inside the inclusive start–end range.
        QFilter q = new QFilter("issplitcreate", "=", false);

        /* 记账日期 */
        q.and("bookdate", ">=", reportParam.getFilter_startDate());
        q.and("bookdate", "<=", reportParam.getFilter_endDate());

        q.and("isinitbill", "=", false);
        // A row passes if its entry account type is 'D' or its cost account has standard cost
        // enabled.
        q.and(QFilter.of("entry.accounttype = 'D' or costaccount.enablestandardcost = '1'"));
        q.and("entry.invtype.isforwardamount", "=", true);
        
        // Business types listed by CommonSettingHelper.getNotUpdBalBizType are excluded from the
        // report.
        q.and("biztype", "not in", CommonSettingHelper.getNotUpdBalBizType());

        /*已审核的单据*/
        QFilter billStatusf = new QFilter("billstatus", "=", "C");
        q.and(billStatusf);
        return q;
    }
    
    /**
     * 将分布式数据集输出并读取为数据集
     * @param srcData
     * @return
     */
    public static DataSet createDataSet(ReportDataCtx ctx, DataSetX srcData) {
        // The output is built from the source row meta so that the read-back dataset has the same
        // columns.
        DataSetOutput resultSet = new DataSetOutput(srcData.getRowMeta());
        srcData.output(resultSet);
        // The id is taken before commit. It is then used after commit, once the job has run, to
        // read the produced data; the commit waits at most 60 minutes.
        String resultId = resultSet.getId();
        ctx.getCurrentJob().commit(60,TimeUnit.MINUTES);
        return ctx.getCurrentJob().readDataSet(resultId);
    }

    /**
     * 获取临时表中的select sql字符串
     *
     * @return
     */
    public static String getTempSelects(StockDiffDetailReportParam reportParam){

        // Same leading columns as getLeftSelects but without the period-end amounts, unitprice,
        // bill reference or ordering columns; dimension columns follow.
        StringBuilder select = new StringBuilder();
        select.append("year,period,bizdate,bookdate,audittime,isvoucher,");
        select.append("billno,calbilltype,billtype,");
        select.append("entryid,srcobject,difftype,createtype,billsrctype,currency,baseunit,");
        select.append("periodinqty,periodinamount,periodindifferamount,periodinstandardamount,");
        select.append("periodoutqty,periodoutamount,periodoutdifferamount,periodoutstandardamount,linetype");
        
        return setShowKeyColStr(reportParam, select);

    }

    /**
     * Mirrors getFilter for bill entries: entry-level fields carry the "entryentity." prefix, and
     * aux property and material category conditions are not applied.
     */
    public static QFilter getInitBillFilter(StockDiffDetailReportParam reportParam) {
        /* 账户 */
        QFilter q = new QFilter("costaccount", "in", reportParam.getCostaccountIdSet());
        /* 核算组织 */
        q.and("calorg", "in", reportParam.getCalorgIdSet());

        // The flag only picks the entity name passed to getOwnerFilter; both names map to the
        // "entryentity." prefix, so the resulting owner condition is the same either way.
        boolean newBalanceFlag = reportParam.isNewBalanceFlag();
        /* 货主类型 */
        if (reportParam.getOwnerFrom() != null && reportParam.getOwnerFrom().size() == 0) {
            if (newBalanceFlag) {
                getOwnerFilter(q, reportParam.getOwnertype(), null, "cal_costadjustbill");
            } else {
                getOwnerFilter(q, reportParam.getOwnertype(), null, "cal_initbill");
            }
        } else {
            if (newBalanceFlag) {
                getOwnerFilter(q, reportParam.getOwnertype(), reportParam.getOwnerFrom(), "cal_costadjustbill");
            } else {
                getOwnerFilter(q, reportParam.getOwnertype(), reportParam.getOwnerFrom(), "cal_initbill");
            }
        }

        if (reportParam.getStorageOrg() != null && reportParam.getStorageOrg().size() > 0) {
            Set<Long> set = new HashSet<>(16);
            for (DynamicObject info : reportParam.getStorageOrg()) {
                set.add(info.getDynamicObject("fbasedataid").getLong("id"));
            }
            q.and("entryentity.storageorgunit", "in", set);
        }
        
        /*仓库分组*/
        Set<Long> warehsGroupSet = new HashSet<Long>(8);
        warehsGroupSet = reportParam.getWarehsGroupSet();
        if (!warehsGroupSet.isEmpty()) {
            q.and("entryentity.warehouse.group", "in", warehsGroupSet);
        }

        if (reportParam.getWarehouse() != null && reportParam.getWarehouse().size() > 0) {
            Set<Long> set = new HashSet<>(16);
            for (DynamicObject info : reportParam.getWarehouse()) {
                set.add(info.getDynamicObject("fbasedataid").getLong("id"));
            }
            q.and("entryentity.warehouse", "in", set);
        }
        if (reportParam.getLocation() != null && reportParam.getLocation().size() > 0) {
            Set<Long> set = new HashSet<>(16);
            for (DynamicObject info : reportParam.getLocation()) {
                set.add(info.getDynamicObject("fbasedataid").getLong("id"));
            }
            q.and("entryentity.location", "in", set);
        }

        /* 物料 */
        if (reportParam.getMaterialFrom() != null && reportParam.getMaterialFrom().size() > 0) {
            if (reportParam.getMaterialFrom().size() > 1) {
                Set<Long> materialSet = new HashSet<Long>();
                for (DynamicObject materialFrom : reportParam.getMaterialFrom()) {
                    materialSet.add(materialFrom.getDynamicObject("fbasedataid").getLong("id"));
                }
                // Material ids are compared through "material.id" here, whereas getFilter compares
                // "material" directly.
                q.and("entryentity.material.id", "in", materialSet);
            } else if (reportParam.getMaterialFrom().size() == 1) {
                q.and("entryentity.material.number", ">=", reportParam.getMaterialFrom().get(0).getDynamicObject("fbasedataid").getString("number"));
            }
        }
        if (reportParam.getMaterialTo() != null) {
            q.and("entryentity.material.number", "<=", reportParam.getMaterialTo().getString("number"));
        }

        /* 算法适用范围 */
        if (reportParam.getMulcalrange() != null && reportParam.getMulcalrange().size() > 0) {
            Set<Long> calrangeIds = new HashSet<Long>();
            for (DynamicObject dynamicObject : reportParam.getMulcalrange()) {
                calrangeIds.add(dynamicObject.getDynamicObject("fbasedataid").getLong("id"));
            }
            q.and("entryentity.calrange", "in", calrangeIds);
        }

        if (reportParam.getFilter_invType() != null && reportParam.getFilter_invType().size() > 0) {
            Set<Long> set = new HashSet<>(16);
            for (DynamicObject info : reportParam.getFilter_invType()) {
                set.add(info.getDynamicObject("fbasedataid").getLong("id"));
            }
            q.and("entryentity.invtype", "in", set);
        }

        if (reportParam.getFilter_invStatus() != null && reportParam.getFilter_invStatus().size() > 0) {
            Set<Long> set = new HashSet<>(16);
            for (DynamicObject info : reportParam.getFilter_invStatus()) {
                set.add(info.getDynamicObject("fbasedataid").getLong("id"));
            }
            q.and("entryentity.invstatus", "in", set);
        }
        
        return q;
    }

    /**
     * 本年合计sql
     * @return
     * @Description 本年合计sql
     */
    public static String getYearTotalFinalSelects(StockDiffDetailReportParam reportParam) {

        // The localized label is written into the billtype column so the total row shows it in
        // place of a bill type.
        String s = ResManager.loadKDString("本年合计", "StockDetailRptQueryPlugin_16", "fi-cal-report");
        StringBuilder select = new StringBuilder();
        // Year-total rows get period 99 by default, or 0 when the sum row is placed at the top;
        // getFinalSelects maps 99 back to 0 in its output.
        int period = 99;
        boolean topSumRow = reportParam.isTopSumRow();
        if (topSumRow) {
            period = 0;
        }
        select.append("year as year,");
        select.append(period).append(" as period,");
        select.append(
                "null as bizdate,null as bookdate,null as audittime,'0' as isvoucher,");
        select.append("null as billno,null as calbilltype,'")
                .append(s)
                .append("' as billtype,currency,baseunit,");
        select
                .append("null as entryid,null as srcobject,'' as difftype,'' as createtype,'' as billsrctype,");
        select
                .append("periodinqty,periodinamount,periodindifferamount,periodinstandardamount,");
        select
                .append("periodoutqty,periodoutamount,periodoutdifferamount,periodoutstandardamount,");

        // The period-end difference is forced to 0 on the year total, unlike
        // getPeriodTotalFinalSelects, which passes periodenddifferamount through.
        select
        .append("periodendqty,periodendamount,0 as periodenddifferamount,periodendstandardamount,");
        
        select.append("0 as unitprice,");
        // linetype 1 marks summary rows. calorg, costaccount and material are selected here, which
        // is why setShowKeyColNullStr skips those three dimensions.
        select.append("0 as billid,null as bizentityobject,1 as linetype,calorg,costaccount,material");
        
        return setShowKeyColNullStr(reportParam, select);
    }

    /**
     * 本期合计sql
     * @return
     * @Description 本期合计sql
     */
    public static String getPeriodTotalFinalSelects(StockDiffDetailReportParam reportParam){
        // Same shape as the year total, but it keeps the source period and the real period-end
        // difference amount.
        String s = ResManager.loadKDString("本期合计", "StockDetailRptQueryPlugin_15", "fi-cal-report");
        StringBuilder select = new StringBuilder();
        select.append(
                "year as year,period as period,null as bizdate,null as bookdate,null as audittime,'0' as isvoucher,");
        select.append("null as billno,null as calbilltype,'")
                .append(s)
                .append("' as billtype,currency,baseunit,");
        select
                .append("null as entryid,null as srcobject,'' as difftype,'' as createtype,'' as billsrctype,");
        select
                .append("periodinqty,periodinamount,periodindifferamount,periodinstandardamount,");
        select
                .append("periodoutqty,periodoutamount,periodoutdifferamount,periodoutstandardamount,");
        select
                .append("periodendqty,periodendamount,periodenddifferamount,periodendstandardamount,");
        
        select.append("0 as unitprice,");
        select.append("0 as billid,null as bizentityobject,1 as linetype,calorg,costaccount,material");

        return setShowKeyColNullStr(reportParam, select);
    }

    /**
     * 获取成本记录查询的字段
     * @return
     * @Description 获取成本记录查询的字段
     */
    public static String getCostRecordDetailSelects(){
        // The same standardcost value fills both actualcost and standardcost. differ is left null,
        // and the row is tagged 'costrecord' so later steps can tell the source apart.
        StringBuilder select = new StringBuilder();
        select.append("entryid,costelement.number as costelementnumber,costelement.name as costelementname,costsubelement.number as costsubelementnumber,costsubelement.name as costsubelementname,");
        select.append("case when standardcost = null then 0 else standardcost end as actualcost,null as differ,");
        select.append("case when standardcost = null then 0 else standardcost end as standardcost,");
        select.append("'costrecord' as srcobject");
        return select.toString();
    }

    /**
     * Adjustment bill entries contribute only to differ, from adjustamt; actual and standard cost
     * are 0, and rows are tagged 'costadjustbill'.
     */
    public static String getCostAdjustDetailSelects(){
        StringBuilder select = new StringBuilder();
        select.append("entryid,costelement.number as costelementnumber,costelement.name as costelementname,costsubelement.number as costsubelementnumber,costsubelement.name as costsubelementname,");
        select.append("0 as actualcost,");
        select.append("case when adjustamt = null then 0 else adjustamt end as differ,0 as standardcost,");
        select.append("'costadjustbill' as srcobject");
        return select.toString();
    }

    /**
     * Reads sub-entry amounts raw as sub_adjustamt and ddiff_m, which
     * getExtCostdiffbillDetailSelects later splits into in/out columns; cost elements come back as
     * costelement and costsubelement rather than as number/name pairs.
     */
    public static String getCostDiffbillDetailSelects(){
        StringBuilder select = new StringBuilder();
        select.append("entryentity.id as entryid,entryentity.subentryentity.costelement as costelement,entryentity.subentryentity.costsubelement as costsubelement,");
        select.append("0 as actualcost,");
        select.append("entryentity.subentryentity.sub_adjustamt as sub_adjustamt,0 as standardcost,entryentity.subentryentity.ddiff_m as ddiff_m,");
        select.append("'stdcostdiffbill' as srcobject");
        return select.toString();
    }


    /**
     * 批量查询成本明细数据
     * @param ids 需要查询的成本明细ID集合
     * @param entityName 成本明细表名
     * @param selectFields 成本明细表查询的字段
     * @return 成本明细数据集
     */
    public static DataSet getDetailByBatch(Set<Object> ids, String entityName, String selectFields){

        // A null or empty id set still runs a query, with an always-false condition, so the caller
        // gets an empty dataset with the requested columns instead of null.
        if (ids == null || ids.size() < 1) {
            QFilter qFilter = QFilter.of("1 != 1");
            return QueryServiceHelper.queryDataSet(StockDiffDetailBplatReportUtil.class.getName(), entityName, selectFields,
                    new QFilter[] {qFilter}, null);
        }
        // Each batch becomes its own "entryid in" query and the results are unioned in batch
        // order; 150000 ids give two queries joined by one union.
        List<Set<Object>> balIdsArray = getBatchIdList(ids);
        DataSet detailDataSet = null;
        for (int arrayIndex = 0; arrayIndex < balIdsArray.size(); arrayIndex++) {

            QFilter qFilter = new QFilter("entryid", "in", balIdsArray.get(arrayIndex));
            DataSet currDetailDataSet = QueryServiceHelper.queryDataSet(StockDiffDetailBplatReportUtil.class.getName(), entityName, selectFields,
                    new QFilter[] {qFilter}, null);

            if (detailDataSet == null) {
                detailDataSet = currDetailDataSet;
            } else {
                detailDataSet = detailDataSet.union(currDetailDataSet);
            }
        }
        if (detailDataSet == null) {
            QFilter qFilter = QFilter.of("1 != 1");
            return QueryServiceHelper.queryDataSet(StockDiffDetailBplatReportUtil.class.getName(), entityName,
                    selectFields, new QFilter[] {qFilter}, null);
        }
        return detailDataSet;
    }


    /**
     * 将id集合分割为多个批次，每个批次最多BATCH_SIZE个id
     * @param ids 成本明细ID集合
     * @return 分解后成本明细ID集合
     */
    private static List<Set<Object>> getBatchIdList(Set<Object> ids) {
        // A new set is opened whenever the running index is a multiple of BATCH_SIZE, starting at
        // index 0. For example, 200001 ids yield sets of 100000, 100000 and 1, in the iteration
        // order of the input set.
        List<Set<Object>> balIdsArray = new ArrayList<Set<Object>>(16);
        Set<Object> balIds = null;
        long index = 0;
        for (Object id : ids) {
            if (index % BATCH_SIZE == 0) {
                balIds = new HashSet<>();
                balIdsArray.add(balIds);
            }
            if (balIds != null) {
                balIds.add(id);
            }
            index++;
        }
        return balIdsArray;
    }

    /**
     * 获取当前分步账中返回值中标记为 '0'（left）的字段集合
     * @return
     */
    public static String[] getLeftSelects(StockDiffDetailReportParam reportParam){

        // Left-side fields for combining with the detail data: the temporary columns plus
        // period-end amounts, unitprice, the bill reference and two ordering columns, followed by
        // the dimension columns.
        StringBuilder select = new StringBuilder();
        
        select.append("year,period,bizdate,bookdate,audittime,isvoucher,");
        select.append("billno,calbilltype,billtype,");
        select.append("entryid,srcobject,difftype,createtype,billsrctype,currency,baseunit,");
        select.append("periodinqty,periodinamount,periodindifferamount,periodinstandardamount,");
        select.append("periodoutqty,periodoutamount,periodoutdifferamount,periodoutstandardamount,");
        select.append("periodendqty,periodendamount,periodenddifferamount,periodendstandardamount,linetype,");
        select.append("unitprice,");
        select.append("billid,bizentityobject,");
        select.append("ordercol_second,ordercol_first");
        
        String resultStr = setShowKeyColStr(reportParam, select);

        // Splitting on commas turns each column, including the appended dimension columns, into
        // its own array element, so no entry may itself contain a comma.
        return resultStr.split(",");
    }

    /**
     * 获取当前分步账中返回值中标记为 '1'（right）的字段集合
     * @return
     */
    public static String[] getRightSelects(){
        // Right-side field names match the aliases produced by getCostRecordDetailSelects and
        // getCostAdjustDetailSelects.
        StringBuilder select = new StringBuilder();
        select.append("costelementnumber,costelementname,costsubelementnumber,costsubelementname,");
        select.append("actualcost,differ,standardcost");
        return select.toString().split(",");
    }

    /**
     * Carries sub_adjustamt and ddiff_m in place of differ, so the standard cost difference bill
     * expressions can use both amounts.
     */
    public static String[] getDiffRightSelects(){
        StringBuilder select = new StringBuilder();
        select.append("costelementnumber,costelementname,costsubelementnumber,costsubelementname,");
        select.append("actualcost,sub_adjustamt,ddiff_m,standardcost");
        return select.toString().split(",");
    }
    /**
     * 成本调整单明细select字段
     * @param reportParam
     * @return
     */
    public static String[] getExtAdjustDetailSelects(StockDiffDetailReportParam reportParam){
        // Routes each adjustment amount into the in or out columns by calbilltype. For IN with
        // difftype 'B' and differ 5, the result is amount 5, difference 0 and standard 5. For
        // another non-'M' type, it is amount 5, difference 5 and standard 0.
        StringBuilder select = new StringBuilder();

        select.append("year,period,bizdate,bookdate,audittime,isvoucher,");
        select.append("billno,calbilltype,billtype,");
        select.append("entryid,srcobject,difftype,createtype,billsrctype,currency,baseunit,");
        select.append("0 as periodinqty,case when calbilltype = 'IN' AND difftype != 'M' then differ ");
        select.append("when calbilltype = 'IN' AND difftype = 'M' and createtype != 'C1' then differ else 0 end as periodinamount,");
        select.append("case when calbilltype = 'IN' and difftype <> 'B' AND difftype != 'M' then differ ");
        // For difftype 'M', the whole differ goes to the difference column; with createtype 'C1'
        // and differ 10 this gives amount 0, difference 10 and standard -10, and without 'C1' it
        // gives amount 10, difference 10 and standard 0.
        select.append(" when calbilltype = 'IN' AND difftype = 'M' then differ else 0 end as periodindifferamount,");
        select.append("case when calbilltype = 'IN' and difftype = 'B' AND difftype != 'M' then differ ");
        select.append(" when calbilltype = 'IN' and difftype = 'M' and createtype = 'C1' then (0-differ)  else 0 end as periodinstandardamount,");
        select.append("0 as periodoutqty, case when calbilltype = 'OUT' AND difftype != 'M' then differ ");
        select.append("when calbilltype = 'OUT' AND difftype = 'M' and createtype != 'C1' then differ else 0 end as periodoutamount,");
        select.append("case when calbilltype = 'OUT' and difftype <> 'B' AND difftype != 'M' then differ ");
        select.append(" when calbilltype = 'OUT' AND difftype = 'M' then differ else 0 end as periodoutdifferamount,");
        select.append("case when calbilltype = 'OUT' and difftype = 'B' AND difftype != 'M' then differ ");
        select.append(" when calbilltype = 'OUT' and difftype = 'M' and createtype = 'C1' then (0-differ)  else 0 end as periodoutstandardamount,");
        // Adjustments move no quantity and no period-end values, so those columns are 0.
        // ordercol_second 2 and ordercol_first 0 are fixed ordering keys for these detail rows.
        select.append("0 as periodendqty,0 as periodendamount,0 as periodenddifferamount,0 as periodendstandardamount,linetype,");
        select.append("unitprice,");
        select.append("billid,bizentityobject,");
        select.append("2 as ordercol_second, 0 as ordercol_first,");
        select.append("costelementnumber,costelementname,costsubelementnumber,costsubelementname");
        String resultStr = setShowKeyColStr(reportParam, select);
        return resultStr.split(",");
    }


    /**
     *  标准成本差异单
     * @param reportParam
     * @return
     */
    public static String[] getExtCostdiffbillDetailSelects(StockDiffDetailReportParam reportParam){
        // Each element of the returned array is a complete expression with its alias. The case
        // expressions therefore contain no commas, so splitting on commas keeps them intact.
        StringBuilder select = new StringBuilder();

        select.append("year,period,bizdate,bookdate,audittime,isvoucher,");
        select.append("billno,calbilltype,billtype,");
        select.append("entryid,srcobject,difftype,createtype,billsrctype,currency,baseunit,");
        // For IN rows with sub_adjustamt 8 and ddiff_m 3: without createtype 'C1', the amounts are
        // 3, difference 8 and standard 0; with 'C1', the amount is 8-3=5, difference 8 and
        // standard -3. OUT rows follow the same rules in the out columns.
        select.append("0 as periodinqty,case when calbilltype = 'IN' AND createtype != 'C1' then ddiff_m ");
        select.append("when calbilltype = 'IN' then (sub_adjustamt-ddiff_m) else 0 end as periodinamount,");
        select.append("case when calbilltype = 'IN' then sub_adjustamt else 0 end as periodindifferamount,");
        select.append("case when calbilltype = 'IN' and createtype = 'C1' then (0-ddiff_m)  else 0 end as periodinstandardamount,");
        select.append("0 as periodoutqty, case when calbilltype = 'OUT' AND createtype != 'C1' then ddiff_m ");
        select.append("when calbilltype = 'OUT' then (sub_adjustamt-ddiff_m) else 0 end as periodoutamount,");
        select.append("case when calbilltype = 'OUT' then sub_adjustamt else 0 end as periodoutdifferamount,");
        select.append("case when calbilltype = 'OUT' and createtype = 'C1' then (0-ddiff_m)  else 0 end as periodoutstandardamount,");
        select.append("0 as periodendqty,0 as periodendamount,0 as periodenddifferamount,0 as periodendstandardamount,linetype,");
        select.append("unitprice,");
        select.append("billid,bizentityobject,");
        select.append("2 as ordercol_second, 0 as ordercol_first,");
        select.append("costelementnumber,costelementname,costsubelementnumber,costsubelementname");

        String resultStr = setShowKeyColStr(reportParam, select);

        return resultStr.split(",");
    }

    /**
     *  成本记录表
     * @param reportParam 报表参数
     * @return 字段名数组
     */
    public static String[] getExtCostRecordDetailSelects(StockDiffDetailReportParam reportParam){

        StringBuilder select = new StringBuilder();

        select.append("year,period,bizdate,bookdate,audittime,isvoucher,");
        select.append("billno,calbilltype,billtype,");
        select.append("entryid,srcobject,difftype,createtype,billsrctype,currency,baseunit,");
        // Cost record rows put actualcost into the amount column and standardcost into the
        // standard column of the in or out side; difference, quantity and period-end columns are
        // 0.
        select.append("0 as periodinqty,case when calbilltype = 'IN' then actualcost else 0 end as periodinamount,");
        select.append("0 as periodindifferamount,case when calbilltype = 'IN' then standardcost else 0 end as periodinstandardamount,");
        select.append("0 as periodoutqty,case when calbilltype = 'OUT' then actualcost else 0 end as periodoutamount,");
        select.append("0 as periodoutdifferamount,case when calbilltype = 'OUT' then standardcost else 0 end as periodoutstandardamount,");
        select.append("0 as periodendqty,0 as periodendamount,0 as periodenddifferamount,0 as periodendstandardamount,linetype,");
        select.append("unitprice,");
        select.append("billid,bizentityobject,");
        select.append("2 as ordercol_second, 0 as ordercol_first,");
        select.append("costelementnumber,costelementname,costsubelementnumber,costsubelementname");

        String resultStr = setShowKeyColStr(reportParam, select);

        return resultStr.split(",");
    }

    /**
     * 获取最终结果集的select sql字符串
     * @return
     * @Description  获取最终结果集的select sql字符串
     */
    public static String getFinalSelects(StockDiffDetailReportParam reportParam) {

        StringBuilder select = new StringBuilder();
        select.append(
                "year,case when period = 99 then 0 else period end as period,bizdate,bookdate,audittime,isvoucher,");
        select.append("billno,calbilltype,billtype,");
        select
        .append("periodinqty,periodinamount,periodindifferamount,periodinstandardamount,");
        select
        .append("periodoutqty,periodoutamount,periodoutdifferamount,periodoutstandardamount,");

        select
        .append("periodendqty,periodendamount,periodenddifferamount,periodendstandardamount,");
        //单位成本
        select.append(getPriceSelect("periodinstandardamount","periodinqty")).append(" as periodinprice,");
        select.append(getPriceSelect("periodoutstandardamount","periodoutqty")).append(" as periodoutprice,");
        // The end price ignores unitprice; periodendstandardamount 300 with quantity 6 gives 50,
        // and quantity 0 gives 0.
        select.append(getEndPriceSelect("periodendstandardamount", "periodendqty")).append(" as periodendprice,");

        select.append("currency,baseunit,");
        boolean showdetail = reportParam.isShowdetail();
        boolean onlyShowSumRow = reportParam.isOnlyShowSumRow();
        // Cost element columns are selected only when details are shown and not only sum rows, so
        // the source must contain them in exactly that case.
        if (showdetail && !onlyShowSumRow) {
            select.append(
                    "costelementnumber,costelementname,costsubelementnumber,costsubelementname,");
        }
        select.append("billid,bizentityobject,linetype");
        
        return setShowKeyColStr(reportParam, select);
    }

    /*
     * 获取最终期末单位成本
     * */
    private static String getEndPriceSelect(String amount,String qty){
        // Unlike getPriceSelect, this needs no unitprice column and guards only against a zero
        // quantity.
        return "case when  "+qty+" = 0 then 0 else "
                + amount + "/" + qty +" end ";
    }


    /**
     * @Description 获取创建方式
     * @param type 创建方式
     * @return 创建方式
     */
    public static String getCreateTypeStr(String type, List<ValueMapItem> propComboItems, String entityName) {

        // The fallback label is kept when no combo item matches. type must be non-null because
        // equals is called on it.
        String title = ResManager.loadKDString("未知的创建类型",
                "StockDifferDetailRptQueryPlugin_2", "fi-cal-report");
        // The loop does not stop at the first match, so with duplicate values the last matching
        // item's name wins.
        for (ValueMapItem valueMapItem : propComboItems) {
            String value = valueMapItem.getValue();
            if (type.equals(value)) {
                title = valueMapItem.getName().toString();
            }
        }

        String createTypeName = null;
        // Only "cal_stdcostdiffbill" uses the standard cost difference template; every other
        // entity name gets the adjustment bill template.
        if ("cal_stdcostdiffbill".equals(entityName)){
            createTypeName = ResManager.loadKDString("标准成本差异单(%1$s)", "StockDifferDetailRptQueryPlugin_4",
                    "fi-cal-report");
        }else {
            createTypeName = ResManager.loadKDString("成本调整单(%1$s)", "StockDifferDetailRptQueryPlugin_3",
                    "fi-cal-report");
        }

        // The label replaces %1$s in the chosen template.
        return String.format(createTypeName, title);
    }

    /**
     * 设置展示的自定义维度列
     * @param reportParam
     * @param select
     * @return
     */
    private static String setShowKeyColStr(StockDiffDetailReportParam reportParam, StringBuilder select) {
        // Each dimension is appended as ",column", so the incoming select must not already end
        // with a comma.
        Set<String> showKeyColSet = reportParam.getShowKeyColSet();
        for (String showKeyCol : showKeyColSet) {
            select.append(",");
            select.append(showKeyCol);
        }
        // This copies the whole builder and is equivalent to toString.
        return select.substring(0, select.length());
    }

    /**
     * 设置展示的自定义维度列为null
     * @param reportParam
     * @param select
     * @return
     */
    private static String setShowKeyColNullStr(StockDiffDetailReportParam reportParam, StringBuilder select) {
        // Summary rows have no real dimension values, so each dimension gets a typed placeholder
        // that keeps the column list aligned with detail rows.
        Set<String> showKeyColSet = reportParam.getShowKeyColSet();
        Map<String, IDataEntityProperty> dataTypeMap = reportParam.getDataEntityPropertyMap();
        for (String showKeyCol : showKeyColSet) {
            // These three are already selected as real columns by both total builders, so adding a
            // placeholder would duplicate them.
            if ("calorg".equals(showKeyCol) || "costaccount".equals(showKeyCol) || "material".equals(showKeyCol)) {
                continue;
            }
            select.append(",");
            IDataEntityProperty dataProperty = dataTypeMap.get(showKeyCol);
            // A dimension with no known property becomes null. Basedata becomes 0, which fits long
            // ids; text and ownertype become null; any other type becomes 0.
            if (dataProperty == null) {
                select.append("null as ").append(showKeyCol);
                continue;
            }
            if (dataProperty instanceof BasedataProp) {
                select.append("0 as ");
                select.append(showKeyCol);
            } else if (dataProperty instanceof TextProp) {
                select.append("null as ");
                select.append(showKeyCol);
            } else if ("ownertype".equals(showKeyCol)) {
                select.append("null as ");
                select.append(showKeyCol);
            } else {
                select.append("0 as ");
                select.append(showKeyCol);
            }
        }
        return select.substring(0, select.length());
    }

    /**
     * 描述 设置展示的自定义维度列新字段与值
     * @param reportParam
     * @param newDifffields
     * @param fieldsDiffValues
     */
    public static void setNewDifffieldsValues(StockDiffDetailReportParam reportParam,List<Field> newDifffields,List<Object> fieldsDiffValues) {
        // Fills two parallel lists, where field i has default value i; both lists are appended to,
        // not cleared. Types follow setShowKeyColNullStr: basedata and other types are Long 0,
        // while text and ownertype are String null.
        Set<String> showKeyColSet = reportParam.getShowKeyColSet();
        Map<String, IDataEntityProperty> dataTypeMap = reportParam.getDataEntityPropertyMap();
        for (String showKeyCol : showKeyColSet) {
            IDataEntityProperty dataProperty = dataTypeMap.get(showKeyCol);
            // Unlike setShowKeyColNullStr, a dimension without a property is skipped entirely
            // here. calorg, costaccount and material are not excluded.
            if (dataProperty == null) {
                continue;
            }
            if (dataProperty instanceof BasedataProp) {
                newDifffields.add(new Field(showKeyCol, DataType.LongType ));
                fieldsDiffValues.add(0L);
            } else if (dataProperty instanceof TextProp) {
                newDifffields.add(new Field(showKeyCol, DataType.StringType));
                fieldsDiffValues.add(null);
            } else if ("ownertype".equals(showKeyCol)) {
                newDifffields.add(new Field(showKeyCol, DataType.StringType));
                fieldsDiffValues.add(null);
            } else {
                newDifffields.add(new Field(showKeyCol, DataType.LongType));
                fieldsDiffValues.add(0L);
            }
        }
    }
}
