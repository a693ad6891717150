/*
 * Overwrites the cost figures on cost record entries from outside input, and reads them back.
 * updateCostByCostSubElement takes price and cost lines per sub-element, keyed by cost account and
 * business bill entry, and rejects entries that fail a set of checks. It builds one CostInfo
 * accumulator per entry, spreads each root entry's cost over its split-created children by
 * quantity, then writes entries and detail rows with batched SQL in a new transaction and
 * refreshes balances. updateRecordCost instead maps business bill fields through enabled cal bill
 * rules onto the cal bill, then recalculates material, fee and process cost on the matching cost
 * records, converting currency where needed, saves them and syncs their detail rows. getRecordCost
 * queries those cost columns back, and the instance fields serve as caches and working state for
 * the private helpers of one call.
 */
package kd.fi.cal.mservice;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.fi.cal.business.balance.BalanceCalculator;
import kd.fi.cal.business.balance.BalanceOpInvoker;
import kd.fi.cal.business.balance.BalanceSourceEnum;
import kd.fi.cal.business.process.inner.CalBillInfo;
import kd.fi.cal.common.enums.AccountTypeEnum;
import kd.fi.cal.common.enums.CostPriceSourceTypeEnum;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.CalCustomEventCallHelper;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.helper.CostElementHelper;
import kd.fi.cal.common.helper.IDGenerator;
import kd.fi.cal.common.helper.MulCalBillSyncRuleHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.util.CommonUtils;
import kd.fi.cal.mservice.api.CostRecordCostUpdateService;

/**
 * The mutable fields below are filled and read during an update call and nothing in the class
 * resets them, so results from earlier calls on the same instance stay in costUpdateInfoMap and
 * rootToLeaf and are written again by later updates.
 */
public class CostRecordCostUpdator implements CostRecordCostUpdateService {
    private static Log logger = LogFactory.getLog(CostRecordCostUpdator.class);
    /**
     * Keys read from each parameter map given to updateCostByCostSubElement; the method looks them
     * up with literal strings that have the same text, so a rename must touch both places.
     * costinfo holds a list of maps carrying the costsubelement, price, cost and outsourcetype
     * keys.
     */
    private static final String PARAMKEY_COSTACCOUNT = "costaccount";
    private static final String PARAMKEY_BIZBILLENTRYID = "bizbillentryid";
    private static final String PARAMKEY_COSTINFO = "costinfo";

    private static final String PARAMKEY_COSTSUBELEMENT = "costsubelement";
    private static final String PARAMKEY_PRICE = "price";
    private static final String PARAMKEY_COST = "cost";
    private static final String PARAMKEY_OUTSOURCETYPE = "outsourcetype";

    /**
     * Keys read from the single parameter map of getRecordCost; bizbillentryids must hold a Set,
     * and the other three are optional extra filters.
     */
    private static final String COSTACCOUNT_IDS = "costaccountids";
    private static final String BIZ_BILL_ENTRYIDS = "bizbillentryids";

    private static final String BOOK_TYPE_IDS = "booktypeids";

    private static final String IS_MAIN_ACCOUNT = "ismainaccount";

    /**
     * Parameter order is unit actual, actual, unit material, material, unit fee, fee, unit
     * process, process, price source, designated flag, entry id; updateBillInfos repeats this
     * exact SQL text inline and builds its arrays in this order, so the column list and the arrays
     * must change together.
     */
    private static final String UPDATE_ENTRY_COST = "update t_cal_calcostrecordentry set "
            + "funitactualcost=? , factualcost = ?, "
            + "funitmaterialcost = ?, fmaterialcost = ?, "
            + "funitfee = ?, ffee = ?, "
            + "funitprocesscost = ?, fprocesscost = ?, "
            +"fcostpricesource = ?, fdesignatedcost = ? "
            + "where fentryid = ?";

    //制造费用、资源
    private  static final String UPDATE_ENTRY_COST_A = "update t_cal_calcostrecordentry set "
            + "funitmanufacturecost = ?, fmanufacturecost = ?, "
            + "funitresource = ?, fresource = ? "
            + "where fentryid = ?";

    /**
     * Updates an existing cost detail row by its own id; used when the sub-element already had a
     * detail row under the entry.
     */
    private static final String UPDATE_DETAIL_COST = "update t_cal_costrecord_detail set "
            + "funitactualcost = ? , factualcost = ? "
            + "where fdetailid = ?";

    /**
     * The ten values go in this order: new detail id, entry id, cost element, sub-element,
     * material, base unit, base qty, unit cost, cost, currency; updateBillInfos builds its insert
     * arrays to match.
     */
    private static final String INSERT_DETAIL_COST = "insert into t_cal_costrecord_detail"
            + "(fdetailid,fentryid,fcostelementid,fcostsubelementid,fmaterialid,fbaseunitid,fbaseqty,funitactualcost,factualcost,fcurrencyid) "
            + "values(?,?,?,?,?,?,?,?,?,?)";

    /**
     * Joins cost account and business bill entry id into one lookup key, for example account 1001
     * and entry 55 give "1001#55"; the code builds the key with the literal "#".
     */
    private static final String CONNECTOR = "#";

    /**
     * Bill type id compared with the row's billtype; only when both match and the sub-bill invoice
     * verify flag is set is the entry rejected.
     */
    private static final Long IM_PURINBILL_STD_BT_S = 366348248593474560L;

    /**
     * Same text as the field list passed inline to getCostRecordDataSet; the aliases such as
     * entryid, detailid and costsubelement are the names the row readers use, so renaming an alias
     * breaks them.
     */
    private static final String QUERY_FIELDS = "id,billno,costaccount,costaccount.calpolicy.calbycostelement as calbycostelement,"
            + "costaccount.costtype as costtype,period,issplitcreate,issplit,issubbillinvoiceverify,billtype,isvoucher,"
            + "localcurrency,localcurrency.priceprecision as priceprecision,"
            + "localcurrency.amtprecision as amtprecision,"
            + "entry.id as entryid,entry.seq as seq,entry.baseunit as baseunit,entry.material as material,entry.baseqty as baseqty,"
            + "entry.bizbillentryid as bizbillentryid,entry.ancestorentryid as ancestorentryid,entry.fatherentryid as fatherentryid,"
            + "entry.accounttype as accounttype,entry.subentrycostelement.id as detailid,"
            + "entry.subentrycostelement.costsubelement as costsubelement,"
            + "entry.costpricesource as costpricesource";

    /**
     * Sub-element id used in place of any given one when the cost account does not calculate by
     * cost element, so all of such an entry's cost lines collapse into this single bucket.
     */
    private static final long DEFAULT_MATERIAL_SUBCOSTELEMENT = 773175233367685120L;

    /**
     * Maximum number of parameter arrays held in one batch list; a list is flushed to the database
     * as soon as it reaches this size, before the next array is added.
     */
    private static final int BATCH_SIZE = 100000;

    /**
     * Cache of cost account id to current period id, filled on first lookup per account.
     */
    private Map<Long, Long> currentPeriodCache = new HashMap(16);

    /**
     * Sub-element id to CostElement, loaded in full on the first getCostElement call and null
     * until then.
     */
    private Map<Long, CostRecordCostUpdator.CostElement> costElementMap = null;

    /**
     * Root entry id (ancestorentryid) to the ids of its split-created child entries that are not
     * themselves split; built by buildBillRelations and read by calculateChildEntryCost.
     */
    private Map<Long, List<Long>> rootToLeaf = new HashMap(16);

    /**
     * Cost record entry id to the CostInfo that will be written; its key set also drives the
     * balance refresh in updateBillInfos.
     */
    private Map<Long, CostRecordCostUpdator.CostInfo> costUpdateInfoMap = new HashMap(16);

    /**
     * Read once per instance; chooses between the BalanceOpInvoker path and the BalanceCalculator
     * path after the SQL writes.
     */
    private boolean isNewBalance = CalBalanceModelHelper.isNewBalance();

    /**
     * Field list for cal_calbillrule; getCalBillRules passes the same text inline.
     */
    private static final String CALRULEFIELDS = "id,number,calbill.id,calbill.number,fieldmap.calfield,fieldmap.sourcefield,fieldmap.isorgfield,fieldmap.orgtype,filter,filter_tag,fieldmap.isextendfield,errortip";

    /**
     * Field list for cal_bd_costaccount; getCostAccountMap passes the same text inline, and
     * convertAmount and the update paths read calpolicy values from it.
     */
    private static final String COSTACCOUNTFIELDS = "id,name,number,calpolicy,calpolicy.currency,calpolicy.currency.amtprecision," +
            "calpolicy.currency.priceprecision,dividebasis,calpolicy.currency.number,calpolicy.currency.name,calpolicy.convertmode,calpolicy.exratetable," +
            "calpolicy.calbycostelement,calpolicy.supporttaxamt,calorg,calorg.name,calorg.number";

