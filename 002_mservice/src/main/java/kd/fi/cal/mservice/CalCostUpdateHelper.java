/*
 * Turns standard-cost price changes into saved and audited cost update apply bills. updateCost
 * builds a filter string from each input map and loads the balance rows with non-zero quantity for
 * every active cost type organization. It then groups those rows by accounting org, cost account,
 * currency and precision, and writes one entry for each matching balance whose recomputed amount
 * changes. Bills are split when their entry count reaches a per-org maximum, then all of them are
 * saved and audited in one transaction. createNewBill reads the bookdate and srcbillid fields that
 * the input loop sets, so bills can only be created after that loop.
 */
package kd.fi.cal.mservice;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.input.OrmInput;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.param.AppParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.helper.BillNoHelper;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.CostUpdateApplyBillAuditHelper;
import kd.fi.cal.common.helper.ParamsHelper;
import kd.fi.cal.common.util.CommonUtils;
import kd.fi.cal.common.util.DateUtils;

/**
 * @Description 标准成本期末余额更新
 */
public class CalCostUpdateHelper {
    private static final Log logger = LogFactory.getLog(CalCostUpdateHelper.class);
    /**
     * Selects which cost type organization records decide the accounting orgs and cost accounts
     * searched.
     */
    private Long costTypeId = 0L;
    // 集合成员： Map<String, Object>
    private Set<Map<String, Object>> maps = null;
    /**
     * Evaluated once per instance, this picks the balance entity and field names read in
     * updateCost.
     */
    private boolean isNewBalance = CalBalanceModelHelper.isNewBalance();
    /**
     * Suffix for fallback bill numbers. It is reset at the start of each updateCost run and
     * incremented per fallback number, so numbers made in the same millisecond still differ.
     */
    private int billNoSeq = 0;
    /**
     * Overwritten by every input map that carries an updatebillid, so the last such map in the
     * set's iteration order wins, and every created bill shares this value.
     */
    private Long srcbillid = 0L;
    /**
     * Start of day of the last non-null effectdate among the maps, otherwise today's start; used
     * as both bizdate and bookdate of every bill.
     */
    private Date bookdate = null;

    public CalCostUpdateHelper(Long costTypeId, Set<Map<String, Object>> maps) {
        this.costTypeId = costTypeId;
        this.maps = maps;
        logger.info("标准成本更新服务传入参数成本类型：" + costTypeId + "maps:" + maps);
    }

