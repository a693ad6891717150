/*
 * Marks cost-calculation in and out bill entries as completed or not completed for transfer
 * groups, then updates the group record table to match. Each entry point opens its own new
 * transaction. It loads cal_incalbill and then cal_outcalbill headers whose entries point at the
 * given business bill entry ids, and passes each array to GroupCompletedHelper.updateCalBill with
 * the completed flag. The cost entry ids returned by both calls are merged and handed to
 * GroupCompletedHelper.updateGroupRecord: in its first argument for completed, in its second for
 * not completed. Any exception marks the transaction for rollback and is rethrown, so the bill
 * updates and the record update stand or fall together.
 */
package kd.fi.cal.mservice;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cal.business.calculate.billgroup.GroupCompletedHelper;
import kd.fi.cal.mservice.api.CalGroupCompletedService;

/**
 * 业务组调拨完成
 *
 */
public class CalGroupCompletedServiceImpl implements CalGroupCompletedService {

    private static Log log = LogFactory.getLog(CalGroupCompletedServiceImpl.class);

    /**
     * Single-entry form: every in and out bill entry linked to bizEntryId gets the same completed
     * flag.
     */
    @Override
    public void doService(Long bizEntryId, boolean isCompleted) throws Exception {

        // TX.requiresNew starts a transaction apart from any the caller holds, and it ends when
        // this handle is closed at the end of the block.
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                // The parts are joined with no separator, so entry 1001 completed logs as
                // "...1001true".
                log.info("调拨完成接口" + bizEntryId + isCompleted);

                //存在过滤
                QFilter filter = new QFilter("entry.bizbillentryid", QCP.equals, bizEntryId);
                // The same field list is used for in and out bills, so updateCalBill gets rows of
                // the same shape from both.
                String selectProperties = "entry.id,entry.bizbillentryid,entry.islastentry,bizbillid,id";
                DynamicObject[] calBillArr = BusinessDataServiceHelper.load("cal_incalbill", selectProperties, filter.toArray());
                // The set returned here is later grown with addAll, so it also collects the
                // out-bill entry ids.
                Set<Long> calEntryIdSet = GroupCompletedHelper.updateCalBill(bizEntryId, isCompleted, calBillArr);
                // The same filter is reused for out bills, which are always handled after the in
                // bills.
                calBillArr = BusinessDataServiceHelper.load("cal_outcalbill", selectProperties, filter.toArray());
                calEntryIdSet.addAll(GroupCompletedHelper.updateCalBill(bizEntryId, isCompleted, calBillArr));
                //更新业务组记录表
                if (isCompleted) {
                    // Completed ids go in the first slot and the second is null; the else branch
                    // does the reverse.
                    GroupCompletedHelper.updateGroupRecord(calEntryIdSet, null);
                } else {
                    GroupCompletedHelper.updateGroupRecord(null, calEntryIdSet);
                }
            } catch (Exception ex) {
                // The rollback mark is set before the rethrow, so writes already made by
                // updateCalBill are undone when the handle closes.
                txHandle.markRollback();
                throw ex;
            }
        }
    }

    /**
     * Handles both directions in one transaction. A null or empty set skips its loads and leaves
     * its id set null, so trueEntryIds {5,6} with falseEntryIds null ends in
     * updateGroupRecord(ids, null).
     */
    @Override
    public void batchDoService(Set<Long> trueEntryIds, Set<Long> falseEntryIds) throws Exception {
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                log.info("调拨完成接口" + trueEntryIds + falseEntryIds);

                Set<Long> trueCalEntryIds = null;
                Set<Long> falseCalEntryIds = null;
                String selectProperties = "entry.id,entry.bizbillentryid,entry.islastentry,bizbillid,id";
                if (trueEntryIds != null && !trueEntryIds.isEmpty()) {
                    // QCP.in matches bills with an entry whose bizbillentryid is any id in the
                    // set.
                    QFilter filter = new QFilter("entry.bizbillentryid", QCP.in, trueEntryIds);
                    DynamicObject[] calBillArr = BusinessDataServiceHelper.load("cal_incalbill", selectProperties, filter.toArray());
                    trueCalEntryIds = GroupCompletedHelper.updateCalBill(trueEntryIds, true, calBillArr);
                    calBillArr = BusinessDataServiceHelper.load("cal_outcalbill", selectProperties, filter.toArray());
                    trueCalEntryIds.addAll(GroupCompletedHelper.updateCalBill(trueEntryIds, true, calBillArr));
                }
                if (falseEntryIds != null && !falseEntryIds.isEmpty()) {
                    QFilter filter = new QFilter("entry.bizbillentryid", QCP.in, falseEntryIds);
                    DynamicObject[] calBillArr = BusinessDataServiceHelper.load("cal_incalbill", selectProperties, filter.toArray());
                    falseCalEntryIds = GroupCompletedHelper.updateCalBill(falseEntryIds, false, calBillArr);
                    calBillArr = BusinessDataServiceHelper.load("cal_outcalbill", selectProperties, filter.toArray());
                    falseCalEntryIds.addAll(GroupCompletedHelper.updateCalBill(falseEntryIds, false, calBillArr));
                }

                //更新业务组记录表
                GroupCompletedHelper.updateGroupRecord(trueCalEntryIds, falseCalEntryIds);

            } catch (Exception ex) {
                txHandle.markRollback();
                throw ex;
            }
        }
    }

    /**
     * Same as the single-entry form, except that bills must also have header bizbillid equal to
     * bizBillId.
     */
    @Override
    public void doService(Long bizBillId, Long bizEntryId, boolean isCompleted) throws Exception {
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                log.info("调拨完成接口" + bizBillId + bizEntryId + isCompleted);

                //存在过滤
                QFilter filter = new QFilter("entry.bizbillentryid", QCP.equals, bizEntryId);
                // Both conditions must hold for a bill to be loaded.
                filter.and("bizbillid", QCP.equals, bizBillId);
                String selectProperties = "entry.id,entry.bizbillentryid,entry.islastentry,bizbillid,id";
                DynamicObject[] calBillArr = BusinessDataServiceHelper.load("cal_incalbill", selectProperties, filter.toArray());
                Set<Long> calEntryIdSet = GroupCompletedHelper.updateCalBill(bizEntryId, isCompleted, calBillArr);
                calBillArr = BusinessDataServiceHelper.load("cal_outcalbill", selectProperties, filter.toArray());
                calEntryIdSet.addAll(GroupCompletedHelper.updateCalBill(bizEntryId, isCompleted, calBillArr));
                //更新业务组记录表
                if (isCompleted) {
                    GroupCompletedHelper.updateGroupRecord(calEntryIdSet, null);
                } else {
                    GroupCompletedHelper.updateGroupRecord(null, calEntryIdSet);
                }
            } catch (Exception ex) {
                txHandle.markRollback();
                throw ex;
            }
        }
    }

    /**
     * Batch form with a bill filter. bizBillIds narrows both the completed and the not-completed
     * loads, and it is read only when the matching entry set is non-empty.
     */
    @Override
    public void batchDoService(Set<Long> bizBillIds, Set<Long> trueEntryIds, Set<Long> falseEntryIds) throws Exception {
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                log.info("调拨完成接口" + bizBillIds + trueEntryIds + falseEntryIds);
                Set<Long> trueCalEntryIds = null;
                Set<Long> falseCalEntryIds = null;

                String selectProperties = "entry.id,entry.bizbillentryid,entry.islastentry,bizbillid,id";
                if (trueEntryIds != null && !trueEntryIds.isEmpty()) {
                    QFilter filter = new QFilter("entry.bizbillentryid", QCP.in, trueEntryIds);
                    // The bill ids restrict the entry match to bills whose header bizbillid is in
                    // bizBillIds.
                    filter.and("bizbillid", QCP.in, bizBillIds);
                    DynamicObject[] calBillArr = BusinessDataServiceHelper.load("cal_incalbill", selectProperties, filter.toArray());
                    trueCalEntryIds = GroupCompletedHelper.updateCalBill(trueEntryIds, true, calBillArr);
                    calBillArr = BusinessDataServiceHelper.load("cal_outcalbill", selectProperties, filter.toArray());
                    trueCalEntryIds.addAll(GroupCompletedHelper.updateCalBill(trueEntryIds, true, calBillArr));
                }
                if (falseEntryIds != null && !falseEntryIds.isEmpty()) {
                    QFilter filter = new QFilter("entry.bizbillentryid", QCP.in, falseEntryIds);
                    filter.and("bizbillid", QCP.in, bizBillIds);
                    DynamicObject[] calBillArr = BusinessDataServiceHelper.load("cal_incalbill", selectProperties, filter.toArray());
                    falseCalEntryIds = GroupCompletedHelper.updateCalBill(falseEntryIds, false, calBillArr);
                    calBillArr = BusinessDataServiceHelper.load("cal_outcalbill", selectProperties, filter.toArray());
                    falseCalEntryIds.addAll(GroupCompletedHelper.updateCalBill(falseEntryIds, false, calBillArr));
                }

                //更新业务组记录表
                GroupCompletedHelper.updateGroupRecord(trueCalEntryIds, falseCalEntryIds);
            } catch (Exception ex) {
                // The rollback mark undoes any updates already written for the first set if the
                // second set fails.
                txHandle.markRollback();
                throw ex;
            }
        }
    }
}