    /**
     * Returns null for a null or empty list, otherwise a map from business bill entry id to an
     * error message for every rejected entry. Root entries are checked and costed first, then
     * split children are linked and costed from their roots, and only then is anything written; a
     * KDBizException from an unsynced sub-element aborts the call before any write.
     */
    public Map<Long, String> updateCostByCostSubElement(List<Map<String, Object>> paramList) {
        if (paramList != null && !paramList.isEmpty()) {
            Map<String, Map<String, Object>> costInfoMap = new HashMap(paramList.size());
            Map<Long, Set<Long>> entryids = new HashMap(16);
            Iterator paramIterator = paramList.iterator();

            while (paramIterator.hasNext()) {
                Map<String, Object> param = (Map) paramIterator.next();
                Long costAccount = (Long) param.get("costaccount");
                Long bizBillEntryId = (Long) param.get("bizbillentryid");
                // A later parameter map with the same account and entry replaces the earlier one
                // here, while the entry id set below removes the duplicate, so only the last map's
                // cost lines are used.
                costInfoMap.put(costAccount + "#" + bizBillEntryId, param);
                Set<Long> billEntryIdSet = entryids.computeIfAbsent(costAccount, (k) -> {
                    return new HashSet(16);
                });
                billEntryIdSet.add(bizBillEntryId);
            }

            DataSet dataSet = null;

            Map.Entry entry;
            // Runs one query per cost account and unions the results into a single DataSet; the
            // update clause runs after the body has taken the next entry, so every account is
            // queried once.
            for (Iterator entryIterator = entryids.entrySet().iterator(); entryIterator.hasNext(); dataSet = this.getCostRecordDataSet((Long) entry.getKey(), (Set) entry.getValue(), dataSet)) {
                entry = (Map.Entry) entryIterator.next();
            }

            if (dataSet == null) {
                return null;
            } else {
                List<Long> recordeIds = new ArrayList(16);
                // Root entries are read from a copy so the original DataSet can still be filtered
                // for split children in buildBillRelations, which needs the roots' CostInfo to
                // exist already.
                DataSet rootBillSet = dataSet.copy().filter("issplitcreate = false");
                Map<Long, String> errorInfoMap = new HashMap();

                while (rootBillSet.hasNext()) {
                    Row row = rootBillSet.next();
                    Long entryid = row.getLong("entryid");
                    Long bizbillentryid = row.getLong("bizbillentryid");
                    // The query returns one row per entry and detail row, so the same entry can
                    // appear several times; once its bizbillentryid has an error its later rows
                    // are skipped, and once a CostInfo exists later rows only attach their detail
                    // ids.
                    if (!errorInfoMap.containsKey(bizbillentryid)) {
                        CostRecordCostUpdator.CostInfo costInfo = this.costUpdateInfoMap.get(entryid);
                        String billno;
                        Boolean issubbillinvoiceverify;
                        Long billtype;
                        // The checks run in this order and the first failure records the message:
                        // vouchered bill, sub-bill invoice verified on the matching bill type,
                        // period before the account's current period, then a FIN_FOUT or
                        // MOVE_ADD_AVERAGE account type.
                        if (costInfo == null) {
                            Long costaccount = row.getLong("costaccount");
                            billno = row.getString("billno");
                            boolean isvoucher = row.getBoolean("isvoucher");
                            if (isvoucher) {
                                String msg = String.format(ResManager.loadKDString("%1$s已生成凭证不允许更新", "CostRecordCostUpdator_6", "fi-cal-mservice", new Object[0]), new Object[]{this.getBillExceptionHead(billno)});
                                errorInfoMap.put(bizbillentryid, msg);
                                continue;
                            } else {
                                issubbillinvoiceverify = row.getBoolean("issubbillinvoiceverify");
                                billtype = row.getLong("billtype");
                                if (issubbillinvoiceverify && IM_PURINBILL_STD_BT_S.equals(billtype)) {
                                    errorInfoMap.put(bizbillentryid, this.getBillExceptionHead(billno) + ResManager.loadKDString("子单已发票核销不允许更新", "MaterialCostUpdateServiceImpl_5", "fi-cal-mservice", new Object[0]));
                                    continue;
                                } else {
                                    Long period = row.getLong("period");
                                    // Period ids are compared as Long values; a row whose period
                                    // id is lower than the cached current period id of its cost
                                    // account is rejected.
                                    if (period.compareTo(this.getCurrentPeriodID(costaccount)) < 0) {
                                        errorInfoMap.put(bizbillentryid, this.getBillExceptionHead(billno) + ResManager.loadKDString("为往期单据不允许更新", "MaterialCostUpdateServiceImpl_4", "fi-cal-mservice", new Object[0]));
                                        continue;
                                    } else {
                                        String accounttype = row.getString("accounttype");
                                        Integer seq = row.getInteger("seq");
                                        if (!AccountTypeEnum.FIN_FOUT.getValue().equals(accounttype) && !AccountTypeEnum.MOVE_ADD_AVERAGE.getValue().equals(accounttype)) {
                                            // The rows were queried by the account and entry ids
                                            // taken from the parameters, so the same account#entry
                                            // key finds the parameter map that produced them.
                                            Map<String, Object> paramMap = costInfoMap.get(costaccount + "#" + bizbillentryid);
                                            List<Map<String, Object>> costInfos = (List) paramMap.get("costinfo");
                                            costInfo = this.createCostInfo(row, costInfos);
                                            this.costUpdateInfoMap.put(entryid, costInfo);
                                        } else {
                                            errorInfoMap.put(bizbillentryid, this.getEntryExceptionHead(billno, seq) + ResManager.loadKDString("的计价方法为实时移动或先进先出不允许更新", "MaterialCostUpdateServiceImpl_2", "fi-cal-mservice", new Object[0]));
                                            continue;
                                        }
                                    }
                                }
                            }
                        }

                        // Attaches the entry's existing detail row id to its sub-element slot. If
                        // no cost line named that sub-element, setDetailID creates a zero slot, so
                        // updateBillInfos writes zero into that existing detail row.
                        costInfo.setDetailID(row.getLong("costsubelement"), row.getLong("detailid"));
                        // One id is added per accepted row, so a cost record with several rows
                        // appears in the list more than once when it reaches the event call.
                        recordeIds.add(row.getLong("id"));
                    }
                }

                // Order matters: children need their root's CostInfo from the pass above, child
                // costs must be spread before writing, and the event fires only after the
                // transaction in updateBillInfos has closed.
                this.buildBillRelations(dataSet, errorInfoMap);
                this.calculateChildEntryCost();
                this.updateBillInfos();
                CalCustomEventCallHelper.calApiCostUpdateEventCall(recordeIds);
                return errorInfoMap;
            }
        } else {
            return null;
        }
    }

    /**
     * Writes every CostInfo in costUpdateInfoMap: each one adds one array to each of the two entry
     * update lists, and one array per sub-element slot to either the detail update list or the
     * detail insert list. Balances are refreshed inside the same transaction, so a failure there
     * rolls back the SQL writes as well.
     */
    private void updateBillInfos() {
        // Opens its own transaction independent of any caller's; it commits when the handle is
        // closed unless markRollback was called in the catch block.
        TXHandle handler = TX.requiresNew();
        Throwable error = null;

        try {
            IDGenerator idGenerator = new IDGenerator("t_cal_costrecord_detail");
            DBRoute route = new DBRoute("cal");
            List<Object[]> update_Record_List = new ArrayList(BATCH_SIZE);
            List<Object[]> update_Record_A_List = new ArrayList(BATCH_SIZE);
            List<Object[]> update_Detail_List = new ArrayList(BATCH_SIZE);
            List<Object[]> insert_Detail_List = new ArrayList(BATCH_SIZE);
            Iterator costInfoIterator = this.costUpdateInfoMap.values().iterator();

            while (costInfoIterator.hasNext()) {
                CostRecordCostUpdator.CostInfo costInfo = (CostRecordCostUpdator.CostInfo) costInfoIterator.next();
                String costpricesource = costInfo.costpricesource;
                // The entry's current price source and the COST_PAY_ABLE_SPECIFICATION value go
                // through the enum helper, and its result is what gets written to
                // fcostpricesource.
                costpricesource = CostPriceSourceTypeEnum.getCostPriceSourceValue(costpricesource, CostPriceSourceTypeEnum.COST_PAY_ABLE_SPECIFICATION.getValue());
                // Flushing before adding keeps each list at no more than BATCH_SIZE arrays;
                // whatever remains is sent after the loop.
                if (update_Record_List.size() >= BATCH_SIZE) {
                    DB.executeBatch(route, "update t_cal_calcostrecordentry set funitactualcost=? , factualcost = ?, funitmaterialcost = ?, fmaterialcost = ?, funitfee = ?, ffee = ?, funitprocesscost = ?, fprocesscost = ?, fcostpricesource = ?, fdesignatedcost = ? where fentryid = ?", update_Record_List);
                    update_Record_List.clear();
                }

                update_Record_List.add(new Object[]{costInfo.unitActualCost, costInfo.actualCost, costInfo.unitMaterialCost, costInfo.materialCost, costInfo.unitFee, costInfo.fee, costInfo.unitProcessCost, costInfo.processCost, costpricesource, CostPriceSourceTypeEnum.COST_PAY_ABLE_SPECIFICATION.getDesignated(), costInfo.entryid});

                if (update_Record_A_List.size() >= BATCH_SIZE) {
                    DB.executeBatch(route, "update t_cal_calcostrecordentry set funitmanufacturecost = ?, fmanufacturecost = ?, funitresource = ?, fresource = ? where fentryid = ?", update_Record_A_List);
                    update_Record_A_List.clear();
                }

                // Manufacture and resource columns go through a second statement keyed by the same
                // entry id.
                update_Record_A_List.add(new Object[]{costInfo.unitManufactureCost, costInfo.manufactureCost, costInfo.unitResource, costInfo.resource, costInfo.entryid});

                Iterator elementIterator = costInfo.subElementCostMap.entrySet().iterator();

                while (elementIterator.hasNext()) {
                    Map.Entry<Long, Object[]> entry = (Map.Entry) elementIterator.next();
                    Long subElementId = entry.getKey();
                    BigDecimal price = (BigDecimal) entry.getValue()[0];
                    BigDecimal cost = (BigDecimal) entry.getValue()[1];
                    // Slot layout is [unit price, cost, existing detail id or null].
                    Object detailId = entry.getValue()[2];

                    // A null detail id means the entry has no detail row for this sub-element yet,
                    // so a new row is inserted with an id from IDGenerator. Such slots only come
                    // from addCostInfoBySubElement, which has already checked that getCostElement
                    // finds the sub-element.
                    if (detailId == null) {
                        if (insert_Detail_List.size() >= BATCH_SIZE) {
                            DB.executeBatch(route, "insert into t_cal_costrecord_detail(fdetailid,fentryid,fcostelementid,fcostsubelementid,fmaterialid,fbaseunitid,fbaseqty,funitactualcost,factualcost,fcurrencyid) values(?,?,?,?,?,?,?,?,?,?)", insert_Detail_List);
                            insert_Detail_List.clear();
                        }

                        insert_Detail_List.add(new Object[]{idGenerator.getId(), costInfo.entryid, getCostElement(subElementId).id, subElementId, costInfo.material, costInfo.baseunit, costInfo.baseqty, price, cost, costInfo.currency});
                    } else {
                        if (update_Detail_List.size() >= BATCH_SIZE) {
                            DB.executeBatch(route, "update t_cal_costrecord_detail set funitactualcost = ? , factualcost = ? where fdetailid = ?", update_Detail_List);
                            update_Detail_List.clear();
                        }

                        update_Detail_List.add(new Object[]{price, cost, detailId});
                    }
                }
            }

            // Sends the remainder of each list that did not reach a full batch inside the loop.
            if (!update_Record_List.isEmpty()) {
                DB.executeBatch(route, "update t_cal_calcostrecordentry set funitactualcost=? , factualcost = ?, funitmaterialcost = ?, fmaterialcost = ?, funitfee = ?, ffee = ?, funitprocesscost = ?, fprocesscost = ?, fcostpricesource = ?, fdesignatedcost = ? where fentryid = ?", update_Record_List);
            }

            if (!update_Record_A_List.isEmpty()) {
                DB.executeBatch(route, "update t_cal_calcostrecordentry set funitmanufacturecost = ?, fmanufacturecost = ?, funitresource = ?, fresource = ? where fentryid = ?", update_Record_A_List);
            }

            if (!update_Detail_List.isEmpty()) {
                DB.executeBatch(route, "update t_cal_costrecord_detail set funitactualcost = ? , factualcost = ? where fdetailid = ?", update_Detail_List);
            }

            if (!insert_Detail_List.isEmpty()) {
                DB.executeBatch(route, "insert into t_cal_costrecord_detail(fdetailid,fentryid,fcostelementid,fcostsubelementid,fmaterialid,fbaseunitid,fbaseqty,funitactualcost,factualcost,fcurrencyid) values(?,?,?,?,?,?,?,?,?,?)", insert_Detail_List);
            }

            Set idSet;
            DataSet dataSet;
            // The new balance model works on cost record header ids, so entry ids are first mapped
            // to their bill ids; the old model takes the entry ids directly.
            if (this.isNewBalance) {
                idSet = new HashSet();
                // Several updated entries can belong to one cost record; the set keeps each bill
                // id once.
                dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord", "id", (new QFilter("entry.id", "in", this.costUpdateInfoMap.keySet())).toArray(), (String) null);
                Throwable dataSetError = null;

                try {
                    Iterator rowIterator = dataSet.iterator();

                    while (rowIterator.hasNext()) {
                        Row row = (Row) rowIterator.next();
                        idSet.add(row.getLong("id"));
                    }
                } catch (Throwable ex) {
                    dataSetError = ex;
                    throw ex;
                } finally {
                    // Closes the DataSet in every case; if the body already failed, an error from
                    // close is attached to the first error as suppressed instead of replacing it.
                    if (dataSet != null) {
                        if (dataSetError != null) {
                            try {
                                dataSet.close();
                            } catch (Throwable closeEx) {
                                dataSetError.addSuppressed(closeEx);
                            }
                        } else {
                            dataSet.close();
                        }
                    }

                }

                (new BalanceOpInvoker()).invokeCostRecordUpdateBalOp(idSet, BalanceSourceEnum.COST_UPDATE_INTERFACE);
            } else {
                BalanceCalculator calculator = new BalanceCalculator();
                calculator.updateBalance4Others(this.costUpdateInfoMap.keySet().toArray(), BalanceSourceEnum.COST_UPDATE_INTERFACE);
            }
        } catch (Throwable ex) {
            error = ex;
            handler.markRollback();
            throw ex;
        } finally {
            if (handler != null) {
                if (error != null) {
                    try {
                        handler.close();
                    } catch (Throwable closeEx) {
                        error.addSuppressed(closeEx);
                    }
                } else {
                    handler.close();
                }
            }

        }

    }