    /**
     * Returns a map whose "result" is "1" when bills were saved or there was nothing to do, and
     * "0" when saving or auditing threw. The early returns put only "result", without "msg".
     */
    public Map<String, Object> updateCost() {
        billNoSeq = 0;
        String result = "1";
        String msg = "";
        // Keys are the filter strings built below, so two maps with identical dimensions collapse
        // into one key, and the later map's prices replace the earlier ones.
        Set<String> filters = new HashSet<>(maps.size());
        Set<Object> materials = new HashSet<Object>(maps.size());
        Map<String, BigDecimal> oldPriceMap = new HashMap<String, BigDecimal>(maps.size());
        Map<String, BigDecimal> newPriceMap = new HashMap<String, BigDecimal>(maps.size());
        Map<String, Object> resultMap = new HashMap<>();
        for (Map<String, Object> map : maps) {
            logger.info("------------标准成本更新服务传入参数map：" + map);
            Object material = map.get("materialid");
            QFilter q = new QFilter("material", "=", material);
            for (Map.Entry<String, Object> entryValue : map.entrySet()) {
                String key = entryValue.getKey();
                Object value = entryValue.getValue();
                // materialid is already the first condition, and null values add no condition at
                // all.
                if ("materialid".equals(key) || null == value)
                    continue;
                // These keys carry prices, the date and the source id rather than balance
                // dimensions, so they never enter the filter.
                if ("oldprice".equals(key) || "newprice".equals(key) ||
                        "effectdate".equals(key) || "updatebillid".equals(key))
                    continue;
                if ("elementid".equals(key))
                    q.and("costelement", "=", value);
                else if ("subelementid".equals(key))
                    q.and("costsubelement", "=", value);
                else if ("matverisoinid".equals(key)) {
                    // Only a Long zero counts as absent; an Integer 0 would still add a condition.
                    if (!value.equals(0L))
                        q.and("mversion", "=", value);
                } else if ("auxpropid".equals(key)) {
                    if (!value.equals(0L))
                        q.and("assist", "=", value);
                } else if (value instanceof Long) {
                    // Any other Long key is used directly as the balance field name, with zero
                    // meaning no condition.
                    if (!value.equals(0L))
                        q.and(key, "=", value);
                } else if (!StringUtils.isEmpty(String.valueOf(value))) {
                    // Non-Long values join the filter whenever their string form is non-empty.
                    q.and(key, "=", value);
                }
            }
            // The filter text serves both as the price-map key and, after quote removal, as the
            // dataset where expression applied to balance rows later.
            String key = q.toString();
            logger.info("CalCostUpdateHelper updateCost key：" + key);
            filters.add(key);
            materials.add(material);
            // Prices must be BigDecimal or the casts throw; they are later multiplied by each
            // matched balance quantity.
            oldPriceMap.put(key, (BigDecimal) map.get("oldprice"));
            newPriceMap.put(key, (BigDecimal) map.get("newprice"));
            Object updateBillId = map.get("updatebillid");
            // A String id must be numeric, or Long.valueOf throws NumberFormatException.
            if (updateBillId instanceof String)
                srcbillid = Long.valueOf((String) updateBillId);
            else if (updateBillId instanceof Long)
                srcbillid = (Long) updateBillId;
            Date effectdate = (Date) map.get("effectdate");
            if (effectdate != null)
                bookdate = DateUtils.getDayStartTime(effectdate);
        }
        if (bookdate == null)
            bookdate = DateUtils.getDayStartTime(TimeServiceHelper.now());
        // Aliases give both balance models the same column names (periodendqty, costelement,
        // periodendstandardcost), so the loop below needs no model branch.
        String entityName = "cal_balance_subentity";
        String selectFields = "id,calorg,costaccount,calpolicy.currency as currency,calpolicy.currency.amtprecision as amtprecision,material,mversion,storageorgunit,"
                + "assist,lot,baseunit,ownertype,owner,warehouse,location,project,configuredcode,tracknumber,invtype,invstatus,periodendqty,entryentity.costelement as costelement,entryentity.costsubelement as costsubelement,"
                + "entryentity.sub_periodendstandardcost as periodendstandardcost";
        if (isNewBalance) {
            entityName = "cal_bal";
            selectFields = "id,calorg,costaccount,calpolicy.currency as currency,calpolicy.currency.amtprecision as amtprecision,material,mversion,storageorgunit,"
                    + "assist,lot,baseunit,ownertype,owner,warehouse,location,project,configuredcode,tracknumber,invtype,invstatus,baseqty_bal as periodendqty,"
                    + "costelement,costsubelement,standardcost_bal as periodendstandardcost";
        }
        QFilter baseFilter = new QFilter("material", "in", materials);
        // Only balance rows with endperiod 999999 and a non-zero quantity are read.
        baseFilter.and("endperiod", "=", 999999);
        if (isNewBalance)
            baseFilter.and("baseqty_bal", "!=", 0);
        else
            baseFilter.and("periodendqty", "!=", 0);
        baseFilter.and("accounttype", "=", "D");
        baseFilter.and("invtype.isforwardamount", "=", true);

        Date nowTime = TimeServiceHelper.now();
        List<OrmInput> billIOs = null;
        // Active records are status "1" with effectdate <= now < invaliddate; this uses the
        // current time, not bookdate.
        QFilter costtypeorgFilter = new QFilter("costtype", "=", costTypeId);
        costtypeorgFilter.and("bizstatus", "=", "1");
        costtypeorgFilter.and("effectdate", "<=", nowTime);
        costtypeorgFilter.and("invaliddate", ">", nowTime);
        DynamicObject[] infos = BusinessDataServiceHelper.load("cal_bd_costtypeorg",
                "costaccount,calorg,storageorgunit", costtypeorgFilter.toArray());
        // With no active cost type organization there is nothing to update, and the run counts as
        // success.
        if (null == infos || infos.length <= 0) {
            resultMap.put("result", result);
            return resultMap;
        }
        billIOs = new ArrayList<OrmInput>(infos.length);
        for (DynamicObject info : infos) {
            DynamicObject costaccount = info.getDynamicObject("costaccount");
            DynamicObject calorg = info.getDynamicObject("calorg");
            QFilter infoQFilter = new QFilter("costaccount", "=", costaccount.getPkValue());
            Long calorgid =calorg.getLong("id");
            // With multi-factory accounting, rows are matched by storage org instead of accounting
            // org. If no storage org is set, only cost account plus the base filter apply.
            boolean multifactoryaccountFlag = ParamsHelper.getMultifactoryaccountByCalOrg(calorgid);
            if (!multifactoryaccountFlag) {
                infoQFilter.and("calorg", "=", calorg.getPkValue());
            } else {
                DynamicObject storageorg = info.getDynamicObject("storageorgunit");
                if (storageorg != null)
                    infoQFilter.and("storageorgunit", "=", storageorg.getPkValue());
            }
            infoQFilter.and(baseFilter);
            // One ORM input is built per cost type organization; they are combined into a single
            // dataset below.
            OrmInput billIO = new OrmInput(this.getClass().getName(), entityName, selectFields,
                    new QFilter[]{infoQFilter});
            billIOs.add(billIO);
        }

        Algo algo = Algo.create(this.getClass().getName());
        DataSet balanceDataSet = algo.createDataSet(billIOs.toArray(new OrmInput[billIOs.size()]));
       Set<Object> balIds = new HashSet<>();
       // Iterates a copy so that balanceDataSet stays available for the later copies.
       DataSet tempDataSet = balanceDataSet.copy();
       for(Row row : tempDataSet) {
           balIds.add(row.get("id"));
       }
       if(balIds.isEmpty()) {
           resultMap.put("result", "1");
           return resultMap;
       }

        // Each distinct calorg, costaccount, currency and amtprecision combination starts at least
        // one bill.
        DataSet headDataSet = balanceDataSet.copy().groupBy(new String[]{"calorg", "costaccount", "currency", "amtprecision"}).finish();
        // 按生成条数创建单据
        Set<DynamicObject> costUpadateApplyBills = new HashSet<>();
        for (Row row : headDataSet) {
            Long calorg = Long.valueOf(row.getString("calorg"));
            AppParam  appParam = new AppParam("/KIUHEXROK3D", calorg);
            appParam.setViewType(OrgViewTypeEnum.IS_ACCOUNTING.getViewType());
            // Caps the number of entries per bill for this accounting org.
            int size = (Integer) SystemParamServiceHelper.loadAppParameterFromCache(appParam, "maxnumberentries");
            Object costaccount = row.get("costaccount");
            int amtprecision = row.getInteger("amtprecision");
            DynamicObject costUpdateApplyBill = createNewBill(row);
            DynamicObjectCollection entry = costUpdateApplyBill.getDynamicObjectCollection("entryentity");
            //筛选aaccount相同  的作为数据源
            tempDataSet = balanceDataSet.copy().where("costaccount==" + costaccount.toString());
            for (String filterKey : filters) {
                // Removing single quotes turns the QFilter text into an expression the dataset
                // where clause accepts.
                DataSet entryDataset = tempDataSet.copy().where(filterKey.replaceAll("'", ""));
                BigDecimal oldPrice = oldPriceMap.get(filterKey);
                BigDecimal newPrice = newPriceMap.get(filterKey);

                // seq restarts at 1 for every filter key and keeps counting across a bill split.
                int seq = 1;
                for (Row balRow : entryDataset) {
                    // The check runs before an entry is added. With size 2, the third qualifying
                    // row starts a new bill built from the same group row, and the full bill is
                    // stored.
                    if (entry.size() >= size) {
                        costUpadateApplyBills.add(costUpdateApplyBill);
                        costUpdateApplyBill = createNewBill(row);
                        entry = costUpdateApplyBill.getDynamicObjectCollection("entryentity");
                    }
                    BigDecimal qty = balRow.getBigDecimal("periodendqty");
                    // Example: qty 10, old price 2.345, new price 2.5, precision 2 gives oldAmt
                    // 23.45, newAmt 25.00 and costdiff 1.55.
                    BigDecimal oldAmt = qty.multiply(oldPrice).setScale(amtprecision, RoundingMode.HALF_UP);
                    BigDecimal newAmt = qty.multiply(newPrice).setScale(amtprecision, RoundingMode.HALF_UP);
                    BigDecimal costdiff = newAmt.subtract(oldAmt);
                    // Rows whose rounded amounts are equal produce no entry and do not advance
                    // seq.
                    if (costdiff.compareTo(BigDecimal.ZERO) == 0)
                        continue;

                    DynamicObject entryInfo = entry.addNew();
                    entryInfo.set("seq", seq);
                    entryInfo.set("storageorgunit", balRow.get("storageorgunit"));
                    entryInfo.set("material", balRow.get("material"));
                    entryInfo.set("mversion", balRow.get("mversion"));
                    entryInfo.set("assist", balRow.get("assist"));
                    entryInfo.set("lot", balRow.get("lot"));
                    entryInfo.set("baseunit", balRow.get("baseunit"));

                    // The entry records old and new unit cost and amount, so the audit step can
                    // apply the difference.
                    entryInfo.set("baseqty", qty);
                    entryInfo.set("unitcost", oldPrice);
                    entryInfo.set("cost", oldAmt);
                    entryInfo.set("newunitcost", newPrice);
                    entryInfo.set("newcost", newAmt);
                    entryInfo.set("costdiff", costdiff);

                    entryInfo.set("ownertype", balRow.get("ownertype"));
                    entryInfo.set("owner", balRow.get("owner"));
                    entryInfo.set("project", balRow.get("project"));
                    entryInfo.set("configuredcode", balRow.get("configuredcode"));
                    entryInfo.set("warehouse", balRow.get("warehouse"));
                    entryInfo.set("location", balRow.get("location"));
                    entryInfo.set("tracknumber", balRow.get("tracknumber"));
                    entryInfo.set("invtype", balRow.get("invtype"));
                    entryInfo.set("invstatus", balRow.get("invstatus"));
                    entryInfo.set("costelement", balRow.get("costelement"));
                    entryInfo.set("costsubelement", balRow.get("costsubelement"));

                    seq++;
                }
            }
            // Only bills with entries are kept, so a bill created by a split whose later rows all
            // had zero difference is dropped.
            if (entry.size() > 0)
                costUpadateApplyBills.add(costUpdateApplyBill);
        }
        if (!costUpadateApplyBills.isEmpty()) {
            // Saving and auditing share one transaction. Any exception marks it for rollback, so
            // no bill from this run persists, and the error text is put into "msg".
            try (TXHandle txHandle = TX.required()) {
                try {
                    DynamicObject[] bills = SaveServiceHelper.save(costUpadateApplyBills.toArray(new DynamicObject[]{}));
                    Set<Object> billids = new HashSet<>(bills.length);
                    for (DynamicObject dynamicObject : bills) {
                        billids.add(dynamicObject.getPkValue());
                    }
                    MainEntityType updateApplyEntityType =
                            MetadataServiceHelper.getDataEntityType("cal_costupdateapplybill");
                    // Saved bills are reloaded by primary key with the full entity type before
                    // being passed to the audit helper.
                    bills = BusinessDataServiceHelper.load(billids.toArray(), updateApplyEntityType);
                    new CostUpdateApplyBillAuditHelper().exeAudit(bills);
                } catch (Exception ex) {
                    result = "0";
                    logger.error("成本更新失败", ex);
                    txHandle.markRollback();
                    msg = CommonUtils.getLogMessage(ex, 240);
                }
            }
        }

        resultMap.put("result", result);
        resultMap.put("msg", msg);
        return resultMap;
    }