    /**
     * For each root, every child gets each root sub-element with the same unit price and a cost
     * scaled by quantity: root cost times child qty divided by root qty, at the child's amount
     * precision with HALF_UP. Example: root cost 100.00, root qty 3, child qty 1, precision 2
     * gives 33.33. Because of rounding, the children's costs can sum to a little more or less than
     * the root's cost. Every root id must have a CostInfo from the root pass, and a zero root qty
     * makes divide throw.
     */
    private void calculateChildEntryCost() {
        Iterator rootIterator = this.rootToLeaf.entrySet().iterator();

        while (true) {
            while (rootIterator.hasNext()) {
                Map.Entry<Long, List<Long>> entry = (Map.Entry) rootIterator.next();
                Long rootId = entry.getKey();
                CostRecordCostUpdator.CostInfo rootCostInfo = this.costUpdateInfoMap.get(rootId);
                BigDecimal rootQty = rootCostInfo.baseqty;
                List<Long> childSet = entry.getValue();
                int size = childSet.size();
                Map<Long, BigDecimal> currentTotalCost = new HashMap();

                for (int i = 0; i < size; ++i) {
                    Long childId = childSet.get(i);
                    CostRecordCostUpdator.CostInfo childCostInfo = this.costUpdateInfoMap.get(childId);
                    Iterator elementIterator = rootCostInfo.subElementCostMap.entrySet().iterator();

                    while (elementIterator.hasNext()) {
                        Map.Entry<Long, Object[]> elementEntry = (Map.Entry) elementIterator.next();
                        Long subElementId = elementEntry.getKey();
                        BigDecimal price = (BigDecimal) elementEntry.getValue()[0];
                        BigDecimal cost = (BigDecimal) elementEntry.getValue()[1];
                        BigDecimal childCost = null;
                        childCost = cost.multiply(childCostInfo.baseqty).divide(rootQty, childCostInfo.amtprecision, RoundingMode.HALF_UP);
                        BigDecimal currentTotalElementCost = currentTotalCost.get(subElementId);
                        if (currentTotalElementCost == null) {
                            currentTotalElementCost = childCost;
                        } else {
                            currentTotalElementCost = currentTotalElementCost.add(childCost);
                        }

                        currentTotalCost.put(subElementId, childCost);
                        // No outsource type is passed, so the child's cost is bucketed by element
                        // type; the values add into any slot that buildBillRelations created,
                        // keeping its detail id.
                        this.addCostInfoBySubElement(childCostInfo, elementEntry.getKey(), price, childCost, (String) null, false);
                    }
                }
            }

            return;
        }
    }

    /**
     * Second pass over rows created by splitting. Each child entry gets an empty CostInfo; only
     * children whose issplit is false are linked under their ancestorentryid for cost spreading.
     * Children with issplit true get no cost lines here, so their totals stay zero and
     * updateBillInfos writes those zeros.
     */
    private void buildBillRelations(DataSet dataSet, Map<Long, String> errorInfoMap) {
        // Filters the original DataSet; the root pass worked on a copy, so these rows are still
        // available.
        DataSet childBillSet = dataSet.filter("issplitcreate = true");

        while (childBillSet.hasNext()) {
            Row row = childBillSet.next();
            Long entryid = row.getLong("entryid");
            Long rootId = row.getLong("ancestorentryid");
            Long bizbillentryid = row.getLong("bizbillentryid");
            // Errors are keyed by business bill entry id, so a child sharing that id with a
            // rejected root is skipped too.
            if (!errorInfoMap.containsKey(bizbillentryid)) {
                CostRecordCostUpdator.CostInfo childCostInfo = this.costUpdateInfoMap.get(entryid);
                if (childCostInfo == null) {
                    childCostInfo = this.createCostInfo(row, (List) null);
                    this.costUpdateInfoMap.put(entryid, childCostInfo);
                    if (!row.getBoolean("issplit")) {
                        List<Long> childIdSet = this.rootToLeaf.computeIfAbsent(rootId, (k) -> {
                            return new LinkedList();
                        });
                        childIdSet.add(entryid);
                    }
                }

                // A child entry with no detail rows has a null detailid; skipping it avoids a slot
                // keyed by null.
                if (row.getLong("detailid") != null) {
                    childCostInfo.setDetailID(row.getLong("costsubelement"), row.getLong("detailid"));
                }
            }
        }

    }

    /**
     * Queries one cost account's entries for the given business bill entries, sorted by entry id,
     * and unions them onto the DataSet built so far; with no earlier DataSet the new one is
     * returned as is.
     */
    private DataSet getCostRecordDataSet(Long costAccount, Set<Long> bizBillEntryIds, DataSet dataSet) {
        QFilter filter = new QFilter("costaccount", "=", costAccount);
        filter = filter.and("entry.bizbillentryid", "in", bizBillEntryIds);
        DataSet tempDataSet = QueryServiceHelper.queryDataSet(CostRecordCostUpdator.class.getName(), "cal_costrecord_subentity", "id,billno,costaccount,costaccount.calpolicy.calbycostelement as calbycostelement,costaccount.costtype as costtype,period,issplitcreate,issplit,issubbillinvoiceverify,billtype,isvoucher,localcurrency,localcurrency.priceprecision as priceprecision,localcurrency.amtprecision as amtprecision,entry.id as entryid,entry.seq as seq,entry.baseunit as baseunit,entry.material as material,entry.baseqty as baseqty,entry.bizbillentryid as bizbillentryid,entry.ancestorentryid as ancestorentryid,entry.fatherentryid as fatherentryid,entry.accounttype as accounttype,entry.subentrycostelement.id as detailid,entry.subentrycostelement.costsubelement as costsubelement,entry.costpricesource as costpricesource", filter.toArray(), "entry.id");
        if (dataSet == null) {
            dataSet = tempDataSet;
        } else {
            dataSet = dataSet.union(tempDataSet);
        }

        return dataSet;
    }

    /**
     * Looks up the current period once per cost account and keeps it for later rows; the helper's
     * result is used without a null check.
     */
    private Long getCurrentPeriodID(Long costAccountID) {
        Long periodId = this.currentPeriodCache.get(costAccountID);
        if (periodId == null) {
            DynamicObject currentPeriod = PeriodHelper.getCurrentPeriod(costAccountID);
            periodId = currentPeriod.getLong("id");
            this.currentPeriodCache.put(costAccountID, periodId);
        }

        return periodId;
    }

    /**
     * Builds the message prefix naming the bill number and the entry's seq.
     */
    private String getEntryExceptionHead(String billno, Integer seq) {
        String content = ResManager.loadKDString("单据【%1$s】第%2$s行分录", "CostRecordCostUpdator_4", "fi-cal-mservice", new Object[0]);
        content = String.format(content, billno, seq);
        return content;
    }

    /**
     * Builds the message prefix naming only the bill number.
     */
    private String getBillExceptionHead(String billno) {
        String content = ResManager.loadKDString("单据【%1$s】", "CostRecordCostUpdator_5", "fi-cal-mservice", new Object[0]);
        content = String.format(content, billno);
        return content;
    }

    /**
     * The first call loads every sub-element with syncflag 1, inner joins it to cad_elementdetail
     * to find its parent element, and fills the map; later calls only read the map. A sub-element
     * that is not synced or has no element relation gives null, and if one sub-element maps to
     * several elements the last row read wins.
     */
    private CostRecordCostUpdator.CostElement getCostElement(Long costSubElement) {
        if (this.costElementMap != null) {
            return (CostRecordCostUpdator.CostElement) this.costElementMap.get(costSubElement);
        } else {
            this.costElementMap = new HashMap();
            QFilter q = new QFilter("syncflag", "=", "1");
            DataSet subElementSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cad_subelement", "id,name,type", q.toArray(), (String) null);
            Throwable subElementError = null;

            try {
                DataSet relationSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cad_elementdetail", "element,subelement", (QFilter[]) null, (String) null);
                Throwable relationError = null;

                try {
                    // Inner join on sub-element id = detail's subelement, keeping the parent
                    // element id for each sub-element.
                    DataSet finalSet = subElementSet.join(relationSet, JoinType.INNER).on("id", "subelement").select(new String[]{"id", "name", "type", "element"}).finish();
                    Throwable finalError = null;

                    try {
                        while (finalSet.hasNext()) {
                            Row row = finalSet.next();
                            Long id = row.getLong("id");
                            this.costElementMap.put(id, new CostRecordCostUpdator.CostElement(row.getLong("element"), row.getString("type")));
                        }
                    } catch (Throwable ex) {
                        finalError = ex;
                        throw ex;
                    } finally {
                        if (finalSet != null) {
                            if (finalError != null) {
                                try {
                                    finalSet.close();
                                } catch (Throwable closeEx) {
                                    finalError.addSuppressed(closeEx);
                                }
                            } else {
                                finalSet.close();
                            }
                        }

                    }
                } catch (Throwable ex) {
                    relationError = ex;
                    throw ex;
                } finally {
                    if (relationSet != null) {
                        if (relationError != null) {
                            try {
                                relationSet.close();
                            } catch (Throwable closeEx) {
                                relationError.addSuppressed(closeEx);
                            }
                        } else {
                            relationSet.close();
                        }
                    }

                }
            } catch (Throwable ex) {
                subElementError = ex;
                throw ex;
            } finally {
                if (subElementSet != null) {
                    if (subElementError != null) {
                        try {
                            subElementSet.close();
                        } catch (Throwable closeEx) {
                            subElementError.addSuppressed(closeEx);
                        }
                    } else {
                        subElementSet.close();
                    }
                }

            }

            return (CostRecordCostUpdator.CostElement) this.costElementMap.get(costSubElement);
        }
    }

    /**
     * Copies the entry's identity, unit, quantity, precision and currency from the row; a null
     * cost list, as for split children, returns an empty accumulator. For each cost line a missing
     * price is derived as cost / qty at the currency's price precision, for example cost 10 over
     * qty 3 at precision 4 gives 3.3333. A missing cost is derived as price × qty at amount
     * precision. Each line must carry at least one of the two, and deriving a price needs a
     * nonzero qty.
     */
    private CostRecordCostUpdator.CostInfo createCostInfo(Row row, List<Map<String, Object>> costInfos) {
        CostRecordCostUpdator.CostInfo info = new CostRecordCostUpdator.CostInfo();
        info.entryid = row.getLong("entryid");
        info.material = row.getLong("material");
        info.baseunit = row.getLong("baseunit");
        info.calbycostelement = row.getBoolean("calbycostelement");
        info.amtprecision = row.getInteger("amtprecision");
        info.currency = row.getLong("localcurrency");
        BigDecimal qty = row.getBigDecimal("baseqty");
        info.baseqty = qty;
        info.costpricesource = row.getString("costpricesource");
        if (costInfos == null) {
            return info;
        } else {
            // any entry carrying an outsource type switches all entries to outsource classification
            boolean isWWCostType = false;
            for (Map<String, Object> costInfo : costInfos) {
                String ww_costtype = (String) costInfo.get("outsourcetype");
                if (!StringUtils.isEmpty(ww_costtype)) {
                    isWWCostType = true;
                    break;
                }
            }

            for (Map<String, Object> costInfo : costInfos) {
                Long costsubelement = (Long) costInfo.get("costsubelement");
                BigDecimal price = (BigDecimal) costInfo.get("price");
                BigDecimal cost = (BigDecimal) costInfo.get("cost");
                String ww_costtype = (String) costInfo.get("outsourcetype");
                if (price == null) {
                    Integer pricePrecision = row.getInteger("priceprecision");
                    price = cost.divide(qty, pricePrecision, RoundingMode.HALF_UP);
                }

                if (cost == null) {
                    Integer amtPrecision = row.getInteger("amtprecision");
                    cost = price.multiply(qty).setScale(amtPrecision, RoundingMode.HALF_UP);
                }

                // The flag from the first loop is passed with every line, so every line of the
                // entry is classified the same way.
                this.addCostInfoBySubElement(info, costsubelement, price, cost, ww_costtype, isWWCostType);
            }

            return info;
        }
    }

    /**
     * Adds one price/cost pair to an entry. Without cost element calculation the sub-element is
     * first replaced by the default one; an unknown sub-element throws KDBizException. The pair is
     * summed into the sub-element slot, then into one category bucket and into the total actual
     * cost, so actualCost always equals the sum of the buckets.
     */
    private void addCostInfoBySubElement(CostRecordCostUpdator.CostInfo costInfo, Long costsubelement, BigDecimal price, BigDecimal cost, String ww_costtype, boolean isWWCostType) {
        if (!costInfo.calbycostelement) {
            costsubelement = DEFAULT_MATERIAL_SUBCOSTELEMENT;
        }

        CostRecordCostUpdator.CostElement element = this.getCostElement(costsubelement);
        if (element == null) {
            throw new KDBizException(ResManager.loadKDString("存在未同步存货核算的成本子要素，请检查成本子要素基础数据", "MaterialCostUpdateServiceImpl_19", "fi-cal-mservice", new Object[0]));
        } else {
            Object[] costArr = costInfo.subElementCostMap.get(costsubelement);
            if (costArr == null) {
                // The third slot stays null until setDetailID fills it; a null slot makes
                // updateBillInfos insert a new detail row.
                costArr = new Object[]{price, cost, null};
                costInfo.subElementCostMap.put(costsubelement, costArr);
            } else {
                // Lines with the same sub-element add both price and cost, for example unit prices
                // 2.00 and 3.00 become 5.00; without cost element calculation every line lands in
                // the default slot this way.
                costArr[0] = ((BigDecimal) costArr[0]).add(price);
                costArr[1] = ((BigDecimal) costArr[1]).add(cost);
            }

            // Outsource classification applies only when some line has an outsource type and the
            // account does not calculate by cost element: D goes to material, B to fee, C to
            // manufacture, A to process, and any other value, including empty, to material.
            if (isWWCostType && !costInfo.calbycostelement) {
                if ("D".equals(ww_costtype)) {
                    costInfo.unitMaterialCost = costInfo.unitMaterialCost.add(price);
                    costInfo.materialCost = costInfo.materialCost.add(cost);
                } else if ("B".equals(ww_costtype)) {
                    costInfo.unitFee = costInfo.unitFee.add(price);
                    costInfo.fee = costInfo.fee.add(cost);
                } else if ("C".equals(ww_costtype)) {
                    costInfo.unitManufactureCost = costInfo.unitManufactureCost.add(price);
                    costInfo.manufactureCost = costInfo.manufactureCost.add(cost);
                } else if ("A".equals(ww_costtype)) {
                    costInfo.unitProcessCost = costInfo.unitProcessCost.add(price);
                    costInfo.processCost = costInfo.processCost.add(cost);
                } else {
                    costInfo.unitMaterialCost = costInfo.unitMaterialCost.add(price);
                    costInfo.materialCost = costInfo.materialCost.add(cost);
                }
            } else if (element.type.equals("001")) {
                costInfo.unitMaterialCost = costInfo.unitMaterialCost.add(price);
                costInfo.materialCost = costInfo.materialCost.add(cost);
            } else if (element.type.equals("002")) {
                costInfo.unitFee = costInfo.unitFee.add(price);
                costInfo.fee = costInfo.fee.add(cost);
            } else if (element.type.equals("003")) {
                costInfo.unitManufactureCost = costInfo.unitManufactureCost.add(price);
                costInfo.manufactureCost = costInfo.manufactureCost.add(cost);
            } else if (element.type.equals("004")) {
                costInfo.unitResource = costInfo.unitResource.add(price);
                costInfo.resource = costInfo.resource.add(cost);
            } else {
                costInfo.unitProcessCost = costInfo.unitProcessCost.add(price);
                costInfo.processCost = costInfo.processCost.add(cost);
            }

            costInfo.unitActualCost = costInfo.unitActualCost.add(price);
            costInfo.actualCost = costInfo.actualCost.add(cost);
        }
    }