    /**
     * Builds an unsaved bill header from a group row; the entry collection is filled by the
     * caller.
     */
    private DynamicObject createNewBill(Row row) {
        final Object calorg = row.get("calorg");
        final Object costaccount = row.get("costaccount");
        final Object currency = row.get("currency");

        String billNo = new BillNoHelper().getBillNo("cal_costupdateapplybill");
        if (StringUtils.isEmpty(billNo)) {
            // Fallback number, for example with millis 1234567890123 and seq 0: "CBGXSQ" +
            // "34567890123" + "0".
            billNo = "CBGXSQ" + String.valueOf(System.currentTimeMillis()).substring(2) + billNoSeq++;
        }

        DynamicObject costUpdateApplyBill = BusinessDataServiceHelper.newDynamicObject("cal_costupdateapplybill");
        costUpdateApplyBill.set("billno", billNo);
        costUpdateApplyBill.set("bizdate", bookdate);
        costUpdateApplyBill.set("bookdate", bookdate);
        costUpdateApplyBill.set("calorg", calorg);
        costUpdateApplyBill.set("costaccount", costaccount);
        costUpdateApplyBill.set("currency", currency);
        costUpdateApplyBill.set("billstatus", "C");
        costUpdateApplyBill.set("srcsys", "B");
        costUpdateApplyBill.set("sumtype", "A");

        // The current user is set as creator, modifier and auditor; each timestamp comes from a
        // separate now() call.
        costUpdateApplyBill.set("creator", RequestContext.get().getUserId());
        costUpdateApplyBill.set("createtime", TimeServiceHelper.now());
        costUpdateApplyBill.set("modifier", RequestContext.get().getUserId());
        costUpdateApplyBill.set("modifytime", TimeServiceHelper.now());
        costUpdateApplyBill.set("auditor", RequestContext.get().getUserId());
        costUpdateApplyBill.set("auditdate", TimeServiceHelper.now());
        // Every bill points back to the same source entity and to the source id taken from the
        // input maps.
        costUpdateApplyBill.set("srcbillentity", "cad_costupdateestablished");
        costUpdateApplyBill.set("srcbillid", srcbillid);
        return costUpdateApplyBill;
    }

}