    /**
     * Returns null for a null or empty map or when no bizbillentryids are given. Otherwise it
     * finds cost record ids and entry ids for those business entries, then queries the cost
     * columns of entries on bills with billstatus C that are not split-created, narrowed by the
     * optional account, book type and main account filters. Each returned map describes one entry
     * row.
     */
    public List<Map<String, Object>> getRecordCost(Map<String, Object> param) {
        if (null != param && !param.isEmpty()) {
            Set<Object> bizbillentryidsSet = new HashSet(16);
            logger.info("CostRecordCostUpdator getRecordCost bizbillentryids=" + param.get("bizbillentryids"));
            if (param.get("bizbillentryids") != null) {
                // The value must be a Set; any other collection type fails the cast.
                bizbillentryidsSet = (Set) param.get("bizbillentryids");
            }

            if (bizbillentryidsSet.isEmpty()) {
                logger.info("CostRecordCostServiceImpl getRecordCost bizbillentryidsSet is null");
                return null;
            } else {
                List<Map<String, Object>> result = new ArrayList(16);
                QFilter costRecordQ = new QFilter("billstatus", "=", "C");
                costRecordQ.and("issplitcreate", "=", Boolean.FALSE);
                logger.info("CostRecordCostUpdator getRecordCost costaccount=" + param.get("costaccountids"));
                Object costAccountPaId = null;
                if (param.get("costaccountids") != null) {
                    costAccountPaId = param.get("costaccountids");
                    // Uses "=", so costaccountids is compared as one id value.
                    costRecordQ.and("costaccount", "=", costAccountPaId);
                }

                logger.info("CostRecordCostUpdator getRecordCost booktypeids=" + param.get("booktypeids"));
                Object booktypePaId = null;
                if (param.get("booktypeids") != null) {
                    booktypePaId = param.get("booktypeids");
                    costRecordQ.and("costaccount.booktype", "=", booktypePaId);
                }

                logger.info("CostRecordCostUpdator getRecordCost ismainaccount=" + param.get("ismainaccount"));
                if (param.get("ismainaccount") != null) {
                    // The value must be a Boolean; any other type fails the cast.
                    boolean ismainaccount = (Boolean) param.get("ismainaccount");
                    costRecordQ.and("costaccount.ismainaccount", "=", ismainaccount);
                }

                QFilter entryQFilter = new QFilter("entry.bizbillentryid", "in", bizbillentryidsSet);
                // The first query uses only the business entry filter, so it collects bills and
                // entries whatever their status; the status, split and account filters apply in
                // the second query.
                DataSet costRecordEntryDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord", "id,entry.id", entryQFilter.toArray(), (String) null);
                Set<Long> billIdSet = new HashSet(16);
                Set<Long> billEntryIdSet = new HashSet(16);
                Iterator rowIterator = costRecordEntryDataSet.iterator();

                Row row;
                while (rowIterator.hasNext()) {
                    row = (Row) rowIterator.next();
                    billIdSet.add(row.getLong("id"));
                    billEntryIdSet.add(row.getLong("entry.id"));
                }

                // Narrows the main query to the bills and entries found above, so entries of those
                // bills that belong to other business entries are left out.
                costRecordQ.and("id", "in", billIdSet);
                costRecordQ.and("entry.id", "in", billEntryIdSet);
                DataSet costRecordDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord", "id,costaccount,localcurrency,bizbillid,entry.bizbillentryid as bizbillentryid,entry.iscalculated as iscalculated,entry.unitstandardcost as unitstandardcost,entry.standardcost as standardcost,entry.unitactualcost as unitactualcost,entry.actualcost as actualcost,entry.unitmaterialcost as unitmaterialcost,entry.materialcost as materialcost,entry.unitfee as unitfee,entry.fee as fee,entry.unitprocesscost as unitprocesscost,entry.processcost as processcost,entry.unitmanufacturecost as unitmanufacturecost,entry.manufacturecost as manufacturecost", costRecordQ.toArray(), (String) null);
                rowIterator = costRecordDataSet.iterator();

                // Every map has the same fixed keys, recordId plus the account, currency, business
                // ids, calculated flag and the standard, actual, material, fee, process and
                // manufacture unit and total costs.
                while (rowIterator.hasNext()) {
                    row = (Row) rowIterator.next();
                    Map<String, Object> resultMap = new HashMap(16);
                    Long recordId = row.getLong("id");
                    resultMap.put("recordId", recordId);
                    Long costaccountId = row.getLong("costaccount");
                    resultMap.put("costaccount", costaccountId);
                    Long localcurrencyId = row.getLong("localcurrency");
                    resultMap.put("localcurrency", localcurrencyId);
                    Long bizbillid = row.getLong("bizbillid");
                    resultMap.put("bizbillid", bizbillid);
                    Long bizbillentryid = row.getLong("bizbillentryid");
                    resultMap.put("bizbillentryid", bizbillentryid);
                    boolean iscalculated = row.getBoolean("iscalculated");
                    resultMap.put("iscalculated", iscalculated);
                    BigDecimal unitstandardcost = row.getBigDecimal("unitstandardcost");
                    resultMap.put("unitstandardcost", unitstandardcost);
                    BigDecimal standardcost = row.getBigDecimal("standardcost");
                    resultMap.put("standardcost", standardcost);
                    BigDecimal unitactualcost = row.getBigDecimal("unitactualcost");
                    resultMap.put("unitactualcost", unitactualcost);
                    BigDecimal actualcost = row.getBigDecimal("actualcost");
                    resultMap.put("actualcost", actualcost);
                    BigDecimal unitmaterialcost = row.getBigDecimal("unitmaterialcost");
                    resultMap.put("unitmaterialcost", unitmaterialcost);
                    BigDecimal materialcost = row.getBigDecimal("materialcost");
                    resultMap.put("materialcost", materialcost);
                    BigDecimal unitfee = row.getBigDecimal("unitfee");
                    resultMap.put("unitfee", unitfee);
                    BigDecimal fee = row.getBigDecimal("fee");
                    resultMap.put("fee", fee);
                    BigDecimal unitprocesscost = row.getBigDecimal("unitprocesscost");
                    resultMap.put("unitprocesscost", unitprocesscost);
                    BigDecimal processcost = row.getBigDecimal("processcost");
                    resultMap.put("processcost", processcost);
                    BigDecimal unitmanufacturecost = row.getBigDecimal("unitmanufacturecost");
                    resultMap.put("unitmanufacturecost", unitmanufacturecost);
                    BigDecimal manufacturecost = row.getBigDecimal("manufacturecost");
                    resultMap.put("manufacturecost", manufacturecost);
                    result.add(resultMap);
                }

                return result;
            }
        } else {
            logger.info("CostRecordCostServiceImpl getRecordCost params is null");
            return null;
        }
    }

    /**
     * Call-level problems return at once under key -1: empty entity name, empty cost list, or no
     * enabled rule for the entity. All matching cost records are then validated, and any error
     * returns the map before anything is written. Otherwise, for each parameter and each rule tied
     * to its business bill, the cal bill entry is updated and saved, the matching cost record
     * entries are recalculated, and finally all records are saved together and their detail rows
     * synced.
     */
    public Map<Long, String> updateRecordCost(String bizEntityObject, List<Map<String, Object>> costMapList) {
        Map<Long, String> errorInfoMap = new HashMap();
        if (StringUtils.isEmpty(bizEntityObject)) {
            errorInfoMap.put(-1L, ResManager.loadKDString("业务对象不允许为空", "CostRecordCostUpdator_4", "fi-cal-mservice", new Object[0]));
            return errorInfoMap;
        } else if (null != costMapList && !costMapList.isEmpty()) {
            Collection<DynamicObject> rules = this.getCalBillRules(bizEntityObject);
            if (null != rules && !rules.isEmpty()) {
                // Validation covers every cost record whose business bill is among the given bills
                // and whose entry is among the given entries; only rows that pass add their cost
                // account for the map loaded below.
                DataSet costRecordds = this.getCheckCostRecordDataSet(costMapList);
                Set<Long> costaccountIdSet = new HashSet(16);
                this.checkCostRecordInfo(errorInfoMap, costRecordds, costaccountIdSet);
                if (!errorInfoMap.isEmpty()) {
                    return errorInfoMap;
                } else {
                    Map<Long, DynamicObject> costaccountMap = this.getCostAccountMap(costaccountIdSet);
                    Set<DynamicObject> costRecordAllSet = new HashSet(16);
                    Map<Long, Set<Long>> billIdRuleIdsMap = this.getBillIdRuleIdsMap(bizEntityObject, costMapList);
                    Map<Long, DynamicObject> ruleIdRuleDycMap = new HashMap(16);
                    Iterator ruleIterator = rules.iterator();

                    while (ruleIterator.hasNext()) {
                        DynamicObject ruleDyc = (DynamicObject) ruleIterator.next();
                        ruleIdRuleDycMap.put(ruleDyc.getLong("id"), ruleDyc);
                    }

                    List<Long> recordeIds = new ArrayList(16);
                    Iterator paramIterator = costMapList.iterator();

                    while (paramIterator.hasNext()) {
                        Map<String, Object> param = (Map) paramIterator.next();
                        Object bizbillid = param.get("bizbillid");
                        Set<Long> ruleIds = billIdRuleIdsMap.get(bizbillid);
                        // A business bill with no rule from the helper gets nothing done and no
                        // error message.
                        ruleIds = ruleIds == null ? new HashSet(0) : ruleIds;
                        Iterator ruleIdIterator = ruleIds.iterator();

                        while (ruleIdIterator.hasNext()) {
                            Long ruleId = (Long) ruleIdIterator.next();
                            // Every rule id returned by the helper is expected to be among the
                            // enabled rules loaded above; a missing one gives a null rule here.
                            DynamicObject rule = ruleIdRuleDycMap.get(ruleId);
                            String calBillNumber = rule.getDynamicObject("calbill").getString("number");
                            CalBillInfo calBillInfo = new CalBillInfo(calBillNumber);
                            String calBillEntryKey = calBillInfo.getEntrykey();
                            Object bizbillentryid = param.get("bizbillentryid");
                            DynamicObject calbillEntryInfo = this.getCalBillInfo(calBillNumber, bizbillid, bizbillentryid);
                            Map<String, BigDecimal> resultMap = this.getFieldMapping(rule, calBillInfo, bizEntityObject, param);
                            // Returns the updated cal bill entry, or null when no entry matched or
                            // the rule mapped no fields, and in that case no cost record is
                            // touched for this rule.
                            DynamicObject entryColl = this.updateCalbillInfo(bizbillentryid, calbillEntryInfo, resultMap, calBillEntryKey);
                            if (null != entryColl) {
                                QFilter dbQFilter = new QFilter("bizbillid", "=", bizbillid);
                                dbQFilter.and("entry.bizbillentryid", "=", bizbillentryid);
                                DynamicObject[] costRecords = BusinessDataServiceHelper.load("cal_costrecord_subentity", "id,costaccount,costaccount.calpolicy,biztype,entry.id,entry.baseqty,entry.unitstandardcost,entry.standardcost,entry.materialcost,entry.fee,entry.manufacturecost,entry.processcost,entry.actualcost,entry.unitmaterialcost,entry.unitfee,entry.unitmanufacturecost,entry.unitprocesscost,entry.unitactualcost,entry.costpricesource as costpricesource", dbQFilter.toArray());

                                for (DynamicObject costRecord : costRecords) {
                                    Long costaccountId = costRecord.getDynamicObject("costaccount").getLong("id");
                                    DynamicObject costaccount = costaccountMap.get(costaccountId);
                                    boolean supportTaxAmt = costaccount.getBoolean("calpolicy.supporttaxamt");
                                    BigDecimal calMaterialCost = BigDecimal.ZERO;
                                    Set<String> purBizEntityNumSet = CommonSettingHelper.getBizEntityNumbers("purbiztype");
                                    String bizEntityNumber = calbillEntryInfo.getDynamicObject("bizentityobject").getString("number");
                                    boolean isPur = purBizEntityNumSet.contains(bizEntityNumber);
                                    Set<String> ominBizEntityNumSet = CommonSettingHelper.getBizEntityNumbers("ominbiztype");
                                    boolean isOmin = ominBizEntityNumSet.contains(bizEntityNumber);
                                    // For purchase business entities the material cost comes from
                                    // a nonzero intercostamt first, else from localtaxamount when
                                    // the policy supports tax amounts, else from materialcost; all
                                    // other entities use materialcost.
                                    if (isPur) {
                                        BigDecimal interCostAmt = entryColl.getBigDecimal("intercostamt");
                                        if (interCostAmt != null && interCostAmt.compareTo(BigDecimal.ZERO) != 0) {
                                            calMaterialCost = interCostAmt;
                                        } else if (supportTaxAmt) {
                                            calMaterialCost = entryColl.getBigDecimal("localtaxamount");
                                        } else {
                                            calMaterialCost = entryColl.getBigDecimal("materialcost");
                                        }
                                    } else {
                                        calMaterialCost = entryColl.getBigDecimal("materialcost");
                                    }

                                    BigDecimal materialcost = BigDecimal.ZERO;
                                    BigDecimal unitMaterialCost = BigDecimal.ZERO;
                                    long billLocalCurrencyId = calbillEntryInfo.getDynamicObject("localcurrency").getLong("id");
                                    long localCurrencyId = costaccount.getLong("calpolicy.currency");
                                    // Unit values use a fixed precision of 10 here, not the
                                    // currency's price precision.
                                    boolean isSameLocalCurrency = localCurrencyId == billLocalCurrencyId;
                                    int pricePrecision = 10;
                                    BigDecimal baseqty = entryColl.getBigDecimal("baseqty");
                                    if (isSameLocalCurrency) {
                                        materialcost = calMaterialCost;
                                        // Same currency keeps the amount unrounded; a zero qty
                                        // leaves the unit cost at zero. Example: material 100 and
                                        // qty 3 give a unit of 33.3333333333.
                                        if (baseqty.compareTo(BigDecimal.ZERO) != 0) {
                                            unitMaterialCost = materialcost.divide(baseqty, pricePrecision, RoundingMode.HALF_UP);
                                        }
                                    } else {
                                        // Different currencies convert through convertAmount,
                                        // which rounds to the cost account currency's amount
                                        // precision.
                                        materialcost = this.convertAmount(calMaterialCost, isSameLocalCurrency, billLocalCurrencyId, localCurrencyId, calbillEntryInfo, costaccount);
                                        if (baseqty.compareTo(BigDecimal.ZERO) != 0) {
                                            unitMaterialCost = materialcost.divide(baseqty, pricePrecision, RoundingMode.HALF_UP);
                                        }
                                    }

                                    // When the material cost ends up zero but the cal bill entry
                                    // carries a nonzero unit material cost, that unit value is
                                    // kept as is.
                                    if (materialcost.compareTo(BigDecimal.ZERO) == 0 && entryColl.getBigDecimal("unitmaterialcost").compareTo(BigDecimal.ZERO) != 0) {
                                        unitMaterialCost = entryColl.getBigDecimal("unitmaterialcost");
                                    }

                                    // The unit fee keeps the cal bill's value unless both the
                                    // converted fee and the qty are nonzero, in which case it is
                                    // recomputed as fee / qty.
                                    BigDecimal unitFee = entryColl.getBigDecimal("unitfee");
                                    BigDecimal fee = entryColl.getBigDecimal("fee");
                                    fee = this.convertAmount(fee, isSameLocalCurrency, billLocalCurrencyId, localCurrencyId, calbillEntryInfo, costaccount);
                                    if (fee.compareTo(BigDecimal.ZERO) != 0 && baseqty.compareTo(BigDecimal.ZERO) != 0) {
                                        unitFee = fee.divide(baseqty, pricePrecision, RoundingMode.HALF_UP);
                                    }

                                    BigDecimal unitProcessCost = entryColl.getBigDecimal("unitprocesscost");
                                    BigDecimal processCost;
                                    // For outsource-in business entities with tax amount support,
                                    // the tax-inclusive local amount becomes the process cost.
                                    if (isOmin && supportTaxAmt) {
                                        processCost = entryColl.getBigDecimal("localtaxamount");
                                    } else {
                                        processCost = entryColl.getBigDecimal("processcost");
                                    }

                                    processCost = this.convertAmount(processCost, isSameLocalCurrency, billLocalCurrencyId, localCurrencyId, calbillEntryInfo, costaccount);
                                    if (processCost.compareTo(BigDecimal.ZERO) != 0 && baseqty.compareTo(BigDecimal.ZERO) != 0) {
                                        unitProcessCost = processCost.divide(baseqty, pricePrecision, RoundingMode.HALF_UP);
                                    }

                                    // Writes the same values into every entry of the loaded
                                    // record, not only the one tied to bizbillentryid.
                                    this.updateCostRecordEntry(costRecord, materialcost, unitMaterialCost, unitFee, fee, unitProcessCost, processCost);
                                    costRecordAllSet.add(costRecord);
                                    recordeIds.add(costRecord.getLong("id"));
                                }
                            }
                        }
                    }

                    // Saves the records first; updateCostSubElement then reads the same in-memory
                    // entries to set detail rows keyed by entry, element and sub-element.
                    if (!costRecordAllSet.isEmpty()) {
                        SaveServiceHelper.save(costRecordAllSet.toArray(new DynamicObject[0]));
                        this.updateCostSubElement(costaccountMap, costRecordAllSet);
                    }

                    CalCustomEventCallHelper.calApiCostUpdateEventCall(recordeIds);
                    return errorInfoMap;
                }
            } else {
                errorInfoMap.put(-1L, ResManager.loadKDString("业务单据没有配置映射关系", "CostRecordCostUpdator_10", "fi-cal-mservice", new Object[0]));
                return errorInfoMap;
            }
        } else {
            errorInfoMap.put(-1L, ResManager.loadKDString("成本参数不允许为空", "CostRecordCostUpdator_5", "fi-cal-mservice", new Object[0]));
            return errorInfoMap;
        }
    }

    /**
     * Collects every bizbillid as a Long, so a non-Long value fails the cast, and asks
     * MulCalBillSyncRuleHelper which rule ids apply to each bill.
     */
    private Map<Long, Set<Long>> getBillIdRuleIdsMap(String bizEntityObject, List<Map<String, Object>> costMapList) {
        Set<Long> bizBillIds = new HashSet(16);
        Iterator paramIterator = costMapList.iterator();

        while (paramIterator.hasNext()) {
            Map<String, Object> param = (Map) paramIterator.next();
            Object bizbillid = param.get("bizbillid");
            bizBillIds.add((Long) bizbillid);
        }

        Map<Long, Set<Long>> billIdRuleIdMap = (new MulCalBillSyncRuleHelper()).getBillIdRuleIdMap(bizEntityObject, bizBillIds);
        return billIdRuleIdMap;
    }

    /**
     * Finds the entry whose bizbillentryid equals the given id, parsed through its string form so
     * numeric or text ids both work, sets each mapped field on it and stops. The whole cal bill is
     * saved even when no entry matched. The returned entry is set only inside the field loop, so
     * an empty map returns null.
     */
    private DynamicObject updateCalbillInfo(Object bizbillentryid, DynamicObject calbillEntryInfo, Map<String, BigDecimal> resultMap, String calBillEntryKey) {
        DynamicObject entryColl = null;
        DynamicObjectCollection entryCols = calbillEntryInfo.getDynamicObjectCollection(calBillEntryKey);

        for (DynamicObject dynamicObject : entryCols) {
            Long bizbillentryidt = dynamicObject.getLong("bizbillentryid");
            if (bizbillentryidt == Long.parseLong(bizbillentryid + "")) {
                Iterator mappingIterator = resultMap.entrySet().iterator();

                while (mappingIterator.hasNext()) {
                    Map.Entry<String, BigDecimal> entryMap = (Map.Entry) mappingIterator.next();
                    entryColl = dynamicObject;
                    dynamicObject.set(entryMap.getKey(), entryMap.getValue());
                    entryColl.set(entryMap.getKey(), entryMap.getValue());
                }

                break;
            }
        }

        SaveServiceHelper.save(new DynamicObject[]{calbillEntryInfo});
        return entryColl;
    }

    /**
     * Loads the cal bill of the rule's type for this business bill and entry, with the fields
     * later read by the cost recalculation and by convertAmount.
     */
    private DynamicObject getCalBillInfo(String calBillNumber, Object bizbillid, Object bizbillentryid) {
        QFilter filters = new QFilter("bizbillid", "=", bizbillid);
        filters.and("entry.bizbillentryid", "=", bizbillentryid);
        DynamicObject calbillEntryInfo = BusinessDataServiceHelper.loadSingle(calBillNumber, "id,entry.id,bizbillid,entry.bizbillentryid,entry.intercostamt,entry.localtaxamount,entry.materialcost,entry.baseqty,entry.unitmaterialcost,entry.unitfee,entry.fee,entry.unitprocesscost,entry.processcost,entry.localtax,entry.taxamount,bizentityobject,entry.localamount,localcurrency,bookdate,exratedate,exratetable", filters.toArray());
        return calbillEntryInfo;
    }

    /**
     * Returns an empty map for an empty id set; otherwise each cost account id maps to its row
     * with the policy fields used for tax, currency and cost element decisions.
     */
    private Map<Long, DynamicObject> getCostAccountMap(Set<Long> costaccountIdSet) {
        Map<Long, DynamicObject> costaccountMap = new HashMap(16);
        if (!costaccountIdSet.isEmpty()) {
            QFilter costaccountqf = new QFilter("id", "in", costaccountIdSet);
            DynamicObjectCollection costaccountColl = QueryServiceHelper.query("cal_bd_costaccount", "id,name,number,calpolicy,calpolicy.currency,calpolicy.currency.amtprecision," +
                            "calpolicy.currency.priceprecision,dividebasis,calpolicy.currency.number,calpolicy.currency.name,calpolicy.convertmode,calpolicy.exratetable," +
                            "calpolicy.calbycostelement,calpolicy.supporttaxamt,calorg,calorg.name,calorg.number",
                    costaccountqf.toArray());
            Iterator costaccountIterator = costaccountColl.iterator();

            while (costaccountIterator.hasNext()) {
                DynamicObject costaccount = (DynamicObject) costaccountIterator.next();
                Long costaccountId = costaccount.getLong("id");
                costaccountMap.put(costaccountId, costaccount);
            }
        }

        return costaccountMap;
    }

    /**
     * Parameters missing either id are skipped. The two id sets are filtered separately, so any
     * listed bill paired with any listed entry id matches.
     */
    private DataSet getCheckCostRecordDataSet(List<Map<String, Object>> costMapList) {
        Set<Object> bizbillidSet = new HashSet(16);
        Set<Object> bizbillentryidSet = new HashSet(16);
        Iterator paramIterator = costMapList.iterator();

        while (paramIterator.hasNext()) {
            Map<String, Object> param = (Map) paramIterator.next();
            Object bizbillid = param.get("bizbillid");
            Object bizbillentryid = param.get("bizbillentryid");
            if (null != bizbillid && null != bizbillentryid) {
                bizbillidSet.add(bizbillid);
                bizbillentryidSet.add(bizbillentryid);
            }
        }

        QFilter bizQFilter = new QFilter("bizbillid", "in", bizbillidSet);
        bizQFilter.and("entry.bizbillentryid", "in", bizbillentryidSet);
        DataSet costRecordds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord_subentity", "id,costaccount,period,isvoucher,billno,entry.seq as seq,entry.accounttype as accounttype,entry.bizbillentryid as bizbillentryid,issubbillinvoiceverify", bizQFilter.toArray(), (String) null);
        return costRecordds;
    }

    /**
     * Applies the same kind of checks as the sub-element path, with two differences: STANDARDCOST
     * is rejected too, and a verified sub-bill invoice rejects the entry whatever the bill type.
     * Only rows that pass every check add their cost account id. A bizbillentryid already in the
     * error map skips its later rows.
     */
    private void checkCostRecordInfo(Map<Long, String> errorInfoMap, DataSet costRecordds, Set<Long> costaccountIdSet) {
        Iterator rowIterator = costRecordds.iterator();

        while (true) {
            while (rowIterator.hasNext()) {
                Row row = (Row) rowIterator.next();
                String billno = row.getString("billno");
                Long bizbillentryid = row.getLong("bizbillentryid");
                Long costaccountId = row.getLong("costaccount");
                if (!errorInfoMap.containsKey(bizbillentryid)) {
                    boolean isvoucher = row.getBoolean("isvoucher");
                    String msg;
                    if (isvoucher) {
                        msg = String.format(ResManager.loadKDString("%1$s已生成凭证不允许更新", "CostRecordCostUpdator_6", "fi-cal-mservice", new Object[0]), new Object[]{this.getBillExceptionHead(billno)});
                        errorInfoMap.put(bizbillentryid, msg);
                    } else {
                        Long period = row.getLong("period");
                        if (period.compareTo(this.getCurrentPeriodID(costaccountId)) < 0) {
                            msg = String.format(ResManager.loadKDString("%1$s为往期单据不允许更新", "CostRecordCostUpdator_7", "fi-cal-mservice", new Object[0]), new Object[]{this.getBillExceptionHead(billno)});
                            errorInfoMap.put(bizbillentryid, msg);
                        } else {
                            String accounttype = row.getString("accounttype");
                            Integer seq = row.getInteger("seq");
                            if (!AccountTypeEnum.FIN_FOUT.getValue().equals(accounttype) && !AccountTypeEnum.MOVE_ADD_AVERAGE.getValue().equals(accounttype) && !AccountTypeEnum.STANDARDCOST.getValue().equals(accounttype)) {
                                Boolean issubbillinvoiceverify = row.getBoolean("issubbillinvoiceverify");
                                if (issubbillinvoiceverify) {
                                    msg = String.format(ResManager.loadKDString("%1$s子单已发票核销不允许更新", "CostRecordCostUpdator_9", "fi-cal-mservice", new Object[0]), new Object[]{this.getBillExceptionHead(billno)});
                                    errorInfoMap.put(bizbillentryid, msg);
                                } else {
                                    costaccountIdSet.add(costaccountId);
                                }
                            } else {
                                msg = String.format(ResManager.loadKDString("%1$s的计价方法为实时移动或先进先出或标准成本法不允许更新", "CostRecordCostUpdator_8", "fi-cal-mservice", new Object[0]), new Object[]{this.getEntryExceptionHead(billno, seq)});
                                errorInfoMap.put(bizbillentryid, msg);
                            }
                        }
                    }
                }
            }

            return;
        }
    }

    /**
     * Sets the price source and designated flag, then the given material, fee and process values,
     * on every entry of the record. Actual cost is then recomputed as process + material + fee,
     * for example 10 + 60 + 30 = 100. Manufacture cost is not part of that sum.
     */
    private void updateCostRecordEntry(DynamicObject costRecord, BigDecimal materialcost, BigDecimal unitMaterialCost, BigDecimal unitFee, BigDecimal fee, BigDecimal unitProcessCost, BigDecimal processCost) {
        DynamicObjectCollection costRecordEntrys = costRecord.getDynamicObjectCollection("entry");
        Iterator entryIterator = costRecordEntrys.iterator();

        while (entryIterator.hasNext()) {
            DynamicObject costRecordEntry = (DynamicObject) entryIterator.next();


            String costpricesource = costRecordEntry.getString("costpricesource");
            costpricesource = CostPriceSourceTypeEnum.getCostPriceSourceValue(costpricesource, CostPriceSourceTypeEnum.COST_PAY_ABLE_SPECIFICATION.getValue());
            costRecordEntry.set("costpricesource",costpricesource);
            costRecordEntry.set("designatedcost", CostPriceSourceTypeEnum.COST_PAY_ABLE_SPECIFICATION.getDesignated());

            costRecordEntry.set("materialcost", materialcost);
            costRecordEntry.set("unitmaterialcost", unitMaterialCost);
            costRecordEntry.set("fee", fee);
            costRecordEntry.set("unitfee", unitFee);
            costRecordEntry.set("processcost", processCost);
            costRecordEntry.set("unitprocesscost", unitProcessCost);
            costRecordEntry.set("actualcost", costRecordEntry.getBigDecimal("processcost").add(costRecordEntry.getBigDecimal("materialcost")).add(costRecordEntry.getBigDecimal("fee")));
            costRecordEntry.set("unitactualcost", costRecordEntry.getBigDecimal("unitprocesscost").add(costRecordEntry.getBigDecimal("unitmaterialcost")).add(costRecordEntry.getBigDecimal("unitfee")));
        }

    }

    /**
     * Builds updates for existing detail rows only, matched by entry, element and sub-element, so
     * a missing row gets no insert. Accounts without cost element calculation write the entry's
     * whole actual cost to the default material element. Accounts with it write fee and process to
     * their default sub-elements, and material cost to the default material element, or to the
     * outsource process element when the business type is in the not-update-balance set.
     */
    private void updateCostSubElement(Map<Long, DynamicObject> costaccountMap, Set<DynamicObject> costRecordAllSet) {
        String updateActualSql = "update t_cal_costrecord_detail set funitactualcost = ?,factualcost = ? where fentryid = ? and fcostelementid = ? and fcostsubelementid = ?";
        List<Object[]> actualParamList = new ArrayList(1024);
        Set<Long> ids = new HashSet(16);
        Long[] materialDefualtElements = CostElementHelper.getDefaultMaterialElements();
        Map<String, Long[]> subElementTypeMap = this.getDefaultSubElementTypeMap();
        Set<Long> notUpdBalBizType = CommonSettingHelper.getNotUpdBalBizType();
        Iterator recordIterator = costRecordAllSet.iterator();

        while (recordIterator.hasNext()) {
            DynamicObject info = (DynamicObject) recordIterator.next();
            ids.add(info.getLong("id"));
            Long costaccountId = info.getDynamicObject("costaccount").getLong("id");
            DynamicObject costaccount = costaccountMap.get(costaccountId);
            boolean calbycostelement = costaccount.getBoolean("calpolicy.calbycostelement");
            Long biztypeId = info.getLong("biztype_id");
            boolean notUpdBal = notUpdBalBizType.contains(biztypeId);
            DynamicObjectCollection entrys = info.getDynamicObjectCollection("entry");
            Iterator entryIterator = entrys.iterator();

            while (entryIterator.hasNext()) {
                DynamicObject entry = (DynamicObject) entryIterator.next();
                BigDecimal actualCost = entry.getBigDecimal("materialcost");
                BigDecimal unitActualCost = entry.getBigDecimal("unitmaterialcost");
                long entryId = entry.getLong("id");
                // The helper's array is read as [sub-element, element]; the SQL takes the element
                // before the sub-element.
                long materialCostSubElement = materialDefualtElements[0];
                long materialCostElement = materialDefualtElements[1];
                if (!calbycostelement) {
                    actualCost = entry.getBigDecimal("actualcost");
                    unitActualCost = entry.getBigDecimal("unitactualcost");
                    actualParamList.add(new Object[]{unitActualCost, actualCost, entryId, materialCostElement, materialCostSubElement});
                } else {
                    this.syncSubEleActCost(actualParamList, subElementTypeMap, entry, entryId);
                    if (notUpdBal) {
                        Long[] outSourceProcessElements = CostElementHelper.getOutSourceProcessElements();
                        // Read as [sub-element, element], the same layout as the material
                        // defaults.
                        actualParamList.add(new Object[]{unitActualCost, actualCost, entryId, outSourceProcessElements[1], outSourceProcessElements[0]});
                    } else {
                        actualParamList.add(new Object[]{unitActualCost, actualCost, entryId, materialCostElement, materialCostSubElement});
                    }
                }
            }
        }

        // The sharding hint limits t_cal_calcostrecord routing to the saved record ids; it is set
        // before the batch and closed afterwards, even when the batch fails.
        ShardingHintContext ctx = ShardingHintContext.create("t_cal_calcostrecord", new ShardingHintContext.ShardingHintCondition[]{new ShardingHintContext.ShardingHintCondition("fid", FilterType.in_range, ids)});
        Throwable error = null;

        try {
            ctx.set();
            if (actualParamList.size() > 0) {
                DB.executeBatch(CommonUtils.getCalDBRouteKey(), updateActualSql, actualParamList);
            }
        } catch (Throwable ex) {
            error = ex;
            throw ex;
        } finally {
            if (ctx != null) {
                if (error != null) {
                    try {
                        ctx.close();
                    } catch (Throwable closeEx) {
                        error.addSuppressed(closeEx);
                    }
                } else {
                    ctx.close();
                }
            }

        }

    }

    /**
     * Loads enabled rules whose source bill number equals the given entity and drops any null
     * entries.
     */
    private Collection<DynamicObject> getCalBillRules(String bizbillentityname) {
        QFilter filter = new QFilter("sourcebill.number", "=", bizbillentityname);
        filter.and(new QFilter("enable", "=", "1"));
        DynamicObject[] billRules = BusinessDataServiceHelper.load("cal_calbillrule", "id,number,calbill.id,calbill.number,fieldmap.calfield,fieldmap.sourcefield,fieldmap.isorgfield,fieldmap.orgtype,filter,filter_tag,fieldmap.isextendfield,errortip", filter.toArray());
        Set<DynamicObject> billRuleSet = new HashSet(billRules.length);

        for (DynamicObject rull : billRules) {
            if (rull != null) {
                billRuleSet.add(rull);
            }
        }

        return billRuleSet;
    }

    /**
     * Includes a mapping only when its source field is a key in the parameters, both fields exist
     * in metadata, neither sits under a link entry, and the cal field lives in an entry. The value
     * is converted through its string form, so "12.5" becomes 12.5, while non-numeric text or a
     * null value makes the BigDecimal constructor throw.
     */
    private Map<String, BigDecimal> getFieldMapping(DynamicObject rule, CalBillInfo calBillInfo, String bizEntityObject, Map<String, Object> param) {
        Map<String, BigDecimal> resultMap = new HashMap(16);
        Iterator ruleEntryIterator = rule.getDynamicObjectCollection("fieldmap").iterator();

        while (ruleEntryIterator.hasNext()) {
            DynamicObject ruleEntry = (DynamicObject) ruleEntryIterator.next();
            String bizFieldName = ruleEntry.getString("sourcefield");
            if (!StringUtils.isEmpty(bizFieldName) && param.containsKey(bizFieldName)) {
                String calFieldName = ruleEntry.getString("calfield");
                IDataEntityProperty calEntity = calBillInfo.getType().findProperty(calFieldName);
                MainEntityType bizbillentitytype = EntityMetadataCache.getDataEntityType(bizEntityObject);
                // Only the part before the first dot is looked up, for example "a.b" checks "a" on
                // the business entity.
                IDataEntityProperty bizEntity = bizbillentitytype.findProperty(bizFieldName.split("\\.")[0]);
                if (calEntity != null && bizEntity != null) {
                    IDataEntityType parentyCalEntity = calEntity.getParent();
                    IDataEntityType parentBizEntity = bizEntity.getParent();
                    if (!(parentyCalEntity instanceof LinkEntryType) && !(parentBizEntity instanceof LinkEntryType)) {
                        if (parentyCalEntity instanceof EntryType) {
                            resultMap.put(calFieldName, new BigDecimal(String.valueOf(param.get(bizFieldName))));
                        }
                    }
                }
            }
        }

        return resultMap;
    }

    /**
     * Returns the amount unchanged for the same currency. Bill currency id 0 uses a rate of one,
     * rounded to amount precision. Otherwise the rate date is exratedate or else bookdate, and the
     * rate table is the bill's when set, else the policy's. An indirect quote switches to
     * division. Without a direct rate the amount goes bill currency → currency id 6 → account
     * currency, rounding at each step, and a missing rate turns the result into zero.
     */
    private BigDecimal convertAmount(BigDecimal amount, boolean isSameLocalCurrency, long billLocalCurrencyId, long localCurrencyId, DynamicObject calBill, DynamicObject costAccount) {
        BigDecimal newAmount = amount;
        BigDecimal exchangeRate = null;
        String convertMode = "1";
        int amtPrecision = costAccount.getInt("calpolicy.currency.amtprecision");
        String convertMode4sourceUSD = null;
        String convertMode4TargetUSD = null;
        BigDecimal exchangeRate4sourceUSD = null;
        BigDecimal exchangeRate4TargetUSD = null;
        if (!isSameLocalCurrency) {
            if (billLocalCurrencyId == 0L) {
                exchangeRate = BigDecimal.ONE;
            } else {
                Date date = calBill.getDate("bookdate");
                Date exratedate = calBill.getDate("exratedate");
                if (exratedate != null) {
                    date = exratedate;
                }

                boolean isIndirect = BaseDataServiceHelper.getRateConversionConfig(billLocalCurrencyId, localCurrencyId, date);
                if (isIndirect) {
                    convertMode = "2";
                }

                Object exratetable = costAccount.get("calpolicy.exratetable");
                if (calBill.getLong("exratetable_id") != 0L) {
                    exratetable = calBill.getLong("exratetable_id");
                }

                exchangeRate = BaseDataServiceHelper.getExchangeRateByQuoteType(billLocalCurrencyId, localCurrencyId, Long.valueOf(exratetable.toString()), date, isIndirect);
                if (null == exchangeRate) {
                    boolean isIndirect4sourceUSD = BaseDataServiceHelper.getRateConversionConfig(6L, localCurrencyId, date);
                    exchangeRate4sourceUSD = BaseDataServiceHelper.getExchangeRateByQuoteType(6L, localCurrencyId, Long.valueOf(exratetable.toString()), date, isIndirect4sourceUSD);
                    convertMode4sourceUSD = "1";
                    if (isIndirect4sourceUSD) {
                        convertMode4sourceUSD = "2";
                    }

                    boolean isIndirect4TargetUSD = BaseDataServiceHelper.getRateConversionConfig(billLocalCurrencyId, 6L, date);
                    convertMode4TargetUSD = "1";
                    if (isIndirect4TargetUSD) {
                        convertMode4TargetUSD = "2";
                    }

                    exchangeRate4TargetUSD = BaseDataServiceHelper.getExchangeRateByQuoteType(billLocalCurrencyId, 6L, Long.valueOf(exratetable.toString()), date, isIndirect4TargetUSD);
                }
            }

            if (exchangeRate != null) {
                // Example: amount 100 at rate 7.1 and precision 2 gives 710.00 in mode 1, or 100 /
                // 7.1 = 14.08 in mode 2.
                newAmount = this.getTargetAmount(exchangeRate, convertMode, amount, amtPrecision);
            } else {
                newAmount = this.getTargetAmount(exchangeRate4sourceUSD, convertMode4sourceUSD, this.getTargetAmount(exchangeRate4TargetUSD, convertMode4TargetUSD, amount, amtPrecision), amtPrecision);
            }
        }

        return newAmount;
    }

    /**
     * Mode "1" multiplies by the rate and any other mode divides, both rounded HALF_UP to
     * amtPrecision; a null or zero amount and a null rate both give zero.
     */
    private BigDecimal getTargetAmount(BigDecimal exchangeRate, String convertMode, BigDecimal sourceAmount, int amtPrecision) {
        BigDecimal targetAmount = BigDecimal.ZERO;
        if (sourceAmount != null && sourceAmount.compareTo(BigDecimal.ZERO) != 0) {
            if (exchangeRate != null) {
                if ("1".equals(convertMode)) {
                    targetAmount = sourceAmount.multiply(exchangeRate).setScale(amtPrecision, RoundingMode.HALF_UP);
                } else {
                    targetAmount = sourceAmount.divide(exchangeRate, amtPrecision, RoundingMode.HALF_UP);
                }
            }

            return targetAmount;
        } else {
            return targetAmount;
        }
    }

    /**
     * Maps sub-element type 002 or 005 to [sub-element id, element id] for default, synced
     * sub-elements joined to their element; if several share a type the last row read wins.
     */
    private Map<String, Long[]> getDefaultSubElementTypeMap() {
        Map<String, Long[]> subElementTypeMap = new HashMap(16);
        QFilter defaultf = new QFilter("defaultvalue", "=", Boolean.TRUE);
        QFilter subTypef = new QFilter("type", "in", new String[]{"002", "005"});
        QFilter q = new QFilter("syncflag", "=", "1");
        DataSet subElementDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cad_subelement", "id,type", new QFilter[]{defaultf, subTypef, q}, (String) null);
        DataSet detailDs = QueryServiceHelper.queryDataSet(CostElementHelper.class.getName(), "cad_elementdetail", "element,subelement", (QFilter[]) null, (String) null);
        DataSet subElementTypeDs = subElementDs.join(detailDs).on("id", "subelement").select(new String[]{"id", "type"}, new String[]{"element"}).finish();
        Throwable error = null;

        try {
            Iterator rowIterator = subElementTypeDs.iterator();

            while (rowIterator.hasNext()) {
                Row row = (Row) rowIterator.next();
                subElementTypeMap.put(row.getString("type"), new Long[]{row.getLong("id"), row.getLong("element")});
            }
        } catch (Throwable ex) {
            error = ex;
            throw ex;
        } finally {
            if (subElementTypeDs != null) {
                if (error != null) {
                    try {
                        subElementTypeDs.close();
                    } catch (Throwable closeEx) {
                        error.addSuppressed(closeEx);
                    }
                } else {
                    subElementTypeDs.close();
                }
            }

        }

        return subElementTypeMap;
    }

    /**
     * Adds a fee detail update when the fee is nonzero and a process detail update when the unit
     * process cost is nonzero, each only if a default sub-element exists for its type.
     */
    private void syncSubEleActCost(List<Object[]> actualParamList, Map<String, Long[]> subElementTypeMap, DynamicObject entry, long entryId) {
        BigDecimal feeCost = entry.getBigDecimal("fee");
        BigDecimal feeUnitActualCost = entry.getBigDecimal("unitfee");
        if (feeCost.compareTo(BigDecimal.ZERO) != 0) {
            Long[] feeSubElement = subElementTypeMap.get("002");
            if (feeSubElement != null) {
                actualParamList.add(new Object[]{feeUnitActualCost, feeCost, entryId, feeSubElement[1], feeSubElement[0]});
            }
        }

        BigDecimal processCost = entry.getBigDecimal("processcost");
        BigDecimal processUnitActualCost = entry.getBigDecimal("unitprocesscost");
        if (processUnitActualCost.compareTo(BigDecimal.ZERO) != 0) {
            Long[] processSubElement = subElementTypeMap.get("005");
            if (processSubElement != null) {
                actualParamList.add(new Object[]{processUnitActualCost, processCost, entryId, processSubElement[1], processSubElement[0]});
            }
        }

    }

    /**
     * The id holds the parent element id from the join, not the sub-element's own id; the type is
     * the sub-element's type code that picks the cost bucket.
     */
    private static class CostElement {
        private Long id;
        private String type;

        private CostElement(Long id, String type) {
            this.id = id;
            this.type = type;
        }
    }

    /**
     * Per-entry accumulator: all cost buckets start at zero, and subElementCostMap maps a
     * sub-element id to [unit price, cost, existing detail id or null].
     */
    private static class CostInfo {
        private Long entryid;
        private Long material;
        private Long baseunit;
        private BigDecimal baseqty;
        private boolean calbycostelement;
        private int amtprecision;
        private Long currency;
        private BigDecimal unitActualCost;
        private BigDecimal actualCost;
        private BigDecimal unitMaterialCost;
        private BigDecimal materialCost;
        private BigDecimal unitProcessCost;
        private BigDecimal processCost;
        private BigDecimal unitFee;
        private BigDecimal fee;
        private BigDecimal unitManufactureCost;
        private BigDecimal manufactureCost;
        private BigDecimal unitResource;
        private BigDecimal resource;
        private Map<Long, Object[]> subElementCostMap;
        private String costpricesource;

        private CostInfo() {
            this.unitActualCost = BigDecimal.ZERO;
            this.actualCost = BigDecimal.ZERO;
            this.unitMaterialCost = BigDecimal.ZERO;
            this.materialCost = BigDecimal.ZERO;
            this.unitProcessCost = BigDecimal.ZERO;
            this.processCost = BigDecimal.ZERO;
            this.unitFee = BigDecimal.ZERO;
            this.fee = BigDecimal.ZERO;
            this.unitManufactureCost = BigDecimal.ZERO;
            this.manufactureCost = BigDecimal.ZERO;
            this.unitResource = BigDecimal.ZERO;
            this.resource = BigDecimal.ZERO;
            this.subElementCostMap = new HashMap();
        }

        /**
         * Adds the existing detail id to a sub-element slot, or creates a zero slot holding it.
         * Roots get costs first and detail ids after; children get detail ids first and costs
         * added later; either way price, cost and detail id end up in one slot.
         */
        private void setDetailID(Long subElementId, Long detailId) {
            Object[] obj = this.subElementCostMap.get(subElementId);
            if (obj == null) {
                obj = new Object[]{BigDecimal.ZERO, BigDecimal.ZERO, detailId};
                this.subElementCostMap.put(subElementId, obj);
            } else {
                obj[2] = detailId;
            }

        }
    }
}
